package app.deck;

/**
 * A deck's saved state (Deck's state field).
 */
public class DeckState {
}
