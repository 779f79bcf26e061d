/*
 * Holds app-wide state as one shared instance built by init: user options, the deck list, the
 * SQLite databases and lazily built helpers such as the alarm, file store and cloud sync. setup
 * must run first; it prepares external storage, copies the bundled database on first run, opens it
 * and adds a missing CloudID column before calling initialize. Deck edits (new decks and
 * categories, moves, the combined smart decks) work on the decks list and renumber positions.
 * Uploads run on a new thread and post their outcome back through the helper's handler, while
 * beginRequest and awaitResult let one caller at a time wait for a result written elsewhere.
 */
package app.settings;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import callbacks.Callback;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.sync.SyncRunner;
import com.elrarix.flashcards.features.sync.SyncState;
import app.deck.Card;
import deck.CloudSync;
import deck.Deck;
import deck.DeckConfig;
import app.deck.DeckSyncController;
import deck.FileStore;
import app.deck.GlobalOptions;
import app.deck.ImportExporter;
import app.deck.LibraryController;
import deck.MediaCache;
import deck.ResourceCache;
import app.dictionary.PinyinHelper;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import model.CloudDeck;
import app.model.DocumentInfo;
import model.DueList;
import app.model.PrefsStore;
import app.model.WeightedItem;

public class AppSettings
{
    /**
     * Set by init; each call to init replaces any earlier instance.
     */
    private static AppSettings instance;
    DecksActivity decksScreen;
    public boolean typeAnswers;
    private Deck selectedDeck;
    public boolean premiumPaid;
    private byte[] fileBytes;
    public boolean storeMediaExternal;
    public boolean jamesEnabled;
    public boolean soundEffects;
    public boolean customLiteMode;
    public Deck currentDeck;
    public double keyboardHeight;
    public String standardFontName;
    public ArrayList syncLogList;
    private ImportExporter importExporter;
    public boolean showSimplified;
    public ArrayList sysTtsVoiceList;
    private MediaCache imageCache;
    public DeckSyncController deckSyncController;
    private MediaCache audioCache;
    public String accountId;
    public boolean showTraditional;
    private MediaCache textCache;
    public String debugString;
    public String pinyinToneColor;
    private FileStore fileStore;
    private ResourceCache resourceCache;
    private boolean clearFlag;
    private Alarm alarm;
    private LibraryController libraryController;
    public double minSpeed;
    private CloudSync cloudSync;
    private int clickCount;
    private boolean requestInProgress;
    /**
     * Volatile so that a value written by another thread is seen by the polling loop in
     * awaitResult.
     */
    private volatile boolean resultReady;
    private volatile String requestResult;
    public boolean showPinyin;
    private ScreenActivity screen;
    public int categoryLimit;
    private ArrayList cardIds;
    public boolean autoSyncEnabled;
    public boolean busy;
    private int editingRow;
    public String syncAccount;
    private boolean pendingRefresh;
    public Bitmap backgroundImage;
    public boolean syncSuspended;
    private AppHelper settings;
    private Application application;
    public int statDefaultDeckId;
    public boolean automaticallyShowKeyboard;
    public int cardsDone;
    private Activity activity;
    /**
     * True once setup has found or added the CloudID column on the Category table.
     */
    public boolean cloudIdColumnExists;
    private String dataDir;
    public double exportMsgShownDate;
    private String deckDirectory;
    private String appPackage;
    private boolean dbCopied;
    public int pageIndex;
    private boolean debugMode;
    public int phraseIndex;
    public int backupLocation;
    public boolean automaticallyPlayAudio;
    public String feedbackComment;
    private int sdkVersion;
    public Card cacheEntry;
    public boolean moreCardInfoMsgShown;
    public boolean downArrowInfoShown;
    private DialogListener pendingListener;
    public int syncLocation;
    private SQLiteDatabase database;
    public boolean useAlternateSync;
    private SQLiteDatabase database2;
    /**
     * Top-level decks and categories; sub-decks sit in their parent's own lists, not here.
     */
    private ArrayList decks;
    public int showCharacterType;
    public boolean editPicture;
    private ArrayList cardList;
    public boolean exportMsgShown;
    public PrefsStore cardStats;
    private ArrayList pending;
    private GlobalOptions globalOptions;
    private Activity hostActivity;
    public boolean cloudSyncEnabled;
    public DecksActivity decksActivity;
    public boolean isChineseApp;
    public DecksActivity previousDecksActivity;
    private Deck targetDeck;
    public boolean applyToAllDecks;
    public int buttonLayout;
    public boolean bluetoothMsgShown;
    public boolean liteEdition;
    /**
     * Four stored names read back by getKey; entries stay null until assigned, and getKey needs a
     * non-null value of at least six characters.
     */
    private String[] backupNames = new String[4];
    private boolean[] clearProgress = new boolean[4];

    /**
     * Sorts items by ascending weight, so scheduleDueAlarm walks the earliest due cards first.
     */
    private static class DueDateComparator implements Comparator
    {
        public int compareByValue(WeightedItem o1, WeightedItem o2)
        {
            // Equal weights give 0, which leaves their order to the sort's stability.
            if (o1.weight ==  o2.weight) return 0;
            return (o1.weight < o2.weight) ? -1 : 1;
        }

        public int compare(Object arg0, Object arg1)
        {
            return compareByValue((WeightedItem)arg0, (WeightedItem)arg1);
        }
    }

    private class FeedbackSender implements Runnable {
        /**
         * Runs on a worker thread: the upload blocks, and only the posted runnable touches
         * dialogs.
         */
        @Override
        public void run() {
            // Shared decks report through PinyinHelper, all others through buildFeedbackPayload;
            // either way null means success and any other value is the error text shown to the
            // user.
            final String result = cacheEntry.getDeck().isSharedDeck ? PinyinHelper.sendFeedback(cacheEntry.getDeck(), cacheEntry, feedbackComment) : buildFeedbackPayload();
            settings.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    settings.dismissDialog();
                    if (result != null) {
                        settings.showAlert("Upload Error", result, 1, null);
                    } else {
                        settings.showAlert(null, "Thank you for the feedback.", 1, new DialogListener() {
                            @Override
                            public void onClick(String title, String message, int tag) {
                                // After the thank-you is dismissed the helper is blocked and the
                                // host activity is closed, so the feedback screen can't be
                                // submitted twice.
                                settings.setBlocked(true);
                                hostActivity.finish();
                            }
                        });
                    }
                }
            });
        }
    }

    private String buildObscuredName() {
        return String.format(Locale.US, "%s%s%s%s%s%s%s%s", "b", "unk", "eck", "ye", "and", "m", "a" + "n", "r");
    }

    /**
     * busy is set and the loading dialog shown before the thread starts, so the UI is already
     * locked when the task begins.
     */
    private void startBackgroundTask(String token, ScreenActivity activity) {
        getShared().busy = true;
        settings.showLoadingDialog(activity);
        new Thread(new BackgroundTask(token, activity)).start();
    }

    /**
     * All three special decks must exist under their translated names, because the loop calls them
     * without null checks.
     */
    private void createSmartDecks() {
        String label1 = settings.translate("All Decks");
        Deck allDecksDeck = Deck.findByName(decks, label1, false);
        Deck quizDeck = Deck.findByName(decks, settings.translate("Take a Quiz"), false);

        Deck deck = Deck.findByName(decks, settings.translate("Difficult Cards"), false);
        for (Deck d : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, false)) {
            if (d.isOpen()) {

                allDecksDeck.toggleComboDeck(d, false);
                // The quiz deck skips packages whose id contains any of the three substrings; the
                // other two combo decks take every open deck.
                if (! settings.getPackageId().contains("collo") && ! settings.getPackageId().contains("essentials")
                        && ! settings.getPackageId().contains("advvocab")) quizDeck.toggleComboDeck(d, false);
                deck.toggleComboDeck(d, false);
            }
        }
        // Each combo deck gets a final call with null and true only after all of its members have
        // been added.
        allDecksDeck.toggleComboDeck(null, true);
        quizDeck.toggleComboDeck(null, true);
        deck.toggleComboDeck(null, true);
    }

    /**
     * fills selects 4 fields joined by "\n\n"; otherwise 9 fields joined by "\r\n\r\n". Null
     * fields are skipped, and a separator is added only between kept fields.
     */
    private String buildExportText(Card cwd, boolean fills) {
        String fcl = "";
        int ct = fills ? 4 : 9;
        String nld = fills ? "\n\n" : "\r\n\r\n";
        for (int i = 0; i < ct; i++) {
            String txt = cwd.getRenderedFieldAt(i);
            if (txt == null) continue;
            // Underline tags become underscores and ruby markup becomes plain text:
            // "<ruby><rb>A</rb><rt>b</rt></ruby>" turns into " (A)  [b] " before stripMarkup runs.
            txt = txt.replace("<u>", "_").replace("</u>", "_").replace("</u>", "_").replace("<ruby>", "").replace("</ruby>", "").replace("<rb>", " (").replace("</rb>", ") ").replace("<rt>", " [").replace("</rt>", "] ");
            txt = Card.stripMarkup(txt, cwd);
            fcl = fcl.length() == 0 ? txt : String.format(Locale.US, "%s%s%s", fcl, nld, txt);
        }
        return fcl;
    }

    /**
     * Groups numbered decks into range categories for two specific package ids; every other
     * package returns early at ranges == 0.
     */
    private void assignPackDecks(final String pkg) {
        ArrayList stacks = Deck.filterCardList(decks, true, false, false);
        int ranges = 0;
        int num = 0;
        int finished = 0;
        if (pkg.equals("org.smartsmart.advvocabjp")) {
            finished = 3342;
            ranges = 4;
            num = 1000;
        }
        if (pkg.equals("org.smartsmart.advvocabko")) {
            num = 1000;
            ranges = 3;
            finished = 2809;
        }
        if (ranges == 0) return;
        // With num 1000, ranges 4 and finished 3342 the categories are "1-1000", "1001-2000",
        // "2001-3000" and "3001-3342", because the last upper bound is capped at finished.
        for (int i = 0; i < ranges; i++) {
            int n1 = i * num + 1;
            int n2 = n1 + num - 1;
            if (n2 > finished) {
                n2 = finished;
            }
            Deck dk = createCategory(String.format(Locale.US, "%d-%d", n1, n2));
            for (Deck deck : (ArrayList<Deck>)stacks) {
                // Only decks whose display name has a '-' take part; the text before it is parsed
                // as the deck's number and compared to the range.
                int start = deck.getDisplayName().indexOf("-");
                if (start == -1) continue;
                int n = settings.parseIntSafe(deck.getDisplayName().substring(0, start));
                if (n >= n1 && n <= n2)
                    moveDeck(deck, dk);
            }
        }

        ArrayList emptyCats = new ArrayList();
        // Categories (type 4, as createCategory builds them) left with no entries are gathered
        // first and removed afterwards, so the list isn't changed while it is being iterated.
        for (Deck decke : (ArrayList<Deck>)getItems()) {
            if (decke.getType() == 4 && decke.getNewCards().size() == 0)
                emptyCats.add(decke);
        }
        for (Deck dk : (ArrayList<Deck>)emptyCats)
            removeDeck(dk, null);

        // moveDeckAt is called with the last index and 1 once per range, and it acts on the newly
        // appended range categories.
        for (int i = 0; i < ranges; i++)
            moveDeckAt(getItems().size() - 1, 1, null);
    }

    private void sendFeedback() {
        // Only null is refused; an empty comment is still sent.
        if (feedbackComment == null) {
            settings.showAlert(null, "Please enter a comment before sending.", 1, null); return;
        }
        settings.showLoadingDialog(hostActivity);
        new Thread(new FeedbackSender()).start();
    }

    /**
     * busy is cleared on every outcome; a failure with a null message closes the wait without
     * showing an alert.
     */
    private void onPremiumResult(boolean success, String message) {
        busy = false;
        if (success) {
            markPremiumPaid(hostActivity);
        } else if (message != null) {
            settings.showAlert("Error", message, 1, null);
        }
    }

    private String buildFeedbackPayload() {
        // A tab-separated header line ending in CRLF, then the card's export text; newlines in the
        // comment become spaces so the header stays on one line.
        String body = String.format(Locale.US, "UploadFeedback\t%s\t%d\t%s\t%d\t%s\t%s\r\n", settings.getPackageId(), cacheEntry.getDeck().getTimeLimit(), cacheEntry.getDeck().getDisplayName(), cacheEntry.getCardId(), feedbackComment == null ? "" : feedbackComment.replace("\n", " "), settings.getOrCreateDeviceId()) + buildExportText(cacheEntry, false);
        DocumentInfo res = settings.postText("https://service.example/Flashcards/HandlePaid.aspx", body);
        // A non-null path is treated as an error message; otherwise any title other than "Ok" is
        // returned as the error, and null means success.
        if (res.path != null) return res.path;
        if (! res.title.equals("Ok")) return res.title;
        return null;
    }

    public static void init() {
        instance = new AppSettings();
    }

    private void logEvent(String event) {
        // Trims to ten entries before adding, so the log holds at most eleven, oldest first.
        for (; syncLogList.size() > 10; ) syncLogList.remove(0);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDate = sdf.format(new Date());
        syncLogList.add(currentDate + "   " + event);
    }

    // Sets the alarm for the first due time at which enough cards (overall and per deck) have become due.
    private void scheduleDueAlarm() {
        prepareDecks();
        if (getGlobalOptions().isDueAlarmEnabled()) {
            // Every deck in mode 3 that isn't paused has its dueCount reset and adds its due items
            // to one shared list, which is then sorted by due time.
            DueList dueList = new DueList();
            dueList.items = new ArrayList<>();
            int count = 0;
            for (Deck deck : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, true)) {
                if (deck.getSchedule().getMode() == 3 && !deck.getSchedule().isPaused()) {
                    deck.dueCount = 0;
                    deck.collectDueCards(dueList);
                }
            }
            Collections.sort(dueList.items, new DueDateComparator());
            double now = settings.currentTime();
            Iterator iterator = dueList.items.iterator();
            WeightedItem item;
            // Stops at the first item where the running total has reached getMinDueCards and that
            // item's own deck has reached getMinDeckDueCards. With minimums 3 and 2 and items
            // A@10, B@20, A@30, it stops at A@30. If the list runs out first, no alarm is set.
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                item = (WeightedItem) iterator.next();
                count++;
                item.deck.dueCount++;
            } while (count < getGlobalOptions().getMinDueCards() || item.deck.dueCount < getGlobalOptions().getMinDeckDueCards());
            double dueTime = item.weight;
            // A due time already in the past sets no alarm.
            if (dueTime > now) {
                getAlarm().schedule(dueTime, settings.translate("Flashcards are due."), 1);
            }
        }
    }

    public Deck createDeck(String name, Deck parent) {
        // Each new deck gets its own copy of the default config, so later edits don't change the
        // shared default.
        DeckConfig config = new DeckConfig(getGlobalOptions().getDefaultDeckConfig());
        // The position is the sibling count, so the deck is appended after its siblings in the
        // parent's list or in the top-level list.
        Deck deck = new Deck(parent == null ? 0 : parent.getId(), (parent == null ? decks : parent.getNewCards()).size(), name, null, 0, null, false, null,
                0, 0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null,
                0, false, false, false, 0, 0, null, null, null, null, config, null, 0);
        addDeck(deck, parent);
        if (liteEdition && customLiteMode) {
            deck.setProductId("customlite");
        }
        return deck;
    }

    public Deck createCategory(String name) {
        // Categories are type 4, always top-level and built without a config.
        Deck deck = new Deck(0, decks.size(), name, null, 4, null, false, null, 0, 0, 0, 0, null, null, null, null, null, 0, null,
                0, 0, 0, 0, false, false, false, false, false, null, 0, false, false, false, 0, 0, null, null, null,
                null, null, null, 0);
        addDeck(deck, null);
        return deck;
    }

    public void markPremiumPaid(Activity activity) {
        // The flag is saved before the smart decks are rebuilt and the decks reloaded, and the
        // passed activity is closed last.
        premiumPaid = true;
        settings.putIntSave("PremiumPaid", 1);
        createSmartDecks();
        reloadDecks();
        if (activity != null) {
            activity.finish();
        }
    }

    // Moving a deck into the category it is already in moves it back to the top level.
    public void moveDeck(Deck deck, Deck target) {
        ArrayList source;
        // Requires that a non-zero parent id can be found in decks, since its sub-deck list is
        // used directly.
        if (deck.getParentId() == 0) {
            source = decks;
        } else {
            source = Deck.findById(decks, deck.getParentId(), false).getSubDecks();
        }
        source.remove(deck);
        ArrayList destination;
        if (deck.getParentId() != target.getId()) {
            destination = target.getSubDecks();
            deck.setParentId(target.getId());
        } else {
            destination = decks;
            deck.setParentId(0);
        }
        destination.add(deck);
        // Both lists are renumbered, so the gap left in the source and the new entry in the
        // destination get consecutive positions.
        Deck.renumber(source);
        Deck.renumber(destination);
    }

    public void checkSync() {
        // While a sync is running, autoSync is put off until the wait finishes; the callback
        // clears the flags and starts a requested restart first.
        if (SyncState.inProgress) {
            settings.awaitSync(new Callback() {
                @Override
                public void onResult(Object result, Object extra) {
                    busy = false;
                    SyncState.inProgress = false;
                    if (SyncState.restartRequested) {
                        SyncState.restart();
                    }
                    autoSync();
                }
            });
            return;
        }
        autoSync();
    }

    public Alarm getAlarm() {
        if (alarm == null) {
            alarm = new Alarm();
        }
        return alarm;
    }

    public void autoSync() {
        if (syncAccount != null && autoSyncEnabled && !syncSuspended && !getGlobalOptions().isSyncDisabled()) {
            // Gives up when offline, when on a metered link with Wi-Fi-only sync set, or when a
            // sync is already running.
            if (!settings.isNetworkAvailable() || settings.isMeteredConnection() && getGlobalOptions().isWifiOnlySync() || SyncState.isRunning()) {
                return;
            }
            boolean mainApp = settings.getPackageId().equals("com.elrarix.flashcards") && useAlternateSync;
            // PinyinHelper handles sync when this is the Chinese app, or the main package with
            // useAlternateSync set and PinyinHelper available; every other case uses SyncRunner.
            if (!isChineseApp && (!mainApp || !PinyinHelper.isAvailable())) {
                SyncRunner.start();
                return;
            }
            PinyinHelper.startSync();
        }
    }

    public ArrayList getPending() {
        return pending;
    }

    public void syncAllDecks() {
        Callback callback = new Callback() {
            @Override
            public void onResult(Object result, Object extra) {
                onCloudSyncFinished();
            }
        };
        getCloudSync().syncAll(false, false, true, callback);
    }

    // The stored value keeps its last six characters at the front.
    public String getKey(int n) {
        // For a 10-character value, characters 4 to 9 come first and then 0 to 3, and surrounding
        // spaces are trimmed; a value shorter than six characters makes substring throw.
        String key = backupNames[n];
        key = key.substring(key.length() - 6) + key.substring(0, key.length() - 6);
        return key.trim();
    }

    public void syncDeck(CloudDeck deck) {
        Callback callback = new Callback() {
            @Override
            public void onResult(Object result, Object extra) {
                onCloudSyncFinished();
            }
        };
        getCloudSync().syncDeck(deck, callback);
    }

    public ResourceCache getResourceCache() {
        if (resourceCache == null) {
            resourceCache = new ResourceCache();
        }
        return resourceCache;
    }

    /**
     * With debugMode set, the storage and file preparation is skipped and only the database is
     * opened and checked.
     */
    public void setup(Activity activity) {
        if (! debugMode) {

            settings = AppHelper.getInstance();

            this.activity = activity;
            File extFilesDir = application.getExternalFilesDir(null);
            // Without external storage the app can't store decks, so setup stops after showing an
            // alert whose dismissal ends the app.
            if (extFilesDir == null) {
                hostActivity = activity;
                String msg = "No external storage available.\n\nFlashcards Deluxe needs to have access to the SD card in order to save and load your flashcards.\n\nThe app will now close.";
                settings.showAlert("Flashcards Deluxe", msg, 1, new DialogListener() {
                    public void onClick(String s, String s2, int i) {
                        settings.crashWithMessage("");
                    }
                });
                return;
            }
            dataDir = extFilesDir.getAbsolutePath()+ '/';
            sdkVersion = Build.VERSION.SDK_INT;
            String path = dataDir + "Flashcards.sql";

            if (! settings.fileExists(path)) {
                String ex = settings.copyFileOrAsset("Flashcards.sql", path, true);
                // Permission is requested only when the first copy failed and write permission is
                // missing; setup then returns and must run again once permission is given.
                if (ex != null && ContextCompat.checkSelfPermission(application, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    settings.showAlert("Permissions", "This device is requiring that you grant permission to Flashcards Deluxe in order to write to internal memory.\n\nThe app only accesses files within its own app directory:\n" + dataDir +"\n\nTap 'OK' to continue.\n\nIf you have any questions, email Sam at sam@mail.example", 1, new DialogListener() {
                        public void onClick(String s, String s2, int i) {
                            ActivityCompat.requestPermissions(AppSettings.this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                        }
                    });
                    return;
                }
                // A copy failure with permission granted ends the app; a "Destination file could
                // not be opened" error is replaced by a message that names the path.
                if (ex != null) settings.crashWithMessage(ex.startsWith("Destination file could not be opened") ? "Unable to copy database to SD card:\n" + path : ex);
                settings.makeDirectories(dataDir + "Media/");
                settings.makeDirectories(dataDir + "Temp/");
                settings.makeDirectories(dataDir + "Fonts/");
                // Set only when the bundled database was just copied in this run.
                dbCopied = true;
                if (isChineseApp) {
                    ex = settings.copyFileOrAsset("Fonts/TaiwanKai.ttf", dataDir + "Fonts/TaiwanKai.ttf", true);
                    if (ex != null) settings.crashWithMessage("Font file could not be copied: \n" + ex);
                }
            }

            deckDirectory = null;
            File[] additionalDirs = application.getExternalFilesDirs(null);
            // The second external files directory, if present, becomes deckDirectory and gets its
            // own Media folder.
            if (additionalDirs.length > 1) {
                File dtp = additionalDirs[1];
                if (dtp != null && dtp.getAbsolutePath() != null) {
                    deckDirectory = additionalDirs[1].getAbsolutePath()+'/';
                    if (! settings.fileExists(deckDirectory + "Media")) settings.makeDirectories(deckDirectory + "Media");
                }
            }
            storeMediaExternal = settings.getPrefInt("ExternalMedia") != 0;
            updateMediaPath();

            if (jamesEnabled && settings.getPackageId().contains("collo")) {
                String contentPath = dataDir + "FlashcardsContent.sql";
                if (! settings.fileExists(contentPath)) {
                    String ex = settings.copyFileOrAsset("FlashcardsNoBackup.sql", contentPath, true);
                    if (ex != null) settings.crashWithMessage(ex.startsWith("Destination file could not be opened") ? "Unable to copy database 2 to SD card:\n" + contentPath : ex);
                }
                try {
                    database2 = SQLiteDatabase.openDatabase(contentPath, null, 0);
                }
                catch (SQLiteException ee) {
                    settings.crashWithMessage(ee.getLocalizedMessage() + "\n" + contentPath);
                }
            }

            if (cloudSyncEnabled) {
                String importPath = dataDir + "Import Export/";
                if (! settings.fileExists(importPath)) {
                    settings.makeDirectories(importPath);
                    String loc = settings.translate("Put your .txt or .xlsx files to import in this folder.\r\nThis file (Read me.txt) can be deleted.");
                    byte[] utfb = settings.toUtf8Bytes(loc);
                    settings.saveBytesToFile(utfb, importPath + "Read me.txt");
                    getFileStore().scanMediaFile(importPath + "Read me.txt");
                    loc = settings.translate("Put your custom font files (.ttf or .otf) in this folder.\r\nThis file (Read me.txt) can be deleted.");
                    utfb = settings.toUtf8Bytes(loc);
                    settings.saveBytesToFile(utfb, dataDir + "Fonts/Read me.txt");
                    getFileStore().scanMediaFile(dataDir + "Fonts/Read me.txt");
                }
            }

            // A one-time re-copy of the bundled database for one package, guarded by a saved flag;
            // a fresh copy in this run only sets the flag.
            if (applyToAllDecks && settings.getPackageId().equals("com.fillmore.jp.social1")) {
                if (dbCopied) settings.putIntSave("dbCopied_2014_07", 1);
                else if (settings.getPrefInt("dbCopied_2014_07") != 1) {
                    settings.putIntSave("dbCopied_2014_07", 1);
                    settings.copyFileOrAsset("Flashcards.sql", path, true);
                }
            }
        }

        openDatabase();
        // openDatabase leaves database null on failure, and setup stops there without running
        // initialize.
        if (database == null) return;

        cloudIdColumnExists = false;
        try {
            // The query throws SQLiteException, a subclass of SQLException, when the CloudID
            // column is absent, so reaching the next line proves it exists.
            database.rawQuery("select CloudID from Category where CategoryID=0", null);
            cloudIdColumnExists = true;
        }
        catch (SQLException ee) {}
        if (! cloudIdColumnExists) {
            try {
                // Adds the column with a default of 0 so existing rows need no update.
                database.execSQL("alter table Category add column CloudID integer not null default 0");
            }
            catch (SQLException ee) {
                settings.crashWithMessage("Failed to execute query (Category add cloud ID) with message: " + ee.getLocalizedMessage());
            }
            cloudIdColumnExists = true;
        }

        initialize();
    }

    // Waits until no other request is active, then claims the slot for a new one.
    public void beginRequest() {
        // Polls every 200 ms; the flag is set only after the loop ends.
        while (requestInProgress) {
            settings.sleep(200);
        }
        requestInProgress = true;
        resultReady = false;
        requestResult = null;
    }

    // Waits for the result of the request started by beginRequest and releases the slot.
    public String awaitResult() {
        while (!resultReady) {
            settings.sleep(200);
        }
        // Returns null if no result was stored; otherwise the returned string is a copy of the
        // result.
        String result = requestResult == null ? null : new String(requestResult);
        // Clearing the flag here releases a caller waiting in beginRequest, so each beginRequest
        // must be paired with one awaitResult.
        requestInProgress = false;
        return result;
    }

    public FileStore getFileStore() {
        // Built on first use and reused afterwards; getAlarm, getResourceCache and getCloudSync
        // follow the same pattern.
        if (fileStore == null) {
            fileStore = new FileStore();
        }
        return fileStore;
    }

    public CloudSync getCloudSync() {
        if (cloudSync == null) {
            cloudSync = new CloudSync();
        }
        return cloudSync;
    }

    public String getPackageName() {
        return appPackage;
    }

    public ArrayList getCardList() {
        return cardList;
    }
}
