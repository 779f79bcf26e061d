package app.model;

import app.deck.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One answer choice built by Deck.buildReviewChoices: the card it belongs to, the choice text
 * (null means the card's own answer field) and whether it is a correct answer.
 */
public class ReviewItem {
    public Card card;
    public String text;
    public boolean correct;

    public ReviewItem(Card card, String text, boolean correct) {
        this.card = card;
        this.text = text;
        this.correct = correct;
    }

    /**
     * Sorts choices by text, ignoring case; a null text sorts as empty.
     */
    public static void sortItems(ArrayList list) {
        Collections.sort((ArrayList<ReviewItem>) list, new Comparator<ReviewItem>() {
            @Override
            public int compare(ReviewItem a, ReviewItem b) {
                return (a.text == null ? "" : a.text).compareToIgnoreCase(b.text == null ? "" : b.text);
            }
        });
    }
}
