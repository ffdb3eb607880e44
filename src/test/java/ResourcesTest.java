/*
 * Loads the game's data files through the game's own loading and drawing code, and checks what
 * comes out: the pitch for each variant and level, every music track, every player animation and
 * every formation. Each test calls Host.start() first, then works through static fields of
 * GameCanvas, League, Piece and MusicMidlet. Those fields outlive a test, so choices a test
 * changes are set back before it returns. Private fields of MusicMidlet are read by reflection,
 * because the test has no other way to see the players it built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The data files "/w", "/i" and "/d" (written by tools/MakeResources.java), read through the
 * game's own code.
 */
public class ResourcesTest {
    /**
     * Points GameCanvas.graphics at an off-screen image, so that later drawing lands in pixels the
     * test can read back with getRGB.
     */
    private static Graphics screen(Image image) {
        GameCanvas.graphics = image.getGraphics();
        return GameCanvas.graphics;
    }

    @Test
    public void pitchLoadsForEveryVariantAndLevelAndDraws() throws Exception {
        Host.start();
        int[] variants = {0, 1, 3};
        for (int v = 0; v < variants.length; ++v) {
            for (int level = 1; level <= 5; ++level) {
                // The variant and level go into choiceTable before a new TileMapRenderer is built,
                // so each build runs with this pair.
                GameCanvas.choiceTable[11][0] = variants[v];
                GameCanvas.choiceTable[13][0] = level;
                new TileMapRenderer();
                Image image = Image.createImage(128, 160);
                screen(image);
                League.cameraX = 64;
                League.cameraY = 80;
                TileMapRenderer.clampCamera();
                TileMapRenderer.render();
                int[] rgb = new int[128 * 160];
                image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
                // The check passes once any pixel differs from the first one. A screen left as one
                // flat colour means nothing from the pitch was drawn.
                boolean varied = false;
                for (int i = 1; i < rgb.length; ++i) {
                    varied |= rgb[i] != rgb[0];
                }
                assertTrue("variant " + variants[v] + " level " + level, varied);
                // Sweep the camera over the whole map: every tile drawn must lie in its sheet.
                for (int y = -400; y <= 400; y += 40) {
                    for (int x = -600; x <= 600; x += 40) {
                        League.cameraX = x;
                        League.cameraY = y;
                        TileMapRenderer.clampCamera();
                        TileMapRenderer.render();
                    }
                }
            }
        }
        // choiceTable is static, so variant 0 and level 1 are put back for the tests that run
        // after this one.
        GameCanvas.choiceTable[11][0] = 0;
        GameCanvas.choiceTable[13][0] = 1;
    }

    @Test
    public void everyTrackMakesAPlayer() throws Exception {
        Host.start();
        // The order matters: "/i" is opened around loadStartupTracks and released before
        // loadLevelTracks.
        GameCanvas.openResource("/i");
        MusicMidlet.loadStartupTracks();
        GameCanvas.releaseData();
        MusicMidlet.loadLevelTracks();
        Field field = MusicMidlet.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        for (int track = 0; track < 14; ++track) {
            // Tracks 0 to 3 and 7 to 13 are checked here, 11 in all; 4 to 6 are checked further
            // down.
            if (track < 4 || track > 6) {
                assertNotNull("track " + track, players[track]);
                // The player stays unrealized only if the MIDI file was read.
                assertEquals("track " + track, Player.UNREALIZED, players[track].getState());
            }
        }
        // Tracks 4 to 6 are kept as bytes and made into players when first played.
        field = MusicMidlet.class.getDeclaredField("trackData");
        field.setAccessible(true);
        byte[] data = (byte[]) field.get(null);
        // These are (offset, length) pairs into trackData, laid end to end: 0 and 830, then 830
        // and 697, then 1527 and 3174. Each record starts with a 0 byte, and the MIDI file follows
        // it, length - 1 bytes long. For the second pair that means 696 bytes starting at 831.
        int[] records = {0, 830, 830, 697, 1527, 3174};
        for (int i = 0; i < records.length; i += 2) {
            assertEquals(0, data[records[i]]);
            Player player = Manager.createPlayer(
                    new ByteArrayInputStream(data, records[i] + 1, records[i + 1] - 1), "audio/midi");
            assertEquals(Player.UNREALIZED, player.getState());
        }
        // The old player object is kept before the release, so its CLOSED state can still be
        // checked after the array slot is refilled.
        Player kickOff = players[7];
        MusicMidlet.releaseLevelTracks();
        // Released players are closed, and a released track is read in again when it is played.
        assertEquals(Player.CLOSED, kickOff.getState());
        MusicMidlet.playTrack(7, 1);
        // The slot is read again from the array fetched before the release.
        assertEquals(Player.UNREALIZED, players[7].getState());
    }

    @Test
    public void everyAnimationStartsAndDrawsInsideItsImages() throws Exception {
        Host.start();
        League.loadData();
        screen(Image.createImage(128, 160));
        // A keeper and an outfield player of each side, with every skin and hair.
        int[] indices = {0, 5, 11, 16};
        for (int n = 0; n < indices.length; ++n) {
            Piece piece = new Piece(indices[n]);
            // The four pieces get appearance values 0, 5, 10 and 15.
            piece.appearance = n * 5;
            piece.configure(indices[n]);
            AnimatedSprite sprite = piece.sprite;
            // Pieces with flag bit 1 set have 9 parts and animation ids 0 to 60; the others have 8
            // parts and ids 0 to 45.
            int last = (piece.flags & 1) != 0 ? 60 : 45;
            assertEquals((piece.flags & 1) != 0 ? 9 : 8, sprite.partCount);
            for (int id = 0; id <= last; ++id) {
                for (int row = 0; row < 5; ++row) {
                    for (int flip = 0; flip <= 2; flip += 2) {
                        assertTrue("animation " + id, sprite.startAnimation(id, 0));
                        sprite.setFrameDuration(0, true);
                        sprite.selectRow(row);
                        sprite.flipMode = flip;
                        // The frame offset right after the start is kept, so it can be compared
                        // once the animation is started again.
                        int first = sprite.frameOffset;
                        int frames = 0;
                        // Every part is drawn on every frame until isFinished. The counter fails
                        // on the 20th advance, so an animation that never ends cannot loop
                        // forever.
                        while (true) {
                            assertTrue(sprite.frameWidthAt(6) > 0);
                            for (int part = 0; part < sprite.partCount; ++part) {
                                sprite.draw(64, 80, part, true);
                            }
                            if (sprite.isFinished()) {
                                break;
                            }
                            sprite.advanceFrame();
                            assertTrue(++frames < 20);
                        }
                        // Started again, it shows its first frame again.
                        sprite.startAnimation(id, 0);
                        sprite.selectRow(row);
                        assertEquals("animation " + id, first, sprite.frameOffset);
                    }
                }
            }
        }
    }

    @Test
    public void everyFormationHasSpansRangesAndRoles() throws Exception {
        Host.start();
        League.loadData();
        // Two teams of 11 pieces; layoutPoints holds an (x, y) byte pair for each of the 22.
        League.pieces = new Piece[22];
        for (int i = 0; i < 22; ++i) {
            League.pieces[i] = new Piece(i);
            League.pieces[i].configure(i);
        }
        Piece.layoutPoints = new byte[44];
        int[] ids = {442, 433, 352, 451};
        for (int f = 0; f < ids.length; ++f) {
            for (int team = 0; team < 2; ++team) {
                GameCanvas.teamChoices[team][2] = ids[f];
                Piece.initTeamLayout(team);
                int base = team * 11;
                int minX = 999;
                int minY = 999;
                int maxX = -999;
                int maxY = -999;
                // Only members base + 1 to base + 10 are checked; the first member of each team is
                // left out.
                for (int member = base + 1; member < base + 11; ++member) {
                    int flags = League.pieces[member].flags;
                    // The role flags must be exactly one bit from 2 up to 128. For example, 4
                    // passes because 4 & 3 is 0, while 6 fails because 6 & 5 is 4.
                    assertTrue("formation " + ids[f], flags >= 2 && flags <= 128 && (flags & (flags - 1)) == 0);
                    minX = Math.min(minX, Piece.layoutPoints[member * 2]);
                    maxX = Math.max(maxX, Piece.layoutPoints[member * 2]);
                    minY = Math.min(minY, Piece.layoutPoints[member * 2 + 1]);
                    maxY = Math.max(maxY, Piece.layoutPoints[member * 2 + 1]);
                }
                // bounds holds the x span, the least x, the y span and the least y, and each must
                // match the extremes found over the ten members.
                int[] bounds = Piece.layoutBounds[team];
                assertTrue(bounds[0] > 0 && bounds[2] > 0);
                assertFalse(bounds[1] == 8388607 || bounds[3] == 8388607);
                assertEquals("formation " + ids[f], maxX - minX, bounds[0]);
                assertEquals(minX, bounds[1]);
                assertEquals(maxY - minY, bounds[2]);
                assertEquals(minY, bounds[3]);
                // The links join members of the team: the springs run without leaving it.
                Piece.applyFormationSprings(team);
            }
        }
        // The team choices are put back to 442 for team 0 and 433 for team 1.
        GameCanvas.teamChoices[0][2] = 442;
        GameCanvas.teamChoices[1][2] = 433;
        // Member 1 alone deepest is still the least x.
        byte firstX = GameCanvas.formationData[0];
        // The first formation byte is changed for a moment to -8, and set back after the check.
        GameCanvas.formationData[0] = -8;
        Piece.initTeamLayout(0);
        assertEquals(Piece.layoutPoints[2], Piece.layoutBounds[0][1]);
        GameCanvas.formationData[0] = firstX;
    }
}
