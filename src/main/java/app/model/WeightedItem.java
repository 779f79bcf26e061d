/*
 * Pairs a Deck with a double weight; both are public and set by the constructor.
 */
package app.model;

import app.deck.Deck;

public class WeightedItem {
    public Deck deck;
    public double weight;

    public WeightedItem(Deck deck, double weight) {
        this.deck = deck;
        this.weight = weight;
    }
}
