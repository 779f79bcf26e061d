package app.model;

/**
 * One deck of a paid product as the server lists it: the deck's id (its tag), its card count
 * (the version a downloaded deck is compared with) and, in name, the deck file's URL: the one
 * thing importPaidDeck and downloadPaidDeck take from it (the importer names the deck from the file).
 */
public class DeckOption {
    public int deckId;
    public int cardCount;
    public String name;

    public DeckOption(int deckId, int cardCount, String fileUrl, String name, int flags) {
        this.deckId = deckId;
        this.cardCount = cardCount;
        this.name = fileUrl;
    }
}
