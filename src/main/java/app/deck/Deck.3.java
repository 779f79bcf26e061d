/*
 * Holds per-deck state in private fields and nests a comparator that orders decks by ascending
 * getPosition3 value, casting raw arguments to Deck first.
 */
package app.deck;

import java.util.ArrayList;
import java.util.Comparator;

public class Deck {
    private int deckId = 0;

    private int cardCount;

    private int cardTotal;

    private TemplateSet cardCounts;

    private int batchLearn;

    private ArrayList allCards;

    private ArrayList browseCategoryDeckList;

    private boolean answered;

    private static class DeckComparator implements Comparator {
        /**
         * Positions 2 and 5 give -1, placing the first deck ahead; equal positions give 0, so a
         * stable sort keeps their order.
         */
        public int compareDecks(Deck deck1, Deck deck2) {
            if (deck1.getPosition3() < deck2.getPosition3()) {
                return -1;
            } else if (deck1.getPosition3() > deck2.getPosition3()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object item1, Object item2) {
            // Any non-Deck argument throws ClassCastException here.
            return compareDecks((Deck) item1, (Deck) item2);
        }
    }
}
