/*
 * Rejects a non-positive range step with an IllegalArgumentException that names the step.
 */
package app.range;

class Preconditions {
    public static void checkStepIsPositive(boolean isPositive,
                                           int step) {
        // The caller decides positivity; step only goes into the message, e.g. "was: 0.".
        if (!isPositive) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
    }
}
