/*
 * Keeps the app-wide state of the flashcard program in one object. It holds display, study, sync,
 * login and purchase settings, along with the controllers, databases and open activities that
 * other code reads and writes directly through public fields. Its startUserLogin
 * method checks the saved credentials and reports the first missing one through
 * an alert. Otherwise it marks a login as running and hands the work to a LoginTask on a new
 * thread.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import api.CardFormat;
import api.TableController;
import app.data.Database;
import app.deck.AppTheme;
import app.deck.Card;
import app.deck.CardTheme;
import app.deck.CardThemeGroup;
import app.deck.Category;
import app.deck.CloudStore;
import app.deck.Deck;
import app.deck.DeckExporter;
import app.deck.DeckImporter;
import app.deck.DeckOptions;
import app.deck.DeckSyncController;
import app.deck.GlobalOptions;
import app.deck.ImportExporter;
import app.deck.LibraryController;
import app.deck.PurchaseManager;
import app.deck.SyncManager;
import app.deck.SyncSettings;
import app.deck.TemplateSet;
import app.deck.ThemeGroup;
import app.dictionary.PinyinHelper;
import app.library.LibraryManager;
import app.model.AesCipher;
import app.model.CardSlots;
import app.model.Color2;
import app.model.DeckRef;
import app.model.DeckStats;
import app.model.DeckUpdater;
import app.model.DocumentInfo;
import app.model.DueList;
import app.model.PrefsStore;
import app.model.SessionInfo;
import app.model.WeightedItem;
import app.util.App;
import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.DialogListener;
import com.elrarix.flashcards.R;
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
import com.elrarix.flashcards.activity2.PaidDecksActivity;
import com.elrarix.flashcards.activity2.QuizletActivity;
import com.elrarix.flashcards.activity2.StudyButtonActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.cardlink.CardLinkActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.sync.VideoSync;
import com.elrarix.flashcards.features.tocfl.TocflActivity;
import com.elrarix.flashcards.features.translate.LanguageStore;
import com.elrarix.flashcards.features.translate.TranslateActivity;
import com.elrarix.flashcards.features.tts.TtsActivity;
import app.model.CardFlag;
import app.model.FileEntry;
import deck.CloudSync;
import deck.FileStore;
import deck.MediaCache;
import deck.ResourceCache;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import model.CloudDeck;
import table.MenuSection;
import table.OptionGroup;
import table.OptionItem;

public class AppSettings {

	/**
	 * Shared instance returned by getInstance; helper code such as loadFontList reaches state
	 * through it rather than through a passed reference.
	 *
	 * Set by init; each call to init replaces any earlier instance.
	 */
	private static AppSettings instance;
	public DecksActivity decksScreen;
	/**
	 * Set to true whenever the keyboard height percent is changed.
	 */
	public boolean isPrimed;
	/**
	 * Raised only when the zoom percent actually changes value.
	 */
	public boolean changed;
	public boolean allowCustomChoices;
	private TableController rootController;
	public String currentCategory;
	public boolean bluetoothMsgShown;
	public boolean fullScreenMsgShown;
	private byte[] buffer;
	/**
	 * Only prefixes are tested, through startsWith. "en" adds Privacy Policy and the alternate
	 * mouse control row, and "de" or "ko" choose the credit footers. A null value would throw at
	 * the first test.
	 */
	public String languageCode;
	public boolean isPlaySoundEnabled;
	/**
	 * Mostly read as the first half of '!animateCards || ...' tests. When it is false, every such
	 * row is added without consulting the deck database. When it is true, the matching
	 * deck-database flag decides. It also chooses the full or compact Add Deck and Edit Deck
	 * menus.
	 */
	public boolean animateCards;
	public int showHeader;
	public boolean isVibrateOn;
	public boolean moreCardInfoMsgShown;
	public TableController deckController;
	/**
	 * 1 shows "Low", 2 shows "Swipe Off", any other value shows "Standard".
	 *
	 * Set by the "Swipe Sensitivity" answer: "Low" gives 1, "Swipe Off" gives 2, anything else
	 * gives 0.
	 */
	// 0 = Regular, 1 = Low, 2 = Off
	public int swipeSensitivity;
	public double lastSyncTime;
	public boolean pictureAboveText;
	public TableController cardController;
	public String dateFormat;
	/**
	 * Top-level decks. createDeck appends here when no parent is given, and PaidCheckTask searches
	 * this list by tag.
	 *
	 * Top-level decks and categories; sub-decks sit in their parent's own lists, not here.
	 *
	 * decks is the list that sendStats, the day-change resets and the restore of today's counts
	 * all walk.
	 *
	 * Source of the candidate decks for the "Media Deck" list.
	 *
	 * Untyped list of decks; searched by Deck.findByOrd for "Media Deck" and handed out as-is by
	 * getItems().
	 *
	 * Raw list given to Deck.collectDecks as the source whenever a change applies to all decks.
	 *
	 * Full deck list, flattened or filtered when a change is copied to many decks or a deck is
	 * looked up by display name.
	 */
	public ArrayList decks;
	public boolean moreCardInfo2MsgShown;
	private SyncSettings syncSettings;
	// play video on card open
	public boolean autoPlayVideo;
	public ArrayList categories;
	public boolean combinedFlag;
	public PrefsStore cardStats;
	/**
	 * initialize sets this to true. While it is true, onActivityStarted skips onAppForeground.
	 */
	public boolean loaded;
	public DeckSyncController deckSyncController;
	public boolean fullScreen;
	private PrefsStore summaryStats;
	public String deckSortKey;
	public boolean mouseAltControl;
	public boolean upArrowInfoShown;
	private PrefsStore studyProgress;
	public String lastDeckName;
	public boolean downArrowInfoShown;
	private SyncManager syncManager;
	public String ttsLanguage;
	public boolean storeMediaExternal;
	private LibraryController libraryController;
	public double screenDensity;
	public boolean importEnabled;
	/**
	 * Raised by every drawing and pen branch so the drawing setup can be rebuilt.
	 */
	public boolean drawingChanged;
	private GlobalOptions globalOptions;
	public String versionName;
	private float scaleFactor;
	private Alarm alarm;
	public String deviceName;
	/**
	 * Displayed as the plain integer with no conversion.
	 */
	public int keyboardHeightPercent;
	private CloudStore cloudStore;
	public double textScale;
	/**
	 * Set once the promo code entry has been revealed, which stops any further promo tap counting.
	 */
	private boolean isDirty;
	private PurchaseManager purchaseManager;
	public String backupPath;
	private int imageWidth;
	private boolean initialized;
	public String mediaPath;
	private double lastBackupTime;
	/**
	 * Marked volatile so that a write made on one thread is seen by reads on other threads without
	 * any locking.
	 */
	private volatile boolean syncRunning;
	/**
	 * Only null counts as missing for startUserLogin, so an empty string passes the check and is
	 * handed to the login task.
	 */
	public String partnerUserId;
	/**
	 * Volatile for the same reason as syncRunning: a status string written on one thread is
	 * visible to readers on others.
	 */
	public volatile String syncStatusText;
	public boolean cramCanWrite;
	private boolean syncCancelled;
	private ScreenActivity screen;
	public String partnerUserName;
	public boolean userIdValid;
	private ArrayList pendingTasks;
	/**
	 * A non-null value makes startUserLogin return at once, so a held token counts as an existing
	 * login no matter what the ID or name fields contain.
	 */
	public String partnerUserToken;
	/**
	 * Handler passed with nearly every OptionGroup, so the ScreenActivity that opens can react to
	 * edits.
	 *
	 * Handler passed along with the custom text color group when that screen is opened.
	 */
	public ActionHandler colorSettings;
	private ArrayList listeners;
	/**
	 * Displayed divided by 100f, so 125 shows "1.25" and 100 shows "1.0".
	 *
	 * Stored as a percent, so an answer of "1.25" becomes 125; the int cast drops any fraction
	 * left after multiplying.
	 */
	public int zoomFactor;
	public Activity currentActivity;
	private ArrayList openActivities;
	public boolean keepScreenOn;
	/**
	 * startUserLogin sets this on the calling thread before the login thread starts, so any check
	 * made right after that call already sees true.
	 */
	public boolean flagW1;
	private int batchSize;
	public String exportPath;
	public boolean limitL2;
	private boolean dataLoaded;
	public String importPath;
	public Bitmap backgroundImage;
	public String fontName;
	public boolean showStatusBar;
	public Typeface defaultTypeface;
	/**
	 * Helper used by every task for requests, JSON building and parsing, files, dialogs, alerts
	 * and the handler that posted work runs on.
	 *
	 * Supplies every translated label through translate(), plus the market URL check, the package
	 * id, the dpi text and the German/Korean test. All such text is fixed at the moment this
	 * method runs.
	 *
	 * Every indexed describer (font size, font name, text align, play count, play delay, volume
	 * and the slide delays) calls this helper's parseIntSafe on the title's last character. Those
	 * titles therefore go through this object.
	 *
	 * Builds every fixed list and reports unknown names, so it must be set before getOptionList is
	 * used for anything except "Media Deck".
	 *
	 * Helper used for digit parsing, list joining, translation, null-to-empty strings and the
	 * unknown-key crash.
	 *
	 * Helper that does all number parsing in applyOption. Its parseInt and parseFloat receive the
	 * selected text after any prefix, suffix or decimal comma has been handled.
	 *
	 * Helper used to parse answers (parseIntSafe, parseFloatSafe), persist single ints with
	 * putIntSave, read the clock and device orientation, and open activities.
	 */
	private AppHelper settings;
	/**
	 * Translation pairs filled by loadTranslations. The key is the source text and the value is
	 * the translated text.
	 */
	public HashMap extraData;
	public String lastError;
	public Typeface boldTypeface;
	private Application application;
	public boolean darkTheme;
	public int showPrompt;
	public boolean largeText;
	private boolean started;
	public int standardTapLeftMeans;
	public int standardTapRightMeans;
	public boolean rightToLeft;
	private Activity mainActivity;
	public int standardUpMeans;
	public double cardDelay;
	public boolean soundMuted;
	private String databasePath;
	public int standardDownMeans;
	public double answerDelay;
	public boolean hideToolbar;
	private String packageName;
	/**
	 * 1 shows "Flip"; every other value, including 0, shows "Back".
	 */
	public int btCmdX;
	public double speechRate;
	public boolean autoAdvance;
	private String dataDirectory;
	public int categoryAction;
	public String buildLabel;
	public boolean showTimer;
	private boolean paused;
	public int limit;
	public int screenWidth;
	public boolean showHints;
	private boolean resumed;
	public int screenHeight;
	/**
	 * Holds the day of the month taken when the app goes to the background; onAppForeground
	 * compares the current day with it.
	 */
	public int fontSize;
	public boolean shuffleCards;
	private int orientation;
	public int cardFontSize;
	public int answerFontSize;
	public String lastSearch;
	/**
	 * Count of activities started and not yet stopped. Only the 0 to 1 and 1 to 0 transitions
	 * trigger the foreground and background hooks.
	 *
	 * Count of live activities; onSyncFinished only raises its update alert when this is above
	 * zero.
	 */
	private int activityCount;
	public int backgroundColor;
	public boolean reverseCards;
	public TemplateSet templateSet;
	public boolean showDbErrorFlag;
	public int textColor;
	public int highlightColor;
	public int themeIndex;
	private HashMap cache;
	public int sortOrder;
	public boolean showProgressBar;
	public int launchCount;
	/**
	 * Receives the confirm result of the "Reset All ..." prompts and the "Set Defaults?" prompts.
	 */
	private DialogListener resetListener;
	public int dailyLimit;
	public boolean textToSpeechEnabled;
	public ArrayList selectedDecks;
	private Callback callback;
	public int newCardLimit;
	public int reviewLimit;
	public ArrayList selectedCards;
	private SQLiteDatabase database;
	public int studyMode;
	public String appTitle;
	public boolean studyModeLocked;
	private SQLiteDatabase statsDatabase;
	public int repeatInterval;
	public boolean syncOnStart;
	public boolean syncOnExit;
	private ArrayList deckFolders;
	public int reminderHour;
	public boolean backupEnabled;
	/**
	 * Deck taken from a menu item's tag by "SLTop Show" and "ComboType2 Options"; "Card Layout"
	 * and "Cards to Study" then act on it.
	 */
	public Deck activeDeck;
	private ArrayList syncQueue;
	public int reminderMinute;
	public boolean reminderEnabled;
	public Deck sourceDeck;
	private ArrayList recentFiles;
	public int toolbarHeight;
	public boolean tabletLayout;
	public Deck targetDeck;
	private ImportExporter importExporter;
	public int statusBarHeight;
	public boolean landscapeOnly;
	/**
	 * Read only by the streak, interval and review-count branches of getOptionList, which call
	 * getDeckOptions() on it without a null check, so it must be non-null before those names are
	 * asked for.
	 *
	 * Deck whose options and counters back all the study-filter items (streak, interval, range,
	 * categories, excluded, flagged).
	 *
	 * Set from getActiveDeck() by "Cards to Study"; it is passed to setCategoryExclusions, gives
	 * the screen title, and decides "Range of Cards Main" through its isRangeOn option.
	 *
	 * Deck holding the browse filter state (streak, interval, percent correct, categories, range);
	 * each filter branch writes here and then refreshes cardStoreA.
	 */
	public Deck statsFilter;
	private Activity pendingActivity;
	public int marginSize;
	public boolean portraitOnly;
	public boolean showCardCount;
	public DecksActivity visibleDecksActivity;
	public boolean confirmDelete;
	public boolean showDeckStats;
	public DecksActivity previousDecksActivity;
	public boolean editMode;
	public int selectedTab;
	public boolean multiSelectMode;
	private TableController settingsController;
	public int deckCount;
	public boolean purchased;
	public boolean adsRemoved;
	private TableController statsController;
	public int cardCount;
	public boolean firstRun;
	public boolean upgradeShown;
	/**
	 * Set by AppHelper whenever it opens another activity from a BaseActivity.
	 */
	public boolean childActivityOpened;
	/**
	 * Fixed at four entries, created together with the object; entries start as null until
	 * something assigns them.
	 */
	private String[] labels = new String[4];
	/**
	 * Four flags that start false, matching the four entries of labels.
	 *
	 * Four slots, selected by the last digit of a "Clear Progress" key minus one.
	 *
	 * One slot for each of the four statistics indices; slot i set means "Clear Statistics" zeroes
	 * every progress counter at index i on each card and resets the deck stats for i.
	 *
	 * Four YES/NO choices, indexed by the last digit of the title minus one; title digits 1 to 4
	 * fill slots 0 to 3.
	 */
	private boolean[] clearProgress = new boolean[4];
	/**
	 * Four slots, selected the same way by the last digit of a "Clear Exclude Status" key.
	 *
	 * Slot i set means "Clear Statistics" clears each card's flag at index i through
	 * setFlagAt(false, i).
	 */
	private boolean[] clearExcludeFlags = new boolean[4];

	private Activity activity;
	/**
	 * Activity used for the store and privacy-policy view intents and closed by "Quiz Exit"; it is
	 * separate from the activity argument of handleMenuItem.
	 */
	private Activity hostActivity;
	public ArrayList entries;
	public Deck currentDeck;
	/**
	 * The deck the "Media Deck" list is built for; decks whose due count equals this deck's are
	 * left out of that list.
	 *
	 * Deck shown by most deck-level items (name, media, quiz, layout, side counts); a null value
	 * makes those branches throw.
	 *
	 * Deck the deck menus act on. Most branches use it without a null check; only the two "Clear
	 * Statistics" keys test it for null.
	 *
	 * Deck whose card order decides how the repeat-missed item is labelled in the option screens.
	 * It must be non-null whenever a card order change reaches the relabelling block, because it
	 * is dereferenced there without a check.
	 *
	 * Deck whose options screen is open; it receives the deck name, combo, media, quiz, side and
	 * study mode changes.
	 */
	private Deck currentDeck2;
	private String dataDir;
	private ArrayList pending;
	private CloudStore audioManager;
	private DeckSyncController deckIo;
	/**
	 * Reported as-is by isModified.
	 */
	private boolean dbCopied;
	private int sdkVersion;
	/**
	 * Set by nothing (setTerminated sets resultReady). Being volatile, a write made on one thread is seen by reads on
	 * other threads.
	 */
	private volatile boolean ready;
	private boolean isPaused;
	private boolean debugMode;
	/**
	 * Maps screen captions to OptionGroup objects. FontListTask rebuilds the group stored under
	 * "Download Font".
	 *
	 * Maps a screen title to its OptionGroup, for example "Sync Log" and "Other Options"; it
	 * starts empty in commonInit.
	 *
	 * Maps a screen name to its option group; updatePartnerOptions casts the partner entry to
	 * OptionGroup and uses it directly.
	 *
	 * Raw map from each group's f() result to the group. This method only calls put. A later put
	 * with an equal key replaces the earlier group, and entries left from a previous run stay
	 * unless overwritten.
	 *
	 * Screen definitions keyed by screen name. Lookups cast the value to OptionGroup and use it at
	 * once, so every key named in this method must be present.
	 *
	 * Raw map from screen title to OptionGroup. applyOption casts the values stored under the
	 * three "Deck Options" titles and expects all three to be present whenever card order
	 * relabelling runs.
	 *
	 * Maps a screen title to its OptionGroup, as used for the log button group, "Other Options"
	 * and "Text Colors Custom".
	 */
	private HashMap screens;
	// Current activity
	public DecksActivity decksActivity2;
	public boolean isKindle;
	/**
	 * Extra font names appended after the three built-in ones for any "Font Name" option; null
	 * means no extras.
	 *
	 * Reused list of font choices; "Font Name 1-5" clears and refills it each time, so entries
	 * from an earlier visit never pile up.
	 */
	public ArrayList cardList;
	/**
	 * Set to 1, 2 or 3 after an empty deck, a combo deck or a folder is created, just before
	 * control goes back to the decks activity.
	 */
	public int pageIndex;
	public int categoryLimit;
	/**
	 * Read directly, not through getDeckDatabase(), for the MC hide-answer timer rows on both
	 * Timers screens. It must therefore be non-null before the method is called.
	 *
	 * Global options read by the pen color, character and pinyin coloring, trad/simp and
	 * exam-location items.
	 *
	 * GlobalOptions instance written directly by the pen color, character coloring, Tocfl and tone
	 * color branches; the other global branches go through getDeckDatabase() instead.
	 */
	private GlobalOptions appSettings;
	/**
	 * Adds the Show English toggle to Other Options and suppresses the Download Font footer.
	 */
	private boolean forceEnglish;
	/**
	 * Switches many screens to a browse-style layout, changes back labels, and is the only
	 * condition under which the Browse Only deck screens are registered.
	 *
	 * When true, shortens the lists for "Show Side First", "Font Size " and "Text Align " to the
	 * choices that suit every deck.
	 */
	public boolean applyToAllDecks;
	/**
	 * Together with isTocfl it replaces the single Tone Colors row with a sync row plus Tone
	 * Colors. It also hides Other Options, picks the Chinese footer, and adds the colouring
	 * toggles.
	 */
	public boolean isChineseApp;
	/**
	 * Adds About to the advanced global menu and Clear Statistics to the full deck menu. It can
	 * hide Card Animation and the view extras, and it selects the last Sound layout.
	 *
	 * Read only by describeConfirmationTheme. It picks which built-in name is shown when the
	 * stored theme description is empty.
	 *
	 * Chooses which confirmation theme label is stored as an empty string: "Japan" when set,
	 * "Guitar" otherwise.
	 */
	public boolean useJapaneseTheme;
	/**
	 * The widest gate in this method. It adds sync, notifications, language, videos, privacy, card
	 * links and many advanced rows, and selects the full Sound, Add Deck and Edit Deck layouts.
	 */
	public boolean cloudSyncEnabled;
	private volatile String cachedUserName;
	/**
	 * Sync target chosen in the menus: 1 after "Sync Location - App Server", 2 after "Sync
	 * Location - Dropbox", 0 after "Sync Change Location"; the "Cloud Sync" key routes on it.
	 */
	public int syncLocation;
	public boolean autoFlip;
	public boolean darkMode;
	public boolean isConnected;
	/**
	 * Picks the lite footer text in both global menus and, in the basic one, drops the Support and
	 * Rate rows. In the advanced menu it hides Mail PDF Files.
	 */
	public boolean customLite;
	public boolean packDecksEnabled;
	/**
	 * Changes wording and a few rows: the slideshow delay title, the hyphenated goal screen title,
	 * the Cards to Study header, and whether Deck Stats offers Exclude Slideshow Time or a Reset
	 * entry.
	 *
	 * Chooses the spelling of the goal-mode labels: true gives "Short-Term", false gives "Short
	 * Term". It is read in describeCardOrder and describeCardOptions and nowhere else.
	 *
	 * When either this flag or applyToAllDecks is set, applyOption widens a change to all decks
	 * unless the fallback deck is an Intro or Readme special deck. These flags can only switch
	 * widening on; they never narrow a change.
	 */
	public boolean altGoalMode;
	/**
	 * When true, several rows are left out: Text Colors and vertical alignment on the font screen,
	 * Allow Pause and Clear Statistics in some variants, and the external-storage row in Other
	 * Options. In the advanced global menu it also adds Slideshow.
	 */
	public boolean encryptResponses;
	public boolean dbWarningOnly;
	public boolean cloudSyncOn;
	public boolean isLocked;
	public boolean paidHasUpdate;
	public boolean premiumPaid;
	public int hideHeaderCounter;
	public Typeface fontTypeface;
	public String quizletSearchCreator;
	public String lastImportFile;
	public String lastExportFile;
	public int browseTapTopMeans;
	public int browseTapBottomMeans;
	public int browseTapLeftMeans;
	public int browseTapRightMeans;
	public int browseTapMeans;
	public int browseUpMeans;
	public int browseDownMeans;
	// browse mode gestures
	/**
	 * Browse gesture codes: Next 8, Previous 9, Flip 5, Flip Up 6, Flip + Slide 7, any other
	 * answer 15.
	 */
	public int browseLeftMeans;
	/**
	 * Together with browseLeftMeans above, these hold browse-mode action codes. Only 5–9 have
	 * labels there.
	 */
	public int browseRightMeans;
	// standard mode gestures
	// gesture actions
	public int cardsDone;
	public boolean deckEditMsgShown;
	public boolean libraryWarningShown;
	public boolean vibrateEnabled;
	public boolean autoPlayAudio;
	/**
	 * 0 shows "NO"; any non-zero value shows "YES".
	 *
	 * 0 means unlocked, 1 means locked to portrait and 3 means locked to landscape.
	 */
	public int lockOrientation;

	public boolean paidCheckDisabled;
	/**
	 * Database key derived in commonInit from getKeySeed, or from the alternate seed when
	 * encryptResponses is set, and handed to the Database singleton.
	 *
	 * Key bytes returned by getCipherKey, which PaidCheckTask uses to decrypt responses.
	 *
	 * Used as the key when loadSettings decrypts the stored cloud account id, so it must be set
	 * before loadSettings runs with cloud sync enabled.
	 */
	private byte[] fileBytes;
	public double exportMsgShownDate;
	public boolean quizletCanWrite;
	public CardFormat cardFormat;
	public volatile String statusText;
	public double tokenExpires;
	private float displayDensity;
	private int displayWidth;
	public String userId;
	public String userName;
	/**
	 * Volatile because these two are read and written from background tasks as well as the main
	 * thread.
	 */
	private volatile boolean threadRunning;
	public String accountName;
	private volatile String threadResult;
	public boolean accountChecked;
	/**
	 * Set by loadFontList before the font list download starts.
	 */
	public boolean fontListLoading;
	private boolean paidCheckRunning;
	public String userToken;
	private ArrayList pendingItems;
	public String refreshToken;
	public Callback syncHandler;
	public Activity syncActivity;
	public Bitmap blankBitmap;
	public boolean dueCheckDone;
	public Typeface arabicTypeface;
	public boolean basicMenu;
	public boolean importing;
	public boolean infoMsgShown;
	/**
	 * Together with cardsDone above, these hold action codes 1–7 for standard mode. cardsDone is
	 * the value read for the plain "Left" swipe and cardCount for the plain "Tap".
	 *
	 * Standard gesture codes: Wrong 1, Correct 2, Strong Correct 3, Undo 4, Flip 5, Flip Up 6,
	 * Flip + Slide 7, any other answer 15.
	 */
	public int gestureStdRight;
	public boolean helpMsgShown;
	public double firstLaunchDate;
	private String deckDirectory;
	public double trialDate;
	private String mediaDir;
	public int statDeckId;
	private boolean alreadyLoaded;
	public int quizPage;
	public int standardTapTopMeans;
	public int standardTapBottomMeans;
	/**
	 * True once setup has found or added the CloudID column on the Category table.
	 */
	public boolean cloudIdColumnExists;
	public int backupLocation;
	public boolean cardIdColumnExists;
	public int deckDirection;
	/**
	 * Adds the TOCFL sync, script, exam and update-check rows. Together with isChineseApp it also
	 * adds the two colouring toggles on Tone Colors.
	 */
	public boolean isTocfl;
	private ArrayList cardThemeGroups;
	public boolean enableEncryptedExport;
	public PrefsStore prefsStore;
	private ArrayList themeGroups;
	public int answerButtonMode;
	/**
	 * Fixed-size arrays of four; commonInit fills all four backup names.
	 *
	 * Four stored names read back by getKey; entries stay null until assigned, and getKey needs a
	 * non-null value of at least six characters.
	 */
	private String[] backupNames = new String[4];

    public boolean typeAnswers;
    public boolean jamesEnabled;
    public boolean soundEffects;
    public boolean customLiteMode;
    public double keyboardHeight;
    public String standardFontName;
    /**
     * Joined with newlines to form the "Log Text" value.
     */
    public ArrayList syncLogList;
    public boolean showSimplified;
    public ArrayList sysTtsVoiceList;
    private MediaCache imageCache;
    private MediaCache audioCache;
    public String accountId;
    public boolean showTraditional;
    private MediaCache textCache;
    public String debugString;
    public String pinyinToneColor;
    private FileStore fileStore;
    private ResourceCache resourceCache;
    /**
     * When true, "Clear Statistics" calls setDirty(false) on every visible card of the target
     * decks; in altGoalMode it is set back to false after a clear that changed something.
     */
    private boolean clearFlag;
    public double minSpeed;
    private CloudSync cloudSync;
    /**
     * Tap counter shared by the two four-quick-taps features, together with lastClickTime in
     * seconds.
     */
    private int clickCount;
    private boolean requestInProgress;
    /**
     * Volatile so that a value written by another thread is seen by the polling loop in
     * awaitResult.
     */
    private volatile boolean resultReady;
    private volatile String requestResult;
    public boolean showPinyin;
    private ArrayList cardIds;
    public boolean autoSyncEnabled;
    public volatile boolean networkBusy;
    private int editingRow;
    public String syncAccount;
    private boolean pendingRefresh;
    public boolean syncSuspended;
    public int statDefaultDeckId;
    public boolean automaticallyShowKeyboard;
    public int phraseIndex;
    public boolean automaticallyPlayAudio;
    public String feedbackComment;
    /**
     * Passed to buildExportText with true to produce the "Feedback Info" text.
     */
    public Card cacheEntry;
    private DialogListener pendingListener;
    public boolean useAlternateSync;
    private SQLiteDatabase database2;
    public int showCharacterType;
    public boolean editPicture;
    public boolean exportMsgShown;
    public int buttonLayout;
    public boolean liteEdition;

    public String quizletUser;
    public int quizletRetrieveOrder;
    public int quizletSortBy;
    public String quizletTokenString;
    private CloudStore deckSession;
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
    public String quizUser;
    public String quizUserInfo;
    public boolean partnerUserIdValid;
    public boolean deckListDirty;
    private ArrayList deckList;
    public String cloudEmail;
    public String pendingText;
    public boolean extraOption;
    public int restoreMedia;
    public double syncModifiedDate;
    public double storedValue;
    public double brightnessLevel;
    public String selectedFont;
    public boolean stateFlag;
    public String infoText;
    public int extraCount;
    public String recentUrlDir;
    public boolean markerFlag;
    private ArrayList allDecks;
    public boolean extraFlag;
    public boolean hideHeaderMsg2Shown;
    private boolean[] firstFlags = new boolean[4];
    private boolean[] secondFlags = new boolean[4];

	private CloudStore				cloudController;

	// values of all the preferences & other settings:
	public boolean					premiumMessageShown, hasTts, keyModeShift;
	public boolean					syncInProgress;
	public int						customChoiceCount;
	public SessionInfo				sessionInfo;

    public boolean flagB2, flagH2;
    private int mode, counter;

	public boolean featureFlag;
	/**
	 * Selects the partner branches of Deck Options, Sound and Cards to Study, relabels Cards to
	 * Study on the GTown deck menu, and hides Show Bar on the simple timer screen.
	 */
	public boolean partnerEdition;
	public int menuState;
	public int menuMode;
	public boolean settingFlag;
	/**
	 * Adds Slideshow, Mail PDF Files (outside lite) and, on the Control screen, Study Buttons even
	 * without cloud sync.
	 */
	public boolean extendedMenus;

    public boolean modified;
    public double scale;
    public int selectedIndex;
    public int itemCount;
    public int position;
    public boolean expanded;
    public ArrayList items;
    public int rowCount;
    public boolean visible;
    public int step;

    public boolean limitedMode;

	/**
	 * Builds the label for "Select Cat to Study N", using statsFilter as the second argument.
	 *
	 * Deck whose category settings the "Cards to Study" screens edit: activeDeck when currentDeck2
	 * is synced, otherwise currentDeck2; "Select Cat to Study N" reads it again, so that key needs
	 * "Cards to Study" to have run first.
	 *
	 * Refreshed after every filter change; when its type is 3, its getChildDecks() list is walked as
	 * the member decks of a combo.
	 */
	public  Deck       cardStoreA;
	public boolean statusFlag;
	/**
	 * Shown through string concatenation, so a value of 7 prints as "7.0".
	 *
	 * Number of days "Push Back Due Dates" adds to due times. The "Push Back Due Menu" key turns 0
	 * into 1 before the screen opens; the apply step rejects only 0 and does not check the sign.
	 *
	 * Parsed as a float from the "Push Back Days" answer.
	 */
	private float pushBackDays;

	public boolean redownloadTtsSounds;
	public double primaryValue;
	public double secondaryValue;
	public int primaryCount;
	public int secondaryCount;
	public PrefsStore primaryPrefs;
	public PrefsStore secondaryPrefs;

    public boolean languageVisible;
    public boolean clientMode;
    public double lastExportTime;
    public boolean tapToScrollOn;
    public boolean undoButtonOn;
    public boolean enableSound;
    public boolean streamingOn;
    private ImportExporter settingsStore;
    private int lightConfig;
    private boolean redirectAlert;
    private double lastClickTime;
    private volatile boolean loading;
    public String dropboxRefreshTokenString;
    public String onedriveRefreshTokenString;
    public boolean premiumRequestPending;
    private String dbLocation;
    public double sessionMinutes;
    private String appName;
    public boolean highScoreReset;
    public boolean quizExited;
    private int processType;
    public String guidedDeckUrl;
    public boolean tooltipsShown;
    public boolean videosShown;
    public boolean iapSetupComplete;
    public boolean supportMsgShown;
    public boolean noMainRefresh;
    public boolean singleCategoryMode;
    public boolean joystickEnabled;

	/**
	 * When set, every slideshow delay change is also written to side index 1, in addition to the
	 * side named in the option.
	 */
	public boolean mirrorSlideshowDelay;

	public boolean redownloadSounds;
	public boolean optionsLoaded;
	public boolean restoreDone;
	public boolean debugEnabled;

	public boolean promoTapsEnabled;


	// Starts the login in the background once user ID and name are present and no token exists yet.
	private void startUserLogin(ScreenActivity activity) {
		// Checked before the ID and name, so a second call after a token exists shows no alerts
		// and starts no new thread.
		if (partnerUserToken != null) return;
		// The ID is checked before the name, so when both are null only the User ID alert appears.
		// The user must fill it in and call again to hear about the name.
		if (partnerUserId == null) {
			settings.showAlert(null, "Please enter User ID", 1, null);
			return;
		}
		if (partnerUserName == null) {
			settings.showAlert(null, "Please enter User Name", 1, null);
			return;
		}
		// This is written through getInstance() rather than this, so the flag lands on whatever
		// that accessor returns. It is set before the thread exists so that the running state is
		// visible before the task does any work.
		getInstance().flagW1 = true;
		// The activity goes to the task, which may need it once the background work finishes; no
		// reference to the thread is kept.
		Thread thread = new Thread(new LoginTask(activity));
		// start() runs the task on the new thread and returns at once; calling run() instead would
		// block this caller until the login finished.
		thread.start();
	}

	/*
	 * Holds app-wide state for a deck-based study app: the deck list, the chosen decks, user
	 * preferences and gesture mappings, translation strings and lazily built helpers. initialize must
	 * run first, because it stores the Application that translation loading, the audio store and the
	 * system-setting check all read. Activity start and stop calls keep a running count, so the
	 * foreground and background hooks fire only when that count crosses zero. Values typed by the user
	 * go through validateSettingValue, which returns an error message or null. Three Runnable tasks
	 * fetch text on a worker thread, parse tab-separated rows, and post their results back through the
	 * handler, so fields and screens change on that handler's thread.
	 */

	/**
	 * Returns forceEnglish. After loadTranslations this is true whenever the device language does
	 * not start with "en".
	 */
	public boolean isNonEnglish() {
		return(this.forceEnglish); }

	public void setHidden(boolean hidden) { this.dbCopied = hidden; }

	public String getFolderName() {
		return("/Flashcards Deluxe/"); }
	public HashMap getTranslationMap() {
		return(this.screens); }
	public boolean isArabicTranslation() {
		// True only when a current language exists and its code is exactly "ar".
		return((LanguageStore.getCurrentLanguage() != null) && (LanguageStore.getCurrentLanguage().code.equals("ar"))); }

	// Detects the device language and, for the bundled languages, loads the tab-separated translation table.
	public void loadTranslations()
	{
		this.languageCode = this.application.getResources().getConfiguration().locale.getLanguage();
		// Any non-English language sets this flag, including ones with no bundled table. For
		// example, "fr" sets it but loads nothing.
		this.forceEnglish = !this.languageCode.startsWith("en");
		// Cleared first so a switch from one bundled language to another leaves none of the old
		// strings behind.
		this.extraData.clear();
		if ((languageCode.startsWith("de")) || (languageCode.startsWith("ko")) || (languageCode.startsWith("ja"))
				|| (languageCode.startsWith("zh")) || (languageCode.startsWith("zz")))
		{
			// The prefix test above guarantees at least two characters, so substring(0, 2) cannot
			// fail. For example, "zh" reads "Translate_zh.txt".
			String text = settings.readTextFileEncoded("Translate_" + languageCode.substring(0, 2) + ".txt", true);
			if (text != null)
			{
				// Lines are split on CRLF only. The -1 limit keeps trailing empty strings, and the
				// length check then skips them.
				for (String line : text.split("\r\n", -1))
				{
					if (line.length() > 0)
					{
						// Each non-empty line is expected to hold key, tab, value, and only the
						// first two columns are used. A literal backslash-n in either column
						// becomes a real newline.
						String[] cols = line.split("\t");
						this.extraData.put(cols[0].replace("\\n", "\n"), cols[1].replace("\\n", "\n"));
					}
				}
			}
		}
	}
	public Deck getActiveDeck() {
		// Falls back to the deck set by setMainDeck when no deck has been selected.
		if (this.activeDeck == null) {
			return(this.currentDeck2); }
		return(this.activeDeck); }
	public void setSortOrder(int idx) {
		this.pageIndex = idx; }

	public void setMainDeck(Deck val) {
		this.currentDeck2 = val; }
	public void setSelectedDeck(Deck val) {
		this.activeDeck = val; }
	public int getSdkVersion() {
		return(this.sdkVersion); }
	public void setTerminated()	{
		this.resultReady = true; }
	public DeckSyncController getRandom() {
		// Created on first use and reused after that.
		if (this.deckIo == null) {
			this.deckIo = new DeckSyncController(); }
		return(this.deckIo); }

	public void setActivity(Activity hostActivity) {
		this.hostActivity = hostActivity; }
	public ActionHandler getDataStore()	{
		return(this.colorSettings); }
	public GlobalOptions getDeckDatabase() {
		return(this.appSettings); }
	public CloudStore getAudioManager()	{
		if (this.audioManager == null) {
			// Created lazily. It reads application, so initialize must already have run.
			this.audioManager = new CloudStore(2, this.application); }
		return(this.audioManager); }
	public void setSearchText(String text) {
		this.requestResult = text; }
	public ArrayList getPendingList2() {
		if (this.pending == null) {
			this.pending = new ArrayList(); }
		return(this.pending); }

	public void onActivityStarted(Activity activity)
	{
		// The hook runs only when no activity is running and loaded is false. Because initialize
		// sets loaded to true, the first start after it does not fire the hook unless
		// setLoaded(false) was called.
		if ((this.activityCount == 0) && (!this.loaded)) {
			this.onAppForeground(); }
		// Incremented after the check, so the check sees the count from before this activity.
		this.activityCount++;
	}

	public boolean isDebugMode() {
		return(this.debugMode); }
	public void setDebugMode(boolean debug) {
		this.debugMode = debug; }
	public boolean isFinishActivitiesEnabled()
	{
		boolean flag = false;
		int i = 0;

		// The system setting is read only on API 17 and above. Older devices always report false.
		if (this.sdkVersion >= 17) {
			// Returns 0 when the setting is absent, which counts as disabled.
			i = Settings.System.getInt(application.getContentResolver(), "always_finish_activities", 0); }
		if (i == 1) {
			flag = true; }
		return(flag);
	}
	public void onActivityStopped()
	{
		// Each call must pair with an earlier onActivityStarted. The background hook runs only
		// when the count lands exactly on zero.
		this.activityCount--;
		if (activityCount == 0)	{
			onAppBackground(); }
	}
	/**
	 * A deck with a parent goes into that parent's pending list, not into the top-level decks.
	 */
	public void addDeck(Deck deck, Deck parent) {
		if (parent == null) {
			this.decks.add(deck); }
		else {
			parent.getChildDecks().add(deck); }
	}
	public Deck createDeck(String title, boolean flag, Deck parent) {
		// The new deck gets a DeckOptions built from the global deck options, so it starts with
		// the current defaults.
		DeckOptions options = new DeckOptions(this.getDeckDatabase().getDeckOptions());
		Deck deck = null;
		int newPos;

		// The position is the current size of the list. For example, with 5 top-level decks the
		// new deck gets position 5.
		if (parent == null) {
			newPos = this.decks.size(); }
		else {
			newPos = parent.getChildDecks().size(); }

		// The first argument is the parent's due count, or 0 for a top-level deck. Apart from
		// title and flag, the other arguments are fixed defaults.
		deck = new Deck((parent == null) ? 0 : parent.getDeckId(), newPos, title, null, 3, null, flag, null, 0, 0, 0, 0, null, null,
				null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null, 0, false, false, false, 0, 0, null, null, null,
				null, options, null, 0);

		this.addDeck(deck, parent);
		return(deck);
	}
	public void setCurrentDeck(Deck deck) {
		this.currentDeck = deck; }
	public void setDecksScreen(DecksActivity activity) {
		this.decksScreen = activity; }
	public void setLoaded(boolean active) {
		this.loaded = active; }

	/**
	 * Returns null when the value is within range or the caption is not handled, and otherwise an
	 * error message. Most captions match exactly, while numbered families such as "Volume " match
	 * by prefix.
	 */
	public String validateSettingValue(OptionItem item, String text)
	{
		String error = null;
		String caption = item.getKey();

		if ((caption.equals("Notify Total Due Count")) || (caption.equals("Notify Total Due Count")))
		{
			// Each check compares the parsed number, so whatever parseIntSafe returns for
			// non-numeric text decides whether that text passes.
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 250)) {
				error = "Please enter a number between 1 and 250."; }
		}
		else if (caption.equals("Push Back Days"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < -100) || (val > 100)) {
				error = "Please enter a number between -100 and 100."; }
		}
		else if (caption.equals("Minimum Font Size"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 12) || (val > 40)) {
				error = "Please enter a number between 12 and 40."; }
		}
		else if (caption.equals("Max New Cards"))
		{
			int val = settings.parseIntSafe(text);
			// A null entry is rejected outright here, even though 0 is a valid value.
			if ((text == null) || (val < 0) || (val > 200)) {
				error = "Please enter a number between 0 and 200."; }
		}
		else if (caption.equals("Max Cards in Round"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 10000)) {
				error = "Please enter a number between 1 and 10000."; }
		}
		else if (caption.equals("First Interval After Correct"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 500)) {
				error = "Please enter a number between 1 and 500."; }
		}
		else if (caption.equals("First Interval After Strong"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 200)) {
				error = "Please enter a number between 1 and 90."; }
		}
		else if (caption.equals("Minimum Interval"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 48)) {
				error = "Please enter a number between 1 and 48."; }
		}
		else if (caption.equals("Maximum Interval"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 7) || (val > 2700)) {
				error = "Please enter a number between 7 and 2700."; }
		}
		else if (caption.equals("Target Interval"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 7) || (val > 730)) {
				error = "Please enter a number between 7 and 730."; }
		}
		else if (caption.equals("Max Interval After Wrong"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 31)) {
				error = "Please enter a number between 1 and 31."; }
		}
		else if (caption.equals("Wrong Interval Factor"))
		{
			if (text != null) {
				// A decimal comma becomes a dot before parsing, so "0,5" is read as 0.5.
				text = text.replace(",", "."); }
			double val = settings.parseFloatSafe(text);
			if ((val < 0.1) || (val > 1)) {
				error = "Please enter a number between 0.1 and 1.0"; }
		}
		else if (caption.equals("Correct Interval Factor"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			double val = settings.parseFloatSafe(text);
			if ((val < 1) || (val > 3)) {
				error = "Please enter a number between 1.0 and 3.0"; }
		}
		else if (caption.equals("Strong Interval Factor"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			double val = settings.parseFloatSafe(text);
			if ((val < 1) || (val > 10)) {
				error = "Please enter a number between 1.0 and 10.0"; }
		}
		else if (caption.equals("Early Correct Factor"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			double val = settings.parseFloatSafe(text);
			if ((val < 1) || (val > 3)) {
				error = "Please enter a number between 1.0 and 3.0"; }
		}
		else if (caption.startsWith("Play Count "))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 1) || (val > 100)) {
				error = "Please enter a number between 1 and 100."; }
		}
		else if (caption.startsWith("Play Delay "))
		{
			int val = settings.parseIntSafe(text);
			// A blank or null entry is rejected whatever it parses to, because 0 is inside the
			// allowed range.
			if ((val < 0) || (val > 100) || (text == null) || (text.length() == 0)) {
				error = "Please enter a number between 0 and 100."; }
		}
		else if (caption.startsWith("Volume "))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 0) || (val > 100) || (text == null) || (text.length() == 0)) {
				error = "Please enter a number between 0 and 100."; }
		}
		else if (caption.startsWith("Slideshow Delay "))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			float val = settings.parseFloatSafe(text);
			if ((val < 0.5) || (val > 45)) {
				error = "Please enter a number between 0.5 and 45."; }
		}
		else if (caption.startsWith("Slide Delay After Sound Sec "))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 0) || (val > 45)) {
				error = "Please enter a number between 0 and 45."; }
		}
		else if (caption.startsWith("Slide Delay After Sound Perc "))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 0) || (val > 400)) {
				error = "Please enter a number between 0 and 400."; }
		}
		else if (caption.equals("Alarm Delay"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			float val = settings.parseFloatSafe(text);
			if ((val < 0.5) || (val > 300)) {
				error = "Please enter a number between 0.5 and 300."; }
		}
		else if (caption.equals("Timer Hide Question 1"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			float val = settings.parseFloatSafe(text);
			if ((val < 0) || (val > 30)) {
				error = "Please enter a number between 0 and 30."; }
		}
		else if (caption.equals("Timer Hide Question 2"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			float val = settings.parseFloatSafe(text);
			if ((val < 0) || (val > 30)) {
				error = "Please enter a number between 0 and 30."; }
		}
		else if (caption.equals("Timer MC Hide Answers 1"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			float val = settings.parseFloatSafe(text);
			if ((val < 0) || (val > 30)) {
				error = "Please enter a number between 0 and 30."; }
		}
		else if (caption.equals("Timer MC Hide Answers 2"))
		{
			if (text != null) {
				text = text.replace(",", "."); }
			float val = settings.parseFloatSafe(text);
			if ((val < 0) || (val > 30)) {
				error = "Please enter a number between 0 and 30."; }
		}
		else if (caption.equals("Zoom Factor"))
		{
			float val = settings.parseFloatSafe(text);
			// The value is scaled and truncated before the range test. For example, 0.799 gives 79
			// and is rejected, while 3.004 gives 300 and is accepted. Commas are not converted for
			// this caption.
			int val2 = (int)(val * 100);
			if ((val2 < 80) || (val2 > 300)) {
				error = "Please enter a number between 0.8 and 3.0."; }
		}
		else if (caption.equals("Keyboard Height %"))
		{
			int val = settings.parseIntSafe(text);
			if ((val < 20) || (val > 80)) {
				error = "Please enter a number between 20 and 80."; }
		}
		return(error);
	}

/**
 * Returns the stored key bytes as they are.
 */
public byte[] getCipherKey() { return(fileBytes); }
/**
 * Must be the first call. It stores the Application, marks the object as loaded and changed,
 * initialises App, and sets the fixed feature flags.
 */
public void initialize(Application application) {
		this.application = application;
		this.loaded = true;
		this.changed = true;
		App.init(application);

		this.cloudSyncEnabled = true;
		this.isChineseApp = false;
		this.useJapaneseTheme = false;
		this.applyToAllDecks = false;
		this.importEnabled = false;
		this.encryptResponses = false;
		this.altGoalMode = false;
		this.packDecksEnabled = false;
		this.customLite = false;
		this.isPlaySoundEnabled = false;
		this.dbWarningOnly = false;
		this.animateCards = true;

		this.tabletLayout = false;
		this.isKindle = false;
		this.isConnected = false;
		this.isLocked = false;
	}
	/**
	 * Orders WeightedItem objects by ascending weight and returns 0 for equal weights. Because it
	 * is a raw Comparator, passing any other type causes a ClassCastException in the cast.
	 */
	private static class DueDateComparator implements Comparator
	{
		public int compareByValue(WeightedItem obj1, WeightedItem obj2)
		{
			if (obj1.weight == obj2.weight) {
				return 0; }
			else if (obj1.weight < obj2.weight) {
				return -1; }
			return 1;
		}
		@Override
		public int compare(Object obj1, Object obj2) {
			return(compareByValue((WeightedItem)obj1, (WeightedItem)obj2)); }
	}
	// Asks the server whether any owned paid deck has a newer version available.
	private class PaidCheckTask implements Runnable
	{
		@Override
		public void run()
		{
			// The request identifies the app by the last segment of its package id, with dots
			// turned into slashes, and by the device id. A random number below 99000 is added so
			// each request URL differs.
			String packageId = settings.getPackageId();
			String subPath = settings.lastPathSegment(packageId.replace(".", "/"));
			String devId = settings.getOrCreateDeviceId();
			String requestUrl = String.format(Locale.US, "https://paid-decks.example/Flashcards/HandlePaid%s.aspx?app=%s&dev=%s&rnd=%d",
					PaidDecksActivity.getStoreSuffix(), subPath, devId, settings.getRandom().nextInt(99000));
			boolean shouldUpdate = false;
			// In this response object, a non-null path means the request failed, and title holds
			// the body text.
			DocumentInfo dateInfo = settings.getRequest(requestUrl);

			// Parsing goes ahead only on success, and only when the body does not start with
			// "Error::".
			if ((dateInfo.path == null) && (dateInfo.title != null) && (!dateInfo.title.startsWith("Error::")))
			{
				// When encryptResponses is set, the body is decrypted with the key from
				// getCipherKey before it is split into rows.
				if (encryptResponses) {
					dateInfo.title = AesCipher.decryptText(dateInfo.title, getCipherKey()); }

				ArrayList pendingList = new ArrayList();
				ArrayList skipList = new ArrayList();
				int section = 0;
				String[] rows = dateInfo.title.split("\r\n", -1);
				int len = rows.length;
				for (int i = 0; i < len; i++)
				{
					String st = rows[i];
					String[] cols = st.split("\t", -1);
					boolean isFound = false;
					// Decides whether this row describes a product.
					if (applyToAllDecks)
					{
						// In this mode, any row with 3 to 8 columns counts, except the header row
						// that starts with "ShortProductID".
						if ((cols.length >= 3) && (cols.length <= 8) && (!cols[0].equals("ShortProductID"))) {
							isFound = true; }
					}
					else if (!encryptResponses) {
						isFound = false; }
					else if (st.equals("SetList"))
					{
						section = 1;
						isFound = false;
					}
					else if (st.equals("SetDeckVersion"))
					{
						section = 2;
						isFound = false;
					}
					else if (st.equals("CodeSet"))
					{
						section = 3;
						isFound = false;
					}
					else if ((section != 2) || (cols.length < 3)) {
						isFound = false; }
					else {
						isFound = true; }

					if (isFound)
					{
						String prodId = cols[0];
						int intval = settings.parseIntSafe(cols[1]);
						int val2 = settings.parseIntSafe(cols[2]);
						// In encrypted mode, rows whose product is "about" are skipped.
						if ((encryptResponses) && (prodId.equals("about"))) {
							continue; }

						// Looks up the local deck whose tag matches the second column.
						Deck firstDeck = Deck.findByTag(decks, intval, true);
						// Records products whose deck is missing, or whose depth limit is below
						// the server value. For example, a limit of 3 against a value of 4 is
						// added. Each product is added at most once.
						if (((firstDeck == null) || (firstDeck.getDepthLimit() < val2)) && (!skipList.contains(prodId)))
							skipList.add(prodId);

						// Records each product that has a local deck, at most once.
						if ((firstDeck != null) && (!pendingList.contains(prodId)))
							pendingList.add(prodId);
					}
				}

				// An update is flagged only for a product that is both present locally and
				// outdated. For example, with pending [X] and skip [X, Y], the result is true. A
				// product with no deck sits only in skipList and never counts.
				for (String id : (ArrayList<String>) pendingList)
				{
					if (skipList.contains(id)) {
						shouldUpdate = true; }
				}
			}
			// Copied into a final variable so the posted Runnable can read it.
			final boolean finalShouldUpdate = shouldUpdate;
			// Posted even when the request failed, so a failure resets paidHasUpdate to false and
			// always clears isPaused.
			settings.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					paidHasUpdate = finalShouldUpdate;
					isPaused = false;
				}
			});
		}
	}
	// Downloads the font list and opens the "Download Font" screen with it.
	private class FontListTask implements Runnable
	{
		/**
		 * The screen the font list is opened from.
		 */
		ScreenActivity screenObj;

		public FontListTask(ScreenActivity sc) {
			this.screenObj = sc; }
		@Override
		public void run()
		{
			// Runs on the worker thread, and the result is handled in the posted Runnable.
			final DocumentInfo response = settings.getRequest("https://storage.example/fonts/FontList.txt");
			settings.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					// The dialog is dismissed first, whether the fetch succeeded or failed.
					settings.dismissDialog();
					if (response.path != null) {
						settings.showAlert("Error reading font list.", response.path, 1, null); }
					else
					{
						int idx;
						// Font files already present under dataDir + "Fonts/" mark their list
						// entries as already downloaded.
						ArrayList fileNames = settings.listFileNames(dataDir + "Fonts/");
						OptionGroup group = ((OptionGroup)(screens.get("Download Font")));
						// Section 0 is cleared so that running this again does not duplicate
						// entries.
						group.setSection(0);
						String[] lines = response.title.split("\r\n", -1);
						int len = lines.length;
						for (idx = 0; idx < len; idx++)
						{
							String st = lines[idx];
							if (st.length() > 0)
							{
								String[] tabs = st.split("\t");
								// Only rows with at least three tab-separated columns whose first
								// column is "Android" are used. tabs[1] becomes the caption and
								// tabs[2] the file name. For example, "Android\tSerif\tserif.ttf"
								// adds "Serif" and checks for serif.ttf.
								if ((tabs.length >= 3) && (tabs[0].equals("Android")))
								{
									boolean isFound = fileNames.contains(tabs[2]);
									group.b(0, "Download Font", tabs[1], "Button L", null, 0, null, null, null, isFound, 0, tabs[2]);
								}
							}
						}
						// The group and colorSettings are attached before the screen opens, so
						// that screen can read them.
						settings.setExtraArgs(group, colorSettings);
						settings.openActivity(screenObj, ScreenActivity.class);
					}
				}
			});
		}
	}
	/**
	 * Applies deck updates on a worker thread. If pack decks are enabled and the item count
	 * changed, it reassigns pack decks and, when premiumPaid is set, rebuilds smart decks. The
	 * result is then reported to onUpdateDone on the handler thread.
	 */
	private class DeckRefreshTask implements Runnable 
	{
		ArrayList deckList;
		
		public DeckRefreshTask(ArrayList list)
		{
			this.deckList = list;
		}
		
		@Override
		public void run()
		{
			// The count is taken before the updates so a change can be detected afterwards.
			int val0 = getItems().size();
			final String result = new DeckUpdater().applyUpdates(deckList);
			// For example, 10 items before and 12 after causes reassignment, while an unchanged
			// count skips it.
			if ((packDecksEnabled) && (getItems().size() != val0))
			{
				assignPackDecks(settings.getPackageId());
				if (premiumPaid) {
					createSmartDecks(); }
			}
			settings.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					// The result string from applyUpdates is handed over on the handler thread.
					onUpdateDone(result);
				}
			});
		}
	}

	/*
	 * Holds app-wide state as a single shared object and runs startup: commonInit loads theme groups,
	 * decks and global options, builds the option menus, applies first-run defaults when the database
	 * was freshly copied plus one-time migrations guarded by pref flags, then calls startUp. Settings
	 * screens reach this class through colorSettings and resetListener, which only forward to its
	 * private methods. Slow work runs on background threads: DeckRefreshTask applies pending deck
	 * updates and posts onUpdateDone, which saves and resumes startUp, while paid-status and account
	 * checks start their own tasks. Sync results arrive in onSyncFinished, which either notifies a
	 * registered callback or drives the host activity.
	 */

	/**
	 * Either reloads the lists on a repeat start or performs the full first start; on the full
	 * path it ends in startUp unless it returns early for a missing activity, an invalid database,
	 * or pending deck updates handed to a background task.
	 */
	private void commonInit() {
		// Already started once: only reload the lists
		if (this.alreadyLoaded) {
			// Lists are cleared and refilled in place, so holders of the existing ArrayList
			// objects see the new contents.
			this.cardThemeGroups.clear();
			CardThemeGroup.loadGroups(this.cardThemeGroups);
			this.themeGroups.clear();
			ThemeGroup.loadGroups(this.themeGroups);
			this.decks.clear();
			Deck.loadDecks(this.decks);
			this.appSettings.applyAppProfile();
			return;
		}

		// The key is set on Database before any list is loaded below, and it depends on
		// encryptResponses, so that flag must already be set when this runs.
		this.fileBytes = AesCipher.getKeyBytes(this.encryptResponses ? getAltKeySeed() : getKeySeed());
		this.backupNames[0] = AppContext.decode("UD7JZHOEINIZ4PBJJZJV");
		this.backupNames[1] = AppContext.decode("NbrOY8kW8D+iLLAF3YCD+F+YnoJtLooUXdARsyAI");
		this.backupNames[2] = AppContext.decode("BmpMTzmkZ2");
		this.backupNames[3] = AppContext.decode("EGllBohwt9eLoHxDP_BGWPp1OQOX1AM15 BHazTx");
		// Done ahead of the loads that follow.
		Database.get().key = this.fileBytes;

		CardThemeGroup.loadGroups(this.cardThemeGroups = new ArrayList<>());
		ThemeGroup.loadGroups(this.themeGroups = new ArrayList<>());
		Deck.loadDecks(this.decks = new ArrayList<>());
		// isTocfl is set only when the deck found with tag 1 exists and its text path starts with
		// "tocfl".
		Deck firstDeck = Deck.findByTag(this.decks, 1, true);
		if (firstDeck != null && firstDeck.getDescription() != null && firstDeck.getDescription().startsWith("tocfl")) this.isTocfl = true;
		(this.appSettings = new GlobalOptions()).applyAppProfile();

		// Translations and saved settings are loaded before the menus are built, since the menus
		// and the checks below read those fields.
		this.extraData = new HashMap<>();
		this.loadTranslations();
		this.loadSettings();
		this.screens = new HashMap<>();
		// A new start rebuilds every screen, so the deck import/export controller builds its screens again too.
		this.deckIo = null;
		// The same for the folder sync screens (Sync Setup, Sync Download).
		this.cardStore = null;

		// Forwards every option-screen request to the matching private method of this class, so
		// screens never touch the fields directly.
		this.colorSettings = new ActionHandler() {
			public void setValue(OptionItem optionItem, String value, ScreenActivity screenActivity) {
				AppSettings.this.setItemValue(optionItem, value, screenActivity);
			}
			public ArrayList getChoices(OptionItem optionItem) {
				return AppSettings.this.getOptionList(optionItem);
			}
			public String getValue(OptionItem optionItem) {
				return AppSettings.this.getSettingValue(optionItem);
			}
			public String validateValue(OptionItem optionItem, String value) {
				return AppSettings.this.validateSettingValue(optionItem, value);
			}
			public void onButton(OptionItem optionItem, ScreenActivity screenActivity) {
				AppSettings.this.handleMenuItem(optionItem, screenActivity);
			}
			public String getAllDecksValue(OptionItem optionItem) {
				return AppSettings.this.getDeckMode(optionItem);
			}
			public void onValueChanged(OptionItem optionItem, String value, Deck deck1, Deck deck2, boolean flag1) {
				AppSettings.this.applyOption(optionItem, value, deck1, deck2, flag1);
			}
			public String getDeckValue(OptionItem optionItem, Deck deck1, Deck deck2) {
				return AppSettings.this.describeOption(optionItem, deck1, deck2);
			}
		};
		// Built after colorSettings is assigned; this is the only step between creating the empty
		// screens map and updateMediaOption.
		this.buildGlobalOptionsMenus();

		this.resetListener = new DialogListener() {
			public void onDialogResult(String title, String button, int index) {
				AppSettings.this.onDialogResult(title, button, index);
			}
		};
		// Needs screens to hold "Other Options", which only the menu built above can have put
		// there.
		this.updateMediaOption();

		// Single-pixel placeholder bitmap; the Arabic font is loaded only in altGoalMode.
		this.blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		this.fontTypeface = Typeface.createFromAsset(this.application.getAssets(), "Fonts/Roboto-Medium.ttf");
		if (this.altGoalMode) this.arabicTypeface = Typeface.createFromAsset(this.application.getAssets(), "Fonts/NotoNaskhArabic-Regular.ttf");

		// Without an activity the rest of startup, including migrations and startUp, is skipped
		// for this launch.
		if (this.activity == null) {
			Log.v("ept", "Returning from data start for low memory.");
			return;
		}

		// Validity is checked only when both useJapaneseTheme and animateCards are on; with
		// dbWarningOnly false the app stops here and startUp never runs, otherwise it warns and
		// continues.
		if (this.useJapaneseTheme && this.animateCards && !this.settings.isDatabaseValid()) {
			if (this.dbWarningOnly == false) {
				settings.showAlert(null, "Database is invalid.  Cannot start app.", 1, null);
				return;
			}
			settings.showAlert(null, "Warning, database is invalid.", 1, null);
		}

		// First run after a fresh database copy with cloud sync on and a German or Korean locale
		// replaces the first deck with a localized intro deck.
		if (this.dbCopied) {
			boolean extraTxtFlag = languageCode.startsWith("de") || languageCode.startsWith("ko");
			if (this.cloudSyncEnabled) if (extraTxtFlag) {
				removeDeck((Deck)decks.get(0), null);
				String filePath;
				String fileName = null;
				if (languageCode.startsWith("de")) fileName = "IntroDeckGerman.txt";
				else if (languageCode.startsWith("ko")) fileName = "IntroDeckKorean.txt";

				// The asset is copied to the Temp folder after deleting any old copy, then
				// imported with importing set to true only for the duration of the import.
				filePath = dataDir + "Temp/" + fileName;
				settings.deleteFile(filePath);
				settings.copyFileOrAsset(fileName, filePath, true);
				this.importing = true;
				getRandom().importFile(filePath, null);
				this.importing = false;
				// Moves the last deck to the front, so the deck just imported takes the slot of
				// the deleted one when the import appended it.
				moveDeck(decks.size() - 1, 0, null);
			}
		}

		// One-time fix guarded by a pref flag: a fresh copy just records the flag, otherwise the
		// fix runs once and the flag is saved first.
		if (this.applyToAllDecks && this.settings.getPackageId().equals("com.fillmore.jp.kiken")) {
			if (this.dbCopied) this.settings.putIntSave("FlipFadeFixed_2014_05", 1);
			else if (this.settings.getPrefInt("FlipFadeFixed_2014_05") != 1) {
				this.settings.putIntSave("FlipFadeFixed_2014_05", 1);
				ArrayList<Deck> deckList = (ArrayList<Deck>)Deck.filterCardList(this.decks, true, false, true);
				// Only decks whose time limit lies in 201 to 299 inclusive are made compact; for
				// example 250 is changed, 300 is not.
				for (Deck tdeck : deckList) if (tdeck.getTimeLimit() >= 201 && tdeck.getTimeLimit() <= 299) tdeck.setCompact(true);
			}
		}

		// Same one-time pattern: an existing install has both slot values reset to 0 once.
		if (this.dbCopied) this.settings.putIntSave("FontSizeReset_2014_06", 1);
		else if (this.settings.getPrefInt("FontSizeReset_2014_06") != 1) {
			this.settings.putIntSave("FontSizeReset_2014_06", 1);
			this.getDeckDatabase().getDeckOptions().setFontSize(0, 0);
			this.getDeckDatabase().getDeckOptions().setFontSize(1, 0);
		}

		if (this.dbCopied) if (this.cloudSyncEnabled) {
			this.basicMenu = true;
			this.exportMsgShownDate = this.settings.nowSeconds();
			this.settings.putFloatSave("ExportMsgShown2", (float)this.exportMsgShownDate);
		}

		if (this.dbCopied) if (this.importEnabled) {
			this.exportMsgShownDate = this.settings.nowSeconds();
			this.settings.putFloatSave("ExportMsgShown2", (float)this.exportMsgShownDate);
		}

		// First-run defaults for a fresh copy; the slot size comes from one of three CardTheme
		// entries picked by package id.
		if (this.dbCopied) if (this.applyToAllDecks) {
			this.cardsDone = 2;
			this.getDeckDatabase().getDeckOptions().setOptionsFlag(true);
			this.getDeckDatabase().getDeckOptions().setSlotMode(0, 1);
			this.getDeckDatabase().getDeckOptions().setSlotMode(1, 1);
			this.browseUpMeans = 15;
			this.browseDownMeans = 15;
			this.getDeckDatabase().setHideAnswers(true);

			int we = CardTheme.itemAt(0).getValue();
			int station = CardTheme.itemAt(8).getValue();
			int flooding = CardTheme.itemAt(13).getValue();

			// Each package id maps to item 13, item 8 or item 0; ids given item 0 also get slot
			// styles, and some of them set quizletCanWrite. Unmatched ids keep the default size.
			if (this.settings.getPackageId().equals("com.fillmore.jp.fp")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);

			else if (this.settings.getPackageId().equals("com.fillmore.jp.komuinshiken"))
				this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.johogijutsu"))
				this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.dokugaku"))
				this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);

			else if (this.settings.getPackageId().equals("com.fillmore.jp.far")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.aa")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.bec")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.reg1")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.reg2")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.cpafarlite")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.batic")) this.getDeckDatabase().getDeckOptions().setCardTheme(station);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.social1")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.social2")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.FP2")) this.getDeckDatabase().getDeckOptions().setCardTheme(station);

			else if (this.settings.getPackageId().equals("com.fillmore.jp.FP3")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("jp.fillmoreplanning.syaroshi")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.kaibo")) {
				this.getDeckDatabase().getDeckOptions().setCardTheme(we);
				this.getDeckDatabase().getDeckOptions().setSlotStyle(0, 1);
				this.getDeckDatabase().getDeckOptions().setSlotStyle(1, 1);
				quizletCanWrite = true;
			}
			else if (this.settings.getPackageId().equals("com.fillmore.jp.shindan")) {
				this.getDeckDatabase().getDeckOptions().setCardTheme(we);
				this.getDeckDatabase().getDeckOptions().setSlotStyle(0, 1);
				this.getDeckDatabase().getDeckOptions().setSlotStyle(1, 1);
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.kanken")) {
				this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
				getDeckDatabase().setStudyMode(1);
				getDeckDatabase().setBrowseLimit(1);
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.e-boki3")) {
				this.getDeckDatabase().getDeckOptions().setCardTheme(we);
				this.getDeckDatabase().setStudyMode(1);
				this.getDeckDatabase().setBrowseLimit(1);
				quizletCanWrite = true;
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.kiken")) {
				this.getDeckDatabase().getDeckOptions().setCardTheme(we);
				quizletCanWrite = true;
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.anki")) this.getDeckDatabase().getDeckOptions().setCardTheme(flooding);
		}

		// Runs once on existing installs as well as fresh ones, since only the pref flag guards
		// it.
		if (this.applyToAllDecks) {
			if (this.settings.getPrefInt("SettingsFixed_2014_02") != 1) {
				this.settings.putIntSave("SettingsFixed_2014_02", 1);
				this.browseUpMeans = 15;
				this.browseDownMeans = 15;
				this.getDeckDatabase().setHideAnswers(true);
			}
		}

		// These fresh-copy blocks run in order, so when several flags are on, the last block that
		// sets the slot size wins; with packDecksEnabled, item 23 replaces item 3.
		if (this.dbCopied) if (this.importEnabled) {
			int marlin = CardTheme.itemAt(3).getValue();
			this.getDeckDatabase().getDeckOptions().setCardTheme(marlin);
		}

		if (this.dbCopied) if (this.altGoalMode) {
			this.cardsDone = 2;
			int marlin = CardTheme.itemAt(3).getValue();
			this.getDeckDatabase().getDeckOptions().setCardTheme(marlin);
			this.getDeckDatabase().setPenWidth(1);
			this.getDeckDatabase().setStudyMode(1);
			this.getDeckDatabase().setBrowseLimit(1);
			this.getDeckDatabase().getDeckOptions().setSlotType(2);
			this.getDeckDatabase().getDeckOptions().setOptionsFlag(true);
			this.settings.copyFileOrAsset("Fonts/NotoNaskhArabic-Regular.ttf", dataDir + "Fonts/NotoNaskhArabic-Regular.ttf", true);
		}

		if (this.dbCopied) if (this.packDecksEnabled) {
			this.getDeckDatabase().setShowWordList(true);
			int marlin = CardTheme.itemAt(23).getValue();
			this.getDeckDatabase().getDeckOptions().setCardTheme(marlin);
			this.getDeckDatabase().setStudyMode(1);
			this.getDeckDatabase().setBrowseLimit(1);
		}

		// Sets slot modes 0 through 4, five slots, unlike the two set for applyToAllDecks.
		if (this.dbCopied) if (this.encryptResponses) {
			this.cardsDone = 2;
			for (int i = 0; i < 5; i++) this.getDeckDatabase().getDeckOptions().setSlotMode(i, 1);
			this.standardUpMeans = 15;
			this.standardDownMeans = 15;
			this.browseUpMeans = 15;
			this.browseDownMeans = 15;
			this.getDeckDatabase().setDelaySeconds(2);
		}

		if (this.dbCopied) {
			// cardsDone becomes 1 only when none of the three blocks above set it to 2.
			if (!this.applyToAllDecks && !this.encryptResponses && !this.altGoalMode) this.cardsDone = 1;
			if (this.settings.isAmazonDevice()) this.getDeckDatabase().setShowWordList(true);
			// Saved here so the first-run defaults persist before any later step can return early.
			this.saveAll();
			this.appSettings.saveSettings();
			this.saveSettings();
		}

		// Pending deck updates are applied once per app version code and only when cloud sync is
		// off.
		if (!this.cloudSyncEnabled) {
			int versionCode = 0;
			try {
				// If the package lookup fails versionCode stays 0 and the update step is skipped.
				versionCode = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {}

			if (versionCode != 0) {
				// For example version code 57 gives the pref key "UpdatesApplied_57".
				String prefString = "UpdatesApplied_" + versionCode;
				// A fresh copy marks the version done without updating; otherwise the flag is
				// saved before the updates run, so they are attempted at most once per version.
				if (this.dbCopied) {
					this.settings.putIntSave(prefString, 1);
				} else if (this.settings.getPrefInt(prefString) != 1) {
					this.settings.putIntSave(prefString, 1);
					ArrayList items = new DeckUpdater().loadPendingUpdates();
					if (items.size() != 0) {
						settings.updateProgressDialog(this.hostActivity, "Updating...", 0);
						// Startup continues in onUpdateDone once the task finishes; the two logout
						// steps below are skipped on this launch.
						new Thread(new DeckRefreshTask(items)).start();
						return;
					}
				}
			}
		}

		// One-time logouts: each pref flag is set first, then the stored login state is cleared,
		// so they run once per install.
		if (!this.settings.getPrefBoolean("OneDriveLogout2023")) {
			this.settings.putBooleanSave("OneDriveLogout2023", true);
			this.settings.putBooleanSave("OneDriveHasLoggedIn", false);
		}

		if (!this.settings.getPrefBoolean("GoogleDriveLogout2024")) {
			this.settings.putBooleanSave("GoogleDriveLogout2024", true);
			this.settings.putBooleanSave("GoogleLoggedIn", false);
			this.settings.saveString("GoogleRefreshTokenString", null);
		}

		this.startUp();
	}

	private void stopAlarm() {
		getAlarm().cancelAlarm();
	}

	/**
	 * Routes the end of a sync either to a callback or to the host activity, depending on the sync
	 * manager's silent flag.
	 */
	private void onSyncFinished() {
		// In silent mode a registered syncHandler is called at once; without one, resultPending is
		// set for later pickup.
		if (getSyncManager().silent) {
			Callback handler = this.syncHandler;
			if (handler != null) handler.onResult(null, null);
			else getSyncManager().resultPending = true;
			// The update alert needs notifications enabled, an update or pack update, and at least
			// one live activity.
			if (getDeckDatabase().notifyUpdates() && (getSyncManager().hasUpdate || getSyncManager().hasPackUpdate) && this.activityCount > 0) {
				this.settings.showAlert("Sync", "An update is available.", 1, null);
				return;
			}
		} else {
			// Finishing takes priority over everything else; exit code 6 is set first only when
			// the log was requested.
			if (getSyncManager().finishActivity) {
				if (getSyncManager().showLog) {
					setSortOrder(6);
					this.hostActivity.finish();
					return;
				}
				this.hostActivity.finish();
				return;
			}
			// Opens the stored "Sync Log" screen through the pending-screen mechanism with
			// colorSettings as its handler.
			if (getSyncManager().showLog) {
				OptionGroup group = (OptionGroup)this.screens.get("Sync Log");
				this.settings.setExtraArgs(group, this.colorSettings);
				this.settings.openActivity(getActivity(), ScreenActivity.class);
				return;
			}
			if (getSyncManager().hasUpdate || getSyncManager().hasPackUpdate) {
				getSyncHelper().continueSync(this.hostActivity);
				return;
			}
		}
	}

	/**
	 * Starts a background paid-status check when it is due and none is running; paidCheckRunning
	 * blocks overlapping checks.
	 */
	private void checkPaidStatus() {
		if (!this.cloudSyncEnabled && getDeckDatabase().needsPaidCheck() && !this.paidCheckRunning && !this.paidCheckDisabled) {
			// Intervals are in seconds: 259200 is three days, 432000 five days, and 15 seconds
			// when dbWarningOnly is set.
			double interval = this.encryptResponses ? 259200.0 : 432000.0;
			if (this.dbWarningOnly) interval = 15.0;
			// The due date is stored in milliseconds and converted to seconds to compare with
			// nowSeconds.
			double dueDate = this.settings.getPrefLong("PaidCheckDue_2014_07") / 1000.0;
			double now = this.settings.nowSeconds();
			if (!(now < dueDate)) {
				// Next due date is saved before the thread starts; for example now 1,000,000 s
				// with the five-day interval stores 1,432,000,000 ms.
				this.settings.putLongSave("PaidCheckDue_2014_07", (long)((now + interval) * 1000.0));
				this.paidCheckRunning = true;
				new Thread(new PaidCheckTask()).start();
			}
		}
	}

	// Applies the chosen gesture preset, or resets the current deck's cards
	private void onDialogResult(String title, String button, int index) {
		// Gesture presets apply only when the "Set Defaults?" dialog returns index 1; a button
		// text matching no preset changes nothing.
		if (title != null && title.equals("Set Defaults?") && index == 1) {
			if (button.equals("Standard")) {
				cardsDone = 2;
				gestureStdRight = 4;
				standardUpMeans = 3;
				standardDownMeans = 1;
				cardCount = 5;
				standardTapLeftMeans = 15;
				standardTapRightMeans = 15;
				standardTapTopMeans = 15;
				standardTapBottomMeans = 15;
				browseLeftMeans = 8;
				browseRightMeans = 9;
				browseUpMeans = 6;
				browseDownMeans = 5;
				browseTapMeans = 5;
				browseTapLeftMeans = 15;
				browseTapRightMeans = 15;
				browseTapTopMeans = 15;
				browseTapBottomMeans = 15;
				getDeckDatabase().setStudyButtons(CardFlag.createMenuSet());
				getDeckDatabase().setBrowseButtons(CardFlag.createDefaultSet());
				getDeckDatabase().setDelaySeconds(0);
				answerButtonMode = 0;
				return;
			}
			// Same gestures as Standard, but with correct and wrong buttons and answerButtonMode
			// 1.
			if (button.equals("Show Correct & Wrong Buttons")) {
				cardsDone = 2;
				gestureStdRight = 4;
				standardUpMeans = 3;
				standardDownMeans = 1;
				cardCount = 5;
				standardTapLeftMeans = 15;
				standardTapRightMeans = 15;
				standardTapTopMeans = 15;
				standardTapBottomMeans = 15;
				browseLeftMeans = 8;
				browseRightMeans = 9;
				browseUpMeans = 6;
				browseDownMeans = 5;
				browseTapMeans = 5;
				browseTapLeftMeans = 15;
				browseTapRightMeans = 15;
				browseTapTopMeans = 15;
				browseTapBottomMeans = 15;
				getDeckDatabase().setStudyButtons(CardFlag.createBrowseSet());
				getDeckDatabase().setBrowseButtons(CardFlag.createDefaultSet());
				getDeckDatabase().setDelaySeconds(0);
				answerButtonMode = 1;
				return;
			}
			// Moves card actions from swipes to taps and sets a two-second delay.
			if (button.equals("Love to Tap")) {
				cardsDone = 15;
				gestureStdRight = 15;
				standardUpMeans = 15;
				standardDownMeans = 15;
				cardCount = 5;
				standardTapLeftMeans = 4;
				standardTapRightMeans = 2;
				standardTapTopMeans = 3;
				standardTapBottomMeans = 1;
				browseLeftMeans = 15;
				browseRightMeans = 15;
				browseUpMeans = 15;
				browseDownMeans = 15;
				browseTapMeans = 5;
				browseTapLeftMeans = 9;
				browseTapRightMeans = 8;
				browseTapTopMeans = 6;
				browseTapBottomMeans = 5;
				getDeckDatabase().setStudyButtons(CardFlag.createMenuSet());
				getDeckDatabase().setBrowseButtons(CardFlag.createDefaultSet());
				getDeckDatabase().setDelaySeconds(2);
				answerButtonMode = 0;
				return;
			}
			// Keeps horizontal swipes, moves vertical actions to top and bottom taps, and sets a
			// two-second delay.
			if (button.equals("Easy Scroll")) {
				cardsDone = 2;
				gestureStdRight = 4;
				standardUpMeans = 15;
				standardDownMeans = 15;
				cardCount = 5;
				standardTapLeftMeans = 15;
				standardTapRightMeans = 15;
				standardTapTopMeans = 3;
				standardTapBottomMeans = 1;
				browseLeftMeans = 8;
				browseRightMeans = 9;
				browseUpMeans = 15;
				browseDownMeans = 15;
				browseTapMeans = 5;
				browseTapLeftMeans = 15;
				browseTapRightMeans = 15;
				browseTapTopMeans = 6;
				browseTapBottomMeans = 5;
				getDeckDatabase().setStudyButtons(CardFlag.createMenuSet());
				getDeckDatabase().setBrowseButtons(CardFlag.createDefaultSet());
				getDeckDatabase().setDelaySeconds(2);
				answerButtonMode = 0;
				return;
			}
		} else if (!button.equals("Reset all excluded?") && !button.equals("Reset all to unknown?") || index != 1) {
			// For other dialogs the button text identifies the question; "Reset all flagged?" with
			// index 1 loads the cards and clears every flag.
			if (button.equals("Reset all flagged?") && index == 1) {
				currentDeck.getVisibleCards();
				for (Card card : (ArrayList<Card>)currentDeck.getVisibleCards()) {
					card.setFlagged(false);
				}
			}
		} else {
			// Reached only for "Reset all excluded?" or "Reset all to unknown?" with index 1;
			// every card goes back to level 0, bounded by the deck's max level.
			currentDeck.getVisibleCards();
			int maxLevel = currentDeck.getOptions().getMaxLevel();
			for (Card card : (ArrayList<Card>)currentDeck.getVisibleCards()) {
				card.setLapseCount(0, maxLevel);
			}
		}
	}

	private void updateMediaDir() {
		boolean useExternal = storeMediaExternal && deckDirectory != null;
		// For example with external storage off or no external dir, the media dir is dataDir plus
		// "Media/".
		mediaDir = (useExternal ? deckDirectory : dataDir) + "Media/";
	}

	private void noop() {}

	// Shows the internal and external media folders under the storage option
	private void updateMediaOption() {
		// Same rule as updateMediaDir, so the footer marks the folder actually in use.
		boolean useExternal = storeMediaExternal && deckDirectory != null;
		OptionGroup group = (OptionGroup)screens.get("Other Options");
		// The storage option is looked up in the last section of the "Other Options" screen; if it
		// is absent nothing changes.
		MenuSection section = group.getSection(group.getItems().size() - 1);
		OptionItem item = section.getItem("Store Media on External Storage");
		if (item != null) {
			// Hidden when there is no external dir, and the footer is then cleared to null.
			item.setHidden(deckDirectory == null);
			// The active folder gets a "* " prefix; with external storage in use the external line
			// is starred and the internal one is not.
			section.setFooter(deckDirectory != null
					? (useExternal ? "" : "* ") + "Internal Media: " + dataDir
					+ "Media/\n\n" + (!useExternal ? "" : "* ") + "External Media: " + deckDirectory
					+ "Media/\n\nIf changing media folder, you will need to copy any existing media manually."
					: null);
		}
	}

	/**
	 * Called back after DeckRefreshTask: saves the updated decks, closes the progress dialog, then
	 * resumes the startup that commonInit deferred.
	 */
	private void onUpdateDone(String counts) {
		this.saveAll();
		this.settings.dismissProgress();
		this.startUp();
	}

	/**
	 * Starts an account check only for a non-empty name and only while accountChecked is false.
	 */
	private void checkAccount(String name) {
		if (name != null && name.length() != 0 && !accountChecked) {
			new Thread(new AccountCheckTask(name)).start();
		}
	}

	/**
	 * Records, on the handler thread, the account name that checkAccount was given; accountChecked
	 * then keeps checkAccount from starting another check.
	 */
	private class AccountCheckTask implements Runnable {
		String name;
		public AccountCheckTask(String name) {this.name = name;}
		@Override
		public void run() {
			settings.getHandler().post(new Runnable() {public void run() {
				accountName = name;
				accountChecked = true;
			}});
		}
	}

	private void loadFontList(ScreenActivity activity) {
		// The loading flag is set before the thread starts, so readers see it as loading as soon
		// as the task can run.
		getInstance().fontListLoading = true;
		new Thread(new FontListTask(activity)).start();
	}

	public static AppSettings getInstance() {
		return instance;
	}

	// Passphrase from which the database key is derived
	private String getKeySeed() {
		// The prefix depends on cloudSyncEnabled, so the derived key differs between the two
		// modes.
		String prefix = cloudSyncEnabled ? "z" : "c";
		// Locale.US keeps the formatted seed independent of the device locale.
		return String.format(Locale.US, "%s%s", prefix, "KEY_SEED_PLACEH");
	}

	// Passphrase from which the database key is derived when encryptResponses is set
	private String getAltKeySeed() {
		String prefix = cloudSyncEnabled ? "z" : "c";
		return String.format(Locale.US, "%s%s", prefix, "ALT_SEED_PLACEH");
	}

	/*
	 * Holds app-wide state as one shared instance built by init: user options, the deck list, the
	 * SQLite databases and lazily built helpers such as the alarm, file store and cloud sync. setup
	 * must run first; it prepares external storage, copies the bundled database on first run, opens it
	 * and adds a missing CloudID column before calling commonInit. Deck edits (new decks and
	 * categories, moves, the combined smart decks) work on the decks list and renumber positions.
	 * Uploads run on a new thread and post their outcome back through the helper's handler, while
	 * beginRequest and awaitResult let one caller at a time wait for a result written elsewhere.
	 */

    private String buildObscuredName() {
        return String.format(Locale.US, "%s%s%s%s%s%s%s%s", "b", "unk", "eck", "ye", "and", "m", "a" + "n", "r");
    }

    /**
     * busy is set and the loading dialog shown before the thread starts, so the UI is already
     * locked when the task begins.
     */
    private void startBackgroundTask(String token, ScreenActivity activity) {
        getInstance().networkBusy = true;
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
            if (decke.getType() == 4 && decke.getChildDecks().size() == 0)
                emptyCats.add(decke);
        }
        for (Deck dk : (ArrayList<Deck>)emptyCats)
            removeDeck(dk, null);

        // moveDeck is called with the last index and 1 once per range, and it acts on the newly
        // appended range categories.
        for (int i = 0; i < ranges; i++)
            moveDeck(getItems().size() - 1, 1, null);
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
        networkBusy = false;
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
        if (getDeckDatabase().getSortAlpha()) {
            // Every deck in mode 3 that isn't paused has its dueCount reset and adds its due items
            // to one shared list, which is then sorted by due time.
            DueList dueList = new DueList();
            dueList.items = new ArrayList<>();
            int count = 0;
            for (Deck deck : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, true)) {
                if (deck.getOptions().getMode() == 3 && !deck.getOptions().isPaused()) {
                    deck.dueCount = 0;
                    deck.collectDueCards(dueList);
                }
            }
            Collections.sort(dueList.items, new DueDateComparator());
            double now = settings.nowSeconds();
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
            } while (count < getDeckDatabase().getMaxNewCards() || item.deck.dueCount < getDeckDatabase().getMaxReviewCards());
            double dueTime = item.weight;
            // A due time already in the past sets no alarm.
            if (dueTime > now) {
                getAlarm().scheduleAlarm(dueTime, settings.translate("Flashcards are due."), 1);
            }
        }
    }

    // Loads the cards of every deck, so that scheduleDueAlarm can collect their due items.
    private void prepareDecks() {
        for (Deck deck : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, true)) {
            deck.getVisibleCards();
        }
    }

    public Deck createDeck(String name, Deck parent) {
        // Each new deck gets its own copy of the default config, so later edits don't change the
        // shared default.
        DeckOptions config = new DeckOptions(getDeckDatabase().getDeckOptions());
        // The position is the sibling count, so the deck is appended after its siblings in the
        // parent's list or in the top-level list.
        Deck deck = new Deck(parent == null ? 0 : parent.getDeckId(), (parent == null ? decks : parent.getChildDecks()).size(), name, null, 0, null, false, null,
                0, 0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null,
                0, false, false, false, 0, 0, null, null, null, null, config, null, 0);
        addDeck(deck, parent);
        if (liteEdition && customLiteMode) {
            deck.setSubtitle("customlite");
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

    // Saves pending deck changes, then reads the deck list back from the database in place.
    private void reloadDecks() {
        saveAll();
        decks.clear();
        Deck.loadDecks(decks);
    }

    // Moving a deck into the category it is already in moves it back to the top level.
    public void moveDeck(Deck deck, Deck target) {
        ArrayList source;
        // Requires that a non-zero parent id can be found in decks, since its sub-deck list is
        // used directly.
        if (deck.getPriority2() == 0) {
            source = decks;
        } else {
            source = Deck.findByOrd(decks, deck.getPriority2(), false).getChildDecks();
        }
        source.remove(deck);
        ArrayList destination;
        if (deck.getPriority2() != target.getDeckId()) {
            destination = target.getChildDecks();
            deck.setParentId(target.getDeckId());
        } else {
            destination = decks;
            deck.setParentId(0);
        }
        destination.add(deck);
        // Both lists are renumbered, so the gap left in the source and the new entry in the
        // destination get consecutive positions.
        Deck.renumberDecks(source);
        Deck.renumberDecks(destination);
    }

    public void checkSync() {
        // While a sync is running, autoSync is put off until the wait finishes; the callback
        // clears busy and runs autoSync.
        if (com.elrarix.flashcards.features.sync.SyncManager.isRunning()) {
            settings.awaitSync(new Callback() {
                @Override
                public void onResult(Object result, Object extra) {
                    networkBusy = false;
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
        if (syncAccount != null && autoSyncEnabled && !syncSuspended && !getDeckDatabase().isSyncDisabled()) {
            // Gives up when offline, when on a metered link with Wi-Fi-only sync set, or when a
            // sync is already running.
            if (!settings.isNetworkAvailable() || settings.isOnWifiOnly() && getDeckDatabase().isSyncWifiOnly() || com.elrarix.flashcards.features.sync.SyncManager.isRunning()) {
                return;
            }
            boolean mainApp = settings.getPackageId().equals("com.elrarix.flashcards") && useAlternateSync;
            // PinyinHelper handles sync when this is the Chinese app, or the main package with
            // useAlternateSync set and PinyinHelper available; every other case uses VideoSync.
            if (!isChineseApp && (!mainApp || !PinyinHelper.isAvailable())) {
                VideoSync.startSync();
                return;
            }
            PinyinHelper.syncTocfl();
        }
    }

    public ArrayList getPending() {
        return pending;
    }

    public void syncAllDecks() {
        Callback callback = new Callback() {
            @Override
            public void onResult(Object result, Object extra) {
                refresh();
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
                refresh();
            }
        };
        getCloudSync().syncDeck(deck, callback);
    }

    // Rebuilds the deck list of the decks screen, as after a cloud sync or a new study list.
    public void refresh() {
        if (decksScreen != null) {
            decksScreen.refreshDeckList();
        }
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
                    public void onDialogResult(String s, String s2, int i) {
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
                        public void onDialogResult(String s, String s2, int i) {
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
            updateMediaDir();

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
        // commonInit.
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

        commonInit();
    }

    // Waits until no other request is active, then claims the slot for a new one.
    public void beginRequest() {
        // Polls every 200 ms; the flag is set only after the loop ends.
        while (requestInProgress) {
            settings.sleepQuietly(200);
        }
        requestInProgress = true;
        resultReady = false;
        requestResult = null;
    }

    // Waits for the result of the request started by beginRequest and releases the slot.
    public String awaitResult() {
        while (!resultReady) {
            settings.sleepQuietly(200);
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

    public String getMediaDir() {
        return mediaDir;
    }

    public ArrayList<CardThemeGroup> getCardList() {
        return cardThemeGroups;
    }

    public ArrayList<ThemeGroup> getDeckList() {
        return themeGroups;
    }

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
	// Central app state: stored preferences, the deck database and the option screens built from them.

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
            list = target.getChildDecks();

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
     * Creates the SyncManager on the first call and returns that same instance afterwards.
     */
    public SyncManager getSyncManager() {
        if (syncManager == null) {
            syncManager = new SyncManager();
        }
        return syncManager;
    }

    /**
     * The handle that openDatabase opens and stores in database: its callers read and write the
     * Deck, Card, Category, Theme and Version tables of Flashcards.sql.
     */
    public SQLiteDatabase getDatabase2() {
        return this.database;
    }

    // The content database (FlashcardsContent.sql) that setup opens for a "collo" build; null otherwise.
    public SQLiteDatabase getContentDatabase() {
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
        optionGroup.setSection(1);

        for (Deck currentDeck : (ArrayList<Deck>) currentDeck2.getMergedList()) {
            optionGroup.b(1, "ComboType2 Options", currentDeck.getDisplayName() + ((currentDeck.getType() == 3) ? " *" : ""),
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
            Database.get().db = database;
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
            optionGroup1.d("", null);
            optionGroup1.c(i, "SR Repeat Missed", "Repeat Missed", "Value 1", "List Current Deck", null, "Repeat Missed");
            // bool1 is always true in this branch, so the header passed is always "".
            optionGroup1.d((String) (bool1 ? "" : null), null);
            i++;
        } else {
            optionGroup1.d((String) null, null);
            optionGroup1.c(i, "Cards Become New", null, "Value 1", "List Current Deck", null, "Cards Become New");
        }

        optionGroup1.b(i, "Max New Cards", null, "Value 1", "Edit Current Deck", 5, "Valid values: 0 to 200.  Default = 10. || Max New Cards Footer", "Max New Cards", null, false, 0, null);
        optionGroup1.c(i, "New to Active After", null, "Value 1", "List Current Deck", null, "New to Active After");
        optionGroup1.b(i, "Max Cards in Round", null, "Value 1", "Edit Current Deck", 5, "Default = 20", "Max Cards in Round (SR)", null, false, 0, null);
        optionGroup1.d("", null);
        i++;
        optionGroup1.b(i, "First Interval After Correct", null, "Value 1", "Edit Current Deck", 5, "In Hours\nValid values: 1 to 500.  Default = 20 || First Interval After Correct Footer", "First Interval After Correct", null, false, 0, null);
        optionGroup1.b(i, "First Interval After Strong", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 1 to 90.  Default = 3 || First Interval After Strong Footer", "First Interval After Strong", null, false, 0, null);
        optionGroup1.b(i, "Minimum Interval", null, "Value 1", "Edit Current Deck", 5, "In Hours\nValid values: 1 to 48.  Default = 8 || Minimum Interval Footer", "Minimum Interval", null, false, 0, null);
        optionGroup1.b(i, "Maximum Interval", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 7 to 2700.  Default = 365 || Maximum Interval Footer", "Maximum Interval", null, false, 0, null);
        optionGroup1.b(i, "Target Interval", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 7 to 730.  Default = 90 || Target Interval Footer", "Target Interval", null, false, 0, null);
        optionGroup1.b(i, "Max Interval After Wrong", null, "Value 1", "Edit Current Deck", 5, "In Days\nValid values: 1 to 31.  Default = 6 || Max Interval After Wrong Footer", "Max Interval After Wrong", null, false, 0, null);
        optionGroup1.d("", null);
        i++;
        optionGroup1.b(i, "Wrong Interval Factor", null, "Value 1", "Edit Current Deck", 4, "Next interval = current interval * factor\nValid values: 0.1 to 1.0   Default = 0.5 || Wrong Interval Factor Footer", "Wrong Interval Factor", null, false, 0, null);
        optionGroup1.b(i, "Correct Interval Factor", null, "Value 1", "Edit Current Deck", 4, "Next interval = current interval * factor\nValid values: 1.0 to 3.0   Default = 1.4 || Correct Interval Factor Footer", "Correct Interval Factor", null, false, 0, null);
        optionGroup1.b(i, "Early Correct Factor", null, "Value 1", "Edit Current Deck", 4, "Used with intervals < 20 days\nValid values: 1.0 to 3.0   Default = 1.8 || Early Correct Factor Footer", "Early Correct Factor", null, false, 0, null);
        optionGroup1.b(i, "Strong Interval Factor", null, "Value 1", "Edit Current Deck", 4, "Next interval = current interval * factor\nValid values: 1.0 to 10.0   Default = 2.2 || Strong Interval Factor Footer", "Strong Interval Factor", null, false, 0, null);

        optionGroup1.d("", null);
        i++;
        optionGroup1.c(i, "Due Cards Priority", null, "Value 1", "List Current Deck", null, "Due Cards Priority");
        // Root decks leave out Late Review Adjustment and Postpone Due Until. Both branches keep
        // the same section index i for the due-card rows.
        if (!bool1) {
            optionGroup1.c(i, "Late Review Adjustment", null, "Value 1", "List Current Deck", null, "Late Review Adjustment");
        }

        if (!bool1) {
            optionGroup1.c(i, "Postpone Due Until", null, "Value 1", "List Current Deck", null, "Postpone Due Until");
        }

        optionGroup1.d("\n", null);
        // The addSection just above opens a new section without incrementing i, so this row uses i
        // + 1 to land in it.
        optionGroup1.a(i + 1, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
        optionGroup1.d("", null);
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
                    public void onResult(Object bool, Object str) {
                        // Both callback arguments are ignored; the only effect on completion is
                        // onSyncFinished.
                        onSyncFinished();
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
        optionGroup.d((String) null, null);
        optionGroup.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false,0, null);

        optionGroup.d("Layouts to Show", settings.translate("left: options") + "     " + settings.translate("right: toggle"));

        for (Deck currentDeck : (ArrayList<Deck>) currentDeck2.getMergedList()) {
            optionGroup.b(1, "SLTop Show", currentDeck.getDisplayName(), "Bool w Right Tap", null, 0, null, null, null, false,0, currentDeck);
        }
        optionGroup.d("", null);
        optionGroup.a(2, "SLTop Edit Layouts", "Edit Layouts", "Button", null);
        optionGroup.d("", null);
        optionGroup.a(3, "Advanced Layout",  null, "Bool", null);
    }

    /**
     * Deletes a deck and detaches it from the others. Types 0 and 2 unlink the deck, then reset
     * the parent id to 0 on every filtered deck whose getIndex equals the removed deck's
     * getDeckId. Type 3 only unlinks, and other types go straight to deletion. A null deck2
     * means the deck is taken from the top-level decks list; otherwise it comes from deck2's
     * pending list.
     */
    public void removeDeck(Deck deck, Deck deck2) {
        ArrayList list;

        if (deck.getType() == 0 || deck.getType() == 2) {
            deck.unlinkFromOthers(true);

            for (Deck currentDeck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, false)) {
                if (currentDeck.getIndex() == deck.getDeckId()) {
                    currentDeck.setParentId(0);
                }
            }
        } else if (deck.getType() == 3) {
            deck.unlinkFromOthers(true);
        }

        if (deck2 == null) {
            list = decks;
        } else {
            list = deck2.getChildDecks();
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
        if (getAppStorage().usesAppFolder()==true) {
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
        Database.get().db = null;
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
            Deck originDeck = deck.getType() == 7 ? deck.getParentDeck() : deck;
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
     * cardThemeGroups list holds CardThemeGroup objects and themeGroups holds ThemeGroup objects, as the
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

        for (CardThemeGroup cardThemeGroup : (ArrayList<CardThemeGroup>) cardThemeGroups) {
            cardThemeGroup.save();
        }

        for (ThemeGroup themeGroup : (ArrayList<ThemeGroup>) themeGroups) {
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
        settings.putInt2("MultiSelectCatAction", categoryAction);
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
            settings.putStringRaw("PartnerUserID", partnerUserId);
            settings.putInt2("PartnerUserIDValid", (partnerUserIdValid ? 1 : 0));
            settings.putStringRaw("PartnerUserName", partnerUserName);
            settings.putStringRaw("PartnerUserToken", partnerUserToken);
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
                    keepList.add(deck.getDeckId() + "");
                    newCountList.add(deck.getNewCount() + "");
                    reviewCountList.add(deck.getReviewCount() + "");
                }
            }
        }

        // The format is day|ids|new|review, and each list is comma-joined. Example: on day 14, two
        // decks with getDeckId 5 and 9, new counts 3 and 0, and review counts 2 and 7 give
        // "14|5,9|3,0|2,7".
        settings.putStringRaw("TodaysNewAndReviewCount", String.format(Locale.US, "%s|%s|%s|%s", nowDay + "", settings.joinList(keepList, ","), settings.joinList(newCountList, ","), settings.joinList(reviewCountList, ",")));
        settings.commitPrefs();
    }

    public DecksActivity getDecksActivity() {
        return visibleDecksActivity;
    }

	/*
	 * Loads stored preferences into public fields, reacts to the app moving to the background and
	 * foreground, and keeps the partner account options and study statistics upload in step with the
	 * decks. loadSettings reads each value through the settings helper, swaps in defaults or clamps
	 * out-of-range values, and restores today's per-deck learn and review counts. The background
	 * handler records the day of the month in fontSize, and the foreground handler compares against it
	 * to reset daily deck counts. Both handlers start a one-off sync when one is pending, unless cloud
	 * sync is on or a sync is already running. sendStats packs deck statistics and a bucket histogram
	 * into two base64 strings and uploads them on a new thread.
	 */

	/**
	 * Clearing the token first makes updatePartnerOptions rebuild the logged-out rows, and reload
	 * lets the open screen show them.
	 */
	private void logOutPartner(ScreenActivity activity)
	{
		partnerUserToken = null;
		saveSettings();
		updatePartnerOptions();
		activity.reload();
	}

	private void sendStatsIfDue()
	{
		sendStats(false);
	}

	// when debug is set, the due/network check is skipped and each deck's cards are refreshed
	private void sendStats(boolean debug)
	{
		// With no partner token nothing is built or sent, whether or not debug is set.
		if (partnerUserToken == null) return;

		if (!debug)
		{
			if (!settings.isNetworkAvailable()) return;

			// The stored due time is in milliseconds and the comparison is in seconds. When a send
			// is due, the next one is set three days (259200 s) ahead before anything is uploaded,
			// so a failed upload still waits. Example: now = 1,000,000 s stores 1,259,200,000 ms.
			double nextSend = (double)settings.getPrefLong("StatCheckDue_2016_01") / 1000.0;
			double nowSeconds = settings.nowSeconds();
			if (nowSeconds < nextSend) return;
			settings.putLongSave("StatCheckDue_2016_01", (long)((nowSeconds + (60.0 * 60.0 * 24.0 * 3.0)) * 1000.0));
		}

		ArrayList<DeckRef> deckRefList = new ArrayList<>();
		// Every deck in the flattened list becomes a DeckRef with index 0, so all per-card slots
		// below use slot 0.
		ArrayList<Deck> flatDeckList = Deck.flattenForReview(decks, true, false, false, 0, false);
		for (Deck deck : flatDeckList)
		{
			deckRefList.add(new DeckRef(deck, 0));
			if (debug) deck.refreshCards();
		}
		// With no decks to report, the method returns before any encoding or thread start.
		if (deckRefList.size() == 0) return;

		DeckStats deckStats = new DeckStats(deckRefList);
		CardSlots slots = new CardSlots(deckStats);
		// The slot data is encoded from the deck statistics and sent as its own base64 payload,
		// separate from the histogram.
		byte[] ss_bytes = slots.toBytes();
		String ss_base64 = settings.toBase64(ss_bytes);

		// get counts for card buckets histogram:
		int[] counts = new int[14];
		for (int ii = 0; ii < 14; ii++)
			counts[ii] = 0;
		int totalMarkCount = 0;
		for (DeckRef deckRef : deckRefList)
		{
			Deck deck = deckRef.deck;
			int index = deckRef.index;
			// Stores each visible card's current status in its counts slot. The histogram loop
			// below reads that slot back as the hint value.
			for (Card card : (ArrayList<Card>)deck.getVisibleCards())
				card.getCounts()[index] = card.getStatusAt(index);
			for (int ii = 0; ii < deck.getStudyAnswers().size(); ii++)
			{
				Card card = (Card)deck.getActiveCards().get(ii);
				int oldStatus = (Integer)deck.getStudyAnswers().get(ii);
				deck.updateCardSchedule(card, index, oldStatus, true, deck);
				card.getCounts()[index] = card.getScheduleHint();
			}
			for (Card card : (ArrayList<Card>)deck.getVisibleCards())
			{
				// bucket 0: unmarked cards with no status; otherwise status (capped at 12) + 1
				int hintMode = card.getCounts()[index];
				// Examples: an unflagged card with hint 0 goes to bucket 0. A flagged card with
				// hint 0 goes to bucket 1. A hint of 5 goes to bucket 6. A hint of 20 is capped to
				// 12 and goes to bucket 13, the last of the 14.
				if (card.getReviewFlag(index) == 0 && hintMode == 0)
					counts[0]++;
				else
				{
					if (hintMode > 12) hintMode = 12;
					hintMode++;
					counts[hintMode]++;
				}
				// Adds the review flag's value itself, not a 0/1 per card, so a flag larger than 1
				// adds more than one.
				totalMarkCount += card.getReviewFlag(index);
			}
		}
		// each count takes 4 bytes: the low byte, then three zero bytes
		byte[] rb_bytes = new byte[56];
		for (int ii = 0; ii < 14; ii++)
		{
			int offset = ii * 4;
			// The cast keeps only the low 8 bits, so a bucket count of 300 is written as 44.
			rb_bytes[offset] = (byte)counts[ii];
			rb_bytes[offset + 1] = 0;
			rb_bytes[offset + 2] = 0;
			rb_bytes[offset + 3] = 0;
		}
		String rb_base64 = settings.toBase64(rb_bytes);

		// Uploads only when both encodings produced text.
		if (ss_base64.length() == 0 || rb_base64.length() == 0) return;

		// The upload runs on its own thread, so sendStats returns at once and does not wait for
		// the result.
		new Thread(new StatsUploader(ss_base64, rb_base64, totalMarkCount)).start();
	}

	private void updatePartnerOptions()
	{
		OptionGroup oGroup = (OptionGroup)screens.get("Global Options - Partner");
		// Section 2 is cleared and rebuilt each time, so repeated calls do not stack rows.
		oGroup.setSection(2);
		MenuSection section = oGroup.getSection(2);
		section.setFooter("");
		// Builds one of three layouts. With no token and no valid id, a single id row goes through
		// a callback. With no token and a valid id, there are editable id and name fields plus
		// Login. With a token, only Logout is shown.
		if (partnerUserToken == null)
		{
			if (!partnerUserIdValid)
				oGroup.a(2, "Morgan User ID", "User ID", "Value 1", "Callback");
			else
			{
				oGroup.b(2, "Morgan User ID", "User ID", "Value 1", "Edit", 2, null, null, null, false, 0, null);
				oGroup.b(2, "Morgan User Name", "User Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
				oGroup.a(2, "Morgan Login", "Login", "Button", null);
			}
		}
		else
		{
			// The leading newline puts the partner name on its own line under the section header.
			section.setFooter(String.format(Locale.US, "\n%s", partnerUserName));
			oGroup.a(2, "Morgan Logout", "Logout", "Button", null);
		}
	}

	private void onAppBackground()
	{
		// changed is cleared here and set again on foreground. The database is closed and reopened
		// before settings are saved and due cards are checked.
		changed = false;
		close();
		openDatabase();
		saveSettings();
		scheduleDueAlarm();

		fontSize = Calendar.getInstance().get(Calendar.DATE);
		// Study time is reset only for the decks that this filter returns.
		for (Deck deck : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, true))
			deck.prepareStatsReset();

		// A one-off sync starts only when the database has pending changes and cloud sync is off.
		// The syncInProgress check keeps a second sync from starting on top of a running one.
		if (getDeckDatabase().hasPendingSync() && !cloudSyncOn)
		{
			getSyncManager().logInfo("App moving to background");
			if (syncInProgress)
				getSyncManager().logInfo("Sync already in progress");
			else
			{
				Callback callback = new Callback()
				{
					@Override
					public void onResult(Object result, Object errorMsg)
					{
						// The callback ignores its result and error arguments and always hands off
						// to onSyncFinished.
						onSyncFinished();
					}
				};
				getSyncManager().startSync(true, false, false, callback);
			}
		}

		// checkSync runs whether or not the one-off sync above was started.
		checkSync();
	}

	private void onAppForeground()
	{
		changed = true;

		// Learn and review counts are zeroed only when the day differs from the one recorded on
		// background. Example: background on the 14th, foreground on the 15th resets them;
		// returning on the 14th keeps them.
		if (Calendar.getInstance().get(Calendar.DATE) != fontSize)
			for (Deck deck : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, true))
			{
				deck.setLearnCount(0);
				deck.setReviewLimit(0);
			}
		loadTranslations();
		stopAlarm();
		// The epoch offset is reset on every return to the foreground, before any sync or
		// paid-status check.
		settings.resetEpochOffset();

		if (getDeckDatabase().hasPendingSync() && !cloudSyncOn)
		{
			getSyncManager().logInfo("App returning to foreground");
			if (syncInProgress)
				getSyncManager().logInfo("Sync already in progress");
			else
			{
				Callback callback = new Callback()
				{
					@Override
					public void onResult(Object result, Object errorMsg)
					{
						onSyncFinished();
					}
				};
				getSyncManager().startSync(true, false, false, callback);
			}
		}
		checkSync();
		checkPaidStatus();

		// The stats upload is tried only with the partner feature on; sendStatsIfDue then also
		// needs network access and an elapsed due time.
		if (jamesEnabled) sendStatsIfDue();
		noop();
	}

	private void loadSettings()
	{
		// basicMenu comes from preferences only when cloud sync is enabled; otherwise it is always
		// false.
		if (cloudSyncEnabled)
			basicMenu = (settings.getPrefInt("BasicMenu") != 0);
		else
			basicMenu = false;

		// A stored 0 counts as unset and is replaced by the default, so none of these gesture
		// values can hold 0 after loading.
		cardsDone = settings.getPrefInt("StandardLeftMeans");			if (cardsDone == 0) cardsDone = 2;
		gestureStdRight = settings.getPrefInt("StandardRightMeans");						if (gestureStdRight == 0) gestureStdRight = 4;
		standardUpMeans = settings.getPrefInt("StandardUpMeans");			if (standardUpMeans == 0) standardUpMeans = 3;
		standardDownMeans = settings.getPrefInt("StandardDownMeans");		if (standardDownMeans == 0) standardDownMeans = 1;
		cardCount = settings.getPrefInt("StandardTapMeans");										if (cardCount == 0) cardCount = 5;
		standardTapLeftMeans = settings.getPrefInt("StandardTapLeftMeans");				if (standardTapLeftMeans == 0) standardTapLeftMeans = 15;
		standardTapRightMeans = settings.getPrefInt("StandardTapRightMeans");			if (standardTapRightMeans == 0) standardTapRightMeans = 15;
		standardTapTopMeans = settings.getPrefInt("StandardTapTopMeans");				if (standardTapTopMeans == 0) standardTapTopMeans = 15;
		standardTapBottomMeans = settings.getPrefInt("StandardTapBottomMeans");	if (standardTapBottomMeans == 0) standardTapBottomMeans = 15;

		browseLeftMeans = settings.getPrefInt("BrowseLeftMeans");							if (browseLeftMeans == 0) browseLeftMeans = 8;
		browseRightMeans = settings.getPrefInt("BrowseRightMeans");						if (browseRightMeans == 0) browseRightMeans = 9;
		browseUpMeans = settings.getPrefInt("BrowseUpMeans");							if (browseUpMeans == 0) browseUpMeans = 6;
		browseDownMeans = settings.getPrefInt("BrowseDownMeans");						if (browseDownMeans == 0) browseDownMeans = 5;
		browseTapMeans = settings.getPrefInt("BrowseTapMeans");					if (browseTapMeans == 0) browseTapMeans = 5;
		browseTapLeftMeans = settings.getPrefInt("BrowseTapLeftMeans");			if (browseTapLeftMeans == 0) browseTapLeftMeans = 15;
		browseTapRightMeans = settings.getPrefInt("BrowseTapRightMeans");			if (browseTapRightMeans == 0) browseTapRightMeans = 15;
		browseTapTopMeans = settings.getPrefInt("BrowseTapTopMeans");				if (browseTapTopMeans == 0) browseTapTopMeans = 15;
		browseTapBottomMeans = settings.getPrefInt("BrowseTapBottomMeans");	if (browseTapBottomMeans == 0) browseTapBottomMeans = 15;
		
		swipeSensitivity = settings.getPrefInt("SwipeSensitivity");
		showHeader = settings.getPrefInt("ShowHeader");
		pictureAboveText = (settings.getPrefInt("PictureAboveText") != 0);
		autoPlayVideo = (settings.getPrefInt("AutoPlayVideo") != 0);
		lockOrientation = settings.getPrefInt("LockOrientation");
		categoryAction = settings.getPrefInt("MultiSelectCatAction");

		recentUrlDir = settings.getPrefString("RecentUrlDir");
		editPicture = (settings.getPrefInt("EditPicture") != 0);
		quizletUser = settings.getPrefString("QuizletUser");
		quizletSearchCreator = settings.getPrefString("QuizletSearchCreator");
		quizletRetrieveOrder = settings.getPrefInt("QuizletRetrieveOrder");
		quizletSortBy = settings.getPrefInt("QuizletSortBy");
		quizletTokenString = settings.getPrefString("QuizletTokenString");
		quizletCanWrite = (settings.getPrefInt("QuizletCanWrite") != 0);
		cramCanWrite = (settings.getPrefInt("CramCanWrite") != 0);

		feUser = settings.getPrefString("FEUser");
		feTokenString = settings.getPrefString("FETokenString");
		feRefreshTokenString = settings.getPrefString("FERefreshTokenString");
		feTokenExpires = settings.getPrefFloat("FETokenExpires");
		googleTokenString = settings.getPrefString("GoogleTokenString");
		googleRefreshTokenString = settings.getPrefString("GoogleRefreshTokenString");
		googleTokenExpires = settings.getPrefFloat("GoogleTokenExpires");

		// Moves a stored token into LibraryManager once. Clearing the preference afterwards means
		// the move happens only while the old value is present.
		String s = settings.getPrefString("Lib2UserGUID");
		if (s != null)
		{
			LibraryManager.getInstance().setUserToken(s);
			settings.saveString("Lib2UserGUID", null);
		}

		// Copies the stored sort order into LibraryManager once, then sets the flag so later loads
		// skip it.
		int lib2VarsMoved = settings.getPrefInt("lib2VarsMoved");
		if (lib2VarsMoved == 0)
		{
			int n = settings.getPrefInt("Lib2SortBy");
			LibraryManager.getInstance().setOrderBy(n);
			settings.putIntSave("lib2VarsMoved", 1);
		}

		quizUser = settings.getPrefString("QuizUser");
		quizUserInfo = settings.getPrefString("QuizUserInfo");

		// Partner values are read only with the feature on; otherwise the fields keep what they
		// held, and sendStats returns while the token is null.
		if (jamesEnabled)
		{
			partnerUserId = settings.getPrefString("PartnerUserID");
			partnerUserIdValid = (settings.getPrefInt("PartnerUserIDValid") != 0);
			partnerUserName = settings.getPrefString("PartnerUserName");
			partnerUserToken = settings.getPrefString("PartnerUserToken");
		}

		if (cloudSyncEnabled)
		{
			syncLocation = settings.getPrefInt("SyncLocation");
			cloudSyncOn = (settings.getPrefInt("CloudSyncOn") != 0);
			String accountIdStored = settings.getPrefString("CloudSyncToken");
			// The stored value is decrypted with fileBytes, so accountId depends on fileBytes
			// being set before this runs.
			accountId = AesCipher.decryptText(accountIdStored, fileBytes);
			cloudEmail = settings.getPrefString("CloudEmail");
			backupLocation = settings.getPrefInt("BackupLocation");
		}


		restoreMedia = settings.getPrefInt("RestoreMedia");

		syncModifiedDate = settings.getPrefFloat("SyncModifiedDate");

		minSpeed = settings.getPrefFloat("SyncMyDbExportDate");
		brightnessLevel = settings.getPrefFloat("SyncImportDbDate");
		selectedFont = settings.getPrefString("SyncDeletedCodeList");

		statDefaultDeckId = settings.getPrefInt("StatDefaultDeckID");
		categoryLimit = settings.getPrefInt("StatSectionVisibleFlags");

		zoomFactor = settings.getPrefInt("ZoomFactor");
		// Values outside 50–300 fall back to 100 (for example 400 becomes 100), and the scale
		// factor is updated from the result.
		if (zoomFactor < 50 || zoomFactor > 300) zoomFactor = 100;
		settings.updateScaleFactor(zoomFactor);

		keyboardHeightPercent = settings.getPrefInt("KeyboardHeightPercent");
		// Values outside 20–80 fall back to 40; an unset 0 therefore also becomes 40.
		if (keyboardHeightPercent < 20 || keyboardHeightPercent > 80) keyboardHeightPercent = 40;

		int n = settings.getPrefInt("KeyHeightUpdated_2014_10");
		// Runs once per install: after the flag is saved as 1, a stored 50 is lowered to 40 only
		// on that first load.
		if (n != 1)
		{
			settings.putIntSave("KeyHeightUpdated_2014_10", 1);
			if (keyboardHeightPercent == 50) keyboardHeightPercent = 40;
		}

		// altGoalMode overrides every earlier keyboard height rule with 45.
		if (altGoalMode)
		{
			keyboardHeightPercent = 45;
		}

		mouseAltControl = (settings.getPrefInt("MouseAltControl") != 0);
		enableEncryptedExport = (settings.getPrefInt("EnableEncryptedExport") != 0);
		btCmdX = settings.getPrefInt("BtCmd_X");
		libraryWarningShown = (settings.getPrefInt("LibraryWarningShown") != 0);
		downArrowInfoShown = (settings.getPrefInt("DownArrowInfoShown") != 0);
		moreCardInfoMsgShown = (settings.getPrefInt("MoreCardInfoMsgShown") != 0);
		moreCardInfo2MsgShown = (settings.getPrefInt("MoreCardInfo2MsgShown") != 0);

		fullScreen = (settings.getPrefInt("FullScreen") != 0);
		fullScreenMsgShown = (settings.getPrefInt("FullScreenMsgShown") != 0);
		// In full-screen mode the full-screen message is treated as already shown.
		if (fullScreen) fullScreenMsgShown = true;
		deckEditMsgShown = (settings.getPrefInt("DeckEditMsgShown") != 0);
		hideHeaderCounter = settings.getPrefInt("HideHeaderMsg1Counter");
		hideHeaderMsg2Shown = (settings.getPrefInt("HideHeaderMsg2Shown") != 0);
		bluetoothMsgShown = (settings.getPrefInt("BluetoothMsgShown") != 0);
		// The paid flags are read only when cloud sync is disabled; otherwise they keep their
		// current values.
		if (!cloudSyncEnabled) paidHasUpdate = (settings.getPrefInt("PaidHasUpdate") != 0);
		if (!cloudSyncEnabled) premiumPaid = (settings.getPrefInt("PremiumPaid") != 0);
		 
		this.exportMsgShown = (settings.getPrefInt("ExportMsgShown") != 0);
		// The message date is read only while the message has not been shown.
		if (!exportMsgShown) exportMsgShownDate = settings.getPrefFloat("ExportMsgShown2");

		syncLogList = new ArrayList();
		String syncLogStr = settings.getPrefString("SyncLogList");
		// Null or empty text leaves an empty list; otherwise there is one entry per
		// newline-separated line.
		if (syncLogStr != null && syncLogStr.length() != 0)
			syncLogList.addAll(Arrays.asList(syncLogStr.split("\n")));

		sysTtsVoiceList = new ArrayList();
		String sysTtsVoiceListStr = settings.getPrefString("SysTtsVoiceList");
		if (sysTtsVoiceListStr != null && sysTtsVoiceListStr.length() != 0)
			sysTtsVoiceList.addAll(Arrays.asList(sysTtsVoiceListStr.split("\n")));

		currentCardSet = new TemplateSet(true);
		// A missing first layout name means layouts 1–3 take the built-in defaults; layouts 4 and
		// 5 always come from preferences.
		if (settings.getPrefString("Layout1Name") == null)
		{
			currentCardSet.setLabel(1, "Add Front on Back");
			currentCardSet.parseSlotText(1, TemplateSet.presetNoted());
			currentCardSet.setLabel(2, "Side 3 on Back");
			currentCardSet.parseSlotText(2, TemplateSet.presetMixedA());
			currentCardSet.setLabel(3, "Side 3 on Front");
			currentCardSet.parseSlotText(3, TemplateSet.presetMixedC());
		}
		else
		{
			currentCardSet.setLabel(1, settings.getPrefString("Layout1Name"));
			currentCardSet.parseSlotText(1, settings.getPrefString("Layout1Str"));
			currentCardSet.setLabel(2, settings.getPrefString("Layout2Name"));
			currentCardSet.parseSlotText(2, settings.getPrefString("Layout2Str"));
			currentCardSet.setLabel(3, settings.getPrefString("Layout3Name"));
			currentCardSet.parseSlotText(3, settings.getPrefString("Layout3Str"));
		}
		currentCardSet.setLabel(4, settings.getPrefString("Layout4Name"));
		currentCardSet.parseSlotText(4, settings.getPrefString("Layout4Str"));
		currentCardSet.setLabel(5, settings.getPrefString("Layout5Name"));
		currentCardSet.parseSlotText(5, settings.getPrefString("Layout5Str"));

		// format: day|deckIds|learnCounts|reviewCounts (lists comma separated)
		String[] split = settings.nonNullString(settings.getPrefString("TodaysNewAndReviewCount")).split("\\|", -1);
		if (split.length == 4)
		{
			int n2 = Calendar.getInstance().get(Calendar.DATE);
			// Counts are restored only when the saved day of the month equals today's; otherwise
			// every deck keeps its current values.
			if (settings.parseIntSafe(split[0]) == n2)
			{
				String[] deckIdList = split[1].split(",", -1);
				String[] learnInformationCount = split[2].split(",", -1);
				String[] reviewInformationCount = split[3].split(",", -1);
				// The three lists are matched by position, so any length mismatch skips the whole
				// restore.
				if (deckIdList.length == learnInformationCount.length && deckIdList.length == reviewInformationCount.length)
				{
					int index = 0;
					for (String tempStr : deckIdList)
					{
						int deckLearnCount = settings.parseIntSafe(learnInformationCount[index]);
						int deckReviewCount = settings.parseIntSafe(reviewInformationCount[index]);
						// Entries with both counts at zero are skipped without looking up the
						// deck.
						if (deckLearnCount != 0 || deckReviewCount != 0)
						{
							int tempOrd = settings.parseIntSafe(tempStr);
							Deck tempDeck = Deck.findByOrd(decks, tempOrd, true);
							// An ord that matches no deck is ignored.
							if (tempDeck != null)
							{
								tempDeck.setLearnCount(deckLearnCount);
								tempDeck.setReviewLimit(deckReviewCount);
							}
						}
						index++;
					}
				}
			}
		}
		// Set only at the end, after every preference and today's counts have been loaded.
		dueCheckDone = true;
	}

	/*
	 * Holds app-wide preferences and session state as public fields, and defines Runnable tasks that
	 * do network work for a font download, feedback, student id validation, student login and stats
	 * upload. Each task makes its request inside run(), then posts a second Runnable to
	 * settings.getHandler(), where dialogs, alerts, field updates and screen reloads happen. Every
	 * result is checked the same way: a non-null DocumentInfo.path is treated as the error text, and
	 * success data is read from attributes, data or title. The student tasks share partnerUserId,
	 * partnerUserName, partnerUserToken and partnerUserIdValid, and the token that the stats upload sends is the
	 * one stored by a successful login.
	 */
	// Application-wide settings and state; also runs the font download and student server tasks.

    // Background task for font installer.
    private class BackgroundTask implements Runnable {
        String                fontName;
        ScreenActivity fontScreen;

    /**
     * Keeps the font file name, which is appended to the download base path and to the local Fonts
     * folder path, and the screen to close once the font is installed.
     */
    public BackgroundTask( String fontName, ScreenActivity fontScreen ) {
        this.fontName   = fontName;
        this.fontScreen = fontScreen;
    }

        /**
         * The fetch happens here, and everything that touches dialogs, files and the screen
         * happens in the posted Runnable.
         */
        public void run() {
            final DocumentInfo documentInfo = settings.getUrlNoCache( "https://blobstore.example/fonts/" + fontName);

            settings.getHandler().post( new Runnable() {
                public void run() {
                    settings.dismissDialog();
                    // On failure the path text is shown in an alert, nothing is saved and the font
                    // screen stays open.
                    if (documentInfo.path != null) settings.showAlert("Error downloading font.", documentInfo.path, 1, null );
                    else {
                        // The path is built by plain concatenation, so dataDir must already end
                        // with a separator.
                        settings.saveBytesToFile(documentInfo.data, dataDir + "Fonts/" + fontName );

                        if (!cardList.contains( fontName ) ) cardList.add( fontName);

                        cardList.clear();


                        // cardList is rebuilt from the Fonts folder, keeping only files whose
                        // lowercased extension is ttf or otf, each prefixed with "* "; for example
                        // "Song.TTF" becomes "* Song.TTF".
                        ArrayList<String>   fileList = settings.listFileNames( dataDir + "Fonts/" );
                        for( String fileName : fileList) {
                            if( settings.fileExtension(fileName ).toLowerCase().equals( "ttf") ||
                                    settings.fileExtension(fileName ).toLowerCase().equals( "otf") )
                                cardList.add("* " + fileName );
                        }
                        // Runs the media scan on the newly saved font file.
                        getFileStore().scanMediaFile(dataDir + "Fonts/" + fontName );
                        settings.dismissDialog();
                        fontScreen.finish();

                    }
                }});
        }
    }

    /**
     * Sends the feedbackComment for cacheEntry, which must be set and have a deck, or the first
     * line of run() fails.
     */
    private class FeedbackSender implements  Runnable {
        public void run() {
            final String error;

            // An open deck sends through PinyinHelper.sendFeedback; otherwise buildFeedbackPayload
            // is used. Either way a null result means success and any other string is the error
            // shown.
            if( cacheEntry.getDeck().isOpen ) {
                Deck deck = cacheEntry.getDeck();
                error = PinyinHelper.sendFeedback( deck, cacheEntry, feedbackComment );
            } else {
                error = buildFeedbackPayload();
            }

            settings.getHandler().post(new Runnable() {
                public void run() {
                    settings.dismissDialog();
                    if( error != null ) settings.showAlert("Upload Error", error, 1, null );
                    else {
                        DialogListener listen = new DialogListener() {
                            @Override
                            public void onDialogResult(String resultMenuId, String resultDialogId, int alert) {
                                // Once the thank-you alert is answered, the app is blocked and the
                                // host activity is closed, so a successful send always ends that
                                // screen.
                                settings.setBlocked( true );
                                hostActivity.finish();
                                }
                            };

                        settings.showAlert(null, "Thank you for the feedback.",
                                            1, listen);
                    }
                }});
        }
    }

    /**
     * Validates a partner user id on a new thread through BackupTask.
     */
    private void startBackup(String userId) {
        new Thread(new BackupTask(userId)).start();
    }

    private class BackupTask implements Runnable {
        String studentSid;

        /**
         * Takes the student SID that is sent to the server with the app's package path for
         * validation.
         */
        public BackupTask(String studentSid ) {
            this.studentSid = studentSid;
                }
        public void run() {
            HashMap<String, Object> resMap = new HashMap<>();

            resMap.put("action", "ValidateStudentSID" );
            resMap.put("studentSID", studentSid );
            resMap.put("appSID", settings.getPackagePath() );
            String body = settings.toJsonString(resMap);

            String urlStr = settings.getServerUrl() + "/api/Student";
            final DocumentInfo docInfo = settings.getJson( urlStr, body);

            settings.getHandler().post(new Runnable() {
                public void run() {
                    // On a request error this only logs, so partnerUserIdValid keeps its earlier
                    // value.
                    if( docInfo.path != null  ) {
                        Log.v("ept", "validateStudentUserID error: " + docInfo.path );
                        return;
                    }
                    String action = settings.getMapString( docInfo.attributes, "action");
                    // A reply without an action is treated as a failure as well.
                    if( action == null || action.length() == 0 ) {
                        Log.v("ept", "validateStudentUserID error: no action returned" );
                        return;
                    }
                    // The valid flag is saved and the student options are refreshed before the
                    // reload, which happens only if the current screen is the host activity.
                    partnerUserIdValid    = true;
                    saveSettings();
                    updatePartnerOptions();
                    if( screen == hostActivity) screen.reload();
                }});
        }
    }



    private class LoginTask implements Runnable {
        ScreenActivity loginScreen;

        public LoginTask(ScreenActivity loginScreen ) {
            this.loginScreen = loginScreen;
        }

        public void run() {
            // reviewCount is the sum of getReviewFlag(0) over the visible cards of the flattened
            // decks; cards with flags 1, 0 and 1 give 2.
            int reviewCount = 0;

            ArrayList<Deck> flatDecks = Deck.flattenForReview( decks, true, false, false, 0, false);

            for( Deck deck : flatDecks )
                for( Card card : (ArrayList<Card>) deck.getVisibleCards() )
                    reviewCount += card.getReviewFlag(0 );

            HashMap<String, Object> resMap = new HashMap<>();

            // An app that is already paid logs in with LoginNoUnlock; otherwise LoginWithUnlock is
            // sent, and markPremiumPaid is called after a successful login.
            resMap.put("action", premiumPaid ? "LoginNoUnlock" : "LoginWithUnlock" );
            resMap.put("studentSID", partnerUserId );
            resMap.put("appSID", settings.getPackagePath() );
            resMap.put( "name", partnerUserName);
            resMap.put( "reviewCount", reviewCount);
            String body = settings.toJsonString(resMap);

            String urlStr = settings.getServerUrl() + "/api/Student";
            final DocumentInfo docInfo = settings.getJson( urlStr, body);
            // If the reply carries a blobUrl, the deck text is fetched and imported and everything
            // is saved here, before the token is checked, so the import stays even if the token
            // check later fails.
            if( docInfo.path == null ) {
                String deckUrl = settings.getMapString(docInfo.attributes, "blobUrl");
                if( deckUrl != null ) {
                    DocumentInfo deckInfo = settings.getRequest( deckUrl );
                    if( deckInfo.title != null ) getRandom().importDeckText( deckInfo.title );
                    saveAll();
                }
        }

            settings.getHandler().post( new Runnable() {
                public void run() {
                    // flagW1 is cleared on every outcome, before any error return.
                    AppSettings.getInstance().flagW1 = false;
                    if( docInfo.path != null  ) {
                        settings.showAlert("Error", docInfo.path, 1, null );
                        return;
                    }
                    String token = settings.getMapString(docInfo.attributes, "token");
                    // A missing or empty token ends the login with an alert, leaving the stored
                    // token and quizUser unchanged.
                    if( token == null || token.length() == 0 ) {
                        settings.showAlert("Error", "Invalid response from server.",
                                1, null );
                        return;
                    }
                    // Token and name are stored and saved, then the screen reloads and
                    // sendStats(true) starts an upload that uses this token.
                    partnerUserToken    = token;
                    quizUser          = partnerUserName;
                    saveSettings();
                    updatePartnerOptions();
                    loginScreen.reload();
                    if( ! premiumPaid ) markPremiumPaid( null );
                    sendStats(true);
                }});
        }
    }

    private class StatsUploader implements Runnable {
        String statBlob, streakBlob;
        int    cardTotal;

    /**
     * Holds the two encoded stat blobs and the review total placed in the upload request.
     */
    public StatsUploader(String statBlob, String streakBlob, int cardTotal) {
        this.statBlob = statBlob;
        this.streakBlob = streakBlob;
        this.cardTotal = cardTotal;
    }
        public void run() {
            HashMap<String, Object> resMap = new HashMap<>();

            resMap.put("action", "UploadStats" );
            // partnerUserToken is read when run() executes, not when the uploader is built.
            resMap.put("token", partnerUserToken );
            resMap.put("appSID", settings.getPackagePath() );
            resMap.put( "statBase64Blob", statBlob );
            resMap.put( "streakBase64Blob", streakBlob );
            resMap.put( "reviewCount", cardTotal );
            String body = settings.toJsonString(resMap);

            String urlStr = settings.getServerUrl() + "/api/Student";
            final DocumentInfo docInfo = settings.getJson( urlStr, body);

            // When the server returns a blobUrl, all card stats exported by DeckExporter are sent
            // there as UTF-8 text with a block-blob header.
            if( docInfo.path == null ) {
                String blobUrl = settings.getMapString(docInfo.attributes, "blobUrl");
                if( blobUrl != null ) {
                    String upData = new DeckExporter().exportAllStats();
                    HashMap<String, String> headers = new HashMap<String,String>();
                    headers.put( "x-ms-blob-type", "BlockBlob" );
                    headers.put( "Content-Type", "text/plain; charset=UTF-8");
                    DocumentInfo blobData = settings.putWithHeaders(blobUrl,upData, headers, false);
                    // A failed blob send replaces docInfo.path, so the posted step reports the
                    // upload as an error even though the JSON request succeeded.
                    if( blobData.path != null ) docInfo.path = blobData.path;

                    Log.v( "ept", "card stat blob sent.  error: " + blobData.path );
                }
            }
            settings.getHandler().post( new Runnable() {
                public void run() {
                    // flagW1 is cleared first so it is reset whether the upload failed or
                    // succeeded.
                    AppSettings.getInstance().flagW1 = false;
                    if( docInfo.path != null  ) {
                        // Each outcome is recorded through logEvent as either the error text or
                        // "Success".
                        logEvent( "Error: " + docInfo.path );
                        Log.v( "ept", "Upload error: " + docInfo.path);
                        return;
                    }
                    logEvent( "Success");
                    String action = settings.getMapString(docInfo.attributes, "action");
                    Log.v( "ept", "Upload success: " + action );
                }
            });
        }
    }

	/*
	 * Builds every settings screen definition the app can show and stores each one in the shared
	 * screens map, keyed by whatever the group's f() returns. One long method creates an OptionGroup
	 * per screen, registers it at once, fills it through calls on the group, and then reuses the same
	 * local variable for the next screen. Which headers, footers and rows exist is decided once, at
	 * build time, from the boolean edition and mode fields and from show-flags read through
	 * getDeckDatabase() and appSettings. Those objects, screens, settings and languageCode must all be
	 * ready before the method runs. Two helpers declared elsewhere in the class,
	 * updatePartnerOptions() and fillSpacedRepetitionOptions(), are called right after their own
	 * groups are registered.
	 */

	/**
	 * Registers all screens in a fixed order. Each block creates a group, puts it into screens
	 * straight away, and then appends headers and rows in display order. The map holds the same
	 * object the later calls modify, so filling after the put is enough. Because the local
	 * variable is reassigned at every block, rows for a screen must be appended before the next
	 * new OptionGroup.
	 */
	private void buildGlobalOptionsMenus() {
		OptionGroup group;
		// The last constructor argument is "Back" when applyToAllDecks is set and "Options"
		// otherwise. The basic variant below always passes "Options".
		group = new OptionGroup("Global Options - Adv", "Global Options",
		"Help: Top_Global", "Modal Done", (applyToAllDecks ? "Back" : "Options"));
		screens.put(group.f(), group);
		group.d(null, null);
		// These four rows share one gate shape. With animateCards off they are always present.
		// With it on, each needs its own deck-database flag; for example, Card Theme needs
		// getShowHeaderIcons() to be true. Because || short-circuits, getDeckDatabase() is called
		// here only when animateCards is on.
		if (!animateCards || getDeckDatabase().getShowHeaderIcons())
            group.a(0, "Card Theme", null, "Value 1", "Callback");
		if (!animateCards || getDeckDatabase().getShowKanaOnly())
            group.a(0, "App Theme", null, "Value 1", "Callback");
		if (!animateCards || getDeckDatabase().getShowPlayer())
            group.a(0, "Control", null, "Button L w Arrow", "Screen: Control");
		if (!animateCards || getDeckDatabase().getShowBrowseCounts())
            group.a(0, "Global View Menu", "View", "Button L w Arrow", "Screen: Global View Menu");
		// Slideshow appears when either extendedMenus or encryptResponses is set, and points at
		// the Slideshow screen built further down.
		if (extendedMenus || encryptResponses)
            group.a(0, "Slideshow", null, "Button L w Arrow", "Screen: Slideshow");
		// Cloud Sync passes a null target, unlike the rows around it that name a screen or
		// "Callback".
		if (cloudSyncEnabled)
            group.a(0, "Cloud Sync", "Sync", "Button L w Arrow", null);
		// Neither the Chinese app nor TOCFL: one Tone Colors row, with o(true) applied to the row
		// that a(...) returns. Otherwise a sync row comes first and Tone Colors follows without
		// that call.
		if (!(isChineseApp || isTocfl))
            group.a(0, "Tone Colors", null, "Button L w Arrow", null).setHidden(true);
		else {
			// The title is "Sync" in the Chinese app. A TOCFL-only build (isTocfl true,
			// isChineseApp false) gets "Tocfl Sync".
			group.a(0, "Tocfl Sync", (isChineseApp ? "Sync" : "Tocfl Sync"), "Button L w Arrow", null);
			group.a(0, "Tone Colors", null, "Button L w Arrow", null);
			}
		if (cloudSyncEnabled)
            group.a(0, "Notifications", null, "Button L w Arrow", "Callback");
		if (cloudSyncEnabled)
            group.a(0, "App Language", null, "Button L w Arrow", null);
		// Other Options is offered only when applyToAllDecks and isChineseApp are both off. With
		// applyToAllDecks on, Lock Orientation is placed directly in this menu instead.
		if (!applyToAllDecks && !isChineseApp)
            group.a(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options");
		if (applyToAllDecks)
            group.a(0, "Lock Orientation", null, "Bool", null);
		if (isTocfl)
            group.a(0, "Tocfl Trad Simp", "Simplified / Trad.", "Value 1", "List");
		// The second text argument explains the Taiwan choice, and the final argument is an empty
		// string where most c calls pass null or a key.
		if (isTocfl)
            group.c(0, "Tocfl Location Exam", "Location / Exam", "Value 1", "List", "Taiwan: 1) Focus on Taiwan's pronunciation 2) Show difficulty level of words based on TOCFL instead of HSK exam.", "");

		// The first matching case picks the footer. Cloud sync outranks the Chinese app, so
		// cloudSyncEnabled and isChineseApp both true gives the full or lite text. Every branch
		// makes exactly one d call, so the count of d calls before the next section is the same in
		// all four cases, including the empty one.
		if (cloudSyncEnabled && !customLite)
		    group.d("\nFlashcards Deluxe\nVersion 4.76\n", null);
		else if (cloudSyncEnabled && customLite)
		    group.d("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.76\n", null);
        else if (isChineseApp)
            group.d("\nài Chinese\nVersion 0.1\n", null);
        else
            group.d("", null);
		// Opens the section whose rows below pass 2, apart from Training Videos, which passes -1.
		group.d(null, null);
		// Mail PDF Files needs extendedMenus and is withheld from the lite build even then.
		if (extendedMenus && !customLite)
            group.a(2, "Mail PDF Files", null, "Button", null);
		// When isGermanOrKorean() is true, the title gets an "(in English)" suffix; otherwise it
		// is plain "Training Videos".
		if (cloudSyncEnabled)
            group.a(-1, "Training Videos", !settings.isGermanOrKorean() ? "Training Videos" : "Training Videos (in English)", "Button",
            null);
		// The label is built as "<translated Support / Feedback> (<translated Email in lower
		// case>)". With English text this gives "Support / Feedback (email)". The replace then
		// swaps one Arabic wording of the email word for another and leaves other languages
		// unchanged. The basic menu builds the same label without this swap.
		if (cloudSyncEnabled || encryptResponses || isChineseApp)
            group.a(2, "Support / Feedback", String.format(Locale.US, "%s (%s)", settings.translate("Support / Feedback"),
            settings.translate("Email").toLowerCase()).replace("البريد الإلكتروني", "إيميل"), "Button", null);
		// The Rate row appears only when marketUrl() returns non-null.
		if (settings.marketUrl() != null)
            group.a(2, "Rate in Play Store", null, "Button", null);
        // Privacy Policy needs cloud sync and an English language code. A code such as "en-GB"
        // also passes because only the prefix is tested.
        if (cloudSyncEnabled && languageCode.startsWith("en"))
            group.a(2, "Privacy Policy", null, "Button", null);
        // This button and the matching one in the basic menu both use "Callback", which lets the
        // user move between the two global menus.
        if (cloudSyncEnabled)
            group.a(2, "Show Basic Menu - Global", "Show Basic Menu", "Button", "Callback");
		if (useJapaneseTheme)
            group.a(2, "About", "About", "Button L w Arrow", "Screen: About");
		if (isTocfl)
			group.a(2, "Tocfl Check for Updates", "Check for Updates", "Button", null);
        // Credit footer for German and Korean. Other languages get an empty d call, so this menu
        // always ends with a final section when cloud sync is on.
        if (cloudSyncEnabled) {
			if (languageCode.startsWith("de"))
				group.d("Übersetzung: Lena Beispiel", null);
			else if (languageCode.startsWith("ko"))
				group.d("Translation: translator.example", null);
			else
				group.d("", null);
            }

		// Basic Menu
		group = new OptionGroup("Global Options - Basic", "Global Options",
		"Help: Top_Global", "Modal Done", "Options");
		screens.put(group.f(), group);
		group.d(null, null);
		// The basic global menu never reads animateCards or the deck-database flags. Card Theme,
		// Control and View are always present and point at the basic Control and View screens.
		group.a(0, "Card Theme", null, "Value 1", "Callback");
		group.a(0, "Control", null, "Button L w Arrow", "Screen: Control - Basic");
		group.a(0, "Global View Menu Basic", "View", "Button L w Arrow", "Screen: Global View Menu Basic");
		// Both the full and lite branches make two d calls before their rows, so the rows after
		// this block sit in the same section in either case. Lite keeps only Training Videos.
		if (!customLite) {
            // Like several texts in this method, the footer carries a " || " suffix followed by a
            // short key; it is passed on unchanged.
            group.d("\nFlashcards Deluxe\nVersion 4.76\n || Version", null);
			group.d(null, null);
			if (cloudSyncEnabled)
                group.a(-1, "Training Videos",
                !settings.isGermanOrKorean() ? "Training Videos" : "Training Videos (in English)", "Button", null);
			// Same label shape as in the advanced menu, but without the Arabic wording swap.
			if (cloudSyncEnabled)
                group.a(2, "Support / Feedback", String.format(Locale.US, "%s (%s)", settings.translate("Support / Feedback"),
				settings.translate("Email").toLowerCase()), "Button", null);
			if (settings.marketUrl() != null)
				group.a(2, "Rate in Play Store", null, "Button", null); }
		else {
            group.d("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.76\n", null);
			group.d(null, null);
			if (cloudSyncEnabled)
                group.a(-1, "Training Videos",
                !settings.isGermanOrKorean() ? "Training Videos" : "Training Videos (in English)", "Button", null); }
        if (cloudSyncEnabled && languageCode.startsWith("en"))
            group.a(2, "Privacy Policy", null, "Button", null);
        // Added in both full and lite, so the basic menu always offers a way back to the advanced
        // one.
        group.a(2, "Show Advanced Menu - Global", "Show Advanced Menu", "Button", "Callback");
		// Unlike the advanced menu there is no else branch, so languages other than German and
		// Korean get no closing d call here.
		if (cloudSyncEnabled) {
			if (languageCode.startsWith("de"))
				group.d("Übersetzung: Lena Beispiel", null);
			else if (languageCode.startsWith("ko"))
				group.d("Translation: translator.example", null); }

        // GTown menu. Card Theme, App Theme and Other Options depend only on animateCards being
        // off, with no deck-database lookup.
        group = new OptionGroup("Global Options - GTown", "Options", "Help: Top_Global", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Card Options", null, "Button L w Arrow", "Screen: Card Options");
        if (!animateCards)
            group.a(0, "Card Theme", null, "Value 1", "Callback");
        if (!animateCards)
            group.a(0, "App Theme", null, "Value 1", "Callback");
        group.a(0, "Sounds", null, "Button L w Arrow", "Screen: Sounds - GTown");
        group.a(0, "Global View Menu", "View", "Button L w Arrow", "Screen: View - GTown");
        if (!animateCards) {
            group.a(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options"); }
        group.d("", null);
        // About GT has a null target, unlike the advanced menu's About row, which names "Screen:
        // About".
        group.a(1, "About GT", "About", "Button L w Arrow", null);

        // Registered with only a footer text and no rows, for the case where no decks exist yet.
        group = new OptionGroup("Global Options - GTown - No Decks", "Global Options", "Help: Top_Global", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, "\nAdd study material first before setting options.");

        group = new OptionGroup("Card Options", null, null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // The b call takes a longer argument list than a. Most b calls in this method fill its
        // trailing positions with null, false, 0 and null, and the final position receives an
        // OptionItem only on a few rows.
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", "Card Order Options", false, 0, null);
        group.a(0, "Repeat Missed", "Repeat Missed Cards", "Bool", null);

        // Sounds for GTown. Confirmation Play names "Confirmation Sounds" as its last argument,
        // while Confirmation Volume passes null there.
        group = new OptionGroup("Sounds - GTown", "Sounds", null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "TTS Speed", null, "Value 1", "List Current Deck");
        group.a(0, "Auto Play Sound", null, "Bool", null);
        group.a(0, "MC Play Answer", "Mult Choice: Play Answer", "Bool", null);
        group.d("", null);
        group.c(1, "Confirmation Play", "Play Confirmation", "Value 1",
        "List Current Deck", null, "Confirmation Sounds");
        group.c(1, "Confirmation Volume", "Confirmation Volume", "Value 1", "List Current Deck", null, null);

        // GTown view screen. It reuses the global key "Card Theme" with the title "Card Color" and
        // puts Lock Orientation in its own second section.
        group = new OptionGroup("View - GTown", "View", null, "Help: View", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Card Theme", "Card Color", "Value 1", "Callback");
        group.a(0, "Font Size 1", "Font Size", "Value 1", "List Current Deck");
        group.a(0, "Flip Style Toggle", "Card Flip Animation", "Bool", null);
        group.a(0, "Flip Speed", "Card Flip Speed", "Value 1", "List");
        group.a(0, "Show Status Bar", null, "Bool", null);
        group.d("", null);
        group.a(1, "Lock Orientation", null, "Bool", null);

        // Keys carry numeric suffixes that do not follow display order: "Study Mode 3" (Multiple
        // Choice) is listed before "Study Mode 2" (Timed Quiz). Code that maps a suffix to a
        // position cannot assume they match.
        group = new OptionGroup("Learn Mode", "Study Options", null, "Help: Study Modes", null);
        screens.put(group.f(), group);
        group.d("Choose the direction:", null);
        group.a(0, "Language Mode 0", "Arabic → English", "List Item", null);
        group.a(0, "Language Mode 1", "English → Arabic", "List Item", null);
        group.d("Choose the study mode:", null);
        group.a(1, "Study Mode 0", "Practice", "List Item", null);
        group.a(1, "Study Mode 1", "Spelling", "List Item", null);
        group.a(1, "Study Mode 3", "Multiple Choice", "List Item", null);
        group.a(1, "Study Mode 2", "Timed Quiz", "List Item", null);
        // Both texts are empty. The continue button sits at index 2, after the third d call.
        group.d("", "");
        group.a(2, "Select Decks Continue", "Yallah!", "Button", null);

        // Same as Learn Mode, plus a "Choose the lesson(s):" header with no rows of its own. That
        // extra header moves the continue button from index 2 to 3.
        group = new OptionGroup("Learn Mode + Select Decks", "Study Options", null, "Help: Study Modes", null);
        screens.put(group.f(), group);
        group.d("Choose the direction:", null);
        group.a(0, "Language Mode 0", "Arabic → English", "List Item", null);
        group.a(0, "Language Mode 1", "English → Arabic", "List Item", null);
        group.d("Choose the study mode:", null);
        group.a(1, "Study Mode 0", "Practice", "List Item", null);
        group.a(1, "Study Mode 1", "Spelling", "List Item", null);
        group.a(1, "Study Mode 3", "Multiple Choice", "List Item", null);
        group.a(1, "Study Mode 2", "Timed Quiz", "List Item", null);
        group.d("Choose the lesson(s):", null);
        group.d("", "");
        group.a(3, "Select Decks Continue", "Yallah!", "Button", null);

        // Partner edition menus:
        group = new OptionGroup("Global Options - Partner", "Global Options", "Help: Top_Global", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Card Theme", null, "Value 1", "Callback");
        group.a(0, "App Theme", null, "Value 1", "Callback");
        group.d("", null);
        group.a(1, "Show Status Bar", null, "Bool", null);
        group.a(1, "Lock Orientation", null, "Bool", null);
        group.d("", null);
        // Version footer for the partner menu, passed as its own header after an empty one.
        group.d("\nVersion 4.76", null);
        // Called after the partner group is already in screens, so that group can be reached by
        // its key while the helper runs.
        updatePartnerOptions();

        // Ends with a "Decks to Include" header and no rows after it in this method.
        group = new OptionGroup("Select Decks", "Selected Decks", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Select Decks Continue", "Study", "Button", null);
        group.d("Decks to Include", null);

        // Only the header is added here; no rows follow it in this method.
        group = new OptionGroup("Select Decks Quiz", "Take a Quiz", null, null, null);
        screens.put(group.f(), group);
        group.d("Decks to Include", null);

		// The four signalling styles are plain buttons. Study Buttons needs cloud sync or extended
		// menus, while the basic Control variant below needs cloud sync alone.
		group = new OptionGroup("Control", null, null, "Help: Control", "Back");
		screens.put(group.f(), group);
		group.d("Signaling wrong and correct", null);
		group.a(0, "Standard", null, "Button", null);
		group.a(0, "Show Correct & Wrong Buttons", null, "Button", null);
		group.a(0, "Love to Tap", null, "Button", null);
		group.a(0, "Easy Scroll", null, "Button", null);
		group.d("", null);
        if (cloudSyncEnabled || extendedMenus)
		    group.a(1, "Study Buttons", null, "Button L w Arrow", null);
		group.d("", null);
		group.a(2, "Advanced", null, "Button L w Arrow", "Screen: Control - Advanced");
		// Registered straight after Control and reuses the same local, so Control must be complete
		// before this line.
		group = new OptionGroup("Control - Advanced", "Control", null, "Help: Control", "Back");
		screens.put(group.f(), group);
		group.d("", null);
		group.c(0, "Play Button Location", null, "Value 1", "List", "\nIf you use \"Tap Bottom\", you'll want to move the sound play button off to one side so as to not interfere. || Play Loc Footer", null);
		group.c(0, "Swipe Sensitivity", null, "Value 1", "List", "\nIf your taps are being interpreted as swipes too often, set the sensitivity to Low. || Swipe Sens Footer", null);
		group.a(0, "Hold to Zoom", null, "Bool", null);
		group.a(0, "Hold to Exit Zoom", null, "Bool", null);
		// Four gesture sections, numbered 1 to 4. Swipe sections name "Swipe Commands" and tap
		// sections name "Tap Commands". Standard and Browse use the same five swipe and four tap
		// directions and differ only in the key prefix.
		group.d("Standard Mode - Swipe", null);
		group.c(1, "Gesture Standard Left", "Left", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Right", "Right", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Up", "Up", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Down", "Down", "Value 1", "List", null, "Swipe Commands");
		group.c(1, "Gesture Standard Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		group.d("Standard Mode - Tap", null);
		group.c(2, "Gesture Standard Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		group.c(2, "Gesture Standard Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		group.c(2, "Gesture Standard Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		group.c(2, "Gesture Standard Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		group.d("Browse Mode - Swipe", null);
		group.c(3, "Gesture Browse Left", "Left", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Right", "Right", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Up", "Up", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Down", "Down", "Value 1", "List", null, "Swipe Commands");
		group.c(3, "Gesture Browse Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		group.d("Browse Mode - Tap", null);
		group.c(4, "Gesture Browse Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		group.c(4, "Gesture Browse Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		group.c(4, "Gesture Browse Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		group.c(4, "Gesture Browse Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		group.d("Bluetooth Controller", null);
		// The controller row passes -1 instead of a section number.
		group.c(-1, "BtCmd_X", "X Button", "Value 1", "List", null, null);
        // Only English language codes get the alternate mouse toggle, inside its own untitled
        // section.
        if (languageCode.startsWith("en")) {
            group.d("", null);
            group.a(-1, "MouseAltControl", "Alternate Mouse Control", "Bool", null); }
		group.d("", null);

        // Same four buttons as Control, with an explanatory footer on the first section and no
        // Advanced entry.
        group = new OptionGroup("Control - Basic", "Control", null, "Help: Control", "Back");
        screens.put(group.f(), group);
        group.d("Signaling wrong and correct", "\n\"Show Correct & Wrong Buttons\" will allow you to tap your answer at the bottom of the screen.\n\n\"Love to Tap\" will allow you to tap your answer at edges of the screen.\n\nSee help above for more information.");
        group.a(0, "Standard", null, "Button", null);
        group.a(0, "Show Correct & Wrong Buttons", null, "Button", null);
        group.a(0, "Love to Tap", null, "Button", null);
        group.a(0, "Easy Scroll", null, "Button", null);
        group.d("", null);
        if (cloudSyncEnabled)
            group.a(1, "Study Buttons", null, "Button L w Arrow", null);

        // Every row here passes -1, while the d calls that separate them depend on flags.
        group = new OptionGroup("Global View Menu", "View", null, "Help: View", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(-1, "Card Flip Animation", null, "Bool", null);
        // True whenever animateCards is off. With it on, useJapaneseTheme and applyToAllDecks must
        // both be off. For example, animateCards on with useJapaneseTheme on gives false, so Card
        // Animation is omitted.
        if ((!useJapaneseTheme && !applyToAllDecks) || !animateCards)
            group.a(-1, "Card Animation", null, "Button L w Arrow", "Screen: Card Animation");
        group.d("", null);
        // The footer text states 12 to 40 with a default of 18, and passes 5 in the numeric slot
        // that other edit rows also fill.
        group.b(-1, "Minimum Font Size", null, "Value 1", "Edit", 5, "Valid values: 12 - 40\nDefault = 18 || Minimum Font Size Footer", null, null, false, 0, null);
        if ((!useJapaneseTheme && !applyToAllDecks) || !animateCards) {
            // Reached only when the gate above is true. Without cloud sync and with animateCards
            // on, only Show Status Bar is added, and only if encryptResponses is off. Every other
            // case, for instance animateCards off, adds all three value rows plus a section with
            // Deck Listing and Advanced.
            if (!cloudSyncEnabled && animateCards) {
                if (!encryptResponses)
                    group.a(-1, "Show Status Bar", null, "Bool", null); }
            else {
                group.a(-1, "Show Status Bar", null, "Bool", null);
                group.a(-1, "Picture Above Text", null, "Bool", null);
                group.c(-1, "Show Footer", null, "Value 1", "List All Deck", "\nSource deck name is only shown when studying combination decks. || Show Footer Footer", "Show Footer");
                group.d("", null);
                group.a(-1, "Deck Listing", null, "Button L w Arrow", "Screen: View Settings - Deck Listing");
                group.a(-1, "Advanced", null, "Button L w Arrow", "Screen: View Settings - Adv"); } }

        // The basic view screen holds only the flip animation toggle.
        group = new OptionGroup("Global View Menu Basic", "View", null, "Help: View", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(-1, "Card Flip Animation", null, "Bool", null);

        // Flip and New Card sections each offer a style and a speed list.
        group = new OptionGroup("Card Animation", null, null, "Help: Card Animation", "Back");
        screens.put(group.f(), group);
        group.d("Flip", null);
        group.a(0, "Flip Style", "Style", "Value 1", "List");
        group.a(0, "Flip Speed", "Speed", "Value 1", "List");
        group.d("New Card", null);
        group.a(1, "Slide Style", "Style", "Value 1", "List");
        group.a(1, "Slide Speed", "Speed", "Value 1", "List");

        group = new OptionGroup("View Settings - Deck Listing", "Deck Listing", null, "Help: Deck Listing", null);
        screens.put(group.f(), group);
        // The header is two translated lines joined by a blank line, for example "Show along right
        // side:\n\nStandard Decks" when the translations keep the English text.
        group.d(String.format(Locale.US, "%s\n\n%s", settings.translate("Show along right side:"),
        settings.translate("Standard Decks")), null);
        group.a(0, "DeckListShowCardCount", "Card Count", "Bool", null);
        // Section numbers 0 to 4 follow the five headers: standard decks, combination decks,
        // folders, short term goal and spaced repetition.
        group.d("Combination Decks", null);
        group.a(1, "DeckListShowComboCardCount", "Card Count", "Bool", null);
        group.a(1, "DeckListShowComboDeckCount", "Deck Count", "Bool", null);
        group.d("Folders", null);
        group.a(2, "DeckListShowFolderDeckCount", "Deck Count", "Bool", null);
        group.d("Short Term Goal", null);
        group.a(3, "DeckListShowGoalProgPerc", "Progress %", "Bool", null);
        group.d("Spaced Repetition", null);
        group.a(4, "DeckListShowSRDueCount", "Due Count", "Bool", null);
        group.a(4, "DeckListShowSRNewCount", "New Count", "Bool", null);
        group.a(4, "DeckListShowSRProgPerc", "Progress %", "Bool", null);
        group.a(4, "DeckListShowSRProgScore", "Score", "Bool", null);
        group.a(4, "DeckListShowSRCardCount", "Card Count", "Bool", null);

        group = new OptionGroup("View Settings - Adv", "View", null, "Help: View - Advanced", null);
        screens.put(group.f(), group);
        group.d(null, null);
        // The footer appends settings.dpiDescription() at build time, so it shows the value that
        // was current when this method ran.
        group.b(0, "Zoom Factor", null, "Value 1", "Edit", 4, "Affects size of everything in app.\nValid values: 0.8 to 3.0.  Default = 1\nRequires restart.  " + settings.dpiDescription() + " || Zoom Factor Footer", null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Flash Correct/Wrong", null, "Bool", null);
        group.a(1, "Show Flag Icon", null, "Bool", null);
        group.a(1, "Show Notes Icon", null, "Bool", null);
        group.a(1, "Show More Info Icon", null, "Bool", null);
        group.a(1, "Show Summary Screen", "Show Summary", "Bool", null);
        group.d("", null);
        group.a(2, "Show Statistics", null, "Bool", null);
        group.a(2, "Show Icons", null, "Bool", null);
        group.a(2, "Enable Hidden Icons", null, "Bool", null);
        group.d("", null);
        group.a(3, "Enable Encrypted Export", null, "Bool", null);

        group = new OptionGroup("Slideshow", null, null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // Read once, this value decides how many per-side delay rows follow. getDeckDatabase() is
        // called here regardless of animateCards.
        int layoutMode = getDeckDatabase().getLayoutMode();
        // Under altGoalMode the first row is just "Delay"; otherwise it is "Side 1 Delay", which
        // matches the "Side N Delay" titles below.
        String title = (altGoalMode ? "Delay" : "Side 1 Delay");
        group.b(0, "Slideshow Delay 1", title, "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        // The thresholds are cumulative. A layoutMode of 3 yields rows for sides 1, 2 and 3; 1 or
        // less yields only side 1; any value from 5 up yields all five.
        if (layoutMode >= 2)
            group.b(0, "Slideshow Delay 2", "Side 2 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        if (layoutMode >= 3)
            group.b(0, "Slideshow Delay 3", "Side 3 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        if (layoutMode >= 4)
            group.b(0, "Slideshow Delay 4", "Side 4 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        if (layoutMode >= 5)
            group.b(0, "Slideshow Delay 5", "Side 5 Delay", "Value 1", "Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
        // Translated at build time and passed with a leading newline as the second text of an
        // untitled section.
        String legend = "\n" + settings.translate("Start slideshow from Browse Mode.");
        group.d("", legend);
        group.a(1, "Auto Shut-Off", null, "Value 1", "List");
        // Repeat is hidden under applyToAllDecks, leaving only Auto Shut-Off in that section.
        if (!applyToAllDecks)
            group.a(1, "Slide Show Repeat", "Repeat", "Bool", null);

        group = new OptionGroup("Notifications", null, null, "Help: Notifications", null);
        screens.put(group.f(), group);
        group.d("Spaced Repetition Notifications", null);
        group.a(0, "Message Alerts", "Notifications On", "Bool", null);
        group.d("Notify after ___ cards due", null);
        // Both thresholds state 1 to 250 with a default of 5 in their footers. The group ends with
        // a "Decks to include" header and no rows here.
        group.b(1, "Notify Total Due Count", "Total Due", "Value 1", "Edit", 5, "Valid values: 1 to 250.  Default = 5", null, null, false, 0, null);
        group.b(1, "Notify One Deck Due Count", "Single Deck Due", "Value 1", "Edit", 5, "Valid values: 1 to 250.  Default = 5", null, null, false, 0, null);
        group.d("Decks to include", null);

        group = new OptionGroup("Sync Select Location", "Sync", null, null, null);
        screens.put(group.f(), group);
        // Plain text headers between the rows carry the descriptions. The second location row is
        // numbered 3 because two more d calls come between it and the first location row.
        group.d("Sync can be used to automatically backup your flashcards to the cloud and to help keep multiple devices in sync.", null);
        // Passes "Recommended" as the second text of the header that holds the first location row.
        group.d("Sync Location", "Recommended");
        group.a(1, "Sync Location - App Server", "App Server", "Button L w Arrow", null);
        group.d("Flashcards are synchronized using Flashcards Deluxe servers.  Sync is fully automatic.  This option is recommended.", null);
        group.d("\n", null);
        group.a(3, "Sync Location - Dropbox", "Dropbox", "Button L w Arrow", null);
        group.d("Flashcards are synchronized using Dropbox.  Sync is not fully automatic.", null);

        group = new OptionGroup("Sync w Loc", "Sync", null, "Help: Sync (Dropbox)", null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Sync Now", null, "Button", null);
        group.d("", null);
        group.a(1, "Sync Setup", "Setup", "Button L w Arrow", null);
        // Log opens Sync Log, and Sync Location opens Sync Change Location, both through "Screen:
        // " targets.
        group.a(1, "Sync Log", "Log", "Button L w Arrow", "Screen: Sync Log");
        group.a(1, "Sync Location", null, "Value 1", "Screen: Sync Change Location");

        group = new OptionGroup("Sync Change Location", "Sync Location", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Sync Change Location", "Change", "Button", null);

        // Two log screens: this one has a Last Error section before the log text, and the "WO
        // Error" one below has only the log text.
        group = new OptionGroup("Sync Log", null, null, null, null);
        screens.put(group.f(), group);
        group.d("Last Error", null);
        group.a(0, "Log Last Error", null, "Text", null);
        group.d("Sync Log", null);
        group.a(1, "Log Text", null, "Text", null);

        group = new OptionGroup("Sync Log WO Error", "Sync Log", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Log Text", null, "Text", null);

        group = new OptionGroup("Other Options", "Other", null, "Help: Other", null);
        screens.put(group.f(), group);
        group.d("Card Text Entry", null);
        group.a(0, "Auto Correct", null, "Bool", null);
        group.a(0, "Auto Capitalize", null, "Bool", null);
        group.d("", null);
        group.a(1, "Lock Orientation", null, "Bool", null);
        group.a(1, "Copy to Pasteboard", null, "Bool", null);

        // The Show English toggle joins the second section only when forceEnglish is set.
        if (forceEnglish) {
            group.a(1, "Force English", "Show English", "Bool", null);
        }
        group.d("", null);
        group.a(2, "Enter Promo Code", null, "Button", null);
        // Looks up the row added just above by its key string and applies o(true). The two
        // literals must stay identical.
        group.findItem("Enter Promo Code").setHidden(true);
        group.d(null, null);
        // Store Media passes true in the position where almost every other b call here passes
        // false. It is omitted under encryptResponses.
        if (!encryptResponses)
            group.b(-1, "Store Media on External Storage", null, "Bool", null, 0, null, null, null, true, 0, null);

        // The same two rows as the first section of Other Options, registered as a group of their
        // own.
        group = new OptionGroup("Auto Correct", null, "None", null, null);
        screens.put(group.f(), group);
        group.d("Card Text Entry", null);
        group.a(0, "Auto Correct", null, "Bool", null);
        group.a(0, "Auto Capitalize", null, "Bool", null);

        group = new OptionGroup("Deck Stats Options", "Options", "Help: Deck Statistics (view)", "Modal Done", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "First Day of Week", null, "Value 1", "List");
        // Exactly one of the two following rows is added, depending on altGoalMode.
        if (!altGoalMode)
            group.a(0, "Exclude Slideshow Time", null, "Bool", null);
        if (altGoalMode)
            group.a(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);

        // Both constructions use the same key. Only the help argument and the back label depend on
        // applyToAllDecks.
        group = (!applyToAllDecks ? new OptionGroup("Deck Options - Adv", "Deck Options", "Help: Deck Options", "Modal Done", "Options") : new OptionGroup("Deck Options - Adv", "Deck Options", null, "Modal Done", "Back"));
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", "Card Order Options", false, 0, null);
        // The deck-database flag is negated here: with animateCards on, Repeat Missed appears only
        // when getHideRepeatMissed() is false.
        if (!animateCards || !getDeckDatabase().getHideRepeatMissed())
            group.c(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
        // Built unconditionally because the Show Side First row in this group and the one in Deck
        // Options - Basic below both receive this same instance as their last argument.
        OptionItem toDelete = new OptionItem("Stat Direction", "Statistics Set", "Value 1", "List Current Deck", 0, null, "Statistics Set", null, false, 0, null);
        // Three exclusive branches. The full menu needs applyToAllDecks and partnerEdition both
        // off. With applyToAllDecks on, the browse-style menu is built even if partnerEdition is
        // also on. The partner branch runs only for partnerEdition with applyToAllDecks off.
        if (!applyToAllDecks && !partnerEdition) {
            if (!animateCards || getDeckDatabase().getShowLegend())
                group.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First", "Value 1", false, 0, toDelete);
            group.d("", null);
            group.a(1, "Cards to Study", null, "Button L w Arrow", null);
            // Font / Alignment uses useJapaneseTheme rather than a deck-database flag.
            if (!animateCards || !useJapaneseTheme)
                group.a(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
            if (!animateCards || getDeckDatabase().getShowSound())
                group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
            group.d("", null);
            // Each tool row uses a deck-database flag whose name differs from the row: Multiple
            // Choice reads getShowAudioHints(), Spelling getShowFlipAnim(), Drawing
            // getShowSentences() and Timers getShowPronunciation(). The Quiz Modal screen reads
            // the first two for the same rows.
            if (!animateCards || getDeckDatabase().getShowAudioHints())
                group.a(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
            if (!animateCards || getDeckDatabase().getShowFlipAnim())
                group.a(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
            if (!animateCards || getDeckDatabase().getShowSentences())
                group.a(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
            // The title joins the translations of "Timers" and "Slideshow" with " / ".
            if (!animateCards || getDeckDatabase().getShowPronunciation())
                group.a(2, "Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), "Button L w Arrow", "Screen: Timers");
            group.d("", null);
            if (!animateCards || getDeckDatabase().getShowIntro())
                group.a(3, "Card Layout", null, "Value 1", "Callback");
            if (cloudSyncEnabled)
                group.a(3, "Advanced Layout", null, "Bool", null);
            // Clear Statistics joins the layout section only in the Japanese theme.
            if (useJapaneseTheme)
                group.a(3, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
            if (cloudSyncEnabled) {
                group.d("", null);
                group.a(4, "Card Links", null, "Button L w Arrow", null); }
            }
        else if (applyToAllDecks) {
            if (getDeckDatabase().getShowLegend())
                group.b(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
            group.d("", null);
            // Font Size is omitted for two specific package ids, compared with equals against
            // getPackageId().
            if (!settings.getPackageId().equals("com.fillmore.jp.e-boki3") && !settings.getPackageId().equals("com.fillmore.jp.kiken"))
                group.a(1, "Font Size 1", "Font Size", "Value 1", "List");
            group.a(1, "Cards to Study", null, "Button L w Arrow", null);
            // The simple timer row uses getShowPronunciation(), the same flag that gates Timers in
            // the full branch.
            if (getDeckDatabase().getShowPronunciation())
                group.a(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");
            group.d("", null);
            if (getDeckDatabase().getShowSentences())
                group.a(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
            group.a(2, "Browse Mode", null, "Bool", null);
            }
        else if (partnerEdition) {
            if (getDeckDatabase().getShowLegend())
                group.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First", null, false, 0, null);
            // Card Layout is always present in the partner branch, with no flag check.
            group.a(0, "Card Layout", null, "Value 1", "Callback");
            group.d("", null);
            group.a(1, "Cards to Study", "Cards to Include", "Button L w Arrow", null);
            group.a(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
            group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
            group.a(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");

            group.d("", null);
            group.a(2, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
            }
        group = new OptionGroup("Deck Options - GTown", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        // Partner edition relabels the row. Otherwise null is passed as the title, as many rows
        // here do.
        String combined = (partnerEdition ? "Cards to Include" : null);
        group.a(0, "Cards to Study", combined, "Button L w Arrow", null);
        group.a(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);

        // Registered with no headers or rows.
        group = new OptionGroup("Deck Options - SubLayout Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);

        group = new OptionGroup("Deck Options - ComboType2 Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        // Passes null where the other Card Order rows pass "Card Order Options".
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false, 0, null);
        group.d("", null);

        group = new OptionGroup("Deck Options - SubLayout", "Deck Options", null, "Help: Deck Options", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Cards to Study", null, "Button L w Arrow", null);
        group.d("", null);
        group.a(1, "Card Layout", null, "Button L w Arrow", "Callback");
        group.c(1, "Stat Direction", "Statistics Set", "Value 1", "List Current Deck", null, "Statistics Set");
        group.d("", null);
        group.c(2, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
        group.a(2, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
        group.a(2, "Sound", null, "Button L w Arrow", "Screen: Sound");
        group.d("", null);
        group.a(3, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.a(3, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
        group.a(3, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
        // Timers opens the subLayoutOn variant, which has only the side 1 → 2 timer section.
        group.a(3, "Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), "Button L w Arrow", "Screen: Timers - subLayoutOn");
        if (cloudSyncEnabled) {
            group.d("", null);
            group.a(4, "Card Links", null, "Button L w Arrow", null); }

        group = new OptionGroup("Deck Options - ComboType2", "Deck Options", null, "Help: Deck Options", "Options");
        screens.put(group.f(), group);
        // Two d calls come before any row, so the first section stays empty and rows begin at 1.
        group.d(null, null);
        group.d("", null);
        group.a(1, "Cards to Study", null, "Button L w Arrow", null);
        group.a(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
        group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
        group.d("", null);
        group.a(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.a(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
        group.a(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
        group.a(2, "Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), "Button L w Arrow", "Screen: Timers - subLayoutOn");
        group.d("", null);
        group.a(3, "Card Layout", null, "Button L w Arrow", "Callback");
        group.a(3, "Advanced Layout", null, "Bool", null);
        // Finds the Advanced Layout row just added by its key and applies n(true). The key literal
        // must match the a call above.
        group.findItem("Advanced Layout").setDisabled(true);
        if (cloudSyncEnabled) {
            group.d("", null);
            group.a(4, "Card Links", null, "Button L w Arrow", null); }

        // These three Browse Only groups exist only under applyToAllDecks. Their Cards to Study
        // rows open "Cards to Study Browse Only", which is also registered only under
        // applyToAllDecks further down, so the two conditions must change together.
        if (applyToAllDecks) {
            group = new OptionGroup("Deck Options - Browse Only", "Deck Options", null, "Modal Done", "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.b(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
            group.a(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
            // Same as Browse Only without Show Side First.
            group = new OptionGroup("Deck Options - Browse Only 1 Side", "Deck Options", null, "Modal Done", "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.a(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");

            // Adds an Auto Play Sound toggle in a second section.
            group = new OptionGroup("Deck Options - Browse Only w Sound", "Deck Options", null, "Modal Done", "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.b(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
            group.a(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
            group.d("", null);
            group.a(1, "Auto Play Sound", null, "Bool", null);
            }

        // The basic deck menu adds every tool row without flag checks and ends with a button to
        // the advanced deck menu.
        group = new OptionGroup("Deck Options - Basic", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", "Card Order Options", false, 0, null);
        group.c(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
        // Receives the same toDelete instance as the advanced deck menu's Show Side First row.
        group.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First", "Value 1", false, 0, toDelete);
        group.d("", null);
        group.a(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
        group.a(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.a(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
        group.a(1, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
        group.a(1, "Browse Mode", null, "Bool", null);
        group.d("", null);
        group.a(2, "Show Advanced Menu - Deck", "Show Advanced Menu", "Button", "Callback");

        group = new OptionGroup("Multiple Choice", null, null, "Help: Multiple Choice", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Multiple Choice", null, "Value 1", "List Current Deck");
        group.d("", null);
        group.a(1, "Max Options", "Number of Options", "Value 1", "List Current Deck");
        group.a(1, "MC Play Answer", "Play Answer", "Value 1", "List Current Deck");
        group.a(1, "Limit Options to Category", null, "Value 1", "List Current Deck");
        group.a(1, "Next Card After Wrong", null, "Value 1", "List Current Deck");
        group.c(1, "MC Show Detail After", "Show Detail After", "Value 1", "List Current Deck", null, "Show Detail After");

        group.a(1, "MC Question Height", "Question Height", "Value 1", "List Current Deck");
        // Game Speed also appears on the Game screen. Here it passes "Speed Game" right after the
        // footer text, where the Game screen passes null.
        group.b(1, "Game Speed", null, "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 30", "Speed Game", null, false, 0, null);
        group.d("Custom Answers", null);
        group.a(2, "Custom in Order", "Order Custom Answers", "Value 1", "List Current Deck");
        group.a(2, "Ignore Custom Choices", "Ignore Custom Answers", "Value 1", "List Current Deck");
        group.d("", null);
        group.a(3, "Timers", null, "Button L w Arrow", "Screen: Timers");

        group = new OptionGroup("Spelling", null, null, "Help: Spelling", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Spelling", null, "Value 1", "List Current Deck");
        group.d("", null);
        group.a(1, "Spell Clear Answer After Wrong", "Clear Answer After Wrong", "Value 1", "List Current Deck");
        group.a(1, "Spell Show Char Count", "Show Character Count", "Value 1", "List Current Deck");
        group.a(1, "Spell Case Sensitive", "Case Sensitive", "Value 1", "List Current Deck");
        group.a(1, "Spell Ignore Punctuation", "Ignore Punctuation", "Value 1", "List Current Deck");
        group.a(1, "Spell Ignore Diacritics", "Ignore Diacritics", "Value 1", "List Current Deck");
        group.a(1, "Spell Play Answer", "Play Answer", "Value 1", "List Current Deck");
        group.a(1, "Spell Show Detail After", "Show Detail After", "Value 1", "List Current Deck");
        group.a(1, "Spell Multiple Correct", "Multiple Correct Answers", "Value 1", "List Current Deck");
        // The footer gives 20 to 80 with a default of 50, and "Spelling" follows the footer text.
        group.b(1, "Keyboard Height %", null, "Value 1", "Edit", 5, "Height of keyboard as % of screen height.\nValid values: 20 to 80.  Default = 50 || Keyboard Height %", "Spelling", null, false, 0, null);
        group.d("Advanced", null);
        // The footer is the translated "Side 2" wrapped in double quotes, for example "\"Side
        // 2\"".
        group.c(2, "Spell Answer Text", "Answer Text", "Value 1", "List Current Deck", String.format(Locale.US, "\"%s\"", settings.translate("Side 2")), null);

        group = new OptionGroup("Timers", settings.translate("Timers") + " / " + settings.translate("Slideshow"), null, "Help: Timers / Slideshow", "Back");
        screens.put(group.f(), group);
        // A Slideshow header holding only a footer and no rows, so the alarm rows start at 1.
        group.d("Slideshow", "Start slideshow from Browse Mode.");
        group.d("Alarm Timer", null);
        group.a(1, "Alarm", "Timer", "Value 1", "List Current Deck");
        group.b(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 300.  Default = 6", null, null, false, 0, null);
        group.a(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
        group.a(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
        group.a(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
        // The header has two parts: the translated "Advanced Timers", a blank line, then "Side 1 →
        // 2" with "Side" translated.
        group.d(String.format(Locale.US, "%s\n\n%s", settings.translate("Advanced Timers"), String.format(Locale.US, "%s 1 → 2", settings.translate("Side"))), null);
        group.b(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        // Both hide-answers timer rows depend on appSettings, not on getDeckDatabase().
        if (appSettings.getShowAudioHints())
            group.b(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        group.a(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");
        group.d(String.format(Locale.US, "%s 2 → 1", settings.translate("Side")), null);
        group.b(3, "Timer Hide Question 2", "Hide Question Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        if (appSettings.getShowAudioHints())
            group.b(3, "Timer MC Hide Answers 2", "Hide MC Answers Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        group.a(3, "Timer Wait for Sound 2", "Wait for Sound to Play", "Value 1", "List Current Deck");

        // Same as Timers, except that the advanced header is a single line and there is no side 2
        // → 1 section.
        group = new OptionGroup("Timers - subLayoutOn", settings.translate("Timers") + " / " + settings.translate("Slideshow"), null, "Help: Timers", "Back");
        screens.put(group.f(), group);
        group.d("Slideshow", "Start slideshow from Browse Mode.");
        group.d("Alarm Timer", null);
        group.a(1, "Alarm", "Timer", "Value 1", "List Current Deck");
        group.b(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 300.  Default = 6", null, null, false, 0, null);
        group.a(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
        group.a(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
        group.a(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
        group.d(settings.translate("Advanced Timers"), null);
        group.b(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        if (appSettings.getShowAudioHints())
            group.b(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0", null, null, false, 0, null);
        group.a(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");

        // Registered with no headers or rows.
        group = new OptionGroup("Slide Delay After Sound", "Delay After Sound", null, "Help: Slideshow", "Back");
        screens.put(group.f(), group);

        group = new OptionGroup("Timer Simple", "Timer", null, "Help: Timers", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Alarm", "Timer", "Value 1", "List Current Deck");
        group.b(0, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 300.  Default = 6", null, null, false, 0, null);
        group.a(0, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
        group.a(0, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
        // With only one d call, every row is in section 0. Show Bar is left out for partner
        // edition.
        if (!partnerEdition)
            group.a(0, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");

        group = new OptionGroup("Game", "Game Options", "Help: Speed Game", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Game Speed", null, "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 30", null, null, false, 0, null);
        group.a(0, "Max Options", "# of Options", "Value 1", "List Current Deck");
        group.d("", null);
        group.a(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        group.d("", null);
        group.a(2, "Reset High Score", null, "Button", null);

        // Holds only a footer pointing to the deck options and the reset button, which is numbered
        // 1 after the second d call.
        group = new OptionGroup("Game - Adv Layout", "Game Options", "Help: Speed Game", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, "See Deck Options > Multiple Choice for settings.");
        group.d("\n", null);
        group.a(1, "Reset High Score", null, "Button", null);

        group = new OptionGroup("Quiz Modal", "Quiz", "Help: Quiz", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d("", null);
        // The footers state 0 as "All Cards" for the count and "No time limit" for the minutes.
        group.b(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5, "0 = All Cards", null, null, false, 0, null);
        group.b(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
        group.a(0, "Quiz Feedback", "Answer Feedback", "Value 1", "List Current Deck");
        group.d("", null);
        // The Multiple Choice and Spelling links use the same deck-database flags as in the full
        // deck menu.
        if (getDeckDatabase().getShowAudioHints())
            group.a(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
        if (getDeckDatabase().getShowFlipAnim())
            group.a(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");

        // The partner quiz adds a decks row and uses "Edit" and "List" where the standard quiz
        // uses the Current Deck variants.
        group = new OptionGroup("Quiz Modal Partner", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Quiz Decks to Include", "Decks to Include", "Value 1", "Callback");
        group.d("", null);
        group.b(1, "Quiz Card Count", "# of Cards", "Value 1", "Edit", 5, "0 = All Cards", null, null, false, 0, null);
        group.b(1, "Quiz Time Limit", "Time Limit", "Value 1", "Edit", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
        group.a(1, "Quiz Feedback", "Answer Feedback", "Value 1", "List");

        group = new OptionGroup("Quiz Modal GTown", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5, "0 = All Cards", null, null, false, 0, null);
        group.b(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
        group.a(0, "Quiz Feedback", "Immediate Feedback", "Value 1", "List Current Deck");

        group = new OptionGroup("Quiz In Quiz", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Quiz Exit", "Exit Quiz", "Button", "Callback");

        group = new OptionGroup("Quiz Only Intro", "Quiz", "None", "Modal Done", "Back");
        screens.put(group.f(), group);
        group.d("", null);
        // Same row as on Quiz In Quiz, with n(true) applied to the returned row.
        group.a(0, "Quiz Exit", "Exit Quiz", "Button", "Callback").setDisabled(true);

        group = new OptionGroup("Font / Alignment", null, null, "Help: Font / Alignment", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Font Name 1-5", "Font", "Value 1", "Callback");
        group.a(0, "Font Size 1-5", "Font Size", "Value 1", "Screen: Font Size 1-5");
        // Text Colors and Text Vertical Align are both left out under encryptResponses.
        if (!encryptResponses)
            group.a(0, "Text Colors", null, "Value 1", "Screen: Text Colors");
        group.a(0, "Text Align 1-5", "Text Align", "Value 1", "Screen: Text Align 1-5");
        if (!encryptResponses) {
            group.c(0, "Text Vertical Align", null, "Value 1", "List Current Deck", null, null);
        }

        group = new OptionGroup("Text Colors", null, null, null, "Back");
        screens.put(group.f(), group);
        // The header key ends with an underscore, as it stands.
        group.d("Text Colors_", null);
        group.a(0, "Theme Default", null, "List Item", null);
        group.a(0, "Custom", "Custom | Font Colors", "List Item", null);

        group = new OptionGroup("Text Colors Custom", "Text Colors", null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // One colour picker for all text, then one for each of the five text sides in a second
        // section.
        group.a(0, "All Text Color", null, "Value 1 Color", "Color Picker");
        group.d("", null);
        group.a(1, "Text Color 1", "Text 1", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 2", "Text 2", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 3", "Text 3", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 4", "Text 4", "Value 1 Color", "Color Picker");
        group.a(1, "Text Color 5", "Text 5", "Value 1 Color", "Color Picker");

        // Both variants share the key. altGoalMode changes the title and help text wording, and
        // below it supplies a lowercase "after" label for Remove After Reach Goal.
        group = (altGoalMode ? new OptionGroup("Goal - Deck", "Short-Term Goal", null, "Help: Short-Term Goal Settings", "Back") : new OptionGroup("Goal - Deck", "Short Term Goal", null, "Help: Short Term Goal Settings", "Back"));
        screens.put(group.f(), group);
        group.d(null, null);
        group.c(0, "Target Streak", null, "Value 1", "List Current Deck", null, "Target Streak");
        group.c(0, "Reduce Streak", "Reduce Streak (on wrong)", "Value 1", "List Current Deck", null, "Reduce Streak");
        group.c(0, "Remove After Reach Goal", (altGoalMode ? "Remove after Reach Goal" : null), "Value 1", "List Current Deck", null, "Remove After Reach Goal");
        // New Cards Shown, Min Cards in Set and Flash Progress Bars need cloud sync; the other
        // goal rows are always present.
        if (cloudSyncEnabled)
            group.c(0, "Goal New Cards Shown", "New Cards Shown", "Value 1", "List Current Deck", null, "New Cards Shown");
        group.c(0, "Goal Max Cards in Round", "Max Cards in Round", "Value 1", "List Current Deck", null, "Max Cards in Round (Goal)");
        if (cloudSyncEnabled)
            group.c(0, "Goal Min Cards in Set", "Min Cards in Set", "Value 1", "List Current Deck", null, "Min Cards in Set (Goal)");
        if (cloudSyncEnabled)
            group.c(0, "Flash Goal Bars", "Flash Progress Bars", "Value 1", "List Current Deck", null, "Flash Progress Bars");

        group = new OptionGroup("Spaced Repetition - Deck", "Spaced Repetition", null, "Help: Spaced Repetition Settings", "Back");
        screens.put(group.f(), group);
        // Runs after the group is in screens. The local is reassigned on the next line, so nothing
        // more is appended to this group through the variable.
        fillSpacedRepetitionOptions();
        group = new OptionGroup("Font Size 1-5", "Font Size", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // One row per side here, on Font Name, Text Align and Drawing: the key's last digit is the
        // side that getValue and setValue read.
        for (int i = 1; i <= 5; i++)
            group.a(0, "Font Size " + i, "Side " + i, "Value 1", "List Current Deck");

        group = new OptionGroup("Font Name 1-5", "Font", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        for (int i = 1; i <= 5; i++)
            group.a(0, "Font Name " + i, "Side " + i, "Value 1", "List Current Deck");

        group = new OptionGroup("Download Font", null, null, null, null);
        screens.put(group.f(), group);
        // The footer appears only with cloud sync on and forceEnglish off; otherwise null is
        // passed.
        group.d(null, ((cloudSyncEnabled && !forceEnglish) ? "\nIf you are looking for another style of font, contact us." : null));

        group = new OptionGroup("Text Align 1-5", "Text Align", null, null, null);
        screens.put(group.f(), group);
        group.d(null, "\nAuto: If there are less than six lines of text, text is centered, otherwise it's left-justified. || Auto Align Footer");
        for (int i = 1; i <= 5; i++)
            group.a(0, "Text Align " + i, "Side " + i, "Value 1", "List Current Deck");

        group = new OptionGroup("Drawing", "Drawing", null, "Help: Drawing", null);
        screens.put(group.f(), group);
        group.d("Turn drawing on for sides:", null);
        for (int i = 1; i <= 5; i++)
            group.a(0, "Drawing " + i, "Side " + i, "Bool", null);
        // An untitled section holds the translated footer, with a newline before it, and the
        // Advanced link.
        group.d("", String.format(Locale.US, "\n%s", settings.translate("If ON, a drawing box will appear at the bottom of the cards where you can hand-write your answer with your finger.  Drawings are not saved. || Drawing Footer 2")));
        group.a(1, "Advanced", null, "Button L w Arrow", "Screen: Drawing - Advanced");

        group = new OptionGroup("Drawing - Advanced", "Drawing", null, "Help: Drawing", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Pen Width", null, "Value 1", "List");
        group.a(0, "Pen Color", null, "Value 1 Color", "Color Picker");
        group.a(0, "Paint Background", "Background", "Value 1", "List");
        group.d("", null);
        group.a(1, "Paint Show Eraser", "Show Eraser", "Bool", null);
        group.a(1, "Paint Show Undo", "Show Undo", "Bool", null);
        group.a(1, "Paint Full Screen", "Full Screen", "Bool", null);

        group = new OptionGroup("Cards to Study Main", "Cards to Study", null, "Help: Cards to Study", "Back");
        screens.put(group.f(), group);
        // The first header is null under altGoalMode and "Show" otherwise.
        group.d((altGoalMode ? null : "Show"), null);
        if (applyToAllDecks) {
            group.c(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
            group.c(0, "Show Flagged", "Flagged", "Value 1", "List", null, null); }
        else {
        	// Each linked OptionItem is created for its own row and passed as the last b argument.
        	// Streak and interval use ">", and review count below uses "<".
        	OptionItem streakTo = new OptionItem("Show Streak GT", ">", "Bool", null, null, null);
            group.b(0, "Show Streak", "Streak", "Value 1", "List", 0, null, "Show Streak", (altGoalMode ? null : "Bool"), false, 0, streakTo);
            // The Interval row depends on getShowReadings().
            if (getDeckDatabase().getShowReadings()) {
                OptionItem intervalTo = new OptionItem("Show Interval GT", ">", "Bool", null, null, null);
                group.b(0, "Show Interval", "Interval", "Value 1", "List", 0, null, null, "Bool", false, 0, intervalTo); }
            group.c(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
            group.c(0, "Show Flagged", "Flagged", "Value 1", "List", null, null);
            // Review Count with its "<" item appears for cloud sync or partner. Card Range needs
            // cloud sync and Max # of Cards needs partner, so a partner build without cloud sync
            // gets Review Count and Max but no range.
            if (cloudSyncEnabled || partnerEdition) {
                OptionItem reviewTo = new OptionItem("Show Review Count LT", "<", "Bool", null, null, null);
                group.b(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null, "Show Review Count", "Bool", false, 0, reviewTo);
                if (cloudSyncEnabled)
                    group.a(0, "Range of Cards Main", "Card Range", "Value 1", "Callback");
                if (partnerEdition)
                    group.b(0, "Show Max Cards", "Max # of Cards", "Value 1", "Edit", 5, null, "Max # of Cards", null, false, 0, null);
                }
            if (cloudSyncEnabled) {
                group.c(0, "Other Streak Interval", "Additional Streak / Interval", "Value 1", "Screen: Other Streak Interval", null, null); }
            if (altGoalMode) {
            	// altGoalMode adds a Review Count row with no linked item.
            	group.b(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null, "Show Review Count", null, false, 0, null); }
            }
        group.d((!applyToAllDecks ? "Select Categories to Study" : ""), null);
        // Under applyToAllDecks the section header is empty and the first category row is titled
        // just "Category".
        String name = (!applyToAllDecks ? "Category 1" : "Category");
        group.a(1, "Select Cat to Study 1", name, "Value 1", "Callback");
        group.a(1, "Select Cat to Study 2", "Category 2", "Value 1", "Callback");
        group.a(1, "Select Cat to Study 3", "Category 3", "Value 1", "Callback");
        group.a(1, "Select Cat to Study 4", "Category 4", "Value 1", "Callback");
        group.d("", null);
        // The footer is built as "<Default>: <And>" from two translations.
        group.c(2, "Category And / Or", "And / Or", "Value 1", "List", settings.translate("Default") + ": " + settings.translate("And"), "And / Or");
        if (applyToAllDecks) {
            group.d("", null);
            group.a(3, "Reset All Excluded", null, "Button", null);
            group.a(3, "Reset All Flagged", null, "Button", null); }

        // The Off and On variants share the "Range of Cards" toggle. On adds the from/to fields
        // and the apply-after toggle.
        group = new OptionGroup("Range of Cards Off", "Card Range", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Range of Cards", "Card Range", "Bool", null);

        group = new OptionGroup("Range of Cards On", "Card Range", null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Range of Cards", "Card Range", "Bool", null);
        group.d("", null);
        group.b(1, "Range From Card", "From Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
        group.b(1, "Range To Card", "To Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
        group.d("", "* Apply after other \"Cards to Study\" filtering");
        group.a(2, "Range Apply After", "Apply After *", "Bool", null);

        group = new OptionGroup("Other Streak Interval", null, null, null, null);
        screens.put(group.f(), group);
        group.d("", null);
        group.a(0, "Other Statistics Set", "Statistics Set", "Value 1", "List");
        group.d("", null);
        // The streak and interval rows each get their own ">" item, built the same way as on the
        // Cards to Study screen.
        OptionItem otherSreakTo = new OptionItem("Other Streak GT", ">", "Bool", null, null, null);
        group.b(0, "Other Streak", "Streak", "Value 1", "List", 0, null, null, "Bool", false, 0, otherSreakTo);
        OptionItem otherIntervalTo = new OptionItem("Other Interval GT", ">", "Bool", null, null, null);
        group.b(0, "Other Interval", "Interval", "Value 1", "List", 0, null, null, "Bool", false, 0, otherIntervalTo);

        // Registered with no headers or rows.
        group = new OptionGroup("Cards to Study Cat Select", "Category X", null, "Modal Done", "Back");
        screens.put(group.f(), group);

        group = new OptionGroup("Cards to Study Known", "Cards to Study", null, null, "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Show Known", "Show", "Value 1", "List");
        group.a(0, "Show Flagged Only", null, "Bool", null);
        group.d("", null);
        group.a(1, "Reset All to Unknown", null, "Button", null);
        group.a(1, "Reset All Flagged", null, "Button", null);

        // Created under the same applyToAllDecks condition as the Browse Only deck screens that
        // link here.
        if (applyToAllDecks) {
            group = new OptionGroup("Cards to Study Browse Only", "Cards to Study", null, null, "Back");
            screens.put(group.f(), group);
            group.d(null, null);
            group.a(0, "Show Flagged Only", null, "Bool", null);
            group.d("", null);
            group.a(1, "Reset All Flagged", null, "Button", null); }

        group = new OptionGroup("Sound", null, null, "Help: Sound", null);
        screens.put(group.f(), group);
        // Four exclusive Sound layouts are chosen in this order: cloud sync, partner edition,
        // non-Japanese theme, Japanese theme.
        if (cloudSyncEnabled) {
            group.d(null, null);
            if (cloudSyncEnabled || (altGoalMode && !animateCards))
                group.a(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
            group.d("", null);
            group.a(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
            group.a(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
            group.a(1, "Volume - All Sides", "Volume", "Value 1", "Callback");
	        group.c(1, "Sound Auto Play", "Auto Play Sound", "Value 1", "List Current Deck", "Double-tap sound play button to toggle Auto-Play on/off.", null);
	        group.c(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck", null, "Allow Pause");
            group.d("Confirmation Sounds", null);
            group.c(2, "Confirmation Play", "Play Confirmation", "Value 1", "List Current Deck", null, "Confirmation Sounds");
            // Confirmation Theme passes true in the position where most b calls pass false, and
            // reads "List All Deck" like the volume row.
            group.b(2, "Confirmation Theme", "Theme", "Value 1", "List All Deck", 0, null, null, null, true, 0, null);
            group.c(2, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
            group.d(String.format(Locale.US, "\n%s", settings.translate("Global")), null);
            group.a(3, "Enable Double-Tap", null, "Bool", null); }
        else if (partnerEdition) {
            group.d(null, null);
	        group.a(0, "TTS Speed", null, "Value 1", "List Current Deck");
            group.d(null, null);
            group.a(1, "Auto Play Sound", null, "Bool", null); }
        else if (!useJapaneseTheme) {
            group.d(null, null);
            // Cloud sync is off on this path, so TTS is added only when altGoalMode is on and
            // animateCards is off.
            if (cloudSyncEnabled || (altGoalMode && !animateCards))
                group.a(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
            group.d("", null);
            group.a(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
            group.a(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
            group.a(1, "Volume - All Sides", "Volume", "Value 1", "Callback");
            // Allow Pause is left out under encryptResponses.
            if (!encryptResponses)
                group.a(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck");
            group.d(String.format(Locale.US, "\n%s", settings.translate("Global")), null);
            group.a(2, "Auto Play Sound", null, "Bool", null);
            if (cloudSyncEnabled) {
                group.a(2, "Enable Double-Tap", null, "Bool", null); }
            }
        else {
            // Japanese theme. With animateCards on and getShowSound() false, only the three
            // confirmation rows appear. Otherwise play count, delay and volume come first and the
            // confirmation rows move to section 1.
            if (animateCards && !getDeckDatabase().getShowSound()) {
                group.d("Confirmation Sounds", null);
                group.c(0, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
                group.c(0, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
                group.c(0, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null); }
            else {
                group.d(null, null);
                group.a(0, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
                group.a(0, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
                group.a(0, "Volume - All Sides", "Volume", "Value 1", "Callback");
                group.d("Confirmation Sounds", null);
                group.c(1, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
                group.c(1, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
                group.c(1, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
                group.d("\nGlobal", null);
                group.a(2, "Auto Play Sound", null, "Bool", null);
		group.a(2, "Enable Double-Tap", null, "Bool", null); }
            }

        // The three per-side screens are registered with a single empty header and no rows here.
        group = new OptionGroup("Play Count - All Sides", "Play Count", null, "Help: Play Count", null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Play Delay - All Sides", "Repeat Delay", null, "Help: Repeat Delay", null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Volume - All Sides", "Volume", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);

        group = new OptionGroup("Add Deck", null, null, "Help: Adding Decks", "Back");
        screens.put(group.f(), group);
        // The full add-deck menu appears when cloud sync is on or animateCards is off. Otherwise
        // only the empty deck, combination deck and folder rows are offered.
        if (cloudSyncEnabled || !animateCards) {
            group.d("", null);
            group.a(0, "Guide Me", null, "Button w Arrow", null);
            group.d("", null);
            // These b calls pass a drawable resource id in the position just before the last
            // argument, where other calls pass 0.
            group.b(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);
            group.b(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
            group.b(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
            group.b(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
            group.a(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.a(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.a(2, "New Folder", null, "Button w Arrow", "Screen: New Folder");
            group.d("", null);
            group.d("", null);
            group.b(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);
            group.a(3, "Quizlet Info", "Quizlet", "Button w Arrow", null); }
        else {
            group.d(null, null);
            group.a(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.d("", null);
            group.a(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.a(1, "New Folder", null, "Button w Arrow", "Screen: New Folder"); }

        // Add Deck from Folder
        group = new OptionGroup("Add Deck from Folder", "Add Deck", null, "Help: Adding Decks", "Back");
        screens.put(group.f(), group);
        if (cloudSyncEnabled || !animateCards) {
            group.d("", null);
            group.a(0, "Guide Me", null, "Button w Arrow", null);
            group.d("", null);
            group.b(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);
            group.b(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
            group.b(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
            group.b(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
            group.a(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.a(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.d("", null);
            group.d("", null);
            group.b(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);
            group.a(3, "Quizlet Info", "Quizlet", "Button w Arrow", null); }
        else {
            group.d(null, null);
            group.a(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
            group.d("", null);
            group.a(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
            group.a(1, "New Folder", null, "Button w Arrow", "Screen: New Folder"); }

        group = new OptionGroup("Guide Me", null, null, "Help: Adding Decks", "Back");
        screens.put(group.f(), group);
        group.d("I want to download pre-made sets:", null);
        group.b(0, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);
        // The header joins two translations with a blank line between them.
        group.d(settings.translate("I want to make my own flashcards...") + "\n\n" + settings.translate("Within the app:"), null);
        group.a(1, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
        group.d("Using Excel:", null);
        group.b(2, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
        group.b(2, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
        group.d("Using an online spreadsheet:", "* recommended if you're not sure");
        group.b(3, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
        // A long header joined from two translations with a single space.
        group.d(settings.translate("I'd rather not use Dropbox or Google Drive and instead create my flashcards in any spreadsheet or") + " " + settings.translate("text editor and use the app's website to transfer my flashcards to the app (no account required):"), null);
        group.a(4, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
        // Ends with a d call whose text is a single space rather than empty.
        group.d(" ", null);

        group = new OptionGroup("Quizlet Info", null, null, null, "Back");
        screens.put(group.f(), group);
        // Text only: two headers carry fixed step-by-step instructions, and no rows are added.
        group.d("Quizlet no longer allows Flashcards Deluxe to download their material directly.", null);
        group.d("\nYou can still transfer text-only flashcards from Quizlet:\n\n1) At quizlet.com, view the set you want to transfer\n\n2) Tap the round blue button with 3 dots ... (near the top under the set name)\n\n3) Export\n\n4) Click \"Copy Text\"\n\nYou can now paste into a spreadsheet... or into our website and transfer using the steps below:\n\n5) Go to flashcards.example and click \"Upload\" at top-right\n\n6) Enter a deck code (you create; used to find your flashcards)\n\n7) Enter a deck name\n\n8) Paste your copied text into the \"Flashcard Text\" box\n\n9) Click \"Upload Flashcards\"\n\n10) In Flashcards Deluxe, tap + (add deck), Private Deck, and enter your Deck Code, Download", null);

        group = new OptionGroup("Add Empty Deck", "Empty Deck", null, "Help: Empty Deck", null);
        screens.put(group.f(), group);
        group.d("Add Cards Manually", null);
        // Deck Name is a "Value 2" edit row with 1 in the numeric slot. The same key is reused by
        // Create Combo Deck, Edit Deck, Edit Combo Deck and Paid Deck Options, and by the folder
        // screens with the title Folder Name.
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Add Empty Deck", "Create Deck", "Button", null);

        group = new OptionGroup("Create Combo Deck", "Combination Deck", null, "Help: Combination Deck", null);
        screens.put(group.f(), group);
        group.d(null, "\nA combination deck allows you to group multiple decks together and study them as a group. || Create Combination Footer");
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Create Combo Deck", "Create", "Button", null);
        group.d("Advanced", null);
        group.a(1, "Combo Type 2", "Settings by Sub-deck", "Bool", null);

        group = new OptionGroup("New Folder", null, null, null, null);
        screens.put(group.f(), group);
        group.d(null, "\nFolders can help organize large number of decks.  Folders only affect the listing of decks. || Create Folder Footer");
        group.b(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Create Folder", "Create", "Button", null);

        // Edit Deck
        group = new OptionGroup("Edit Deck", null, null, "Help: Editing / Sharing Decks", "Deck");
        screens.put(group.f(), group);
        // The full edit menu is chosen by the same condition as Add Deck. The compact menu keeps
        // only the name, Edit Cards and, outside encryptResponses, Clear Statistics.
        if (cloudSyncEnabled || !animateCards) {
            group.d(null, null);
            group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
            // Deck Code passes 2 in the numeric slot, where Deck Name passes 1.
            group.b(0, "Deck Code", null, "Value 2", "Edit", 2, "A deck code is used when downloading and exporting a private deck.", null, null, false, 0, null);
            group.d("", null);
            group.a(1, "Update Cards", "Download / Update", "Button w Arrow", null);
            group.a(1, "Export Deck Menu", "Export / Share", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Edit Cards", null, "Button w Arrow", null);
            group.a(2, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
            group.a(2, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null); }
        else {
            group.d(null, null);
            group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
            group.d("", null);
            group.a(1, "Edit Cards", null, "Button w Arrow", null);
            if (!encryptResponses) {
                group.a(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null); }
            }
        group = new OptionGroup("Edit Deck - Adv - Private", "Edit Deck", null, "Help: Editing / Sharing Decks", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // Media Dir passes 3 in the numeric slot and names "Media Dir" after its footer.
        group.b(0, "Media Dir", null, "Value 2", "Edit", 3, "A web URL where your pictures and sounds can be found. || Media Dir Footer", "Media Dir", null, false, 0, null);
        group.c(0, "Media Deck", null, "Value 2", "List", null, "Media Deck");
        group.d("", null);
        group.a(1, "No Parse Html", "Don't Parse HTML", "Bool", null);
        group.a(1, "MathJax", null, "Bool", null);
        group.d("", null);
        group.a(2, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);

        group = new OptionGroup("Edit Deck - Adv - Public", "Edit Deck", null, "Help: Push Back Due Dates", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);

        group = new OptionGroup("Push Back Due Dates", null, null, "Help: Push Back Due Dates", "Back");
        screens.put(group.f(), group);
        group.d(null, null);
        // The footer gives -100 to 100 days and passes 4 in the numeric slot.
        group.b(0, "Push Back Days", "Days", "Value 1", "Edit", 4, "Valid values: -100 to 100", null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Push Back Due Dates", null, "Button", null);
        group.d("", null);

        group = new OptionGroup("Edit Combo Deck", null, null, "Help: Combination Deck", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.a(0, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
        // A combination deck's Advanced row opens the public variant, which offers only Push Back
        // Due Dates.
        group.a(0, "Advanced", null, "Button w Arrow", "Screen: Edit Deck - Adv - Public");
        group.d("Decks to include in combination:", null);

        group = new OptionGroup("Edit Folder", null, null, "Help: Folders", null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.d("Decks to include in folder:", null);

        group = new OptionGroup("Paid Deck Options", "Premium Deck", null, null, "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.b(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Edit Cards", null, "Button", null);
        // Under encryptResponses the paid deck menu has only its name and Edit Cards.
        if (!encryptResponses) {
            group.a(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
            group.a(1, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null);
            group.d("", null);
            group.a(2, "Description", null, "Value 2 Lib", null);
            }

        group = new OptionGroup("Clear Statistics Menu 1", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d("Clear:", null);
        group.a(0, "Clear Progress", "Progress", "Bool", null);
        group.a(0, "Clear Exclude Status", settings.translate("Status") + ": " + settings.translate("Exclude"), "Bool", null);
        group.a(0, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Statistics", "Clear Statistics", "Button", null);

        // Same keys as Clear Statistics Menu 1, relabelled and with an untitled first section.
        group = new OptionGroup("Clear Statistics Menu 1 GTown", "Reset", null, "Help: Reset", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Clear Progress", "Reset progress Statistics", "Bool", null);
        group.a(0, "Clear Exclude Status", "Include all cards", "Bool", null);
        group.a(0, "Clear Flag", "Remove all flags", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Statistics", "Save Settings", "Button", null);

        // Menus 2 to 4 follow one pattern. For each statistics set k from 1 to N there is a
        // section with "Clear Progress k" and "Clear Exclude Status k", then Flag in section N and
        // the button in section N+1. For example, Menu 3 has pairs in sections 0 to 2, Flag in 3
        // and the button in 4.
        group = new OptionGroup("Clear Statistics Menu 2", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        // Labels are built by concatenating translations with the set number, for example
        // "Progress 2" and "Status: Exclude 2" when the translations keep the English text.
        group.a(0, "Clear Progress 1", settings.translate("Progress") + " 1", "Bool", null);
        group.a(0, "Clear Exclude Status 1", settings.translate("Status") + ": " + settings.translate("Exclude") + " 1", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Progress 2", settings.translate("Progress") + " 2", "Bool", null);
        group.a(1, "Clear Exclude Status 2", settings.translate("Status") + ": " + settings.translate("Exclude") + " 2", "Bool", null);
        group.d("", null);
        group.a(2, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(3, "Clear Statistics", "Clear Statistics", "Button", null);

        group = new OptionGroup("Clear Statistics Menu 3", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Clear Progress 1", settings.translate("Progress") + " 1", "Bool", null);
        group.a(0, "Clear Exclude Status 1", settings.translate("Status") + ": " + settings.translate("Exclude") + " 1", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Progress 2", settings.translate("Progress") + " 2", "Bool", null);
        group.a(1, "Clear Exclude Status 2", settings.translate("Status") + ": " + settings.translate("Exclude") + " 2", "Bool", null);
        group.d("", null);
        group.a(2, "Clear Progress 3", settings.translate("Progress") + " 3", "Bool", null);
        group.a(2, "Clear Exclude Status 3", settings.translate("Status") + ": " + settings.translate("Exclude") + " 3", "Bool", null);
        group.d("", null);
        group.a(3, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(4, "Clear Statistics", "Clear Statistics", "Button", null);

        group = new OptionGroup("Clear Statistics Menu 4", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Clear Progress 1", settings.translate("Progress") + " 1", "Bool", null);
        group.a(0, "Clear Exclude Status 1", settings.translate("Status") + ": " + settings.translate("Exclude") + " 1", "Bool", null);
        group.d("", null);
        group.a(1, "Clear Progress 2", settings.translate("Progress") + " 2", "Bool", null);
        group.a(1, "Clear Exclude Status 2", settings.translate("Status") + ": " + settings.translate("Exclude") + " 2", "Bool", null);
        group.d("", null);
        group.a(2, "Clear Progress 3", settings.translate("Progress") + " 3", "Bool", null);
        group.a(2, "Clear Exclude Status 3", settings.translate("Status") + ": " + settings.translate("Exclude") + " 3", "Bool", null);
        group.d("", null);
        group.a(3, "Clear Progress 4", settings.translate("Progress") + " 4", "Bool", null);
        group.a(3, "Clear Exclude Status 4", settings.translate("Status") + ": " + settings.translate("Exclude") + " 4", "Bool", null);
        group.d("", null);
        group.a(4, "Clear Flag", "Flag", "Bool", null);
        group.d("", null);
        group.a(5, "Clear Statistics", "Clear Statistics", "Button", null);

        group = new OptionGroup("Send Feedback", null, "None", "Modal Cancel", null);
        screens.put(group.f(), group);
        group.d("", null);
        // The comment field uses "Value 2 Comment" and passes 0 in the numeric slot.
        group.b(0, "Feedback Comment", "Comment", "Value 2 Comment", "Edit", 0, null, null, null, false, 0, null);
        group.d("", null);
        group.a(1, "Feedback Send", "Send", "Button", null);
        group.d("", null);
        group.a(2, "Feedback Info", "Send", "Text", null);

        // Single Premium
        group = new OptionGroup("Single Premium", "Upgrade?", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Single Premium Purchase", "Purchase", "Button", null);

        group = new OptionGroup("Tone Colors", null, null, null, null);
        screens.put(group.f(), group);
        // The colouring toggles for characters and pinyin appear only in Chinese or TOCFL builds,
        // inside an extra untitled section.
        if (isChineseApp || isTocfl) {
            group.d("", null);
            group.a(-1, "Color Characters", null, "Bool", null);
            group.a(-1, "Color Pinyin", null, "Bool", null);
        }
        group.d("Light Background", null);
        // Light-background keys run from "Tone Color 0" to "Tone Color 4" and are titled Tone 1 to
        // Tone 5.
        for (int n = 0; n < 5; n++)
            group.a(-1, "Tone Color " + n, "Tone " + (n + 1), "Value 1 Color", "Color Picker");
        group.d("Dark Background", null);
        // Dark-background keys continue from 5: n=2 gives key "Tone Color 7" titled "Tone 3".
        // Changing either loop's offset would make the two palettes share keys.
        for (int n = 0; n < 5; n++)
            group.a(-1, "Tone Color " + (n + 5), "Tone " + (n + 1), "Value 1 Color", "Color Picker");
        group.d("", null);
        // The reset button passes -1, like every row on this screen.
        group.a(-1, "Tone Colors Reset", "Reset to Defaults", "Button", null);

        group = new OptionGroup("About", null, null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // The About screen holds a single text row.
        group.a(0, "About", null, "Text", null);

        group = new OptionGroup("Publishing Simple", "Publishing", null, null, null);
        screens.put(group.f(), group);
        group.d(null, null);
        // A Production UI toggle and a restart button in one untitled section.
        group.a(0, "Pub Prod UI", "Production UI", "Bool", null);
        group.a(0, "Pub Restart App", "Quit App to Restart", "Button", null);
	}

	/*
	 * Turns one settings-screen option into the text shown as its current value. describeOption picks
	 * a deck through DeckOptions.chooseFallback and then matches the option's title to one private
	 * describer. Each describer reads one field from that deck's options, or from
	 * getDeckDatabase().getDeckOptions() when the deck is null, and maps the raw number or flag to
	 * a label. Indexed titles such as "Font Size 2" carry a one-based slot number in their last
	 * character, which settings.parseIntSafe turns into an array position. The describers share only
	 * the altGoalMode and useJapaneseTheme flags, which change wording, and the settings helper used
	 * for that parsing.
	 */
	/*
	 * Holds settings-screen state in public fields alongside the label logic. No method shown here
	 * writes any of these fields, so altGoalMode and useJapaneseTheme only affect the labels if they
	 * are set before describeOption is called.
	 */

    // Display text for an option's current value, taken from the resolved deck's options or from the defaults
    public String describeOption(OptionItem option, Deck adhoc, Deck root) {
        // The deck is resolved once, from the ad hoc deck, the root deck and the title, before the
        // title is examined, and it is then passed to whichever describer matches. A null result
        // is allowed: nearly every describer then shows the database defaults instead.
        Deck deck = DeckOptions.chooseFallback(adhoc, root, option.getKey());
        // Exact titles are tested with equals and grouped ones with startsWith. A prefix such as
        // "Volume " only matches titles that begin with it, so "Confirmation Volume" still reaches
        // its own equals branch lower down. Any new prefix branch must not swallow an exact title
        // that is tested after it.
        String title = option.getKey();
        // A title that matches no branch returns null, so callers get no label rather than an
        // empty one. "Download Font Open" returns a fixed label without ever reading the deck.
        if (title.equals("Card Order"))
            return describeCardOrder(deck);
        else if (title.equals("Card Order Options"))
            return describeCardOptions(deck);
        else if (title.equals("Repeat Missed"))
            return describeRepeatMissed(deck);
        else if (title.equals("Show Side First"))
            return describeShowSideFirst(deck);
        else if (title.equals("Stat Direction"))
            return describeStatDirection(deck);
        else if (title.equals("Multiple Choice"))
            return describeMultipleChoice(deck);
        else if (title.equals("Max Options"))
            return describeMaxOptions(deck);
        else if (title.equals("Limit Options to Category"))
            return describeLimitOptionsCategory(deck);
        else if (title.equals("Next Card After Wrong"))
            return describeNextCardAfterWrong(deck);
        else if (title.equals("Ignore Custom Choices"))
            return describeIgnoreCustomChoices(deck);
        else if (title.equals("Custom in Order"))
            return describeCustomInOrder(deck);
        else if (title.equals("MC Show Detail After"))
            return describeMcShowDetailAfter(deck);
        else if (title.equals("MC Question Height"))
            return describeMcQuestionHeight(deck);
        else if (title.equals("MC Play Answer"))
            return describeMcPlayAnswer(deck);
        else if (title.equals("Spelling"))
            return describeSpelling(deck);
        else if (title.equals("Spell Case Sensitive"))
            return describeSpellCaseSensitive(deck);
        else if (title.equals("Spell Ignore Punctuation"))
            return describeSpellIgnorePunctuation(deck);
        else if (title.equals("Spell Ignore Diacritics"))
            return describeSpellIgnoreDiacritics(deck);
        else if (title.equals("Spell Show Char Count"))
            return describeSpellShowCharCount(deck);
        else if (title.equals("Spell Clear Answer After Wrong"))
            return describeSpellClearAnswerAfterWrong(deck);
        else if (title.equals("Spell Play Answer"))
            return describeSpellPlayAnswer(deck);
        else if (title.equals("Spell Show Detail After"))
            return describeSpellShowDetailAfter(deck);
        else if (title.equals("Spell Multiple Correct"))
            return describeSpellMultipleCorrect(deck);
        else if (title.equals("Spell Answer Text"))
            return describeSpellAnswerText(deck);
        else if (title.equals("Alarm"))
            return describeAlarm(deck);
        else if (title.equals("Alarm Show Bar"))
            return describeAlarmShowBar(deck);
        else if (title.equals("Alarm Vibrate"))
            return describeAlarmVibrate(deck);
        else if (title.equals("Alarm Force Wrong"))
            return describeAlarmForceWrong(deck);
        else if (title.equals("Alarm Delay"))
            return describeAlarmDelay(deck);
        else if (title.equals("Timer Wait for Sound 1"))
            return describeTimerWaitForSound1(deck);
        else if (title.equals("Timer Wait for Sound 2"))
            return describeTimerWaitForSound2(deck);
        else if (title.equals("Timer Hide Question 1"))
            return describeTimerHideQuestion1(deck);
        else if (title.equals("Timer Hide Question 2"))
            return describeTimerHideQuestion2(deck);
        else if (title.equals("Timer MC Hide Answers 1"))
            return describeTimerMcHideAnswers1(deck);
        else if (title.equals("Timer MC Hide Answers 2"))
            return describeTimerMcHideAnswers2(deck);
        else if (title.equals("Quiz"))
            return describeQuiz(deck);
        else if (title.equals("Quiz Card Count"))
            return describeQuizCardCount(deck);
        else if (title.equals("Quiz Time Limit"))
            return describeQuizTimeLimit(deck);
        else if (title.equals("Quiz Pause"))
            return describeQuizPause(deck);
        else if (title.equals("Quiz Feedback"))
            return describeQuizFeedback(deck);
        else if (title.equals("Game Speed"))
            return describeGameSpeed(deck);
        else if (title.startsWith("Font Size "))
            return describeFontSize(deck, title);
        else if (title.startsWith("Font Name "))
            return describeFontName(deck, title);
        else if (title.equals("Download Font Open"))
            return "Download Font";
        else if (title.startsWith("Text Align "))
            return describeTextAlign(deck, title);
        else if (title.equals("Text Vertical Align"))
            return describeTextVerticalAlign(deck);
        else if (title.equals("Target Streak"))
            return describeTargetStreak(deck);
        else if (title.equals("Reduce Streak"))
            return describeReduceStreak(deck);
        else if (title.equals("Remove After Reach Goal"))
            return describeRemoveAfterReachGoal(deck);
        else if (title.equals("Goal Max Cards in Round"))
            return describeGoalMaxCardsInRound(deck);
        else if (title.equals("Goal Min Cards in Set"))
            return describeGoalMinCardsInSet(deck);
        else if (title.equals("Goal New Cards Shown"))
            return describeGoalNewCardsShown(deck);
        else if (title.equals("Flash Goal Bars"))
            return describeFlashGoalBars(deck);
        else if (title.equals("Goal Show Intro"))
            return describeGoalShowIntro(deck);
        else if (title.equals("Cards Become New"))
            return describeCardsBecomeNew(deck);
        else if (title.equals("Due Cards Priority"))
            return describeDueCardsPriority(deck);
        else if (title.equals("Late Review Adjustment"))
            return describeLateReviewAdjustment(deck);
        else if (title.equals("Max New Cards"))
            return describeMaxNewCards(deck);
        else if (title.equals("New to Active After"))
            return describeNewToActiveAfter(deck);
        else if (title.equals("Max Cards in Round"))
            return describeMaxCardsInRound(deck);
        else if (title.equals("SR Repeat Missed"))
            return describeSrRepeatMissed(deck);
        else if (title.equals("Postpone Due Until"))
            return describePostponeDueUntil(deck);
        else if (title.equals("First Interval After Correct"))
            return describeFirstIntervalAfterCorrect(deck);
        else if (title.equals("First Interval After Strong"))
            return describeFirstIntervalAfterStrong(deck);
        else if (title.equals("Minimum Interval"))
            return describeMinimumInterval(deck);
        else if (title.equals("Maximum Interval"))
            return describeMaximumInterval(deck);
        else if (title.equals("Target Interval"))
            return describeTargetInterval(deck);
        else if (title.equals("Max Interval After Wrong"))
            return describeMaxIntervalAfterWrong(deck);
        else if (title.equals("Wrong Interval Factor"))
            return describeWrongIntervalFactor(deck);
        else if (title.equals("Correct Interval Factor"))
            return describeCorrectIntervalFactor(deck);
        else if (title.equals("Strong Interval Factor"))
            return describeStrongIntervalFactor(deck);
        else if (title.equals("Early Correct Factor"))
            return describeEarlyCorrectFactor(deck);
        else if (title.startsWith("Play Count "))
            return describePlayCount(deck, title);
        else if (title.startsWith("Play Delay "))
            return describePlayDelay(deck, title);
        else if (title.startsWith("Volume "))
            return describeVolume(deck, title);
        else if (title.equals("Sound Auto Play"))
            return describeSoundAutoPlay(deck);
        else if (title.equals("Sound Allow Pause"))
            return describeSoundAllowPause(deck);
        else if (title.startsWith("Slideshow Delay "))
            return describeSlideshowDelay(deck, title);
        else if (title.startsWith("Slide Delay After Sound Sec "))
            return describeSlideDelayAfterSoundSec(deck, title);
        else if (title.startsWith("Slide Delay After Sound Perc "))
            return describeSlideDelayAfterSoundPerc(deck, title);
        else if (title.equals("Card Theme"))
            return CardTheme.findById(deck != null ? deck.getOptions().getCardTheme() : getDeckDatabase().getDeckOptions().getCardTheme()).getDisplayName();
        else if (title.equals("Show Footer"))
            return describeShowFooter(deck);
        else if (title.equals("Confirmation Play"))
            return describeConfirmationPlay(deck);
        else if (title.equals("Confirmation Theme"))
            return describeConfirmationTheme(deck);
        else if (title.equals("Confirmation Volume"))
            return describeConfirmationVolume(deck);
        else if (title.equals("TTS Alternate Text"))
            return describeTtsAlternateText(deck);
        else if (title.equals("TTS Ignore Text in Paren"))
            return describeTtsIgnoreTextInParen(deck);
        else if (title.equals("TTS Pause TwoSpace"))
            return describeTtsPauseTwoSpace(deck);
        else if (title.equals("TTS Pause Period"))
            return describeTtsPausePeriod(deck);
        else if (title.equals("TTS Pause Newline"))
            return describeTtsPauseNewline(deck);
        else if (title.equals("TTS Speed"))
            return describeTtsSpeed(deck);
        else
            return null;
    }

    /**
     * Modes 1, 2 and 3 have their own labels. Mode 0 and any other value fall through to
     * "Ordered"; for example, 3 gives "Spaced Repetition" and 5 gives "Ordered".
     */
    private String describeCardOrder(Deck deck) {
        // A resolved deck's own mode wins; otherwise the database default mode is shown. Nearly
        // every describer below follows this same choice between deck options and default options.
        int mode = (deck != null) ? deck.getOptions().getMode() : getDeckDatabase().getDeckOptions().getMode();
        if (mode == 1)
            return "Random";
        // Mode 2 is the only card-order label whose wording depends on altGoalMode.
        if (mode == 2)
            return altGoalMode ? "Short-Term Goal / Leitner" : "Short Term Goal / Leitner";
        if (mode == 3)
            return "Spaced Repetition";
        return "Ordered";
    }

    private String describeCardOptions(Deck deck) {
        // This reads the deck's options directly, with no switch to the defaults.
        int mode = deck.getOptions().getMode();
        // Mode 2 gives the goal settings label, spelled according to altGoalMode. Every other
        // mode, including 0, 1 and 3, gives "Spaced Repetition Settings".
        return mode == 2 ? (altGoalMode ? "Short-Term Goal Settings" : "Short Term Goal Settings") : "Spaced Repetition Settings";
    }

    private String describeRepeatMissed(Deck deck) {
        // This flag is worded Yes/No rather than the On/Off used by most other flags.
        if (deck != null)
            return deck.getOptions().isRepeatMissed() ? "Yes" : "No";
        return getDeckDatabase().getDeckOptions().isRepeatMissed() ? "Yes" : "No";
    }

    private String describeShowSideFirst(Deck deck) {
        // Stored 1 shows "Side 2", 2 "Random" and 3 "Alternate". Zero and any other value show
        // "Side 1", so the first side is the fallback.
        int side = (deck != null) ? deck.getOptions().getShowSideFirst() : getDeckDatabase().getDeckOptions().getShowSideFirst();
        return side == 1 ? "Side 2" : side == 2 ? "Random" : side == 3 ? "Alternate" : "Side 1";
    }

    private String describeStatDirection(Deck deck) {
        // The stored threshold is shown plus one, so a stored 0 appears as "1" and 4 appears as
        // "5". The conversion to text is done by concatenating with an empty string.
        return deck != null ? (deck.getOptions().getStatDirection() + 1) + "" : (getDeckDatabase().getDeckOptions().getStatDirection() + 1) + "";
    }

    private String describeMultipleChoice(Deck deck) {
        // The flag is shown as On/Off. The same pattern repeats for every boolean describer below
        // unless it is noted as inverted or differently worded.
        if (deck != null)
            return deck.getOptions().isMultipleChoice() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isMultipleChoice() ? "On" : "Off";
    }

    private String describeMaxOptions(Deck deck) {
        // The width is printed as a bare integer with no range check or unit.
        if (deck != null)
            return deck.getOptions().getMaxOptions() + "";
        return getDeckDatabase().getDeckOptions().getMaxOptions() + "";
    }

    private String describeLimitOptionsCategory(Deck deck) {
        // Zero stands for the setting being off and shows "Off". Any other value is printed as a
        // number, so 3 shows "3".
        int height = (deck != null) ? deck.getOptions().getHeight() : getDeckDatabase().getDeckOptions().getHeight();
        return height == 0 ? "Off" : height + "";
    }

    private String describeNextCardAfterWrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().isNextCardAfterWrong() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isNextCardAfterWrong() ? "On" : "Off";
    }

    private String describeIgnoreCustomChoices(Deck deck) {
        if (deck != null)
            return deck.getOptions().isHidden() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isHidden() ? "On" : "Off";
    }

    private String describeCustomInOrder(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSelected() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSelected() ? "On" : "Off";
    }

    private String describeMcShowDetailAfter(Deck deck) {
        // Stored 1 shows "Wrong", 2 "Correct/Wrong" and 3 "Correct". Every other value, including
        // 0, shows "Off". describeSpellShowDetailAfter uses the same mapping on a different field.
        int val = (deck != null) ? deck.getOptions().getMcShowDetailAfter() : getDeckDatabase().getDeckOptions().getMcShowDetailAfter();
        return val == 1 ? "Wrong" : val == 2 ? "Correct/Wrong" : val == 3 ? "Correct" : "Off";
    }

    private String describeMcQuestionHeight(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getMcQuestionHeight() : getDeckDatabase().getDeckOptions().getMcQuestionHeight();
        // Zero shows "Default". Positive values get an explicit plus, so 2 shows "+2", while -1
        // shows "-1" because %d supplies its own minus. Locale.US keeps the digits ASCII whatever
        // the device locale.
        return val == 0 ? "Default" : String.format(Locale.US, "%s%d", val > 0 ? "+" : "", val);
    }

    private String describeMcPlayAnswer(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getMcPlayAnswer() : getDeckDatabase().getDeckOptions().getMcPlayAnswer();
        // Values 1 and 2 name a side order with an arrow, 3 shows plain "On", and 0 or anything
        // else shows "Off".
        return val == 1 ? "1 → 2" : val == 2 ? "2 → 1" : val == 3 ? "On" : "Off";
    }

    private String describeSpelling(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSpelling() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSpelling() ? "On" : "Off";
    }

    private String describeSpellCaseSensitive(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSpellCaseSensitive() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSpellCaseSensitive() ? "On" : "Off";
    }

    private String describeSpellIgnorePunctuation(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSpellIgnorePunctuation() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSpellIgnorePunctuation() ? "On" : "Off";
    }

    private String describeSpellIgnoreDiacritics(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSpellIgnoreDiacritics() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSpellIgnoreDiacritics() ? "On" : "Off";
    }

    private String describeSpellShowCharCount(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSpellShowCharCount() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSpellShowCharCount() ? "On" : "Off";
    }

    private String describeSpellClearAnswerAfterWrong(Deck deck) {
        // The flag is inverted: "On" is shown when getShowSuspended is false, and "Off" when it is
        // true.
        if (deck != null)
            return !deck.getOptions().isSpellKeepAnswerAfterWrong() ? "On" : "Off";
        return !getDeckDatabase().getDeckOptions().isSpellKeepAnswerAfterWrong() ? "On" : "Off";
    }

    private String describeSpellPlayAnswer(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getSpellPlayAnswer() : getDeckDatabase().getDeckOptions().getSpellPlayAnswer();
        // Only exactly 1 shows "On". Stored 0, 2 or any other value shows "Off".
        return val == 1 ? "On" : "Off";
    }

    private String describeSpellShowDetailAfter(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getSpellShowDetailAfter() : getDeckDatabase().getDeckOptions().getSpellShowDetailAfter();
        // Stored 1 shows "Wrong", 2 "Correct/Wrong" and 3 "Correct"; everything else shows "Off".
        return val == 1 ? "Wrong" : val == 2 ? "Correct/Wrong" : val == 3 ? "Correct" : "Off";
    }

    private String describeSpellMultipleCorrect(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSpellMultipleCorrect() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSpellMultipleCorrect() ? "On" : "Off";
    }

    private String describeSpellAnswerText(Deck deck) {
        // Display mode 1 shows "Side 1". Every other value, including 0, shows "Side 2".
        if (deck != null)
            return deck.getOptions().getSpellAnswerText() == 1 ? "Side 1" : "Side 2";
        return getDeckDatabase().getDeckOptions().getSpellAnswerText() == 1 ? "Side 1" : "Side 2";
    }

    private String describeAlarm(Deck deck) {
        if (deck != null)
            return deck.getOptions().isAlarm() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isAlarm() ? "On" : "Off";
    }

    private String describeAlarmShowBar(Deck deck) {
        if (deck != null)
            return deck.getOptions().isAlarmShowBar() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isAlarmShowBar() ? "On" : "Off";
    }

    private String describeAlarmVibrate(Deck deck) {
        if (deck != null)
            return deck.getOptions().isAlarmVibrate() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isAlarmVibrate() ? "On" : "Off";
    }

    private String describeAlarmForceWrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().isAlarmForceWrong() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isAlarmForceWrong() ? "On" : "Off";
    }

    private String describeAlarmDelay(Deck deck) {
        // "%1.1f" with Locale.US always prints one decimal with a dot, so 1.5 shows "1.5" and 2.0
        // shows "2.0", even on locales that use a decimal comma.
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getAlarmDelay()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getAlarmDelay());
    }

    private String describeTimerWaitForSound1(Deck deck) {
        if (deck != null)
            return deck.getOptions().isTimerWaitForSound1() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isTimerWaitForSound1() ? "On" : "Off";
    }

    private String describeTimerWaitForSound2(Deck deck) {
        if (deck != null)
            return deck.getOptions().isTimerWaitForSound2() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isTimerWaitForSound2() ? "On" : "Off";
    }

    private String describeTimerHideQuestion1(Deck deck) {
        // The four timer describers all use the one-decimal format, each reading a different one
        // of the pad getters: left, top, right and bottom.
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTimerHideQuestion1()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTimerHideQuestion1());
    }

    private String describeTimerHideQuestion2(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTimerHideQuestion2()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTimerHideQuestion2());
    }

    private String describeTimerMcHideAnswers1(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTimerMcHideAnswers1()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTimerMcHideAnswers1());
    }

    private String describeTimerMcHideAnswers2(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTimerMcHideAnswers2()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTimerMcHideAnswers2());
    }

    private String describeQuiz(Deck deck) {
        // The quiz switch is a plain On/Off flag. The two quiz flags further down are inverted.
        if (deck != null)
            return deck.getOptions().isQuiz() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isQuiz() ? "On" : "Off";
    }

    private String describeQuizCardCount(Deck deck) {
        // The quiz card count and the time limit below are printed as bare integers taken from the
        // lapse getters.
        if (deck != null)
            return deck.getOptions().getQuizCardCount() + "";
        return getDeckDatabase().getDeckOptions().getQuizCardCount() + "";
    }

    private String describeQuizTimeLimit(Deck deck) {
        if (deck != null)
            return deck.getOptions().getQuizTimeLimit() + "";
        return getDeckDatabase().getDeckOptions().getQuizTimeLimit() + "";
    }

    private String describeQuizPause(Deck deck) {
        // The flag is inverted like describeSpellClearAnswerAfterWrong: "On" is shown when
        // getShowMature is false.
        if (deck != null)
            return !deck.getOptions().isQuizHidePause() ? "On" : "Off";
        return !getDeckDatabase().getDeckOptions().isQuizHidePause() ? "On" : "Off";
    }

    private String describeQuizFeedback(Deck deck) {
        // The flag is inverted in the same way: "On" is shown when getShowYoung is false.
        if (deck != null)
            return !deck.getOptions().isQuizHideFeedback() ? "On" : "Off";
        return !getDeckDatabase().getDeckOptions().isQuizHideFeedback() ? "On" : "Off";
    }

    private String describeGameSpeed(Deck deck) {
        // Game speed uses the one-decimal Locale.US format, so a step of 1.0 shows "1.0".
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getGameSpeed()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getGameSpeed());
    }

    private String describeFontSize(Deck deck, String title) {
        // The last character of the title is the slot number. "Font Size 2" yields "2", parsed to
        // 2, and the lookup below uses array element 1. Only single-digit slots fit this scheme,
        // because only one character is taken.
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        int val = (deck != null) ? deck.getOptions().getFontSizes()[index-1] : getDeckDatabase().getDeckOptions().getFontSizes()[index-1];
        // Stored 1 shows "Small", 2 "Large", 3 "x-Large" and 4 "Giant". Zero and any other value
        // show "Medium", so the middle size is the fallback rather than a numbered choice.
        return val == 1 ? "Small" : val == 2 ? "Large" : val == 3 ? "x-Large" : val == 4 ? "Giant" : "Medium";
    }

    private String describeFontName(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // The label for the slot is shown as stored. A null label shows "Standard".
        String val = (deck != null) ? deck.getOptions().getFontName(index-1) : getDeckDatabase().getDeckOptions().getFontName(index-1);
        return val == null ? "Standard" : val;
    }

    private String describeTextAlign(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        int val = (deck != null) ? deck.getOptions().getTextAligns()[index-1] : getDeckDatabase().getDeckOptions().getTextAligns()[index-1];
        // Stored 1 shows "Left", 2 "Center" and 3 "Right"; 0 and anything else show "Auto".
        return val == 1 ? "Left" : val == 2 ? "Center" : val == 3 ? "Right" : "Auto";
    }

    private String describeTextVerticalAlign(Deck deck) {
        // The flag chooses between only two vertical placements: true shows "Top" and false shows
        // "Auto".
        if (deck != null)
            return deck.getOptions().isTextVerticalAlignTop() ? "Top" : "Auto";
        return getDeckDatabase().getDeckOptions().isTextVerticalAlignTop() ? "Top" : "Auto";
    }

    private String describeTargetStreak(Deck deck) {
        // The target streak is printed as a bare integer from getTargetStreak.
        if (deck != null)
            return deck.getOptions().getTargetStreak() + "";
        return getDeckDatabase().getDeckOptions().getTargetStreak() + "";
    }

    private String describeReduceStreak(Deck deck) {
        // The value 15 is singled out and shows "to Zero". Any other amount is prefixed, so 2
        // shows "by 2". The getter is called again for the number, so both reads come from the
        // same options object.
        if (deck != null)
            return deck.getOptions().getReduceStreakBy() == 15 ? "to Zero" : "by " + deck.getOptions().getReduceStreakBy();
        return getDeckDatabase().getDeckOptions().getReduceStreakBy() == 15 ? "to Zero" : "by " + getDeckDatabase().getDeckOptions().getReduceStreakBy();
    }

    private String describeRemoveAfterReachGoal(Deck deck) {
        // This flag is worded Yes/No.
        if (deck != null)
            return deck.getOptions().isRemoveAfterReachGoal() ? "Yes" : "No";
        return getDeckDatabase().getDeckOptions().isRemoveAfterReachGoal() ? "Yes" : "No";
    }

    private String describeGoalMaxCardsInRound(Deck deck) {
        // The goal round size is a bare integer from getLead.
        if (deck != null)
            return deck.getOptions().getGoalMaxCardsInRound() + "";
        return getDeckDatabase().getDeckOptions().getGoalMaxCardsInRound() + "";
    }

    private String describeGoalMinCardsInSet(Deck deck) {
        // Zero shows "All"; any other stride is printed as a number, so 10 shows "10".
        if (deck != null)
            return deck.getOptions().getGoalMinCardsInSet() == 0 ? "All" : deck.getOptions().getGoalMinCardsInSet() + "";
        return getDeckDatabase().getDeckOptions().getGoalMinCardsInSet() == 0 ? "All" : getDeckDatabase().getDeckOptions().getGoalMinCardsInSet() + "";
    }

    private String describeGoalNewCardsShown(Deck deck) {
        // true shows "Random" and false shows "In Order".
        if (deck != null)
            return deck.getOptions().isGoalNewCardsRandom() ? "Random" : "In Order";
        return getDeckDatabase().getDeckOptions().isGoalNewCardsRandom() ? "Random" : "In Order";
    }

    private String describeFlashGoalBars(Deck deck) {
        // Here 0 is a real choice, "on Left", and 1 is "on Right". Every other value, such as 2,
        // shows "Off".
        if (deck != null)
            return deck.getOptions().getFlashGoalBars() == 0 ? "on Left" : deck.getOptions().getFlashGoalBars() == 1 ? "on Right" : "Off";
        return getDeckDatabase().getDeckOptions().getFlashGoalBars() == 0 ? "on Left" : getDeckDatabase().getDeckOptions().getFlashGoalBars() == 1 ? "on Right" : "Off";
    }

    private String describeGoalShowIntro(Deck deck) {
        if (deck != null)
            return deck.getOptions().isGoalShowIntro() ? "Yes" : "No";
        return getDeckDatabase().getDeckOptions().isGoalShowIntro() ? "Yes" : "No";
    }

    private String describeCardsBecomeNew(Deck deck) {
        // Stored 1 shows "In Order" and 2 "Random". Every other value, including 0, shows the
        // combined "In Order + Random".
        if (deck != null)
            return deck.getOptions().getCardsBecomeNew() == 1 ? "In Order" : deck.getOptions().getCardsBecomeNew() == 2 ? "Random" : "In Order + Random";
        return getDeckDatabase().getDeckOptions().getCardsBecomeNew() == 1 ? "In Order" : getDeckDatabase().getDeckOptions().getCardsBecomeNew() == 2 ? "Random" : "In Order + Random";
    }

    private String describeDueCardsPriority(Deck deck) {
        // Stored 1 shows "Oldest Due", 2 "High Interval" and 3 "Random". Zero and any other value
        // show "Low Interval". getOptions() is called again for each comparison.
        if (deck != null)
            return deck.getOptions().getDueCardsPriority() == 1 ? "Oldest Due" : deck.getOptions().getDueCardsPriority() == 2 ? "High Interval" : deck.getOptions().getDueCardsPriority() == 3 ? "Random" : "Low Interval";
        return getDeckDatabase().getDeckOptions().getDueCardsPriority() == 1 ? "Oldest Due" : getDeckDatabase().getDeckOptions().getDueCardsPriority() == 2 ? "High Interval" : getDeckDatabase().getDeckOptions().getDueCardsPriority() == 3 ? "Random" : "Low Interval";
    }

    private String describeLateReviewAdjustment(Deck deck) {
        // This flag is worded Yes/No.
        if (deck != null)
            return deck.getOptions().isLateReviewAdjustment() ? "Yes" : "No";
        return getDeckDatabase().getDeckOptions().isLateReviewAdjustment() ? "Yes" : "No";
    }

    private String describeMaxNewCards(Deck deck) {
        // The new-card cap is a bare integer from getAlpha2.
        if (deck != null)
            return deck.getOptions().getMaxNewCards() + "";
        return getDeckDatabase().getDeckOptions().getMaxNewCards() + "";
    }

    private String describeNewToActiveAfter(Deck deck) {
        // The count is embedded in a fixed suffix, so 3 shows "3 Correct". Locale.US keeps the
        // digits ASCII.
        if (deck != null)
            return String.format(Locale.US, "%d Correct", deck.getOptions().getNewToActiveAfter());
        return String.format(Locale.US, "%d Correct", getDeckDatabase().getDeckOptions().getNewToActiveAfter());
    }

    private String describeMaxCardsInRound(Deck deck) {
        // The round size is a bare integer from getCount.
        if (deck != null)
            return deck.getOptions().getCount() + "";
        return getDeckDatabase().getDeckOptions().getCount() + "";
    }

    private String describeSrRepeatMissed(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getReviewLimit() : getDeckDatabase().getDeckOptions().getReviewLimit();
        // Values 1 to 4 map to the four fixed delays, and 7 shows "Off". The values 0, 5, 6 and
        // anything else show "Next Round", so 7 rather than 0 is the value that switches this off.
        return val == 1 ? "2 minutes" : val == 2 ? "15 minutes" : val == 3 ? "1 hour" : val == 4 ? "8 hours" : val == 7 ? "Off" : "Next Round";
    }

    private String describePostponeDueUntil(Deck deck) {
        // The stored value is treated as an hour of a 24-hour day.
        int hour = (deck != null) ? deck.getOptions().getPostponeDueUntil() : getDeckDatabase().getDeckOptions().getPostponeDueUntil();
        // Zero means no postponement and shows "Off" before any clock formatting.
        if (hour == 0)
            return "Off";
        // 12 and 24 get names so that they never reach the am/pm formatting, which would print
        // them as "12 am" and "12 pm" respectively.
        if (hour == 12)
            return "Noon";
        if (hour == 24)
            return "Midnight";
        // Hours 1 to 11 show as "N am". Larger hours have 12 subtracted, so 15 shows "3 pm" and 23
        // shows "11 pm".
        return hour < 12 ? String.format(Locale.US, "%d am", hour) : String.format(Locale.US, "%d pm", hour - 12);
    }

    private String describeFirstIntervalAfterCorrect(Deck deck) {
        // The interval describers from here to describeMaxIntervalAfterWrong print the stored
        // integer unchanged, with no unit, so the settings screen must supply any unit text
        // itself.
        if (deck != null)
            return deck.getOptions().getFirstIntervalAfterCorrect() + "";
        return getDeckDatabase().getDeckOptions().getFirstIntervalAfterCorrect() + "";
    }

    private String describeFirstIntervalAfterStrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().getFirstIntervalAfterStrong() + "";
        return getDeckDatabase().getDeckOptions().getFirstIntervalAfterStrong() + "";
    }

    private String describeMinimumInterval(Deck deck) {
        if (deck != null)
            return deck.getOptions().getMinimumInterval() + "";
        return getDeckDatabase().getDeckOptions().getMinimumInterval() + "";
    }

    private String describeMaximumInterval(Deck deck) {
        if (deck != null)
            return deck.getOptions().getMaximumInterval() + "";
        return getDeckDatabase().getDeckOptions().getMaximumInterval() + "";
    }

    private String describeTargetInterval(Deck deck) {
        // Unlike its neighbours, this value comes from a getter named after the option itself.
        if (deck != null)
            return deck.getOptions().getTargetInterval() + "";
        return getDeckDatabase().getDeckOptions().getTargetInterval() + "";
    }

    private String describeMaxIntervalAfterWrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().getMaxIntervalAfterWrong() + "";
        return getDeckDatabase().getDeckOptions().getMaxIntervalAfterWrong() + "";
    }

    private String describeWrongIntervalFactor(Deck deck) {
        // The three interval factors and the early-correct factor use the one-decimal Locale.US
        // format, so a factor of 2.5 shows "2.5" and 1 shows "1.0".
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getWrongIntervalFactor()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getWrongIntervalFactor());
    }

    private String describeCorrectIntervalFactor(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getCorrectIntervalFactor()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getCorrectIntervalFactor());
    }

    private String describeStrongIntervalFactor(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getStrongIntervalFactor()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getStrongIntervalFactor());
    }

    private String describeEarlyCorrectFactor(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getEarlyCorrectFactor()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getEarlyCorrectFactor());
    }

    private String describePlayCount(Deck deck, String title) {
        // This uses the same slot parsing as the font describers: "Play Count 1" reads array
        // element 0, and the count is printed raw.
        int index = settings.parseIntSafe(title.substring(title.length() - 1));
        return deck != null ? deck.getOptions().getPlayCounts()[index - 1] + "" : getDeckDatabase().getDeckOptions().getPlayCounts()[index - 1] + "";
    }

    private String describePlayDelay(Deck deck, String title) {
        // "Play Delay 3" reads element 2 of the offsets array and prints it as an integer.
        int index = settings.parseIntSafe(title.substring(title.length() - 1));
        return deck != null ? deck.getOptions().getPlayDelays()[index - 1] + "" : getDeckDatabase().getDeckOptions().getPlayDelays()[index - 1] + "";
    }

    private String describeVolume(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // "Volume 2" reads element 1 of the extras array. No percent sign is added, unlike
        // describeConfirmationVolume.
        return deck != null ? deck.getOptions().getVolumes()[index-1] + "" : getDeckDatabase().getDeckOptions().getVolumes()[index-1] + "";
    }

    private String describeSoundAutoPlay(Deck deck) {
        // Both sound flags are plain On/Off, read through the collapsed and pinned getters.
        if (deck != null)
            return deck.getOptions().isSoundAutoPlay() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSoundAutoPlay() ? "On" : "Off";
    }

    private String describeSoundAllowPause(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSoundAllowPause() ? "On" : "Off";
        return getDeckDatabase().getDeckOptions().isSoundAllowPause() ? "On" : "Off";
    }

    private String describeSlideshowDelay(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // The slide index comes from the title's last character, as in the other indexed
        // describers.
        int val = (deck != null) ? deck.getOptions().getSlideshowDelays()[index-1] : getDeckDatabase().getDeckOptions().getSlideshowDelays()[index-1];
        // The stored 50 is the one value shown as "0.5". Every other value is printed as it is, so
        // 3 shows "3".
        return val == 50 ? "0.5" : val + "";
    }

    private String describeSlideDelayAfterSoundSec(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // The conditional is parenthesized so that whichever array element is chosen is converted
        // to text by a single concatenation.
        return (deck != null ? deck.getOptions().getSlideDelayAfterSoundSecs()[index-1] : getDeckDatabase().getDeckOptions().getSlideDelayAfterSoundSecs()[index-1]) + "";
    }

    private String describeSlideDelayAfterSoundPerc(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // This works like the seconds variant but reads the due-counts array, so "Slide Delay
        // After Sound Perc 1" prints element 0.
        return (deck != null ? deck.getOptions().getSlideDelayAfterSoundPercs()[index-1] : getDeckDatabase().getDeckOptions().getSlideDelayAfterSoundPercs()[index-1]) + "";
    }

    private String describeShowFooter(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getShowFooter() : getDeckDatabase().getDeckOptions().getShowFooter();
        // Stored 1 to 4 name the footer source. Zero and any other value show "None".
        return val == 1 ? "Deck Name" : val == 2 ? "Source Deck Name" : val == 3 ? "Category 1" : val == 4 ? "Category 2" : "None";
    }

    private String describeConfirmationPlay(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getConfirmationPlay() : getDeckDatabase().getDeckOptions().getConfirmationPlay();
        // Stored 1 shows "Always" and 2 "If Auto Play"; 0 and anything else show "No".
        return val == 1 ? "Always" : val == 2 ? "If Auto Play" : "No";
    }

    private String describeConfirmationTheme(Deck deck) {
        // An empty description falls back to one of two built-in names chosen by useJapaneseTheme.
        // A non-empty description is shown verbatim as the theme name.
        if (deck != null)
            return deck.getOptions().getConfirmationTheme().equals("") ? (useJapaneseTheme ? "Japan" : "Guitar") : deck.getOptions().getConfirmationTheme();
        return getDeckDatabase().getDeckOptions().getConfirmationTheme().equals("") ? (useJapaneseTheme ? "Japan" : "Guitar") : getDeckDatabase().getDeckOptions().getConfirmationTheme();
    }

    private String describeConfirmationVolume(Deck deck) {
        if (deck != null)
            return deck.getOptions().getConfirmationVolume() + "%";
        return getDeckDatabase().getDeckOptions().getConfirmationVolume() + "%";
    }

    private String describeTtsAlternateText(Deck deck) {
        if (deck != null)
            return deck.getOptions().getTtsAlternateText() == 1 ? "Inside [ ]" : deck.getOptions().getTtsAlternateText() == 2 ? "Inside { }" : "Off";
        return getDeckDatabase().getDeckOptions().getTtsAlternateText() == 1 ? "Inside [ ]" : getDeckDatabase().getDeckOptions().getTtsAlternateText() == 2 ? "Inside { }" : "Off";
    }

    private String describeTtsIgnoreTextInParen(Deck deck) {
        // This flag is worded Yes/No, like the other yes/no options.
        if (deck != null)
            return deck.getOptions().isTtsIgnoreTextInParen() ? "Yes" : "No";
        return getDeckDatabase().getDeckOptions().isTtsIgnoreTextInParen() ? "Yes" : "No";
    }

    private String describeTtsPauseTwoSpace(Deck deck) {
        // The three TTS pause describers print one decimal in Locale.US, each from a different
        // getter: opacity, offset2 and zoom. A value of 0.5 shows "0.5".
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTtsPauseTwoSpace()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTtsPauseTwoSpace());
    }

    private String describeTtsPausePeriod(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTtsPausePeriod()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTtsPausePeriod());
    }

    private String describeTtsPauseNewline(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTtsPauseNewline()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDeckOptions().getTtsPauseNewline());
    }

    // Only a deck's own setting is shown; without a deck the value stays empty
    private String describeTtsSpeed(Deck deck) {
        if (deck != null) {
            // Only the first sort-order element is shown. Positive values get an explicit plus, so
            // 3 shows "+3". Zero shows "0" and -2 shows "-2", because %d supplies the minus
            // itself.
            return String.format(Locale.US, "%s%d", deck.getOptions().getTtsSpeeds()[0] > 0 ? "+" : "", deck.getOptions().getTtsSpeeds()[0]);
        }
        return "";
    }

	/*
	 * Turns a settings option's name into the list of choice labels shown for it. Most names map to a
	 * fixed list built through settings.makeList, but some lists change with the fields kept here: the
	 * mode flags limitedMode, altGoalMode and applyToAllDecks, useJapaneseTheme, the deck options
	 * reached through statsFilter, the extra font names in cardList, and the decks and currentDeck2
	 * pair. Those fields must be set before getOptionList is called for the names that read them.
	 * Branch order matters, because prefix tests and the paired "Show Side First" tests depend on
	 * which check comes first. A name matching no branch goes to settings.crashWithMessage.
	 */
	// Supplies the fixed choice lists shown for each option on the settings screens.

    public ArrayList getOptionList(OptionItem optionItem)
    {
        // Names are compared exactly and case-sensitively with equals, except for the few branches
        // that use startsWith, which match any name beginning with that text. A null optionItem or
        // a null name throws here.
        String itemName = optionItem.getKey();

        if (itemName.equals("Card Order"))
        {
            // limitedMode is tested before altGoalMode, so it wins when both are set. The two
            // lists differ only in the hyphen of the third label. With neither mode set and no
            // spaced repetition, only two entries come back: "Ordered" and "Random".
            if (limitedMode)
                return settings.toArrayList("Ordered",
                    "Random", "Short Term Goal / Leitner");
            else if (altGoalMode)
                return settings.toArrayList("Ordered",
                    "Random", "Short-Term Goal / Leitner");
            else if (getDeckDatabase().isSpacedRepetition())
                return settings.toArrayList("Ordered",
                        "Random", "Short Term Goal / Leitner", "Spaced Repetition");
            else
                return settings.toArrayList("Ordered", "Random");
        }
        else if (itemName.equals("Show Streak"))
        {
            // The deck option picks between a "less or equal" list and a "greater than" list. Both
            // have ten entries, so the same index keeps the same threshold number; for example,
            // index 3 is "≤ 2" or "> 2".
            if (!statsFilter.getOptions().isShowStreakGreaterThan())
                return settings.toArrayList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
            else
                return settings.toArrayList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
        }
        else if (itemName.equals("Other Streak"))
        {
            // Same pattern as "Show Streak", but driven by the separate isOtherStreakPositive
            // flag.
            if (!statsFilter.getOptions().isOtherStreakGreaterThan())
                return settings.toArrayList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
            else
                return settings.toArrayList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
        }
        else if (itemName.equals("Show Interval"))
        {
            // Only the threshold labels from index 3 on flip direction. "All", "Pending / New" and
            // "Active" stay at indexes 0 to 2 in both lists.
            if (!statsFilter.getOptions().isShowIntervalGreaterThan())
                return settings.toArrayList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days",
                    "≤ 30 days", "≤ 60 days");
            else
                return settings.toArrayList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days",
                    "> 30 days", "> 60 days");
        }
        else if (itemName.equals("Other Interval"))
        {
            // Mirrors "Show Interval", using the other-interval flag.
            if (!statsFilter.getOptions().isOtherIntervalGreaterThan())
                return settings.toArrayList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days",
                    "≤ 30 days", "≤ 60 days");
            else
                return settings.toArrayList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days",
                    "> 30 days", "> 60 days");
        }
        else if (itemName.equals("Show Percent Correct"))
        {
            // No flag flips this list. It has eleven entries, with index i from 2 on meaning "≤
            // (i-1)*10%"; for example, index 4 is "≤ 30%".
            return settings.toArrayList("All", "= 0%", "≤ 10%", "≤ 20%", "≤ 30%", "≤ 40%", "≤ 50%",
                "≤ 60%", "≤ 70%", "≤ 80%", "≤ 90%");
        }
        else if (itemName.equals("Show Excluded"))
        {
            return settings.toArrayList("All", "Hide Excluded", "Excluded Only");
        }
        else if (itemName.equals("Show Flagged"))
        {
            return settings.toArrayList("All", "Hide Flagged", "Flagged Only");
        }
        else if (itemName.equals("Show Review Count"))
        {
            // The first three entries are fixed. After them the labels switch between "≥ n" and "<
            // n" for n from 2 to 8, so index 3 is "≥ 2" or "< 2".
            if (!statsFilter.getOptions().isShowReviewCountLessThan())
                return settings.toArrayList("All", "Hide Answered", "Answered Only",
                        "≥ 2", "≥ 3", "≥ 4", "≥ 5", "≥ 6", "≥ 7", "≥ 8");
            else
                return settings.toArrayList("All", "Hide Answered", "Answered Only",
                        "< 2", "< 3", "< 4", "< 5", "< 6", "< 7", "< 8");
        }
        else if (itemName.equals("Other Statistics Set"))
        {
            return settings.toArrayList("1", "2", "3", "4");
        }
        else if (itemName.equals("Category And / Or"))
        {
            return settings.toArrayList("And", "Or");
        }
        else if (itemName.startsWith("Cat X And / Or"))
        {
            // Matched by prefix, so every name starting with "Cat X And / Or" shares this
            // two-entry list.
            return settings.toArrayList("And", "Or");
        }
        else if (itemName.equals("Show Excluded Old"))
        {
            return settings.toArrayList("No", "Yes", "Excluded Only");
        }
        else if (itemName.equals("Show Known"))
        {
            return settings.toArrayList("Unknown Cards", "All Cards", "Known Cards");
        }
        else if (itemName.equals("Repeat Missed"))
        {
            return settings.toArrayList("No", "Yes");
        }
        else if (itemName.equals("Show Side First") && applyToAllDecks)
        {
            // Must stay ahead of the plain "Show Side First" branch. If the order were swapped,
            // this two-entry list would never be returned.
            return settings.toArrayList("Side 1", "Side 2");
        }
        else if (itemName.equals("Show Side First"))
        {
            // Per-deck setting, so it adds "Random" and "Alternate" at indexes 2 and 3.
            return settings.toArrayList("Side 1", "Side 2", "Random", "Alternate");
        }
        else if (itemName.equals("Stat Direction"))
        {
            return settings.toArrayList("1", "2", "3", "4");
        }
        else if (itemName.equals("Sound Auto Play"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Sound Allow Pause"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Multiple Choice"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Max Options"))
        {
            return settings.toArrayList("2", "3", "4", "5");
        }
        else if (itemName.equals("Limit Options to Category"))
        {
            // "Off" sits at index 0, so each later index equals the category number it names.
            return settings.toArrayList("Off", "1", "2", "3", "4");
        }
        else if (itemName.equals("Next Card After Wrong"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Ignore Custom Choices"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Custom in Order"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("MC Show Detail After"))
        {
            return settings.toArrayList("Off", "Correct", "Wrong", "Correct/Wrong");
        }
        else if (itemName.equals("MC Question Height"))
        {
            // "Default" is at index 2, so index i stands for an offset of i-2; for example, index
            // 7 is "+5".
            return settings.toArrayList("-2", "-1", "Default", "+1", "+2", "+3", "+4", "+5");
        }
        else if (itemName.equals("MC Play Answer"))
        {
            return settings.toArrayList("Off", "On", "1 → 2", "2 → 1");
        }
        else if (itemName.equals("Spelling"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Case Sensitive"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Ignore Punctuation"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Ignore Diacritics"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Show Char Count"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Clear Answer After Wrong"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Play Answer"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Show Detail After"))
        {
            return settings.toArrayList("Off", "Correct", "Wrong", "Correct/Wrong");
        }
        else if (itemName.equals("Spell Multiple Correct"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Spell Answer Text"))
        {
            return settings.toArrayList("Side 2", "Side 1");
        }

        else if (itemName.equals("Alarm"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Alarm Show Bar"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Alarm Vibrate"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Alarm Force Wrong"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Timer Wait for Sound 1"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Timer Wait for Sound 2"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Quiz"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Quiz Pause"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.equals("Quiz Feedback"))
        {
            return settings.toArrayList("Off", "On");
        }
        else if (itemName.startsWith("Font Size "))
        {
            // Any one of the three flags drops "x-Large" and "Giant", leaving three entries.
            if (limitedMode || applyToAllDecks || altGoalMode)
                return settings.toArrayList("Small", "Medium", "Large");
            else
                return settings.toArrayList("Small", "Medium", "Large", "x-Large", "Giant");
        }
        else if (itemName.startsWith("Font Name"))
        {   
            ArrayList list = settings.toArrayList("Standard", "Serif", "Monospace");
            // The cardList entries always come after index 2, so the three built-in fonts keep
            // their positions whether or not extras exist.
            if (cardList != null) list.addAll(cardList);
            return list;
        }
        else if (itemName.startsWith("Text Align "))
        {
            // Applying to all decks limits alignment to "Auto" and "Left".
            if (applyToAllDecks)
                return settings.toArrayList("Auto", "Left");
            else
                return settings.toArrayList("Auto", "Left", "Center", "Right");
        }
        else if (itemName.equals("Swipe Next Means"))
        {
            return settings.toArrayList("Correct", "Wrong", "Disabled");
        }
        else if (itemName.equals("Swipe Back Means"))
        {
            return settings.toArrayList("Undo", "Wrong");
        }
        else if (itemName.equals("Tap to Flip / Slide"))
        {
            return settings.toArrayList("Off", "Flip Only", "Flip + Slide");
        }
        else if (itemName.startsWith("Gesture Standard"))
        {
            // Prefix match, so every "Gesture Standard…" option offers the same eight actions,
            // with "N/A" last.
            return settings.toArrayList("Wrong", "Correct", "Strong Correct",
                    "Undo", "Flip", "Flip Up", "Flip + Slide", "N/A");
        }
        else if (itemName.startsWith("Gesture Browse"))
        {
            // Browse gestures have no answer actions, only navigation and flipping, giving six
            // entries.
            return settings.toArrayList("Next", "Previous", "Flip",
                    "Flip Up", "Flip + Slide", "N/A");
        }
        else if (itemName.equals("BtCmd_X"))
        {
            return settings.toArrayList("Back", "Flip");
        }
        else if (itemName.equals("Play Button Location"))
        {
            return settings.toArrayList("Center", "Left", "Right");
        }
        else if (itemName.equals("Swipe Sensitivity"))
        {
            return settings.toArrayList("Standard", "Low", "Swipe Off");
        }
        else if (itemName.equals("Flip Style"))
        {
            return settings.toArrayList("Flip", "1-Step Fade", "2-Step Fade");
        }
        else if (itemName.equals("Slide Style"))
        {
            return settings.toArrayList("Slide", "1-Step Fade", "2-Step Fade");
        }
        else if (itemName.equals("Flip Speed") || itemName.equals("Slide Speed"))
        {
            // Shared by both speed options. In the restricted modes "Slow" and "Animation Off" are
            // dropped, so "Standard" moves from index 1 to index 0.
            if (limitedMode || altGoalMode)
                return settings.toArrayList("Standard", "Fast", "Very Fast");
            else
                return settings.toArrayList("Slow", "Standard", "Fast", "Very Fast", "Animation Off");
        }
        else if (itemName.equals("Show Footer"))
        {
            return settings.toArrayList("None", "Deck Name", "Source Deck Name", "Category 1", "Category 2");
        }
        else if (itemName.equals("Auto Shut-Off"))
        {
            return settings.toArrayList("Disabled", "5 minutes", "10 minutes", "20 minutes", "30 minutes",
                "45 minutes", "60 minutes", "90 minutes");
        }
        else if (itemName.equals("Pen Width"))
        {
            return settings.toArrayList("Thin", "Medium", "Thick");
        }
        else if (itemName.equals("Paint Background"))
        {
            return settings.toArrayList("Off", "Light", "Medium", "Strong");
        }
        else if (itemName.equals("First Day of Week"))
        {
            return settings.toArrayList("Sunday", "Monday", "Tuesday", "Wednesday",
                    "Thursday", "Friday", "Saturday");
        }
        else if (itemName.equals("Target Streak"))
        {
            // Index i stands for a target of i+1, from 1 up to 12.
            return settings.toArrayList("1", "2", "3", "4", "5", "6", "7", "8",
                    "9", "10", "11", "12");
        }
        else if (itemName.equals("Reduce Streak"))
        {
            // "to Zero" takes index 0, so from index 1 on, index i means a reduction by i-1.
            return settings.toArrayList("to Zero", "by 0", "by 1", "by 2",
                    "by 3", "by 4", "by 5", "by 6", "by 7", "by 8");
        }
        else if (itemName.equals("Remove After Reach Goal"))
        {
            return settings.toArrayList("No", "Yes");
        }
        else if (itemName.equals("Goal Max Cards in Round"))
        {
            return settings.toArrayList("5", "10", "15", "20", "25", "30");
        }
        else if (itemName.equals("Goal Min Cards in Set"))
        {
            // "All" at index 7 follows the numeric sizes.
            return settings.toArrayList("1", "5", "10", "15", "20", "25", "30", "All");
        }
        else if (itemName.equals("Goal New Cards Shown"))
        {
            return settings.toArrayList("In Order", "Random");
        }
        else if (itemName.equals("Flash Goal Bars"))
        {
            return settings.toArrayList("on Left", "on Right", "Off");
        }
        else if (itemName.equals("Goal Show Intro"))
        {
            return settings.toArrayList("No", "Yes");
        }
        else if (itemName.equals("Cards Become New"))
        {
            return settings.toArrayList("In Order + Random", "In Order", "Random");
        }
        else if (itemName.equals("Due Cards Priority"))
        {
            return settings.toArrayList("Low Interval", "High Interval", "Oldest Due", "Random");
        }
        else if (itemName.equals("Late Review Adjustment"))
        {
            return settings.toArrayList("No", "Yes");
        }
        else if (itemName.equals("New to Active After"))
        {
            return settings.toArrayList("1 Correct", "2 Correct", "3 Correct", "4 Correct", "5 Correct");
        }
        else if (itemName.equals("Max Cards in Round"))
        {
            return settings.toArrayList("5", "10", "15", "20", "25", "30", "All");
        }
        else if (itemName.equals("SR Repeat Missed"))
        {
            return settings.toArrayList("Next Round", "2 minutes", "15 minutes", "1 hour", "8 hours", "Off");
        }
        else if (itemName.equals("Postpone Due Until"))
        {
            // "Off" at index 0 shifts the hours, so indexes 1 to 23 match the hour of day ("Noon"
            // is 12 and "11 pm" is 23), and "Midnight" is 24.
            return settings.toArrayList("Off", "1 am", "2 am", "3 am", "4 am", "5 am", "6 am", "7 am", "8 am",
                    "9 am", "10 am", "11 am", "Noon", "1 pm", "2 pm", "3 pm",
                    "4 pm", "5 pm", "6 pm", "7 pm", "8 pm", "9 pm", "10 pm", "11 pm", "Midnight");
        }
        else if (itemName.equals("Confirmation Play"))
        {
            return settings.toArrayList("No", "Always", "If Auto Play");
        }
        else if (itemName.equals("Confirmation Theme"))
        {
            // Returns a single-entry list naming only the theme that useJapaneseTheme selects.
            if (!useJapaneseTheme)
                return settings.toArrayList("Guitar");
            else
                return settings.toArrayList("Japan");
        }
        else if (itemName.equals("Confirmation Volume"))
        {
            // Index i stands for (i+1)*20%, from 20% to 100%.
            return settings.toArrayList("20%", "40%", "60%", "80%", "100%");
        }
        else if (itemName.equals("Text Vertical Align"))
        {
            return settings.toArrayList("Auto", "Top");
        }
        else if (itemName.equals("TTS Alternate Text"))
        {
            return settings.toArrayList("Off", "Inside [ ]", "Inside { }");
        }
        else if (itemName.equals("TTS Ignore Text in Paren"))
        {
            return settings.toArrayList("No", "Yes");
        }
        else if (itemName.equals("Media Deck"))
        {
            // Built by hand rather than through makeList, because the entries come from the deck
            // list; "None" always takes index 0.
            ArrayList result = new ArrayList<>();
            result.add("None");
    
            // Every other deck can serve as the media source
            for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, false))
                if (deck.getDeckId() != currentDeck2.getDeckId())
                    result.add(deck.getDisplayName());
    
            return result;
        }

        else if (itemName.equals("Tocfl Trad Simp"))
        {
            return settings.toArrayList("Simplified", "Traditional", "Simplified + Trad.", "Trad. + Simplified");
        }
        else if (itemName.equals("Tocfl Location Exam"))
        {
            return settings.toArrayList("China / HSK", "Taiwan / TOCFL");
        }


        else if (itemName.equals("TTS Speed"))
        {
            // Eleven entries with "0" at index 5, so subtracting 5 from an index gives the signed
            // speed step.
            return settings.toArrayList("-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5");
        }

        else
        {
            // The unmatched name goes into the message. The null return reaches the caller only if
            // crashWithMessage returns normally.
            settings.crashWithMessage("Unknown item name in screenGetList: " + itemName);
            return null;
        }
    }

    /**
     * Hands back the stored database field as it is, with no opening or null check.
     */
    public SQLiteDatabase getDatabase()
    {
        return database;
    }

	/*
	 * Holds app-wide and per-deck settings state and turns a settings-screen item into the text shown
	 * beside it. getSettingValue takes the item's key and runs a long chain of string tests on it.
	 * Each branch reads one value and formats it: a field of this object, the object returned by
	 * getDeckDatabase(), the deck from getActiveDeck(), currentDeck2, statsFilter, appSettings, or the
	 * deck or category attached to the item as its target. Most branches map stored integer codes or
	 * booleans to fixed labels. The "All Sides" branches report one shared value, or "Combination"
	 * when the sides differ. Fields such as currentDeck2, statsFilter, cardStoreA and settings are
	 * dereferenced directly, so they must be set before any item that reads them is displayed.
	 */

	// consolidate the getValue() functionality in one place;
	// returns the displayed value of a settings item, or null for "About" and unknown items

	public String getSettingValue(OptionItem p) {
		// out starts empty and each matched branch overwrites it. "Card Theme" and "Font Size 1"
		// return directly instead. "About" and an unrecognized key leave null.
		String out="";
		// Fetched before dispatch even though only some branches (fonts, colors, layout, drawing)
		// use d.
		Deck d = getActiveDeck();
		String s = p.getKey();

		// Returned for gesture codes that have no label in the current mode.
		final String NOT_AVAILABLE = "N/A";

		// Delegates to getDeckMode with a fresh item of the same name and returns at once,
		// bypassing the final return.
		if (s.equals("Card Theme")) {
			return getDeckMode(OptionItem.fromKey("Card Theme"));

		// EDIT APP SETTINGS

		} else if (s.equals("App Theme")) {
			out = getDeckDatabase().getSkin().getName();
		} else if (s.startsWith("Gesture Standard")) {
			int n=0;
			if (s.endsWith("Tap Left")) n=standardTapLeftMeans;
			else if (s.endsWith("Tap Right")) n=standardTapRightMeans;
			else if (s.endsWith("Tap Top")) n=standardTapTopMeans;
			else if (s.endsWith("Tap Bottom")) n=standardTapBottomMeans;
			else if (s.endsWith("Left")) n = cardsDone;
			else if (s.endsWith("Right")) n = gestureStdRight;
			else if (s.endsWith("Up")) n = standardUpMeans;
			else if (s.endsWith("Down")) n = standardDownMeans;
			else if (s.endsWith("Tap")) n = cardCount;

			// Standard mode labels codes 1–7. For example, standardUpMeans = 6 shows "Flip Up",
			// while 0 or 8 shows "N/A".
			if (n==1) out = "Wrong";
			else if (n==2) out = "Correct";
			else if (n==3) out = "Strong Correct";
			else if (n==4) out = "Undo";

			else if (n==5) out = "Flip";
			else if (n==6) out = "Flip Up";
			else if (n==7) out = "Flip + Slide";
			else out = NOT_AVAILABLE;

		} else if (s.startsWith("Gesture Browse")) {
			int n=0;
			// The tests follow the same suffix order as the standard branch, so the four "Tap …"
			// keys are matched before the plain directions.
			if (s.endsWith("Tap Left")) n=browseTapLeftMeans;
			else if (s.endsWith("Tap Right")) n=browseTapRightMeans;
			else if (s.endsWith("Tap Top")) n=browseTapTopMeans;
			else if (s.endsWith("Tap Bottom")) n=browseTapBottomMeans;
			else if (s.endsWith("Left")) n=browseLeftMeans;
			else if (s.endsWith("Right")) n=browseRightMeans;
			else if (s.endsWith("Up")) n=browseUpMeans;
			else if (s.endsWith("Down")) n=browseDownMeans;
			else if (s.endsWith("Tap")) n=browseTapMeans;

			// Browse mode labels only 8, 9 and the shared 5–7. Codes 1–4, which are valid in
			// standard mode, show "N/A" here.
			if (n==8) out = "Next";
			else if (n==9) out = "Previous";

			else if (n==5) out = "Flip";
			else if (n==6) out = "Flip Up";
			else if (n==7) out = "Flip + Slide";
			else out= NOT_AVAILABLE;

		} else if (s.equals("Play Button Location")) {
			// getDelaySeconds() is called up to twice; 1 means Left, 2 means Right, and anything
			// else means Center.
			if (getDeckDatabase().getDelaySeconds() == 1) out = "Left";
			else if (getDeckDatabase().getDelaySeconds() == 2) out = "Right";
			else out = "Center";
		} else if (s.equals("Swipe Sensitivity")) {
			if (swipeSensitivity == 1) out = "Low";
			else if (swipeSensitivity == 2) out = "Swipe Off";
			else out = "Standard";

		} else if (s.equals("DeckListShowCardCount")) {
			// Each DeckList item reads one boolean getter from the deck database. The
			// key-to-getter pairing exists only in this chain, so both sides must change together.
			out = (getDeckDatabase().getAutoPlay()? "YES": "NO");
		} else if (s.equals("DeckListShowComboCardCount")) {
			out = (getDeckDatabase().getShuffleCards()? "YES":"NO");
		} else if (s.equals("DeckListShowComboDeckCount")) {
			out = (getDeckDatabase().getShowExample()? "YES":"NO");
		} else if (s.equals("DeckListShowFolderDeckCount")) {
			out = (getDeckDatabase().getShowNotes()? "YES": "NO");
		} else if (s.equals("DeckListShowGoalProgPerc")) {
			out = (getDeckDatabase().getShowCounter()? "YES": "NO");
		} else if (s.equals("DeckListShowSRCardCount")) {
			// The value is inverted, so a true getter shows "NO".
			out = getDeckDatabase().getShowFurigana()? "NO": "YES"; // inverted!
		} else if (s.equals("DeckListShowSRDueCount")) {
			out = (getDeckDatabase().getShowProgress()? "YES": "NO");
		} else if (s.equals("DeckListShowSRNewCount")) {
			out = (getDeckDatabase().isReviewMode()? "YES": "NO");
		} else if (s.equals("DeckListShowSRProgPerc")) {
			out = (getDeckDatabase().getShowTimer()? "YES": "NO");
		} else if (s.equals("DeckListShowSRProgScore")) {
			out = (getDeckDatabase().getConfirmDelete()? "YES": "NO");

		} else if (s.equals("Zoom Factor")) {
			// The float division keeps the fraction; integer division would turn 125 into "1".
			out = "" + zoomFactor / 100f;
		} else if (s.equals("Keyboard Height %")) {
			out = "" + keyboardHeightPercent;
		} else if (s.equals("MouseAltControl")) {
			out = (mouseAltControl ? "YES" : "NO");
		} else if (s.equals("BtCmd_X")) {
			out = (btCmdX == 1 ? "Flip" : "Back");
		} else if (s.equals("Flash Top Icons")) {
			out = (getDeckDatabase().getShowAnswerFirst()? "YES": "NO");
		} else if (s.equals("Show Statistics")) {
			out = (getDeckDatabase().getSpeakAnswer()? "YES": "NO");
		} else if (s.equals("Show Icons")) {
			out = (getDeckDatabase().getShowDefinition()? "YES": "NO");
		} else if (s.equals("Enable Hidden Icons")) {
			out = (getDeckDatabase().getShowKeyboard()? "YES": "NO");
		} else if (s.equals("Show Flag Icon")) {
			out = (getDeckDatabase().getShowMnemonic()? "YES": "NO");
		} else if (s.equals("Show Notes Icon")) {
			out = (getDeckDatabase().getGroupByDeck()? "NO": "YES");  // inverted
		} else if (s.equals("Show More Info Icon")) {
			out = (getDeckDatabase().getShowLargeFont()? "NO": "YES");  // inverted
		} else if (s.equals("Show Summary Screen")) {
			out = (getDeckDatabase().getAllowSkip()? "YES": "NO");
		} else if (s.equals("Flash Correct/Wrong")) {
			out = (getDeckDatabase().getShowHint()? "YES": "NO");
		} else if (s.equals("Hold to Zoom")) {
			out = (getDeckDatabase().getShowPhonetic()? "YES": "NO");
		} else if (s.equals("Hold to Exit Zoom")) {
			out = (getDeckDatabase().getStudyReverse()? "YES": "NO");
		} else if (s.equals("Enable Encrypted Export")) {
			out = (enableEncryptedExport? "YES": "NO");

		} else if (s.equals("Picture Above Text")) {
			out = (pictureAboveText? "YES": "NO");
		} else if (s.equals("Auto Play Video")) {
			out = (autoPlayVideo? "YES": "NO");

		} else if (s.equals("Show Status Bar")) {
			out = (getDeckDatabase().getShowWordList()? "YES": "NO");
		} else if (s.equals("Minimum Font Size")) {
			out = "" + getDeckDatabase().getCardsPerSession();

		} else if (s.equals("Card Flip Animation")) {
			// Shows YES only when the study mode is exactly 0; "Flip Style Toggle" below applies
			// the same test.
			out = (getDeckDatabase().getStudyMode() == 0) ? "YES" : "NO";
		} else if (s.equals("Flip Style")) {
			// Study mode 1 or 2 names a fade style; 0 and any other value fall back to "Flip".
			if (getDeckDatabase().getStudyMode()==1) out = "1-Step Fade";
			else if (getDeckDatabase().getStudyMode()==2) out = "2-Step Fade";
			else out = "Flip";

		} else if (s.equals("Flip Style Toggle")) {
			out = getDeckDatabase().getStudyMode() == 0 ? "YES" : "NO";
		} else if (s.equals("Slide Style")) {
			// The slide style is taken from getReviewLimit(): 1 or 2 is a fade, anything else is
			// "Slide".
			if (getDeckDatabase().getReviewLimit()==1) out = "1-Step Fade";
			else if (getDeckDatabase().getReviewLimit()==2) out = "2-Step Fade";
			else out = "Slide";

		} else if (s.equals("Flip Speed")) {
			// 5 choices: standard, fast, very fast, off, slow
			if (getDeckDatabase().getBrowseLimit()==1) out = "Fast";
			else if (getDeckDatabase().getBrowseLimit()==2) out = "Very Fast";
			else if (getDeckDatabase().getBrowseLimit()==3) out = "Animation Off";
			else if (getDeckDatabase().getBrowseLimit()==4) out = "Slow";
			else out = "Standard";

		} else if (s.equals("Slide Speed")) {
			// 5 choices: standard, fast, very fast, off, slow
			if (getDeckDatabase().getListOrder()==1) out = "Fast";
			else if (getDeckDatabase().getListOrder()==2) out = "Very Fast";
			else if (getDeckDatabase().getListOrder()==3) out = "Animation Off";
			else if (getDeckDatabase().getListOrder()==4) out = "Slow";
			else out = "Standard";
		} else if (s.equals("Lock Orientation")) {
			out = (lockOrientation==0? "NO": "YES");
		} else if (s.equals("Auto Play Sound")) {
			out = getDeckDatabase().getHideAnswers()? "YES": "NO";
		} else if (s.equals("Enable Double-Tap")) {
			out = getDeckDatabase().getLockedDeck()? "NO": "YES";  // inverted
		} else if (s.equals("Auto Correct")) {
			out = getDeckDatabase().getShowCardCount()? "YES": "NO";
		} else if (s.equals("Auto Capitalize")) {
			out = getDeckDatabase().getAutoAdvance()? "YES": "NO";
		} else if (s.equals("Copy to Pasteboard")) {
			out = getDeckDatabase().getCacheLoaded()? "YES": "NO";
		} else if (s.equals("Force English")) {
			out = getDeckDatabase().getUseSound()? "YES": "NO";
		} else if (s.equals("Store Media on External Storage")) {
			out = (storeMediaExternal? "YES":"NO");
		} else if (s.equals("Message Alerts")) {
			out = (getDeckDatabase().getSortAlpha()? "YES": "NO");
		} else if (s.equals("Badge")) {
			out = (getDeckDatabase().getSortByDate()? "YES": "NO");
		} else if (s.equals("Notify Total Due Count")) {
			// The count is shown as a plain number; the next item formats getMaxReviewCards() the
			// same way.
			out = "" + getDeckDatabase().getMaxNewCards();
		} else if (s.equals("Notify One Deck Due Count")) {
			out = "" + getDeckDatabase().getMaxReviewCards();
		} else if (s.equals("Notify Deck On/Off")) {
			// inverted
			out =  ((Deck)p.getTag()).getOptions().isPaused()?"NO":"YES";
		} else if (s.equals("Push Back Days")) {
			// A float, so whole numbers print with ".0", e.g. 3 becomes "3.0".
			out = "" + pushBackDays;
		} else if (s.equals("Push Back Deck")) {
			// The item's target must be a Deck; otherwise the cast or the call on a null target
			// throws.
			out =  ((Deck)p.getTag()).isFlagged()?"YES":"NO";

		} else if (s.equals("Log Last Error")) {
			// Returned as stored, so it may be null when no error has been recorded.
			out = getSyncManager().lastError;
		} else if (s.equals("Log Text")) {
			// Each log entry becomes one line of the displayed text.
			out = settings.joinList(syncLogList, "\n");
		} else if (s.equals("Sync Location")) {
			out="Dropbox";

		} else if (s.equals("First Day of Week")) {
			// 1–6 map to Monday through Saturday; 0 and any other value show "Sunday".
			if (getDeckDatabase().getTextSize()==1) out = "Monday";
			else if (getDeckDatabase().getTextSize()==2) out = "Tuesday";
			else if (getDeckDatabase().getTextSize()==3) out = "Wednesday";
			else if (getDeckDatabase().getTextSize()==4) out = "Thursday";
			else if (getDeckDatabase().getTextSize()==5) out = "Friday";
			else if (getDeckDatabase().getTextSize()==6) out = "Saturday";
			else out = "Sunday";

		} else if (s.equals("Exclude Slideshow Time")) {
			out = getDeckDatabase().getShowGloss()?"YES":"NO";

		} else if (s.equals("Deck for Deck Stats All Dir")) {
			// Like the other target-based items, this needs a Deck target on the item.
			out =  ((Deck)p.getTag()).getOptions().isDeckStatsAllDir()?"YES":"NO";

		} else if (s.equals("Font Size 1-5")) {

			// loop over all sides ; make sure all sizes are the same
			int size = d.getOptions().getFontSizes()[0];
			// The sizes come from d, but the side count comes from currentDeck2. Sides 1 to max−1
			// are compared with side 0. Example: sizes [20,20,24] with max 3 gives "Combination".
			// With max 1 or less the loop does not run and the sides count as equal.
			int maxCardLevels = currentDeck2.getHighestCardLevel();
			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getFontSizes()[i] != size) bAll=false;

			// When all sides agree, the text for side 1 is produced by describeOption on a "Font
			// Size - Side 1" item.
			if (bAll) out = describeOption(OptionItem.fromKey("Font Size - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Font Name 1-5")) {

			// loop over all sides ; make sure all font names are the same
			String name = d.getOptions().getFontName(0);
			// Null names are treated as empty, so two sides without a font name count as equal.
			if (name==null) name="";
			int maxCardLevels = currentDeck2.getHighestCardLevel();

			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) {
				String s2= d.getOptions().getFontName(i); 
				if (s2==null) s2="";
				if (!name.equals(s2)) bAll = false;
			}
			if (bAll) out = describeOption(OptionItem.fromKey("Font Name - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Text Align 1-5")) {

			// loop over all sides ; make sure all alignments are the same
			int size = d.getOptions().getTextAligns()[0],
				maxCardLevels = currentDeck2.getHighestCardLevel();
			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getTextAligns()[i] != size) bAll=false;
			// When all sides agree this shows an empty string rather than a per-side description.
			if (bAll) out = "";
			else out = "Combination";

		} else if (s.equals("Text Colors") || s.equals("Text Colors_")) {
			// Only the custom flag is reported, not the colors themselves.
			if (d.getOptions().isCustomTextColors()) out = "Custom";
			else out = "Theme Default";

		} else if (s.equals("Play Count - All Sides")) {
			// This group uses getMaxNewLevel() as the side count instead of getHighestCardLevel().
			int size = d.getOptions().getPlayCounts()[0],
				maxCardLevels = currentDeck2.getMaxNewLevel();
			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getPlayCounts()[i] != size) bAll=false;
			if (bAll) out = describeOption(OptionItem.fromKey("Play Count - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Play Delay - All Sides")) {
			int size = d.getOptions().getPlayDelays()[0],
				maxCardLevels = currentDeck2.getMaxNewLevel();

			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getPlayDelays()[i] != size) bAll=false;
			if (bAll) out = describeOption(OptionItem.fromKey("Play Delay - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Volume - All Sides")) {
			int size = d.getOptions().getVolumes()[0],
				maxCardLevels = currentDeck2.getMaxNewLevel();
			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getVolumes()[i] != size) bAll=false;
			if (bAll) out = describeOption(OptionItem.fromKey("Volume - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Card Layout")) {
			// The template set is chosen by deck kind, and the label index comes from
			// TemplateSet.mapIndex of the same kind.
			TemplateSet templates = TemplateSet.selectFor(d.getKind(), d);
			out = templates.getLabel(TemplateSet.mapIndex(d.getKind()));

		} else if (s.startsWith("Drawing ")) {
			// The last character of the key gives a one-based side number. "Drawing 3" reads flag
			// index 2, and a flag equal to 1 shows "YES".
			int n = settings.parseIntSafe(s.substring(s.length() - 1));
			out =  d.getOptions().getDrawingColors()[n-1]==1?"YES":"NO";

		} else if (s.equals("Pen Width")) {
			// 1 shows "Thin", 2 shows "Thick", anything else shows "Medium".
			if (getDeckDatabase().getPenWidth()==1) out = "Thin";
			else if (getDeckDatabase().getPenWidth()==2) out = "Thick";
			else out = "Medium";

		} else if (s.equals("Paint Background")) {
			// 1 shows "Light", 2 "Strong", 3 "Off"; 0 and anything else show "Medium".
			if (getDeckDatabase().getFontScale()==1) out = "Light";
			else if (getDeckDatabase().getFontScale()==2) out = "Strong";
			else if (getDeckDatabase().getFontScale()==3) out = "Off";
			else out = "Medium";

		} else if (s.equals("Paint Full Screen")) {
			out =  (getDeckDatabase().getShowOnlyKanji()?"YES":"NO");

		} else if (s.equals("Paint Show Undo")) {
			out =  (!getDeckDatabase().getShowBrowseTab()?"YES":"NO"); // inverted
		} else if (s.equals("Paint Show Eraser")) {
			out =  (!getDeckDatabase().getRandomOrder()?"YES":"NO");   // inverted
		} else if (s.equals("Paint Double Tap to Clear")) {
			out =  (getDeckDatabase().getHideRareChars()?"YES":"NO");

		} else if (s.equals("Browse Mode")) {
			// The value comes from isDueOnly() on currentDeck2, not from a deck-database getter.
			out =  (currentDeck2.isDueOnly()?"YES":"NO");
		} else if (s.equals("Advanced Layout")) {
			out =  (currentDeck2.getOptions().isAdvancedLayout()?"YES":"NO");

		} else if (s.equals("Show Streak")) {
			out = statsFilter.getOptions().getShowStreakText();
		} else if (s.equals("Other Streak")) {
			out = statsFilter.getOptions().getOtherStreakText();
		} else if (s.equals("Show Interval")) {
			out = statsFilter.getOptions().getShowIntervalText();
		} else if (s.equals("Other Interval")) {
			out = statsFilter.getOptions().getOtherIntervalText();
		} else if (s.equals("Show Percent Correct")) {
			// 0 shows "All" and 1 shows "= 0%". Otherwise the count minus one is followed by a
			// literal 0, so 4 shows "≤ 30%". Locale.US keeps the digits ASCII.
			if (statsFilter.getNewCount()==0) out = "All";
			else if (statsFilter.getNewCount()==1) out = "= 0%";
			else out = String.format(Locale.US, "\u2264 %d0%%", statsFilter.getNewCount()-1);
		} else if (s.equals("Show Excluded")) {
			// 1 shows "All", 2 "Excluded Only", and any other value "Hide Excluded".
			if (statsFilter.getCardCount2()==1) out = "All";
			else if (statsFilter.getCardCount2()==2) out = "Excluded Only";
			else out = "Hide Excluded";
		} else if (s.equals("Show Flagged")) {
			out = statsFilter.getOptions().getShowFlaggedText();
		} else if (s.equals("Show Review Count")) {
			out = statsFilter.getOptions().getShowReviewCountText();
		} else if (s.equals("Show Max Cards")) {
			out = "" + statsFilter.getOptions().getMaxCards();

		} else if (s.equals("Range of Cards Main")) {
			// A disabled range shows "All". Otherwise from 10, to 50 with apply-after shows "10 -
			// 50 *". This format uses the default locale.
			if (!statsFilter.getOptions().isRangeOfCards()) out = "All";
			else out = String.format("%d - %d%s", statsFilter.getOptions().getRangeFrom(),
					statsFilter.getOptions().getRangeTo(),
					statsFilter.getOptions().isRangeApplyAfter()?" *":"");
		} else if (s.equals("Range of Cards")) {
			out =  (statsFilter.getOptions().isRangeOfCards()?"YES":"NO");
		} else if (s.equals("Range Apply After")) {
			out =  (statsFilter.getOptions().isRangeApplyAfter()?"YES":"NO");
		} else if (s.equals("Range From Card")) {
			out = "" + statsFilter.getOptions().getRangeFrom();
		} else if (s.equals("Range To Card")) {
			out = "" + statsFilter.getOptions().getRangeTo();

		} else if (s.equals("Other Streak Interval")) {
			out = statsFilter.getOptions().getOtherStreakInterval();
		} else if (s.equals("Other Statistics Set")) {
			// Stored zero-based and shown one-based, so 0 displays "1".
			out = "" + (statsFilter.getOptions().getDepth()+1);
		} else if (s.equals("Show Excluded Old")) {
			// Same codes as "Show Excluded", with different wording: 1 is "Yes", 2 is "Excluded
			// Only", and anything else is "No".
			if (statsFilter.getCardCount2()==1) out = "Yes";
			else if (statsFilter.getCardCount2()==2) out = "Excluded Only";
			else out = "No";
		} else if (s.equals("Show Flagged Only")) {
			out =  (statsFilter.getTotalCards()==1?"YES":"NO");

		} else if (s.equals("Category And / Or")) {
			// A frozen filter combines categories with Or; otherwise with And.
			out =  (statsFilter.isFrozen()?"Or":"And");

		} else if (s.startsWith("Select Cat to Study ")) {

			// The key's last digit becomes a zero-based index, so "Select Cat to Study 3" asks for
			// category 2.
			int n = settings.parseIntSafe(s.substring(s.length() - 1)) - 1;
			out = cardStoreA.buildCategoryLabel(n, statsFilter);

		} else if (s.startsWith("Select Cat Toggle")) {

			// A Category target takes priority; only without one is the flag index parsed from the
			// key's last digit.
			Category cat = (Category) p.getTag();
			if (cat!=null) {
				out = cat.isExpanded()?"NO":"YES"; // inverted

			} else {
				int n = settings.parseIntSafe(s.substring(s.length() - 1)) - 1;
				out =  (statsFilter.hasFlag(n)?"NO":"YES");
			}
		} else if (s.startsWith("Cat X And / Or")) {

			// A set flag shows "And" and a clear one shows "Or", the reverse of the toggle branch
			// above.
			int n = settings.parseIntSafe(s.substring(s.length() - 1)) - 1;
			out =  (statsFilter.isFlagSet(n)?"And":"Or");

		} else if (s.equals("Show Streak GT")) {
			out =  (statsFilter.getOptions().isShowStreakGreaterThan()?"YES":"NO");
		} else if (s.equals("Show Interval GT")) {
			out = (statsFilter.getOptions().isShowIntervalGreaterThan()?"YES":"NO");
		} else if (s.equals("Show Review Count LT")) {
			out =  (statsFilter.getOptions().isShowReviewCountLessThan()?"YES":"NO");
		} else if (s.equals("Other Streak GT")) {
			out =  (statsFilter.getOptions().isOtherStreakGreaterThan()?"YES":"NO");
		} else if (s.equals("Other Interval GT")) {
			out =  (statsFilter.getOptions().isOtherIntervalGreaterThan()?"YES":"NO");

		} else if (s.equals("Show Known")) {
			// The card count of currentDeck2 doubles as a code: 1 is all cards, 2 is known cards,
			// anything else is unknown cards.
			int show = currentDeck2.getCardCount2();
			if (show==1) out = "All Cards";
			else if(show==2) out = "Known Cards";
			else out = "Unknown Cards";

		} else if (s.equals("Auto Shut-Off")) {
			// 0 shows "Disabled"; otherwise the stored number is printed followed by "minutes",
			// e.g. 15 shows "15 minutes".
			if (getDeckDatabase().getAutoFlipSeconds()==0) out = "Disabled";
			else out = String.format(Locale.US, "%d minutes", getDeckDatabase().getAutoFlipSeconds());

		} else if (s.equals("Slide Show Repeat")) {
			out = (getDeckDatabase().getSyncEnabled()?"YES":"NO");
		} else if (s.equals("Show Side First")) {
			// 0=Side 1, 1=Side 2, 2=Random, 3=Alternate
			int show = currentDeck2.getOptions().getShowSideFirst();
			if (show==1) out = "Side 2";
			else if (show==2) out = "Random";
			else if (show==3) out = "Alternate";
			else out = "Side 1";

		} else if (s.equals("Font Size 1")) {
			// Builds a bare item with null fields and returns describeOption's text directly,
			// passing null for both decks.
			return describeOption(new OptionItem("Font Size 1",null,null,null,null,null), null, null);

		} else if (s.equals("Repeat Missed")) {
			// describeOption's text is reduced to YES only when it is exactly "Yes"; the next item
			// does the same with "On".
			out =  (describeOption(p, currentDeck2, activeDeck).equals("Yes")?"YES":"NO");
		} else if (s.equals("MC Play Answer")) {
			out =  (describeOption(p, currentDeck2, activeDeck).equals("On")?"YES":"NO");

		} else if (s.equals("Deck Name")) {
			out = currentDeck2.getDisplayName();
		} else if (s.equals("Deck Code")) {
			out = currentDeck2.getLabel2();
		} else if (s.equals("Combo Type 2")) {
			out = currentDeck2.isSynced()?"YES":"NO";
		} else if (s.equals("Combo Edit Source Deck")) {
			// A synced deck is checked against getRelatedCards(), any other against getChildDecks().
			// Either way the answer is whether that list contains the target deck.
			out = (currentDeck2.isSynced()? currentDeck2.getRelatedCards(): currentDeck2.getChildDecks()).contains((Deck)p.getTag())?"YES":"NO";
		} else if (s.equals("Folder Edit Source Deck")) {
			// YES when the target deck's priority equals currentDeck2's due count.
			out =  (((Deck)p.getTag()).getPriority2()==currentDeck2.getDeckId()?"YES":"NO");

		} else if (s.startsWith("Clear Progress")) {
			// A parsed digit of 0 or less would give a negative index, so it is raised to 0 and
			// slot 0 is read.
			int n = settings.parseIntSafe(s.substring(s.length() - 1)) - 1;
			if (n<0) n=0;
			out =  (clearProgress[n]?"YES":"NO");
		} else if (s.startsWith("Clear Exclude Status")) {
			int n = settings.parseIntSafe(s.substring(s.length() - 1)) - 1;
			if (n<0) n=0;
			out =  (clearExcludeFlags[n]?"YES":"NO");
		} else if (s.equals("Clear Flag")) {
			out =  (clearFlag?"YES":"NO");

		} else if (s.equals("Media Dir")) {
			out = currentDeck2.getName();

		} else if (s.equals("Media Deck")) {
			// Index 0 stands for no media deck and is tested before any lookup. Showing this item
			// can also change currentDeck2, as below.
			if (currentDeck2.getIndex() == 0) out = "None";
			else {
				Deck n = Deck.findByOrd(decks, currentDeck2.getIndex(), true);
				if (n != null) out = n.getDisplayName();
				else {
					out = "None";
					// the media deck no longer exists: reset the reference
					currentDeck2.setParentId(0);
				}
			}

		} else if (s.equals("TTS Redownload Sounds")) {
			out =  (redownloadTtsSounds?"YES":"NO");

		} else if (s.equals("No Parse Html")) {
			out =  (currentDeck2.getOptions().getNoParseHtml()?"YES":"NO");

		} else if (s.equals("MathJax")) {
			out =  (currentDeck2.getOptions().getMathJax()?"YES":"NO");

		} else if (s.equals("SLTop Show")) {
			out =  (((Deck)p.getTag()).getKind() != 0?"YES":"NO");

		} else if (s.equals("Description")) {
			out = currentDeck2.getDeckDescription();
		} else if (s.equals("Notes")) {
			out = currentDeck2.getDeckNote();
		} else if (s.equals("Author")) {
			out = currentDeck2.getDescription2();
		} else if (s.equals("Quiz Card Count")) {
			out = "" + currentDeck2.getOptions().getQuizCardCount();
		} else if (s.equals("Quiz Time Limit")) {
			out = "" + currentDeck2.getOptions().getQuizTimeLimit();
		} else if (s.equals("Quiz Decks to Include")) {
			// Exactly one deck uses the singular text. Any other size, including 0, fills the
			// translated "%d Decks" format.
			if (currentDeck2.getChildDecks().size()==1) out = settings.translate("1 Deck");
			else out = String.format(settings.translate("%d Decks"), currentDeck2.getChildDecks().size());

		} else if (s.equals("Quiz Pause")) {
			out =  (currentDeck2.getOptions().isQuizHidePause()?"Off":"On");  // inverted
		} else if (s.equals("Quiz Feedback")) {
			out =  (currentDeck2.getOptions().isQuizHideFeedback()?"Off":"On");  // inverted
		} else if (s.equals("Feedback Comment")) {
			// Returned as stored, so the displayed value can be null.
			out = feedbackComment;
		} else if (s.equals("Feedback Info")) {
			out = buildExportText(cacheEntry, true);
		} else if (s.equals("Morgan User ID")) {
			// Null identifiers are turned into a non-null string by the helper before display.
			out = settings.nonNullString(partnerUserId);
		} else if (s.equals("Morgan User Name")) {
			out = settings.nonNullString(partnerUserName);
		} else if (s.equals("Choose the direction:")) {
			// Only 1 selects "Language Mode 1"; 0, 2, 3 and any other value give "Language Mode
			// 0".
			out = currentDeck2.getOptions().getShowSideFirst()==1?"Language Mode 1":"Language Mode 0";
		} else if (s.equals("Choose the study mode:")) {
			// Defaults to mode 0. The checks run in order 1, 2, 3, and the first true flag wins.
			out = "Study Mode 0";
			if (currentDeck2.getOptions().isStudyMode1()) out="Study Mode 1";
			else if (currentDeck2.getOptions().isStudyMode2()) out = "Study Mode 2";
			else if (currentDeck2.getOptions().isStudyMode3()) out = "Study Mode 3";
		} else if (s.equals("About")) {
			out = null;
		} else if (s.startsWith("Text Color ")) {

			// The last digit is one-based here, so "Text Color 2" reads color index 1. A missing
			// color is shown as the fixed text "0 0 0 0".
			int n = settings.parseIntSafe(s.substring(s.length() - 1));
			Color2 color = d.getOptions().getTextColorAt(n - 1);
			if (color == null) out = "0 0 0 0";
			else out = color.toCssString();
		} else if (s.equals("All Text Color")) {
			// Always reads the first side's color.
			Color2 color = d.getOptions().getTextColorAt(0);
			if (color == null) out = "0 0 0 0";
			else out = color.toCssString();
		} else if (s.equals("Pen Color")) {
			out = appSettings.resolveBackgroundColor().toCssString();

		} else if (s.equals("Color Characters")) {
			out =  (appSettings.getAllowEdit()?"YES":"NO");
		} else if (s.equals("Color Pinyin")) {
			out =  (appSettings.getShowAllWords()?"YES":"NO");
		} else if (s.equals("Tocfl Trad Simp")) {
			if (appSettings.getTradSimpMode() == 0) out = "Simplified";
			else if (appSettings.getTradSimpMode() == 1) out = "Traditional";
			else if (appSettings.getTradSimpMode() == 2) out = "Simplified + Trad.";
			else out = "Trad. + Simplified";
		} else if (s.equals("Tocfl Location Exam")) {
			if (appSettings.getReverseCards()) out = "Taiwan / TOCFL";
			else out = "China / HSK";

		} else if (s.startsWith("Tone Color ")) {

			// Unlike "Text Color", the digit is passed to getPaletteColor without subtracting one.
			int i = settings.parseIntSafe(s.substring(s.length() - 1));
			out = appSettings.getPaletteColor(i).toCssString();

		} else {
			// Any key not matched above is reported through crashWithMessage; if that returns, the
			// method yields null.
			settings.crashWithMessage("Unknown item name in screenGetValue: "+s);
			out = null;
		}

		return out;

	}

	/**
	 * Returns the decks field itself, so callers share and can modify the same list.
	 */
	public ArrayList getItems() {
		return decks;
	}

	/*
	 * Handles taps on the app's option menus. handleMenuItem compares the tapped item's key with fixed
	 * strings, then opens another screen, shows an alert, changes the current deck or its cards, or
	 * starts an outside intent. Most screen changes take two steps: settings.setExtraArgs stores the
	 * arguments, then settings.openActivity starts the target class. ScreenActivity usually gets an
	 * OptionGroup from the shared screens map, which is often rebuilt in place first. Fields such as
	 * currentDeck2, activeDeck, cardStoreA, statsFilter, pushBackDays and the clear arrays carry state
	 * between taps, so some keys rely on an earlier key having set them.
	 */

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
            // The new deck becomes the main deck, then control returns to decksScreen: it is
            // marked current and paused, and this activity finishes, so the list shows the new
            // entry.
            final Deck d = createDeck(currentDeck2.getDisplayName(), currentDeck);
            setMainDeck(d);
            pageIndex = 1;
            settings.setCurrentActivity(decksScreen);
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
            Deck d = createDeck(currentDeck2.getDisplayName(), currentDeck2.isSynced(), currentDeck);
            setMainDeck(d);
            pageIndex = 2;
            settings.setCurrentActivity(decksScreen);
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
            settings.setCurrentActivity(decksScreen);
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
                    newDecks.addAll(currentDeck2.getChildDecks());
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
                            card.setReviewCountAt(0, i);
                            card.setCorrectAt(0, i);
                            card.setLastReviewAt(0.0, i);
                            card.setScheduleCountAt(0, i);
                            card.setLapseCount(0, i);
                            card.setRating(0, i);
                            card.setStageAt(0, i);
                            card.setEaseAt(0.0, i);
                            card.setRankAt(0, i);
                            changed = true;
                        }
                    }
                    if (clearFlag) {
                        card.setSuspended(false);
                        changed = true;
                    }
                }
                // Deck-level stats are reset only for the indices whose progress was cleared,
                // keeping them in step with the per-card counters.
                for (int i2 = 0; i2 < 4; i2++) {
                    if (clearProgress[i2]) {
                        d.getStats().clearSlot(i2);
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
            optionGroup5.findItem("Push Back Due Menu").setDisabled(currentDeck2.getOptions().getMode() != 3);
            settings.setExtraArgs(optionGroup5, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Push Back Due Menu")) {
            OptionGroup optionGroup6 = (OptionGroup) screens.get("Push Back Due Dates");
            // Section 2 of the shared screen is emptied and refilled on every visit, so the deck
            // rows match the current list of mode-3 decks.
            optionGroup6.setSection(2);
            for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, true)) {
                if ((deck.getOptions().getMode() == 3)) {
                    // Only the current deck gets setNeedsSync(true); every other mode-3 deck is
                    // set to false here.
                    deck.setHidden(deck == currentDeck2);
                    String deckName = deck.getDisplayName();
                    // Each row is a Bool toggle tagged with its deck.
                    optionGroup6.b(2, "Push Back Deck", deckName, "Bool", null, 0, null, null, null, false, 0, deck);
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
                if ((deck.getOptions().getMode() == 3) && deck.isFlagged()) {
                    deck.resetStudyState();
                    deck.refreshStudyList();
                    for (Deck deck2 : (ArrayList<Deck>) deck.getStudyList()) {
                        deck.refreshCards(deck2, true);
                        int order = deck2.getOptions().thresholdFor(deck);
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
                deck.prepareStatsReset();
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
            if (currentDeck2.getOptions().getMode() == 2) {
                prefix = "Goal";
            }
            else {
                prefix = "Spaced Repetition";
            }
            OptionGroup optionGroup7 = (OptionGroup) screens.get(prefix + " - Deck");
            // For isTocfl builds in order mode 3, the spaced repetition options are filled before
            // the screen opens.
            if (isTocfl && (currentDeck2.getOptions().getMode() == 3)) {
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
            loadFontList(activity);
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
            optionGroup5.setSection(0);
            // Sides 0 to 4 are scanned, and only sides with a sound path get a row; the id is
            // 1-based, so side index 1 gives "Play Count 2".
            for (int i = 0; i < 5; i++) {
                String file = this.currentDeck2.getSoundPath(i);
                if (file != null) {
                    String id = "Play Count " + (i + 1);
                    optionGroup5.b(0, id, file, "Value 1", "Edit Current Deck", 5,
                            "Play sound X times\nValid values: 1 to 100.  Default = 1" + " || " + "Play Count Footer",
                            null, null, false, 0, null);
                }
            }
            settings.setExtraArgs(optionGroup5, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Play Delay - All Sides")) {
            OptionGroup optionGroup6 = (OptionGroup) screens.get("Play Delay - All Sides");
            optionGroup6.setSection(0);
            // Same per-side rebuild as the play-count screen, with ids "Play Delay N".
            for (int i = 0; i < 5; i++) {
                String file = this.currentDeck2.getSoundPath(i);
                if (file != null) {
                    String id = "Play Delay " + (i + 1);
                    optionGroup6.b(0, id, file, "Value 1", "Edit Current Deck", 5,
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
            optionGroup7.setSection(0);
            // Same per-side rebuild again, with ids "Volume N".
            for (int i = 0; i < 5; i++) {
                String file = this.currentDeck2.getSoundPath(i);
                if (file != null) {
                    String id = "Volume " + (i + 1);
                    optionGroup7.b(0, id, file, "Value 1", "Edit Current Deck", 5,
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
            String str = this.getDeckMode(OptionItem.fromKey("Card Theme"));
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
            getSyncHelper().showSetupScreen(activity);
        }
        else if (optionHandler.equals("Sync Now")) {
            // Sync must be enabled in the deck database; the callback hands the finished sync to
            // onSyncFinished.
            if (getDeckDatabase().isSyncMasterOn() == false) {
                settings.showAlert(null, "Sync is not active.", 1, null);
                return;
            }
            Callback syncDone = new Callback() {
                @Override
                public void onResult(Object arg1, Object arg2) {
                    AppSettings.this.onSyncFinished();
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
            optionGroup15.setSection(2);
            // Only decks in order mode 3 get a notification toggle, and each row is tagged with
            // its deck.
            for (Deck d : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, true)) {
                if ((d.getOptions().getMode() == 3)) {
                    String deckName = d.getDisplayName();
                    optionGroup15.b(2, "Notify Deck On/Off", deckName, "Bool", null, 0, null, null, null, false, 0, d);
                }
            }
            MenuSection m = (MenuSection) optionGroup15.getItems().get(2);
            // With no mode-3 decks the header is empty and the footer explains why; otherwise the
            // header is shown and the footer removed.
            m.setTitle(m.getItems().size() == 0 ? "" : "Decks to include");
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
            if ((this.cardStoreA.getOptions() != null) ? this.cardStoreA.getOptions().isKnownMode() : false) {
                optionGroup23 = (OptionGroup) screens.get("Cards to Study Known");
            }
            else {
                this.cardStoreA.setCategoryExclusions(this.statsFilter);
                optionGroup23 = (OptionGroup) screens.get("Cards to Study Main");
                optionGroup23.setTitle(this.statsFilter.getDisplayName());

                OptionItem recentOpt = ((MenuSection) optionGroup23.getItems().get(0))
                        .getItem("Other Streak Interval");
                if (recentOpt != null) {
                    // "Other Streak Interval" is shown only when statsFilter has type 7.
                    recentOpt.setHidden((this.statsFilter.getType() != 7));
                }
                ((MenuSection) optionGroup23.getItems().get(1)).setCollapsed(true);
                ((MenuSection) optionGroup23.getItems().get(2)).setCollapsed(true);

                // Sections 1 and 2 start collapsed. A level above 0 expands section 1 and shows
                // its first level rows out of four; for example, level 2 shows rows 0 and 1 and
                // also expands section 2. altGoalMode forces level 0.
                int level = this.cardStoreA.getCategoryLevel();
                if (altGoalMode) {
                    level = 0;
                }
                if (level > 0) {
                    ((MenuSection) optionGroup23.getItems().get(1)).setCollapsed(false);
                    for (int i = 0; i < 4; i++) {
                        ((OptionItem) ((MenuSection) optionGroup23.getItems().get(1)).getItems().get(i)).setHidden(i >= level);
                    }
                    if (level > 1) {
                        ((MenuSection) optionGroup23.getItems().get(2)).setCollapsed(false);
                    }
                }

                // In clientMode, the streak, review-count and max-cards rows are visible only when
                // the current deck is type 3.
                if (clientMode) {
                    boolean visFlag = (currentDeck2.getType() != 3);
                    MenuSection sec = (MenuSection) optionGroup23.getItems().get(0);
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
            OptionGroup optionGroup24 = (OptionGroup) this.screens.get(statsFilter.getOptions().isRangeOfCards()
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
            while (optionGroup25.getItems().size() > 0) {
                optionGroup25.getItems().remove(0);
            }
            // Type 3 decks get one titled section per member deck; others get one untitled section
            // at index 0. Each toggle is tagged with its Category.
            if (this.cardStoreA.getType() == 3) {
                for (Deck d : (ArrayList<Deck>) this.cardStoreA.getChildDecks()) {
                    optionGroup25.d(d.getDisplayName(), null);
                    for (Category cat : (ArrayList<Category>) d.getCardsOfLevel(catMenu)) {
                        optionGroup25.b(optionGroup25.getItems().size() - 1, "Select Cat Toggle " + catNum,
                                cat.getName(), "Bool", null, 0, null, null, null, false, 0, cat);
                    }
                }
            }
            else {
                optionGroup25.d(null, null);
                for (Category cat : (ArrayList<Category>) this.cardStoreA.getCardsOfLevel(catMenu)) {
                    optionGroup25.b(0, "Select Cat Toggle " + catNum, cat.getName(), "Bool", null, 0, null, null, null,
                            false, 0, cat);
                }
            }
            // An extra section is added only when needed: an "Unassigned" toggle with a null tag
            // when due cards exist at this level, and an And/Or list when cards of this level
            // exist.
            boolean shownFlag = this.cardStoreA.hasDueCards(catMenu);
            boolean andOrFlag = this.cardStoreA.hasCardsOfLevel(catMenu);
            if (shownFlag || andOrFlag) {
                optionGroup25.d("", null);
                if (shownFlag) {
                    optionGroup25.b(optionGroup25.getItems().size() - 1, "Select Cat Toggle " + catNum, "Unassigned",
                            "Bool", null, 0, null, null, null, false, 0, null);
                }
                if (andOrFlag) {
                    optionGroup25.c(optionGroup25.getItems().size() - 1, "Cat X And / Or " + catNum, "And / Or", "Value 1",
                            "List", settings.translate("Default") + ": " + settings.translate("Or"), null);
                }
            }
            // A closing section is always added; it carries the double-tap footer only when
            // singleCategoryMode is off.
            optionGroup25.d(null, !singleCategoryMode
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
            optionGroup26.setSection(0);
            if (currentDeck2.getOptions().getMode() == 2) {
                optionGroup26.a(0, "Card Order Options", "Short Term Goal Settings", "Button L w Arrow", null);
            }
            else if (currentDeck2.getOptions().getMode() == 3) {
                optionGroup26.a(0, "Card Order Options", "Spaced Repetition Settings", "Button L w Arrow", null);
            }
            optionGroup26.a(0, "Cards to Study", null, "Button L w Arrow", null);
            optionGroup26.setTitle(this.activeDeck.getDisplayName());
            settings.setExtraArgs(optionGroup26, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("ComboType2 Options")) {
            this.activeDeck = (Deck) menuItem.getTag();
            OptionGroup optionGroup29;
            optionGroup29 = (OptionGroup) screens.get("Deck Options - ComboType2");
            optionGroup29.setSection(0);
            if (currentDeck2.getOptions().getMode() == 2) {
                optionGroup29.a(0, "Card Order Options", "Short Term Goal Settings", "Button L w Arrow", null);
            }
            else if (currentDeck2.getOptions().getMode() == 3) {
                optionGroup29.a(0, "Card Order Options", "Spaced Repetition Settings", "Button L w Arrow", null);
            }
            // Mode 3 uses the "SR Repeat Missed" key; every other mode uses "Repeat Missed".
            if (currentDeck2.getOptions().getMode() != 3) {
                optionGroup29.c(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
            }
            else {
                optionGroup29.c(0, "SR Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
            }
            // A "Stat Direction" OptionItem is passed as the last argument of the "Show Side
            // First" row.
            optionGroup29.b(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First",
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
            optionGroup30.setSection(0);
            ArrayList<Deck> decks = Deck.flattenForReview(this.decks, true, false, false, 0, false);
            // Unless both clientMode and premiumPaid are set, the list shows every deck that is
            // not open, or every deck once premium is paid.
            if (getInstance().clientMode == false || getInstance().premiumPaid == false) {
                for (Deck deck : decks) {
                    if (!deck.isOpen() || getInstance().premiumPaid) {
                        String string = deck.getDisplayName();
                        optionGroup30.b(0, "Combo Edit Source Deck", string, "Bool", null, 0, null, null, null, false, 0,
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
                        optionGroup30.b(0, "Combo Edit Source Deck", s2, "Bool", null, 0, null, null, null, false, 0,
                                d);
                    }
                }
                // folderOrd holds the last folder's getDeckId, so a folder button is added only
                // when that value changes. Grouped decks must therefore be next to their folder
                // mates; for example, folders with values 5, 5, 7 give button, deck, deck, button,
                // deck.
                int folderOrd = 0;
                for (Deck d : decks) {
                    if (d.getPriority2() != 0) {
                        // The folder is found by its ord among getItems(), and the result is used
                        // without a null check.
                        Deck folder = Deck.findByOrd(getInstance().getItems(), d.getPriority2(), false);
                        if (folder.getDeckId() != folderOrd) {
                            optionGroup30.b(0, "Combo Edit Folder Toggle", folder.getDisplayName(), "Button", null, 0,
                                    null, null, null, false, 0, folder);
                        }
                        folderOrd = folder.getDeckId();
                        String s2 = d.getDisplayName();
                        optionGroup30.b(0, "Combo Edit Source Deck", s2, "Bool", null, 0, null, null, null, false, 0, d);
                    }
                }
            }
            settings.setExtraArgs(optionGroup30, colorSettings);
            settings.openActivity(activity, ScreenActivity.class);
        }
        else if (optionHandler.equals("Quiz Exit")) {
            // The quiz is ended and quizExited is recorded before hostActivity closes.
            this.currentDeck2.resetStudyState();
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
            startUserLogin(activity);
        }
        else if (optionHandler.equals("Morgan Logout")) {
            logOutPartner(activity);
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
            Deck topCard = (Deck) topDeck.getChildDecks().get(0);
            ArrayList decks = null;
            // For a synced deck, membership is checked against getRelatedCards; otherwise against
            // getChildDecks.
            decks = (ArrayList) (currentDeck2.isSynced() ? currentDeck2.getRelatedCards() : currentDeck2.getChildDecks());
            boolean flag = decks.contains(topCard);
            for (Deck item : (ArrayList<Deck>) topDeck.getChildDecks()) {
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

	/*
	 * Turns a choice made in an option screen into stored deck options. applyOption matches the option
	 * item's name against a fixed list of labels and parses the selected text into an int, float,
	 * boolean or string. It writes the value through a DeckOptions setter, either to every collected
	 * deck or to one fallback deck. It also writes the value to the global options held by the deck
	 * database when all decks are targeted or no deck is in scope. A few options have side effects:
	 * card order renames items in three cached option screens, "Cards Become New" resets card answers,
	 * and the starred maximum interval caps the intervals already stored on cards.
	 */

	
	/**
	 * Applies one selected value to the decks in scope. barDeck and popupDeck are reduced by
	 * DeckOptions.chooseFallback to a single target deck, which may be null; allDecks, possibly
	 * forced on by the mode flags, instead sends the value to every deck collected from decks.
	 * Each branch follows one pattern: parse selected, write the value to each collected deck or
	 * to the fallback deck, then mirror it into the global options when allDecks is true or there
	 * is no fallback deck. An option name that matches no branch is ignored.
	 */
	public void applyOption(OptionItem item, String selected, Deck barDeck, Deck popupDeck, boolean allDecks) {
		// Computed first because the Intro/Readme test below needs it. A null result means no deck
		// is in scope, so unless allDecks is set, writes later go to the global options only.
		Deck fallbackDeck = DeckOptions.chooseFallback(barDeck, popupDeck, item.getKey());
		// Stays null unless allDecks ends up true. Every branch reads it only under allDecks, so
		// the loops never see a null list.
		ArrayList decks2 = null;
		// Set only for "Card Theme" under one of the mode flags, and forwarded as the last
		// argument of Deck.collectDecks.
		boolean checkIfType2 = false;  
		String optionName = item.getKey();
		if (altGoalMode || applyToAllDecks) {
			// A deck with no special type counts as ordinary. With a null fallback deck, allDecks
			// keeps the caller's value even in these modes.
			if (fallbackDeck != null 
					&& (fallbackDeck.getName()==null || (!fallbackDeck.getName().equals("Intro") && !fallbackDeck.getName().equals("Readme")))) {
				allDecks = true; // every deck except Intro and Readme applies to all decks
			}   
			if (optionName.equals("Card Theme")) {
				checkIfType2 = true;
			}
		}
		// per-category options on a deck that isn't a category go to each of its categories
		if ((popupDeck == null || popupDeck == barDeck) && !allDecks
				&& barDeck != null && !barDeck.isCategory()) {
			if (DeckOptions.isPerCategoryOption(optionName)) {
				ArrayList categories = barDeck.getMergedList();
				// Each recursive call passes the category as popupDeck and false for allDecks.
				// Inside that call the guard above fails whenever the category differs from
				// barDeck, which stops the recursion after one level. The mode flags are
				// re-checked in every call and can still widen it to all decks. After the loop
				// this call carries on and also applies the value to its own fallback deck.
				for (int i = 0; i < categories.size(); i++) {
					Deck cat = (Deck) categories.get(i);
					applyOption(item, selected, barDeck, cat, false);
				}				
			}
		} 
		if (allDecks) {
			// The int argument is 1 only for options DeckOptions classifies as per-category, and 0
			// for all others. The three boolean flags before it are the same for every option.
			decks2 = Deck.flattenForReview(decks, true, false, true, DeckOptions.isPerCategoryOption(item.getKey()) ? 1 : 0, checkIfType2);
		} 
		// The chain is tested top to bottom and at most one branch runs. Options that carry a side
		// digit at the end of their name are matched with startsWith on their prefix rather than
		// equals.
		if (optionName.equals("Card Order")) {
			// Maps the label to an order code: "Random" gives 1, either spelling of the Leitner
			// label gives 2, "Spaced Repetition" gives 3, and any other label leaves 0.
			int type = 0;
			if (selected.equals("Random")) {
				type = 1;
			} else if (selected.equals("Short Term Goal / Leitner") || selected.equals("Short-Term Goal / Leitner")) {
				type = 2; 
			} else if (selected.equals("Spaced Repetition")) {
				type = 3; 
			}
			// This is the write pattern shared by every branch. Under allDecks each collected deck
			// gets the value. Otherwise only the fallback deck does, and a null fallback deck is
			// skipped without error.
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCardOrder(type);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCardOrder(type);
				}	
			}
			// The global options receive the value only when it went to all decks or when no deck
			// was in scope, so a change aimed at one specific deck never alters the global
			// default. For example, allDecks false with a fallback deck writes that deck only, and
			// allDecks false with no deck writes the global options only.
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setCardOrder(type);
    		}
			// Relabelling runs after the writes above, so currentDeck2's order already reflects
			// this change when it is the fallback deck or one of the collected decks. The item is
			// renamed in all three cached screens. Because the branch a later applyOption call
			// takes depends on item.getKey(), the new label also decides whether that item is
			// handled as "Repeat Missed" or "SR Repeat Missed".
			if (allDecks || fallbackDeck == currentDeck2) {
					OptionGroup deckOptsAdv = (OptionGroup)screens.get("Deck Options - Adv");
					OptionGroup deckOptsBasicid = (OptionGroup)screens.get("Deck Options - Basic");
					OptionGroup deckOptsSubLayout = (OptionGroup)screens.get("Deck Options - SubLayout");
					// Order 3 is the code "Spaced Repetition" maps to above. Only the Adv screen
					// is probed; the Basic and SubLayout screens must hold the same item, because
					// their lookups are not null-checked.
					if (currentDeck2.getOptions().getMode() != 3) {
						if (deckOptsAdv.findItem("SR Repeat Missed") != null) {
							deckOptsAdv.findItem("SR Repeat Missed").setName("Repeat Missed");
							deckOptsBasicid.findItem("SR Repeat Missed").setName("Repeat Missed");
							deckOptsSubLayout.findItem("SR Repeat Missed").setName("Repeat Missed");
						}
					}
					if (currentDeck2.getOptions().getMode() == 3) {
						if (deckOptsAdv.findItem("Repeat Missed") != null) {
							deckOptsAdv.findItem("Repeat Missed").setName("SR Repeat Missed");
							deckOptsBasicid.findItem("Repeat Missed").setName("SR Repeat Missed");
							deckOptsSubLayout.findItem("Repeat Missed").setName("SR Repeat Missed");
						}
					}
			}
		} else if (optionName.equals("Repeat Missed")) {
			// Only the exact text "Yes" enables it; any other selection stores false.
			boolean enabled = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setRepeatMissed(enabled);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setRepeatMissed(enabled);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setRepeatMissed(enabled);
    		}
		} else if (optionName.equals("Show Side First")) {
			// "Side 1" gives 0, "Side 2" 1, "Random" 2 and "Alternate" 3. An unknown label also
			// falls back to 0, the same as "Side 1".
			int show = 0;
			if (selected.equals("Side 1")) {
				show = 0;
			} else if (selected.equals("Side 2")) {
				show = 1;
			} else if (selected.equals("Random")) {
				show = 2; 
			} else if (selected.equals("Alternate")) {
				show = 3; 
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setShowSideFirst(show);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setShowSideFirst(show);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setShowSideFirst(show);
    		}
		} else if (optionName.equals("Stat Direction")) {
			// The selection is 1-based and the stored direction 0-based, so "2" becomes 1.
			int right = settings.parseIntSafe(selected);
			right--;
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setStatDirection(right);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setStatDirection(right);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setStatDirection(right);
    		}			
		} else if (optionName.equals("Multiple Choice")) {
			boolean mcOn = selected.equals("On");
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMultipleChoice(mcOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMultipleChoice(mcOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMultipleChoice(mcOn);
    		}
		} else if (optionName.equals("Max Options")) {
			int max = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxOptions(max);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxOptions(max);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMaxOptions(max);
    		}
		} else if (optionName.equals("Limit Options to Category")) {
			// "Off" stores 0; any other text is parsed as the limit, so "2" stores 2.
			int limited = 0; // off
			if (!selected.equals("Off")) {
				limited = settings.parseIntSafe(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setLimitOptionsToCategory(limited);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setLimitOptionsToCategory(limited);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setLimitOptionsToCategory(limited);
    		}
		} else if (optionName.equals("Next Card After Wrong")) {
			boolean forcedAnswer = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setNextCardAfterWrong(forcedAnswer);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setNextCardAfterWrong(forcedAnswer);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setNextCardAfterWrong(forcedAnswer);
    		}			
		} else if (optionName.equals("Ignore Custom Choices")) {
			boolean useExternalChoices = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setIgnoreCustomChoices(useExternalChoices);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setIgnoreCustomChoices(useExternalChoices);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setIgnoreCustomChoices(useExternalChoices);
    		}
		} else if (optionName.equals("Custom in Order")) {
			boolean customInOrder = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCustomInOrder(customInOrder);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCustomInOrder(customInOrder);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setCustomInOrder(customInOrder);
    		}						
		} else if (optionName.equals("MC Show Detail After")) {
			// "Wrong" gives 1, "Correct/Wrong" 2 and "Correct" 3; any other label stays 0.
			int showDetail= 0;
			if (selected.equals("Correct/Wrong")) {
				showDetail = 2;
			} else if (selected.equals("Correct")) {
				showDetail= 3;
			} else if (selected.equals("Wrong")) {
				showDetail= 1;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMcShowDetailAfter(showDetail);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMcShowDetailAfter(showDetail);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMcShowDetailAfter(showDetail);
    		}
		} else if (optionName.equals("MC Question Height")) {
			// "Default" stores 0. A leading plus sign is removed before parsing, so "+20" stores
			// 20; other text, such as a negative value, goes to parseInt unchanged.
			int incr = 0;
			if (selected.equals("Default")) {
				incr = 0;
			} else {
				if (selected.startsWith("+")) {
					selected = selected.substring("+".length());
				}
				incr = settings.parseIntSafe(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMcQuestionHeight(incr);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMcQuestionHeight(incr);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMcQuestionHeight(incr);
    		}
		} else if (optionName.equals("MC Play Answer")) {
			// The arrow labels name a side order: "1 → 2" gives 1, "2 → 1" gives 2, plain "On"
			// gives 3, and anything else 0.
			int shouldPlay = 0;
			if (selected.equals("1 \u2192 2")) {
				shouldPlay = 1;
			} else if (selected.equals("2 \u2192 1")) {
				shouldPlay = 2;
			} else if (selected.equals("On")) {
				shouldPlay = 3;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMcPlayAnswer(shouldPlay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMcPlayAnswer(shouldPlay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMcPlayAnswer(shouldPlay);
    		}
		} else if (optionName.equals("Spelling")) {
			boolean spellingOn = selected.equals("On");
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpelling(spellingOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpelling(spellingOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpelling(spellingOn);
    		}
		} else if (optionName.equals("Spell Case Sensitive")) {
			boolean caseSensitive = selected.equals("On");
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellCaseSensitive(caseSensitive);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellCaseSensitive(caseSensitive);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellCaseSensitive(caseSensitive);
    		}
		} else if (optionName.equals("Spell Ignore Punctuation")) {
			boolean ignorePunctuation = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellIgnorePunctuation(ignorePunctuation);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellIgnorePunctuation(ignorePunctuation);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellIgnorePunctuation(ignorePunctuation);
    		}
		} else if (optionName.equals("Spell Ignore Diacritics")) {
			boolean expect = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellIgnoreDiacritics(expect);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellIgnoreDiacritics(expect);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellIgnoreDiacritics(expect);
    		}
		} else if (optionName.equals("Spell Show Char Count")) {
			boolean charCount = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellShowCharCount(charCount);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellShowCharCount(charCount);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellShowCharCount(charCount);
    		}
		} else if (optionName.equals("Spell Clear Answer After Wrong")) {
			// The label and the stored flag are opposites. "On" means clear the answer, so
			// keep-answer is stored as false; any other selection stores true.
			boolean reenter = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellKeepAnswerAfterWrong(!reenter);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellKeepAnswerAfterWrong(!reenter);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellKeepAnswerAfterWrong(!reenter);
    		}
		} else if (optionName.equals("Spell Play Answer")) {
			// Stored as an int although only 0 and 1 are produced here: "On" gives 1, everything
			// else 0.
			boolean on = selected.equals("On");
			int shouldPlay = 0;
			if (on) {
				shouldPlay = 1;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellPlayAnswer(shouldPlay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellPlayAnswer(shouldPlay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellPlayAnswer(shouldPlay);
    		}
		} else if (optionName.equals("Spell Show Detail After")) {
			// Uses the same label-to-code mapping as "MC Show Detail After". If the labels change,
			// both branches must be changed together.
			int showDetail= 0;
			if (selected.equals("Correct/Wrong")) {
				showDetail = 2;
			} else if (selected.equals("Correct")) {
				showDetail= 3;
			} else if (selected.equals("Wrong")) {
				showDetail= 1;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellShowDetailAfter(showDetail);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellShowDetailAfter(showDetail);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellShowDetailAfter(showDetail);
    		}
		} else if (optionName.equals("Spell Multiple Correct")) {
			boolean expect = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellMultipleCorrect(expect);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellMultipleCorrect(expect);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellMultipleCorrect(expect);
    		}
		} else if (optionName.equals("Spell Answer Text")) {
			// "Side 1" stores 1, and every other label stores 0.
			boolean side = selected.equals("Side 1");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellAnswerText(side ? 1 : 0);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellAnswerText(side ? 1 : 0);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSpellAnswerText(side ? 1 : 0);
    		}
		} else if (optionName.equals("Alarm")) {
			boolean alarmOn = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarm(alarmOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarm(alarmOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setAlarm(alarmOn);
    		}
		} else if (optionName.equals("Alarm Show Bar")) {
			boolean show = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmShowBar(show);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmShowBar(show);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setAlarmShowBar(show);
    		}
		} else if (optionName.equals("Alarm Vibrate")) {
			boolean vibrate = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmVibrate(vibrate);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmVibrate(vibrate);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setAlarmVibrate(vibrate);
    		}
		} else if (optionName.equals("Alarm Force Wrong")) {
			boolean wrong = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmForceWrong(wrong);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmForceWrong(wrong);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setAlarmForceWrong(wrong);
    		}
		} else if (optionName.equals("Alarm Delay")) {
			// A decimal comma is turned into a point so that a localized "1,5" parses as 1.5. The
			// same normalization comes before every float option below.
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float delay = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmDelay(delay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmDelay(delay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setAlarmDelay(delay);
    		}
		} else if (optionName.equals("Timer Wait for Sound 1")) {
			boolean on = selected.equals("On");	
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerWaitForSound1(on);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerWaitForSound1(on);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTimerWaitForSound1(on);
    		}
		} else if (optionName.equals("Timer Wait for Sound 2")) {
			boolean on = selected.equals("On");	
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerWaitForSound2(on);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerWaitForSound2(on);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTimerWaitForSound2(on);
    		}
		} else if (optionName.equals("Timer Hide Question 1")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerHideQuestion1(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerHideQuestion1(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTimerHideQuestion1(float1);
    		}
		} else if (optionName.equals("Timer Hide Question 2")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerHideQuestion2(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerHideQuestion2(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTimerHideQuestion2(float1);
    		}
		} else if (optionName.equals("Timer MC Hide Answers 1")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerMcHideAnswers1(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerMcHideAnswers1(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTimerMcHideAnswers1(float1);
    		}
		} else if (optionName.equals("Timer MC Hide Answers 2")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerMcHideAnswers2(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerMcHideAnswers2(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTimerMcHideAnswers2(float1);
    		}
		} else if (optionName.equals("Quiz")) {
			boolean quizOn = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuiz(quizOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuiz(quizOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setQuiz(quizOn);
    		}
		} else if (optionName.equals("Quiz Card Count")) {
			int count = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizCardCount(count);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizCardCount(count);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setQuizCardCount(count);
    		}
		} else if (optionName.equals("Quiz Time Limit")) {
			int time = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizTimeLimit(time);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizTimeLimit(time);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setQuizTimeLimit(time);
    		}
		} else if (optionName.equals("Quiz Pause")) {
			// Inverted: the label says whether pause is offered, while the stored flag hides it,
			// so "On" stores false and any other label stores true.
			boolean hidePause = !selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizHidePause(hidePause);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizHidePause(hidePause);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setQuizHidePause(hidePause);
    		}
		} else if (optionName.equals("Quiz Feedback")) {
			// Inverted like Quiz Pause: "On" stores false for hide-feedback, and any other choice
			// stores true.
			boolean showFeedback = !selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizHideFeedback(showFeedback);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizHideFeedback(showFeedback);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setQuizHideFeedback(showFeedback);
    		}
		} else if (optionName.equals("Game Speed")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGameSpeed(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGameSpeed(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setGameSpeed(float1);
    		}
		} else if (optionName.startsWith("Font Size ")) {
			// "Small" gives 1, "Large" 2, "x-Large" 3 and "Giant" 4; any other label stays 0.
			int size = 0;
			if (selected.equals("Small")) {
				size = 1;
			} else if (selected.equals("Large")) {
				size = 2;
			} else if (selected.equals("x-Large")) {
				size = 3;
			} else if (selected.equals("Giant")) {
				size = 4;
			}
			// Only the final character of the option name is parsed as the 1-based side number, so
			// "Font Size 2" writes index 1. Side numbers in these option names must therefore stay
			// single-digit.
			int num = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFontSize(num - 1, size);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setFontSize(num - 1, size);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setFontSize(num - 1, size);
    		}
		} else if (optionName.startsWith("Font Name ")) {
			// "Standard" is stored as null instead of as its label. setFontName takes the name
			// before the side index, the reverse of the argument order of setFontSize.
			String name = selected;
			if (selected.equals("Standard")) {
				name = null;
			}
			int num = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFontName(name, num - 1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setFontName(name, num - 1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setFontName(name, num - 1);
    		}
		} else if (optionName.startsWith("Text Align ")) {
			// "Left" gives 1, "Center" 2 and "Right" 3; any other label stays 0.
			int align = 0;
			if (selected.equals("Left")) {
				align = 1;
			} else if (selected.equals("Center")) {
				align = 2;
			} else if (selected.equals("Right")) {
				align = 3;
			}
			int num = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTextAlign(num - 1, align);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setTextAlign(num - 1, align);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTextAlign(num - 1, align);
    		}
		} else if (optionName.equals("Text Vertical Align")) {	
			// Only "Top" sets top alignment; every other label stores false.
			boolean topAlign = selected.equals("Top");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTextVerticalAlignTop(topAlign);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTextVerticalAlignTop(topAlign);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTextVerticalAlignTop(topAlign);
    		}
			
		} else if (optionName.equals("Target Streak")) {
			int target = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTargetStreak(target);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTargetStreak(target);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTargetStreak(target);
    		}
		} else if (optionName.equals("Reduce Streak")) {
			// "to Zero" stores 15, not 0. Other labels have their "to " prefix removed and the
			// rest parsed, so "to 3" stores 3.
			int reduce = 15;
			if (selected.equals("to Zero")) {
				reduce = 15;
			} else {
				reduce = settings.parseIntSafe(selected.substring("to ".length()));
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setReduceStreak(reduce);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setReduceStreak(reduce);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setReduceStreak(reduce);
    		}
		} else if (optionName.equals("Remove After Reach Goal")) {
			boolean deleteCard = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setRemoveAfterReachGoal(deleteCard);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setRemoveAfterReachGoal(deleteCard);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setRemoveAfterReachGoal(deleteCard);
    		}
		} else if (optionName.equals("Goal Max Cards in Round")) {
			int total = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalMaxCardsInRound(total);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalMaxCardsInRound(total);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setGoalMaxCardsInRound(total);
    		}
		} else if (optionName.equals("Goal Min Cards in Set")) {
			// "All" stores 0; any other label is parsed as the count.
			int split = 0;
			if (selected.equals("All")) {
				split = 0;
			} else {
				split = settings.parseIntSafe(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalMinCardsInSet(split);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalMinCardsInSet(split);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setGoalMinCardsInSet(split);
    		}
		} else if (optionName.equals("Goal New Cards Shown")) {
			// "In Order" stores random as false; any other label stores true.
			boolean orderShown = selected.equals("In Order");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalNewCardsRandom(!orderShown);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalNewCardsRandom(!orderShown);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setGoalNewCardsRandom(!orderShown);
    		}
		} else if (optionName.equals("Flash Goal Bars")) {
			// Starts at 2, so any label other than "on Left" (0) and "on Right" (1) stores 2.
			int showBars = 2;
			if (selected.equals("on Left")) {
				showBars = 0;
			} else if (selected.equals("on Right")) {
				showBars = 1;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFlashGoalBars(showBars);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setFlashGoalBars(showBars);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setFlashGoalBars(showBars);
    		}
		} else if (optionName.equals("Goal Show Intro")) {
			boolean show = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalShowIntro(show);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalShowIntro(show);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setGoalShowIntro(show);
    		}
		} else if (optionName.equals("Cards Become New")) {
			// "In Order" gives 1, "Random" 2, and any other label 0.
			int interpretHour = 0;
			if (selected.equals("In Order")) {
				interpretHour = 1;
			} else if (selected.equals("Random")) {
				interpretHour = 2;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCardsBecomeNew(interpretHour);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCardsBecomeNew(interpretHour);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setCardsBecomeNew(interpretHour);
    		}
			// This reset touches only the fallback deck's cards, even when the setting was written
			// to all decks. It is skipped when no deck is in scope, and it runs on every call for
			// this option, not only when the value changed.
			if (fallbackDeck != null) {
				// reset the last answer of every side that is still new
				ArrayList cards = fallbackDeck.getVisibleCards();
				for (int i = 0; i < cards.size(); i++) {
					Card card = (Card) cards.get(i);
					// Each card is treated as having four sides, indices 0 to 3. getStatus takes
					// the side index as its argument, and setLastAnswer takes it as its second
					// argument.
					for (int j = 0; j < 4; j++) {
						if (card.getStageAt(j) == 1) {
							card.setLastReviewAt(0, j);
						}
					}
				}
				// Called once, after all cards are updated, rather than once per card.
				fallbackDeck.resetState();
			}
		} else if (optionName.equals("Due Cards Priority")) {
			int priority= 0;
			if (selected.equals("Oldest Due")) {
				priority = 1;
			} else if (selected.equals("High Interval")) {
				priority = 2;
			} else if (selected.equals("Random")) {
				priority = 3;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setDueCardsPriority(priority);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setDueCardsPriority(priority);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setDueCardsPriority(priority);
    		}
		} else if (optionName.equals("Late Review Adjustment")) {
			boolean reduce = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setLateReviewAdjustment(reduce);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setLateReviewAdjustment(reduce);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setLateReviewAdjustment(reduce);
    		}
		} else if (optionName.equals("Max New Cards")) {
			int max = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxNewCards(max);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxNewCards(max);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMaxNewCards(max);
    		}
		} else if (optionName.equals("New to Active After")) {
			// Only the first character of the label is parsed, so a selection starting with "3"
			// stores 3. Labels for this option must begin with a single digit.
			int pos = settings.parseIntSafe(selected.substring(0, 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setNewToActiveAfter(pos);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setNewToActiveAfter(pos);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setNewToActiveAfter(pos);
    		}
		} else if (optionName.equals("Max Cards in Round")) {
			int max = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxCardsInRound(max);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxCardsInRound(max);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMaxCardsInRound(max);
    		}
		} else if (optionName.equals("SR Repeat Missed")) {
			// "2 minutes" gives 1, "15 minutes" 2, "1 hour" 3, "8 hours" 4 and "Off" 7; other
			// labels leave 0. An item reaches this branch once card order relabelling has renamed
			// it to "SR Repeat Missed".
			int interval = 0;
			if (selected.equals("2 minutes")) {
				interval = 1;
			} else if (selected.equals("15 minutes")) {
				interval = 2;
			} else if (selected.equals("1 hour")) {
				interval = 3;
			} else if (selected.equals("8 hours")) {
				interval = 4;
			} else if (selected.equals("Off")) {
				interval = 7; 
			} // else default
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSrRepeatMissed(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSrRepeatMissed(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSrRepeatMissed(interval);
    		}
		} else if (optionName.equals("Postpone Due Until")) {
			// "Noon" stores 12 and "Midnight" 24. Labels ending in "am" take their first two
			// characters, so "10 am" stores 10. Every remaining label is treated as pm and adds 12
			// to its first two characters, so "3 pm" stores 15 and "10 pm" 22.
			int hour = 0; // off
			if (selected.equals("Off")) {
				hour = 0;
			} else if (selected.equals("Noon")) {
				hour = 12;
			} else if (selected.equals("Midnight")) {
				hour = 24;
			} else if (selected.endsWith("am")) {
				hour = settings.parseIntSafe(selected.substring(0, 2));
			} else { // pm
				hour = 12 + settings.parseIntSafe(selected.substring(0, 2));
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setPostponeDueUntil(hour);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setPostponeDueUntil(hour);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setPostponeDueUntil(hour);
    		}
		} else if (optionName.equals("First Interval After Correct")) {
			int interval = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFirstIntervalAfterCorrect(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setFirstIntervalAfterCorrect(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setFirstIntervalAfterCorrect(interval);
    		}
		} else if (optionName.equals("First Interval After Strong")) {
			int interval = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFirstIntervalAfterStrong(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setFirstIntervalAfterStrong(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setFirstIntervalAfterStrong(interval);
    		}
		} else if (optionName.equals("Minimum Interval")) {
			int interval = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMinimumInterval(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMinimumInterval(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMinimumInterval(interval);
    		}
		} else if (optionName.equals("Maximum Interval") || optionName.equals("Maximum Interval *")) {
			int interval = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaximumInterval(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaximumInterval(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMaximumInterval(interval);
    		}
			if (optionName.endsWith("*")) {
				ArrayList relatedChildren = new ArrayList();
				// In all-decks mode, decks of type 7 are left out. For a single fallback deck of
				// type 7, its parent deck is used instead.
				if (allDecks) {
					for (int i = 0; i < decks2.size(); i++) {
						Deck deck = (Deck) decks2.get(i);
						if (deck.getType() != 7) {
							relatedChildren.add(deck);
						}
					}
				} else {
					if (fallbackDeck != null) {
						Deck theDeck = fallbackDeck;
						if (fallbackDeck.getType() == 7) {
							theDeck = fallbackDeck.getParentDeck();
						}
						relatedChildren.add(theDeck);
					}	
				}
				for (int i2 = 0; i2 < relatedChildren.size(); i2++) {
					Deck firstDeck = (Deck) relatedChildren.get(i2);
					firstDeck.refreshCards();
					ArrayList children = firstDeck.getChildDecks();
					// For each child deck, the parent first attaches it. The child's options then
					// give the row that belongs to the parent within each card's per-row arrays,
					// and capping runs over the parent's cards at that row.
					for (int j = 0; j < children.size(); j++) {
						Deck curDeck = (Deck) children.get(j);
						firstDeck.refreshCards(curDeck, true);
						int row = curDeck.getOptions().thresholdFor(firstDeck);
						ArrayList cards = firstDeck.getVisibleCards();
						// cap the interval (in hours) of each scheduled, not yet answered card
						for (int k = 0; k < cards.size(); k++) {
							final Card card = (Card) cards.get(k);
							// The answered flag for the row is set before the check and left set
							// afterwards. A card visited again for the same row, for example
							// through another child mapping to that row, is therefore skipped.
							if (card.getReady() && !card.getFlags()[row]) {
								card.getFlags()[row] = true;
								int ivl = card.getRepsAt(row);
								// The selection is in days while intervals are in hours. With "30"
								// selected the cap is 720, so an interval of 1000 becomes 720 and
								// one of 500 is left unchanged.
								int maxInterval = interval * 24;
								if (ivl > maxInterval) {
									card.setStageAt(maxInterval, row);
								}
							}
						}
					}
				}
			}				
		} else if (optionName.equals("Target Interval")) {
			int interval = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTargetInterval(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTargetInterval(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTargetInterval(interval);
    		}
		} else if (optionName.equals("Max Interval After Wrong")) {
			int interval = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxIntervalAfterWrong(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxIntervalAfterWrong(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setMaxIntervalAfterWrong(interval);
    		}
		} else if (optionName.equals("Wrong Interval Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setWrongIntervalFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setWrongIntervalFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setWrongIntervalFactor(float1);
    		}
		} else if (optionName.equals("Correct Interval Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCorrectIntervalFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCorrectIntervalFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setCorrectIntervalFactor(float1);
    		}
		} else if (optionName.equals("Strong Interval Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setStrongIntervalFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setStrongIntervalFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setStrongIntervalFactor(float1);
    		}
		} else if (optionName.equals("Early Correct Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setEarlyCorrectFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setEarlyCorrectFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setEarlyCorrectFactor(float1);
    		}
		} else if (optionName.startsWith("Play Count ")) {
			// The name ends in the 1-based side digit. For example, "Play Count 2" with "3"
			// selected writes 3 at index 1.
			int side = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			int times = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setPlayCount(side - 1, times);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setPlayCount(side - 1, times);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setPlayCount(side-1, times);
    		}
		} else if (optionName.startsWith("Play Delay ")) {
			// Parsed the same way as Play Count: the last character of the name is the side, and
			// the selection is a whole number.
			int side = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			int times = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setPlayDelay(side - 1, times);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setPlayDelay(side - 1, times);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setPlayDelay(side - 1, times);
    		}
		} else if (optionName.startsWith("Volume ")) {
			// The side comes from the last character of the name; the selection is parsed as a
			// whole percentage.
			int side = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			int percent = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setVolume(side - 1, percent);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setVolume(side - 1, percent);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setVolume(side - 1, percent);
    		}
		} else if (optionName.equals("Sound Auto Play")) {
			boolean autoPlay = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSoundAutoPlay(autoPlay);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSoundAutoPlay(autoPlay);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSoundAutoPlay(autoPlay);
    		}
		} else if (optionName.equals("Sound Allow Pause")) {
			boolean pause = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSoundAllowPause(pause);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSoundAllowPause(pause);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSoundAllowPause(pause);
    		}
		} else if (optionName.startsWith("Slideshow Delay ")) {
			// After comma normalization, a selection below 1, such as "0.5", stores 50. Otherwise
			// the text is parsed as an int, so "3" stores 3; the float parse only chooses between
			// these two cases.
			int side = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			int float1;
			if (settings.parseFloatSafe(selected) < 1) {
				float1 = 50;
			} else {
				float1 = settings.parseIntSafe(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSlideshowDelay(side - 1, float1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSlideshowDelay(side - 1, float1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSlideshowDelay(side - 1, float1);
    		}
			// Runs after the per-side write. When side 1 was chosen, both side indices end up with
			// the same delay; when side 2 was chosen, index 1 is written twice with the same
			// value.
			if (mirrorSlideshowDelay) { // also apply the delay to side 2
				if (allDecks) {
					for (int i = 0; i < decks2.size(); i++) {
						Deck deck = (Deck) decks2.get(i);
						deck.getOptions().setSlideshowDelay(1, float1);
					}				
				} else if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSlideshowDelay(1, float1);
				}
				if (allDecks || fallbackDeck == null) {
					getDeckDatabase().getDeckOptions().setSlideshowDelay(1, float1);
	    		}
			}
		} else if (optionName.startsWith("Slide Delay After Sound Sec ")) {
			// Unlike the slideshow delay, the selection here is parsed directly as an int, with no
			// comma handling.
			int side = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			int float1 = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSlideDelayAfterSoundSec(side - 1, float1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSlideDelayAfterSoundSec(side - 1, float1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSlideDelayAfterSoundSec(side-1, float1);
    		}
		} else if (optionName.startsWith("Slide Delay After Sound Perc ")) {
			// Same shape as the seconds variant: the side comes from the last character of the
			// name, and the selection is parsed as an int.
			int side = settings.parseIntSafe(optionName.substring(optionName.length() - 1));
			int float1 = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSlideDelayAfterSoundPerc(side - 1, float1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSlideDelayAfterSoundPerc(side - 1, float1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setSlideDelayAfterSoundPerc(side-1, float1);
    		}
		} else if (optionName.equals("Card Theme")) {
			// The parsed theme number is stored unchanged. Under the mode flags, the deck list for
			// this option was collected with checkIfType2 set.
			int theme = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCardTheme(theme);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCardTheme(theme);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setCardTheme(theme);
    		}
		} else if (optionName.equals("Show Footer")) {
			// "Deck Name" gives 1, "Source Deck Name" 2, "Category 1" 3 and "Category 2" 4; any
			// other label stays 0.
			int footer = 0;
			if (selected.equals("Deck Name")) {
				footer = 1;
			} else if (selected.equals("Source Deck Name")) {
				footer = 2;
			} else if (selected.equals("Category 1")) {
				footer = 3;
			} else if (selected.equals("Category 2")) {
				footer = 4;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setShowFooter(footer);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setShowFooter(footer);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setShowFooter(footer);
    		}
		} else if (optionName.equals("Confirmation Play")) {
			// "Always" gives 1, "If Auto Play" 2, and any other label 0.
			int alwaysPlay = 0;
			if (selected.equals("Always")) {
				alwaysPlay = 1;
			} else if (selected.equals("If Auto Play")) {
				alwaysPlay = 2; 
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setConfirmationPlay(alwaysPlay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setConfirmationPlay(alwaysPlay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setConfirmationPlay(alwaysPlay);
    		}
		} else if (optionName.equals("Confirmation Theme")) {
			String theme = selected;
			// Under useJapaneseTheme the label "Japan" is stored as an empty string; otherwise
			// "Guitar" is. Every other theme is stored under its label as shown.
			if (useJapaneseTheme) {
				if (selected.equals("Japan")) {
					theme = "";
				}
			} else {
				if (selected.equals("Guitar")) {
					theme = "";
				}
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setConfirmationTheme(theme);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setConfirmationTheme(theme);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setConfirmationTheme(theme);
    		}
		} else if (optionName.equals("Confirmation Volume")) {
			// The last character is dropped before parsing, so "80%" stores 80. Every label for
			// this option must end in exactly one suffix character.
			int percent = settings.parseIntSafe(selected.substring(0, selected.length()-1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setConfirmationVolume(percent);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setConfirmationVolume(percent);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setConfirmationVolume(percent);
    		}
		} else if (optionName.equals("TTS Alternate Text")) {
			// "Inside [ ]" gives 1, "Inside { }" gives 2, and any other label 0.
			int brackets = 0;
			if (selected.equals("Inside [ ]")) {
				brackets = 1;
			} else if (selected.equals("Inside { }")) {
				brackets = 2;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsAlternateText(brackets);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsAlternateText(brackets);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTtsAlternateText(brackets);
    		}
		} else if (optionName.equals("TTS Ignore Text in Paren")) {
			// Only "Yes" turns this on; any other label stores false.
			boolean ignore = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsIgnoreTextInParen(ignore);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsIgnoreTextInParen(ignore);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTtsIgnoreTextInParen(ignore);
    		}
		} else if (optionName.equals("TTS Pause TwoSpace")) {
			// Pause lengths are floats and use the same comma normalization as the other float
			// options.
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsPauseTwoSpace(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsPauseTwoSpace(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTtsPauseTwoSpace(float1);
    		}
		} else if (optionName.equals("TTS Pause Period")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsPausePeriod(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsPausePeriod(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTtsPausePeriod(float1);
    		}
		} else if (optionName.equals("TTS Pause Newline")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloatSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsPauseNewline(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsPauseNewline(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getDeckOptions().setTtsPauseNewline(float1);
    		}	
		} else if (optionName.equals("TTS Speed")) {
			// A leading plus sign is removed so "+5" stores 5. The speed is written at index 0
			// only.
			if (selected.startsWith("+")) {
				selected = selected.substring("+".length());
			}
			int speed = settings.parseIntSafe(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsSpeed(0, speed);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsSpeed(0, speed);
				}	
			}
		}
	} // end method

    /**
     * Returns the dbCopied flag as the modified state.
     */
    public boolean isModified() {
    	return dbCopied;
    }	

	/*
	 * Holds app-wide settings state and applies one answer from an options screen to it. setItemValue
	 * takes an OptionItem whose title picks a branch in one long if/else chain. The answer string
	 * becomes an int code or boolean, which is written to fields here, to the GlobalOptions object, to
	 * the deck being edited, or to the browse-filter deck statsFilter. A filter write is followed by
	 * cardStoreA.refreshCards(). Some branches also persist a value through AppHelper, reload or
	 * switch screens through the ScreenActivity, or hand off to applyOption. The deck and screen
	 * fields must be set before their branches run, because they are used without null checks.
	 */


	// ==========================================================================
	public void setItemValue(OptionItem item, String vAnswer, ScreenActivity screenActivity) {

		Deck editDeck;
		String vOther, vTitle;
		int v, vBool;
		double now;

		// Only the drawing and text color branches use this deck; the other deck branches use
		// currentDeck2.
		editDeck = getActiveDeck();

		// The title alone chooses the branch. Prefix checks such as "Drawing " or "Text Color "
		// take the item's digit from the title's last character.
		vTitle = item.getKey();

		if (vTitle.startsWith("Gesture Standard")) {

			// Gestures
			if (vAnswer.equals("Wrong")) v = 1;
			else if (vAnswer.equals("Correct")) v = 2;
			else if (vAnswer.equals("Strong Correct")) v = 3;
			else if (vAnswer.equals("Undo")) v = 4;
			else if (vAnswer.equals("Flip")) v = 5;
			else if (vAnswer.equals("Flip Up")) v = 6;
			else if (vAnswer.equals("Flip + Slide")) v = 7;
			else v = 15;

			// "Tap Left" and "Tap Right" must be tested before "Left" and "Right", because those
			// titles also end with "Left" or "Right". A title matching no suffix leaves every
			// field unchanged.
			if (vTitle.endsWith("Tap Left"))
				this.standardTapLeftMeans = v;
			else if (vTitle.endsWith("Tap Right"))
				this.standardTapRightMeans = v;
			else if (vTitle.endsWith("Tap Top"))
				this.standardTapTopMeans = v;
			else if (vTitle.endsWith("Tap Bottom"))
				this.standardTapBottomMeans = v;
			else if (vTitle.endsWith("Left"))
				this.cardsDone = v;
			else if (vTitle.endsWith("Right"))
				this.gestureStdRight = v;
			else if (vTitle.endsWith("Up"))
				this.standardUpMeans = v;
			else if (vTitle.endsWith("Down"))
				this.standardDownMeans = v;
			else if (vTitle.endsWith("Tap"))
				this.cardCount = v;
		}
		else if (vTitle.startsWith("Gesture Browse")) {

			// Gestures
			if (vAnswer.equals("Next")) v = 8;
			else if (vAnswer.equals("Previous")) v = 9;
			else if (vAnswer.equals("Flip")) v = 5;
			else if (vAnswer.equals("Flip Up")) v = 6;
			else if (vAnswer.equals("Flip + Slide")) v = 7;
			else v = 15;

			// Same suffix order as the standard gestures, so "Gesture Browse Tap Left" reaches
			// browseTapLeftMeans and not browseLeftMeans.
			if (vTitle.endsWith("Tap Left"))
				this.browseTapLeftMeans = v;
			else if (vTitle.endsWith("Tap Right"))
				this.browseTapRightMeans = v;
			else if (vTitle.endsWith("Tap Top"))
				this.browseTapTopMeans = v;
			else if (vTitle.endsWith("Tap Bottom"))
				this.browseTapBottomMeans = v;
			else if (vTitle.endsWith("Left"))
				this.browseLeftMeans = v;
			else if (vTitle.endsWith("Right"))
				this.browseRightMeans = v;
			else if (vTitle.endsWith("Up"))
				this.browseUpMeans = v;
			else if (vTitle.endsWith("Down"))
				this.browseDownMeans = v;
			else if (vTitle.endsWith("Tap"))
				this.browseTapMeans = v;
		}
		else if (vTitle.equals("Play Button Location")) {

			// "Left" gives 1, "Right" gives 2 and any other answer gives 0, stored through
			// setDelaySeconds.
			getDeckDatabase().setDelaySeconds(vAnswer.equals("Left") ? 1 : vAnswer.equals("Right") ? 2 : 0);
		}
		else if (vTitle.equals("Swipe Sensitivity")) {

			swipeSensitivity = vAnswer.equals("Low") ? 1 : vAnswer.equals("Swipe Off") ? 2 : 0;
		}
		else if (vTitle.equals("DeckListShowCardCount")) getDeckDatabase().setAutoPlay(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowComboCardCount")) getDeckDatabase().setShuffleCards(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowComboDeckCount")) getDeckDatabase().setShowExample(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowFolderDeckCount")) getDeckDatabase().setShowNotes(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowGoalProgPerc")) getDeckDatabase().setShowCounter(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRCardCount")) getDeckDatabase().setShowFurigana(!vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRDueCount")) getDeckDatabase().setShowProgress(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRNewCount")) getDeckDatabase().setReviewMode(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRProgPerc")) getDeckDatabase().setShowTimer(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRProgScore")) getDeckDatabase().setConfirmDelete(vAnswer.equals("YES"));
		else if (vTitle.equals("Zoom Factor")) {
			// The old value is kept so that the scale update and the changed flag happen only on a
			// real change; for example, moving from 100 to "1.5" gives 150 and triggers both.
			v = this.zoomFactor;
			this.zoomFactor = (int)(settings.parseFloatSafe(vAnswer) * 100);
			if (v != this.zoomFactor) {
				settings.updateScaleFactor(this.zoomFactor);
				this.changed = true;		// set changed flag
			}
		}
		else if (vTitle.equals("Keyboard Height %")) {

			// Parsed through parseIntSafe; the primed flag is raised whether or not the value
			// changed.
			this.keyboardHeightPercent = settings.parseIntSafe(vAnswer);
			this.isPrimed = true;
		}
		else if (vTitle.equals("MouseAltControl")) mouseAltControl = vAnswer.equals("YES");
		else if (vTitle.equals("BtCmd_X")) this.btCmdX = vAnswer.equals("Flip") ? 1 : 0;

		else if (vTitle.equals("Flash Top Icons")) getDeckDatabase().setShowAnswerFirst(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Statistics")) getDeckDatabase().setSpeakAnswer(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Icons")) getDeckDatabase().setShowDefinition(vAnswer.equals("YES"));
		else if (vTitle.equals("Enable Hidden Icons")) getDeckDatabase().setShowKeyboard(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Flag Icon")) getDeckDatabase().setShowMnemonic(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Notes Icon")) getDeckDatabase().setGroupByDeck(!vAnswer.equals("YES"));
		else if (vTitle.equals("Show More Info Icon")) getDeckDatabase().setShowLargeFont(!vAnswer.equals("YES"));
		else if (vTitle.equals("Show Summary Screen")) getDeckDatabase().setAllowSkip(vAnswer.equals("YES"));
		else if (vTitle.equals("Flash Correct/Wrong")) getDeckDatabase().setShowHint(vAnswer.equals("YES"));
		else if (vTitle.equals("Hold to Zoom")) getDeckDatabase().setShowPhonetic(vAnswer.equals("YES"));
		else if (vTitle.equals("Hold to Exit Zoom")) getDeckDatabase().setStudyReverse(vAnswer.equals("YES"));

		else if (vTitle.equals("Enable Encrypted Export")) enableEncryptedExport = vAnswer.equals("YES");
		else if (vTitle.equals("Picture Above Text")) pictureAboveText = vAnswer.equals("YES");
		else if (vTitle.equals("Auto Play Video")) {
			autoPlayVideo = vAnswer.equals("YES");
			// Persisted at once under "AutoPlayVideo" as 1 or 0, as well as being kept in the
			// field.
			settings.putIntSave("AutoPlayVideo", autoPlayVideo ? 1 : 0);
		}
		else if (vTitle.equals("Show Status Bar")) getDeckDatabase().setShowWordList(vAnswer.equals("YES"));
		else if (vTitle.equals("Minimum Font Size")) this.getDeckDatabase().setCardsPerSession(settings.parseIntSafe(vAnswer));

		else if (vTitle.equals("Card Flip Animation")) {
			// YES sets both study mode and list order to 0; any other answer sets both to 1.
			if (vAnswer.equals("YES")) {
				getDeckDatabase().setStudyMode(0);
				getDeckDatabase().setListOrder(0);
			}
			else {
				getDeckDatabase().setStudyMode(1);
				getDeckDatabase().setListOrder(1);
			}
		}
		else if (vTitle.equals("Flip Style")) getDeckDatabase().setStudyMode(vAnswer.equals("1-Step Fade") ? 1 : vAnswer.equals("2-Step Fade") ? 2 : 0);
		else if (vTitle.equals("Flip Style Toggle")) getDeckDatabase().setStudyMode(vAnswer.equals("YES") ? 0 : 1);
		else if (vTitle.equals("Slide Style")) getDeckDatabase().setReviewLimit(vAnswer.equals("1-Step Fade") ? 1 : vAnswer.equals("2-Step Fade") ? 2 : 0);

		else if (vTitle.equals("Flip Speed")) getDeckDatabase().setBrowseLimit(vAnswer.equals("Fast") ? 1 : vAnswer.equals("Very Fast") ? 2 : vAnswer.equals("Animation Off") ? 3 : vAnswer.equals("Slow") ? 4 : 0);
		else if (vTitle.equals("Slide Speed")) getDeckDatabase().setListOrder(vAnswer.equals("Fast") ? 1 : vAnswer.equals("Very Fast") ? 2 : vAnswer.equals("Animation Off") ? 3 : vAnswer.equals("Slow") ? 4 : 0);
		else if (vTitle.equals("Lock Orientation")) {
			if (vAnswer.equals("NO")) {
				this.lockOrientation = 0;
				// "NO" clears the lock and lets the system choose the orientation again.
				screenActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			else {
				// The lock keeps whatever orientation the device is in now. vBool doubles as the
				// Android request value, where SCREEN_ORIENTATION_PORTRAIT is 1 and
				// SCREEN_ORIENTATION_LANDSCAPE is 0.
				vBool = settings.isPortrait() ? 1 : 0;
				this.lockOrientation = vBool != 0 ? 1 : 3;  // 1 = portrait, 3 = landscape
				screenActivity.setRequestedOrientation(vBool);  // 1 = portrait, 0 = landscape
			}
			// four quick taps unlock the log entry
			if (this.debugEnabled && this.partnerUserToken != null) {

				// A gap of more than one second between taps restarts the count. For example, taps
				// at 0.0, 0.5, 0.9 and 1.3 seconds count 1, 2, 3, 4, and the fourth adds the log
				// button.
				now = settings.nowSeconds();
				if (now - this.lastClickTime > 1.0) this.clickCount = 0;
				this.clickCount++;
				this.lastClickTime = now;
				if (this.clickCount == 4) {
					// add log menu option
					OptionGroup group = (OptionGroup)this.screens.get("Global Options - Partner");
					group.a(2, "Morgan Log", "Log", "Button L w Arrow", null);
					screenActivity.reload();
					return;
				}
			}
		}
		else if (vTitle.equals("Auto Play Sound")) getDeckDatabase().setHideAnswers(vAnswer.equals("YES"));
		else if (vTitle.equals("Enable Double-Tap")) getDeckDatabase().setLockedDeck(!vAnswer.equals("YES"));
		else if (vTitle.equals("Auto Correct")) getDeckDatabase().setShowCardCount(vAnswer.equals("YES"));
		else if (vTitle.equals("Auto Capitalize")) getDeckDatabase().setAutoAdvance(vAnswer.equals("YES"));

		else if (vTitle.equals("Copy to Pasteboard")) {
			getDeckDatabase().setCacheLoaded(vAnswer.equals("YES"));
			// four quick taps reveal the promo code entry (only once)
			if (this.promoTapsEnabled && !this.isDirty) {
				// Counted only while promo taps are enabled and before the entry has been
				// revealed, so the reveal happens at most once.
				now = settings.nowSeconds();
				if (now - this.lastClickTime > 1) this.clickCount = 0;
				this.clickCount++;
				this.lastClickTime = now;
				if (this.clickCount == 4) {
					this.isDirty = true;
					// enable
					((OptionGroup)this.screens.get("Other Options")).findItem("Enter Promo Code").setHidden(false);
					screenActivity.reload();
				}
			}
		}

		else if (vTitle.equals("Store Media on External Storage")) {
			this.storeMediaExternal = vAnswer.equals("YES");
			// Persisted first, then the media path and the folder option are updated, so the
			// reload shows the new location.
			settings.putIntSave("ExternalMedia", this.storeMediaExternal ? 1 : 0);
			this.updateMediaDir();
			this.updateMediaOption();
			screenActivity.reload();
		}
		else if (vTitle.equals("Force English")) getDeckDatabase().setUseSound(vAnswer.equals("YES"));

		else if (vTitle.equals("Message Alerts")) {
			getDeckDatabase().setSortAlpha(vAnswer.equals("YES"));
			// POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
			// versions turning alerts on needs no request.
			if (vAnswer.equals("YES") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(screenActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(screenActivity, Manifest.permission.POST_NOTIFICATIONS)) {

					// Requested only when not granted and no rationale is due; the request code
					// comes back in the activity's permission result callback.
					ActivityCompat.requestPermissions(screenActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1234);
				}
			}
		}
		else if (vTitle.equals("Badge")) getDeckDatabase().setSortByDate(vAnswer.equals("YES"));
		else if (vTitle.equals("Notify Total Due Count")) getDeckDatabase().setMaxNewCards(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Notify One Deck Due Count")) getDeckDatabase().setMaxReviewCards(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Notify Deck On/Off")) ((Deck)item.getTag()).getOptions().setNotifyEnabled(!vAnswer.equals("YES"));
		else if (vTitle.equals("Push Back Days")) this.pushBackDays = settings.parseFloatSafe(vAnswer);
		else if (vTitle.equals("Push Back Deck")) ((Deck)item.getTag()).setHidden(vAnswer.equals("YES"));
		else if (vTitle.equals("First Day of Week")) getDeckDatabase().setTextSize(vAnswer.equals("Monday") ? 1 : vAnswer.equals("Tuesday") ? 2 : vAnswer.equals("Wednesday") ? 3 : vAnswer.equals("Thursday") ? 4 : vAnswer.equals("Friday") ? 5 : vAnswer.equals("Saturday") ? 6 : 0);

		else if (vTitle.equals("Exclude Slideshow Time")) getDeckDatabase().setShowGloss(vAnswer.equals("YES"));

		else if (vTitle.equals("Deck for Deck Stats All Dir")) ((Deck)item.getTag()).getOptions().setDeckStatsAllDir(vAnswer.equals("YES"));

		else if (vTitle.startsWith("Drawing ")) {
			// The last title character is a 1-based slot, so "Drawing 3" writes color slot 2.
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1));
			editDeck.getOptions().setDrawingColor(v - 1, vAnswer.equals("YES") ? 1 : 0);
			editDeck.getOptions().setDrawingEnabled(false);
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Pen Width")) {
			getDeckDatabase().setPenWidth(vAnswer.equals("Thin") ? 1 : vAnswer.equals("Thick") ? 2 : 0);
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Pen Color")) {
			appSettings.setBackgroundColor(Color2.parseColor(vAnswer));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Background")) {
			getDeckDatabase().setFontScale(vAnswer.equals("Light") ? 1 : vAnswer.equals("Strong") ? 2 : vAnswer.equals("Off") ? 3 : 0);
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Full Screen")) {
			getDeckDatabase().setShowOnlyKanji(vAnswer.equals("YES"));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Color Characters")) {
			appSettings.setAllowEdit(vAnswer.equals("YES"));
		}
		else if (vTitle.equals("Color Pinyin")) {
			appSettings.setShowAllWords(vAnswer.equals("YES"));
		}
		else if (vTitle.equals("Tocfl Trad Simp")) {
			// Simplified 0, Traditional 1, "Simplified + Trad." 2, and any other answer 3.
			appSettings.setTradSimpMode(vAnswer.equals("Simplified") ? 0 : vAnswer.equals("Traditional") ? 1 :	vAnswer.equals("Simplified + Trad.") ? 2 : 3);
		}
		else if (vTitle.equals("Tocfl Location Exam")) appSettings.setReverseCards(vAnswer.equals("Taiwan / TOCFL"));
		else if (vTitle.equals("Paint Show Undo")) {
			getDeckDatabase().setShowBrowseTab(!vAnswer.equals("YES"));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Show Eraser")) {
			getDeckDatabase().setRandomOrder(!vAnswer.equals("YES"));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Double Tap to Clear")) {
			getDeckDatabase().setHideRareChars(vAnswer.equals("YES"));
			this.drawingChanged = true;
		}
		else if (vTitle.startsWith("Tone Color ")) {
			// Unlike Drawing and Text Color, this digit is passed on without subtracting one, so
			// "Tone Color 2" writes palette index 2.
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1));
			appSettings.setPaletteColor(Color2.parseColor(vAnswer), v);
		}
		else if (vTitle.equals("Browse Mode")) currentDeck2.setExcluded(vAnswer.equals("YES"));
		else if (vTitle.equals("Advanced Layout")) {

			currentDeck2.getOptions().setAdvancedLayout(vAnswer.equals("YES"));
			// Checked after the layout flag is set. A deck that now uses a sublayout gets default
			// options and a filled sublayout list before that screen opens; otherwise the advanced
			// screen opens.
			if (currentDeck2.getOptions().isSubLayout()) {
				currentDeck2.addDefaultSubDecks();
				// populate sublayout list
				this.fillSublayoutOptions(currentDeck2);
				// show segue - sublayout list
				screenActivity.showScreen("Deck Options - SubLayout Top");
			}
			else {
				screenActivity.showScreen("Deck Options - Adv");
			}
		}

		// Browse Filters
		else if (vTitle.equals("Show Streak") || vTitle.equals("Other Streak")) {

			// "All" gives 0 and "= 0" gives 1. Otherwise the answer's last digit plus one is used,
			// so an answer ending in "3" gives 4; only the final character is read.
			v = 0;
			if (!vAnswer.equals("All")) {
				if (vAnswer.equals("= 0")) v = 1;
				else {
					v = settings.parseIntSafe(vAnswer.substring(vAnswer.length()-1));
					v++;
				}
			}
			// The same code goes to the browse limit for "Show Streak" or to the other-streak
			// field for "Other Streak".
			if (vTitle.equals("Show Streak")) statsFilter.setBrowseLimit(v);
			else statsFilter.getOptions().setOtherStreak(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Show Interval") || vTitle.equals("Other Interval")) {

			// "All" 0, "Pending / New" 400, "Active" 401, anything ending in "Target" 402.
			// Otherwise the last five and first two characters are cut before parsing, so "> 30
			// days" gives "30", which is 30.
			v = 0;
			if (!vAnswer.equals("All")) {
				if (vAnswer.equals("Pending / New")) v = 400;
				else if (vAnswer.equals("Active")) v = 401;
				else if (vAnswer.endsWith("Target")) v = 402;
				else { String str = vAnswer.substring(0, vAnswer.length()-5);
					v = settings.parseIntSafe(str.substring(2)); }
			}
			if (vTitle.equals("Show Interval")) statsFilter.getOptions().setIntervalValue(v);
			else statsFilter.getOptions().setOtherInterval(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Show Percent Correct")) {

			// "= 0%" gives 1. Otherwise the single character three places from the end is parsed
			// and one added, so "< 50%" reads "5" and gives 6.
			v = 0;
			if (!vAnswer.equals("All")) {
				if (vAnswer.equals("= 0%")) v = 1;
				else {
					v = settings.parseIntSafe(vAnswer.substring(vAnswer.length() - 3, vAnswer.length() - 2));
					v++;
				}
			}
			statsFilter.setStudyLimit(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Show Excluded")) {
			v = 0;
			// "All" gives 1, "Excluded Only" gives 2, and any other answer gives 0.
			if (vAnswer.equals("All")) v = 1;
			else if (vAnswer.equals("Excluded Only")) v = 2;
			statsFilter.setCardLimit(v);
			cardStoreA.refreshCards();

			// apply to all decks as well
			if (this.debugEnabled) {

				// Only in debug mode is the same limit copied to every deck in the flattened list,
				// and each deck is refreshed.
				ArrayList decksA = Deck.flattenForReview(this.decks, true, false, true, 0, false);
				for (Deck cst0 : (ArrayList<Deck>) decksA) {
					cst0.setCardLimit(v);
					cst0.refreshCards();
				}
			}
		}
		else if (vTitle.equals("Show Flagged")) {
			v = 0;
			// "Flagged Only" gives 1, "Hide Flagged" gives 2, and any other answer gives 0; debug
			// mode copies it to all decks as above.
			if (vAnswer.equals("Flagged Only")) v = 1;
			else if (vAnswer.equals("Hide Flagged")) v = 2;
			statsFilter.setSortValue(v);
			cardStoreA.refreshCards();

			// apply to all decks as well
			if (this.debugEnabled) {

				ArrayList decksA = Deck.flattenForReview(this.decks, true, false, true, 0, false);

				for (Deck cst0 : (ArrayList<Deck>) decksA) {
					cst0.setSortValue(v);
					cst0.refreshCards();
				}
			}
		}
		else if (vTitle.equals("Show Review Count")) {

			v = 0;
			if (!vAnswer.equals("All")) {
				// "Hide Answered" 1 and "Answered Only" 2; otherwise the last digit plus one, so
				// an answer ending in "2" gives 3.
				if (vAnswer.equals("Hide Answered")) v = 1;
				else if (vAnswer.equals("Answered Only")) v = 2;
				else {
					v = settings.parseIntSafe(vAnswer.substring(vAnswer.length()-1));
					v++;
				}
			}
			statsFilter.getOptions().setReviewCountFilter(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Show Max Cards")) {

			v = settings.parseIntSafe(vAnswer);
			statsFilter.getOptions().setMaxCards(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Range of Cards")) {

			statsFilter.getOptions().setRangeEnabled(vAnswer.equals("YES"));
			// The range is clamped so that from is at least 1 and to is not below from; for
			// example, from 0 and to 0 become 1 and 10. The screen shown then follows isRangeOn.
			if (statsFilter.getOptions().getRangeFrom() < 1) statsFilter.getOptions().setRangeFrom(1);
			if (statsFilter.getOptions().getRangeTo() < statsFilter.getOptions().getRangeFrom()) statsFilter.getOptions().setRangeTo(statsFilter.getOptions().getRangeFrom() + 9);
			cardStoreA.refreshCards();
			screenActivity.showScreen(statsFilter.getOptions().isRangeOfCards() ? "Range of Cards On" : "Range of Cards Off");
		}
		else if (vTitle.equals("Range Apply After")) {

			statsFilter.getOptions().setRangeApplyAfter(vAnswer.equals("YES"));
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Range From Card")) {

			v = settings.parseIntSafe(vAnswer);
			statsFilter.getOptions().setRangeFrom(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Range To Card")) {

			v = settings.parseIntSafe(vAnswer);
			statsFilter.getOptions().setRangeTo(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Other Statistics Set")) {
			v = settings.parseIntSafe(vAnswer);
			// The answer is 1-based and stored 0-based, so "2" selects set 1.
			statsFilter.getOptions().setStatisticsSet(v - 1);
		}
		else if (vTitle.equals("Show Excluded Old") || vTitle.equals("Show Known")) {
			v = 0;
			// "Yes" or "All Cards" give 1, "Excluded Only" or "Known Cards" give 2, and any other
			// answer gives 0.
			if (vAnswer.equals("Yes") || vAnswer.equals("All Cards")) v = 1;
			else if (vAnswer.equals("Excluded Only") || vAnswer.equals("Known Cards")) v = 2;
			statsFilter.setCardLimit(v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Show Flagged Only")) {
			statsFilter.setSortValue(vAnswer.equals("YES") ? 1 : 0);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Category And / Or")) {
			// "Or" turns the flag on; any other answer, such as "And", turns it off.
			statsFilter.setFlagged(vAnswer.equals("Or"));
			cardStoreA.refreshCards();
		}
		else if (vTitle.startsWith("Select Cat Toggle")) {
			// The level comes from the title's last digit minus one, so "Select Cat Toggle 2"
			// works on level 1. YES removes the category from the filter and any other answer adds
			// it.
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1)) - 1;
			Category cCat = (Category)item.getTag();
			if (cCat != null) {
				if (vAnswer.equals("YES")) statsFilter.removeFromCategory(cCat);
				else statsFilter.addToCategory(cCat);

				// same category name in every deck of the combo
				if (cardStoreA.getType() == 3) {

					// For a type 3 store, each member deck's categories at the same level that
					// share the name get the same add or remove, and the screen is reloaded.
					Iterator iterator = cardStoreA.getChildDecks().iterator();
					while (iterator.hasNext()) {
						Deck cSRDeck = (Deck)iterator.next();

						for (Category cCat2 : (ArrayList<Category>)cSRDeck.getCardsOfLevel(v)) {

							if (cCat2.getName().equals(cCat.getName())) {
								if (vAnswer.equals("YES")) statsFilter.removeFromCategory(cCat2);
								else statsFilter.addToCategory(cCat2);
							}
						}
					}
					screenActivity.reload();
				}
			}
			else statsFilter.setLocked(vAnswer.equals("NO"), v);

			cardStoreA.refreshCards();
		}
		else if (vTitle.startsWith("Cat X And / Or")) {
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1)) - 1;
			// The last title digit minus one picks the level; "And" turns the override on.
			statsFilter.setOverride(vAnswer.equals("And"), v);
			cardStoreA.refreshCards();
		}
		else if (vTitle.equals("Show Streak GT")) {
			// These comparison toggles refresh the cards and then reload the screen.
			statsFilter.getOptions().setStreakGreaterThan(vAnswer.equals("YES"));
			cardStoreA.refreshCards();
			screenActivity.reload();
		}
		else if (vTitle.equals("Show Interval GT")) {
			statsFilter.getOptions().setIntervalGreaterThan(vAnswer.equals("YES"));
			cardStoreA.refreshCards();
			screenActivity.reload();
		}
		else if (vTitle.equals("Show Review Count LT")) {
			statsFilter.getOptions().setReviewCountLessThan(vAnswer.equals("YES"));
			cardStoreA.refreshCards();
			screenActivity.reload();
		}
		else if (vTitle.equals("Other Streak GT")) {
			statsFilter.getOptions().setOtherStreakGreaterThan(vAnswer.equals("YES"));
			cardStoreA.refreshCards();
			screenActivity.reload();
		}
		else if (vTitle.equals("Other Interval GT")) {
			statsFilter.getOptions().setOtherIntervalGreaterThan(vAnswer.equals("YES"));
			cardStoreA.refreshCards();
			screenActivity.reload();
		}
		else if (vTitle.equals("Show Side First")) {

			// "Side 2" 1, "Random" 2, "Alternate" 3, and any other answer 0.
			v = vAnswer.equals("Side 2") ? 1 : vAnswer.equals("Random") ? 2 : vAnswer.equals("Alternate") ? 3 : 0;

			currentDeck2.getOptions().setShowSideFirst(v);

			// apply to all decks with the same value
			if (this.applyToAllDecks && currentDeck2.getOptions().usesSideFirst() && currentDeck2.getPriority2() != 0) {

				ArrayList vDecks2 = Deck.filterCardList(this.decks, true,false,  true);
				for (Deck c : (ArrayList<Deck>) vDecks2) {

					if (c.getPriority2() == currentDeck2.getPriority2()) {
						c.getOptions().setShowSideFirst(v);
					}
				}
			}
		}
		else if (vTitle.equals("Font Size 1")) {

			// A fresh item with only the title is built, so applyOption gets "Font Size 1" without
			// the original item's target.
			item = new OptionItem("Font Size 1", null, null, null, null, null);
			this.applyOption(item, vAnswer, null, null, false);
		}
		else if (vTitle.equals("Repeat Missed")) {

			// The screen's YES/NO is converted to the "Yes"/"No" wording that applyOption expects
			// for this option.
			this.applyOption(item, vAnswer.equals("YES") ? "Yes" : "No", null, null, true);
		}
		else if (vTitle.equals("MC Play Answer")) {

			// Converted to "On"/"Off" wording before being handed to applyOption.
			this.applyOption(item, vAnswer.equals("YES") ? "On" : "Off", null, null, true);
		}

		else if (vTitle.equals("Text Colors_")) {
			editDeck.getOptions().setCustomTextColors(vAnswer.equals("Custom"));
			if (vAnswer.equals("Custom")) {

				// open custom color screen
				OptionGroup group = (OptionGroup)this.screens.get("Text Colors Custom");
				// The custom color group and the color handler are set as extra arguments before a
				// new ScreenActivity is opened.
				settings.setExtraArgs(group, this.colorSettings);
				settings.openActivity(screenActivity, ScreenActivity.class);
			}
		}
		else if (vTitle.equals("Auto Shut-Off")) {

			if (vAnswer.equals("Disabled")) getDeckDatabase().setAutoFlipSeconds(0);
			else {
				// Only the first two characters are parsed, so an answer starting "15" sets 15
				// seconds; "Disabled" sets 0.
				vOther = vAnswer.substring(0, 2);
				getDeckDatabase().setAutoFlipSeconds(settings.parseIntSafe(vOther));
			}
		}
		else if (vTitle.equals("Slide Show Repeat")) getDeckDatabase().setSyncEnabled(vAnswer.equals("YES"));
		else if (vTitle.equals("Deck Name")) {

			// deck name can't be made empty
			if ((vAnswer != null && vAnswer.length() != 0) || currentDeck2.getDeckId() == -1) {

				// enforce max length if necessary
				if (vAnswer != null && vAnswer.length() > 200) vAnswer = vAnswer.substring(0, 200).trim();
				currentDeck2.setName(vAnswer);
			}
		}
		else if (vTitle.equals("Deck Code")) currentDeck2.setSubtitle(vAnswer != null ? vAnswer.trim() : null);
		else if (vTitle.equals("Combo Type 2")) currentDeck2.setUsesAltChildren(vAnswer.equals("YES"));
		else if (vTitle.equals("Combo Edit Source Deck")) {

			// Synced decks check their related-card list and others their new-card list. A target
			// already listed goes through addRemoveDeckToCombo; otherwise it goes through
			// toggleComboDeck.
			if ((currentDeck2.isSynced() ? currentDeck2.getRelatedCards() : currentDeck2.getChildDecks()).contains((Deck)item.getTag()))
				currentDeck2.addRemoveDeckToCombo((Deck)item.getTag(), true);
			else
				currentDeck2.toggleComboDeck((Deck)item.getTag(), true);
		}
		else if (vTitle.equals("Folder Edit Source Deck")) this.moveDeck((Deck)item.getTag(), currentDeck2);
		else if (vTitle.equals("Media Dir")) currentDeck2.setMediaFolder(vAnswer != null ? vAnswer.trim() : null);
		else if (vTitle.equals("Media Deck")) {

			// The parent id is reset to 0 first, then set to getDeckId() of each deck whose
			// display name matches, so the last match wins and no match leaves 0.
			currentDeck2.setParentId(0);
			ArrayList vDecks2 = Deck.filterCardList(this.decks, true,false,  true);

			for (Deck c : (ArrayList<Deck>) vDecks2) {

				if (c.getDisplayName().equals(vAnswer))
					currentDeck2.setParentId(c.getDeckId());
			}
		}
		else if (vTitle.equals("Description")) {
			// enforce max length if necessary
			if (vAnswer != null && vAnswer.length() > 150) vAnswer = vAnswer.substring(0, 150).trim();
			// Stored as given, including null; trimming applies only when the text was cut to 150
			// characters. Notes and Author follow the same rule at 500 and 30.
			currentDeck2.setDeckDescription(vAnswer);
		}
		else if (vTitle.equals("Notes")) {
			// enforce max length if necessary
			if (vAnswer != null && vAnswer.length() > 500) vAnswer = vAnswer.substring(0, 500).trim();
			currentDeck2.setDeckNote(vAnswer);
		}
		else if (vTitle.equals("Author")) {
			// enforce max length if necessary
			if (vAnswer != null && vAnswer.length() > 30) vAnswer = vAnswer.substring(0, 30).trim();
			currentDeck2.setDescription(vAnswer);
		}
		else if (vTitle.startsWith("Clear Progress")) {
			// The last digit minus one picks the slot, floored at 0, so a digit of 0 also writes
			// slot 0.
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1)) - 1;
			if (v < 0) v = 0;
			clearProgress[v] = vAnswer.equals("YES");

			// In alt goal mode slot 1 always copies slot 0, so the two stay equal whichever one
			// was set.
			if (this.altGoalMode) this.clearProgress[1] = this.clearProgress[0];
		}
		else if (vTitle.startsWith("Clear Exclude Status")) {
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1)) - 1;
			if (v < 0) v = 0;
			clearExcludeFlags[v] = vAnswer.equals("YES");

			if (this.altGoalMode) this.clearExcludeFlags[1] = this.clearExcludeFlags[0];
		}
		else if (vTitle.equals("Clear Flag")) this.clearFlag = vAnswer.equals("YES");
		else if (vTitle.equals("TTS Redownload Sounds")) this.redownloadSounds = vAnswer.equals("YES");
		else if (vTitle.equals("No Parse Html")) currentDeck2.getOptions().setNoParseHtml(vAnswer.equals("YES"));
		else if (vTitle.equals("MathJax")) currentDeck2.getOptions().setMathJax(vAnswer.equals("YES"));
		else if (vTitle.equals("SLTop Show")) {
			Deck parDeck = (Deck)item.getTag();
			// The target deck's sub-deck index becomes 1 for YES and 0 otherwise, then its parent
			// card's study state is reset.
			parDeck.setSubDeckIndex(vAnswer.equals("YES") ? 1 : 0);
			parDeck.getParentDeck().resetStudyState();
		}
		else if (vTitle.equals("Quiz Card Count")) currentDeck2.getOptions().setQuizCardCount(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Quiz Time Limit")) currentDeck2.getOptions().setQuizTimeLimit(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Quiz Pause")) currentDeck2.getOptions().setQuizHidePause(vAnswer.equals("On") == false);
		else if (vTitle.equals("Quiz Feedback")) currentDeck2.getOptions().setQuizHideFeedback(vAnswer.equals("On") == false);
		else if (vTitle.equals("Feedback Comment")) this.feedbackComment = (vAnswer == null || vAnswer.length() == 0) ? null : vAnswer;
		else if (vTitle.equals("Morgan User ID")) {

			// An empty answer clears the id to null. A new non-null id that is not yet marked
			// valid starts a backup with it and returns.
			this.partnerUserId = (vAnswer == null || vAnswer.length() == 0) ? null : vAnswer;
			if (this.partnerUserId != null && !this.partnerUserIdValid) {
				this.startBackup(this.partnerUserId);
				return;
			}
		}
		else if (vTitle.equals("Morgan User Name")) {
			this.partnerUserName = (vAnswer == null || vAnswer.length() == 0) ? null : vAnswer;
		}
		else if (vTitle.equals("Choose the direction:")) {

			// The answer's last digit chooses the side: 1 gives "Side 2", anything else "Side 1".
			// The "Study Mode 1" row is disabled only for 1.
			vBool = settings.parseIntSafe(vAnswer.substring(vAnswer.length()-1));
			item = new OptionItem("Show Side First", null, null, null, null, null);

			this.applyOption(item, vBool == 1 ? "Side 2" : "Side 1", currentDeck2, null, false);

			screenActivity.getScreenInfo().findItem("Study Mode 1").setEnabled(vBool != 1);

			// With digit 0, spelling is also switched off if it was on, and then the screen
			// reloads.
			if (vBool == 0 && currentDeck2.getOptions().isSpelling()) {
				item = new OptionItem("Spelling", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
			}
			screenActivity.reload();
			return;
		}
		else if (vTitle.equals("Choose the study mode:")) {

			vOther = vAnswer.substring(vAnswer.length()-1);
			vBool = settings.parseIntSafe(vOther);

			// Digit 0 turns all three modes off. Digit 1 turns on spelling only, digit 2 multiple
			// choice and quiz, and digit 3 multiple choice only. Digits 1 to 3 also clear the
			// excluded flag.
			if (vBool == 0) {
				item = new OptionItem("Spelling", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				item = new OptionItem("Multiple Choice", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				item = new OptionItem("Quiz", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
			}
			else if (vBool == 1) {
				item = new OptionItem("Spelling", null, null, null, null, null);
				this.applyOption(item, "On", currentDeck2, null, false);
				item = new OptionItem("Multiple Choice", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				item = new OptionItem("Quiz", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				currentDeck2.setExcluded(false);
			}
			else if (vBool == 2) {
				item = new OptionItem("Spelling", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				item = new OptionItem("Multiple Choice", null, null, null, null, null);
				this.applyOption(item, "On", currentDeck2, null, false);
				item = new OptionItem("Quiz", null, null, null, null, null);
				this.applyOption(item, "On", currentDeck2, null, false);
				currentDeck2.setExcluded(false);
			}
			else if (vBool == 3) {
				item = new OptionItem("Spelling", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				item = new OptionItem("Multiple Choice", null, null, null, null, null);
				this.applyOption(item, "On", currentDeck2, null, false);
				item = new OptionItem("Quiz", null, null, null, null, null);
				this.applyOption(item, "Off", currentDeck2, null, false);
				currentDeck2.setExcluded(false);
			}

			// Runs for every digit, including ones matching no case, so the queue is rebuilt after
			// any mode choice.
			currentDeck2.rebuildQueue(true);
		}
		else if (vTitle.startsWith("Text Color ")) {
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1));
			// The last title digit is 1-based, so "Text Color 1" writes color slot 0.
			editDeck.getOptions().setTextColor(Color2.parseColor(vAnswer), v - 1);
		}
		else if (vTitle.equals("All Text Color")) {
			// Writes the same color into slots 0 through 4.
			for (v = 0; v < 5; v++) editDeck.getOptions().setTextColor(Color2.parseColor(vAnswer), v);
		}
		else {
			// Any title not matched above stops the app with this message instead of being
			// ignored.
			settings.crashWithMessage("Unknown item name in screenSetValue: " + vTitle);
		}
	}

	/**
	 * The Lib2 shared-library controller; Lib2DecksActivity hands it the group picked for its
	 * Join Group screen.
	 */
	public LibraryController getStudyStore() {
		if (libraryController == null)
			libraryController = new LibraryController();
		return libraryController;
	}

	// Edition and build flags read by the screens; no build in this tree sets them, so each keeps
	// its default and the branches it gates stay off.
	public boolean learnModeApp, premiumApp, publisherApp, partnerBuild, chalkboardEdition, compactProfile;
	public boolean sharedLayoutMode, uniformWidthMode, extendedMode, arabicMode, flagOpen, isChromeApp, betaVersion;
	public boolean quizUserInfoEnabled, extendedStatsEnabled, allowImport, devServer, forceTranslation;
	public boolean encryptionEnabled, localizeNames, lazyLoadEnabled, lazyLoadCards, blankDefaultLabels, maxDaysOverride;
	public boolean hideHelpDecks, hideDemoDecks, tintedRows, keepDeckColors, statusEnabled, limitSearchColumns;
	public boolean autoClearReviewed, secondaryAllowed, showTotals, backupDisabled, crashedDuringSync, flagL2, syncPending;
	public Object statusSource;

	// Set and cleared by the screens and tasks around their background work and edits.
	public volatile boolean taskRunning, isBusy, uploading;
	public boolean dataChanged, blockTouches, syncPromptSkipped, reloadPending, flagG2b;
	public int navState, backupPromptState;
	/**
	 * Cards to add once the card list opens: ScreenActivity sets 1, CardListActivity adds a card
	 * and resets it through getPendingAddCount/setPendingAddCount.
	 */
	public int pendingNewCard;

	public int getPendingAddCount() {
		return pendingNewCard;
	}

	public void setPendingAddCount(int count) {
		pendingNewCard = count;
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setDecksActivity(DecksActivity activity) {
		visibleDecksActivity = activity;
	}

	/**
	 * Runs the folder sync for the decks picked on the Sync Download screen.
	 */
	public void requestSync() {
		// The media pass: it downloads what the Sync Download screen selected.
		getSyncManager().startSync(false, true, true, new Callback() {
			@Override
			public void onResult(Object result, Object extra) {
				onSyncFinished();
			}
		});
	}

	/**
	 * Replaces the database with the one picked on the Sync Download screen.
	 */
	public void requestDownload(FileEntry file) {
		getSyncManager().startRestore(file, new Callback() {
			@Override
			public void onResult(Object result, Object extra) {
				onSyncFinished();
			}
		});
	}

	/**
	 * Marks the global options as changed since the last sync (or as synced, with false).
	 */
	public void markSyncDirty(boolean dirty) {
		getDeckDatabase().setSyncDone(!dirty);
	}

	/**
	 * Saves decks and settings before an update starts changing them, as a sync does.
	 */
	public void prepareForUpdate() {
		saveAll();
	}
}
