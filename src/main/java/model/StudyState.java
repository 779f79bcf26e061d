package model;

import app.deck.Deck;
import java.util.ArrayList;

/**
 * A deck's study state: one entry per deck the cards are drawn through, each with its timer.
 * Deck.setStudyState sets deck; Deck.skipCard resets the timer of the skipped card's entry.
 */
public class StudyState {

    public Deck deck;
    private final ArrayList<Entry> entries = new ArrayList<>();

    public Entry getEntry(int index) {
        while (entries.size() <= index) {
            entries.add(new Entry());
        }
        return entries.get(index);
    }

    public static class Entry {
        public final Timer timer = new Timer();
    }

    public static class Timer {
        private int value;

        public void setValue(int value) {
            this.value = value;
        }
    }
}
