/*
 * Holds per-deck study counters and flags; getChildDecks returns the altChildren list itself, so
 * callers' edits change it.
 */
package deck;

import java.util.ArrayList;

public class Deck {
    private ArrayList allCards;

    private int batchLearn;

    private int batchNew;

    public boolean isOpen;

    private int answerCount;

    private int cardTotal;

    private boolean answered;

    private ArrayList getChildDecks() {
        return altChildren;
    }
}
