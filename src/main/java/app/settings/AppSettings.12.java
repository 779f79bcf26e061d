package app.settings;

import callbacks.ActionHandler;
import deck.Deck;

public class AppSettings {
	/**
	 * Refreshed after every filter change; when its type is 3, its getChildDecks() list is walked as
	 * the member decks of a combo.
	 */
	public Deck cardStoreA;

	private byte fileBytes[];

	/**
	 * Four YES/NO choices, indexed by the last digit of the title minus one; title digits 1 to 4
	 * fill slots 0 to 3.
	 */
	private boolean clearProgress[] = new boolean[4];
	private boolean clearExcludeFlags[] = new boolean[4];

	/**
	 * Handler passed along with the custom text color group when that screen is opened.
	 */
	private ActionHandler colorSettings;

	private boolean bluetoothMsgShown;

	public boolean autoPlayVideo;			// play video on card open

	private int fontSize;
	/**
	 * Set by the "Swipe Sensitivity" answer: "Low" gives 1, "Swipe Off" gives 2, anything else
	 * gives 0.
	 */
	public int swipeSensitivity;				// 0 = Regular, 1 = Low, 2 = Off

	private boolean cloudSyncEnabled;
}
