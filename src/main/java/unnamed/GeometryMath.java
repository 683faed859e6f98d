package unnamed;

/* It is filled with the computed {@code sin(degrees)*1024} for values from 0 to 90 (1/4 of the sine wave). */
public final class GeometryMath {

    /**
     * Entry i holds sin(i degrees) scaled by 1024, so the table has 91 entries for 0..90
     * inclusive; other quadrants are derived by symmetry in sinScaled.
     */
    public static final long[] sinTable = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
        350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
        644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859,
        868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994,
        998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
    };

    /**
     * All coordinates are scaled by 1024; differences within 1024 count as equal, so "vertical"
     * means the x extent is at most one unscaled unit.
     */
    private static boolean computeIntersection(long a, long b, long c, long d, long p, long q, long r, long s, long[] result) {
        long slope;

        // both segments are vertical: they meet only if they share the same x, and then at the
        // lower end of their y overlap, which the bounding checks test
        if (Math.abs(c - a) <= 1024 && Math.abs(r - p) <= 1024) {
            if (Math.abs(r - a) <= 1024) {
                result[0] = a;
                result[1] = Math.max(Math.min(b, d), Math.min(q, s));
                return true;
            }
            return false;
        }
        if (Math.abs(c - a) <= 1024) {
            if (result != null) {
                // Slope is kept scaled by 1024; the left shift binds looser than subtraction, so
                // this is (s - q) << 10.
                slope = (s - q << 10) / (r - p);
                result[0] = a;
                // Shifting right by 10 removes the slope's 1024 scale; with slope 2048 (2.0) and
                // dx 3072, y rises by 6144.
                result[1] = q + ((slope * (result[0] - p)) >> 10);
            }
            return true;
        }
        if (Math.abs(r - p) <= 1024) {
            if (result != null) {
                slope = (d - b << 10) / (c - a);
                result[0] = p;
                result[1] = b + ((slope * (result[0] - a)) >> 10);
            }
            return true;
        }

        // Both denominators are nonzero here because the near-vertical cases have already
        // returned.
        long firstSlope = (d - b << 10) / (c - a);
        long secondSlope = (s - q << 10) / (r - p);
        // Equal scaled slopes mean parallel lines; they intersect only when collinear, and then
        // result is the left end of their x overlap, which the bounding checks test.
        if (firstSlope == secondSlope) {
            if (q - b == (firstSlope * (p - a)) >> 10) {
                result[0] = Math.max(Math.min(a, c), Math.min(p, r));
                result[1] = b + ((firstSlope * (result[0] - a)) >> 10);
                return true;
            }
            return false;
        }

        // compute coordinates of intersection point
        if (result != null) {

            // firstSlope * (x - a) = secondSlope * (x - p) + q - b
            result[0] = q - b + ((firstSlope * a) >> 10) - ((secondSlope * p) >> 10);
            // Dividing by the slope difference (both scaled) would drop the scale, so the
            // numerator is shifted up by 10 first.
            result[0] = (result[0] << 10) / (firstSlope - secondSlope);
            // A horizontal second line pins y to q directly.
            if (secondSlope == 0) {
                result[1] = q;
            } else {
                result[1] = firstSlope * (result[0] - a);
                result[1] = (result[1] >> 10) + b;
            }
        }

        return true;
    }

    /**
     * Calculates if the given segments intersect. The first segment goes from (a,b) to (c,d)
     * and the second segment goes from (p,q) to (r,s).
     *
     * @param result Receives the intersection point; may be null
     * @return true if the segments intersect
     */
    public static boolean segmentsIntersect(long a, long b, long c, long d, long p, long q, long r, long s, long[] result) {
        // A scratch array is needed because the bounding checks below read the computed point even
        // when the caller passes null.
        if (result == null) {
            result = new long[2];
        }
        // compute intersection coordinates if any, recording in result
        if (computeIntersection(a, b, c, d, p, q, r, s, result) == false) {
            return false;
        }

        // The point must lie inside both segments' bounding boxes.
        return (Math.min(a, c) <= result[0] && result[0] <= Math.max(a, c)
                ? (Math.min(b, d) <= result[1] && result[1] <= Math.max(b, d)
                ? (Math.min(p, r) <= result[0] && result[0] <= Math.max(p, r)
                ? (Math.min(q, s) <= result[1] && result[1] <= Math.max(q, s)
                ? true
                : false)
                : false)
                : false)
                : false);
    }

    /**
     * Computes the sin of a given degrees angle, multiplied by 1024. For example: long tmpSin100 = sinScaled(100); //
     * tmpSin100 = 1008
     *
     * @param angle The angle in degrees
     * @return The sin, scaled by 1024
     */
    public static long sinScaled(int angle) {
        // Angles in [-180, 180] map straight onto the 0..90 table through sin(-x) = -sin(x) and
        // sin(180 - x) = sin(x); sinScaled(100) reads entry 80.
        if (angle >= 0 && angle <= 90) {
            return sinTable[angle];
        } else if (angle >= -90 && angle < 0) {
            return -sinTable[-angle];
        } else if (angle > 90 && angle <= 180) {
            return sinTable[180 - angle];
        } else if (angle >= -180 && angle < -90) {
            return -sinTable[180 + angle];
        } else // simplify the input for all other values
        if (angle > 180) {
            // Reduces into (-180, 180]; the recursive call then hits one of the direct branches.
            while (angle > 180) {
                angle = angle - 360;
            }
        } else if (angle < 180) {
            // Negative angles below -180 are raised by whole turns into [0, 360), and values above
            // 180 reduce on the next call.
            while (angle < 0) {
                angle = angle + 360;
            }
        } else {
            System.out.println("CAN'T COMPUTE sin(" + angle + ")");
        }
        return sinScaled(angle);
    }

    /**
     * Computes the cos of a given degrees angle, multiplied by 1024. For example: long tmpCos100 = cosScaled(100); //
     * tmpCos100 = -178
     *
     * @param angle The angle in degrees
     * @return The cos, scaled by 1024
     */
    public static long cosScaled(int angle) {
        // cosScaled(100) becomes sinScaled(190), which wraps to -170 and returns -sinTable[10] =
        // -178.
        return sinScaled(90 + angle); // trick used: cos(x) == sin(90+x)
    }

    /**
     * Calculates and returns (in degrees) the direction from point (x0,y0) to point (x1,y1).
     */
    public static int directionDegrees(long x0, long y0, long x1, long y1) {
        long dx = x1 - x0;
        long dy = y1 - y0;
        // 804 is pi/4 scaled by 1024; 3217 below is pi scaled by 1024, used to turn scaled radians
        // into degrees.
        long quarterPi = 804; // quarterPi is 2*pi/8 but scaled by 1024
        long threeQuarterPi = 3 * quarterPi;
        long fiveQuarterPi = 5 * quarterPi;
        long sevenQuarterPi = 7 * quarterPi;
        long absDy = Math.abs(dy);

        // Screen y grows downward, so an upward vector (dy < 0) gives 90 and a downward one gives
        // 270.
        if (dx == 0) {
            if (dy < 0) {
                return 90;
            }
            if (dy > 0) {
                return 270;
            }
            return 0;
        }
        if (dy == 0) {
            if (dx >= 0) {
                return 0;
            }
            return 180;
        }

        if (dx > 0) {
            if (dy < 0) {
                long ratio = ((dx - absDy) << 10) / (dx + absDy);
                long rad = quarterPi - (quarterPi * ratio);
                long degrees = (rad * 180 / 3217) >> 10;
                return (int) (dy > 0 ? -degrees - 45 : degrees + 45);
            } else {
                long ratio = ((dx - absDy) << 10) / (dx + absDy);
                long rad = sevenQuarterPi - ((quarterPi * ratio));
                long degrees = (rad * 180 / 3217) >> 10;
                return (int) (dy > 0 ? -degrees - 45 : degrees + 45);
            }
        } else {
            if (dy < 0) {
                long ratio = ((dx + absDy) << 10) / (absDy - dx);
                long rad = threeQuarterPi - (quarterPi * ratio);
                long degrees = (rad * 180 / 3217) >> 10;
                return (int) (dy > 0 ? -degrees + 45 + 180 : degrees - 45 + 180);
            } else {
                long ratio = ((dx + absDy) << 10) / (absDy - dx);
                long rad = fiveQuarterPi - (quarterPi * ratio);
                long degrees = (rad * 180 / 3217) >> 10;
                return (int) (dy > 0 ? -degrees + 45 + 180 : degrees - 45 + 180);
            }
        }
    }

    /**
     * Computes the the squared distance between (x1,y1) and (x2,y2).
     *
     * @param x1 The first x-coordinate
     * @param y1 The first y-coordinate
     * @param x2 The second x-coordinate
     * @param y2 The second y-coordinate
     * @return The squared distance between (x1,y1) and (x2,y2)
     */
    public static long squaredDistance(int x1, int y1, int x2, int y2) {
        // Axis-aligned cases widen to long before multiplying, so a large single delta does not
        // overflow int.
        if (Math.abs(x2 - x1) < 1) {
            return (long) (y2 - y1) * (y2 - y1);
        } else if (Math.abs(y2 - y1) < 1) {
            return (long) (x2 - x1) * (x2 - x1);
        } else {
            // Both deltas are nonzero here; they widen to long before multiplying as well.
            return (long) (x2 - x1) * (x2 - x1) + (long) (y2 - y1) * (y2 - y1);
        }
    }
}
