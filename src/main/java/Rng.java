import java.util.Random;

/**
 * Integer maths for the pieces and the ball. Angles are 256 steps a turn and may be any int (only
 * the low 8 bits count); cos and sin are scaled by 256.
 */
public final class Rng {
    /**
     * 256 * sin of 0 to 64 steps, the first quarter turn, rounded.
     */
    private static final short[] quarterSine = {
            0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
            98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
            181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
            237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
            256};
    /**
     * One unseeded generator for the whole program, so random() gives a different run each time.
     */
    private static final Random generator = new Random();

    public static final int sin(int angle) {
        // Only the low 8 bits count, so negative or overflowing angles still land on 0..255.
        angle &= 255;
        if (angle < 128) {
            // The second quarter mirrors the first about step 64. For example, sin(96) reads step
            // 32, which is 181.
            return angle <= 64 ? quarterSine[angle] : quarterSine[128 - angle];
        }
        angle -= 128;
        // The second half turn is the first half negated. For example, sin(192) reads step 64 and
        // gives -256.
        return angle <= 64 ? -quarterSine[angle] : -quarterSine[128 - angle];
    }

    public static final int cos(int angle) {
        // A quarter turn is 64 steps. If angle + 64 overflows, the low 8 bits are still right.
        return sin(angle + 64);
    }

    /**
     * Floor of the square root; 0 for n <= 0.
     */
    public static final int sqrt(int n) {
        return (int) sqrt((long) n);
    }

    private static long sqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        // Bit by bit, from the highest even power of two not above n.
        long root = 0;
        // 2^62 is the highest even power of two in a long. Shifting by 2 keeps bit an even power.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        // Worked for n = 10: bit starts at 4, root becomes 4 with n = 6, then root becomes 3 with
        // n = 1. The result is 3.
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Floor of the length of (x, y), squared in long arithmetic so large vectors do not wrap.
     */
    public static final int length(int x, int y) {
        return (int) sqrt((long) x * x + (long) y * y);
    }

    public static final int length3(int x, int y, int z) {
        return (int) sqrt((long) x * x + (long) y * y + (long) z * z);
    }

    /**
     * The heading 0..255 of (x, y), the step whose (cos, sin) lies nearest its direction; 0 for
     * (0, 0).
     */
    public static final int angle(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // Turn the vector into the first quadrant, a quarter turn at a time.
        int quarter = 0;
        // Each pass turns (x, y) back a quarter turn, which is 64 steps, until x > 0 and y >= 0. A
        // nonzero vector needs at most three passes.
        while (x <= 0 || y < 0) {
            int turned = x;
            x = y;
            y = -turned;
            ++quarter;
        }
        // Largest step whose direction does not pass the vector: cos(a) * y - sin(a) * x >= 0.
        int low = 0;
        int high = 64;
        while (low < high) {
            // Rounding mid up makes low = mid always move on, so the search ends.
            int mid = low + high + 1 >> 1;
            // quarterSine[64 - mid] is cos(mid). The products are taken in long because 256 times
            // an int may overflow.
            if ((long) quarterSine[64 - mid] * y - (long) quarterSine[mid] * x >= 0) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        // Of low and the next step, keep the one the vector lies closer to: the smaller cross
        // product.
        if (low < 64 && (long) quarterSine[low + 1] * x - (long) quarterSine[63 - low] * y
                < (long) quarterSine[64 - low] * y - (long) quarterSine[low] * x) {
            ++low;
        }
        // Adds back the quarter turns taken off. The mask turns 256, from low 64 with quarter 3,
        // into 0.
        return low + (quarter << 6) & 255;
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Uniform on 0..n-1; 0 for n <= 0.
     */
    public static final int random(int n) {
        if (n <= 0) {
            return 0;
        }
        // The shift clears the sign bit, so the remainder is never negative.
        return (generator.nextInt() >>> 1) % n;
    }

    /**
     * True when P lies within reach of the line through A and B: |AB x AP| <= reach * |AB|, the
     * cross product being twice the area of the triangle ABP.
     */
    public static final boolean isNearLine(int ax, int ay, int az, int bx, int by, int bz,
                                           int px, int py, int pz, int reach) {
        long abX = bx - ax;
        long abY = by - ay;
        long abZ = bz - az;
        long apX = px - ax;
        long apY = py - ay;
        long apZ = pz - az;
        long crossX = abY * apZ - abZ * apY;
        long crossY = abZ * apX - abX * apZ;
        long crossZ = abX * apY - abY * apX;
        long abSquared = abX * abX + abY * abY + abZ * abZ;
        // Both sides are squared to avoid a root. When A equals B, both sides are 0 and the result
        // is always true.
        return crossX * crossX + crossY * crossY + crossZ * crossZ <= (long) reach * reach * abSquared;
    }

    /**
     * True when the segment (x1, y1)-(x2, y2) touches or crosses the line through (originX,
     * originY) with direction (dirX, dirY).
     */
    public static final boolean segmentCrossesLine(int x1, int y1, int x2, int y2, int originX, int originY,
                                                   int dirX, int dirY) {
        long side1 = (long) dirX * (y1 - originY) - (long) dirY * (x1 - originX);
        long side2 = (long) dirX * (y2 - originY) - (long) dirY * (x2 - originX);
        // A side of 0 puts that end on the line, and differing signs put the ends on opposite
        // sides. A (0, 0) direction makes both sides 0, so it always counts as crossing.
        return side1 == 0 || side2 == 0 || side1 < 0 != side2 < 0;
    }
}
