/*
 * Holds a deck's counters and metadata; setDescription normalizes its input and flags a change,
 * while getCategoryIds fills the id list lazily through getCategorySortedCards.
 */
package deck;

import java.util.ArrayList;

public class Deck {
    private ArrayList pendingCards;

    private int dueCount;

    private long lastStudyTime;

    int colorIndex;

    private int cardCount;

    public void setDescription(String value) {
        String description = this.description;
        // Null and empty compare equal here, so switching between them counts as no change and
        // leaves dirty unset.
        if ((description == null ? "" : description).equals(value != null ? value : "")) {
            return;
        }
        this.description = value == null || value.length() == 0 ? null : value;
        dirty = true;
    }

    public ArrayList getCategoryIds() {
        ArrayList ids = categoryIds;
        if (ids == null || ids.size() == 0) {
            // Called only for its side effect; categoryIds is re-read afterwards.
            getCategorySortedCards();
        }
        return categoryIds;
    }

    public boolean isSynced() {
        return synced;
    }

    public int getDeckId() {
        return dueCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }
}
