import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: runs the game thread, reads the keys, loads the packed resources and holds the
 * options.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * One logic tick, in milliseconds. A sprint of 111 units a tick is then about 8 m/s at 256
     * units a metre.
     */
    private static final int TICK_MILLIS = 55;
    /**
     * A second press of a key within this many ticks of its first is a double tap.
     */
    private static final int DOUBLE_TAP_TICKS = 6;
    /**
     * Graphics of the frame being drawn, with the 128x160 view at its top left.
     */
    public static Graphics graphics;
    public static byte[] dataBuffer;
    public static byte[] paletteBuffer;
    /**
     * Formation records, 32 bytes each, as initTeamLayout reads them.
     */
    public static byte[] formationData;
    /**
     * The options; [row][0] is the current value. [2][0] is 1 for music on, [11][0] the pitch
     * variant and [13][0] the level, 1 to 5.
     */
    public static int[][] choiceTable = new int[14][1];

    static {
        // Music on, level 1.
        choiceTable[2][0] = 1;
        choiceTable[13][0] = 1;
    }

    /**
     * Per team; [team][2] is the formation id.
     */
    public static int[][] teamChoices = {{0, 0, 442}, {0, 0, 433}};
    /**
     * The formation ids, in the order of their records in formationData.
     */
    private static final int[] formationIds = {442, 433, 352, 451};
    /**
     * The tick counter, one up every logic tick.
     */
    public static int tickCount;
    public static int animFrame;
    /**
     * The lead of a dribble touch without direction keys, in ticks.
     */
    public static int dribbleLeadTicks = 8;
    public static int screenId;
    /**
     * 0 in normal play; anything else blocks input and kicks.
     */
    public static int messageTimer;
    /**
     * Keys held.
     */
    public static int keyState;
    /**
     * Keys pressed this tick.
     */
    public static int pressedKeys;
    /**
     * Keys released this tick.
     */
    public static int releasedKeys;
    /**
     * Keys held, as the direction code reads them.
     */
    public static int heldKeys;
    /**
     * Keys double-tapped, kept while they are held.
     */
    public static int doubleTappedKeys;
    private static byte[] resourceData;
    private static int keysDown;
    private static int keysPressed;
    private static final int[] lastPressTick = new int[8];
    private static boolean matchReady;

    public GameCanvas(MusicMidlet midlet) {
        setFullScreenMode(true);
    }

    public final void run() {
        // openResource replaces whatever resource was open. "/i" is dropped by releaseData before
        // startMatch opens "/d".
        openResource("/i");
        MusicMidlet.loadStartupTracks();
        releaseData();
        League.startMatch();
        matchReady = true;
        Thread me = Thread.currentThread();
        // destroyApp clears the thread that startApp stored, which ends this loop.
        while (MusicMidlet.gameThread == me) {
            long start = System.currentTimeMillis();
            publishKeys();
            League.tick();
            // Counted after League.tick, so everything within one tick sees the same tickCount.
            ++tickCount;
            repaint();
            serviceRepaints();
            // An overrunning tick does not sleep at all, so a slow frame slows the game rather
            // than skipping logic.
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        // Paints that arrive while run is still loading draw nothing.
        if (!matchReady) {
            return;
        }
        graphics = g;
        g.setClip(0, 0, 128, 160);
        League.draw();
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // Key events come on a different thread from run; lastPressTick serves as the lock for
        // both.
        synchronized (lastPressTick) {
            keysDown |= bit;
            // Latched until publishKeys, so a tap shorter than a tick is still seen.
            keysPressed |= bit;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (lastPressTick) {
            keysDown &= ~bit;
        }
    }

    /**
     * 0x01 and 0x02 are the two action keys, 0x04 and 0x08 left and right on the screen, 0x10 up
     * (+y), 0x20 down (-y), 0x40 and 0x80 switch player.
     */
    private final int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                return 0x02;
            case KEY_NUM7:
                return 0x40;
            case KEY_NUM9:
                return 0x80;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a valid key; such a key maps to no bit.
            return 0;
        }
        switch (action) {
            case FIRE:
                return 0x01;
            case LEFT:
                return 0x04;
            case RIGHT:
                return 0x08;
            case UP:
                return 0x10;
            case DOWN:
                return 0x20;
            default:
                return 0;
        }
    }

    /**
     * Publishes the keys for one tick: a press shows as held and as pressed for the tick it falls
     * in, even if the key is up again, and a key no longer held shows as released for one tick.
     */
    static final void publishKeys() {
        int down;
        int pressed;
        synchronized (lastPressTick) {
            down = keysDown;
            pressed = keysPressed;
            keysPressed = 0;
        }
        int held = down | pressed;
        releasedKeys = keyState & ~held;
        pressedKeys = pressed;
        keyState = held;
        heldKeys = held;
        // A double tap lasts only as long as the key stays held.
        doubleTappedKeys &= held;
        for (int i = 0; i < 8; ++i) {
            int bit = 1 << i;
            if ((pressed & bit) != 0) {
                // Presses at ticks 10 and 16 make a double tap; presses at 10 and 17 do not.
                // lastPressTick starts at 0, so a first press by tick 6 counts as one too.
                if (tickCount - lastPressTick[i] <= DOUBLE_TAP_TICKS) {
                    doubleTappedKeys |= bit;
                }
                lastPressTick[i] = tickCount;
            }
        }
        // Screen left is field -x unless the pitch is drawn mirrored.
        if (League.mirrored) {
            Piece.leftKeyMask = 0x08;
            Piece.rightKeyMask = 0x04;
        } else {
            Piece.leftKeyMask = 0x04;
            Piece.rightKeyMask = 0x08;
        }
    }

    /**
     * Reads the whole resource into memory; later reads are absolute offsets into it.
     */
    public static final void openResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            in.close();
            resourceData = out.toByteArray();
        } catch (IOException e) {
            resourceData = null;
        }
    }

    public static final void loadDataBuffer(int offset, int length) {
        dataBuffer = readBytes(offset, length);
    }

    public static final void loadPaletteBuffer(int offset, int length) {
        paletteBuffer = readBytes(offset, length);
    }

    public static final byte[] readBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(resourceData, offset, bytes, 0, length);
        return bytes;
    }

    /**
     * After this, readBytes and createImageFrom need openResource again. Arrays already handed
     * out, such as formationData, stay.
     */
    public static final void releaseData() {
        resourceData = null;
        dataBuffer = null;
        paletteBuffer = null;
    }

    public static final Image createImageFrom(int offset, int length) {
        return Image.createImage(resourceData, offset, length);
    }

    /**
     * The PNG in dataBuffer had its palette patched: the CRC-32 of the chunk, from its type at 37
     * up to crcPos, is stored again at crcPos before the image is made.
     */
    public static final Image createImageWithCrc(int crcPos) {
        int crc = -1;
        // PNG's CRC-32 covers the chunk's type and data but not its length. It starts from all
        // ones, ends complemented, and is stored big-endian.
        for (int i = 37; i < crcPos; ++i) {
            crc ^= dataBuffer[i] & 255;
            for (int bit = 0; bit < 8; ++bit) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
            }
        }
        crc = ~crc;
        dataBuffer[crcPos] = (byte) (crc >>> 24);
        dataBuffer[crcPos + 1] = (byte) (crc >>> 16);
        dataBuffer[crcPos + 2] = (byte) (crc >>> 8);
        dataBuffer[crcPos + 3] = (byte) crc;
        return Image.createImage(dataBuffer, 0, dataBuffer.length);
    }

    public static final int formationIndex(int id) {
        // Index 0 is never compared. It is also the answer when nothing matches, so 442 and
        // unknown ids both give 0.
        for (int i = formationIds.length; --i > 0; ) {
            if (formationIds[i] == id) {
                return i;
            }
        }
        return 0;
    }

    public static final void collectGarbage() {
        System.gc();
    }
}
