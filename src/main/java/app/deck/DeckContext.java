package app.deck;

/**
 * The context a deck is created with; Deck's constructors make one for themselves.
 */
public class DeckContext {

    private final Deck deck;

    public DeckContext(Deck deck) {
        this.deck = deck;
    }
}
