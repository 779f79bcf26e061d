/*
 * A closed int range with step 1, where first greater than last means empty. All empty ranges
 * compare equal and hash alike.
 */
package app.range;

public final class IntRange extends IntProgression {
    public Integer getEndValue() {
        return Integer.valueOf(getLast());
    }

    public Integer getStartValue() {
        return Integer.valueOf(getFirst());
    }

    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    public boolean equals(Object obj) {
        // Any two empty ranges are equal whatever their bounds; for example, 1..0 equals 5..2.
        return (obj instanceof IntRange) && ((isEmpty() && ((IntRange) obj).isEmpty()) || (getFirst() == ((IntRange) obj).getFirst() && getLast() == ((IntRange) obj).getLast()));
    }

    public int hashCode() {
        // Empty ranges share the hash -1 so that the hash agrees with equals.
        if (isEmpty()) {
            return -1;
        }
        // For example, 3..7 hashes to 3*31+7 = 100.
        return (getFirst() * 31) + getLast();
    }

    public String toString() {
        // Prints the bounds even for empty ranges; for example, the shared empty range prints
        // "1..0".
        return getFirst() + ".." + getLast();
    }

    public static final class Factory {
        private Factory() {
        }
        public final IntRange getEmpty() {
            return IntRange.getEmpty();

        }
    }
    public IntRange(int start,
                    int endInclusive) {
        super(start, endInclusive, 1);

    }
    static {
        factory = new Factory();
        // 1..0 is empty because first exceeds last.
        empty = new IntRange(1, 0);

    }


    private static final IntRange empty;
    public static final Factory factory;

    public static final IntRange getEmpty() {
        return empty;
    }
}
