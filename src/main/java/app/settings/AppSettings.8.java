package app.settings;

import app.deck.Deck;

public class AppSettings
{
    public Deck getSelectedDeck()
    {
        return selectedDeck;
    }
}
