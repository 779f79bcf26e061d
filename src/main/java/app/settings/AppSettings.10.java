package app.settings;

import deck.Deck;

public class AppSettings {
    /**
     * Deck whose category settings the "Cards to Study" screens edit: activeDeck when currentDeck2
     * is synced, otherwise currentDeck2; "Select Cat to Study N" reads it again, so that key needs
     * "Cards to Study" to have run first.
     */
    public Deck cardStoreA;

    public int animateCards;

    /**
     * Deck taken from a menu item's tag by "SLTop Show" and "ComboType2 Options"; "Card Layout"
     * and "Cards to Study" then act on it.
     */
    private Deck activeDeck;
}
