/*
 * Holds per-deck answer state and two helpers: CardBucket wraps one card list, and DeckComparator
 * orders decks ascending by getPosition3, with ties returning 0.
 */
package deck;

import java.util.ArrayList;
import java.util.Comparator;

public class Deck {
    public boolean isOpen;

    private int cardsLeft;

    private int correctCount;

    private ArrayList allCards;

    private boolean answered;

    /**
     * Non-static, so each bucket is tied to an enclosing Deck; it keeps the given list reference,
     * not a copy.
     */
    private class CardBucket {
        private ArrayList cards;

        CardBucket(ArrayList cards) {
            this.cards = cards;
        }

        public ArrayList getCards() {
            return cards;
        }
    }

    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck deck1, Deck deck2) {
            // Compares values directly instead of subtracting them, so extreme positions cannot
            // overflow.
            return deck1.getPosition3() < deck2.getPosition3()
            ? -1
            : deck1.getPosition3() > deck2.getPosition3()
            ? 1
            : 0;
        }

        /**
         * Casts both arguments to Deck, so sorting a list with any other element type throws
         * ClassCastException.
         */
        @Override
        public int compare(Object thiz, Object that) {
            return compareDecks((Deck) thiz, (Deck) that);
        }
    }
}
