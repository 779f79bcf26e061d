/*
 * Holds per-deck counters, scores and an open flag, with no methods yet.
 */
package deck;

import android.database.sqlite.SQLiteStatement;
import app.settings.AppSettings;

public class Deck {
    /**
     * Static, so every Deck instance shares this one statement.
     */
    private static SQLiteStatement insertDeckStatement;

    /**
     * Fetched once, when the class first loads.
     */
    private static final AppSettings settings = AppSettings.getSettings();

    private int batchNew;

    private int batchLearn;

    public boolean isOpen; // marks decks whose source key starts with "tocfl"

	private int cardTotal;

    private int progress;

	private int cardCount;

	private int bestScore;
}
