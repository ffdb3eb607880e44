import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The ball's physics against the numbers Piece.planKick aims with, its prediction and the kick.
 */
public class EffectsTest {
    private Piece kicker;

    @Before
    public void setUp() {
        League.levelNumber = 4;
        League.phase = 2;
        Piece.sharedX = 3072;
        Piece.sharedY = 5120;
        Piece.sharedZ = 16384;
        Piece.sharedW = 24;
        kicker = new Piece(5);
        Effects.spawnAt(0, 0, Effects.GROUND, false);
    }

    /**
     * Kicks the ball with the vector planKick left in Piece's shared aim.
     */
    private void kickAsPlanned(int destX, int destY, int destHeight, int apex) throws Exception {
        assertEquals(0, kicker.planKick(destX, destY, destHeight, apex, 2000, false));
        kicker.aimX = aim("aimDx");
        kicker.aimY = aim("aimDy");
        kicker.aimZ = aim("aimSpread");
        Effects.setFocus(kicker, true);
    }

    private static int aim(String name) throws Exception {
        Field field = Piece.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void aGroundPassArrivesAtItsTargetAtTheSpeedPlanned() throws Exception {
        kickAsPlanned(2400, 1000, Effects.GROUND, 0);
        boolean arrived = false;
        for (int tick = 0; tick < 80 && !arrived; ++tick) {
            int fromX = Effects.ballX;
            int fromY = Effects.ballY;
            Effects.tick();
            assertEquals(Effects.GROUND, Effects.ballHeight);
            // The tick's stretch of path reaches the target's perpendicular.
            if ((long) (Effects.ballX - 2400) * 2400 + (long) (Effects.ballY - 1000) * 1000 >= 0) {
                arrived = true;
                long cross = (long) (Effects.ballX - fromX) * (1000 - fromY) - (long) (Effects.ballY - fromY) * (2400 - fromX);
                assertTrue("passes wide of its target", Math.abs(cross) / Rng.length(Effects.ballX - fromX, Effects.ballY - fromY) < 32);
                // planKick launches at sqrt(2 * levelNumber * d + 128 * 128) so as to arrive at
                // 128, less its own rounding of the aim.
                int speed = Rng.length(Effects.focusVelX, Effects.focusVelY);
                assertTrue("arrives at " + speed, speed >= 100 && speed <= 140);
            }
        }
        assertTrue(arrived);
    }

    @Test
    public void aLobLandsWherePlanned() throws Exception {
        kickAsPlanned(-5000, 3000, Effects.GROUND, 600);
        int tick = 0;
        do {
            Effects.tick();
            ++tick;
        } while (Effects.ballHeight > Effects.GROUND && tick < 100);
        assertTrue("lands " + Rng.length(Effects.ballX + 5000, Effects.ballY - 3000) + " from its target",
                Rng.length(Effects.ballX + 5000, Effects.ballY - 3000) < 160);
    }

    @Test
    public void thePredictionIsWhereTheBallWillBe() {
        kicker.aimX = 150;
        kicker.aimY = -90;
        kicker.aimZ = 40;
        Effects.setFocus(kicker, true);
        int[][] predicted = new int[Effects.PATH_TICKS + 1][];
        for (int n = 0; n <= Effects.PATH_TICKS; ++n) {
            Effects.selectFrame(n);
            predicted[n] = new int[]{Effects.sourceX, Effects.sourceY, Effects.depthValue};
        }
        for (int n = 0; n <= Effects.PATH_TICKS; ++n) {
            assertEquals("x after " + n, predicted[n][0], Effects.ballX);
            assertEquals("y after " + n, predicted[n][1], Effects.ballY);
            assertEquals("height after " + n, predicted[n][2], Effects.ballHeight);
            Effects.tick();
        }
    }

    @Test
    public void aKickReleasesTheBallToTheKicker() {
        Effects.ballOwner = kicker;
        kicker.aimX = 200;
        Effects.setFocus(kicker, true);
        assertNull(Effects.ballOwner);
        assertSame(kicker, League.currentPiece);
        assertSame(kicker, League.bossTarget);
        assertEquals(200, Effects.focusVelX);
        // The kicker does not pick it straight back up.
        Effects.ballOwner = kicker;
        Effects.tick();
        assertNull(Effects.ballOwner);
    }
}
