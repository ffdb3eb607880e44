public final class Piece {

    private static int nearArea = Rng.scaleSquared(4096);
    private static int farArea = Rng.scaleSquared(4194304);
    private static final int baseDistance = Rng.scale(80);
    private static final int arcThreshold = Rng.scale(32);
    /**
     * Fixed-point slope with 8 fractional bits: the difference arcThreshold - baseDistance spread
     * over 142 steps. Static initializers run in textual order, so baseDistance and arcThreshold
     * must stay declared above this line.
     */
    private static final int distanceSlope = ((arcThreshold - baseDistance) << 8) / 142;
    private static final int limitB = Rng.scale(32);
    private static final int halfWidth = Rng.scaleHalf(16);
    private static final int cosLimit = Rng.scale(36);
    public int side;
    public int slot;
    public int cooldown2;
    public int action;
    public final int size;
    public byte[] stats = new byte[6];
    public int fillLevel;
    public int gear;
    public byte armorFlags;
    public byte stance;
    public Piece leader;
    public String name;
    public static int tick;
    public static int activeCount;
    public int flags;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int speed;
    public int heading;
    public int deltaX;
    public int deltaY;
    public int lastFlags;
    private static int cursor;
    private int lastPosX;
    private int lastPosY;
    public int state;
    private static int turn;
    public Piece target;
    public byte mark;
    public boolean destroyed;
    public int cooldown;
    public static final int[] sideTotals = new int[2];
    public static byte[] angleTable;
    private static final byte[][] animFrames = new byte[2][];
    private static final int[][] animDistances = new int[2][];
    public static final int[][] sideSlots = new int[2][4];
    public int frame;
    public int aimX;
    private int aimY;
    private int aimAngle;
    private static int focus;
    private static boolean locked;
    public static int sharedX;
    public static int sharedY;
    public static int sharedZ;
    public static int sharedW;
    public int power;
    private static int phase;
    private static int phaseTimer;
    private static int phaseStep;
    public static int mode;
    private static int pendingX;
    private static int pendingY;
    private static Piece activeChannel;
    private static boolean dirty;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int boundWidth;
    private static int boundHeight;
    public int goalX;
    public int goalY;
    public int goalTime;
    private static Piece escortTarget;
    private static Piece defaultChannel;
    private static int[] sidePoints = new int[2];
    public byte role;
    public int gainG;
    public Constants info;
    private int reserve = 2;
    private static byte[] coefBuffer;
    private static byte[] coefBuffer2;
    private static short[] shortTableA;
    private static short[] heightMap;
    public int trackX = -1;
    public int trackY = -1;
    public int trackTime = -1;
    private int trackId = -1;
    private int offsetX;
    private int offsetY;
    private static final int[] directionOffsets = {1024, 0, -512, 512, 0, -1024, -512, 512};
    public static Piece firstChannel;
    public int counter;
    public static int viewX;
    public static int viewY;
    public static int viewScale;
    public int holdTime;
    /**
     * Reverses indices 0 to 9, while 10 maps to itself.
     */
    public static final int[] reverseOrder = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10};
    private static final int[][][] spritePositions = {{{16233, 11175}, {16232, 11682}, {14044, 8123}, {176, 8487}},
            {{16738, 11175}, {16743, 11682}, {14060, 7497}, {14060, 7497}}};
    private static int cameraX;
    private static int cameraY;
    public int stamina;
    private static short[][][] animTable;
    private int moveX;
    private int moveY;
    private int moveAngle;
    private static int[] sideCounters = new int[2];
    private Piece partner;
    private int waitTime;
    private int retryCount;
    private int moveDelay;
    private int moveStep;
    private static int globalDelay;
    private int pushX;
    private int pushY;
    private boolean falling;
    private boolean landed;
    private int impulseX;
    private int impulseY;
    private int forceX;
    private int forceY;
    private int alignX;
    private int alignY;
    private int fall;
    private int mass;
    private static final int[][] slotCounts = new int[2][4];
    private static int frameCounter;
    private static final int[] sideFlags = new int[2];
    private static int lastTick;
    private static int nextTick;

    public Piece(final int size){
        this.size = size;
        gainG = 65536;
    }

    /**
     * Clears only the shared static tables and piece references. Counters such as tick,
     * activeCount and sideTotals keep their values.
     */
    public final static void reset() {
        activeChannel = null;
        escortTarget = null;
        defaultChannel = null;
        firstChannel = null;
        coefBuffer = null;
        shortTableA = null;
        coefBuffer2 = null;
        heightMap = null;
        animFrames[0] = null;
        animFrames[1] = null;
        animDistances[0] = null;
        animDistances[1] = null;
        angleTable = null;
        animTable = null;
    }

    /**
     * Splits a combined index into a side and a position within it. For example, i = 14 gives side
     * 1, cooldown2 = 3 and slot = 11. Any i below 11, including a negative one, lands on side 0.
     */
    public final void configure(int i) {
        // indices from 11 on belong to the second side
        if (i < 11) {
            cooldown2 = i;
            side = 0;
            slot = 0;
        } else {
            cooldown2 = i - 11;
            side = 1;
            slot = 11;
        }

        // Only the first index of each side (0 or 11) sets bit 1. Nothing here clears it, so
        // calling configure again on the same piece keeps it.
        if (cooldown2 == 0) flags |= 1;
        loadSprites();

        // Both sides start from the same point, whatever the index.
        posX = 0x3840;
        posY = 0x27d8;
        // Reset after loadSprites, so these starting values are the ones the piece keeps after
        // configure.
        lastFlags = -1;
        speed = 0;
        heading = 0;
        moveDelay = 2;
    }
}
