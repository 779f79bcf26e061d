package app.settings;

import app.deck.Card;
import app.deck.Deck;
import java.util.ArrayList;

public class AppSettings {
	private Deck       activeDeck;
	/**
	 * Passed to buildExportText with true to produce the "Feedback Info" text.
	 */
	public  Card       cacheEntry;
	/**
	 * Deck whose options and counters back all the study-filter items (streak, interval, range,
	 * categories, excluded, flagged).
	 */
	public  Deck       statsFilter;

	/**
	 * Deck shown by most deck-level items (name, media, quiz, layout, side counts); a null value
	 * makes those branches throw.
	 */
	private Deck       currentDeck2;
	private ArrayList  pending;

	/**
	 * Joined with newlines to form the "Log Text" value.
	 */
	public ArrayList  syncLogList;
}
