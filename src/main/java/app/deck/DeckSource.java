package app.deck;

/**
 * Where a deck's cards come from (Deck.getSource()).
 */
public class DeckSource {
}
