package app.model;

/**
 * One deck of a paid product as the server lists it: the deck's id (its tag), its card count
 * (the version a downloaded deck is compared with) and its name.
 */
public class DeckOption {
    public int deckId;
    public int cardCount;
    public String name;

    public DeckOption(int deckId, int cardCount, String fileUrl, String name, int flags) {
        this.deckId = deckId;
        this.cardCount = cardCount;
        this.name = name;
    }
}
