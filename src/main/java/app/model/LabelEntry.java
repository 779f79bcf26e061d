/*
 * Plain holder pairing a display label and a visibility flag with a Deck reference; it has no
 * behavior.
 */
package app.model;

import app.deck.Deck;

public class LabelEntry {

    public String label;
    public boolean visible;
    public Deck card;

    public LabelEntry(String label, boolean visible, Deck card) {
        this.label = label;
        this.visible = visible;
        this.card = card;
    }
}
