package deck;

import app.settings.AppSettings;
import callbacks.Callback;
import model.CloudDeck;

/**
 * The cloud sync that AppSettings.syncAllDecks and syncDeck start. Both run the sync of the deck
 * folder that app.deck.SyncManager does; the callback gets SyncManager's result when it ends.
 */
public class CloudSync {

    public void syncAll(boolean full, boolean manual, boolean media, Callback callback) {
        AppSettings.getInstance().getSyncManager().startSync(full, manual, media, callback);
    }

    /**
     * SyncManager syncs the folder as a whole, so a single deck is synced by a manual sync of the
     * folder without media.
     */
    public void syncDeck(CloudDeck deck, Callback callback) {
        syncAll(false, true, false, callback);
    }
}
