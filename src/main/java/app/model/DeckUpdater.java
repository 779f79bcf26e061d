/*
 * Finds deck updates and imports them. loadPendingUpdates copies a database from a file or asset
 * into a temp folder, scans its deck rows and copies the matching text file for each qualifying
 * deck. It returns LabelEntry items that pair the copied path with an existing deck to update, or
 * with null to create one. applyUpdates then imports each entry, keeping the visible cards of the
 * decks being updated in state.entries while it runs.
 */
package app.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Locale;

public class DeckUpdater {

    private static final AppHelper log = AppHelper.getInstance();
    private static final AppSettings state = AppSettings.getInstance();

    public ArrayList loadPendingUpdates() {
        ArrayList pending = new ArrayList();
        String tempPath = state.getBasePath() + "Temp/Flashcards.sql";
        String sourcePath = "Flashcards.sql";
        String message = log.copyFileOrAsset(sourcePath, tempPath, true);
        // A non-null message means the copy failed, and then no updates are offered.
        if (message != null) return pending;
        SQLiteDatabase tempDb = null;
        try {
            tempDb = SQLiteDatabase.openDatabase(tempPath, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException ex) {
            log.crashWithMessage(ex.getLocalizedMessage() + "\nCannot open temp database for update.");
        }
        // Rows come ordered by parent and sort order, so pending entries follow that order.
        Cursor cursor = tempDb.rawQuery("select * from Deck order by ParentDeckID, SortOrder", null);
        while (cursor.moveToNext()) {
            // Only rows whose fourth column equals 1 are considered.
            if (cursor.getInt(3) != 1) continue;
            byte[] blob = cursor.getBlob(22);
            // The blob is read at fixed offsets: bit 0 of byte 0x23, byte 0x35, and the
            // little-endian 16-bit value at 0x36..0x37.
            boolean hidden = (blob[0x23] & 0x01) != 0;
            int tagID = (blob[0x36] & 0xFF) + 256 * (blob[0x37] & 0xFF);
            int options = (int) blob[0x35] & 0xFF;
            // The deck name is the second tab-separated field. Rows without one, or with tag 0,
            // are skipped.
            String[] parts = cursor.getString(4).split("\t", -1);
            String deckName = null;
            if ((parts.length > 1)
            && (parts[1].length() != 0))
              deckName = parts[1];
            if ((tagID == 0)
            || (deckName == null)) continue;
            // Strips a 'D:' or 'G:' prefix and anything up to the first '/', so 'D:Lang/Verbs'
            // becomes 'Verbs'. That name picks the text file to copy.
            if (deckName.startsWith("D:")
            || (deckName.startsWith("G:")))
                deckName = deckName.substring(2);
            int nameBreak = deckName.indexOf("/");
            if (nameBreak != -1) {
                deckName = deckName.substring(nameBreak + 1);
            }
            tempPath = state.getBasePath() + "Temp/" + deckName + ".txt";
            sourcePath = "DeckUpdates/" + deckName + ".txt";
            message = log.copyFileOrAsset(sourcePath, tempPath, true);
            if (message != null) continue;
            Deck existingDeck = Deck.findByTag(state.getItems(), tagID, true);
            if (existingDeck != null) {
                // An existing deck is queued only when the row's option byte exceeds its depth
                // limit; otherwise the row is dropped. A tag with no matching deck is queued for
                // creation with a null deck.
                if (options > existingDeck.getDepthLimit()) {
                    pending.add(new LabelEntry(tempPath, hidden, existingDeck)); // update
                }
            } else pending.add(new LabelEntry(tempPath, hidden, null)); // create
        }
        cursor.close();
        tempDb.close();
        return pending;
    }

    public String applyUpdates(ArrayList pending) {
        // state.entries is shared state. It is filled with the visible cards of every deck being
        // updated before any import starts, and cleared once all imports are done.
        if (state.entries == null) state.entries = new ArrayList();
        state.entries.clear();
        for (LabelEntry update : (ArrayList<LabelEntry>) pending) {
            if (update.card == null) continue;
            for (Card card : (ArrayList<Card>) update.card.getVisibleCards()) {
                state.entries.add(card);
            }
        }
        String messages = "";
        for (LabelEntry update : (ArrayList<LabelEntry>) pending) {
            if (update.card != null) {
                String message = state.getRandom().importFileDeck(update.card, update.label);
                // Each error is added with a newline in front, so errors A then B give a newline,
                // A, a newline, B.
                if (message != null) messages = String.format(Locale.US, "%s\n%s", messages, message);
                Log.v("ept", String.format(Locale.US, "%s: %s",
                        (message == null) ? "Updated pub deck" : "Error updating pub deck",
                        update.card.getDisplayName()));
            } else {
                String message = state.getRandom().importFile(update.label, null);
                if (message != null) messages = String.format(Locale.US, "%s\n%s", messages, message);
                Log.v("ept", String.format(Locale.US, "%s: %s",
                        (message == null) ? "Added pub deck" : "Error adding pub deck",
                        log.lastPathSegment(update.label)));
            }
        }
        state.entries.clear();
        // Returns null when no import returned a message.
        if (messages.length() == 0) messages = null;
        return messages;
    }
}
