import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The ball's physics against the numbers Piece.planKick aims with, its prediction and the kick,
 * kicked by the kick-off taker of a match the program set up.
 */
public class EffectsTest {
    private Piece kicker;

    @Before
    public void setUp() throws Exception {
        // Host must come first, because League makes images through the emulator.
        Host.start();
        League.startMatch();
        // Two ticks after side 0's kick-off give the taker the ball.
        League.kickOff(0);
        LeagueTest.tick(2);
        kicker = Effects.ballOwner;
    }

    /**
     * The taker plans a kick by (dx, dy) and plays it as Piece does: startKick hands the aim to
     * the kick it issues, and his own ticks reach its key frame. The point the ball is aimed at,
     * the same offset from where it leaves his foot.
     */
    private int[] kickAsPlanned(int dx, int dy, int destHeight, int apex) throws Exception {
        // The tests go on only if planKick returns 0.
        assertEquals(0, kicker.planKick(kicker.posX + dx, kicker.posY + dy, destHeight, apex, 2000, false));
        // startKick is private, so it is reached by reflection.
        Method startKick = Piece.class.getDeclaredMethod("startKick", new Class[]{int.class});
        startKick.setAccessible(true);
        assertEquals(Boolean.TRUE, startKick.invoke(kicker, new Object[]{new Integer(29)}));
        // Stops as soon as the ball leaves him, at most 30 ticks. tickCount moves on as the game
        // thread does.
        for (int tick = 0; tick < 30 && Effects.ballOwner == kicker; ++tick) {
            kicker.tickState();
            kicker.updateSprite();
            ++GameCanvas.tickCount;
        }
        assertNull(Effects.ballOwner);
        // The target is measured from where the ball left his foot, not from his own position.
        return new int[]{Effects.ballX + dx, Effects.ballY + dy};
    }

    @Test
    public void aGroundPassArrivesAtItsTargetAtTheSpeedPlanned() throws Exception {
        int[] target = kickAsPlanned(2400, 1000, Effects.GROUND, 0);
        boolean arrived = false;
        for (int tick = 0; tick < 80 && !arrived; ++tick) {
            int fromX = Effects.ballX;
            int fromY = Effects.ballY;
            Effects.tick();
            assertEquals(Effects.GROUND, Effects.ballHeight);
            // The tick's stretch of path reaches the target's perpendicular.
            if ((long) (Effects.ballX - target[0]) * 2400 + (long) (Effects.ballY - target[1]) * 1000 >= 0) {
                arrived = true;
                // The cross product divided by the step's length is the target's distance from the
                // tick's path. It must be under 32.
                long cross = (long) (Effects.ballX - fromX) * (target[1] - fromY) - (long) (Effects.ballY - fromY) * (target[0] - fromX);
                assertTrue("passes wide of its target", Math.abs(cross) / Rng.length(Effects.ballX - fromX, Effects.ballY - fromY) < 32);
                // planKick launches at sqrt(2 * rollingFriction * d + 128 * 128) so as to arrive at
                // 128, less its own rounding of the aim.
                int speed = Rng.length(Effects.ballVelX, Effects.ballVelY);
                // This allows 28 either side of the planned 128.
                assertTrue("arrives at " + speed, speed >= 100 && speed <= 140);
            }
        }
        assertTrue(arrived);
    }

    @Test
    public void aLobLandsWherePlanned() throws Exception {
        int[] target = kickAsPlanned(5000, 3000, Effects.GROUND, 600);
        int tick = 0;
        do {
            Effects.tick();
            ++tick;
        } while (Effects.ballHeight > Effects.GROUND && tick < 100);
        int miss = Rng.length(Effects.ballX - target[0], Effects.ballY - target[1]);
        assertTrue("lands " + miss + " from its target", miss < 160);
    }

    @Test
    public void thePredictionIsWhereTheBallWillBe() throws Exception {
        kickAsPlanned(5000, -3000, Effects.GROUND, 600);
        // Every prediction is taken before any tick, so predict must leave the ball where it is.
        int[][] predicted = new int[Effects.PATH_TICKS + 1][];
        for (int n = 0; n <= Effects.PATH_TICKS; ++n) {
            Effects.predict(n);
            predicted[n] = new int[]{Effects.predictedX, Effects.predictedY, Effects.predictedHeight};
        }
        for (int n = 0; n <= Effects.PATH_TICKS; ++n) {
            assertEquals("x after " + n, predicted[n][0], Effects.ballX);
            assertEquals("y after " + n, predicted[n][1], Effects.ballY);
            assertEquals("height after " + n, predicted[n][2], Effects.ballHeight);
            Effects.tick();
        }
    }

    @Test
    public void aKickReleasesTheBallToTheKicker() throws Exception {
        kickAsPlanned(2400, 1000, Effects.GROUND, 0);
        assertSame(kicker, League.lastKicker);
        assertSame(kicker, League.lastToucher);
        assertEquals(kicker.kickVelX, Effects.ballVelX);
        // The kicker does not pick it straight back up.
        Effects.ballOwner = kicker;
        Effects.tick();
        assertNull(Effects.ballOwner);
    }
}
