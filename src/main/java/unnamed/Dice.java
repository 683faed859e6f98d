// Random numbers: dice rolls and ranges.
package unnamed;

import java.util.Random;

/**
 * Uniform random numbers from one shared generator.
 */
public final class Dice {

    private static final Random random = new Random();

    private Dice() {
    }

    /**
     * Returns the sum of count rolls of a die with faces 1 to sides; zero when count or sides is
     * not positive.
     */
    public static int roll(int count, int sides) {
        // A count of zero or less returns 0 through the empty loop.
        if (sides <= 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += random.nextInt(sides) + 1;
        }
        return sum;
    }

    /**
     * Returns a uniform value in [low, high], both inclusive; low when high is not above low.
     */
    public static int range(int low, int high) {
        if (high <= low) {
            return low;
        }
        // range(3, 5): nextInt(3) gives 0 to 2, so the result is 3 to 5.
        return low + random.nextInt(high - low + 1);
    }
}
