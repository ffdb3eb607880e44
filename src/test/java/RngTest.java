/*
 * Checks the fixed-point math in Rng. Angles run 256 steps to a turn, and cos and sin results are
 * scaled by 256. The tests also cover the integer square root, lengths whose squares pass int
 * range, angle as the inverse of cos and sin, random bounds, and the tests of reach from a line
 * and crossing a line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RngTest {
    @Test
    public void cosAndSinAreScaledBy256AndTakeAnyAngle() {
        // 32 steps is an eighth of a turn, and 256 × 0.7071 ≈ 181.02. Sixteen steps gives 256 ×
        // 0.3827 ≈ 97.97, which becomes 98 for sin and -98 for cos at 80 steps.
        assertEquals(181, Rng.cos(32));
        assertEquals(98, Rng.sin(16));
        assertEquals(-98, Rng.cos(80));
        assertEquals(256, Rng.cos(0));
        assertEquals(-256, Rng.cos(128));
        assertEquals(-256, Rng.sin(192));
        // -64 and 320 are the same step as 192 and 64.
        assertEquals(Rng.sin(192), Rng.sin(-64));
        assertEquals(Rng.sin(64), Rng.sin(320));
    }

    @Test
    public void sqrtIsTheFloorAndZeroBelowOne() {
        assertEquals(64, Rng.sqrt(4096));
        assertEquals(2048, Rng.sqrt(4194304));
        // This is the floor: 52² = 2704 and 53² = 2809. Likewise 91² = 8281 and 92² = 8464.
        assertEquals(52, Rng.sqrt(2800));
        assertEquals(91, Rng.sqrt(8400));
        // 46340² = 2147395600 fits in an int, while 46341² does not.
        assertEquals(46340, Rng.sqrt(Integer.MAX_VALUE));
        assertEquals(0, Rng.sqrt(0));
        assertEquals(0, Rng.sqrt(-5));
    }

    @Test
    public void lengthsDoNotWrapPastIntRange() {
        assertEquals(500, Rng.length(300, -400));
        // 100000² + 100000² = 2e10, well past int range, and its root is 141421.35. The 3e10 below
        // gives 173205.08.
        assertEquals(141421, Rng.length(100000, 100000));
        assertEquals(409, Rng.length3(400, 87, 0));
        assertEquals(173205, Rng.length3(100000, -100000, 100000));
    }

    @Test
    public void angleInvertsCosAndSin() {
        for (int a = 0; a < 256; ++a) {
            assertEquals(a, Rng.angle(Rng.cos(a), Rng.sin(a)));
            // Scaling both by 40 must give the same angle: the result depends on direction, not
            // length.
            assertEquals(a, Rng.angle(Rng.cos(a) * 40, Rng.sin(a) * 40));
        }
        assertEquals(0, Rng.angle(0, 0));
        assertEquals(64, Rng.angle(0, 7));
        assertEquals(128, Rng.angle(-7, 0));
    }

    @Test
    public void randomStaysInRange() {
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 2000; ++i) {
            int value = Rng.random(5);
            assertTrue(value >= 0 && value < 5);
            seen[value] = true;
        }
        for (int i = 0; i < 5; ++i) {
            assertTrue(seen[i]);
        }
        assertEquals(0, Rng.random(0));
        assertEquals(0, Rng.random(-3));
    }

    @Test
    public void reachOfALineAndCrossingOfALine() {
        // The line runs along x; a point 100 off it is within reach 100, not 99.
        assertTrue(Rng.isNearLine(0, 0, 36, 1000, 0, 36, 500, 100, 36, 100));
        assertFalse(Rng.isNearLine(0, 0, 36, 1000, 0, 36, 500, 100, 36, 99));
        assertTrue(Rng.isNearLine(0, 0, 0, 1000, 0, 0, 500, 0, 60, 60));
        // The line through the origin along +y is crossed from either side, and a segment on
        // one side does not cross it.
        assertTrue(Rng.segmentCrossesLine(-5, 10, 5, 12, 0, 0, 0, 256));
        assertTrue(Rng.segmentCrossesLine(5, -10, -5, -12, 0, 0, 0, 256));
        assertFalse(Rng.segmentCrossesLine(5, 10, 8, 12, 0, 0, 0, 256));
    }
}
