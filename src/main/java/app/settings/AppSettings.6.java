package app.settings;

import deck.Deck;

public class AppSettings {
    private static AppSettings instance = null;

    private boolean stateFlag;

    private Deck activeDeck;
}
