/*
 * Holds per-deck statistics and fixed-size arrays, and supplies a comparator that sorts decks in
 * ascending order of getPosition3.
 */
package app.deck;

import app.settings.AppHelper;
import java.util.Comparator;

public class Deck {
    private final static AppHelper appHelper = AppHelper.getInstance();

    /**int*/
    public int answerCount,
            bestScore;

    /**double*/

    public double averageEase;

    private DeckConfig options;

    /**int[]*/
    private int[] counters = new int[6];
    /**byte[]*/
    private byte[][] blobs = new byte[4][];
    /**CardBucket[]*/
    private CardBucket[] slots = new CardBucket[5];

    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck i1, Deck i2) {
            // Compares positions explicitly to return -1, 1 or 0, so 2 against 5 gives -1 and
            // equal positions tie.
            return i1.getPosition3() < i2.getPosition3() ?
                    -1 : (i1.getPosition3() > i2.getPosition3() ? 1 : 0);
        }

        @Override
        public int compare(Object obj, Object obj1) {
            // The raw Comparator casts both arguments, so a non-Deck argument throws
            // ClassCastException.
            return compareDecks((Deck) obj, (Deck) obj1);
        }
    }
}
