/*
 * Holds the app's shared mutable state and ties it to the SQLite deck database, the preference
 * store reached through settings, and the option screens cached by name in screens. openDatabase
 * must run before saveDecks or close, because both use the database field directly. close saves
 * decks and settings, closes each class's statements, and then drops both references to the
 * handle. Deck list edits work on either the top-level decks list or a parent deck's pending list,
 * and they always renumber afterwards. The fill methods rebuild named OptionGroup screens from
 * currentDeck2, and saveSettings writes the public fields back as preference keys in one
 * edit-and-commit batch.
 */
package app.settings;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import callbacks.Callback;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.DecksActivity;
import data.Database;
import app.deck.AppTheme;
import app.deck.CardTheme;
import app.deck.CardThemeGroup;
import app.deck.Category;
import app.deck.CloudStore;
import deck.Deck;
import app.deck.DeckOptions;
import app.deck.GlobalOptions;
import app.deck.LibraryController;
import app.deck.PurchaseManager;
import app.deck.SyncManager;
import app.deck.SyncSettings;
import app.deck.TemplateSet;
import deck.ThemeGroup;
import app.model.AesCipher;
import table.OptionGroup;
import table.OptionItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

// Central app state: stored preferences, the deck database and the option screens built from them.
public class AppSettings {
    private static AppSettings instance = null;

    DecksActivity decksActivity;
    public boolean editPicture;
    public boolean paidHasUpdate;
    public String quizletUser;
    private byte[] fileBytes;
    public String quizletSearchCreator;
    public boolean jamesEnabled;
    public int quizletRetrieveOrder;
    public int quizletSortBy;
    public Deck statsFilter;
    public String quizletTokenString;
    public ArrayList syncLogList;
    public ArrayList sysTtsVoiceList;
    public boolean quizletCanWrite;
    private CloudStore deckSession;
    public boolean cramCanWrite;
    public TemplateSet currentCardSet;
    public String feUser;
    public boolean featureEnabled;
    private CloudStore alarmController;
    public String feTokenString;
    public String feRefreshTokenString;
    private LibraryController flagStore;
    public double feTokenExpires;
    private PurchaseManager deckStore;
    public String googleTokenString;
    public String googleRefreshTokenString;
    private SyncSettings cardStore;
    public double googleTokenExpires;
    private SyncManager deckSettings;
    public String quizUser;
    private int clickCount;
    private boolean busy;
    public String quizUserInfo;
    public String jamesUserId;
    private volatile String statusText;
    public boolean jamesUserIdValid;
    public String jamesUserName;
    public boolean deckListDirty;
    private ArrayList cardList;
    public String jamesUserToken;
    private ArrayList deckList;
    public int syncLocation;
    public boolean cloudSyncOn;
    private int pageIndex;
    public String accountId;
    public String cloudEmail;
    public String pendingText;
    public boolean extraOption;
    private AppHelper settings;
    public HashMap extraData;
    private Application application;
    public boolean basicMenu;
    public int backupLocation;
    private boolean loaded;
    public int cardsDone;
    public int restoreMedia;
    private Activity activity;
    public int gestureStdRight;
    public double syncModifiedDate;
    private String dataDir;
    public int standardUpMeans;
    public double storedValue;
    public int standardDownMeans;
    public double brightnessLevel;
    public int cardCount;
    public String selectedFont;
    public int standardTapLeftMeans;
    public int statDefaultDeckId;
    private boolean stateFlag;
    public int standardTapRightMeans;
    public int categoryLimit;
    private int activityCount;
    public int standardTapTopMeans;
    public int zoomFactor;
    public String infoText;
    public int standardTapBottomMeans;
    public int browseLeftMeans;
    public int keyboardHeightPercent;
    public int extraCount;
    private HashMap screens;
    public int browseRightMeans;
    public boolean mouseAltControl;
    public int browseUpMeans;
    public boolean enableEncryptedExport;
    public int browseDownMeans;
    public int btCmdX;
    private SQLiteDatabase database;
    public int browseTapMeans;
    public String recentUrlDir;
    public boolean markerFlag;
    private SQLiteDatabase database2;
    public int browseTapLeftMeans;
    public boolean libraryWarningShown;
    private ArrayList decks;
    public int browseTapRightMeans;
    public boolean downArrowInfoShown;
    private ArrayList allDecks;
    public int browseTapTopMeans;
    public boolean moreCardInfoMsgShown;
    private ArrayList cardIds;
    public int browseTapBottomMeans;
    public boolean moreCardInfo2MsgShown;
    private GlobalOptions appSettings;
    public int swipeSensitivity;
    public boolean fullScreen;
    private Activity hostActivity;
    public int showHeader;
    public boolean fullScreenMsgShown;
    public boolean cloudSyncEnabled;
    public boolean pictureAboveText;
    public boolean deckEditMsgShown;
    public boolean extraFlag;
    public DecksActivity decksActivity2;
    public int hideHeaderCounter;
    private Deck currentDeck2;
    public int lockOrientation;
    public boolean hideHeaderMsg2Shown;
    private Deck activeDeck;
    public int multiSelectCatAction;
    public boolean bluetoothMsgShown;
    private boolean[] firstFlags = new boolean[4];
    private boolean[] secondFlags = new boolean[4];

    /**
     * Moves the deck at oldIndex to newIndex. A null target means the top-level decks list;
     * otherwise the target's pending list is used. Because the deck is removed before it is
     * inserted, newIndex counts positions after the removal: moving index 0 to 2 in [A,B,C,D]
     * gives [B,C,A,D]. An index outside the list makes ArrayList throw IndexOutOfBoundsException.
     */
    public void moveDeck(int oldIndex, int newIndex, Deck target) {
        ArrayList list;
        if (target == null)
            list = decks;
        else
            list = target.getPendingList();

        Deck deck = (Deck) list.get(oldIndex);
        list.remove(oldIndex);
        list.add(newIndex, deck);
        // Renumbering after the move keeps each deck's stored order in step with its new list
        // position.
        Deck.renumberDecks(list);
    }

    /**
     * Creates the SyncSettings on the first call and returns that same instance on every later
     * call.
     */
    public SyncSettings getSyncHelper() {
        if (cardStore == null)
            cardStore = new SyncSettings();

        return cardStore;
    }

    /**
     * Returns database2, not the handle that openDatabase opens and stores in database.
     */
    public SQLiteDatabase getDatabase() {
        return this.database2;
    }

    /**
     * Creates a CloudStore with argument 3 on first use and caches it. It is a different instance
     * from the one getAppStorage builds with argument 1, and application must already be set.
     */
    public CloudStore getDbHelper() {
        if (alarmController == null)
        {
            alarmController = new CloudStore(3, application);
        }

        return alarmController;
    }

    /**
     * Clears section 1 of the "Deck Options - ComboType2 Top" screen and refills it with one arrow
     * button per deck merged into currentDeck2. Clearing first stops repeated calls from stacking
     * duplicate rows. The deck parameter is ignored, and currentDeck2 must be non-null. Each row
     * carries its deck as the last argument, and decks of type 3 get " *" added to their label.
     */
    public void fillComboTypeOptions(Deck deck) {
        OptionGroup optionGroup = (OptionGroup) screens.get("Deck Options - ComboType2 Top");
        optionGroup.clearSection(1);

        for (Deck currentDeck : (ArrayList<Deck>) currentDeck2.getMergedList()) {
            optionGroup.addRow(1, "ComboType2 Options", currentDeck.getDisplayName() + ((currentDeck.getType() == 3) ? " *" : ""),
                    "Button L w Arrow", null, 0, null, null, null, false, 0, currentDeck);
        }
    }

    /**
     * Opens Flashcards.sql read-write and shares the handle with the Database singleton. dataDir
     * is concatenated directly with the file name, so it must end with a path separator. On
     * SQLiteException the database field is not set, so nothing later that uses it may run.
     */
    public void openDatabase() {

        try {
            database = SQLiteDatabase.openDatabase(dataDir + "Flashcards.sql" , null, SQLiteDatabase.OPEN_READWRITE);
            Database.getInstance().database = database;
        }
        catch (SQLiteException sQLiteException) {
            // checkSelfPermission returns 0 when the permission is granted. Any other value means
            // storage access is missing, so the user is asked for it instead of the app crashing.
            if (ContextCompat.checkSelfPermission(application, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

                DialogListener dialogListener = new DialogListener() {
                    @Override
                    public void onDialogResult(String title, String message, int value) {
                        // Runs when the alert is dismissed and asks for write storage permission
                        // with request code 1 against activity, which must be non-null at that
                        // point.
                        ActivityCompat.requestPermissions(activity, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
                    }
                };

                AppHelper.getInstance().showAlert("Permissions", "This device is requiring that you grant permission to Flashcards Deluxe in order to read/write from internal memory.\n\n" +
                    "The app only accesses files within its own app directory:\n" + dataDir + "\n\nTap 'OK' to continue.\n\nIf you have any questions, email Sam at sam@mail.example", 1, dialogListener);
            } else {
                // Permission is already granted here, so the open failed for another reason; the
                // crash message holds the exception text and the full file path.
                settings.crashWithMessage(sQLiteException.getLocalizedMessage() + "\n" + dataDir + "Flashcards.sql");
            }
        }
    }

    /**
     * Rebuilds the "Spaced Repetition - Deck" screen from empty, and its layout depends on whether
     * currentDeck2 is the root deck. A null currentDeck2 counts as not root. The counter i is the
     * section index given to each row. For the root deck i runs 0 to 4, because Repeat Missed gets
     * a leading section of its own. For other decks it runs 0 to 3, with Cards Become New sharing
     * section 0 with the new-card rows.
     */
    public void fillSpacedRepetitionOptions() {
        OptionGroup optionGroup1;
        boolean bool1;
        int i = 0;

        optionGroup1 = (OptionGroup) screens.get("Spaced Repetition - Deck");
        optionGroup1.clear();

        if (currentDeck2 == null) {
            bool1 = false;
        } else {
            bool1 = currentDeck2.isRootDeck;
        }

        if (bool1) {
            optionGroup1.addSection("", null);
            optionGroup1.addListRow(i, "SR Repeat Missed", "Repeat Missed", "Value 1", "List Current Deck", null, "Repeat Missed");
            // bool1 is always true in this branch, so the header passed is always "".
            optionGroup1.addSection((String) (bool1 ? "" : null), null);
            i++;
        } else {
            optionGroup1.addSection((String) null, null);
            optionGroup1.addListRow(i, "Cards Become New", null, "Value 1", "List Current Deck", null, "Cards Become New");
        }

        optionGroup1.addRow(i, "Max New Cards", null, "Value 1", "Edit Current Deck", 5, "Valid values: 0 to 200.  Default = 10. || Max New Cards Footer", "Max New Cards", null, false, 0, null);
        optionGroup1.addListRow(i, "New to Active After", null, "Value 1", "List Current Deck", null, "New to Active After");
        optionGroup1.addRow(i, "Max Cards in Round", null, "Value 1", "Edit Current Deck", 5, "Default = 20", "Max Cards in Round (SR)", null, false, 0, null);
        optionGroup1.addSection("", null);
        i++;
        optionGroup1.addRow(i, "First Interval After Correct", null, "Value 1", "Edit Current Deck", 5, "In Hours\nValid values: 1 to 500.  Default = 20 || First Interval After Correct Footer", "First Interval After Correct", null, false, 0, null);
        optionGroup1.addRow(i, "First Interval After Strong", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 1 to 90.  Default = 3 || First Interval After Strong Footer", "First Interval After Strong", null, false, 0, null);
        optionGroup1.addRow(i, "Minimum Interval", null, "Value 1", "Edit Current Deck", 5, "In Hours\nValid values: 1 to 48.  Default = 8 || Minimum Interval Footer", "Minimum Interval", null, false, 0, null);
        optionGroup1.addRow(i, "Maximum Interval", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 7 to 2700.  Default = 365 || Maximum Interval Footer", "Maximum Interval", null, false, 0, null);
        optionGroup1.addRow(i, "Target Interval", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 7 to 730.  Default = 90 || Target Interval Footer", "Target Interval", null, false, 0, null);
        optionGroup1.addRow(i, "Max Interval After Wrong", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 1 to 31.  Default = 6 || Max Interval After Wrong Footer", "Max Interval After Wrong", null, false, 0, null);
        optionGroup1.addSection("", null);
        i++;
        optionGroup1.addRow(i, "Wrong Interval Factor", null, "Value 1", "Edit Current Deck", 4, "Next interval = current interval * factor\nValid values: 0.1 to 1.0   Default = 0.5 || Wrong Interval Factor Footer", "Wrong Interval Factor", null, false, 0, null);
        optionGroup1.addRow(i, "Correct Interval Factor", null, "Value 1", "Edit Current Deck", 4, "Next interval = current interval * factor\nValid values: 1.0 to 3.0   Default = 1.4 || Correct Interval Factor Footer", "Correct Interval Factor", null, false, 0, null);
        optionGroup1.addRow(i, "Early Correct Factor", null, "Value 1", "Edit Current Deck", 4, "Used with intervals < 20 days\nValid values: 1.0 to 3.0   Default = 1.8 || Early Correct Factor Footer", "Early Correct Factor", null, false, 0, null);
        optionGroup1.addRow(i, "Strong Interval Factor", null, "Value 1", "Edit Current Deck", 4, "Next interval = current interval * factor\nValid values: 1.0 to 10.0   Default = 2.2 || Strong Interval Factor Footer", "Strong Interval Factor", null, false, 0, null);

        optionGroup1.addSection("", null);
        i++;
        optionGroup1.addListRow(i, "Due Cards Priority", null, "Value 1", "List Current Deck", null, "Due Cards Priority");
        // Root decks leave out Late Review Adjustment and Postpone Due Until. Both branches keep
        // the same section index i for the due-card rows.
        if (!bool1) {
            optionGroup1.addListRow(i, "Late Review Adjustment", null, "Value 1", "List Current Deck", null, "Late Review Adjustment");
        }

        if (!bool1) {
            optionGroup1.addListRow(i, "Postpone Due Until", null, "Value 1", "List Current Deck", null, "Postpone Due Until");
        }

        optionGroup1.addSection("\n", null);
        // The addSection just above opens a new section without incrementing i, so this row uses i
        // + 1 to land in it.
        optionGroup1.addSimpleRow(i + 1, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
        optionGroup1.addSection("", null);
        return;
    }

    /**
     * Passes the top-level decks list as extra arguments, then launches DecksActivity. After that,
     * a sync may be started, the paid status is checked, and stats are sent only when jamesEnabled
     * is set.
     */
    public void startUp() {
        settings.setExtraArgs(this.decks, null);
        settings.launchActivity(activity, DecksActivity.class, true, true);

        if (getDeckDatabase().getShowLatin()) {

            // When the stored SyncRunning value is 1, a new sync is not started. Instead the
            // getShowLatin flag is switched off and deckListDirty is set.
            if (settings.getPrefInt("SyncRunning") == 1) {
                getDeckDatabase().setShowLatin(false);
                deckListDirty = true;
            } else {
                getSyncManager().logInfo("App started");

                Callback callback = new Callback() {
                    @Override
                    public void onComplete(Object bool, Object str) {
                        // Both callback arguments are ignored; the only effect on completion is
                        // handleSyncResult.
                        handleSyncResult();
                    }
                };

                // The callback runs only when the sync finishes, so startUp returns and goes on to
                // checkPaidStatus without waiting.
                getSyncManager().startSync(true, true, false, callback);
            }
        }

        checkPaidStatus();

        if (jamesEnabled) {
            sendStatsIfDue();
        }

        noop();
    }

    /**
     * Rebuilds the "Deck Options - SubLayout Top" screen from empty. Section 0 holds Card Order,
     * section 1 holds one toggle row per deck merged into currentDeck2, and sections 2 and 3 hold
     * Edit Layouts and Advanced Layout. The deck parameter is ignored, and currentDeck2 must be
     * non-null. The section 1 footer joins two translated hints with five spaces.
     */
    public void fillSublayoutOptions(Deck deck) {
        OptionGroup optionGroup = (OptionGroup) screens.get("Deck Options - SubLayout Top");
        optionGroup.clear();
        optionGroup.addSection((String) null, null);
        optionGroup.addRow(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false,0, null);

        optionGroup.addSection("Layouts to Show", settings.translate("left: options") + "     " + settings.translate("right: toggle"));

        for (Deck currentDeck : (ArrayList<Deck>) currentDeck2.getMergedList()) {
            optionGroup.addRow(1, "SLTop Show", currentDeck.getDisplayName(), "Bool w Right Tap", null, 0, null, null, null, false,0, currentDeck);
        }
        optionGroup.addSection("", null);
        optionGroup.addSimpleRow(2, "SLTop Edit Layouts", "Edit Layouts", "Button", null);
        optionGroup.addSection("", null);
        optionGroup.addSimpleRow(3, "Advanced Layout",  null, "Bool", null);
    }

    /**
     * Deletes a deck and detaches it from the others. Types 0 and 2 unlink the deck, then reset
     * the parent id to 0 on every filtered deck whose getIndex equals the removed deck's
     * getDueCount. Type 3 only unlinks, and other types go straight to deletion. A null deck2
     * means the deck is taken from the top-level decks list; otherwise it comes from deck2's
     * pending list.
     */
    public void removeDeck(Deck deck, Deck deck2) {
        ArrayList list;

        if (deck.getType() == 0 || deck.getType() == 2) {
            deck.unlinkFromOthers(true);

            for (Deck currentDeck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, false)) {
                if (currentDeck.getIndex() == deck.getDueCount()) {
                    currentDeck.setParentId(0);
                }
            }
        } else if (deck.getType() == 3) {
            deck.unlinkFromOthers(true);
        }

        if (deck2 == null) {
            list = decks;
        } else {
            list = deck2.getPendingList();
        }

        // The database row is deleted before the list entry. ArrayList.remove(Object) removes only
        // the first equal element and does nothing if the deck is absent, but renumbering still
        // runs either way.
        deck.deleteFromDatabase();
        list.remove(deck);
        Deck.renumberDecks(list);
    }

    /**
     * Creates the PurchaseManager on the first call and returns that same instance afterwards.
     */
    public PurchaseManager getSettingsStore() {
        if (deckStore == null) {
            deckStore = new PurchaseManager();
        }
        return deckStore;
    }

    /**
     * Creates a CloudStore with argument 1 on first use. getFolderPath relies on it, so
     * application must be set before either method is called.
     */
    public CloudStore getAppStorage() {
        if (deckSession == null) {
            deckSession = new CloudStore(1, application);
        }

        return deckSession;
    }

    /**
     * Creates the backing list on the first call. Later calls return the same list object, so
     * changes made through it persist in deckList.
     */
    public ArrayList getPendingList() {
        if (deckList == null) {
            deckList = new ArrayList();
        }
        return deckList;
    }

    /**
     * Returns "/" when the app storage reports it is available, and otherwise a named subfolder.
     * Both results start and end with a slash, so callers can append a file name directly.
     */
    public String getFolderPath() {
        if (getAppStorage().isAvailable()==true) {
            return "/";
        } else {
            return "/Flashcards Deluxe/";
        }
    }

    /**
     * Drops every cached option screen and rebuilds the global menus. The fill methods look
     * screens up by name with a cast, so they depend on buildGlobalOptionsMenus registering those
     * names again.
     */
    public void reset() {
        screens.clear();
        buildGlobalOptionsMenus();
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Returns hostActivity, which is a different field from the activity used for the permission
     * request in openDatabase.
     */
    public Activity getActivity() {
        return hostActivity;
    }

    /**
     * Runs onAppBackground before crashing with an empty message, so the background handling
     * happens first.
     */
    public void showDbError() {
        onAppBackground();
        settings.crashWithMessage("");
    }

    public Deck getCurrentDeck() {
        return currentDeck2;
    }

    /**
     * Returns pageIndex.
     */
    public int getSomeCount() {
        return pageIndex;
    }

    /**
     * The order matters. saveAll writes the decks inside a transaction on the open database, and
     * the per-class statements are closed before the database they were prepared on. Both the
     * local field and the singleton's copy are set to null, so a second close throws
     * NullPointerException at database.close.
     */
    public void close() {
        saveAll();
        appSettings.saveSettings();
        Deck.closeStatements();
        Category.closeStatements();
        CardThemeGroup.closeStatements();
        CardTheme.closeStatements();
        ThemeGroup.closeStatements();
        AppTheme.closeStatements();
        database.close();
        database = null;
        Database.getInstance().database = null;
        return;
    }

    public Deck getSelectedDeck() {
        return activeDeck;
    }

    /**
     * Works out a summary value for an option across all decks. The value with no deck is the
     * default. Flattened decks are then compared one by one; the flatten argument is 2 when the
     * key is a known deck option key, and 0 otherwise. The first deck that differs makes the
     * method return "Combination" for the Card Theme key and "Multi" for any other key. If every
     * deck matches, or there are no decks, the default is returned. Example: three decks all
     * describing as "Normal" give "Normal", but if one gives "Reversed" the result is "Multi".
     */
    public String getDeckMode(OptionItem optionItem) {
        String defaultValue = describeOption(optionItem, null, null);

        for (Deck deck : (ArrayList<Deck>) Deck.flattenForReview(decks, true, false, true, DeckOptions.isKnownOptionKey(optionItem.getKey()) ? 2 : 0, false)) {
            // A deck of type 7 is described together with its parent card as its origin; every
            // other deck is its own origin.
            Deck originDeck = deck.getType() == 7 ? deck.getParentCard() : deck;
            // When cloudSyncEnabled is on, a deck with a time limit of 5000 or more never counts
            // as differing, even if its description differs.
            boolean timeLimit = cloudSyncEnabled && (deck.getTimeLimit() >= 5000);
            if (!defaultValue.equals(describeOption(optionItem, originDeck, deck)) && !timeLimit) {
                if (optionItem.getKey().equals("Card Theme")) {
                    return "Combination";
                } else {
                    return "Multi";
                }
            }
        }
        return defaultValue;
    }

    public void saveAll() {
        saveDecks(false);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Wraps all deck, card theme group and theme group saves in one transaction on the open
     * database, so they commit together. force is passed on to each deck's saveIfDirty. The
     * allDecks list holds CardThemeGroup objects and cardIds holds ThemeGroup objects, as the
     * casts require.
     */
    public void saveDecks(boolean force) {
        ArrayList deckList;
        SQLiteDatabase db = null;

        db = database;
        db.beginTransaction();
        deckList = Deck.filterCardList(decks, true, true, true);

        for (Deck currentDeck : (ArrayList<Deck>) deckList) {
            currentDeck.saveIfDirty(force);
        }

        for (CardThemeGroup cardThemeGroup : (ArrayList<CardThemeGroup>) allDecks) {
            cardThemeGroup.save();
        }

        for (ThemeGroup themeGroup : (ArrayList<ThemeGroup>) cardIds) {
            themeGroup.save();
        }

        try {
            // The transaction is marked successful only after all three save loops have finished.
            // endTransaction in the finally block then commits it or rolls it back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the public fields to preferences between beginEdit and commitPrefs, so the whole
     * batch is committed at once. Booleans are stored as 1 or 0, and doubles are narrowed to
     * float, which loses precision. Several keys do not match their field names: StandardLeftMeans
     * comes from cardsDone, StandardTapMeans from cardCount, SyncImportDbDate from
     * brightnessLevel, SyncDeletedCodeList from selectedFont and StatSectionVisibleFlags from
     * categoryLimit.
     */
    public void saveSettings() {
        settings.beginEdit();
        settings.putInt2("BasicMenu", basicMenu ? 1 : 0);
        settings.putInt2("StandardLeftMeans", cardsDone);
        settings.putInt2("StandardRightMeans", gestureStdRight);
        settings.putInt2("StandardUpMeans", standardUpMeans);
        settings.putInt2("StandardDownMeans", standardDownMeans);
        settings.putInt2("StandardTapMeans", cardCount);
        settings.putInt2("StandardTapLeftMeans", standardTapLeftMeans);
        settings.putInt2("StandardTapRightMeans", standardTapRightMeans);
        settings.putInt2("StandardTapTopMeans", standardTapTopMeans);
        settings.putInt2("StandardTapBottomMeans", standardTapBottomMeans);
        settings.putInt2("BrowseLeftMeans", browseLeftMeans);
        settings.putInt2("BrowseRightMeans", browseRightMeans);
        settings.putInt2("BrowseUpMeans", browseUpMeans);
        settings.putInt2("BrowseDownMeans", browseDownMeans);
        settings.putInt2("BrowseTapMeans", browseTapMeans);
        settings.putInt2("BrowseTapLeftMeans", browseTapLeftMeans);
        settings.putInt2("BrowseTapRightMeans", browseTapRightMeans);
        settings.putInt2("BrowseTapTopMeans", browseTapTopMeans);
        settings.putInt2("BrowseTapBottomMeans", browseTapBottomMeans);
        settings.putInt2("SwipeSensitivity", swipeSensitivity);
        settings.putInt2("ShowHeader", showHeader);
        settings.putInt2("PictureAboveText", pictureAboveText ? 1 : 0);
        settings.putInt2("LockOrientation", lockOrientation);
        settings.putInt2("MultiSelectCatAction", multiSelectCatAction);
        settings.putStringRaw("RecentUrlDir", recentUrlDir);
        settings.putInt2("EditPicture", editPicture ? 1 : 0);
        settings.putStringRaw("QuizletUser", quizletUser);
        settings.putStringRaw("QuizletSearchCreator", quizletSearchCreator);
        settings.putInt2("QuizletRetrieveOrder", quizletRetrieveOrder);
        settings.putInt2("QuizletSortBy", quizletSortBy);
        settings.putStringRaw("QuizletTokenString", quizletTokenString);
        settings.putInt2("QuizletCanWrite", quizletCanWrite ? 1 : 0);
        settings.putInt2("CramCanWrite", cramCanWrite ? 1 : 0);

        settings.putStringRaw("FEUser", feUser);
        settings.putStringRaw("FETokenString", feTokenString);
        settings.putStringRaw("FERefreshTokenString", feRefreshTokenString);
        settings.putFloat("FETokenExpires", (float) feTokenExpires);

        settings.putStringRaw("GoogleTokenString", googleTokenString);
        settings.putStringRaw("GoogleRefreshTokenString", googleRefreshTokenString);
        settings.putFloat("GoogleTokenExpires", (float) googleTokenExpires);

        settings.putStringRaw("QuizUser", quizUser);
        settings.putStringRaw("QuizUserInfo", quizUserInfo);

        // Keys in the conditional blocks are written only while their flag is on. When it is off,
        // whatever value is already stored for those keys is left unchanged.
        if (jamesEnabled) {
            settings.putStringRaw("JamesUserID", jamesUserId);
            settings.putInt2("JamesUserIDValid", (jamesUserIdValid ? 1 : 0));
            settings.putStringRaw("JamesUserName", jamesUserName);
            settings.putStringRaw("JamesUserToken", jamesUserToken);
        }

        if (cloudSyncEnabled) {
            settings.putInt2("SyncLocation", syncLocation);
            settings.putInt2("CloudSyncOn", cloudSyncOn ? 1 : 0);
            // Only the encrypted form of accountId is stored, with fileBytes as the key, under the
            // CloudSyncToken key.
            settings.putStringRaw("CloudSyncToken", AesCipher.encryptText(accountId, fileBytes));
            settings.putStringRaw("CloudEmail", cloudEmail);
            settings.putInt2("BackupLocation", backupLocation);
        }

        settings.putInt2("RestoreMedia", restoreMedia);

        settings.putFloat("SyncModifiedDate", (float) syncModifiedDate);
        settings.putFloat("SyncImportDbDate", (float) brightnessLevel);
        settings.putStringRaw("SyncDeletedCodeList", selectedFont);
        settings.putInt2("StatDefaultDeckID", statDefaultDeckId);
        settings.putInt2("StatSectionVisibleFlags", categoryLimit);
        settings.putInt2("ZoomFactor", zoomFactor);
        settings.putInt2("KeyboardHeightPercent", keyboardHeightPercent);
        settings.putInt2("MouseAltControl", mouseAltControl ? 1 : 0);
        settings.putInt2("EnableEncryptedExport", enableEncryptedExport ? 1 : 0);
        settings.putInt2("BtCmd_X", btCmdX);

        settings.putInt2("LibraryWarningShown", libraryWarningShown ? 1 : 0);
        settings.putInt2("DownArrowInfoShown", downArrowInfoShown ? 1 : 0);

        settings.putInt2("MoreCardInfoMsgShown", moreCardInfoMsgShown ? 1 : 0);
        settings.putInt2("MoreCardInfo2MsgShown", moreCardInfo2MsgShown ? 1 : 0);

        settings.putInt2("FullScreenMsgShown", fullScreenMsgShown ? 1 : 0);
        settings.putInt2("DeckEditMsgShown", deckEditMsgShown ? 1 : 0);
        settings.putInt2("HideHeaderMsg1Counter", hideHeaderCounter);
        settings.putInt2("HideHeaderMsg2Shown", hideHeaderMsg2Shown ? 1 : 0);
        settings.putInt2("BluetoothMsgShown", bluetoothMsgShown ? 1 : 0);
        // PaidHasUpdate is written only when cloud sync is disabled, which is the opposite of the
        // cloud block above.
        if (cloudSyncEnabled == false) {
            settings.putInt2("PaidHasUpdate", paidHasUpdate ? 1 : 0);
        }
        settings.putInt2("FullScreen", fullScreen ? 1 : 0);

        // Each list is joined into one newline-separated string, so an entry that contains a
        // newline would become two entries.
        settings.putStringRaw("SyncLogList", settings.joinList(syncLogList, "\n"));
        settings.putStringRaw("SysTtsVoiceList", settings.joinList(sysTtsVoiceList, "\n"));


        // Saves the label and row string for each of layouts 1 to 5 of currentCardSet, which must
        // be non-null.
        settings.putStringRaw("Layout1Name", (currentCardSet.getLabel(1)));
        settings.putStringRaw("Layout1Str", currentCardSet.formatRows(1));
        settings.putStringRaw("Layout2Name", (currentCardSet.getLabel(2)));
        settings.putStringRaw("Layout2Str", currentCardSet.formatRows(2));
        settings.putStringRaw("Layout3Name", (currentCardSet.getLabel(3)));
        settings.putStringRaw("Layout3Str", currentCardSet.formatRows(3));
        settings.putStringRaw("Layout4Name", (currentCardSet.getLabel(4)));
        settings.putStringRaw("Layout4Str", currentCardSet.formatRows(4));
        settings.putStringRaw("Layout5Name", (currentCardSet.getLabel(5)));
        settings.putStringRaw("Layout5Str", currentCardSet.formatRows(5));

        // Builds a record of today's new and review counts, using only the day of the month from
        // the default calendar.
        int nowDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        ArrayList<String> keepList = new ArrayList<String>();
        ArrayList newCountList = new ArrayList();
        ArrayList reviewCountList = new ArrayList();

        // Only decks whose options mode is 2 or 3 and whose new or review count is nonzero are
        // included. The three lists stay aligned by position.
        for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, true)) {
            if (deck.getOptions().getMode() == 2 || deck.getOptions().getMode() == 3) {
                if ((deck.getNewCount() != 0) || (deck.getReviewCount() != 0)) {
                    keepList.add(deck.getDueCount() + "");
                    newCountList.add(deck.getNewCount() + "");
                    reviewCountList.add(deck.getReviewCount() + "");
                }
            }
        }

        // The format is day|ids|new|review, and each list is comma-joined. Example: on day 14, two
        // decks with getDueCount 5 and 9, new counts 3 and 0, and review counts 2 and 7 give
        // "14|5,9|3,0|2,7".
        settings.putStringRaw("TodaysNewAndReviewCount", String.format(Locale.US, "%s|%s|%s|%s", nowDay + "", settings.joinList(keepList, ","), settings.joinList(newCountList, ","), settings.joinList(reviewCountList, ",")));
        settings.commitPrefs();
    }

    public DecksActivity getDecksActivity() {
        return decksActivity;
    }

}
