/*
 * Handles taps on the app's option menus. handleMenuItem compares the tapped item's key with fixed
 * strings, then opens another screen, shows an alert, changes the current deck or its cards, or
 * starts an outside intent. Most screen changes take two steps: settings.setExtraArgs stores the
 * arguments, then settings.openActivity starts the target class. ScreenActivity usually gets an
 * OptionGroup from the shared screens map, which is often rebuilt in place first. Fields such as
 * currentDeck2, activeDeck, cardStoreA, statsFilter, pushBackDays and the clear arrays carry state
 * between taps, so some keys rely on an earlier key having set them.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import app.deck.Card;
import app.deck.Category;
import app.deck.CloudStore;
import deck.Deck;
import app.deck.DeckImporter;
import app.deck.DeckSyncController;
import app.deck.GlobalOptions;
import app.deck.ImportExporter;
import app.deck.LibraryController;
import app.deck.PurchaseManager;
import app.deck.SyncManager;
import app.dictionary.PinyinHelper;
import app.model.PrefsStore;

import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.DialogListener;

import com.elrarix.flashcards.activity.CardLayoutActivity;
import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.LayoutSubEditActivity;
import com.elrarix.flashcards.activity.MultiDeckIOActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.activity.ThemeAppActivity;
import com.elrarix.flashcards.activity.ThemeCardActivity;
import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.FEActivity;
import com.elrarix.flashcards.activity2.GenericActivity;
import com.elrarix.flashcards.activity2.QuizletActivity;
import com.elrarix.flashcards.activity2.StudyButtonActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.cardlink.CardLinkActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.tocfl.TocflActivity;
import com.elrarix.flashcards.features.translate.TranslateActivity;
import com.elrarix.flashcards.features.tts.TtsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import table.MenuSection;
import table.OptionGroup;
import table.OptionItem;

public class AppSettings {
    DecksActivity decksActivity;
    public boolean languageVisible;
    public boolean encryptResponses;
    private Deck currentDeck;
    public String languageCode;
    public boolean premiumPaid;
    public boolean altGoalMode;
    private byte[] fileBytes;
    public boolean clientMode;
    public boolean customLite;
    /**
     * Deck whose category settings the "Cards to Study" screens edit: activeDeck when currentDeck2
     * is synced, otherwise currentDeck2; "Select Cat to Study N" reads it again, so that key needs
     * "Cards to Study" to have run first.
     */
    public Deck cardStoreA;
    public double lastExportTime;
    /**
     * Set from getActiveDeck() by "Cards to Study"; it is passed to setCategoryExclusions, gives
     * the screen title, and decides "Range of Cards Main" through its isRangeOn option.
     */
    public Deck statsFilter;
    private DeckSyncController deckIo;
    public boolean dueCheckDone;
    public boolean tapToScrollOn;
    private PurchaseManager deckStore;
    public boolean undoButtonOn;
    public boolean enableSound;
    public boolean isKindle;
    private SyncManager deckSettings;
    public String quizletUser;
    private CloudStore deckSession;
    /**
     * When true, "Clear Statistics" calls setDirty(false) on every visible card of the target
     * decks; in altGoalMode it is set back to false after a clear that changed something.
     */
    private boolean clearFlag;
    public boolean streamingOn;
    private ImportExporter settingsStore;
    /**
     * Number of days "Push Back Due Dates" adds to due times. The "Push Back Due Menu" key turns 0
     * into 1 before the screen opens; the apply step rejects only 0 and does not check the sign.
     */
    private float pushBackDays;
    private Alarm alarm;
    public String quizUser;
    public double googleTokenExpires;
    private LibraryController flagStore;
    public String quizUserInfo;
    private int lightConfig;
    private boolean redirectAlert;
    public String googleRefreshTokenString;
    private double lastClickTime;
    private volatile boolean loading;
    private volatile String cachedUserName;
    public boolean deckEditMsgShown;
    public String dropboxRefreshTokenString;
    private ScreenActivity screen;
    public String onedriveRefreshTokenString;
    /**
     * Reused list of font choices; "Font Name 1-5" clears and refills it each time, so entries
     * from an earlier visit never pile up.
     */
    private ArrayList cardList;
    /**
     * Sync target chosen in the menus: 1 after "Sync Location - App Server", 2 after "Sync
     * Location - Dropbox", 0 after "Sync Change Location"; the "Cloud Sync" key routes on it.
     */
    public int syncLocation;
    public boolean cloudSyncOn;
    public boolean premiumRequestPending;
    /**
     * Set to 1, 2 or 3 after an empty deck, a combo deck or a folder is created, just before
     * control goes back to the decks activity.
     */
    private int pageIndex;
    public String accountId;
    public String feedbackComment;
    private AppHelper settings;
    public HashMap extraData;
    public Typeface fontTypeface;
    private Application application;
    public boolean basicMenu;
    public int cardCount;
    public boolean bluetoothMsgShown;
    private boolean dbCopied;
    public boolean moreCardInfoMsgShown;
    private Activity activity;
    public boolean downArrowInfoShown;
    private String dataDir;
    public int standardTapLeftMeans;
    public double brightnessLevel;
    private String dbLocation;
    public int standardTapRightMeans;
    public double sessionMinutes;
    private String appName;
    public int standardTapTopMeans;
    public boolean highScoreReset;
    private boolean loaded;
    public int standardTapBottomMeans;
    public boolean quizExited;
    private boolean debugMode;
    public int browseTapMeans;
    public int animateCards;
    public boolean applyToAllDecks;
    private int processType;
    public int browseLeftMeans;
    public String guidedDeckUrl;
    private int sdkVersion;
    public boolean tooltipsShown;
    public int browseRightMeans;
    public int backupLocation;
    /**
     * Screen definitions keyed by screen name. Lookups cast the value to OptionGroup and use it at
     * once, so every key named in this method must be present.
     */
    private HashMap screens;
    public boolean videosShown;
    public int swipeSensitivity;
    /**
     * Handler passed with nearly every OptionGroup, so the ScreenActivity that opens can react to
     * edits.
     */
    private ActionHandler colorSettings;
    /**
     * Receives the confirm result of the "Reset All ..." prompts and the "Set Defaults?" prompts.
     */
    private DialogListener resetListener;
    public int categoryLimit;
    public ArrayList entries;
    public int standardUpMeans;
    public boolean isTocfl;
    private SQLiteDatabase database;
    public boolean cloudIdColumnExists;
    private ArrayList decks;
    public int standardDownMeans;
    public boolean iapSetupComplete;
    public boolean supportMsgShown;
    public PrefsStore cardStats;
    public int browseUpMeans;
    public boolean mouseAltControl;
    private GlobalOptions appSettings;
    public int browseDownMeans;
    /**
     * Activity used for the store and privacy-policy view intents and closed by "Quiz Exit"; it is
     * separate from the activity argument of handleMenuItem.
     */
    private Activity hostActivity;
    public boolean noMainRefresh;
    public boolean isChineseApp;
    public DecksActivity decksActivity2;
    /**
     * Deck the deck menus act on. Most branches use it without a null check; only the two "Clear
     * Statistics" keys test it for null.
     */
    private Deck currentDeck2;
    public boolean allowCustomChoices;
    public boolean singleCategoryMode;
    /**
     * Deck taken from a menu item's tag by "SLTop Show" and "ComboType2 Options"; "Card Layout"
     * and "Cards to Study" then act on it.
     */
    private Deck activeDeck;
    public boolean joystickEnabled;
    public boolean importEnabled;
    /**
     * One slot for each of the four statistics indices; slot i set means "Clear Statistics" zeroes
     * every progress counter at index i on each card and resets the deck stats for i.
     */
    private boolean[] clearProgress = new boolean[4];
    /**
     * Slot i set means "Clear Statistics" clears each card's flag at index i through
     * setFlagAt(false, i).
     */
    private boolean[] clearExcludeFlags = new boolean[4];

    /**
     * Main dispatcher. The key decides the branch in a long if/else chain; a second chain follows
     * it and is always tested as well. Branches that need input check it and return early after an
     * alert.
     */
    public void handleMenuItem(final OptionItem menuItem, final ScreenActivity activity) {
        // The key is compared only with equals or startsWith on string literals, so a null key
        // throws before any branch runs.
        String optionHandler = menuItem.getKey();
        if (optionHandler.equals("Support / Feedback")) {
            // Address and subject are URI-encoded so that spaces and punctuation in the translated
            // subject survive inside the mailto query string.
            String emailUrl = Uri.encode("support@app.example");
            String emailSubject = Uri.encode("Flashcards Deluxe - " + settings.translate("Support / Feedback"));
            String url = "mailto:" + emailUrl + "?subject=" + emailSubject;
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            emailIntent.setData(Uri.parse(url));
            Intent finalEmailIntent = emailIntent;
            // Chinese-app and encryptResponses builds swap in a new intent with their own
            // recipient and subject; the intent built above is used only when neither flag is set.
            if (isChineseApp) {
                finalEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@partner.example", null));
                finalEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "\u00e0i Chinese - " + settings.translate("Support / Feedback"));
            }
            else if (encryptResponses) {
                finalEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@client.example", null));
                finalEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Question about Helping Clients Succeed App");
            }
            // Wrapping the intent in a chooser lets the user pick the mail app; when no app can
            // take it, ActivityNotFoundException becomes a plain alert instead of a crash.
            try {
                activity.startActivity(Intent.createChooser(finalEmailIntent, "Send mail..."));
            }
            catch (ActivityNotFoundException activityNotFoundException) {
                settings.showAlert(null, "There are no email clients installed.", 1, null);
            }
        }
        else if (optionHandler.equals("Training Videos")) {
            settings.openActivityWithArgs(activity, GenericActivity.class, "Videos");
        }
        else if (optionHandler.equals("Rate in Play Store")) {
            String rate_url = settings.marketUrl();
            // marketUrl may return null, and then the tap does nothing.
            if (rate_url == null) {
                return;
            }
            Intent _i1 = new Intent(Intent.ACTION_VIEW);
            _i1.setData(Uri.parse(rate_url));
            hostActivity.startActivity(_i1);
        }
        else if (optionHandler.equals("Privacy Policy")) {
            Intent _i2 = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/Flashcards/PrivacyPolicy.aspx"));
            hostActivity.startActivity(_i2);
        }
        else if (optionHandler.equals("Mail PDF Files")) {
            // The zip asset is first copied into the Temp folder under the data directory, because
            // only a real file can be shared as an attachment.
            String zipFile = getBasePath() + "Temp/StudyPsych_FlashCards.zip";
            settings.copyFileOrAsset("StudyPsych_FlashCards.zip", zipFile, true);
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("application/zip");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ExamPrep PDFs");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Attached are your ExamPrep PDF files.");
            Uri uri;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(application, settings.getPackageId() + ".provider", new File(zipFile));
            }
            else {
                uri = Uri.fromFile(new File(zipFile));
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            try {
                activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
            catch (android.content.ActivityNotFoundException activityNotFoundException) {
                settings.showAlert(null, "There are no email clients installed.", 1, null);
            }
        }
        else if (optionHandler.equals("Guide Me")) {
            OptionGroup optionGroup1 = (OptionGroup) screens.get("Guide Me");
            settings.setExtraArgs(optionGroup1, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Quizlet Info")) {
            // Without the "UnlockQuizlet" preference the user sees the info screen; once it is
            // stored, the Quizlet activity opens directly with argument 1.
            if (settings.getPrefString("UnlockQuizlet") == null) {
                OptionGroup optionGroup2 = (OptionGroup) screens.get("Quizlet Info");
                settings.setExtraArgs(optionGroup2, colorSettings);
                settings.openActivity(activity, ScreenActivity.class);
            }
            else {
                settings.openActivityWithArgs(activity, QuizletActivity.class, 1);
            }
        }
        else if (optionHandler.equals("Quizlet Library")) {
            settings.setExtraArgs(0);
            settings.openActivity(activity, QuizletActivity.class);
        }
        else if (optionHandler.equals("Cram")) {
            settings.setExtraArgs(0);
            settings.openActivity(activity, FEActivity.class);
        }
        else if (optionHandler.equals("Shared Library")) {
            settings.openActivityWithArgs(activity, LibraryActivity.class, "Main");
        }
        else if (optionHandler.equals("Paid Decks")) {
            // No action.
        }
        else if (optionHandler.equals("Add Private Deck Menu")) {
            getRandom();
            OptionGroup optionGroup3 = (OptionGroup) screens.get("Add Private Deck");
            settings.setExtraArgs(optionGroup3, getRandom().getNavCallback());
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Add Empty Deck")) {
            // Cap that applies only when both importEnabled and customLite are true. Decks whose
            // getLabel2 equals "customlite" are counted; for example, two such decks already
            // present means a third is refused with an alert.
            if (importEnabled) {
                if (customLite) {
                    Integer n = 0;
                    for (final Deck deck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, false)) {
                        if (deck.getLabel2().equals("customlite")) {
                            n += 1;
                        }
                    }
                    if (n >= 2) {
                        settings.showAlert(null, "Only 2 extra decks can be added in the lite version.", 1, null);
                        return;
                    }
                }
            }
            // A null display name stops creation; the name is read from currentDeck2, which holds
            // what the user typed on the add screen.
            if (currentDeck2.getDisplayName() == null) {
                settings.showAlert(null, "Please enter a deck name.", 1, null);
                return;
            }
            // The new deck becomes the main deck, then control returns to decksActivity: it is
            // marked current and paused, and this activity finishes, so the list shows the new
            // entry.
            final Deck d = createDeck(currentDeck2.getDisplayName(), currentDeck);
            setMainDeck(d);
            pageIndex = 1;
            settings.setCurrentActivity(decksActivity);
            settings.setPaused(true);
            activity.finish();
        }
        else if (optionHandler.equals("Dropbox")) {
            settings.setExtraArgs("Dropbox Add", null);
            settings.openActivity(activity, MultiDeckIOActivity.class);
        }
        else if (optionHandler.equals("Google Drive")) {
            if (isKindle) {
                settings.showAlert(null,
                        "Google Drive is not supported on Kindle Devices.\n\nI'm sorry for the inconvenience.\nSam",
                        1, null);
                return;
            }
            settings.setExtraArgs("Google Add", null);
            settings.openActivity(activity, MultiDeckIOActivity.class);
        }
        else if (optionHandler.equals("OneDrive")) {
            settings.setExtraArgs("OneDrive Add", null);
            settings.openActivity(activity, MultiDeckIOActivity.class);
        }
        else if (optionHandler.equals("Local Storage")) {
            settings.setExtraArgs("Local Add", null);
            settings.openActivity(activity, MultiDeckIOActivity.class);
        }
        else if (optionHandler.equals("Update Cards")) {
            String err = null;
            // Update needs a deck code. A code that contains "." but neither ":" nor "/" is
            // refused; for example "deck.txt" is refused, while a code with no dot, or one with
            // ":" or "/", reaches startUpdate.
            if (this.currentDeck2.getLabel2() == null) {
                err = "Please enter a deck code.";
            }
            else if (this.currentDeck2.getLabel2().contains(".") && !this.currentDeck2.getLabel2().contains(":")
                    && !this.currentDeck2.getLabel2().contains("/")) {
                err = "To update this deck, add deck again using the same method as originally used.";
            }
            if (err != null) {
                settings.showAlert(null, err, 1, null);
                return;
            }
            getRandom().startUpdate(activity);
        }
        else if (optionHandler.equals("Export Deck Menu")) {
            // Decks for which isAutoPlay is true are treated as protected and never reach the
            // export screen.
            if (this.currentDeck2.isAutoPlay()) {
                settings.showAlert(null, "This deck is protected and cannot be exported.", 1, null);
                return;
            }
            getRandom().openMainExport(activity);
        }
        else if (optionHandler.equals("Edit Folder")) {
            // No action.
        }
        else if (optionHandler.equals("Edit Cards")) {
            settings.setExtraArgs(null, currentDeck2, 0, null, null, false);
            settings.openActivity(activity, CardListActivity.class);
        }
        else if (optionHandler.equals("Create Combo Deck")) {
            if (currentDeck2.getDisplayName() == null) {
                settings.showAlert(null, "Please enter a deck name.", 1, null);
                return;
            }
            Deck d = createComboDeck(currentDeck2.getDisplayName(), currentDeck2.isSynced(), currentDeck);
            setMainDeck(d);
            pageIndex = 2;
            settings.setCurrentActivity(decksActivity);
            settings.setPaused(true);
            activity.finish();
        }
        else if (optionHandler.equals("Create Folder")) {
            if (currentDeck2.getDisplayName() == null) {
                settings.showAlert(null, "Please enter a folder name.", 1, null);
                return;
            }
            Deck d = createCategory(currentDeck2.getDisplayName());
            setMainDeck(d);
            pageIndex = 3;
            settings.setCurrentActivity(decksActivity);
            settings.setPaused(true);
            activity.finish();
        }
        else if (optionHandler.equals("Clear Statistics Menu")) {
            // The screen key depends on the deck's highest category; with no current deck the
            // level stays 1. For example, a highest category of 2 opens "Clear Statistics Menu 2",
            // while altGoalMode always opens the fixed GTown variant.
            int level = 1;
            if (currentDeck2 != null) {
                level = currentDeck2.getHighestCategory();
            }
            OptionGroup optionGroup4 = null;
            if (altGoalMode) {
                optionGroup4 = (OptionGroup) screens.get("Clear Statistics Menu 1 GTown");
            }
            else {
                optionGroup4 = (OptionGroup) screens.get("Clear Statistics Menu " + level);
            }
            this.settings.setExtraArgs(optionGroup4, colorSettings);
            this.settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Clear Statistics")) {
            ArrayList<Deck> newDecks = new ArrayList();
            // Target decks: every flattened deck in clientMode, or in altGoalMode when no deck is
            // selected; otherwise the members of a type 3 deck or just the current deck, so this
            // last path needs currentDeck2 to be non-null.
            if (this.clientMode || (this.altGoalMode && this.currentDeck2 == null)) {
                for (Deck d : (ArrayList<Deck>) Deck.flattenForReview(decks, true, false, false, 0, false)) {
                    newDecks.add(d);
                }
            }
            else {
                if (currentDeck2.getType() == 3) {
                    newDecks.addAll(currentDeck2.getNewCards());
                }
                else {
                    newDecks.add(currentDeck2);
                }
            }
            // changed becomes true only when a target deck has at least one visible card and at
            // least one option is set; it alone decides between saving and the "No option was
            // selected" alert.
            boolean changed = false;
            for (Deck d : newDecks) {
                // Study state is reset on each target deck before its cards are touched.
                d.resetStudyState();
                for (Card card : (ArrayList<Card>) d.getVisibleCards()) {
                    // i runs over the four statistics indices, matching the length of
                    // clearExcludeFlags and clearProgress.
                    for (int i = 0; i < 4; i++) {
                        if (clearExcludeFlags[i]) {
                            card.setFlagAt(false, i);
                            changed = true;
                        }
                        // Clearing progress at index i zeroes every per-index counter, from review
                        // count and lapses to interval, ease and stage, so the card looks
                        // unstudied for that index.
                        if (clearProgress[i]) {
                            card.setCountAt(0, i);
                            card.setLapseAt(0, i);
                            card.setLastReviewAt(0.0, i);
                            card.setIntervalAt(0, i);
                            card.setLapseCount(0, i);
                            card.setRating(0, i);
                            card.setStageAt(0, i);
                            card.setEaseAt(0.0, i);
                            card.setCardType(0, i);
                            changed = true;
                        }
                    }
                    if (clearFlag) {
                        card.setDirty(false);
                        changed = true;
                    }
                }
                // Deck-level stats are reset only for the indices whose progress was cleared,
                // keeping them in step with the per-card counters.
                for (int i2 = 0; i2 < 4; i2++) {
                    if (clearProgress[i2]) {
                        d.getStats().reset(i2);
                    }
                }
            }
            if (!changed) {
                settings.showAlert(null, "No option was selected.", 1, null);
            }
            else {
                // Data is saved only when something changed.
                saveAll();
                // In altGoalMode only slot 0 and clearFlag are reset after a clear, and the screen
                // reloads so its toggles show the cleared state; the other slots keep their
                // values.
                if (altGoalMode) {
                    clearProgress[0] = false;
                    clearExcludeFlags[0] = false;
                    clearFlag = false;
                    activity.reload();
                }
                settings.showAlert(null, "Done.", 1, null);
            }
        }
        else if (optionHandler.equals("Edit Deck - Advanced")) {
            OptionGroup optionGroup5 = null;
            // Type 0 decks get the private advanced screen, all others the public one; the
            // push-back row is enabled only for order mode 3.
            if (currentDeck2.getType() == 0) {
                optionGroup5 = (OptionGroup) screens.get("Edit Deck - Adv - Private");
            }
            else {
                optionGroup5 = (OptionGroup) screens.get("Edit Deck - Adv - Public");
            }
            optionGroup5.findItem("Push Back Due Menu").setDisabled(currentDeck2.getOptions().getOrderMode() != 3);
            settings.setExtraArgs(optionGroup5, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Push Back Due Menu")) {
            OptionGroup optionGroup6 = (OptionGroup) screens.get("Push Back Due Dates");
            // Section 2 of the shared screen is emptied and refilled on every visit, so the deck
            // rows match the current list of mode-3 decks.
            optionGroup6.clearSection(2);
            for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, true)) {
                if ((deck.getOptions().getOrderMode() == 3)) {
                    // Only the current deck gets setNeedsSync(true); every other mode-3 deck is
                    // set to false here.
                    deck.setNeedsSync(deck == currentDeck2);
                    String deckName = deck.getDisplayName();
                    // Each row is a Bool toggle tagged with its deck.
                    optionGroup6.addItem(2, "Push Back Deck", deckName, "Bool", null, 0, null, null, null, false, 0, deck);
                }
            }
            if (pushBackDays == 0) {
                pushBackDays = 1;
            }
            settings.setExtraArgs(optionGroup6, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Push Back Due Dates")) {
            if (pushBackDays == 0) {
                settings.showAlert(null, "Please enter a non-zero number of days.", 1, null);
                return;
            }
            // This local list shadows the decks field; the field is the source and the local copy
            // is reused below for resetStudyTime.
            ArrayList<Deck> decks = Deck.filterCardList(this.decks, true, false, true);
            for (Deck deck : decks) {
                // Only decks in order mode 3 that are flagged are pushed back.
                if ((deck.getOptions().getOrderMode() == 3) && deck.isFlagged()) {
                    deck.resetStudyState();
                    deck.refreshStudyList();
                    for (Deck deck2 : (ArrayList<Deck>) deck.getStudyList()) {
                        deck.refreshCards(deck2, true);
                        int order = deck2.getOptions().getStatIndex(deck);
                        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
                            // The flag at the statistics index marks a card as handled, so a card
                            // that appears through more than one study-list entry is moved only
                            // once per run.
                            if (card.getReady() && !card.getFlags()[order]) {
                                card.getFlags()[order] = true;
                                // Only cards with reps at that index are moved. The shift is days
                                // × 86400; for example, pushBackDays 2 adds 172800 to the card's
                                // due time at that index.
                                if (card.getRepsAt(order) != 0) {
                                    card.setEaseAt(card.getDueTime(order) + pushBackDays * 60.0F * 60.0F * 24.0F,
                                            order);
                                }
                            }
                        }
                    }
                }
            }
            // Study time is reset on every filtered deck, not only on the decks that were pushed
            // back.
            for (Deck deck : decks) {
                deck.resetStudyTime();
            }
            // Changes are saved before "Done." is shown.
            saveAll();
            settings.showAlert(null, "Done.", 1, null);
        }
        else if (optionHandler.equals("TTS")) {
            settings.openActivityWithArgs(activity, TtsActivity.class, "Main", currentDeck2, 0, null);
        }
        else if (optionHandler.equals("Card Order Options")) {
            String prefix;
            // Order mode 2 opens "Goal - Deck"; any other mode opens "Spaced Repetition - Deck".
            if (currentDeck2.getOptions().getOrderMode() == 2) {
                prefix = "Goal";
            }
            else {
                prefix = "Spaced Repetition";
            }
            OptionGroup optionGroup7 = (OptionGroup) screens.get(prefix + " - Deck");
            // For isTocfl builds in order mode 3, the spaced repetition options are filled before
            // the screen opens.
            if (isTocfl && (currentDeck2.getOptions().getOrderMode() == 3)) {
                fillSpacedRepetitionOptions();
            }
            settings.setExtraArgs(optionGroup7, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Card Layout")) {
            // With no activeDeck the layout editor works on currentDeck2. A synced current deck
            // edits activeDeck's layout directly; otherwise the "Layout FB3" screen opens, titled
            // with activeDeck's name.
            if (this.activeDeck == null) {
                settings.setExtraArgs(this.currentDeck2);
                settings.openActivity(activity, CardLayoutActivity.class);
            }
            else {
                if (this.currentDeck2.isSynced()) {
                    settings.setExtraArgs(this.activeDeck);
                    settings.openActivity(activity, CardLayoutActivity.class);
                }
                else {
                    CardLayoutActivity cardLayoutActivity = new CardLayoutActivity();
                    // A CardLayoutActivity is created here only to build the cell listener; it is
                    // never started.
                    ActionHandler cellHandler = cardLayoutActivity.createCellListener(this.activeDeck);
                    OptionGroup optionGroup2 = (OptionGroup) screens.get("Layout FB3");
                    optionGroup2.setTitle(this.activeDeck.getDisplayName());
                    settings.setExtraArgs(optionGroup2, cellHandler);
                    settings.openActivity(activity, ScreenActivity.class);
                }
            }
        }
        else if (optionHandler.equals("Font Name 1-5")) {
            if (this.cardList == null) {
                this.cardList = new ArrayList();
            }
            this.cardList.clear();
            // Only files in the Fonts folder whose extension is ttf or otf, in any case, are
            // listed; for example "Serif.TTF" becomes "* Serif.TTF", and "a.woff" is skipped.
            final ArrayList fileList = this.settings.listFileNames(this.dataDir + "Fonts/");
            for (Object file : fileList) {
                if (!this.settings.fileExtension((String) file).toLowerCase().equals("ttf")
                        && !this.settings.fileExtension((String) file).toLowerCase().equals("otf")) {
                    continue;
                }
                this.cardList.add("* " + (String) file);
            }
            OptionGroup optionGroup4 = (OptionGroup) screens.get("Font Name 1-5");
            this.settings.setExtraArgs(optionGroup4, colorSettings);
            this.settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Download Font Open")) {
            startWelcomeTask(activity);
        }
        else if (optionHandler.equals("Download Font")) {
            startBackgroundTask((String) menuItem.getTag(), activity);
        }
        else if (optionHandler.equals("Card Links")) {
            settings.setExtraArgs(this.currentDeck2);
            settings.openActivity(activity, CardLinkActivity.class);
        }
        else if (optionHandler.equals("Play Count - All Sides")) {
            OptionGroup optionGroup5 = (OptionGroup) screens.get("Play Count - All Sides");
            optionGroup5.clearSection(0);
            // Sides 0 to 4 are scanned, and only sides with a sound path get a row; the id is
            // 1-based, so side index 1 gives "Play Count 2".
            for (int i = 0; i < 5; i++) {
                String file = this.currentDeck2.getSoundPath(i);
                if (file != null) {
                    String id = "Play Count " + (i + 1);
                    optionGroup5.addItem(0, id, file, "Value 1", "Edit Current Deck", 5,
                            "Play sound X times\nValid values: 1 to 100.  Default = 1" + " || " + "Play Count Footer",
                            null, null, false, 0, null);
                }
            }
            settings.setExtraArgs(optionGroup5, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Play Delay - All Sides")) {
            OptionGroup optionGroup6 = (OptionGroup) screens.get("Play Delay - All Sides");
            optionGroup6.clearSection(0);
            // Same per-side rebuild as the play-count screen, with ids "Play Delay N".
            for (int i = 0; i < 5; i++) {
                String file = this.currentDeck2.getSoundPath(i);
                if (file != null) {
                    String id = "Play Delay " + (i + 1);
                    optionGroup6.addItem(0, id, file, "Value 1", "Edit Current Deck", 5,
                            "Delay X seconds between repeats\nValid values: 0 to 100.  Default = 0" + " || "
                                    + "Repeat Delay Footer",
                            null, null, false, 0, null);
                }
            }
            settings.setExtraArgs(optionGroup6, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Volume - All Sides")) {
            OptionGroup optionGroup7 = (OptionGroup) screens.get("Volume - All Sides");
            optionGroup7.clearSection(0);
            // Same per-side rebuild again, with ids "Volume N".
            for (int i = 0; i < 5; i++) {
                String file = this.currentDeck2.getSoundPath(i);
                if (file != null) {
                    String id = "Volume " + (i + 1);
                    optionGroup7.addItem(0, id, file, "Value 1", "Edit Current Deck", 5,
                            "Valid values: 0 to 100.  Default = 100" + " || " + "Volume Footer", null, null, false, 0,
                            null);
                }
            }
            settings.setExtraArgs(optionGroup7, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Card Theme")) {
            // When the deck mode for "Card Theme" is "Combination", a list screen opens; any other
            // mode opens the card theme editor.
            String str = this.getDeckMode(OptionItem.forKey("Card Theme"));
            if (str.equals("Combination")) {
                String listType = "List All Deck";
                OptionItem optionGroup9 = new OptionItem("Card Theme", null, "Value 1", listType, null, null);
                settings.setExtraArgs(optionGroup9, 3, null, null, colorSettings);
                settings.openActivity(activity, ScreenActivity.class);
            }
            else {
                settings.setExtraArgs(null, Boolean.TRUE, Boolean.TRUE);
                settings.openActivity(activity, ThemeCardActivity.class);
            }
        }
        else if (optionHandler.equals("App Theme")) {
            settings.openActivity(activity, ThemeAppActivity.class);
        }
        else if (optionHandler.equals("Cloud Sync")) {
            // Routing: location 1 with an account id opens the logged-in cloud screen; location 2
            // opens "Sync w Loc"; everything else, including location 1 without an account, opens
            // the location picker.
            if (this.syncLocation == 1 && this.accountId != null) {
                settings.openActivityWithArgs(activity, Cloud2Activity.class, "MainLoggedIn");
            }
            else {
                if (this.syncLocation == 2) {
                    settings.openActivityWithArgs(activity, ScreenActivity.class, this.screens.get("Sync w Loc"),
                            colorSettings);
                }
                else {
                    settings.openActivityWithArgs(activity, ScreenActivity.class, this.screens.get("Sync Select Location"),
                            colorSettings);
                }
            }
        }
        else if (optionHandler.equals("Tocfl Sync")) {
            if (this.accountId == null) {
                settings.openActivityWithArgs(activity, TocflActivity.class, "MainLoggedOut");
            }
            else {
                settings.openActivityWithArgs(activity, TocflActivity.class, "MainLoggedIn");
            }
        }
        else if (optionHandler.equals("Tone Colors")) {
            settings.openActivityWithArgs(activity, ScreenActivity.class, this.screens.get("Tone Colors"), colorSettings);
        }
        else if (optionHandler.equals("Sync Setup")) {
            getSyncHelper().showSetup(activity);
        }
        else if (optionHandler.equals("Sync Now")) {
            // Sync must be enabled in the deck database; the callback hands the finished sync to
            // handleSyncResult.
            if (getDeckDatabase().isSyncEnabled() == false) {
                settings.showAlert(null, "Sync is not active.", 1, null);
                return;
            }
            Callback syncDone = new Callback() {
                @Override
                public void onResult(Object arg1, Object arg2) {
                    AppSettings.this.handleSyncResult();
                }
            };
            getSyncManager().startSync(false, false, false, syncDone);
        }
        else if (optionHandler.equals("Sync Location - App Server") || optionHandler.equals("Sync Location - Dropbox")) {
            // Choosing one location turns off the other one's switch: App Server disables deck
            // database sync, and Dropbox sets cloudSyncOn to false. The choice is saved before the
            // next screen opens.
            this.syncLocation = optionHandler.equals("Sync Location - App Server") ? 1 : 2;
            if (this.syncLocation == 1) {
                getDeckDatabase().setSyncEnabled(false);
            }
            else {
                this.cloudSyncOn = false;
            }
            saveSettings();
            if (this.syncLocation == 1) {
                String userSetup = this.accountId == null ? "MainLoggedOut" : "MainLoggedIn";
                settings.openActivityWithArgs(activity, Cloud2Activity.class, userSetup);
            }
            else {
                settings.openActivityWithArgs(activity, ScreenActivity.class, screens.get("Sync w Loc"),
                        colorSettings);
            }
        }
        else if (optionHandler.equals("Sync Change Location")) {
            // Both sync switches are turned off and the location goes back to 0, then saved,
            // before any new choice is made.
            this.syncLocation = 0;
            getDeckDatabase().setSyncEnabled(false);
            this.cloudSyncOn = false;
            saveSettings();
            // The location picker is not opened here. The callback is stored in
            // settings.pendingCallback, ScreenActivity.globalInstance is made current, and this
            // activity finishes; the callback opens the picker on getActivity() when settings runs
            // it.
            final Callback callback = new Callback() {
                @Override
                public void onResult(Object arg1, Object arg2) {
                    settings.openActivityWithArgs(getActivity(), ScreenActivity.class, screens.get("Sync Select Location"),
                            colorSettings);
                }
            };
            settings.setPaused(true);
            settings.setCurrentActivity(ScreenActivity.globalInstance);
            settings.pendingCallback = callback;
            activity.finish();
        }
        else if (optionHandler.equals("Notifications")) {
            OptionGroup optionGroup15 = (OptionGroup) screens.get("Notifications");
            optionGroup15.clearSection(2);
            // Only decks in order mode 3 get a notification toggle, and each row is tagged with
            // its deck.
            for (Deck d : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, true)) {
                if ((d.getOptions().getOrderMode() == 3)) {
                    String deckName = d.getDisplayName();
                    optionGroup15.addItem(2, "Notify Deck On/Off", deckName, "Bool", null, 0, null, null, null, false, 0, d);
                }
            }
            MenuSection m = (MenuSection) optionGroup15.getSections().get(2);
            // With no mode-3 decks the header is empty and the footer explains why; otherwise the
            // header is shown and the footer removed.
            m.setHeader(m.getItems().size() == 0 ? "" : "Decks to include");
            m.setFooter(m.getItems().size() == 0 ? "Only spaced repetition decks can create notifications." : null);
            settings.setExtraArgs(optionGroup15, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("App Language")) {
            settings.setExtraArgs("Main", null);
            settings.openActivity(activity, TranslateActivity.class);
        }
        else if (optionHandler.equals("Cards to Study")) {
            // The deck whose settings are edited and the deck that supplies titles and filters can
            // differ when the current deck is synced.
            this.cardStoreA = currentDeck2.isSynced() ? activeDeck : currentDeck2;
            this.statsFilter = this.getActiveDeck();
            OptionGroup optionGroup23 = null;
            // A null options object counts as not known-only.
            if ((this.cardStoreA.getOptions() != null) ? this.cardStoreA.getOptions().isKnownOnly() : false) {
                optionGroup23 = (OptionGroup) screens.get("Cards to Study Known");
            }
            else {
                this.cardStoreA.setCategoryExclusions(this.statsFilter);
                optionGroup23 = (OptionGroup) screens.get("Cards to Study Main");
                optionGroup23.setTitle(this.statsFilter.getDisplayName());

                OptionItem recentOpt = ((MenuSection) optionGroup23.getSections().get(0))
                        .getItem("Other Streak Interval");
                if (recentOpt != null) {
                    // "Other Streak Interval" is shown only when statsFilter has type 7.
                    recentOpt.setHidden((this.statsFilter.getType() != 7));
                }
                ((MenuSection) optionGroup23.getSections().get(1)).setCollapsed(true);
                ((MenuSection) optionGroup23.getSections().get(2)).setCollapsed(true);

                // Sections 1 and 2 start collapsed. A level above 0 expands section 1 and shows
                // its first level rows out of four; for example, level 2 shows rows 0 and 1 and
                // also expands section 2. altGoalMode forces level 0.
                int level = this.cardStoreA.getCategoryLevel();
                if (altGoalMode) {
                    level = 0;
                }
                if (level > 0) {
                    ((MenuSection) optionGroup23.getSections().get(1)).setCollapsed(false);
                    for (int i = 0; i < 4; i++) {
                        ((OptionItem) ((MenuSection) optionGroup23.getSections().get(1)).getItems().get(i)).setHidden(i >= level);
                    }
                    if (level > 1) {
                        ((MenuSection) optionGroup23.getSections().get(2)).setCollapsed(false);
                    }
                }

                // In clientMode, the streak, review-count and max-cards rows are visible only when
                // the current deck is type 3.
                if (clientMode) {
                    boolean visFlag = (currentDeck2.getType() != 3);
                    MenuSection sec = (MenuSection) optionGroup23.getSections().get(0);
                    sec.getItem("Show Streak").setHidden(visFlag);
                    sec.getItem("Show Review Count").setHidden(visFlag);
                    sec.getItem("Show Max Cards").setHidden(visFlag);
                }
            }
            settings.setExtraArgs(optionGroup23, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Range of Cards Main")) {
            // The key picks the screen variant from statsFilter's range setting, so "Cards to
            // Study" must have set statsFilter first.
            OptionGroup optionGroup24 = (OptionGroup) this.screens.get(statsFilter.getOptions().isRangeOn()
                    ? "Range of Cards On" : "Range of Cards Off");
            settings.openActivityWithArgs(activity, ScreenActivity.class, optionGroup24, colorSettings);
        }
        else if (optionHandler.startsWith("Select Cat to Study ")) {
            this.cardStoreA.setCategoryExclusions(this.statsFilter);
            // The category number is the last character of the key, so only one digit is read;
            // "Select Cat to Study 3" gives catNum 3 and the zero-based catMenu 2.
            String s = optionHandler.substring(optionHandler.length() - 1);
            int catNum = this.settings.parseIntSafe(s);
            int catMenu = catNum - 1;
            OptionGroup optionGroup25 = (OptionGroup) this.screens.get("Cards to Study Cat Select");
            optionGroup25.setTitle("Category " + catNum);
            if (singleCategoryMode) {
                optionGroup25.setTitle("Category");
            }
            // The shared screen is emptied section by section, because it is rebuilt for whichever
            // category number was tapped.
            while (optionGroup25.getSections().size() > 0) {
                optionGroup25.getSections().remove(0);
            }
            // Type 3 decks get one titled section per member deck; others get one untitled section
            // at index 0. Each toggle is tagged with its Category.
            if (this.cardStoreA.getType() == 3) {
                for (Deck d : (ArrayList<Deck>) this.cardStoreA.getNewCards()) {
                    optionGroup25.addSection(d.getDisplayName(), null);
                    for (Category cat : (ArrayList<Category>) d.getCardsOfLevel(catMenu)) {
                        optionGroup25.addItem(optionGroup25.getSections().size() - 1, "Select Cat Toggle " + catNum,
                                cat.getName(), "Bool", null, 0, null, null, null, false, 0, cat);
                    }
                }
            }
            else {
                optionGroup25.addSection(null, null);
                for (Category cat : (ArrayList<Category>) this.cardStoreA.getCardsOfLevel(catMenu)) {
                    optionGroup25.addItem(0, "Select Cat Toggle " + catNum, cat.getName(), "Bool", null, 0, null, null, null,
                            false, 0, cat);
                }
            }
            // An extra section is added only when needed: an "Unassigned" toggle with a null tag
            // when due cards exist at this level, and an And/Or list when cards of this level
            // exist.
            boolean shownFlag = this.cardStoreA.hasDueCards(catMenu);
            boolean andOrFlag = this.cardStoreA.hasCardsOfLevel(catMenu);
            if (shownFlag || andOrFlag) {
                optionGroup25.addSection("", null);
                if (shownFlag) {
                    optionGroup25.addItem(optionGroup25.getSections().size() - 1, "Select Cat Toggle " + catNum, "Unassigned",
                            "Bool", null, 0, null, null, null, false, 0, null);
                }
                if (andOrFlag) {
                    optionGroup25.addListItem(optionGroup25.getSections().size() - 1, "Cat X And / Or " + catNum, "And / Or", "Value 1",
                            "List", settings.translate("Default") + ": " + settings.translate("Or"), null);
                }
            }
            // A closing section is always added; it carries the double-tap footer only when
            // singleCategoryMode is off.
            optionGroup25.addSection(null, !singleCategoryMode
                    ? "\nDouble-tap a category to select/clear\nall items in the group. || Cat to Study Footer"
                    : null);
            settings.setExtraArgs(optionGroup25, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Reset All to Unknown")) {
            // The confirm prompts all use style 2 and the shared resetListener, which tells them
            // apart by the message text.
            this.settings.showAlert(null, "Reset all to unknown?", 2, this.resetListener);
        }
        else if (optionHandler.equals("Reset All Excluded")) {
            this.settings.showAlert(null, "Reset all excluded?", 2, this.resetListener);
        }
        else if (optionHandler.equals("Reset All Flagged")) {
            this.settings.showAlert(null, "Reset all flagged?", 2, this.resetListener);
        }
        else if (optionHandler.equals("Standard")) {
            // The default-preset prompts pass the item key as the message, so resetListener learns
            // which preset was chosen.
            this.settings.showAlert("Set Defaults?", menuItem.getKey(), 3, this.resetListener);
        }
        else if (optionHandler.equals("Show Correct & Wrong Buttons")) {
            this.settings.showAlert("Set Defaults?", menuItem.getKey(), 3, this.resetListener);
        }
        else if (optionHandler.equals("Love to Tap")) {
            this.settings.showAlert("Set Defaults?", menuItem.getKey(), 3, this.resetListener);
        }
        else if (optionHandler.equals("Easy Scroll")) {
            this.settings.showAlert("Set Defaults?", menuItem.getKey(), 3, this.resetListener);
        }
        else if (optionHandler.equals("Study Buttons")) {
            settings.openActivity(activity, StudyButtonActivity.class);
        }

        // Items below are checked independently of the chain above.
        if (optionHandler.equals("Show Advanced Menu - Global") || optionHandler.equals("Show Advanced Menu - Deck")) {
            // The first argument tells showOptions whether the global menu is shown; the second
            // selects the basic menu. basicMenu keeps the choice for later screens.
            activity.showOptions(optionHandler.equals("Show Advanced Menu - Global"), false);
            basicMenu = false;
            if (optionHandler.equals("Show Advanced Menu - Deck")) {
                settings.showAlert(null, "You can turn basic menus back on in the Global Options screen.", 1, null);
            }
        }
        else if (optionHandler.equals("Show Basic Menu - Global")) {
            activity.showOptions(true, true);
            basicMenu = true;
        }
        else if (optionHandler.equals("SLTop Show")) {
            // The tapped row's tag becomes activeDeck. Section 0 gets an order-settings row only
            // in modes 2 and 3, and a "Cards to Study" row in every mode.
            this.activeDeck = (Deck) menuItem.getTag();
            OptionGroup optionGroup26;
            optionGroup26 = (OptionGroup) screens.get("Deck Options - SubLayout");
            optionGroup26.clearSection(0);
            if (currentDeck2.getOptions().getOrderMode() == 2) {
                optionGroup26.addRow(0, "Card Order Options", "Short Term Goal Settings", "Button L w Arrow", null);
            }
            else if (currentDeck2.getOptions().getOrderMode() == 3) {
                optionGroup26.addRow(0, "Card Order Options", "Spaced Repetition Settings", "Button L w Arrow", null);
            }
            optionGroup26.addRow(0, "Cards to Study", null, "Button L w Arrow", null);
            optionGroup26.setTitle(this.activeDeck.getDisplayName());
            settings.setExtraArgs(optionGroup26, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("ComboType2 Options")) {
            this.activeDeck = (Deck) menuItem.getTag();
            OptionGroup optionGroup29;
            optionGroup29 = (OptionGroup) screens.get("Deck Options - ComboType2");
            optionGroup29.clearSection(0);
            if (currentDeck2.getOptions().getOrderMode() == 2) {
                optionGroup29.addRow(0, "Card Order Options", "Short Term Goal Settings", "Button L w Arrow", null);
            }
            else if (currentDeck2.getOptions().getOrderMode() == 3) {
                optionGroup29.addRow(0, "Card Order Options", "Spaced Repetition Settings", "Button L w Arrow", null);
            }
            // Mode 3 uses the "SR Repeat Missed" key; every other mode uses "Repeat Missed".
            if (currentDeck2.getOptions().getOrderMode() != 3) {
                optionGroup29.addListItem(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
            }
            else {
                optionGroup29.addListItem(0, "SR Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
            }
            // A "Stat Direction" OptionItem is passed as the last argument of the "Show Side
            // First" row.
            optionGroup29.addItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First",
                    "Value 1", false, 0,
                    new OptionItem("Stat Direction", "Statistics Set", "Value 1", "List Current Deck", 0, null,
                            "Statistics Set", null, false, 0, null));
            optionGroup29.setTitle(this.activeDeck.getDisplayName());
            settings.setExtraArgs(optionGroup29, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("SLTop Edit Layouts")) {
            settings.setExtraArgs(currentDeck2);
            settings.openActivity(activity, LayoutSubEditActivity.class);
        }
        else if (optionHandler.equals("Quiz Decks to Include")) {
            OptionGroup optionGroup30 = (OptionGroup) this.screens.get("Select Decks Quiz");
            optionGroup30.clearSection(0);
            ArrayList<Deck> decks = Deck.flattenForReview(this.decks, true, false, false, 0, false);
            // Unless both clientMode and premiumPaid are set, the list shows every deck that is
            // not open, or every deck once premium is paid.
            if (getInstance().clientMode == false || getInstance().premiumPaid == false) {
                for (Deck deck : decks) {
                    if (!deck.isOpen() || getInstance().premiumPaid) {
                        String string = deck.getDisplayName();
                        optionGroup30.addItem(0, "Combo Edit Source Deck", string, "Bool", null, 0, null, null, null, false, 0,
                                deck);
                    }
                }
            }
            else {
                // Premium client layout: decks with getPriority2 of 0 come first, then the grouped
                // decks.
                for (Deck d : decks) {
                    if (d.getPriority2() == 0) {
                        String s2 = d.getDisplayName();
                        optionGroup30.addItem(0, "Combo Edit Source Deck", s2, "Bool", null, 0, null, null, null, false, 0,
                                d);
                    }
                }
                // folderOrd holds the last folder's getDueCount, so a folder button is added only
                // when that value changes. Grouped decks must therefore be next to their folder
                // mates; for example, folders with values 5, 5, 7 give button, deck, deck, button,
                // deck.
                int folderOrd = 0;
                for (Deck d : decks) {
                    if (d.getPriority2() != 0) {
                        // The folder is found by its ord among getItems(), and the result is used
                        // without a null check.
                        Deck folder = Deck.findByOrd(getInstance().getItems(), d.getPriority2(), false);
                        if (folder.getDueCount() != folderOrd) {
                            optionGroup30.addItem(0, "Combo Edit Folder Toggle", folder.getDisplayName(), "Button", null, 0,
                                    null, null, null, false, 0, folder);
                        }
                        folderOrd = folder.getDueCount();
                        String s2 = d.getDisplayName();
                        optionGroup30.addItem(0, "Combo Edit Source Deck", s2, "Bool", null, 0, null, null, null, false, 0, d);
                    }
                }
            }
            settings.setExtraArgs(optionGroup30, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Quiz Exit")) {
            // The quiz is ended and quizExited is recorded before hostActivity closes.
            this.currentDeck2.endQuiz();
            this.quizExited = true;
            hostActivity.finish();
        }
        else if (optionHandler.equals("Reset High Score")) {
            final DialogListener resetScoreListener = new DialogListener() {
                @Override
                public void onDialogResult(String arg1, String arg2, int jj) {
                    // Only result 1 clears the high score: it sets the tier to 0 and raises
                    // highScoreReset.
                    if (jj != 1) {
                        return;
                    }
                    currentDeck2.setTier(0);
                    highScoreReset = true;
                }
            };
            this.settings.showAlert("Reset High Score?", null, 2, resetScoreListener);
        }
        else if (optionHandler.equals("Feedback Send")) {
            sendFeedback();
        }
        else if (optionHandler.equals("Single Premium Purchase") || optionHandler.equals("Single Premium Restore")) {
            // The pending flag is set for both purchase and restore, but only the purchase key
            // launches a request. The callback casts its arguments to Boolean and String.
            this.premiumRequestPending = true;
            Callback purchaseResultCallback = new Callback() {
                @Override
                public void onResult(Object success, Object message) {
                    onPremiumResult((Boolean) success, (String) message);
                }
            };
            if (optionHandler.equals("Single Premium Purchase")) {
                this.getSettingsStore().launchPurchase(activity, purchaseResultCallback);
            }
        }
        else if (optionHandler.equals("Morgan User ID")) {
            // The calling screen is kept in screen before the user-ID edit item opens.
            this.screen = activity;
            OptionItem item = new OptionItem("Morgan User ID", "User ID", "Value 1", "Edit", 2, null, null, null, false,
                    0, null);
            this.settings.setExtraArgs(item, new Integer(0), null, null, colorSettings);
            this.settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Morgan Login")) {
            logInClient(activity);
        }
        else if (optionHandler.equals("Morgan Logout")) {
            logOutClient(activity);
        }
        else if (optionHandler.equals("Morgan Log")) {
            OptionGroup optionGroup31 = (OptionGroup) screens.get("Sync Log WO Error");
            settings.setExtraArgs(optionGroup31, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Tocfl Check for Updates")) {
            PinyinHelper.checkForUpdatesWithDialog(activity);
        }
        else if (optionHandler.equals("Select Decks Continue")) {
            if (this.altGoalMode) {
                OptionItem optionGroup33 = new OptionItem("Stat Direction", null, null, null, null, null);
                // In altGoalMode the stat direction flips: 1 becomes "2", and any other value
                // becomes "1".
                applyOption(optionGroup33, currentDeck2.getOptions().getStatDirection() == 1 ? "2" : "1", currentDeck2, null, false);
            }
            // The queue is rebuilt before the study screen opens.
            currentDeck2.rebuildQueue(true);
            settings.setExtraArgs(getCurrentDeck(), null, 0, 0);
            settings.openActivity(activity, StudyActivity.class);
        }
        else if (optionHandler.equals("Combo Edit Folder Toggle")) {
            Deck topDeck = (Deck) menuItem.getTag();
            // Membership of the folder's first child decides the action for every child, so the
            // folder must hold at least one deck.
            Deck topCard = (Deck) topDeck.getNewCards().get(0);
            ArrayList decks = null;
            // For a synced deck, membership is checked against getRelatedCards; otherwise against
            // getNewCards.
            decks = (ArrayList) (currentDeck2.isSynced() ? currentDeck2.getRelatedCards() : currentDeck2.getNewCards());
            boolean flag = decks.contains(topCard);
            for (Deck item : (ArrayList<Deck>) topDeck.getNewCards()) {
                if (flag) {
                    currentDeck2.addRemoveDeckToCombo(item, false);
                }
                else {
                    currentDeck2.toggleComboDeck(item, false);
                }
            }
            // After each child is handled, toggleComboDeck(null, true) runs once, and the screen
            // reloads to show the new selection.
            currentDeck2.toggleComboDeck(null, true);
            activity.reload();
        }
        else if (optionHandler.equals("About GT")) {
            this.settings.setExtraArgs("file:///android_asset/BundleMedia/GT_About.html", "About");
            this.settings.openActivity(activity, BrowserActivity.class);
        }
        else if (optionHandler.equals("Tone Colors Reset")) {
            appSettings.resetPalette();
            activity.reload();
        }
        else if (optionHandler.equals("Pub Restart App")) {
            // Deck data, global options and app settings are all saved before crashWithMessage
            // ends the process, so nothing pending is lost in the restart.
            this.saveAll();
            appSettings.saveSettings();
            this.saveSettings();
            this.settings.crashWithMessage("App restarted to apply publishing changes.");
        }
        else if (optionHandler.equals("Enter Promo Code")) {
            AlertDialog.Builder d = new AlertDialog.Builder(activity);
            d.setMessage("Enter Promo Code");
            final EditText et = new EditText(activity);
            d.setView(et);
            d.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    String code = et.getText().toString();
                    // An empty code does nothing; any other text is sent to
                    // DeckImporter.requestFlashcards.
                    if (code == null || code.length() == 0) {
                        return;
                    }
                    DeckImporter cloudGet = new DeckImporter();
                    cloudGet.requestFlashcards(code);
                }
            });
            AlertDialog ad = d.create();
            ad.show();
        }
        else if (optionHandler.equals("Debugging Info")) {
            // Read logcat
            String debugLog = null;
            try {
                // "logcat -d" prints the current log buffer and exits, so the read loop ends when
                // the output closes. Lines are joined with CRLF.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder log = new StringBuilder();
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append("\r\n");
                }
                debugLog = log.toString();
            }
            catch (IOException exc) {
            }
            // debugLog stays null only when reading threw IOException, and then the user gets an
            // alert.
            if (debugLog == null) {
                settings.showAlert(null, "Error reading log.", 1, null);
                return;
            }
            // Send via email
            final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Flashcards Deluxe Debug Log");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Attached is Debug Log.");
            ArrayList<Uri> uris = new ArrayList<>();
            // The Temp folder is emptied before the log is written as UTF-8 to Temp/Log.txt; the
            // local fileBytes hides the field of the same name.
            settings.clearDirectory(getBasePath() + "Temp/");
            String zipFile = getBasePath() + "Temp/Log.txt";
            byte[] fileBytes = settings.toUtf8Bytes(debugLog);
            settings.saveBytesToFile(fileBytes, zipFile);
            Uri uri;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(application, settings.getPackageId() + ".provider", new File(zipFile));
            }
            else {
                uri = Uri.fromFile(new File(zipFile));
            }
            uris.add(uri);
            // ACTION_SEND_MULTIPLE takes its attachments as a list of URIs, even though this list
            // holds only the one log file.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            try {
                activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
            catch (android.content.ActivityNotFoundException activityNotFoundException) {
                settings.showAlert(null, "There are no email clients installed.", 1, null);
            }
        }
    }

    /**
     * Returns dataDir unchanged. Callers append "Temp/" directly, so dataDir must end with a path
     * separator.
     */
    public String getBasePath() {
        return dataDir;
    }

}
