/*
 * Runs the client half of deck synchronization. startSync and finishSync bracket a run and persist
 * a crash counter and the running flag. uploadDecks gathers marked decks and their cards, sends
 * them through postToServer, and applies the server's reply to local decks. Work for the handler's
 * thread is posted there while the calling thread polls the shared volatile done or status flag,
 * so these helpers expect to be called from another thread. Progress reaches the UI as local
 * broadcasts, and the nested classes convert requests, replies and error reports to and from the
 * maps that are serialized as JSON.
 */
package com.elrarix.flashcards.features.sync;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.deck.Card;
import app.deck.Category;
import app.deck.Deck;
import app.model.DocumentInfo;
import app.settings.AppContext;
import app.sync.SyncLog;
import callbacks.Callback;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.DecksActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// Client side of the deck sync: uploads changed decks and cards, reports progress and tracks sync state.
public abstract class SyncManager {

    /**
     * Singleton captured when the class loads; every static method and every nested fromMap reads
     * settings and helpers through it.
     */
    static private AppContext app = AppContext.getInstance();
    public static boolean forceDownload;
    public static boolean forceUpload;
    /**
     * Handshake shared by waitForMinimumDelay, refreshDeckList and applyDeckFlag: each clears it,
     * posts a task that sets it, then polls. Overlapping calls from two threads would share the
     * one flag.
     */
    static private volatile boolean done;
    /**
     * Outcome of syncPrompted: 0 while pending, 1 once showDownloadingMessage runs (proceed), 2
     * when the user declines the dialog.
     */
    static private volatile int status;
    /**
     * Set by startSync and cleared by finishSync; volatile so isRunning sees the latest value from
     * any thread.
     */
    static private volatile boolean running;



    /**
     * Keeps the first 8 and last 4 characters of text longer than 12, each trimmed. For example,
     * "Chinese Vocabulary HSK" (22 chars) becomes "Chinese...HSK". A null text throws on length().
     */
    public static String abbreviateShort(String text) {
        if (text.length() <= 12)
            return text;
        return String.format(Locale.US, "%s...%s", text.substring(0, 8).trim(), text.substring(text.length() - 4).trim());
    }

    /**
     * Same as abbreviateShort but keeps 16 leading characters above a 20-character limit. For
     * example, "Japanese Kanji Level Four" (25 chars) becomes "Japanese Kanji L...Four".
     */
    public static String abbreviateLong(String text) {
        if (text.length() <= 20)
            return text;
        return String.format(Locale.US, "%s...%s", text.substring(0, 16).trim(), text.substring(text.length() - 4).trim());
    }

    // Makes sure at least one second has passed since startSeconds, then dismisses the progress on the UI thread and waits for it.
    static public void waitForMinimumDelay(final double startSeconds) {
        double secondsToWaitFor = 1.0;
        // Despite its name, this first holds the elapsed time; the branch turns it into the time
        // still missing. For example, start 100.0 and now 100.3 give 0.3 elapsed, so the thread
        // sleeps 700 ms. At one second or more it sleeps not at all.
        double remainingDelay = app.helper.nowSeconds() - startSeconds;
        if (remainingDelay < secondsToWaitFor)
            remainingDelay = secondsToWaitFor - remainingDelay;
        else
            remainingDelay = 0;
        if (remainingDelay != 0)
            app.helper.sleepQuietly((int)(remainingDelay * 1000));
        done = false;
        app.helper.getHandler().post(new Runnable() { public void run() {
            app.helper.dismissProgress();
            done = true;
        }});
        // The loop ends only after the posted task has run, so the caller must not be the thread
        // that runs posted tasks.
        while (!done)
            app.helper.sleepQuietly(200);
    }

    /**
     * Blocks the caller until the user's path through the UI resolves, then reports whether sync
     * may proceed.
     */
    public static boolean syncPrompted() {
        status = 0;
        app.helper.getHandler().post(new Runnable() { public void run() {
            // When the activity is focused, the progress message is shown at once, which sets
            // status to 1 and ends the wait below.
            if (app.helper.isActivityFocused()) {
                SyncManager.showDownloadingMessage();
            } else if (!app.settings.changed) {
                SyncManager.runSyncStep();
            } else {
                // Option 1 goes to the deck listing and continues. Any other choice sets status 2,
                // so syncPrompted returns false.
                DialogListener listener = new DialogListener() { @Override public void onDialogResult(String result, String title, int optionIndex) {
                    if (optionIndex == 1) {
                        SyncManager.runSyncStep();
                    } else {
                        status = 2;
                    }
                }};
                app.helper.showAlert("Sync", "Return to deck listing screen to continue sync?", 2, listener);
            }
        }});
        // Polls every 200 ms. Status leaves 0 only through showDownloadingMessage or the dialog's
        // decline branch.
        while (status == 0) {
            app.helper.sleepQuietly(200);
        }
        return status == 1;
    }

    public static boolean isRunning() {
        return running;
    }

    static void runSyncStep() {
        promptSync();
    }

    /**
     * Navigates to the deck listing. The callback then shows the progress message, which is what
     * releases a waiting syncPrompted.
     */
    private static void promptSync() {
        Callback cb = new Callback() {
            @Override
            public void onResult(Object result, Object result2) {
                SyncManager.showDownloadingMessage();
            }
        };
        app.helper.navigateToDecks(cb);
    }

    /**
     * Saves the deck list, and optionally the deck database settings, on the handler's thread,
     * then blocks until that is done. uploadDecks calls it with both flags true after a successful
     * upload.
     */
    static public void refreshDeckList(final boolean excludeSpecialDecks, final boolean syncDatabase) {
        done = false;
        app.helper.getHandler().post(new Runnable() { public void run() {
            app.settings.saveDecks(excludeSpecialDecks);
            if (syncDatabase) {
                app.settings.getDeckDatabase().saveSettings();
            }
            done = true;
        }});
        while (!done)
            app.helper.sleepQuietly(100);
    }

    /**
     * Runs the deck's transactional save on the handler's thread and blocks until it completes,
     * using the shared done flag.
     */
    static public void applyDeckFlag(final Deck deck, final boolean value) {
        done = false;
        app.helper.getHandler().post(new Runnable() { public void run() {
            deck.saveInTransaction(value);
            done = true;
        }});
        while (!done)
            app.helper.sleepQuietly(100);
    }

    /**
     * Sends a local "SyncProgress" intent. Start marks a run beginning, Done marks it ending, and
     * Reset is always false here. Msg may be null, as when finishSync reports success.
     */
    public static void broadcastProgress(String text, boolean started, boolean stopped) {
        Intent intent = new Intent ("SyncProgress");
        intent.putExtra("Msg", text);
        intent.putExtra("Start", started);
        intent.putExtra("Done", stopped);
        intent.putExtra("Reset", false);
        LocalBroadcastManager.getInstance(app.settings.getApplication()).sendBroadcast(intent);
    }

    /**
     * Posts the broadcast to the handler and returns without waiting. The message is sent as
     * neither a start nor a stop.
     */
    static public void broadcastMessage(final String msg) {
        app.helper.getHandler().post(new Runnable() { public void run() {
            broadcastProgress(msg, false, false);
        }});
    }

    public static void showDownloadingMessage() {
        // Falls back to decksScreen when decksActivity2 is null. The progress update below runs in
        // either case, and setting status to 1 signals syncPrompted to proceed.
        DecksActivity activity = app.settings.decksActivity2;
        if (activity == null)
            activity = app.settings.decksScreen;
            app.helper.updateProgressDialog(activity, app.helper.translate("Sync") + "\n" + app.helper.translate("Downloading updates..."), 0);
        status = 1;
    }


    /**
     * Sends postParams as JSON to the server URL plus endPoint, copies the reply's path into
     * documentInfo, and returns the reply's attribute map. uploadDecks treats a non-null path as
     * an error message.
     */
    public static HashMap postToServer(HashMap postParams, byte[] postData, String endPoint, String debugMessage, DocumentInfo documentInfo) {
        double startTimeInSec = app.helper.nowSeconds();
        String jsonBody = app.helper.toJsonString(postParams);
        String serverURL = app.helper.getServerUrl() + endPoint;
        DocumentInfo docInfo = app.helper.requestBody(serverURL, jsonBody, postData);
        documentInfo.path = docInfo.path;
        // When the reply's count is 300 or more, a report is posted to /api/Log. It carries the
        // elapsed whole seconds and the last sent byte count. The persisted SyncErrorCount is then
        // incremented; finishSync resets it only after a successful run.
        if (docInfo.count >= 300) {
            int errorCount = app.helper.getPrefInt("SyncErrorCount") + 1;
            SyncManager.ErrorReport report = new SyncManager.ErrorReport();
            report.userToken = app.settings.accountId;
            report.url = endPoint;
            report.action = debugMessage;
            report.durationInSec = (int) (app.helper.nowSeconds() - startTimeInSec);
            report.byteCount = app.helper.lastSentBytes;
            report.message = String.format(Locale.US, "%d: [Android %d] %s", docInfo.count, errorCount, (docInfo.path != null ? docInfo.path : "no error msg"));
            jsonBody = app.helper.toJsonString(report.toMap());
            String sendToUrl = app.helper.getServerUrl() + "/api/Log";
            app.helper.requestBody(sendToUrl, jsonBody, null);
            app.helper.putIntSave("SyncErrorCount", errorCount);
        }
        return docInfo.attributes;
    }

    /**
     * Result is returned through documentInfo.path: null on success or when nothing needed
     * sending, otherwise an error message.
     */
    public static void uploadDecks(ArrayList decks, String wordList, DocumentInfo documentInfo) {
        documentInfo.path = null;
        ArrayList<DeckSyncEntry> entries = new ArrayList<>();
        for (int i = 0; i < decks.size(); i++) {
            Deck deck = (Deck) decks.get(i);
            // Only decks that are both important and marked are sent. Type 3 decks go with an
            // empty card list.
            if (deck.isImportant() && deck.isMarked()) {
                DeckSyncEntry entry = new DeckSyncEntry();
                entry.deck = deck;
                entry.cards = new ArrayList();
                if (deck.getType() != 3) {
                    ArrayList allCards = deck.getVisibleCards();
                    for (int j = 0; j < allCards.size(); j++) {
                        Card card = (Card) allCards.get(j);
                        // A card is included only if its card number is non-zero and it has side
                        // text or a numeric blob.
                        if (card.getCardNumber() != 0) {
                            if (card.hasSideText() || card.hasNumericBlob()) {
                                entry.cards.add(card);
                            }
                        }
                    }
                }
                entries.add(entry);
            }
        }
        String userListJson = null;
        // The user word list is attached only for the "Tocfl" list and only when the deck database
        // grants word-list access.
        if (wordList != null && wordList.equals("Tocfl")) {
            if (app.settings.getDeckDatabase().hasWordListAccess()) {
                userListJson = com.elrarix.flashcards.features.wordlist.WordListStore.toJson();
            }
            if (userListJson != null) {
                Log.v("ept", "sending tocfl user list");
            }
        }
        // With no decks and no word list there is nothing to send, so no request is made and
        // documentInfo.path stays null.
        if (entries.size() == 0 && userListJson == null) {
            return;
        }
        broadcastMessage("↑ flashcards");
        SyncLog.d("• ↑ to server");
        ArrayList<HashMap> deckArray = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            SyncManager.DeckSyncEntry entry = (SyncManager.DeckSyncEntry) entries.get(i);
            HashMap deckItem = new HashMap();
            deckItem.put("Deck", entry.deck.dictFromSelf());
            ArrayList cardArray = new ArrayList();
            int sentSideCount = 0;
            int sentNumCount = 0;
            for (int j = 0; j < entry.cards.size(); j++) {
                Card card = (Card) entry.cards.get(j);
                cardArray.add(card.toMap());
                if (card.hasSideText()) {
                    sentSideCount++;
                }
                if (card.hasNumericBlob()) {
                    sentNumCount++;
                }
            }
            deckItem.put("CardArray", cardArray);
            deckArray.add(deckItem);
            // Logs the abbreviated deck name, its card-order dirty flag as 1 or 0, the card count,
            // then how many cards have side text and how many have a numeric blob. A card can
            // count in both. For example, 5 cards with 3 side texts and 4 blobs log "(0)  cards: 5
            // (3-4)".
            SyncLog.d(String.format(Locale.US, "   ↑ deck [%s] (%d)  cards: %d (%d-%d)", SyncManager.abbreviateShort(entry.deck.getDisplayName()), entry.deck.isCardOrderDirty() ? 1 : 0, cardArray.size(), sentSideCount, sentNumCount));
        }
        if (userListJson != null) {
            SyncLog.d("   ↑ word lists");
        }
        SyncManager.SyncRequest request = new SyncManager.SyncRequest();
        request.userToken = app.settings.accountId;
        request.action = "Sync3";
        request.returnDebugInfo = false;
        // The last stored server timestamp goes up with the request. The server's reply replaces
        // it below once the upload succeeds.
        request.lastProcessDate = app.settings.getDeckDatabase().getSyncTimestamp();
        request.allowQuickReturn = app.settings.getDeckDatabase().getAllowQuickReturn();
        request.deckAndCardsArray = deckArray;
        if (userListJson != null) {
            request.userWordLists = userListJson;
        }
        DocumentInfo docInfo = new DocumentInfo();
        HashMap receivedParams = postToServer(request.toMap(), null, "/api/Decks", request.action, docInfo);
        if (docInfo.path != null) {
            documentInfo.path = docInfo.path;
        } else {
            SyncManager.SyncRequest receivedRequest = SyncManager.SyncRequest.fromMap((HashMap) receivedParams);
            // A reply with no action or a zero LastProcessDate is rejected, so no local flags are
            // cleared and the stored timestamp is kept.
            if (receivedRequest.action == null || receivedRequest.lastProcessDate == 0L) {
                documentInfo.path = "Sync upload returned invalid response.";
            } else {
                if (receivedRequest.debugArray != null) {
                    for (int i = 0; i < receivedRequest.debugArray.size(); i++) {
                        String msg = (String) receivedRequest.debugArray.get(i);
                        SyncLog.f("   (server) " + msg);
                    }
                }
                // Server time arrives in milliseconds and is shown in seconds. For example, 1530
                // becomes "1.53 sec".
                SyncLog.f(String.format(Locale.US, "   Sent %d bytes, Received %d bytes, %.02f sec", app.helper.lastSentBytes, app.helper.lastReceivedBytes, ((float) receivedRequest.serverTimeInMsec / 1000.0)));
                // Decks the server reports as deleted are turned off before the sent decks are
                // marked clean.
                disableDecks(receivedRequest.deletedDeckIdArray);
                for (int i = 0; i < entries.size(); i++) {
                    SyncManager.DeckSyncEntry item = (SyncManager.DeckSyncEntry) entries.get(i);
                    // Only after a valid reply are the sent decks and cards cleared of their flags
                    // and stamped with the server's process date, so a failed upload leaves them
                    // to be sent again.
                    item.deck.clearDirty();
                    for (int j = 0; j < item.cards.size(); j++) {
                        Card card = (Card) item.cards.get(j);
                        card.clearFlags();
                    }
                    item.deck.setLastModified(receivedRequest.lastProcessDate);
                }
                if (userListJson != null) {
                    app.settings.getDeckDatabase().setWordListsSynced(false);
                }
                app.settings.getDeckDatabase().setSyncTimestamp(receivedRequest.lastProcessDate);
                refreshDeckList(true, true);
            }
        }
    }

    /**
     * A null message means success. A non-null message is stored as the sync status and logged as
     * the error.
     */
    public static void finishSync(String message) {
        if (message != null) {
            SyncLog.setSyncStatus(message);
        }
        SyncLog.d(message == null ? "Sync finished" : "Sync finished with error:\n\n" + message);
        // Accumulated warnings are appended to the log, one per line prefixed "* ", then cleared.
        if (SyncLog.getWarningHistory().size() != 0) {
            SyncLog.d("\n");
            for (int i = 0; i < SyncLog.getWarningHistory().size(); i++) {
                String msg = (String) SyncLog.getWarningHistory().get(i);
                SyncLog.d("* " + msg);
            }
            SyncLog.getWarningHistory().clear();
        }
        // SyncCrashCount is reset on every finish, but SyncErrorCount only on success. Since
        // startSync increments the crash counter, a non-zero value means a run started and never
        // reached this point.
        app.helper.putIntSave("SyncCrashCount", 0);
        if (message == null) {
            app.helper.putIntSave("SyncErrorCount", 0);
        }
        app.settings.saveAll();
        app.settings.getDeckDatabase().saveSettings();
        // Cleared before the final broadcast, so a listener reacting to Done already sees
        // isRunning() return false.
        running = false;
        broadcastProgress(message, false, true);
    }

    /**
     * Must be paired with finishSync. running stays true until then, and this method checks it
     * before setting it.
     */
    static public void startSync() {
        if (running) {
            app.helper.crashWithMessage("Sync already running.");
        }
        running = true;
        app.helper.putIntSave("SyncCrashCount", app.helper.getPrefInt("SyncCrashCount") + 1);
        broadcastProgress(app.helper.translate("Syncing..."), true, false);
        // Saves the existing logs before clearing the current one, then starts the new log with a
        // timestamp line.
        SyncLog.saveLogs();
        SyncLog.clearCurrentLog();
        SyncLog.d(app.helper.formatSeconds(app.helper.nowSeconds(), 0));
        SyncLog.d("Sync started");
        SyncLog.setSyncStatus(null);
        SyncLog.setLastWarning(null);
        app.settings.saveAll();
        SyncLog.getWarningHistory().clear();
    }

    /**
     * Only acts on decks whose isOpen is false. It unhides the deck, drops its cloud deck id,
     * resets each visible card's count, and resets the cloud ids of categories at levels 0 through
     * 3.
     */
    public static void disableDeck(Deck deck, boolean sendToLog) {
        if (!deck.isOpen) {
            deck.setHidden2(false);
            deck.clearCloudDeckId();
            ArrayList allCards = deck.getVisibleCards();
            for (int i = 0; i < allCards.size(); i++) {
                Card card = (Card) allCards.get(i);
                card.resetCount();
            }
            for (int level = 0; level < 4; level++) {
                ArrayList categories = deck.getCardsOfLevel(level);
                for (int i = 0; i < categories.size(); i++) {
                    Category category = (Category) categories.get(i);
                    category.resetCloudId();
                }
            }
            if (sendToLog) {
                SyncLog.p(String.format(Locale.US, "Turning OFF deck.  Deck no longer on server or accessible: [%s]", SyncManager.abbreviateShort(deck.getDisplayName())));
            }
        }
    }


    /**
     * Each id is matched against the deck list in settings by cloud deck id. Ids with no matching
     * deck are skipped, and a null list does nothing.
     */
    public static void disableDecks(ArrayList deckCloudIds) {
        if (deckCloudIds != null) {
            for (int i = 0; i < deckCloudIds.size(); i++) {
                int cloudId = (int) deckCloudIds.get(i);
                Deck deck = Deck.findByCloudDeckId(app.settings.getItems(), cloudId);
                if (deck != null) {
                    disableDeck(deck, true);
                }
            }
        }
    }




    /**
     * Pairs a deck with the cards chosen for upload, so the same cards can have their flags
     * cleared after the server accepts them.
     */
    public static class DeckSyncEntry {
        public Deck deck;
        public ArrayList<Card> cards;
    }

    /**
     * Wire form of a sync request and of the server's reply. Each field maps to a capitalized JSON
     * key.
     */
    public static class SyncRequest {
        /**
         * Deck info and new-id entries become typed objects; the other lists are kept as the raw
         * lists from the map. clientDeckDateArray and syncCount are not read.
         */
        public static SyncRequest fromMap(HashMap map) {
            SyncRequest result = new SyncRequest();
            result.userToken = app.getString(map, "UserToken");
            result.action = app.getString(map, "Action");
            result.serverTimeInMsec = app.getInt(map, "ServerTimeInMsec");
            result.returnDebugInfo = app.getBoolean(map, "ReturnDebugInfo");
            result.debugArray = app.getStringArray(map, "DebugArray");

            ArrayList deckInfoArray = app.getList(map, "DeckInfoArray");
            if (deckInfoArray != null) {
                result.deckInfoArray = new ArrayList();
                for (int i = 0; i < deckInfoArray.size(); i++) {
                    HashMap m = (HashMap) deckInfoArray.get(i);
                    result.deckInfoArray.add(SyncManager.DeckInfo.fromMap(m));
                }
            }
            ArrayList newIdsArray = app.getList(map, "NewIDsArray");
            if (newIdsArray != null) {
                result.newIdsArray = new ArrayList();
                for (int i = 0; i < newIdsArray.size(); i++) {
                    HashMap m = (HashMap) newIdsArray.get(i);
                    result.newIdsArray.add(SyncManager.DeckIdMapping.fromMap(m));
                }
            }
            result.lastProcessDate = app.getLong(map, "LastProcessDate");
            result.allowQuickReturn = app.getBoolean(map, "AllowQuickReturn");
            result.toServerDirtyDeckIdArray = app.getIntList(map, "ToServerDirtyDeckIdArray");
            result.returnNewDecks = app.getBoolean(map, "ReturnNewDecks");
            result.deckAndCardsArray = app.getList(map, "DeckAndCardsArray");
            result.deletedDeckIdArray = app.getIntList(map, "DeletedDeckIdArray");
            result.userWordLists = app.getString(map, "UserWordLists");
            return result;
        }

        /**
         * Null object fields are left out, but primitive fields are always written. deckInfoArray
         * and serverTimeInMsec are never written, so a round trip through fromMap and toMap drops
         * them.
         */
        public HashMap toMap() {
            HashMap map = new HashMap();
            if (userToken != null)
                map.put("UserToken", userToken);
            if (action != null)
                map.put("Action", action);
            map.put("ReturnDebugInfo", returnDebugInfo);
            if (debugArray != null)
                map.put("DebugArray", debugArray);
            if (newIdsArray != null) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < newIdsArray.size(); i++) {
                    SyncManager.DeckIdMapping item = (SyncManager.DeckIdMapping) newIdsArray.get(i);
                    list.add(item.toMap());
                }
                map.put("NewIDsArray", list);
            }
            map.put("LastProcessDate", lastProcessDate);
            map.put("AllowQuickReturn", allowQuickReturn);
            if (clientDeckDateArray != null) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < clientDeckDateArray.size(); i++) {
                    SyncManager.DeckDate item = (SyncManager.DeckDate) clientDeckDateArray.get(i);
                    list.add(item.toMap());
                }
                map.put("ClientDeckDateArray", list);
            }
            if (toServerDirtyDeckIdArray != null)
                map.put("ToServerDirtyDeckIdArray", toServerDirtyDeckIdArray);
            map.put("ReturnNewDecks", returnNewDecks);
            if (deckAndCardsArray != null)
                map.put("DeckAndCardsArray", deckAndCardsArray);
            if (deletedDeckIdArray != null)
                map.put("DeletedDeckIdArray", deletedDeckIdArray);
            if (userWordLists != null)
                map.put("UserWordLists", userWordLists);
            return map;
        }

        public String userToken;
        public String action;
        public boolean returnDebugInfo;
        public int serverTimeInMsec;
        public ArrayList deckInfoArray;
        public ArrayList newIdsArray;
        public long lastProcessDate;
        public boolean allowQuickReturn;
        public ArrayList clientDeckDateArray;
        public ArrayList toServerDirtyDeckIdArray;
        public boolean returnNewDecks;
        public ArrayList deckAndCardsArray;
        public ArrayList deletedDeckIdArray;
        public String userWordLists;
        public ArrayList debugArray;
        public int syncCount;

    }

    /**
     * Payload posted to /api/Log by postToServer when a request reply's count reaches 300.
     */
    public static class ErrorReport {
        public HashMap toMap() {
            HashMap map = new HashMap();
            if (userToken != null)
                map.put("UserToken", userToken);
            if (url != null)
                map.put("Url", url);
            if (action != null)
                map.put("Action", action);
            map.put("DurationInSec", durationInSec);
            map.put("ByteCount", byteCount);
            if (message != null)
                map.put("Message", message);
            return map;
        }

        public String userToken;
        public String url;
        public String action;
        public int durationInSec;
        public int byteCount;
        public String message;
    }

    /**
     * Pairs a deck id with a process date. SyncRequest.toMap emits these under
     * "ClientDeckDateArray".
     */
    public static class DeckDate {
        public HashMap toMap() {
            HashMap map = new HashMap();
            map.put("DeckID", deckId);
            map.put("ProcessDate", processDate);
            return map;
        }

        public int deckId;
        public long processDate;
    }


    /**
     * One server reply entry relating a client deck id to a server deck id, with counts and first
     * ids of newly created cards and categories. fromMap and toMap use the same keys, so the
     * fields survive a round trip.
     */
    public static class DeckIdMapping {
        public static DeckIdMapping fromMap(HashMap map) {
            DeckIdMapping result = new DeckIdMapping();
            result.clientDeckId = app.getInt(map, "ClientDeckID");
            result.serverDeckId = app.getInt(map, "ServerDeckID");
            result.deckName = app.getString(map, "DeckName");
            result.deckType = app.getInt(map, "DeckType");
            result.newCardCount = app.getInt(map, "NewCardCount");
            result.card1IdOut = app.getInt(map, "Card1IDOut");
            result.newCategoryCount = app.getInt(map, "NewCategoryCount");
            result.category1IdOut = app.getInt(map, "Category1IDOut");
            result.duplicateName = app.getBoolean(map, "DuplicateName");
            result.deletedOrNoAccess = app.getBoolean(map, "DeletedOrNoAccess");
            return result;
        }

        public HashMap toMap() {
            HashMap map = new HashMap();
            map.put("ClientDeckID", clientDeckId);
            map.put("ServerDeckID", serverDeckId);
            if (deckName != null)
                map.put("DeckName", deckName);
            map.put("DeckType", deckType);
            map.put("NewCardCount", newCardCount);
            map.put("Card1IDOut", card1IdOut);
            map.put("NewCategoryCount", newCategoryCount);
            map.put("Category1IDOut", category1IdOut);
            map.put("DuplicateName", duplicateName);
            map.put("DeletedOrNoAccess", deletedOrNoAccess);
            return map;
        }

        public int clientDeckId;
        public int serverDeckId;
        public String deckName;
        public int deckType;
        public int newCardCount;
        public int card1IdOut;
        public int newCategoryCount;
        public int category1IdOut;
        public boolean duplicateName;
        public boolean deletedOrNoAccess;
    }

    /**
     * Deck id and name read from the reply's "DeckInfoArray". It has no toMap, so SyncRequest
     * never sends these back.
     */
    public static class DeckInfo {
        public static DeckInfo fromMap(HashMap map) {
            DeckInfo result = new DeckInfo();
            result.deckId = app.getInt(map, "DeckID");
            result.name = app.getString(map, "Name");
            return result;
        }

        public int deckId;
        public String name;
    }
}
