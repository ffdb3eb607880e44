/*
 * Checks what GameCanvas makes of raw key events once publishKeys runs each tick, and that its
 * resource reads land at absolute file offsets. The private tick publishes the keys and then
 * advances tickCount, as a game tick does, so each assertion sees the key flags of exactly one
 * tick. The key test is one sequence, and every step depends on the state left by the step before
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameCanvasTest {
    private static void tick() {
        GameCanvas.publishKeys();
        ++GameCanvas.tickCount;
    }

    @Test
    public void keysShowAsHeldPressedReleasedAndDoubleTapped() throws Exception {
        Host.start();
        GameCanvas canvas = new GameCanvas(null);
        int left = canvas.getKeyCode(Canvas.LEFT);
        // Jumps the clock well past any earlier press, so the press below starts fresh and cannot
        // count as a double tap.
        GameCanvas.tickCount += 100;
        tick();
        canvas.keyPressed(left);
        tick();
        // LEFT is bit 0x04; a press shows in keyState and pressedKeys for one tick only, and is
        // gone from pressedKeys on the next tick.
        assertEquals(0x04, GameCanvas.keyState);
        assertEquals(0x04, GameCanvas.pressedKeys);
        assertEquals(0, GameCanvas.releasedKeys);
        tick();
        assertEquals(0x04, GameCanvas.keyState);
        assertEquals(0, GameCanvas.pressedKeys);
        canvas.keyReleased(left);
        tick();
        assertEquals(0, GameCanvas.keyState);
        assertEquals(0x04, GameCanvas.releasedKeys);
        assertEquals(0, GameCanvas.doubleTappedKeys);
        tick();
        assertEquals(0, GameCanvas.releasedKeys);
        // A second press soon after the first is a double tap, kept while the key is held.
        canvas.keyPressed(left);
        tick();
        assertEquals(0x04, GameCanvas.doubleTappedKeys);
        tick();
        assertEquals(0x04, GameCanvas.doubleTappedKeys);
        canvas.keyReleased(left);
        tick();
        assertEquals(0, GameCanvas.doubleTappedKeys);
        // A press and release inside one tick still shows as held, then as released.
        GameCanvas.tickCount += 100;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        tick();
        assertEquals(0x01, GameCanvas.keyState & 0x01);
        assertEquals(0x01, GameCanvas.pressedKeys);
        tick();
        assertEquals(0x01, GameCanvas.releasedKeys);
    }

    @Test
    public void resourceReadsAreAbsoluteAndFresh() throws Exception {
        // Reads the class file's first 64 bytes straight from the classpath, as a reference copy
        // for the buffers to match.
        byte[] whole = new byte[64];
        new DataInputStream(GameCanvas.class.getResourceAsStream("/GameCanvas.class")).readFully(whole);
        GameCanvas.openResource("/GameCanvas.class");
        GameCanvas.loadDataBuffer(10, 20);
        // The palette read at offset 30 must return file bytes 30 to 34 even after the data read
        // at offset 10, so each read seeks from the start of the file and not from where the last
        // one stopped.
        GameCanvas.loadPaletteBuffer(30, 5);
        byte[] copy = GameCanvas.readBytes(10, 20);
        assertEquals(20, GameCanvas.dataBuffer.length);
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 10, 30), GameCanvas.dataBuffer);
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 30, 35), GameCanvas.paletteBuffer);
        assertArrayEquals(GameCanvas.dataBuffer, copy);
        // readBytes hands back a new array with the same bytes, not the shared dataBuffer.
        assertNotSame(GameCanvas.dataBuffer, copy);
        GameCanvas.releaseData();
        assertNull(GameCanvas.dataBuffer);
    }
}
