package app.settings;

import app.deck.DeckSyncController;
import app.model.DeckUpdater;
import java.util.ArrayList;

public class AppSettings {
	private DeckSyncController deckSyncController;

	public String statusText;

	private AppContext settings;

	/**
	 * Applies pending deck updates off the main thread and hands back to onUpdateDone through the
	 * settings handler.
	 */
	private class DeckRefreshTask implements Runnable {
		ArrayList updates;
		public DeckRefreshTask(ArrayList updates) {this.updates = updates;}
		@Override
		public void run() {
			// Deck count taken before the update so a change in the number of decks can be
			// detected afterwards.
			int deckCount = getItems().size();
			final String index0 = new DeckUpdater().applyUpdates(this.updates);
			if (packsEnabled) {
				// Pack decks are reassigned only when the update added or removed decks; with the
				// same count nothing is reassigned.
				if (getItems().size() != deckCount) {
					assignPackDecks(settings.getPackageId());
					if (premiumPaid) createSmartDecks();
				}
			}
			// The update result is passed along, but onUpdateDone ignores its argument and only
			// saves and resumes startup.
			settings.getHandler().post(new Runnable() {public void run() {onUpdateDone(index0);}});
		}
	}
}
