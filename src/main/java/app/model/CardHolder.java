package app.model;

import app.deck.Card;

/**
 * One row of the card list, filled by CardListing.getItem: rowType 0 is a card row, 1 a section
 * header with headerText.
 */
public class CardHolder {
    public int rowType;
    public String headerText;
    public Card card;
}
