package app.model;

import app.deck.Deck;

/**
 * A deck and one of its statistics slots (CardSlots index).
 */
public class DeckRef {
    public Deck deck;
    public int index;

    public DeckRef(Deck deck, int index) {
        this.deck = deck;
        this.index = index;
    }
}
