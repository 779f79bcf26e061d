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
package app.settings;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.provider.Settings;
import app.deck.CloudStore;
import api.Deck;
import app.deck.DeckOptions;
import app.deck.DeckSyncController;
import app.deck.GlobalOptions;
import app.util.App;
import callbacks.ActionHandler;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.PaidDecksActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.translate.LanguageStore;
import app.model.AesCipher;
import app.model.DeckUpdater;
import app.model.DocumentInfo;
import app.model.PrefsStore;
import app.model.WeightedItem;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import table.OptionGroup;
import table.OptionItem;

public class AppSettings
{
	private Application application;
	private Activity activity;
	private Activity hostActivity;
	private ArrayList entries;
	/**
	 * Top-level decks. createDeck appends here when no parent is given, and PaidCheckTask searches
	 * this list by tag.
	 */
	private ArrayList decks;
	public Deck statsFilter;
	private Deck currentDeck;
	private Deck currentDeck2;
	private Deck activeDeck;
	public boolean changed;
	private String dataDir;
	private ArrayList pending;
	private AppUtils settings;
	private ActionHandler colorSettings;
	private CloudStore audioManager;
	private DeckSyncController deckIo;
	/**
	 * Count of activities started and not yet stopped. Only the 0 to 1 and 1 to 0 transitions
	 * trigger the foreground and background hooks.
	 */
	private int activityCount;
	private boolean dbCopied;
	public PrefsStore cardStats;
	private int sdkVersion;
	/**
	 * Set only by setTerminated. Being volatile, a write made on one thread is seen by reads on
	 * other threads.
	 */
	private volatile boolean ready;
	/**
	 * initialize sets this to true. While it is true, onActivityStarted skips onAppForeground.
	 */
	private boolean loaded;
	private boolean isPaused;
	private boolean debugMode;
	public int cardCount;
	/**
	 * Maps screen captions to OptionGroup objects. FontListTask rebuilds the group stored under
	 * "Download Font".
	 */
	private HashMap screens;
	DecksActivity decksScreen;
	public DecksActivity decksActivity;
	public DecksActivity decksActivity2;
	/**
	 * Translation pairs filled by loadTranslations. The key is the source text and the value is
	 * the translated text.
	 */
	public HashMap extraData;
	private Alarm alarm;
	public boolean isKindle;
	public ArrayList cardList;
	private int pageIndex;
	public int categoryLimit;
	private GlobalOptions appSettings;
	public String languageCode;
	private boolean forceEnglish;
	public boolean applyToAllDecks;
	public boolean isChineseApp;
	public boolean useJapaneseTheme;
	public boolean importEnabled;
	public boolean cloudSyncEnabled;
	private volatile String cachedUserName;
	public int syncLocation;
	/**
	 * Key bytes returned by getCipherKey, which PaidCheckTask uses to decrypt responses.
	 */
	private byte[] fileBytes;
	public boolean reverseCards;
	public boolean autoFlip;
	public boolean tabletLayout;
	public boolean darkMode;
	public boolean isConnected;
	public boolean isPlaySoundEnabled;
	public boolean customLite;
	public boolean packDecksEnabled;
	public boolean altGoalMode;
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
	public int swipeSensitivity;
	public boolean allowCustomChoices;
	public int browseTapTopMeans;
	public int browseTapBottomMeans;
	public int browseTapLeftMeans;
	public int browseTapRightMeans;
	public int browseTapMeans;
	public int browseUpMeans;
	public int browseDownMeans;
	public int browseLeftMeans;
	public int browseRightMeans;
	public int standardTapRightMeans;
	public int standardUpMeans;
	public int standardTapLeftMeans;
	public int standardDownMeans;
	public int standardLeftMeans;

	public boolean bluetoothMsgShown;
	public boolean deckEditMsgShown;
	public boolean fullScreenMsgShown;
	public boolean libraryWarningShown;
	public boolean downArrowInfoShown;
	public boolean moreCardInfoMsgShown;
	public boolean moreCardInfo2MsgShown;
	public boolean fullScreen;
	public boolean animateCards;
	public boolean mouseAltControl;
	public boolean keepScreenOn;
	public boolean vibrateEnabled;
	public boolean autoPlayAudio;
	public int lockOrientation;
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
			String text = settings.readTextAsset("Translate_" + languageCode.substring(0, 2) + ".txt", true);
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
		this.ready = true; }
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
		this.cachedUserName = text; }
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
			parent.getPendingList().add(deck); }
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
			newPos = parent.getNewCards().size(); }

		// The first argument is the parent's due count, or 0 for a top-level deck. Apart from
		// title and flag, the other arguments are fixed defaults.
		deck = new Deck((parent == null) ? 0 : parent.getDueCount(), newPos, title, null, 3, null, flag, null, 0, 0, 0, 0, null, null,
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
		String caption = item.getCaption();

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
						group.clearSection(0);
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
									group.addItem(0, "Download Font", tabs[1], "Button L", null, 0, null, null, null, isFound, 0, tabs[2]);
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
}
