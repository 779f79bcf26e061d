/*
 * Holds a deck's learning batch size, open flag, card total and options, and orders decks
 * ascending by their getPosition3 value through a nested comparator.
 */
package app.deck;

import java.util.Comparator;

public class Deck
{
    private int batchLearn;

    private boolean isOpen;

    private int cardTotal;

    private DeckConfig options;

    private static class DeckComparator implements Comparator
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            // The raw Comparator passes Objects, so any non-Deck argument throws
            // ClassCastException here.
            return compareDecks((Deck) obj1, (Deck) obj2);
        }

        public int compareDecks(Deck deck1, Deck deck2)
        {
            // Positions 2 and 5 give -1, equal positions give 0.
            if (deck1.getPosition3() < deck2.getPosition3())
            {
                return -1;
            }
            else if (deck1.getPosition3() > deck2.getPosition3())
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
    }
}
