/*
 * Static helpers for min, max, clamping and building int progressions. until returns the shared
 * empty range when to - 1 would overflow.
 */
package app.range;

abstract class RangesKt extends Preconditions {
    public static long minOf(long by, long to) {
        return by <= to ? by : to;
    }

    public static int maxOf(int by, int to) {

        return by >= to ? by : to;
    }
    public static int minOf(int by, int to) {

        return by <= to ? by : to;
    }
    /**
     * Clamps by into [to, from]; for example, coerceIn(15, 0, 10) returns 10, and coerceIn(-3, 0,
     * 10) returns 0.
     */
    public static int coerceIn(int by, int to,
                               int from) // to = min
    {
        if (to > from) {
            throw new IllegalArgumentException(("Cannot coerce value to an empty range: maximum " + from) + " is less than minimum " + to
                    + ".");
        }
        return by < to ? to : by > from ? from : by;
    }
    public static IntProgression downTo(int by,
                                        int to
    ) {
        return IntProgression.factory.fromClosedRange(by, to, -1);

    }
    /**
     * Takes a positive step size and gives it the progression's direction; for example, step 2 on
     * 10 downTo 1 becomes -2.
     */
    public static IntProgression step(IntProgression progression,
                                      int by) {
        Preconditions.checkStepIsPositive(by > 0, by);
        if (progression.getStep() <= 0) {
            by = -by;
        }
        return IntProgression.factory.fromClosedRange(progression.getFirst(),
                progression.getLast(),
                by);
    }

    /**
     * Returns the range by..to-1 with to excluded; for example, until(0, 3) gives 0..2.
     */
    public static IntRange until(int by,
                                 int to) {
        // If to is Integer.MIN_VALUE, then to - 1 would wrap to Integer.MAX_VALUE, so the empty
        // range is returned instead.
        if (to <= Integer.MIN_VALUE) {
            return IntRange.factory.getEmpty();

        }
        return new IntRange(by, to - 1);

    }
}
