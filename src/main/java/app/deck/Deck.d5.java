/*
 * Keeps per-deck study state: cards left, correct count, card lists, batch sizes and answered
 * flag; settings is static, shared by every Deck.
 */
package deck;

import java.util.ArrayList;
import app.settings.AppSettings;

public class Deck {
	private static final AppSettings settings = AppSettings.getSettings();

	private int cardsLeft;

	private int correctCount;

	private ArrayList allCards;
	private ArrayList browseCategoryDeckList;

	private int batchNew;

	private int batchLearn;
	private boolean answered;
}
