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
    /**
     * Cell offsets (columns forward, rows into the pitch) a CPU receiver tries round a thrower.
     */
    public static int[] deltas = {1, 1, 2, 1, 0, 2, 2, 2, -1, 2, 3, 1, 1, 3, 0, 3, 3, 3, -2, 2};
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
    /**
     * Which entries of the sprite-part directory in "/d" are images (the rest are record tables).
     */
    private static final boolean[] partIsImage = {false, true, false, false, false, true, true, true,
            false, true, true, true, false, true, true, true, true, false, true, false, true, true};
    static final int TICKS_PER_SECOND = 18;
    /**
     * The match lasts four minutes of play, in two halves.
     */
    static final int MATCH_TICKS = 4 * 60 * TICKS_PER_SECOND;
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
     * Team force bits for Piece.setTeamFlag: the line, keep-out and bounds forces.
     */
    static final int LINE = 0x10;
    static final int KEEP_OUT = 0x20;
    static final int BOUNDS = 0x40;
    static final int PENALTY_AREA_X = 9216;
    static final int PENALTY_AREA_Y = 5161;
    static final int PENALTY_SPOT_X = 10624;
    static final int CENTRE_CIRCLE = 2342;
    /**
     * An attacker with no opponent this close is free.
     */
    static final int FREE = 768;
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
    private static int whistle;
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
        sprites = new Piece[22];
        for (int i = 0; i < 22; ++i) {
            Piece piece = new Piece(i);
            // The player's side is even; the computer's side grows with the level.
            int strength = i < 11 ? 10 : 6 + (levelIndex << 1);
            for (int stat = 0; stat < 6; ++stat) {
                piece.stats[stat] = (byte) (strength + (i + stat) % 3);
            }
            piece.frame = i * 7 & 15;
            piece.gear = (byte) (i % 3);
            piece.configure(i);
            sprites[i] = piece;
        }
        Piece.angleTable = new byte[44];
        Piece.initTeamLayout(0);
        Piece.initTeamLayout(1);
        GameCanvas.releaseData();
        bestTargets = new Piece[2];
        moveScores = new int[2][6];
        items = new Piece[2];
        candidatePieces = new Piece[2];
        candidateIndices = new int[2];
        candidateCosts = new int[2][3];
        heatMap = new short[512];
        heatLevels = new byte[512];
        lineX = new int[2];
        angleTable = new int[2];
        orderTable = new byte[2][11];
        laneRefs = new int[][]{tuning(0), tuning(levelIndex)};
        levelSettings = new int[]{83};
        levelTable = new int[5][13];
        for (int level = 0; level < 5; ++level) {
            // A shoulder charge from behind is a foul one time in 12 - 2 * level.
            levelTable[level][12] = 12 - (level << 1);
        }
        offsetRefs = new int[][]{{0, 24, -24}, {0, 24, -24}};
        frameCount = 1;
        levelNumber = 4;
        // Ground passes: up to 5120 along the ground, beyond 3072 with a lift of 42 and a speed
        // 24 lower.
        Piece.sharedX = 3072;
        Piece.sharedY = 5120;
        Piece.sharedZ = 16384;
        Piece.sharedW = 24;
        Piece.setPhase(160);
        redraw = true;
        score[0] = score[1] = 0;
        clock = 0;
        mirrored = false;
        new TileMapRenderer();
        MusicMidlet.loadLevelTracks();
        Effects.spawnAt(0, 0, Effects.GROUND, false);
        currentTarget = sprites[9];
        setState(12);
        for (int i = 0; i < 22; ++i) {
            sprites[i].setAction(12, true);
        }
    }

    /**
     * A side's AI tuning, laneRefs[side], for a strength of 0 (the player's side) to 4.
     */
    private static int[] tuning(int strength) {
        int[] lane = new int[18];
        // Marking distances for defenders, midfielders and forwards.
        lane[1] = 256;
        lane[2] = 384;
        lane[3] = 512;
        // Marking and closing-down speeds.
        lane[4] = 83;
        lane[6] = 83;
        // How far in front of the carrier to stand, and the ticks of the state-14 countdown, of
        // the wait after an opponent's kick, of the carrier's decision and before a tackle.
        lane[7] = 512;
        lane[8] = 18;
        lane[9] = 9;
        lane[10] = 12 - (strength << 1);
        lane[11] = 12 - strength;
        // The keeper: speed, speed facing his point, sweep reach, catch reach and dive scale.
        lane[13] = 72 + (strength << 2);
        lane[14] = 83 + (strength << 2);
        lane[15] = 1536;
        lane[16] = 80 + (strength << 3);
        lane[17] = 224 + (strength << 3);
        return lane;
    }

    /**
     * Reads "/d": the movement table at 0, the keeper table at 866, the formations at 1622 and the
     * sprite parts listed in the directory at 2134; the pieces' animation data stays open for
     * Piece.loadSprites until the pieces are configured. The directory holds 22 big-endian
     * (offset, length) pairs: 0 dataA, 1 frameImage, 2 to 4 digitBytes, 5 to 7 digitImages, 8
     * hudBytes, 9 to 11 hudImages, 12 iconBytes, 13 to 16 iconImages, 17 dataB, 18 overlayImage,
     * 19 the ball's records and 20 its image, 21 markerImage.
     */
    static final void loadData() {
        GameCanvas.openResource("/d");
        Piece.reset();
        Piece.loadAnimTable();
        bufferBytes = loadBytes(866, 756);
        byte[] directory = loadBytes(2134, 88);
        Image[] images = new Image[22];
        byte[][] records = new byte[22][];
        for (int entry = 0; entry < 22; ++entry) {
            int offset = (directory[entry << 2] & 255) << 8 | directory[(entry << 2) + 1] & 255;
            int length = (directory[(entry << 2) + 2] & 255) << 8 | directory[(entry << 2) + 3] & 255;
            if (partIsImage[entry]) {
                images[entry] = GameCanvas.createImageFrom(offset, length);
            } else {
                records[entry] = loadBytes(offset, length);
            }
        }
        dataA = records[0];
        frameImage = images[1];
        digitBytes = new byte[][]{records[2], records[3], records[4]};
        digitImages = new Image[]{images[5], images[6], images[7]};
        hudBytes = records[8];
        hudImages = new Image[]{images[9], images[10], images[11]};
        iconBytes = records[12];
        iconImages = new Image[]{images[13], images[14], images[15], images[16]};
        dataB = records[17];
        overlayImage = images[18];
        Effects.pointerBytes = records[19];
        Effects.pointerImage = images[20];
        markerImage = images[21];
        // The formation records, with their link lists at offsets within the same block.
        GameCanvas.loadDataBuffer(1622, 512);
        GameCanvas.formationData = GameCanvas.dataBuffer;
    }

    /**
     * One logic tick, in order: the ball, the match flow, the picture of play, the team forces,
     * the pieces, the input timer, stamina and the camera.
     */
    public static final void tick() {
        ++phaseTicks;
        phase2 = phaseTicks / TICKS_PER_SECOND;
        Effects.tick();
        flow();
        analyse();
        Piece.applySeparation(0);
        Piece.applySeparation(1);
        Piece.applyFlocking();
        for (int i = 0; i < 22; ++i) {
            sprites[i].tickState();
        }
        Piece.tickStateTimer();
        if ((GameCanvas.tickCount & 31) == 0) {
            Piece.updateAllThrottles(1);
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
                lined &= sprites[i].pathStep >= 4 && sprites[i].speed < 8;
            }
            if (lined) {
                kickOff(0);
            }
            return;
        }
        if (phase == 13) {
            if (phaseTicks == FULL_TIME_TICKS) {
                MusicMidlet.releaseLevelTracks();
            }
            return;
        }
        if (phase == 2 || phase == 3) {
            for (int i = 0; i < 22; ++i) {
                Piece piece = sprites[i];
                if (piece.state == 5 || piece.state == 25) {
                    // A taker whose ball another played has no way of his own back into play.
                    piece.setAction(piece.side == messageTimer ? 16 : 17, true);
                }
            }
        }
        if (pendingEvent != null) {
            if (--whistle <= 0) {
                restart((int[]) pendingEvent);
            }
            return;
        }
        Piece taker = bossTarget;
        if (currentPiece == null && taker != null && (taker.state == 5 || taker.state == 25)) {
            // The taker stands where his state put him, within reach of the ball, until he plays
            // it.
            taker.clearLock();
        }
        // The keeper's ball (phase 8) is set and ended by the keeper himself.
        if (currentPiece != null && (phase == 4 || phase == 6 || phase == 10)) {
            openPlay();
        }
        control(Effects.ballOwner);
        if (++clock >= MATCH_TICKS) {
            fullTime();
        } else if (clock == MATCH_TICKS / 2) {
            // Side 0 kicked off the first half.
            whistleFor(HALF_TIME, 1, 0, 0);
        }
    }

    /**
     * Keeps currentTarget on a live side-0 piece: the one with the ball, or while the other side
     * has it, the one best placed for it.
     */
    private static void control(Piece owner) {
        // A keeper is given the ball to play only from his hands.
        if (owner != null && owner.side == 0 && ((owner.flags & 1) == 0 || owner.state == 35 || owner.state == 10)) {
            currentTarget = owner;
            return;
        }
        if (phase != 2 && phase != 8) {
            return;
        }
        Piece best = bestTargets[0];
        if (best == null || (best.flags & 1) != 0) {
            best = nearest(0, Effects.ballX, Effects.ballY, null);
        }
        if (best != null && best != currentTarget
                && ((currentTarget.flags & 1) != 0 || currentTarget.destroyed || messageTimer == 1)) {
            currentTarget = best;
        }
    }

    /**
     * Play stops for a restart: a whistle, then restart() sets it up.
     */
    private static void whistleFor(int kind, int side, int x, int y) {
        pendingEvent = new int[]{kind, side, x, y};
        whistle = WHISTLE_TICKS;
        setState(3);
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
                || pendingEvent != null || currentPiece == null) {
            return false;
        }
        // Side 1 defends the +x end.
        int defender = x > 0 ? 1 : 0;
        int attacker = 1 - defender;
        if (line == Effects.OUT_GOAL) {
            goal(attacker);
            return true;
        }
        int touchSide = toucher != null ? toucher.side : attacker;
        int sideY = y > 0 ? 1 : -1;
        if (line == Effects.OUT_TOUCHLINE) {
            int throwX = Rng.max(-13312, Rng.min(13312, x));
            whistleFor(THROW_IN, 1 - touchSide, throwX, sideY * Effects.TOUCHLINE);
        } else if (touchSide == defender) {
            whistleFor(CORNER, attacker, (defender == 1 ? 1 : -1) * 13376, sideY * 8640);
        } else {
            whistleFor(GOAL_KICK, defender, (defender == 1 ? 1 : -1) * 12288, sideY * 1280);
        }
        return true;
    }

    /**
     * A goal for side: counted, the scorers celebrate, then the other side kicks off.
     */
    private static void goal(int side) {
        ++score[side];
        animFlags = side == 1 ? 4 : 0;
        bonusTotal = 0;
        Piece scorer = bossTarget;
        if (scorer == null || scorer.side != side) {
            scorer = nearest(side, Effects.ballX, Effects.ballY, null);
        }
        Piece.firstChannel = scorer;
        Piece.gatherX = Rng.max(-11264, Rng.min(11264, scorer.posX));
        Piece.gatherY = Rng.max(-6144, Rng.min(6144, scorer.posY));
        Piece.gatherSpread = 0;
        setState(3);
        for (int i = 0; i < 22; ++i) {
            sprites[i].rollStartFrame();
            sprites[i].setAction(37, true);
        }
        MusicMidlet.playTrack(GOAL_TRACK, 1);
        pendingEvent = new int[]{KICK_OFF, 1 - side, 0, 0};
        whistle = CELEBRATION_TICKS;
    }

    /**
     * A foul by offender at (x, y): a free kick to the other side there, or a penalty when it is
     * in the offender's penalty area.
     */
    public static final void selectTarget(Piece offender, int x, int y, boolean knockedDown) {
        if (phase != 2 && phase != 8 || pendingEvent != null) {
            return;
        }
        boolean inArea = (offender.side == 0 ? x < -PENALTY_AREA_X : x > PENALTY_AREA_X)
                && y < PENALTY_AREA_Y && y > -PENALTY_AREA_Y;
        whistleFor(inArea ? PENALTY : FREE_KICK, 1 - offender.side, x, y);
    }

    private static void restart(int[] event) {
        pendingEvent = null;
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
        setState(newPhase);
        Effects.spawnAt(x, y, Effects.GROUND, false);
        currentPiece = null;
        bossTarget = null;
        activePiece = null;
        bonusTotal = 0;
        messageTimer = side;
        Piece.setTeamFlag(BOUNDS, 0);
        Piece.setTeamFlag(BOUNDS, 1);
    }

    /**
     * Kick-off by side: both teams in their half in formation, the other side out of the centre
     * circle; the taker passes to the partner, whose touch opens play through notifyEvent(2).
     */
    static final void kickOff(int side) {
        prepare(9, side, 0, 0);
        Piece.placeFormation(0, -11264, -1280, -6400, 6400);
        Piece.placeFormation(1, 1280, 11264, -6400, 6400);
        Piece.scatterUnits();
        Piece taker = advanced(side, null);
        Piece partner = advanced(side, taker);
        for (int i = 0; i < 22; ++i) {
            Piece piece = sprites[i];
            if (piece == taker) {
                piece.setAction(side == 0 ? 3 : 20, true);
            } else if (piece == partner) {
                piece.setAction(23, true);
            } else {
                piece.setAction(24, true);
            }
        }
        // Each team stays in its own half: side 0 at x <= 0, side 1 at x >= 0.
        Piece.setDirectionTable(0, -Effects.TOUCHLINE, 0, Effects.TOUCHLINE, 0);
        Piece.setDirectionTable(0, Effects.TOUCHLINE, 0, -Effects.TOUCHLINE, 1);
        Piece.setOffsetTable(0, side);
        Piece.setOffsetTable(CENTRE_CIRCLE, 1 - side);
        Piece.setTeamFlag(BOUNDS | LINE, side);
        Piece.setTeamFlag(BOUNDS | LINE | KEEP_OUT, 1 - side);
        currentTarget = side == 0 ? taker : nearest(0, 0, 0, null);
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
        if ((side == 0) == (y < 0)) {
            // Bit 0 turns the thrower to face +y, into the pitch from the -y touchline.
            bonusTotal = y < 0 ? 1 : 0;
            // He holds it from now, before another piece's tick can pick it up off the line.
            Effects.ballOwner = thrower;
            thrower.setAction(side == 0 ? 4 : 22, true);
            others(thrower);
            currentTarget = side == 0 ? thrower : nearest(0, x, y, null);
        } else {
            // He faces into the pitch and up it: -x for side 1.
            toReceiver(thrower, side == 1, x, y);
        }
        // Opponents keep 2 m from the thrower.
        Piece.setOffsetTable(512, 1 - side);
        Piece.setTeamFlag(BOUNDS | KEEP_OUT, 1 - side);
    }

    /**
     * The taker plays the ball where it lies to a receiver (states 5 and 25, which place him 512
     * back from it, off the pitch): bit 0x10 turns him to face -x and bit 0x40 to face -y. On the
     * player's side the receiver nearest the ball is controlled (6) and the others can take his
     * place (26); the computer's receivers look for space (27).
     */
    private static void toReceiver(Piece taker, boolean faceMinusX, int x, int y) {
        int side = taker.side;
        bonusTotal = (faceMinusX ? 0x10 : 0) | (y > 0 ? 0x40 : 0);
        taker.setAction(side == 0 ? 5 : 25, true);
        bossTarget = taker;
        Piece receiver = side == 0 ? nearest(0, x, y, taker) : null;
        for (int i = 0; i < 22; ++i) {
            Piece piece = sprites[i];
            if (piece == taker) {
                continue;
            }
            if ((piece.flags & 1) != 0) {
                piece.setAction(32, true);
            } else if (piece.side != side) {
                piece.setAction(17, true);
            } else if (piece == receiver) {
                piece.setAction(6, true);
            } else {
                piece.setAction(side == 0 ? 26 : 27, true);
            }
        }
        currentTarget = side == 0 ? receiver : nearest(0, x, y, null);
    }

    /**
     * A goal kick by side's keeper, the opponents kept out of the penalty area until it is taken.
     */
    private static void goalKick(int side, int x, int y) {
        prepare(6, side, x, y);
        // Bit 0x10 puts the taker behind the ball facing +x, for side 0's kick up the pitch.
        bonusTotal = side == 0 ? 0x10 : 0;
        Piece keeper = sprites[side * 11];
        keeper.setAction(side == 0 ? 9 : 34, true);
        others(keeper);
        if (side == 0) {
            Piece.setDirectionTable(-PENALTY_AREA_X, Effects.TOUCHLINE, -PENALTY_AREA_X, -Effects.TOUCHLINE, 1);
        } else {
            Piece.setDirectionTable(PENALTY_AREA_X, -Effects.TOUCHLINE, PENALTY_AREA_X, Effects.TOUCHLINE, 0);
        }
        Piece.setTeamFlag(BOUNDS | LINE, 1 - side);
        currentTarget = side == 0 ? keeper : nearest(0, x, y, null);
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
            taker.posX = x - (side == 0 ? 256 : -256);
            taker.posY = y;
            taker.velX = taker.velY = 0;
            taker.heading = Rng.angle(goalX - x, -y);
            taker.setAction(side == 0 ? 8 : 31, true);
            others(taker);
            currentTarget = side == 0 ? taker : nearest(0, x, y, null);
        }
        Piece.setOffsetTable(CENTRE_CIRCLE, 1 - side);
        Piece.setTeamFlag(BOUNDS | KEEP_OUT, 1 - side);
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
        Piece keeper = sprites[(1 - side) * 11];
        for (int i = 0; i < 22; ++i) {
            Piece piece = sprites[i];
            piece.velX = piece.velY = 0;
            if (piece == taker) {
                piece.posX = spotX - forward * 512;
                piece.posY = 0;
                piece.heading = side == 0 ? 0 : 128;
                piece.setAction(side == 0 ? 7 : 28, true);
            } else if (piece == keeper) {
                piece.posX = forward * 13184;
                piece.posY = 0;
                piece.heading = side == 0 ? 128 : 0;
                piece.setAction(keeper.side == 0 ? 11 : 36, true);
            } else {
                if (piece.posX * forward > PENALTY_AREA_X - 512) {
                    piece.posX = forward * (PENALTY_AREA_X - 768);
                }
                piece.setAction(21, true);
            }
        }
        currentTarget = side == 0 ? taker : keeper;
    }

    /**
     * Everyone but the taker back to the keeper's state, support or marking.
     */
    private static void others(Piece taker) {
        for (int i = 0; i < 22; ++i) {
            Piece piece = sprites[i];
            if (piece != taker) {
                piece.setAction((piece.flags & 1) != 0 ? 32 : piece.side == messageTimer ? 16 : 17, true);
            }
        }
    }

    private static void openPlay() {
        setState(2);
        bonusTotal = 0;
        Piece.setTeamFlag(BOUNDS, 0);
        Piece.setTeamFlag(BOUNDS, 1);
    }

    /**
     * Full time: the winners (flags & 3, or 2 for a draw) gather round one of them.
     */
    private static void fullTime() {
        flags = score[0] > score[1] ? 0 : score[1] > score[0] ? 1 : 2;
        setState(13);
        Piece.firstChannel = flags == 2 ? null : nearest(flags, 0, 0, null);
        Piece.gatherX = 0;
        Piece.gatherY = 0;
        Piece.gatherSpread = 0;
        for (int i = 0; i < 22; ++i) {
            sprites[i].rollStartFrame();
            sprites[i].setAction(37, true);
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
    public static final void setSide(int side, boolean restart) {
        messageTimer = side;
    }

    public static final void setState(int newPhase) {
        lastPhase = phase;
        phase = newPhase;
        phaseTicks = 0;
        phase2 = 0;
    }

    /**
     * The live side piece nearest (x, y), or null; keepers and except are left out.
     */
    private static Piece nearest(int side, int x, int y, Piece except) {
        Piece best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece piece = sprites[i];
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
            Piece piece = sprites[i];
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
        if (phase == 3 || phase == 12 || phase == 13) {
            bestTargets[0] = bestTargets[1] = null;
            return;
        }
        race(0);
        race(1);
        Piece owner = Effects.ballOwner;
        if (owner != null) {
            messageTimer = owner.side;
        } else if (moveScores[0][5] != 0) {
            messageTimer = 0;
        } else if (moveScores[1][5] != 0) {
            messageTimer = 1;
        }
        offside(0);
        offside(1);
        order(0);
        order(1);
        cells();
        if ((GameCanvas.tickCount & 3) == 0) {
            heat();
        }
        items[0] = crossTarget(0);
        items[1] = crossTarget(1);
        focusPiece = receiver();
        moveActive = focusPiece != null && focusPiece.side == 0;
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
            Piece piece = sprites[i];
            if (piece.destroyed) {
                continue;
            }
            for (int n = 0; n <= Effects.PATH_TICKS; ++n) {
                Effects.selectFrame(n);
                int rest = Rng.length(Effects.sourceX - piece.posX, Effects.sourceY - piece.posY) - 240 - 111 * n;
                if (rest <= 0 && Effects.depthValue <= 208) {
                    if (n < bestTicks) {
                        best = piece;
                        bestTicks = n;
                    }
                    break;
                }
                if (n == Effects.PATH_TICKS && bestTicks > Effects.PATH_TICKS && rest < bestRest) {
                    best = piece;
                    bestRest = rest;
                }
            }
        }
        int[] scores = moveScores[side];
        bestTargets[side] = best;
        Effects.selectFrame(bestTicks);
        scores[0] = Effects.sourceX;
        scores[1] = Effects.sourceY;
        if (bestTicks > Effects.PATH_TICKS) {
            scores[3] = Effects.PATH_TICKS;
            scores[4] = bestRest;
        } else {
            scores[3] = bestTicks;
            scores[4] = 0;
        }
        scores[5] = 0;
        Piece owner = Effects.ballOwner;
        if (owner != null ? owner.side == side : best != null && bestTicks <= 2 && bestTicks < moveScores[1 - side][3]) {
            scores[5] = 1;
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
            Piece piece = sprites[i];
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
        int line = Rng.max(Rng.max(second, Effects.ballX * forward), 0) * forward;
        lineX[side] = line;
        angleTable[side] = Rng.max(0, Rng.min(31, (line + 14336) / 896));
    }

    /**
     * Side's eleven indices, live pieces first, the most advanced first.
     */
    private static void order(int side) {
        byte[] indices = orderTable[side];
        int forward = side == 0 ? 1 : -1;
        for (int i = 0; i < 11; ++i) {
            indices[i] = (byte) (side * 11 + i);
        }
        for (int i = 1; i < 11; ++i) {
            byte index = indices[i];
            int j = i;
            while (j > 0 && before(sprites[index], sprites[indices[j - 1]], forward)) {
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
            heatLevels[i] = 0;
        }
        for (int i = 0; i < 22; ++i) {
            Piece piece = sprites[i];
            int cell = toTileIndex(piece.posX, piece.posY);
            if (piece.destroyed || cell < 0 || cell >= 512
                    || piece.posX < -14336 || piece.posX >= 14336) {
                piece.cell = -1;
            } else {
                piece.cell = cell;
                ++heatLevels[cell];
            }
        }
    }

    /**
     * Each cell's value for side 0 against side 1: higher nearer side 0's pieces and further up
     * the pitch (+x), lower near side 1's pieces.
     */
    private static void heat() {
        for (int cell = 0; cell < 512; ++cell) {
            setTileOrigin(cell);
            int value = ((cell & 31) - 16) << 3;
            for (int i = 0; i < 22; ++i) {
                Piece piece = sprites[i];
                int reach = 2560 - Rng.length(piece.posX - cursorX, piece.posY - cursorY);
                if (!piece.destroyed && reach > 0) {
                    value += piece.side == 0 ? reach >> 4 : -(reach >> 4);
                }
            }
            heatMap[cell] = (short) value;
        }
    }

    /**
     * Side's attacker to cross to: in the opponents' penalty area with no opponent within 768,
     * the freest of them; null when there is none.
     */
    private static Piece crossTarget(int side) {
        int forward = side == 0 ? 1 : -1;
        Piece best = null;
        int bestFree = FREE - 1;
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece piece = sprites[i];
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
        int free = Integer.MAX_VALUE;
        for (int i = (1 - piece.side) * 11 + 1; i < (1 - piece.side) * 11 + 11; ++i) {
            Piece other = sprites[i];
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
        Piece carrier = Effects.ballOwner != null ? Effects.ballOwner : bossTarget;
        return carrier != null && carrier.side == messageTimer ? carrier : null;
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
        int bestScore = Integer.MIN_VALUE;
        for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
            Piece mate = sprites[i];
            int dx = mate.posX - carrier.posX;
            int dy = mate.posY - carrier.posY;
            int distance = Rng.length(dx, dy);
            if (mate == carrier || mate.destroyed || distance < 768 || distance > 8960
                    || cos * dx + sin * dy <= 0 || mate.posX * forward > lineX[side] * forward
                    || freedom(mate) < FREE) {
                continue;
            }
            int score = dx * forward - (distance >> 1);
            if (score > bestScore) {
                best = mate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * While a side has the ball: two midfielders run into free, onside cells ahead of it for the
     * carrier, bossPiece; the wide defenders (0x4) and wide midfielders (0x10) push up to the
     * lines in candidateCosts.
     */
    private static void runners() {
        Piece carrier = carrier();
        candidatePieces[0] = candidatePieces[1] = null;
        if (carrier == null) {
            return;
        }
        int side = carrier.side;
        int forward = side == 0 ? 1 : -1;
        bossPiece = carrier;
        candidateCosts[side][1] = Rng.min((Effects.ballX - 2048 * forward) * forward, (lineX[side] - 1280 * forward) * forward) * forward;
        candidateCosts[side][2] = Rng.min((Effects.ballX + 1024 * forward) * forward, (lineX[side] - 256 * forward) * forward) * forward;
        for (int k = 0; k < 2; ++k) {
            Piece runner = null;
            int runnerDistance = Integer.MAX_VALUE;
            for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
                Piece piece = sprites[i];
                int distance = Rng.length(piece.posX - Effects.ballX, piece.posY - Effects.ballY);
                if ((piece.flags & 0x38) != 0 && !piece.destroyed && piece != carrier && piece != candidatePieces[0]
                        && distance < runnerDistance) {
                    runner = piece;
                    runnerDistance = distance;
                }
            }
            if (runner == null) {
                return;
            }
            int ballColumn = Rng.max(0, Rng.min(31, (Effects.ballX + 14336) / 896));
            int best = -1;
            int bestScore = Integer.MIN_VALUE;
            for (int cell = 32; cell < 480; ++cell) {
                int column = cell & 31;
                int ahead = (column - ballColumn) * forward;
                if (column == 0 || column == 31 || ahead < 1 || ahead > 6 || heatLevels[cell] > 0
                        || (column - angleTable[side]) * forward > 0 || k == 1 && cell == candidateIndices[0]) {
                    continue;
                }
                setTileOrigin(cell);
                int score = heatMap[cell] * forward - (Rng.length(cursorX - runner.posX, cursorY - runner.posY) >> 6);
                if (score > bestScore) {
                    best = cell;
                    bestScore = score;
                }
            }
            if (best < 0) {
                return;
            }
            candidatePieces[k] = runner;
            candidateIndices[k] = best;
        }
    }

    /**
     * The defending side's outfield players each mark the nearest unmarked attacker within
     * 25 m, the most dangerous attackers (nearest the defenders' goal) first; the rest go home.
     */
    private static void marking() {
        for (int i = 0; i < 22; ++i) {
            sprites[i].leader = null;
        }
        int side = 1 - messageTimer;
        int goalX = side == 0 ? -Effects.GOAL_LINE : Effects.GOAL_LINE;
        boolean[] taken = new boolean[22];
        for (int round = 0; round < 10; ++round) {
            Piece attacker = null;
            int attackerDistance = Integer.MAX_VALUE;
            for (int i = messageTimer * 11 + 1; i < messageTimer * 11 + 11; ++i) {
                Piece piece = sprites[i];
                int distance = Rng.length(piece.posX - goalX, piece.posY);
                if (!piece.destroyed && !taken[i] && distance < attackerDistance) {
                    attacker = piece;
                    attackerDistance = distance;
                }
            }
            if (attacker == null) {
                return;
            }
            taken[attacker.id] = true;
            Piece marker = null;
            int markerDistance = MARK_REACH;
            for (int i = side * 11 + 1; i < side * 11 + 11; ++i) {
                Piece piece = sprites[i];
                int distance = Rng.length(piece.posX - attacker.posX, piece.posY - attacker.posY);
                if (!piece.destroyed && piece.leader == null && distance < markerDistance) {
                    marker = piece;
                    markerDistance = distance;
                }
            }
            if (marker != null) {
                marker.leader = attacker;
            }
        }
    }

    /**
     * Puts the field point of a grid cell's centre into cursorX and cursorY: column cell & 31,
     * 896 wide from x -14336, and row cell >> 5, 1280 high from y 10240 down, so rows 1 to 14 and
     * columns 1 to 30 lie on the pitch.
     */
    public static final void setTileOrigin(int cell) {
        cursorX = (cell & 31) * 896 - 14336 + 448;
        cursorY = 10240 - (cell >> 5) * 1280 - 640;
    }

    /**
     * The grid cell holding (x, y), the inverse of setTileOrigin.
     */
    public static final int toTileIndex(int x, int y) {
        int column = floorDiv(x + 14336, 896);
        int row = floorDiv(10240 - y, 1280);
        return column + (row << 5);
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /**
     * The camera keeps the ball in the middle of the view, as far as the map allows.
     */
    private static void follow() {
        projectToScreen(Effects.ballX, Effects.ballY, Effects.ballHeight, mirrored);
        cameraX += 64 - playerX >> 1;
        cameraY += 80 - lastInput >> 1;
        TileMapRenderer.clampCamera();
    }

    /**
     * Screen point of a field point at height z: playerX and lastInput. The field's centre is at
     * (cameraX, cameraY); the inverse of the screen-to-field formulas in Piece.moveAlongRoute.
     */
    public static final void projectToScreen(int x, int y, int z, boolean mirror) {
        long depth = 10156288L + 211L * y;
        int screenX = (int) (x * 272243L / depth);
        if (mirror) {
            screenX = -screenX;
        }
        playerX = cameraX + screenX;
        lastInput = cameraY + (int) (-153136L * y / depth) - (z * 2203 >> 16);
    }

    /**
     * Draws the frame into GameCanvas.graphics: the pitch, then the pieces and the ball from the
     * far side to the near side.
     */
    public static final void draw() {
        TileMapRenderer.render();
        for (int i = 0; i < 22; ++i) {
            Piece piece = sprites[i];
            int j = i;
            while (j > 0 && depthOrder[j - 1].posY < piece.posY) {
                depthOrder[j] = depthOrder[j - 1];
                --j;
            }
            depthOrder[j] = piece;
        }
        boolean ballDrawn = false;
        for (int i = 0; i < 22; ++i) {
            Piece piece = depthOrder[i];
            if (!ballDrawn && piece.posY < Effects.ballY) {
                Effects.draw();
                ballDrawn = true;
            }
            projectToScreen(piece.posX, piece.posY, 0, mirrored);
            int x = playerX;
            int y = lastInput;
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
        short[] shorts = new short[byteLength >> 1];
        for (int i = 0; i < shorts.length; ++i) {
            shorts[i] = (short) ((bytes[i << 1] & 255) << 8 | bytes[(i << 1) + 1] & 255);
        }
        return shorts;
    }
}
