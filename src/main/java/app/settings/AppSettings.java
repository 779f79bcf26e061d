/*
 * Keeps the app-wide state of the flashcard program in one object. It holds display, study, sync,
 * login and purchase settings, along with the controllers, databases and open activities that
 * other code reads and writes directly through public fields. The only behavior here is starting a
 * user login. That method checks the saved credentials and reports the first missing one through
 * an alert. Otherwise it marks a login as running and hands the work to a LoginTask on a new
 * thread.
 */
package app.settings;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import app.deck.CloudStore;
import app.deck.DeckSyncController;
import app.deck.GlobalOptions;
import app.deck.ImportExporter;
import app.deck.LibraryController;
import app.model.PrefsStore;
import app.deck.PurchaseManager;
import app.deck.SyncManager;
import app.deck.SyncSettings;
import api.TableController;
import app.deck.TemplateSet;
import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.data2.Alarm;
import java.util.ArrayList;
import java.util.HashMap;
import ui.DeckView;

public class AppSettings {

	private static AppSettings instance;
	DecksActivity decksActivity;
	public boolean isPrimed;
	public boolean changed;
	public boolean allowCustomChoices;
	private TableController rootController;
	public String currentCategory;
	public boolean bluetoothMsgShown;
	public boolean fullScreenMsgShown;
	private byte[] buffer;
	public String languageCode;
	public boolean isPlaySoundEnabled;
	public boolean animateCards;
	public int showHeader;
	public boolean isVibrateOn;
	public boolean moreCardInfoMsgShown;
	public TableController deckController;
	public int swipeSensitivity;
	public double lastSyncTime;
	public boolean pictureAboveText;
	public TableController cardController;
	public String dateFormat;
	public ArrayList decks;
	public boolean moreCardInfo2MsgShown;
	private SyncSettings syncSettings;
	public boolean autoPlayVideo;
	public ArrayList categories;
	public boolean combinedFlag;
	private PrefsStore cardStats;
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
	private boolean importEnabled;
	public boolean drawingChanged;
	private GlobalOptions globalOptions;
	public String versionName;
	private float scaleFactor;
	private Alarm alarm;
	public String deviceName;
	private int keyboardHeightPercent;
	private CloudStore cloudStore;
	public double textScale;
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
	public String loginUserId;
	/**
	 * Volatile for the same reason as syncRunning: a status string written on one thread is
	 * visible to readers on others.
	 */
	private volatile String syncStatus;
	public boolean cramCanWrite;
	private boolean syncCancelled;
	private ScreenActivity screen;
	public String loginUserName;
	public boolean userIdValid;
	private ArrayList pendingTasks;
	/**
	 * A non-null value makes startUserLogin return at once, so a held token counts as an existing
	 * login no matter what the ID or name fields contain.
	 */
	public String loginToken;
	public ActionHandler actionHandler;
	private ArrayList listeners;
	public int zoomFactor;
	public Activity currentActivity;
	private ArrayList openActivities;
	public boolean keepScreenOn;
	/**
	 * startUserLogin sets this on the calling thread before the login thread starts, so any check
	 * made right after that call already sees true.
	 */
	public boolean loginInProgress;
	private int batchSize;
	public String exportPath;
	public int limitL2;
	private boolean dataLoaded;
	public String importPath;
	public Bitmap backgroundImage;
	public String fontName;
	public boolean showStatusBar;
	public Typeface defaultTypeface;
	private AppHelper settings;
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
	public int btCmdX;
	public double speechRate;
	public boolean autoAdvance;
	private String dataDirectory;
	public int multiSelectCatAction;
	public String buildLabel;
	public boolean showTimer;
	private boolean paused;
	public int limit;
	public int screenWidth;
	public boolean showHints;
	private boolean resumed;
	public int screenHeight;
	public int fontSize;
	public boolean shuffleCards;
	private int orientation;
	public int cardFontSize;
	public int answerFontSize;
	public String lastSearch;
	private int activityCount;
	public int backgroundColor;
	public boolean reverseCards;
	public TemplateSet templateSet;
	public boolean restartNeeded;
	public int textColor;
	public int highlightColor;
	public int themeIndex;
	private HashMap cache;
	public int sortOrder;
	public boolean showProgressBar;
	public int launchCount;
	private DialogListener dialogListener;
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
	public DeckView activeDeck;
	private ArrayList syncQueue;
	public int reminderMinute;
	public boolean reminderEnabled;
	public DeckView sourceDeck;
	private ArrayList recentFiles;
	public int toolbarHeight;
	public boolean tabletLayout;
	public DeckView targetDeck;
	private ImportExporter importExporter;
	public int statusBarHeight;
	public boolean landscapeOnly;
	public DeckView statsFilter;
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
	 * Fixed at four entries, created together with the object; entries start as null until
	 * something assigns them.
	 */
	private String[] labels = new String[4];
	/**
	 * Four flags that start false, matching the four entries of labels.
	 */
	private boolean[] clearProgress = new boolean[4];
	private boolean[] clearExcludeFlags = new boolean[4];

	// Starts the login in the background once user ID and name are present and no token exists yet.
	private void startUserLogin(ScreenActivity activity) {
		// Checked before the ID and name, so a second call after a token exists shows no alerts
		// and starts no new thread.
		if (loginToken != null) return;
		// The ID is checked before the name, so when both are null only the User ID alert appears.
		// The user must fill it in and call again to hear about the name.
		if (loginUserId == null) {
			settings.showAlert(null, "Please enter User ID", 1, null);
			return;
		}
		if (loginUserName == null) {
			settings.showAlert(null, "Please enter User Name", 1, null);
			return;
		}
		// This is written through getInstance() rather than this, so the flag lands on whatever
		// that accessor returns. It is set before the thread exists so that the running state is
		// visible before the task does any work.
		getInstance().loginInProgress = true;
		// The activity goes to the task, which may need it once the background work finishes; no
		// reference to the thread is kept.
		Thread thread = new Thread(new LoginTask(activity));
		// start() runs the task on the new thread and returns at once; calling run() instead would
		// block this caller until the login finished.
		thread.start();
	}
}
