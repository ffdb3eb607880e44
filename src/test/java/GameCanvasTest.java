import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameCanvasTest {
    private static void tick() {
        GameCanvas.publishKeys();
        ++GameCanvas.animFlags;
    }

    @Test
    public void keysShowAsHeldPressedReleasedAndDoubleTapped() throws Exception {
        Host.start();
        GameCanvas canvas = new GameCanvas(null);
        int left = canvas.getKeyCode(Canvas.LEFT);
        GameCanvas.animFlags += 100;
        tick();
        canvas.keyPressed(left);
        tick();
        assertEquals(0x04, GameCanvas.keyState);
        assertEquals(0x04, GameCanvas.keyState2);
        assertEquals(0, GameCanvas.keysPrevious);
        tick();
        assertEquals(0x04, GameCanvas.keyState);
        assertEquals(0, GameCanvas.keyState2);
        canvas.keyReleased(left);
        tick();
        assertEquals(0, GameCanvas.keyState);
        assertEquals(0x04, GameCanvas.keysPrevious);
        assertEquals(0, GameCanvas.mode);
        tick();
        assertEquals(0, GameCanvas.keysPrevious);
        // A second press soon after the first is a double tap, kept while the key is held.
        canvas.keyPressed(left);
        tick();
        assertEquals(0x04, GameCanvas.mode);
        tick();
        assertEquals(0x04, GameCanvas.mode);
        canvas.keyReleased(left);
        tick();
        assertEquals(0, GameCanvas.mode);
        // A press and release inside one tick still shows as held, then as released.
        GameCanvas.animFlags += 100;
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        tick();
        assertEquals(0x01, GameCanvas.keyState & 0x01);
        assertEquals(0x01, GameCanvas.keyState2);
        tick();
        assertEquals(0x01, GameCanvas.keysPrevious);
    }

    @Test
    public void resourceReadsAreAbsoluteAndFresh() throws Exception {
        byte[] whole = new byte[64];
        new DataInputStream(GameCanvas.class.getResourceAsStream("/GameCanvas.class")).readFully(whole);
        GameCanvas.openResource("/GameCanvas.class");
        GameCanvas.loadPackedA(10, 20);
        GameCanvas.loadPackedB(30, 5);
        byte[] copy = GameCanvas.readBytes(10, 20);
        assertEquals(20, GameCanvas.dataBuffer.length);
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 10, 30), GameCanvas.dataBuffer);
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 30, 35), GameCanvas.auxBuffer);
        assertArrayEquals(GameCanvas.dataBuffer, copy);
        assertNotSame(GameCanvas.dataBuffer, copy);
        GameCanvas.releaseData();
        assertNull(GameCanvas.dataBuffer);
    }

    @Test
    public void crcIsRecomputedOverThePatchedPalette() throws Exception {
        Host.start();
        // A 2x1 image of palette entries 0 and 1, PLTE straight after IHDR.
        GameCanvas.dataBuffer = png(new int[]{0x000000, 0x000000}, new byte[]{0, 0, 1});
        // Patch entry 1 to red, as TileMapRenderer patches its palettes.
        GameCanvas.dataBuffer[44] = (byte) 0xff;
        Image image = GameCanvas.createImageWithCrc(47);
        CRC32 crc = new CRC32();
        crc.update(GameCanvas.dataBuffer, 37, 10);
        int stored = (GameCanvas.dataBuffer[47] & 255) << 24 | (GameCanvas.dataBuffer[48] & 255) << 16
                | (GameCanvas.dataBuffer[49] & 255) << 8 | GameCanvas.dataBuffer[50] & 255;
        assertEquals((int) crc.getValue(), stored);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0x000000, rgb[0] & 0xffffff);
        assertEquals(0xff0000, rgb[1] & 0xffffff);
    }

    static byte[] png(int[] palette, byte[] rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(2);
        h.writeInt(1);
        h.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; ++i) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(packed);
        z.write(rows);
        z.close();
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        out.writeInt(data.length);
        byte[] all = new byte[4 + data.length];
        System.arraycopy(type.getBytes("ISO-8859-1"), 0, all, 0, 4);
        System.arraycopy(data, 0, all, 4, data.length);
        out.write(all);
        CRC32 crc = new CRC32();
        crc.update(all);
        out.writeInt((int) crc.getValue());
    }
}
