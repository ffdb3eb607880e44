import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The match through the program's own set-up and ticks: restarts, goals, fouls and full time,
 * and the picture of play the pieces read.
 */
public class LeagueTest {
    private Piece[] pieces;
    /**
     * One screen image is shared by every test and made once.
     */
    private static Image screen;

    @Before
    public void setUp() throws Exception {
        Host.start();
        League.startMatch();
        pieces = League.pieces;
    }

    /**
     * Ticks as the game thread does: the keys, a tick, then the frame, which moves the sprites'
     * animations on.
     */
    static void tick(int ticks) {
        if (screen == null) {
            // Made on the first tick, after Host.start, so the emulator device already exists.
            screen = Image.createImage(128, 160);
        }
        for (int i = 0; i < ticks; ++i) {
            GameCanvas.publishKeys();
            League.tick();
            ++GameCanvas.tickCount;
            // Takes a fresh Graphics of the screen for each frame.
            GameCanvas.graphics = screen.getGraphics();
            League.draw();
        }
    }

    /**
     * Ticks until the phase is reached, at most limit ticks.
     */
    private static void tickUntil(int phase, int limit) {
        for (int i = 0; i < limit && League.phase != phase; ++i) {
            tick(1);
        }
        assertEquals(phase, League.phase);
    }

    /**
     * How many of side's pieces are in state.
     */
    private int inState(int side, int state) {
        int count = 0;
        // Side s owns pieces s * 11 to s * 11 + 10.
        for (int i = side * 11; i < side * 11 + 11; ++i) {
            count += pieces[i].state == state ? 1 : 0;
        }
        return count;
    }

    /**
     * Open play after side 1's kick-off, the ball sent from (x, y) with the given velocity,
     * last touched by toucher.
     */
    private void kick(int x, int y, int velX, int velY, Piece toucher) {
        League.kickOff(1);
        tick(2);
        // The ball is then placed and its speed set directly, replacing what the kick-off left.
        League.notifyEvent(2);
        Effects.placeAt(x, y, Effects.GROUND, false);
        Effects.ballVelX = velX;
        Effects.ballVelY = velY;
        // Both are set so that restarts and kicks read the given toucher.
        League.lastToucher = toucher;
        League.lastKicker = toucher;
    }

    @Test
    public void theKickOffIsTakenAndPlayOpens() {
        League.kickOff(1);
        // Phase 9 follows kickOff at once. Play opens in phase 2 within 600 ticks.
        assertEquals(9, League.phase);
        tickUntil(2, 600);
        assertNotNull(League.lastKicker);
        assertEquals(1, League.lastKicker.side);
    }

    /**
     * The first of side's pieces in state, or null.
     */
    private Piece first(int side, int state) {
        for (int i = side * 11; i < side * 11 + 11; ++i) {
            if (pieces[i].state == state) {
                return pieces[i];
            }
        }
        return null;
    }

    @Test
    public void aBallOverATouchlineIsThrownInByTheOtherSide() {
        // Piece 15 is on side 1 and sends the ball over the +y line, so side 0 throws.
        kick(2000, 8600, 0, 300, pieces[15]);
        tickUntil(4, 60);
        assertEquals(0, League.possessionSide);
        tick(2);
        // From the +y touchline side 0 throws from behind the line, the ball lying on it, to the
        // receiver the player steers.
        Piece thrower = first(0, 5);
        assertNotNull(thrower);
        assertNull(Effects.ballOwner);
        assertEquals(Effects.TOUCHLINE, Effects.ballY);
        assertTrue(thrower.posY > Effects.TOUCHLINE);
        // The thrower stands 512 from the ball, within 2.
        assertEquals(512, Rng.length(thrower.posX - Effects.ballX, thrower.posY - Effects.ballY), 2);
        assertEquals(6, League.controlledPiece.state);
        // From the -y touchline he throws from overhead, holding the ball.
        kick(2000, -8600, 0, -300, pieces[15]);
        tickUntil(4, 60);
        tick(2);
        assertNotNull(first(0, 4));
        assertSame(first(0, 4), Effects.ballOwner);
    }

    @Test
    public void overAGoalLineItIsAGoalKickOrACornerByWhoTouchedItLast() {
        // Side 0's piece 7 sends it over the +x line, and side 1's keeper, piece 11, takes over.
        kick(12800, 3000, 300, 0, pieces[7]);
        tickUntil(6, 60);
        tick(1);
        assertEquals(34, pieces[11].state);
        // Side 1's piece 14 touched it last, so side 0 gets the ball at the +x, -y corner.
        kick(12800, -3000, 300, 0, pieces[14]);
        tickUntil(10, 60);
        assertEquals(0, League.possessionSide);
        assertTrue(Rng.length(Effects.ballX - 13376, Effects.ballY + 8640) < 256);
        tick(1);
        // The taker stands off the corner of the pitch, the ball lying at the corner.
        Piece taker = first(0, 5);
        assertTrue(taker.posX > Effects.GOAL_LINE && taker.posY < -Effects.TOUCHLINE);
        assertNull(Effects.ballOwner);
    }

    @Test
    public void aKeeperHoldsTheBallHeGathersThenPlaysIt() {
        // A slow ball played at the keeper: he gathers it and the keeper's ball begins.
        kick(-11650, 0, -60, 0, pieces[15]);
        tickUntil(8, 60);
        assertSame(pieces[0], Effects.ballOwner);
        // Left without input he walks to his line and plays it.
        tickUntil(2, 400);
        tick(30);
        assertSame(pieces[0], League.lastKicker);
        assertTrue(Effects.ballOwner != pieces[0]);
    }

    @Test
    public void aGoalIsCountedAndTheOtherSideKicksOff() {
        // Past the +x goal line near the centre, this is a goal for side 0 within two ticks.
        kick(13000, 100, 300, 0, pieces[9]);
        tick(2);
        assertEquals(1, League.score[0]);
        assertEquals(0, League.score[1]);
        tickUntil(9, League.CELEBRATION_TICKS + 2);
        assertEquals(1, League.possessionSide);
        tick(1);
        // Exactly one side 1 piece is in state 20 at the restart.
        assertEquals(1, inState(1, 20));
    }

    @Test
    public void theKickOffAndEveryGoalAskForTheirMusic() throws Exception {
        // nextTrack is private and static. It holds the last track asked for.
        Field request = MusicMidlet.class.getDeclaredField("nextTrack");
        request.setAccessible(true);
        League.kickOff(1);
        assertEquals(League.KICK_OFF_TRACK, request.getInt(null));
        for (int goal = 1; goal <= 2; ++goal) {
            kick(13000, 100, 300, 0, pieces[9]);
            tick(2);
            assertEquals(goal, League.score[0]);
            assertEquals(League.GOAL_TRACK, request.getInt(null));
            tickUntil(9, League.CELEBRATION_TICKS + 2);
        }
    }

    /**
     * Your side's kick-off, FIRE held for the given ticks: the speed the taker plays the ball at.
     */
    private int kickOffWithFire(int ticks) {
        League.startMatch();
        League.kickOff(0);
        // The taker reads the keys from the third second of the kick-off.
        for (int i = 0; i < 200 && League.phaseSeconds < 3; ++i) {
            tick(1);
        }
        Piece taker = Effects.ballOwner;
        // Key events reach GameCanvas's static state through any canvas, and tick publishes them.
        GameCanvas canvas = new GameCanvas(null);
        int fire = canvas.getKeyCode(Canvas.FIRE);
        canvas.keyPressed(fire);
        tick(ticks);
        canvas.keyReleased(fire);
        for (int i = 0; i < 20 && Effects.ballOwner == taker; ++i) {
            tick(1);
        }
        assertSame(taker, League.lastKicker);
        // The speed counts height as well, so lofted kicks compare fairly.
        return Rng.length3(Effects.ballVelX, Effects.ballVelY, Effects.ballVelZ);
    }

    @Test
    public void fireTappedPassesToATeamMateAndHeldLongerShootsHarder() {
        kickOffWithFire(1);
        Piece taker = League.lastKicker;
        // A team-mate must take the pass within 60 ticks.
        for (int i = 0; i < 60 && Effects.ballOwner == null; ++i) {
            tick(1);
        }
        assertEquals(0, Effects.ballOwner.side);
        assertTrue(Effects.ballOwner != taker);
        int shorter = kickOffWithFire(6);
        int longer = kickOffWithFire(14);
        assertTrue(shorter + " then " + longer, longer > shorter);
    }

    @Test
    public void theOtherSideCarriesTheBallTowardYourGoalAndPassesIt() {
        Piece carrier = pieces[15];
        kick(0, 0, 0, 0, carrier);
        // The ball at his feet where the kick-off placed him.
        Effects.placeAt(carrier.posX, carrier.posY, Effects.GROUND, false);
        int fromX = Effects.ballX;
        for (int i = 0; i < 100 && League.lastKicker == carrier; ++i) {
            tick(1);
        }
        // Without a key pressed, a team-mate takes his pass, nearer your goal.
        assertEquals(1, League.lastKicker.side);
        assertTrue(League.lastKicker != carrier);
        // The pass must carry at least 3000 toward -x.
        assertTrue(Effects.ballX < fromX - 3000);
    }

    @Test
    public void aFoulInThePenaltyAreaGivesAPenalty() {
        kick(0, 0, 0, 0, pieces[3]);
        League.foul(pieces[13], 11000, 500, true);
        tickUntil(10, 60);
        tick(1);
        assertEquals(League.PENALTY_SPOT_X, Effects.ballX);
        assertEquals(0, Effects.ballY);
        assertEquals(36, pieces[11].state);
        assertEquals(7, League.controlledPiece.state);
    }

    @Test
    public void atHalfTimeTheTeamsChangeEndsAndTheOtherSideKicksOff() {
        tickUntil(9, 600);
        assertEquals(1, inState(0, 3));
        int[] homeY = new int[22];
        for (int i = 0; i < 22; ++i) {
            homeY[i] = pieces[i].homeY;
        }
        // One tick short of half of MATCH_TICKS, so the next tick reaches half time, phase 3.
        League.clock = League.MATCH_TICKS / 2 - 1;
        tick(1);
        assertEquals(3, League.phase);
        tickUntil(9, League.WHISTLE_TICKS + 2);
        tick(1);
        assertTrue(League.mirrored);
        assertEquals(1, inState(1, 20));
        // Every outfield player's place is turned over the pitch's long axis.
        for (int i = 0; i < 22; ++i) {
            // Pieces with flag bit 1 are exempt. A product of 0 or less means the sign turned or
            // the place is on the axis.
            assertTrue("piece " + i, (pieces[i].flags & 1) != 0 || homeY[i] * pieces[i].homeY <= 0);
        }
        // Screen left is now field +x.
        assertEquals(0x08, Piece.leftKeyMask);
        assertEquals(0x04, Piece.rightKeyMask);
    }

    @Test
    public void fullTimeEndsThePlayWithTheWinner() {
        kick(0, 0, 0, 0, pieces[3]);
        League.score[1] = 2;
        // Side 1 leads 2-0 one tick before full time. The winner is in the low 2 bits.
        League.clock = League.MATCH_TICKS - 1;
        tick(1);
        assertEquals(13, League.phase);
        assertEquals(1, League.winner & 3);
        tick(1);
        assertEquals(37, pieces[15].state);
    }

    /**
     * Open play with everyone parked in a corner of their own half, out of the way.
     */
    private void park() {
        League.kickOff(0);
        League.notifyEvent(2);
        for (int i = 0; i < 22; ++i) {
            int side = i < 11 ? -1 : 1;
            pieces[i].posX = side * 12800;
            // Places are 100 apart from -8000, so no two pieces share a spot.
            pieces[i].posY = -8000 + i * 100;
        }
        Effects.placeAt(0, 0, Effects.GROUND, false);
    }

    /**
     * Each keeper at his own end: an attacker through on goal at the offside line brings him
     * out, and a ball just past his goal line is aimed at as if mirrored back about that line.
     */
    @Test
    public void theKeepersReadThePlayAlikeAtEitherEnd() throws Exception {
        Method comesOut = Piece.class.getDeclaredMethod("shouldComeOut", new Class[0]);
        comesOut.setAccessible(true);
        Field lastTouchTick = Piece.class.getDeclaredField("lastTouchTick");
        lastTouchTick.setAccessible(true);
        Field aim = Piece.class.getDeclaredField("facePointX");
        aim.setAccessible(true);
        // The same set-up runs at both ends, with end flipping every sign.
        for (int side = 0; side < 2; ++side) {
            int end = side == 0 ? -1 : 1;
            park();
            Piece keeper = pieces[side * 11];
            Piece attacker = pieces[(1 - side) * 11 + 9];
            keeper.posX = end * 13000;
            keeper.posY = 0;
            attacker.posX = end * 11000;
            attacker.posY = 0;
            attacker.ballFlags |= 2;
            League.ballChasers[side] = pieces[side * 11 + 4];
            League.ballChasers[1 - side] = attacker;
            Effects.ballX = end * 9000;
            League.offsideX[1 - side] = end * 9000;
            assertTrue("side " + side, ((Boolean) comesOut.invoke(keeper, new Object[0])).booleanValue());
            League.ballChasers[0] = League.ballChasers[1] = null;
            Effects.placeAt(end * 13600, 500, Effects.GROUND, false);
            keeper.requestState(32, true);
            // The last touch is dated now.
            lastTouchTick.setInt(null, GameCanvas.tickCount);
            int x = keeper.posX;
            keeper.tickState();
            // The keeper aims 160 toward the pitch from where he stands.
            assertEquals("side " + side, -end * 160, aim.getInt(keeper) - x);
        }
    }

    @Test
    public void theNearestDefenderWinsTheRaceOnTheBallsPath() {
        park();
        Effects.ballVelX = -150;
        Effects.ballVelY = 60;
        // The path must be built before analyse, which reads it.
        Effects.buildPath();
        pieces[14].posX = -2500;
        pieces[14].posY = 2500;
        pieces[15].posX = -4000;
        pieces[15].posY = 3500;
        League.analyse();
        assertSame(pieces[14], League.ballChasers[1]);
        int ticks = League.ballRace[1][3];
        Effects.predict(ticks);
        assertEquals(Effects.predictedX, League.ballRace[1][0]);
        assertEquals(Effects.predictedY, League.ballRace[1][1]);
        // It gets there at a sprint, and no sooner.
        assertTrue(Rng.length(Effects.predictedX + 2500, Effects.predictedY - 2500) - 240 <= 111 * ticks);
        Effects.predict(ticks - 1);
        assertTrue(Rng.length(Effects.predictedX + 2500, Effects.predictedY - 2500) - 240 > 111 * (ticks - 1));
    }

    @Test
    public void theOffsideLineIsTheSecondLastDefender() {
        park();
        pieces[11].posX = 12000;
        pieces[12].posX = 7000;
        pieces[13].posX = 4000;
        League.analyse();
        // The other side 1 pieces are parked at 12800, so the second last is at 12800 too.
        assertEquals(12800, League.offsideX[0]);
        for (int i = 12; i < 22; ++i) {
            pieces[i].posX = 3000 + i * 10;
        }
        pieces[12].posX = 7000;
        League.analyse();
        assertEquals(7000, League.offsideX[0]);
        // Columns are 896 wide from -14336. 21336 / 896 gives column 23.
        assertEquals((7000 + 14336) / 896, League.offsideColumn[0]);
        // Nor behind the ball.
        Effects.placeAt(9000, 0, Effects.GROUND, false);
        League.analyse();
        assertEquals(9000, League.offsideX[0]);
    }

    @Test
    public void aFreeAttackerInTheBoxIsTheCrossTarget() {
        park();
        pieces[9].posX = 10500;
        pieces[9].posY = 1000;
        pieces[10].posX = 10200;
        pieces[10].posY = -2000;
        pieces[16].posX = 10300;
        pieces[16].posY = -2200;
        League.analyse();
        // Piece 10 is marked by piece 16, about 224 away, so only piece 9 is free.
        assertSame(pieces[9], League.crossTargets[0]);
        pieces[17].posX = 10600;
        pieces[17].posY = 1200;
        League.analyse();
        // Piece 17, about 224 from piece 9, marks him too.
        assertNull(League.crossTargets[0]);
    }

    @Test
    public void aMarkedForwardIsNotThePassReceiver() {
        park();
        Piece carrier = pieces[5];
        carrier.posX = 0;
        carrier.posY = 0;
        carrier.heading = 0;
        Effects.ballOwner = carrier;
        pieces[9].posX = 3000;
        pieces[9].posY = 0;
        pieces[10].posX = 2000;
        pieces[10].posY = 2500;
        pieces[16].posX = 3200;
        pieces[16].posY = 150;
        League.analyse();
        // Piece 16, 150 off piece 9's line, marks him, so the pass goes to piece 10.
        assertSame(pieces[10], League.passReceiver);
        pieces[16].posX = -3000;
        League.analyse();
        assertSame(pieces[9], League.passReceiver);
    }

    @Test
    public void cellsRoundTrip() {
        for (int cell = 0; cell < 512; ++cell) {
            League.setCellCentre(cell);
            assertEquals(cell, League.cellAt(League.cellCentreX, League.cellCentreY));
            // The low 5 bits of a cell are its column, so 512 cells are 32 columns of 16.
            assertEquals(cell & 31, (League.cellCentreX + 14336) / 896);
        }
    }
}
