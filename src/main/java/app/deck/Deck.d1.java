/*
 * Holds a deck's counters and card lists, plus a wrapper class for card lists and a comparator
 * that sorts decks by getPosition3 in ascending order.
 */
package deck;

import java.util.ArrayList;
import java.util.Comparator;

public class Deck {
    /* ---- CardBucket ---- */

    private class CardBucket {
        private ArrayList cards;

        CardBucket(ArrayList cards) {
            // Keeps the caller's list itself rather than a copy, so later changes to that list
            // show through getCards.
            this.cards = cards;
        }

        public ArrayList getCards() {
            return cards;
        }
    }

    /* ---- DeckComparator ---- */

    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck left, Deck right) {
            // Uses < and > rather than subtracting, so extreme values cannot overflow and flip the
            // sign.
            if (left.getPosition3() < right.getPosition3()) {
                return -1;
            }
            if (left.getPosition3() > right.getPosition3()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Casts both arguments, so comparing anything but Deck instances throws
            // ClassCastException.
            return compareDecks((Deck) o1, (Deck) o2);
        }
    }

    private int correctCount;

    private ArrayList browseCategoryDeckList;

    public boolean isOpen;

    private int cardTotalSaved;

    private long lastStatsTime;

    private int cardsLeft;

    private ArrayList allCards;

    /**
     * Fixed at five buckets, each of which is null until assigned.
     */
    private CardBucket[] slots = new CardBucket[5];

    private int batchNew;
    private int batchLearn;
}
