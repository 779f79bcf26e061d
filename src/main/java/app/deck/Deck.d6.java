/*
 * Holds per-deck counters and settings, orders decks by position, and adds decks to a combo deck.
 * A non-hidden combo deck gets the new child and rebuilds its sub-decks; a hidden one puts it in
 * an alternate list instead.
 */
package deck;

import java.util.ArrayList;
import java.util.Comparator;

public class Deck {
    private double averageEase;

    private int batchNew;
    private int batchLearn;

    private int cardTotal;
    private int cardTotalSaved;

    private CardPicker cardPicker;

    private int dueCount;

    private DeckConfig options;

    /**
     * Sorts decks ascending by getPosition3(); equal positions compare as 0.
     */
    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck deck1, Deck deck2) {
            if (deck1.getPosition3() < deck2.getPosition3()) {
                return -1;
            }
            if (deck1.getPosition3() > deck2.getPosition3()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareDecks((Deck) object1, (Deck) object2);
        }
    }

    /**
     * Returns the dueCount field.
     */
    public int getDeckId() {
        return dueCount;
    }

    public void addRemoveDeckToCombo(Deck deck, boolean refresh) {
        // Only type 3 is accepted here; other types reach crashWithMessage.
        if (type != 3) {
            appHelper.crashWithMessage("addRemoveDeckToCombo called on non-combo deck");
        }
        if (deck != null) {
            // A deck already among the children is skipped, so nothing is rebuilt for duplicates.
            if (!hidden) {
                if (!getChildDecks().contains(deck)) {
                    getChildDecks().add(deck);
                    for (Deck subDeck : (ArrayList<Deck>) findSubDecks(this)) {
                        subDeck.rebuildCardLists(false);
                        subDeck.fillComboDeck();
                    }
                }
            } else if (!altChildren.contains(deck)) {
                // Hidden combo decks refill only themselves, not their sub-decks.
                altChildren.add(deck);
                fillComboDeck();
            }
        }
        // Runs even when deck is null, so callers can just refresh.
        if (refresh) {
            recalcComboChildren();
            finishAndClear();
        }
    }
}
