/*
 * Holds app-wide state as a single shared object and runs startup: commonInit loads theme groups,
 * decks and global options, builds the option menus, applies first-run defaults when the database
 * was freshly copied plus one-time migrations guarded by pref flags, then calls startUp. Settings
 * screens reach this class through actionHandler and dialogListener, which only forward to its
 * private methods. Slow work runs on background threads: DeckRefreshTask applies pending deck
 * updates and posts onUpdateDone, which saves and resumes startUp, while paid-status and account
 * checks start their own tasks. Sync results arrive in onSyncFinished, which either notifies a
 * registered callback or drives the host activity.
 */
package app.settings;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import app.deck.Card;
import api.CardFormat;
import app.deck.CardTheme;
import app.deck.CardThemeGroup;
import app.deck.CloudStore;
import api.Deck;
import app.deck.DeckSyncController;
import app.deck.GlobalOptions;
import app.deck.ImportExporter;
import app.deck.LibraryController;
import app.deck.PurchaseManager;
import api.ThemeGroup;
import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.data2.Alarm;
import app.model.AesCipher;
import data.ButtonSet;
import app.model.DeckUpdater;
import app.model.PrefsStore;
import db.Database;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import table.MenuSection;
import table.OptionGroup;
import table.OptionItem;

public class AppSettings {
	/**
	 * Shared instance returned by getInstance; helper code such as loadFontList reaches state
	 * through it rather than through a passed reference.
	 */
	private static AppSettings instance;
	public boolean paidCheckDisabled;
	public boolean encryptResponses;
	public boolean altGoalMode;
	/**
	 * Database key derived in commonInit from getKeySeed, or from the alternate seed when
	 * encryptResponses is set, and handed to the Database singleton.
	 */
	private byte[] keyBytes;
	public boolean storeMediaExternal;
	public boolean packsEnabled;
	public double exportMsgShownDate;
	public boolean dbWarningOnly;
	private DeckSyncController deckSyncController;
	public boolean quizletCanWrite;
	public boolean animateCards;
	public boolean isPrimed;
	public CardFormat cardFormat;
	public boolean userIdValid;
	private PurchaseManager purchaseManager;
	private ImportExporter importExporter;
	public String statusText;
	private LibraryController libraryController;
	public double tokenExpires;
	private boolean isPaused;
	private CloudStore cloudStore;
	private float displayDensity;
	private Alarm alarm;
	private int displayWidth;
	public String userId;
	private boolean started;
	public String userName;
	/**
	 * Volatile because these two are read and written from background tasks as well as the main
	 * thread.
	 */
	private volatile boolean threadRunning;
	public String accountName;
	private volatile String threadResult;
	public boolean accountChecked;
	private boolean paidCheckRunning;
	public String userToken;
	private ArrayList pendingItems;
	public String refreshToken;
	public Callback syncHandler;
	public Activity syncActivity;
	public Bitmap blankBitmap;
	public String languageCode;
	public boolean dueCheckDone;
	public Typeface arabicTypeface;
	private AppContext settings;
	public HashMap extraData;
	public Typeface fontTypeface;
	private Application application;
	public boolean basicMenu;
	public int categoryLimit;
	public boolean importing;
	private boolean loaded;
	public int swipeLeftMeans;
	public boolean infoMsgShown;
	private Activity activity;
	public int swipeRightMeans;
	public boolean helpMsgShown;
	private String dataDir;
	public int swipeUpMeans;
	public double firstLaunchDate;
	private String externalDir;
	public int swipeDownMeans;
	public double trialDate;
	private String mediaDir;
	public int tapCenterMeans;
	private boolean dbCopied;
	public int tapLeftMeans;
	public int statDeckId;
	private boolean alreadyLoaded;
	public int tapRightMeans;
	public int quizPage;
	/**
	 * Count of live activities; onSyncFinished only raises its update alert when this is above
	 * zero.
	 */
	private int activityCount;
	public int tapTopMeans;
	public int tapBottomMeans;
	public boolean cloudIdColumnExists;
	public int browseSwipeLeftMeans;
	/**
	 * Maps a screen title to its OptionGroup, for example "Sync Log" and "Other Options"; it
	 * starts empty in commonInit.
	 */
	private HashMap screens;
	public int browseSwipeRightMeans;
	public int backupLocation;
	private ActionHandler actionHandler;
	public int browseSwipeUpMeans;
	public boolean cardIdColumnExists;
	private DialogListener dialogListener;
	public int browseSwipeDownMeans;
	public int deckDirection;
	public int browseTapCenterMeans;
	public boolean isTocfl;
	private SQLiteDatabase database;
	public int browseTapLeftMeans;
	private ArrayList decks;
	public int browseTapRightMeans;
	private ArrayList cardThemeGroups;
	public int browseTapTopMeans;
	public boolean enableEncryptedExport;
	public PrefsStore prefsStore;
	private ArrayList themeGroups;
	public int browseTapBottomMeans;
	public boolean paidHasUpdate;
	private GlobalOptions appSettings;
	public int answerButtonMode;
	private Activity hostActivity;
	public int cardsDone;
	public boolean cloudSyncEnabled;
	public boolean useJapaneseTheme;
	private Deck currentDeck;
	public boolean bluetoothMsgShown;
	public boolean applyToAllDecks;
	public boolean cramCanWrite;
	public boolean importEnabled;
	/**
	 * Fixed-size arrays of four; commonInit fills all four backup names.
	 */
	private String[] backupNames = new String[4];
	private boolean[] clearProgress = new boolean[4];
	private boolean[] clearExcludeFlags = new boolean[4];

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
			CardThemeGroup.loadAll(this.cardThemeGroups);
			this.themeGroups.clear();
			ThemeGroup.loadAll(this.themeGroups);
			this.decks.clear();
			Deck.loadAll(this.decks);
			this.appSettings.load();
			return;
		}

		// The key is set on Database before any list is loaded below, and it depends on
		// encryptResponses, so that flag must already be set when this runs.
		this.keyBytes = AesCipher.makeKey(this.encryptResponses ? getAltKeySeed() : getKeySeed());
		this.backupNames[0] = AppContext.decode("UD7JZHOEINIZ4PBJJZJV");
		this.backupNames[1] = AppContext.decode("NbrOY8kW8D+iLLAF3YCD+F+YnoJtLooUXdARsyAI");
		this.backupNames[2] = AppContext.decode("BmpMTzmkZ2");
		this.backupNames[3] = AppContext.decode("EGllBohwt9eLoHxDP_BGWPp1OQOX1AM15 BHazTx");
		// Done ahead of the loads that follow.
		Database.getInstance().key = this.keyBytes;

		CardThemeGroup.loadAll(this.cardThemeGroups = new ArrayList<>());
		ThemeGroup.loadAll(this.themeGroups = new ArrayList<>());
		Deck.loadAll(this.decks = new ArrayList<>());
		// isTocfl is set only when the deck found with tag 1 exists and its text path starts with
		// "tocfl".
		Deck firstDeck = Deck.findByTag(this.decks, 1, true);
		if (firstDeck != null && firstDeck.getTxtPath() != null && firstDeck.getTxtPath().startsWith("tocfl")) this.isTocfl = true;
		(this.appSettings = new GlobalOptions()).load();

		// Translations and saved settings are loaded before the menus are built, since the menus
		// and the checks below read those fields.
		this.extraData = new HashMap<>();
		this.loadTranslations();
		this.loadSettings();
		this.screens = new HashMap<>();

		// Forwards every option-screen request to the matching private method of this class, so
		// screens never touch the fields directly.
		this.actionHandler = new ActionHandler() {
			public void setItemValue(OptionItem optionItem, String value, ScreenActivity screenActivity) {
				AppSettings.this.setItemValue(optionItem, value, screenActivity);
			}
			public ArrayList getOptionList(OptionItem optionItem) {
				return AppSettings.this.getOptionList(optionItem);
			}
			public String getSettingValue(OptionItem optionItem) {
				return AppSettings.this.getSettingValue(optionItem);
			}
			public String validateSettingValue(OptionItem optionItem, String value) {
				return AppSettings.this.validateSettingValue(optionItem, value);
			}
			public void handleMenuItem(OptionItem optionItem, ScreenActivity screenActivity) {
				AppSettings.this.handleMenuItem(optionItem, screenActivity);
			}
			public String getDeckMode(OptionItem optionItem) {
				return AppSettings.this.getDeckMode(optionItem);
			}
			public void applyOption(OptionItem optionItem, String value, Deck deck1, Deck deck2, boolean flag1) {
				AppSettings.this.applyOption(optionItem, value, deck1, deck2, flag1);
			}
			public String describeOption(OptionItem optionItem, Deck deck1, Deck deck2) {
				return AppSettings.this.describeOption(optionItem, deck1, deck2);
			}
		};
		// Built after actionHandler is assigned; this is the only step between creating the empty
		// screens map and updateMediaOption.
		this.createGlobalOptionsMenu();

		this.dialogListener = new DialogListener() {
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
				deleteDeck((Deck)decks.get(0), null);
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
				getDeckSyncController().importFile(filePath, null);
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
			this.getAppSettings().getDeckOptions().setSlotValue(0, 0);
			this.getAppSettings().getDeckOptions().setSlotValue(1, 0);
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
			this.getAppSettings().getDeckOptions().setOptionsFlag(true);
			this.getAppSettings().getDeckOptions().setSlotMode(0, 1);
			this.getAppSettings().getDeckOptions().setSlotMode(1, 1);
			this.browseSwipeUpMeans = 15;
			this.browseSwipeDownMeans = 15;
			this.getAppSettings().setHideAnswers(true);

			int we = CardTheme.itemAt(0).getValue();
			int station = CardTheme.itemAt(8).getValue();
			int flooding = CardTheme.itemAt(13).getValue();

			// Each package id maps to item 13, item 8 or item 0; ids given item 0 also get slot
			// styles, and some of them set quizletCanWrite. Unmatched ids keep the default size.
			if (this.settings.getPackageId().equals("com.fillmore.jp.fp")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);

			else if (this.settings.getPackageId().equals("com.fillmore.jp.komuinshiken"))
				this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.johogijutsu"))
				this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.dokugaku"))
				this.getAppSettings().getDeckOptions().setSlotSize(flooding);

			else if (this.settings.getPackageId().equals("com.fillmore.jp.far")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.aa")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.bec")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.reg1")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.reg2")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.cpafarlite")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.batic")) this.getAppSettings().getDeckOptions().setSlotSize(station);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.social1")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.social2")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.FP2")) this.getAppSettings().getDeckOptions().setSlotSize(station);

			else if (this.settings.getPackageId().equals("com.fillmore.jp.FP3")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("jp.fillmoreplanning.syaroshi")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
			else if (this.settings.getPackageId().equals("com.fillmore.jp.kaibo")) {
				this.getAppSettings().getDeckOptions().setSlotSize(we);
				this.getAppSettings().getDeckOptions().setSlotStyle(0, 1);
				this.getAppSettings().getDeckOptions().setSlotStyle(1, 1);
				quizletCanWrite = true;
			}
			else if (this.settings.getPackageId().equals("com.fillmore.jp.shindan")) {
				this.getAppSettings().getDeckOptions().setSlotSize(we);
				this.getAppSettings().getDeckOptions().setSlotStyle(0, 1);
				this.getAppSettings().getDeckOptions().setSlotStyle(1, 1);
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.kanken")) {
				this.getAppSettings().getDeckOptions().setSlotSize(flooding);
				getAppSettings().setStudyMode(1);
				getAppSettings().setBrowseLimit(1);
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.e-boki3")) {
				this.getAppSettings().getDeckOptions().setSlotSize(we);
				this.getAppSettings().setStudyMode(1);
				this.getAppSettings().setBrowseLimit(1);
				quizletCanWrite = true;
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.kiken")) {
				this.getAppSettings().getDeckOptions().setSlotSize(we);
				quizletCanWrite = true;
			}

			else if (this.settings.getPackageId().equals("com.fillmore.jp.anki")) this.getAppSettings().getDeckOptions().setSlotSize(flooding);
		}

		// Runs once on existing installs as well as fresh ones, since only the pref flag guards
		// it.
		if (this.applyToAllDecks) {
			if (this.settings.getPrefInt("SettingsFixed_2014_02") != 1) {
				this.settings.putIntSave("SettingsFixed_2014_02", 1);
				this.browseSwipeUpMeans = 15;
				this.browseSwipeDownMeans = 15;
				this.getAppSettings().setHideAnswers(true);
			}
		}

		// These fresh-copy blocks run in order, so when several flags are on, the last block that
		// sets the slot size wins; with packsEnabled, item 23 replaces item 3.
		if (this.dbCopied) if (this.importEnabled) {
			int marlin = CardTheme.itemAt(3).getValue();
			this.getAppSettings().getDeckOptions().setSlotSize(marlin);
		}

		if (this.dbCopied) if (this.altGoalMode) {
			this.cardsDone = 2;
			int marlin = CardTheme.itemAt(3).getValue();
			this.getAppSettings().getDeckOptions().setSlotSize(marlin);
			this.getAppSettings().setRepeatCount(1);
			this.getAppSettings().setStudyMode(1);
			this.getAppSettings().setBrowseLimit(1);
			this.getAppSettings().getDeckOptions().setSlotType(2);
			this.getAppSettings().getDeckOptions().setOptionsFlag(true);
			this.settings.copyFileOrAsset("Fonts/NotoNaskhArabic-Regular.ttf", dataDir + "Fonts/NotoNaskhArabic-Regular.ttf", true);
		}

		if (this.dbCopied) if (this.packsEnabled) {
			this.getAppSettings().setShowWordList(true);
			int marlin = CardTheme.itemAt(23).getValue();
			this.getAppSettings().getDeckOptions().setSlotSize(marlin);
			this.getAppSettings().setStudyMode(1);
			this.getAppSettings().setBrowseLimit(1);
		}

		// Sets slot modes 0 through 4, five slots, unlike the two set for applyToAllDecks.
		if (this.dbCopied) if (this.encryptResponses) {
			this.cardsDone = 2;
			for (int i = 0; i < 5; i++) this.getAppSettings().getDeckOptions().setSlotMode(i, 1);
			this.swipeUpMeans = 15;
			this.swipeDownMeans = 15;
			this.browseSwipeUpMeans = 15;
			this.browseSwipeDownMeans = 15;
			this.getAppSettings().setDelaySeconds(2);
		}

		if (this.dbCopied) {
			// cardsDone becomes 1 only when none of the three blocks above set it to 2.
			if (!this.applyToAllDecks && !this.encryptResponses && !this.altGoalMode) this.cardsDone = 1;
			if (this.settings.isAmazonDevice()) this.getAppSettings().setShowWordList(true);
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
			this.settings.saveString("GoogleRefreshToken", null);
		}

		this.startUp();
	}

	private void stopAlarm() {
		getAlarm().stop();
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
			if (handler != null) handler.onComplete(null, null);
			else getSyncManager().resultPending = true;
			// The update alert needs notifications enabled, an update or pack update, and at least
			// one live activity.
			if (getAppSettings().notifyUpdates() && (getSyncManager().hasUpdate || getSyncManager().hasPackUpdate) && this.activityCount > 0) {
				this.settings.showAlert("Sync", "An update is available.", 1, null);
				return;
			}
		} else {
			// Finishing takes priority over everything else; exit code 6 is set first only when
			// the log was requested.
			if (getSyncManager().finishActivity) {
				if (getSyncManager().showLog) {
					setExitCode(6);
					this.hostActivity.finish();
					return;
				}
				this.hostActivity.finish();
				return;
			}
			// Opens the stored "Sync Log" screen through the pending-screen mechanism with
			// actionHandler as its handler.
			if (getSyncManager().showLog) {
				OptionGroup group = (OptionGroup)this.screens.get("Sync Log");
				this.settings.setPendingScreen(group, this.actionHandler);
				this.settings.openScreen(getActivity(), ScreenActivity.class);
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
		if (!this.cloudSyncEnabled && getAppSettings().needsPaidCheck() && !this.paidCheckRunning && !this.paidCheckDisabled) {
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
				swipeLeftMeans = 2;
				swipeRightMeans = 4;
				swipeUpMeans = 3;
				swipeDownMeans = 1;
				tapCenterMeans = 5;
				tapLeftMeans = 15;
				tapRightMeans = 15;
				tapTopMeans = 15;
				tapBottomMeans = 15;
				browseSwipeLeftMeans = 8;
				browseSwipeRightMeans = 9;
				browseSwipeUpMeans = 6;
				browseSwipeDownMeans = 5;
				browseTapCenterMeans = 5;
				browseTapLeftMeans = 15;
				browseTapRightMeans = 15;
				browseTapTopMeans = 15;
				browseTapBottomMeans = 15;
				getAppSettings().setButtons(ButtonSet.standard());
				getAppSettings().setExtraButtons(ButtonSet.defaults());
				getAppSettings().setDelaySeconds(0);
				answerButtonMode = 0;
				return;
			}
			// Same gestures as Standard, but with correct and wrong buttons and answerButtonMode
			// 1.
			if (button.equals("Show Correct & Wrong Buttons")) {
				swipeLeftMeans = 2;
				swipeRightMeans = 4;
				swipeUpMeans = 3;
				swipeDownMeans = 1;
				tapCenterMeans = 5;
				tapLeftMeans = 15;
				tapRightMeans = 15;
				tapTopMeans = 15;
				tapBottomMeans = 15;
				browseSwipeLeftMeans = 8;
				browseSwipeRightMeans = 9;
				browseSwipeUpMeans = 6;
				browseSwipeDownMeans = 5;
				browseTapCenterMeans = 5;
				browseTapLeftMeans = 15;
				browseTapRightMeans = 15;
				browseTapTopMeans = 15;
				browseTapBottomMeans = 15;
				getAppSettings().setButtons(ButtonSet.correctWrong());
				getAppSettings().setExtraButtons(ButtonSet.defaults());
				getAppSettings().setDelaySeconds(0);
				answerButtonMode = 1;
				return;
			}
			// Moves card actions from swipes to taps and sets a two-second delay.
			if (button.equals("Love to Tap")) {
				swipeLeftMeans = 15;
				swipeRightMeans = 15;
				swipeUpMeans = 15;
				swipeDownMeans = 15;
				tapCenterMeans = 5;
				tapLeftMeans = 4;
				tapRightMeans = 2;
				tapTopMeans = 3;
				tapBottomMeans = 1;
				browseSwipeLeftMeans = 15;
				browseSwipeRightMeans = 15;
				browseSwipeUpMeans = 15;
				browseSwipeDownMeans = 15;
				browseTapCenterMeans = 5;
				browseTapLeftMeans = 9;
				browseTapRightMeans = 8;
				browseTapTopMeans = 6;
				browseTapBottomMeans = 5;
				getAppSettings().setButtons(ButtonSet.standard());
				getAppSettings().setExtraButtons(ButtonSet.defaults());
				getAppSettings().setDelaySeconds(2);
				answerButtonMode = 0;
				return;
			}
			// Keeps horizontal swipes, moves vertical actions to top and bottom taps, and sets a
			// two-second delay.
			if (button.equals("Easy Scroll")) {
				swipeLeftMeans = 2;
				swipeRightMeans = 4;
				swipeUpMeans = 15;
				swipeDownMeans = 15;
				tapCenterMeans = 5;
				tapLeftMeans = 15;
				tapRightMeans = 15;
				tapTopMeans = 3;
				tapBottomMeans = 1;
				browseSwipeLeftMeans = 8;
				browseSwipeRightMeans = 9;
				browseSwipeUpMeans = 15;
				browseSwipeDownMeans = 15;
				browseTapCenterMeans = 5;
				browseTapLeftMeans = 15;
				browseTapRightMeans = 15;
				browseTapTopMeans = 6;
				browseTapBottomMeans = 5;
				getAppSettings().setButtons(ButtonSet.standard());
				getAppSettings().setExtraButtons(ButtonSet.defaults());
				getAppSettings().setDelaySeconds(2);
				answerButtonMode = 0;
				return;
			}
		} else if (!button.equals("Reset all excluded?") && !button.equals("Reset all to unknown?") || index != 1) {
			// For other dialogs the button text identifies the question; "Reset all flagged?" with
			// index 1 loads the cards and clears every flag.
			if (button.equals("Reset all flagged?") && index == 1) {
				currentDeck.loadCards();
				for (Card card : (ArrayList<Card>)currentDeck.getCards()) {
					card.setFlagged(false);
				}
			}
		} else {
			// Reached only for "Reset all excluded?" or "Reset all to unknown?" with index 1;
			// every card goes back to level 0, bounded by the deck's max level.
			currentDeck.loadCards();
			int maxLevel = currentDeck.getOptions().getMaxLevel();
			for (Card card : (ArrayList<Card>)currentDeck.getCards()) {
				card.setLevel(0, maxLevel);
			}
		}
	}

	private void updateMediaDir() {
		boolean useExternal = storeMediaExternal && externalDir != null;
		// For example with external storage off or no external dir, the media dir is dataDir plus
		// "Media/".
		mediaDir = (useExternal ? externalDir : dataDir) + "Media/";
	}

	private void noop() {}

	// Shows the internal and external media folders under the storage option
	private void updateMediaOption() {
		// Same rule as updateMediaDir, so the footer marks the folder actually in use.
		boolean useExternal = storeMediaExternal && externalDir != null;
		OptionGroup group = (OptionGroup)screens.get("Other Options");
		// The storage option is looked up in the last section of the "Other Options" screen; if it
		// is absent nothing changes.
		MenuSection section = group.getSection(group.getSections().size() - 1);
		OptionItem item = section.findItem("Store Media on External Storage");
		if (item != null) {
			// Hidden when there is no external dir, and the footer is then cleared to null.
			item.setHidden(externalDir == null);
			// The active folder gets a "* " prefix; with external storage in use the external line
			// is starred and the internal one is not.
			section.setFooter(externalDir != null
					? (useExternal ? "" : "* ") + "Internal Media: " + dataDir
					+ "Media/\n\n" + (!useExternal ? "" : "* ") + "External Media: " + externalDir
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
			new Thread(new AccountCheckTask(accountName)).start();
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
		return String.format(Locale.US, "%s%s", prefix, "KEY_SEED_PLACEHOLDER");
	}
}
