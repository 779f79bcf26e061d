package app.model;

import app.deck.Deck;

public class WeightedItem {
    public Deck item;
    public double weight;

    public WeightedItem(Deck item, double weight) {
        this.item = item;
        this.weight = weight;
    }
}
