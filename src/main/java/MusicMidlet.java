/*
 * Owns up to 14 media players, one slot per track. playTrack records a request in loopCount,
 * nextTrack and playPending, or sets stopRequested; run() then stops the current player, starts
 * the requested one and updates currentTrack. Tracks 0 to 3 and 7 to 13 get players built from the
 * data buffer, while tracks 4 to 6 are kept as raw bytes in trackData and turned into players on
 * first play. The lifecycle methods start the game thread once.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays music on its own polling thread; other threads set the request flags and fields that
 * run() reads, and playTrack reads a dropped track in again from "/i".
 */
public final class MusicMidlet extends MIDlet implements Runnable {
    // Pairs of (resource offset, byte length), one pair per track
    private static final int[] trackTable = new int[]{
            4902, 132, 5034, 96, 5130, 102, 5232, 6241, 11473,
            830, 12303, 697, 13000, 3174, 16174, 280, 16454,
            175, 16629, 193, 16822, 416, 17238, 128, 17366,
            102, 17468, 5173};
    /**
     * Holds tracks 4 to 6 back to back, 830 + 697 + 3174 = 4701 bytes read from resource offset
     * 11473 on; run() subtracts 11473, so track 5 starts at 12303 - 11473 = 830.
     */
    private static byte[] trackData = new byte[4701];
    private static int nextTrack = -1;
    private static int currentTrack = -1;
    public static Display display;
    public static GameCanvas gameCanvas;
    private static final Player[] players = new Player[14];
    static Thread gameThread;
    private static volatile boolean stopRequested;
    private static volatile boolean playPending;
    private static int loopCount;

    /**
     * The music thread starts before the display and canvas exist and spins on its flags until a
     * request comes.
     */
    public MusicMidlet() {
        (new Thread(this)).start();
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
    }

    /**
     * gameThread keeps a repeated startApp from starting a second game thread; destroyApp clears
     * it.
     */
    public final void startApp() {
        if (gameThread == null) {
            display.setCurrent(gameCanvas);
            gameThread = new Thread(gameCanvas);
            gameThread.start();
        }

    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameThread = null;
    }

    /**
     * A stop is handled before a play in the same pass. loopCount 0 becomes -1, which Player
     * treats as looping forever. Any failure, including a null player from createPlayer, is
     * swallowed and currentTrack still becomes nextTrack, so the request is not retried.
     */
    public final void run() {
        while (true) {
            if (stopRequested) {
                stopCurrent();
                stopRequested = false;
            }

            if (playPending) {
                try {
                    if (currentTrack != -1 && players[currentTrack] != null) {
                        players[currentTrack].stop();
                    }

                    // Tracks kept in trackData are created on demand
                    if (nextTrack != currentTrack && players[nextTrack] == null) {
                        int offset = trackTable[nextTrack << 1] - 11473;
                        players[nextTrack] = createPlayer(nextTrack << 1, trackData, offset);
                    }

                    if (loopCount == 0) {
                        players[nextTrack].setLoopCount(-1);
                    } else {
                        players[nextTrack].setLoopCount(loopCount);
                    }

                    players[nextTrack].realize();
                    players[nextTrack].start();
                } catch (Throwable ignored) {
                }

                currentTrack = nextTrack;
                playPending = false;
            }

            Thread.yield();
        }
    }

    /**
     * The first byte of a track chunk picks the type, 0 for MIDI and anything else AMR, and the
     * stream starts after it; null is returned if no player can be made.
     */
    private static final Player createPlayer(int tableIndex, byte[] data, int offset) {
        String mimeType;
        if (data[offset] == 0) {
            mimeType = "audio/midi";
        } else {
            mimeType = "audio/amr";
        }

        try {
            return Manager.createPlayer(new ByteArrayInputStream(data, offset + 1, trackTable[tableIndex + 1]), mimeType);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Tracks 4 to 6 are copied into trackData in table order, matching the offsets run() computes.
     * Unlike loadLevelTracks, no resource is opened or released here.
     */
    public static final void loadStartupTracks() {
        for (int track = 0; track < 4; ++track) {
            int entry = track << 1;
            int length = trackTable[entry + 1];
            GameCanvas.loadDataBuffer(trackTable[entry], length);
            players[track] = createPlayer(entry, GameCanvas.dataBuffer, 0);
        }

        int writePos = 0;

        for (int track = 4; track < 7; ++track) {
            int entry = track << 1;
            int length = trackTable[entry + 1];
            byte[] chunk = GameCanvas.readBytes(trackTable[entry], length);
            System.arraycopy(chunk, 0, trackData, writePos, length);
            writePos += length;
        }

    }

    public static final void loadLevelTracks() {
        GameCanvas.openResource("/i");

        for (int track = 7; track < 14; ++track) {
            int entry = track << 1;
            int length = trackTable[entry + 1];
            GameCanvas.loadDataBuffer(trackTable[entry], length);
            players[track] = createPlayer(entry, GameCanvas.dataBuffer, 0);
        }

        GameCanvas.releaseData();
    }

    /**
     * loopCount and nextTrack are written before the volatile playPending, so run() sees both once
     * it sees the flag. Releasing track 3 when another track is asked for makes the reload below
     * rebuild it from "/i" next time.
     */
    public static final void playTrack(int track, int loops) {
        if (!League.locked && GameCanvas.choiceTable[2][0] == 1) {
            if (currentTrack == 3 && players[3] != null) {
                // While track 3 or 13 is still playing, new requests are ignored.
                if (players[3].getState() == Player.STARTED) {
                    return;
                }

                if (track != 3) {
                    releaseSpecialTrack();
                }
            }

            // Track 13 blocks new requests while started, like track 3, but is not released.
            if (currentTrack == 13 && players[13] != null && players[13].getState() == Player.STARTED) {
                return;
            }

            if (players[track] == null && (track < 4 || track > 6)) {
                // A dropped track is read again from "/i"; only tracks 4 to 6 are made in run().
                GameCanvas.openResource("/i");
                GameCanvas.loadDataBuffer(trackTable[track << 1], trackTable[(track << 1) + 1]);
                players[track] = createPlayer(track << 1, GameCanvas.dataBuffer, 0);
                GameCanvas.releaseData();
            }

            loopCount = loops;
            nextTrack = track;
            playPending = true;
        } else {
            stopRequested = true;
        }
    }

    public static final void requestStop() {
        stopRequested = true;
    }

    public static final void stopCurrent() {
        try {
            if (currentTrack != -1 && players[currentTrack] != null) {
                players[currentTrack].stop();
            }
        } catch (MediaException e) {
        }

    }

    /**
     * Closes tracks 13 down to 7; playTrack rebuilds any of them from "/i" when it is next
     * requested.
     */
    public static void releaseLevelTracks() {
        for (int track = 14; --track >= 7; ) {
            if (players[track] != null) {
                players[track].close();
            }
            players[track] = null;
        }

        GameCanvas.collectGarbage();
    }

    public static final boolean isSpecialTrackLoaded() {
        return currentTrack == 3 && players[3] != null;
    }

    public static void releaseSpecialTrack() {
        if (players[3] != null) {
            players[3].close();
        }
        players[3] = null;
    }
}
