/*
 * Represents the ints from first toward a bound in steps of step, iterated by
 * IntProgressionIterator; the constructor is package-private, so other packages create one through
 * the static factory's fromClosedRange.
 */
package app.range;

import java.util.Iterator;

public class IntProgression implements Iterable<Integer> {
    private final int first;
    private final int last;
    private final int step;

    IntProgression(int start,
                   int endInclusive,
                   int step) {
        this.first = start;
        // last is the last value actually reached, e.g. 0..10 step 3 ends at 9, so the iterator
        // can stop exactly on it.
        this.last = lastElement(start, endInclusive, step);
        this.step = step;
    }

    public final int getFirst() {
        return first;
    }

    public final int getLast() {
        return last;
    }

    public final int getStep() {
        return step;
    }

    public Iterator<Integer> iterator() {
        return new IntProgressionIterator(first, last, step);
    }

    private static int mod(int a, int b) {
        int m = a % b;
        return m >= 0 ? m : m + b;
    }

    /**
     * Moves the bound back to the last value reached. For start 1, end 10, step 4: mod(10,4)=2 and
     * mod(1,4)=1, so 10-1 gives 9. Going down from 10 to 0 with step -3 gives 0+1=1. An empty
     * range returns end unchanged, and step 0 throws ArithmeticException.
     */
    private static int lastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - mod(mod(end, step) - mod(start, step), step);
        }
        return start <= end ? end : end + mod(mod(start, -step) - mod(end, -step), -step);
    }

    public static final class Factory {
        private Factory() {
        }
        public final IntProgression fromClosedRange(int rangeStart,
                                                    int rangeEnd,
                                                    int step) {
            return new IntProgression(rangeStart, rangeEnd, step);
        }
    }

    public static final Factory factory = new Factory();
}
