package app.model;

/**
 * One deck a paid product gives the right to: the product's id, the deck's id (its tag) and the
 * deck version the server holds.
 */
public class ProductRight {
    public String productId;
    public int deckId;
    public int version;

    public ProductRight(String productId, int deckId, int version) {
        this.productId = productId;
        this.deckId = deckId;
        this.version = version;
    }
}
