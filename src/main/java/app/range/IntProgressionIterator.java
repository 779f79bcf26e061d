/*
 * Steps an int from first toward last, and the last element is reached when next equals last
 * exactly. The hasNext flag records whether that last element has already been returned.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int last;
    private int next;
    private final int step;
    private boolean hasNext;

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * For example, with first 1, last 3 and step 1, the calls return 1, 2 and 3; returning 3
     * clears hasNext, and a fourth call throws.
     */
    public int nextInt() {
        int value = next;
        if (value != last) {
            next = step + value;
        } else {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        }
        return value;
    }

    /**
     * The range is empty when the step points away from last; for example, first 5, last 1 and
     * step 1 start with hasNext false.
     */
    public IntProgressionIterator(int first,
                                  int last,
                                  int step) {
        this.step = step;
        this.last = last;
        boolean notEmpty = true;
        if (step > 0) {
            if (first > last) {
                notEmpty = false;
            }
        } else if (first < last) {
            notEmpty = false;
        }
        hasNext = notEmpty;
        next = notEmpty ? first : last;
    }
}
