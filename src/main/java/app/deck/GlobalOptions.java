/*
 * Keeps the app-wide study and display options in memory, loads them from the Version table and
 * writes them back. applyAppProfile has to run before saveSettings and before any getter of stored
 * options. It sets the profile flags from AppSettings and the package id, rebuilds the button
 * lists, then decodes a 48-byte blob of packed bits and small numbers plus a text string of named
 * settings. It falls back to resetDefaults when the blob or its session count is out of range.
 * saveSettings packs the same fields into the same byte positions and key names, so a field added
 * on one side needs the matching position on the other.
 */
package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.model.CardFlag;
import app.model.Color2;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GlobalOptions
{
	/**
	 * Both singletons are captured once when the class loads and are shared by every instance; app
	 * supplies the profile switches and the database, helper the preferences and the parsing and
	 * joining utilities.
	 */
	private static final AppHelper helper = AppHelper.getInstance();
	private static final AppSettings app = AppSettings.getInstance();

	// display labels set to constant values
	private String flashcardsLabel;
	/**
	 * Neither label is stored in the blob or the settings string; both stay null until
	 * applyAppProfile assigns them.
	 */
	private String extraInfoLabel;

	// app profile override
	private boolean showAdBanner;
	/**
	 * Apart from reviewMode, which is a blob bit, applyAppProfile sets these fields afresh on each
	 * call and saveSettings never writes them.
	 */
	private boolean showAdvanced;
	private boolean showCountdown;
	private boolean showSortOptions;
	private boolean useSpecialLayout;
	private boolean showHeaderIcons;
	private boolean showKanaOnly;
	private boolean showPlayer;
	private boolean showBrowseCounts;
	private boolean showLegend;
	private boolean showSentences;
	private boolean showIntro;
	private int layoutMode;
	private boolean showAudioHints;
	private boolean showFlipAnim;
	private boolean showPronunciation;
	private boolean showExamples;
	private boolean showMemoHints;
	private boolean showReadings;
	private boolean allowImport;
	private boolean showMnemonicHelp;
	private boolean showHistory;
	private boolean reviewMode;
	private boolean useLegacyMode;

	// card view display flags
	private boolean showReading;
	/**
	 * Each flag in this group is one bit of blob byte 0 (showReading through showPhonetic) or byte
	 * 6 (showLatin through showGloss); savePassword is bit 5 of byte 0.
	 */
	private boolean showStroke;
	private boolean showTone;
	private boolean showHanzi;
	private boolean showPinyinLabel;
	private boolean savePassword;
	private boolean showEnglish;
	private boolean showPhonetic;
	private boolean showLatin;
	private boolean showNumbers;
	private boolean showKana;
	private boolean showSoundBar;
	private boolean showCounts;
	private boolean showPrompt;
	private boolean showWordList;
	private boolean showGloss;

	// general behavior flags
	private boolean needsRefresh;
	/**
	 * needsRefresh and useCache are bits 0 and 1 of blob byte 7; the ints below are packed into
	 * narrow bit fields of bytes 8, 9 and 20, so each survives a save only within its width, for
	 * example audioMode 0-3 and cardsPerSession 0-63.
	 */
	private boolean useCache;
	private boolean useLocalAudio;
	private int hotkeyMode;
	private int colorScheme;
	private int audioMode;
	private int cardsPerSession;
	private int quizType;

	// params
	private int studyMode;
	/**
	 * studyMode and reviewLimit share byte 10 and browseLimit and listOrder share byte 11, four
	 * bits each; autoFlipSeconds, maxNewCards and maxReviewCards take a whole byte (0-255);
	 * penWidth, fontScale and delaySeconds share byte 13.
	 */
	private int reviewLimit;
	private int browseLimit;
	private int listOrder;
	private int autoFlipSeconds;
	private int delaySeconds;
	private int maxNewCards;
	private int maxReviewCards;
	private int penWidth;
	private int fontScale;
	/**
	 * Stored as the three bytes 16-18; pure black or pure white hands the choice to the card theme
	 * in resolveBackgroundColor.
	 */
	Color2 backgroundColor;
	private int textSize;
	private int soundMode;

	// user interface flags
	private boolean autoPlay;
	/**
	 * These flags are declared in the order of their bits in blob byte 1, from autoPlay as bit 0
	 * to confirmDelete as bit 7.
	 */
	private boolean shuffleCards;
	private boolean showExample;
	private boolean showNotes;
	private boolean showCounter;
	private boolean showProgress;
	private boolean showTimer;
	private boolean confirmDelete;

	// misc. flags
	private boolean useDarkTheme;
	/**
	 * useDarkTheme to showHint fill byte 2 in this order; showScore to logVerbose are bits 0-3 of
	 * byte 3, whose bits 4-7 are the card list flags below.
	 */
	private boolean showAnswerFirst;
	private boolean speakAnswer;
	private boolean showDefinition;
	private boolean showKeyboard;
	private boolean showMnemonic;
	private boolean allowSkip;
	private boolean showHint;
	private boolean showScore;
	private boolean autoSync;
	private boolean hideAnswers;
	private boolean logVerbose;

	// card list flags
	private boolean showCardCount;
	private boolean autoAdvance;
	private boolean cacheLoaded;
	private boolean useSound;

	// cloud account e-mails
	private String dropboxEmail;
	/**
	 * Neither address is in the blob; applyAppProfile reads both from preferences and saveSettings
	 * writes them back there.
	 */
	private String googleEmail;

	// jpa-specific flags
	private boolean groupByDeck;
	/**
	 * groupByDeck through lockedDeck make up byte 4 in declaration order; hideRareChars through
	 * showHeader share byte 5 with reviewMode; showSimplified, allowEdit, showAllWords,
	 * reverseCards and studyReverse sit in byte 7.
	 */
	private boolean showFurigana;
	private boolean showOnlyKanji;
	private boolean showBrowseTab;
	private boolean showSimplified;
	private boolean allowEdit;
	private boolean showAllWords;
	private boolean reverseCards;
	private boolean studyReverse;
	private boolean randomOrder;
	private boolean sortAlpha;
	private boolean sortByDate;
	private boolean lockedDeck;
	private boolean hideRareChars;
	private boolean showLargeFont;
	private boolean showAudioButton;
	private boolean showTranslation;
	private boolean showHeader;

	// tocfl-specific flags
	private int tradSimpMode;

	// tocfl-specific vars
	private long vocabSyncDate;
	/**
	 * Comma-separated hex colors, one per palette slot; it is saved under TocflToneColorList only
	 * when app.isTocfl, and null means every slot uses defaultPalette.
	 */
	private String toneColorList;
	/**
	 * A null slot 0 marks the palette as not yet parsed; getPaletteColor and setPaletteColor fill
	 * all ten slots on first use.
	 */
	private Color2[] colorPalette = new Color2[10];

	/**
	 * Replaced with fresh default lists on every applyAppProfile call, then reordered and enabled
	 * from the settings string; saveSettings writes their order and enabled codes back.
	 */
	ArrayList browseButtons;
	ArrayList studyButtons;
	/**
	 * Built from the DeckOptions entry of the settings string, or from null by resetDefaults;
	 * saveSettings calls toConfigString on it, so it has to be set before any save.
	 */
	DeckOptions deckOptions;

	// skin objects
	private boolean skinChanged;
	/**
	 * Kept equal to skin.getThemeId() after every lookup, and written as the two little-endian
	 * bytes 22-23, so ids must fit in 16 bits.
	 */
	private int skinId;
	private AppTheme skin;

	/**
	 * Low nibble of byte 19; it picks the skin by type when the stored skinId is 0.
	 */
	private int themeIndex;

	// misc. data
	private long syncTimestamp;

	/**
	 * Options with no bit in the numeric blob, kept by name in the settings string. A name never
	 * set reads its default from EXTRA_DEFAULTS.
	 */
	private final HashMap<String, String> extraSettings = new HashMap<>();
	/**
	 * The static block stores booleans as "true" or "false" and numbers as decimal text, the forms
	 * getExtraFlag and getExtraInt read.
	 */
	private static final HashMap<String, String> EXTRA_DEFAULTS = new HashMap<>();
	static
	{
		EXTRA_DEFAULTS.put("SyncMasterOn", "false");
		EXTRA_DEFAULTS.put("SyncShowReminder", "true");
		EXTRA_DEFAULTS.put("SyncWifiOnly", "false");
		EXTRA_DEFAULTS.put("SyncExportDatabase", "false");
		EXTRA_DEFAULTS.put("SyncExportNewDecks", "false");
		EXTRA_DEFAULTS.put("SyncAddNewDecks", "false");
		EXTRA_DEFAULTS.put("SyncNewDecks", "false");
		EXTRA_DEFAULTS.put("SyncDisabled", "false");
		EXTRA_DEFAULTS.put("SyncDone", "false");
		EXTRA_DEFAULTS.put("WordListsSynced", "false");
		EXTRA_DEFAULTS.put("StoreMediaOn", "0");
		EXTRA_DEFAULTS.put("NotifyUpdates", "true");
		EXTRA_DEFAULTS.put("NeedsPaidCheck", "false");
		EXTRA_DEFAULTS.put("PendingSync", "false");
		EXTRA_DEFAULTS.put("HideRepeatMissed", "false");
		EXTRA_DEFAULTS.put("SpacedRepetition", "true");
		EXTRA_DEFAULTS.put("UndoEnabled", "true");
		EXTRA_DEFAULTS.put("ColorLineHidden", "false");
		EXTRA_DEFAULTS.put("NumberKeyboard", "false");
		EXTRA_DEFAULTS.put("DecimalKeyboard", "false");
		EXTRA_DEFAULTS.put("Paid", "false");
		EXTRA_DEFAULTS.put("OptionalWords", "false");
		EXTRA_DEFAULTS.put("PrivateAccess", "false");
		EXTRA_DEFAULTS.put("MixedMode", "false");
		EXTRA_DEFAULTS.put("Pictures", "true");
		EXTRA_DEFAULTS.put("Sounds", "true");
		EXTRA_DEFAULTS.put("TranslationDisabled", "false");
		EXTRA_DEFAULTS.put("AllowQuickReturn", "false");
		EXTRA_DEFAULTS.put("SyncProvider", "0");
		EXTRA_DEFAULTS.put("SyncMode", "0");
		EXTRA_DEFAULTS.put("SharingMode", "0");
		EXTRA_DEFAULTS.put("ImportFormat", "0");
		EXTRA_DEFAULTS.put("SyncCount", "0");
	}

	/**
	 * Returns null while the palette is unparsed; otherwise it writes the ten slots back as
	 * comma-separated hex in slot order, the format loadPalette splits, calling toHex on every
	 * slot.
	 */
	private String joinPalette()
	{
		if (colorPalette[0] == null)
			return null;

		return String.format(Locale.US, "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
				colorPalette[0].toHex(),
				colorPalette[1].toHex(),
				colorPalette[2].toHex(),
				colorPalette[3].toHex(),
				colorPalette[4].toHex(),
				colorPalette[5].toHex(),
				colorPalette[6].toHex(),
				colorPalette[7].toHex(),
				colorPalette[8].toHex(),
				colorPalette[9].toHex()
		);
	}

	/**
	 * Puts fixed defaults into most blob-backed fields; it runs when the blob has the wrong length
	 * or yields a cardsPerSession outside 5-200. savePassword is the one value taken from
	 * preferences, the skin is looked up by name, and deckOptions is built from a null config.
	 * cardsPerSession 18 and the limits of 5 lie inside the ranges the blob can carry.
	 */
	private void resetDefaults()
	{
		showReading = true;
		showStroke = true;
		showTone = false;
		showHanzi = false;
		showPinyinLabel = false;
		// A nonzero SavePassword preference means true; on a successful load, bit 5 of blob byte 0
		// replaces this.
		savePassword = helper.getPrefInt("SavePassword") != 0;

		showEnglish = true;
		showPhonetic = false;

		studyReverse = false;

		autoPlay = true;
		shuffleCards = false;
		showExample = true;
		showNotes = true;
		showCounter = true;
		showProgress = true;
		showTimer = true;
		confirmDelete = false;

		useDarkTheme = false;
		showAnswerFirst = true;
		speakAnswer = true;
		showDefinition = true;
		showKeyboard = true;
		showMnemonic = true;
		allowSkip = true;
		showHint = true;
		showScore = true;
		autoSync = true;
		hideAnswers = false;
		logVerbose = false;

		showCardCount = true;
		autoAdvance = true;
		cacheLoaded = false;
		useSound = false;

		// jpa-specific flags
		groupByDeck = false;
		showFurigana = false;
		showOnlyKanji = false;
		showBrowseTab = false;
		randomOrder = false;
		sortAlpha = false;
		sortByDate = false;
		lockedDeck = false;
		reviewMode = false;
		hideRareChars = false;
		showLargeFont = false;
		showTranslation = false;
		showHeader = false;

		showLatin = false;
		showNumbers = false;
		showKana = false;
		showSoundBar = false;
		showCounts = false;
		showPrompt = false;
		showWordList = false;
		showGloss = false;

		syncTimestamp = 0L;
		needsRefresh = false;
		useCache = false;
		hotkeyMode = 0;
		colorScheme = 0;
		audioMode = 0;
		cardsPerSession = 18;
		quizType = 0;
		studyMode = 0;
		reviewLimit = 0;
		browseLimit = 0;
		listOrder = 0;
		autoFlipSeconds = 0;
		penWidth = 0;
		fontScale = 0;
		delaySeconds = 0;
		maxNewCards = 5;
		maxReviewCards = 5;
		backgroundColor = new Color2(0.0F, 0.0F, 0.0F, 1.0F);
		textSize = 0;
		soundMode = 0;
		skin = AppTheme.findByName("Default");
		skinId = skin.getThemeId();
		skinChanged = false;
		themeIndex = 0;

		deckOptions = new DeckOptions((String) null);
	}

	/**
	 * Fills all ten slots from defaultPalette first, then replaces a slot only where toneColorList
	 * has an entry that Color2.fromHex parses to a non-null color. With a stored list of three
	 * entries, slots 0-2 take the stored colors and 3-9 keep their defaults; split with -1 keeps
	 * empty entries, so positions never shift.
	 */
	private void loadPalette()
	{
		String str = toneColorList;
		String[] str2 = defaultPalette().split(",", -1);
		String[] str3 = (str == null) ? null : str.split(",", -1);

		for(int i = 0; i < 10; i++)
			colorPalette[i] = Color2.fromHex(str2[i]);

		for(int i = 0; i < 10; i++)
		{
			String tmp = (str3 == null || str3.length <= i) ? null : str3[i];
			Color2 tmp2 = (tmp == null) ? null : Color2.fromHex(tmp);

			if(tmp2 != null)
				colorPalette[i] = tmp2;
		}
	}

	/**
	 * Ten comma-separated hex entries, one per slot; loadPalette indexes them 0-9, so the count
	 * has to stay at ten.
	 */
	private String defaultPalette()
	{
		return "e30000,01b31c,150ff0,8800bf,777777,ff8080,80ff80,8080ff,df80ff,c6c6c6";
	}

	public boolean getShowHistory() { return showHistory; }
	public boolean getShowHanzi() { return showHanzi; }
	public void setShowKeyboard(boolean value) { this.showKeyboard = value; }
	public void setShowCardCount(boolean value) { showCardCount = value; }
	public boolean getShowAudioHints() { return this.showAudioHints; }
	public boolean getShowMnemonic() { return this.showMnemonic; }
	public void setShowReading(boolean value) { showReading = value; }
	/**
	 * Saved in bits 4-5 of byte 8, so only 0-3 round-trips; for 4 the set bit falls outside the
	 * 0x30 mask and reads back as 0.
	 */
	public void setAudioMode(int value) { audioMode = value; }
	public boolean getUseSpecialLayout() { return useSpecialLayout; }
	public boolean getShowDefinition() { return showDefinition; }
	public void setShowStroke(boolean value) { showStroke = value; }
	public void setAllowEdit(boolean value) { allowEdit = value; }
	public boolean getShowReadings() { return showReadings; }
	public boolean getSpeakAnswer() { return speakAnswer; }
	public void setShowTranslation(boolean value) { showTranslation = value; }
	public void setShowAllWords(boolean value) { showAllWords = value; }
	public boolean getShowLegend() { return showLegend; }
	public boolean getAllowSkip() { return this.allowSkip; }
	/**
	 * saveSettings keeps four bits for this next to audioMode, so 0-15 round-trips; 16 with
	 * audioMode 0 reads back as colorScheme 0 and audioMode 1.
	 */
	public void setColorScheme(int value) { this.colorScheme = value; }
	public void setReverseCards(boolean value) { reverseCards = value; }
	public boolean getShowFlipAnim() { return showFlipAnim; }
	public boolean getShowTone() { return showTone; }
	/**
	 * High nibble of byte 19 on save, so 0-15 round-trips.
	 */
	public void setTextSize(int value) { textSize = value; }
	/**
	 * Saved only for tocfl apps and only when nonzero; isSimplified and isTraditional interpret
	 * the values 0-3.
	 */
	public void setTradSimpMode(int value) { tradSimpMode = value; }
	public boolean getShowExamples() { return showExamples; }
	public int getAutoFlipSeconds() { return autoFlipSeconds; }
	public void setShowHint(boolean value) { this.showHint = value; }
	public void setShowSimplified(boolean value) { this.showSimplified = value; }
	public boolean getShowPronunciation() { return showPronunciation; }
	public boolean getSyncEnabled() { return autoSync; }
	public void setShowAnswerFirst(boolean value) { showAnswerFirst = value; }
	public void setVocabSyncDate(long value) { this.vocabSyncDate = value; }
	public boolean getShowBrowseCounts() { return this.showBrowseCounts; }
	public int getListOrder() { return this.listOrder; }
	/**
	 * Low nibble of byte 11; a value over 15 spills into listOrder's nibble, so 16 with listOrder
	 * 0 reads back as browseLimit 0 and listOrder 1.
	 */
	public void setBrowseLimit(int value) { this.browseLimit = value; }

	/**
	 * A null color is ignored. The palette is loaded first if needed, so the other nine slots hold
	 * real colors before joinPalette rewrites toneColorList; tone must be 0-9. saveSettings
	 * persists the new list only for tocfl apps.
	 */
	public void setPaletteColor(Color2 color, int tone)
	{
		if(color == null)
			return;

		if(colorPalette[0] == null)
			loadPalette();

		colorPalette[tone] = color;
		toneColorList = joinPalette();
	}

	public boolean getShowMnemonicHelp() { return showMnemonicHelp; }
	public int getReviewLimit() { return reviewLimit; }
	/**
	 * Low nibble of byte 10 beside reviewLimit, so 0-15 round-trips.
	 */
	public void setStudyMode(int value) { this.studyMode = value; }
	public AppTheme getSkin() { return skin; }
	public boolean getShowFurigana() { return this.showFurigana; }
	public boolean getLockedDeck() { return this.lockedDeck; }
	public void setUseSound(boolean value) { this.useSound = value; }
	public ArrayList getBrowseButtons() { return browseButtons; }
	public boolean getAutoPlay() { return autoPlay; }
	public boolean getShowGloss() { return this.showGloss; }
	public void setUseDarkTheme(boolean value) { this.useDarkTheme = value; }
	public ArrayList getStudyButtons() { return studyButtons; }
	public boolean getShuffleCards() { return shuffleCards; }
	public boolean getShowWordList() { return this.showWordList; }
	public void setShowLargeFont(boolean value) { this.showLargeFont = value; }
	public boolean getAllowEdit() { return this.allowEdit; }
	public boolean getShowExample() { return showExample; }
	public boolean getShowSoundBar() { return showSoundBar; }
	public void setGroupByDeck(boolean value) { this.groupByDeck = value; }
	public boolean getShowAllWords() { return this.showAllWords; }
	public boolean getShowNotes() { return showNotes; }
	public boolean getShowNumbers() { return showNumbers; }
	public void setStudyReverse(boolean value) { this.studyReverse = value; }
	/**
	 * True for modes 0 and 2; a mode outside 0-3 makes both this and isTraditional false.
	 */
	public boolean isSimplified() { return tradSimpMode == 0 || tradSimpMode == 2; }
	// Traditional first: "Traditional" (1) or "Trad. + Simplified" (3).
	public boolean isTraditional() { return tradSimpMode == 1 || tradSimpMode == 3; }
	public boolean getShowCounter() { return showCounter; }
	public boolean getShowKana() { return this.showKana; }
	public void setShowPhonetic(boolean value) { this.showPhonetic = value; }
	public boolean getReverseCards() { return this.reverseCards; }
	public boolean getShowProgress() { return showProgress; }
	public boolean getShowLatin() { return showLatin; }
	/**
	 * Only the low six bits are saved, and the next load resets all defaults unless the value is
	 * 5-200, so only 5-63 survive. 64 writes 0x40 with quizType 0, which reads back as
	 * cardsPerSession 0 and quizType 1, and that triggers the reset.
	 */
	public void setCardsPerSession(int value) { this.cardsPerSession = value; }
	public int getTradSimpMode() { return tradSimpMode; }
	public boolean isReviewMode() { return reviewMode; }
	public boolean getShowCounts() { return showCounts; }
	public void setSortByDate(boolean value) { this.sortByDate = value; }
	public boolean getShowSimplified() { return showSimplified; }
	public boolean getShowTimer() { return showTimer; }
	public int getSoundMode() { return soundMode; }
	public void setSortAlpha(boolean value) { this.sortAlpha = value; }
	public long getVocabSyncDate() { return this.vocabSyncDate; }
	public boolean getConfirmDelete() { return confirmDelete; }
	public boolean getShowPrompt() { return showPrompt; }

	/**
	 * An equal value returns at once; otherwise anything outside 1-250 becomes 5, so 300 becomes 5
	 * and 120 is kept. The range fits the single unsigned byte saveSettings writes.
	 */
	public void setMaxReviewCards(int value)
	{
		if(maxReviewCards == value)
			return;

		maxReviewCards = value;

		if(value < 1 || value > 250)
			maxReviewCards = 5;
	}

	/**
	 * Parses the palette on the first call; index must be 0-9, and the returned Color2 is the
	 * array's own element.
	 */
	public Color2 getPaletteColor(int index)
	{
		if(colorPalette[0] == null)
			loadPalette();

		return colorPalette[index];
	}

	public DeckOptions getDeckOptions() { return deckOptions; }
	public boolean getAutoAdvance() { return autoAdvance; }

	/**
	 * Same rule as setMaxReviewCards: 0 or 251 becomes 5, unless the field already holds that
	 * value, in which case nothing changes.
	 */
	public void setMaxNewCards(int value)
	{
		if(maxNewCards == value)
			return;

		maxNewCards = value;

		if(value < 1 || value > 250)
			maxNewCards = 5;
	}

	public String getDropboxEmail() { return this.dropboxEmail; }
	public boolean getShowCardCount() { return showCardCount; }
	public void setHideRareChars(boolean value) { this.hideRareChars = value; }
	public boolean getShowKeyboard() { return showKeyboard; }
	public int getAudioMode() { return audioMode; }
	public void setShowOnlyKanji(boolean value) { this.showOnlyKanji = value; }
	public boolean getShowReading() { return showReading; }
	public void setRandomOrder(boolean value) { this.randomOrder = value; }
	public boolean getShowStroke() { return showStroke; }
	public void setShowBrowseTab(boolean value) { this.showBrowseTab = value; }
	public boolean getShowTranslation() { return this.showTranslation; }

	/**
	 * Rebuilds every option from scratch. It sets fixed labels and profile defaults and applies
	 * one override branch chosen by AppSettings. It then creates fresh button lists, decodes the
	 * stored blob and settings string from the Version table, and reads the two account emails
	 * from preferences.
	 */
	public void applyAppProfile()
	{
		// generic display labels
		flashcardsLabel = "Flashcards";
		extraInfoLabel = "Extra Info 2";

		// app profile defaults
		showAdBanner = true;
		// The ad banner alone is cleared outside the profile chain, whenever cloudSyncEnabled is
		// false and dbWarningOnly is true.
		showAdvanced = false;
		showCountdown = true;
		showSortOptions = true;
		useSpecialLayout = false;
		showHeaderIcons = true;
		showKanaOnly = true;
		showPlayer = true;
		showBrowseCounts = true;
		showLegend = true;
		showSentences = true;
		showIntro = true;
		layoutMode = 5;
		showAudioHints = true;
		showFlipAnim = true;
		showPronunciation = true;
		showExamples = true;
		showMemoHints = true;
		showReadings = true;
		allowImport = true;
		showMnemonicHelp = false;
		showHistory = true;
		useLegacyMode = false;

		// brute-force profile override logic
		if(!app.cloudSyncEnabled && app.dbWarningOnly)
			showAdBanner = false;

		// Only the first set flag in this else-if chain applies, with applyToAllDecks checked
		// first; when none is set, the defaults above stand.
		if(app.applyToAllDecks)
		{
			showAdvanced = true;
			showKanaOnly = false;
			showPlayer = false;
			showPronunciation = false;
			layoutMode = 1;
			showMemoHints = false;
			showReadings = false;
			showHistory = false;
			showLegend = false;
			showSentences = false;

			// The package id is compared by exact string in order and the first match wins; an
			// unmatched id keeps this branch's settings with useSpecialLayout false.
			if(helper.getPackageId().equals("com.example.jp.fp"))
				useSpecialLayout = true;

			else if(helper.getPackageId().equals("com.example.jp.komuinshiken"))
				useSpecialLayout = true;

			else if(helper.getPackageId().equals("com.example.jp.johogijutsu"))
				useSpecialLayout = true;

			else if(helper.getPackageId().equals("com.example.jp.dokugaku"))
			{
				useSpecialLayout = true;
				showPronunciation = true;
			}

			else if(helper.getPackageId().equals("com.example.jp.far") ||
					helper.getPackageId().equals("com.example.jp.aa") ||
					helper.getPackageId().equals("com.example.jp.bec") ||
					helper.getPackageId().equals("com.example.jp.reg1") ||
					helper.getPackageId().equals("com.example.jp.reg2") ||
					helper.getPackageId().equals("com.example.jp.cpafarlite") ||
					helper.getPackageId().equals("com.example.jp.batic"))
				useSpecialLayout = true;

			else if(helper.getPackageId().equals("jp.example.syaroshi"))
				showPronunciation = true;

			else if(helper.getPackageId().equals("com.example.jp.kaibo") || helper.getPackageId().equals("com.example.jp.shindan"))
			{
				useSpecialLayout = true;
				showHeaderIcons = false;
				showBrowseCounts = false;
			}

			else if(helper.getPackageId().equals("com.example.jp.kanken"))
			{
				useSpecialLayout = true;
				showLegend = true;
				showSentences = true;
			}

			else if(helper.getPackageId().equals("com.example.jp.e-boki3"))
			{
				useSpecialLayout = true;
				showLegend = true;
			}

			else if(helper.getPackageId().equals("com.example.jp.kiken"))
			{
				useSpecialLayout = true;
				showHeaderIcons = false;
				showLegend = true;
				showPronunciation = true;
			}

			else if(helper.getPackageId().equals("com.example.jp.anki"))
			{
				useSpecialLayout = true;
				showPronunciation = true;
			}
		}

		else if(app.importEnabled)
		{
			showCountdown = false;
			showSortOptions = false;
			showSentences = false;
			showAudioHints = false;
			showFlipAnim = false;
			showPronunciation = false;
		}

		else if(app.compactProfile)
		{
			showAdvanced = true;
			showPlayer = false;
			showBrowseCounts = false;
			layoutMode = 4;
			showAudioHints = false;
			showFlipAnim = false;
			showSentences = false;
			showExamples = false;
			showReadings = false;
			showHistory = false;

			// Matches any package id that contains the substring, unlike the exact comparisons in
			// the first branch.
			if(helper.getPackageId().contains("common"))
				showLegend = false;
		}

		else if(app.altGoalMode)
		{
			useSpecialLayout = true;
			showAdvanced = true;
			showSortOptions = false;
			layoutMode = 1;
			allowImport = false;
			showReadings = false;
		}

		else if(app.useJapaneseTheme)
		{
			showAdvanced = true;
			showPlayer = false;
			useSpecialLayout = true;
			showAudioHints = false;
			showFlipAnim = false;
			showPronunciation = false;
		}

		else if(app.encryptResponses)
		{
			showHeaderIcons = false;
			showKanaOnly = false;
			showPlayer = false;
			showLegend = false;
			showSentences = false;
			showIntro = false;
			layoutMode = 2;
			showAudioHints = false;
			showFlipAnim = false;
			showPronunciation = false;
			showExamples = false;
			showMemoHints = false;
			showReadings = false;
			showMnemonicHelp = true;
			showHistory = false;
			useSpecialLayout = true;
		}

		else if(app.isChineseApp)
		{
			showAdvanced = true;
			showPlayer = false;
			showBrowseCounts = false;
			showHistory = false;
			useLegacyMode = true;
			allowImport = false;
		}

		// create study/browse button set
		studyButtons = CardFlag.createMenuSet();
		// Both lists start from their default sets on every call; only an accepted blob with a
		// matching settings string reorders and enables them further down.
		browseButtons = CardFlag.createDefaultSet();

		// Column 1 of the first row the cursor returns is the settings text and column 2 the blob.
		Cursor c = app.getDatabase2().rawQuery("select * from Version", null);
		String settings;
		byte[] numeric;

		c.moveToNext();
		settings = c.getString(1);
		numeric = c.getBlob(2);

		// Any other blob length, including an empty one, skips both the blob and the settings
		// string, so extraSettings is left as it was and the buttons keep their default order.
		if(numeric.length != 48)
			resetDefaults();
		else
		{
			// idx walks flag bytes 0-7; in each, the first flag listed is bit 0 (mask 1) and the
			// last is bit 7 (mask 128), mirroring the shifts in saveSettings. A byte 0 of 0x41
			// sets showReading and showEnglish and clears the other six.
			int idx = 0;

			// display options bits
			showReading = (numeric[idx] & 1) != 0;
			showStroke = (numeric[idx] & 2) != 0;
			showTone = (numeric[idx] & 4) != 0;
			showHanzi = (numeric[idx] & 8) != 0;
			showPinyinLabel = (numeric[idx] & 16) != 0;
			savePassword = (numeric[idx] & 32) != 0;
			showEnglish = (numeric[idx] & 64) != 0;
			showPhonetic = (numeric[idx] & 128) != 0;
			idx++;

			// behavior bits
			autoPlay = (numeric[idx] & 1) != 0;
			shuffleCards = (numeric[idx] & 2) != 0;
			showExample = (numeric[idx] & 4) != 0;
			showNotes = (numeric[idx] & 8) != 0;
			showCounter = (numeric[idx] & 16) != 0;
			showProgress = (numeric[idx] & 32) != 0;
			showTimer = (numeric[idx] & 64) != 0;
			confirmDelete = (numeric[idx] & 128) != 0;
			idx++;

			// misc. bits
			useDarkTheme = (numeric[idx] & 1) != 0;
			showAnswerFirst = (numeric[idx] & 2) != 0;
			speakAnswer = (numeric[idx] & 4) != 0;
			showDefinition = (numeric[idx] & 8) != 0;
			showKeyboard = (numeric[idx] & 16) != 0;
			showMnemonic = (numeric[idx] & 32) != 0;
			allowSkip = (numeric[idx] & 64) != 0;
			showHint = (numeric[idx] & 128) != 0;
			idx++;

			// app-specific misc. bits
			showScore = (numeric[idx] & 1) != 0;
			autoSync = (numeric[idx] & 2) != 0;
			hideAnswers = (numeric[idx] & 4) != 0;
			logVerbose = (numeric[idx] & 8) != 0;
			showCardCount = (numeric[idx] & 16) != 0;
			autoAdvance = (numeric[idx] & 32) != 0;
			cacheLoaded = (numeric[idx] & 64) != 0;
			useSound = (numeric[idx] & 128) != 0;
			idx++;

			// jpa-specific bits
			groupByDeck = (numeric[idx] & 1) != 0;
			showFurigana = (numeric[idx] & 2) != 0;
			showOnlyKanji = (numeric[idx] & 4) != 0;
			showBrowseTab = (numeric[idx] & 8) != 0;
			randomOrder = (numeric[idx] & 16) != 0;
			sortAlpha = (numeric[idx] & 32) != 0;
			sortByDate = (numeric[idx] & 64) != 0;
			lockedDeck = (numeric[idx] & 128) != 0;
			idx++;

			// more jpa-specific bits
			reviewMode = (numeric[idx] & 1) != 0;
			hideRareChars = (numeric[idx] & 2) != 0;
			showLargeFont = (numeric[idx] & 4) != 0;
			showAudioButton = (numeric[idx] & 8) != 0;
			showTranslation = (numeric[idx] & 16) != 0;
			showHeader = (numeric[idx] & 32) != 0;
			// Bits 6 and 7 of byte 5 carry no flag.
			idx++;

			// more app-specific misc. bits
			showLatin = (numeric[idx] & 1) != 0;
			showNumbers = (numeric[idx] & 2) != 0;
			showKana = (numeric[idx] & 4) != 0;
			showSoundBar = (numeric[idx] & 8) != 0;
			showCounts = (numeric[idx] & 16) != 0;
			showPrompt = (numeric[idx] & 32) != 0;
			showWordList = (numeric[idx] & 64) != 0;
			showGloss = (numeric[idx] & 128) != 0;
			idx++;

			// even more misc. bits
			needsRefresh = (numeric[idx] & 1) != 0;
			useCache = (numeric[idx] & 2) != 0;
			showSimplified = (numeric[idx] & 4) != 0;
			allowEdit = (numeric[idx] & 8) != 0;
			showAllWords = (numeric[idx] & 16) != 0;
			reverseCards = (numeric[idx] & 32) != 0;
			// bit 6 is unused
			studyReverse = (numeric[idx] & 128) != 0;
			idx++;

			// color scheme and audio mode
			colorScheme = numeric[idx] & 0xF;
			// A byte 8 of 0x25 gives colorScheme 5 and audioMode 2; bits 6-7 are ignored.
			audioMode = (numeric[idx] & 0x30) >> 4;
			idx++;

			cardsPerSession = numeric[idx] & 0x3F;
			// A byte 9 of 0x52 gives cardsPerSession 18 and quizType 1; the masks drop Java's sign
			// extension, so a negative byte still splits correctly.
			quizType = (numeric[idx] & 0xC0) >> 6;
			idx++;

			studyMode = numeric[idx] & 0xF;
			// Two nibbles: 0x3A gives studyMode 10 and reviewLimit 3, and byte 11 splits the same
			// way into browseLimit and listOrder.
			reviewLimit = (numeric[idx] & 0xF0) >> 4;
			idx++;

			browseLimit = numeric[idx] & 0xF;
			listOrder = (numeric[idx] & 0xF0) >> 4;
			idx++;

			// Masking with 0xFF turns the signed byte into 0-255, so a stored 0xC8 reads as 200
			// rather than -56; maxNewCards, maxReviewCards and the color bytes below use the same
			// mask.
			autoFlipSeconds = numeric[idx++] & 0xFF;

			// Byte 13 holds penWidth in bits 0-3, fontScale in bits 4-5 and delaySeconds in
			// bits 6-7. For example, 0xD7 gives 7, 1 and 3.
			penWidth = numeric[idx] & 0xF;
			fontScale = (numeric[idx] & 0x30) >> 4;
			delaySeconds = (numeric[idx] & 0xC0) >> 6;
			idx++;

			maxNewCards = numeric[idx++] & 0xFF;
			maxReviewCards = numeric[idx++] & 0xFF;
			int red = (int)numeric[idx++] & 0xFF;
			int grn = (int)numeric[idx++] & 0xFF;
			int blu = (int)numeric[idx++] & 0xFF;
			// The background color is rebuilt from bytes 16-18 as red, green and blue.
			backgroundColor = new Color2(red, grn, blu, 255, 255);

			themeIndex = numeric[idx] & 0xF;
			// A byte 19 of 0x21 gives themeIndex 1 and textSize 2.
			textSize = (numeric[idx] & 0xF0) >> 4;
			idx++;

			soundMode = numeric[idx] & 0x3;
			// Byte 20 holds soundMode in bits 0-1 and hotkeyMode in bits 2-3; the step of two
			// below passes byte 21 and lands on the skin id at byte 22.
			hotkeyMode = (numeric[idx] & 0xC) >> 2;

			// byte 21 is unused
			idx += 2;

			// Little-endian 16-bit id from bytes 22 and 23; Java evaluates the two idx++ left to
			// right, so 0x34 then 0x12 gives 0x1234, which is 4660.
			skinId = (numeric[idx++] & 0xFF) + ((numeric[idx++] & 0xFF) << 8);

			// set skin, fallback to default if no skin selected
			if(skinId == 0)
				skinId = AppTheme.findByType(themeIndex).getThemeId();

			// An id of 0 has already been replaced by the theme for themeIndex, and skinId is then
			// copied from the theme found, so it matches skin.
			skin = AppTheme.findById(skinId);
			skinId = skin.getThemeId();
			skinChanged = false;

			// extra data
			idx = 32;
			// Bytes 32-39 form a little-endian long; each byte is widened to long and masked
			// before shifting, so sign bits never leak into the higher bytes.
			syncTimestamp = (((long)numeric[idx]) & 0xFF) + ((((long)numeric[idx + 1]) & 0xFF) << 8L) + ((((long)numeric[idx + 2]) & 0xFF) << 16L) + ((((long)numeric[idx + 3]) & 0xFF) << 24L) +
			((((long)numeric[idx + 4]) & 0xFF) << 32L) + ((((long)numeric[idx + 5]) & 0xFF) << 40L) + ((((long)numeric[idx + 6]) & 0xFF) << 48L) + ((((long)numeric[idx + 7]) & 0xFF) << 56L);

			// The text is the keys and the values separated by a form feed, each side joined with
			// char 7; anything other than exactly two parts leaves both sides empty. Split with -1
			// keeps a trailing empty value, so two keys with values "x" and "" still give two
			// entries on each side.
			String[] lists = settings.split("\f", -1);
			String prefsStr = lists.length == 2 ? lists[0] : "";
			String valuesStr = lists.length == 2 ? lists[1] : "";
			String splitOn = String.valueOf((char)7);
			String[] keys = prefsStr.split(splitOn, -1);
			String[] values = valuesStr.split(splitOn, -1);
			// A count mismatch between keys and values drops every named option, so deckOptions is
			// built from null and the button lists and extra settings keep their current state.
			HashMap options = keys.length == values.length ? helper.buildMap(values, keys) : new HashMap();

			// deck options
			deckOptions = new DeckOptions((String)options.get("DeckOptions"));
			// Only keys that have an entry in EXTRA_DEFAULTS are copied; other names in the string
			// are ignored here.
			for (String key : EXTRA_DEFAULTS.keySet())
				if (options.get(key) != null)
					extraSettings.put(key, (String)options.get(key));
			// For each button set the stored order is applied before the enabled list; a missing
			// key passes null to CardFlag.
			CardFlag.applyOrder(studyButtons, (String)options.get("StudyButtonOrder"));
			CardFlag.applyEnabledList(studyButtons, (String)options.get("StudyButtonSelected"));
			CardFlag.applyOrder(browseButtons, (String)options.get("BrowseButtonOrder"));
			CardFlag.applyEnabledList(browseButtons, (String)options.get("BrowseButtonSelected"));

			// tocfl-specific
			if(app.isTocfl)
			{
				// Tocfl values are read only when app.isTocfl; a missing key leaves vocabSyncDate
				// and tradSimpMode unchanged, while a missing color list sets toneColorList to
				// null.
				String tmp = (String)options.get("TocflVocabLastSyncServerLongDate");

				if(tmp != null)
					vocabSyncDate = helper.parseLongSafe(tmp);

				tmp = (String)options.get("TocflTradSimpFlag");

				if(tmp != null)
					tradSimpMode = helper.parseIntSafe(tmp);

				toneColorList = (String)options.get("TocflToneColorList");
			}

			// add error check for invalid values
			if(cardsPerSession < 5 || cardsPerSession > 200)
				resetDefaults();
		}

		// If the cardsPerSession check above failed, resetDefaults has restored its own defaults,
		// including a fresh DeckOptions and the default skin, while extraSettings, the button
		// lists and the tocfl values from the string are kept.
		c.close();

		// The account emails come from preferences, not the Version row, and are read even when
		// the blob was rejected.
		dropboxEmail = helper.getPrefString("DropboxEmail");
		googleEmail = helper.getPrefString("GoogleEmail");
	}

	/**
	 * Setting pure black or pure white hands the choice back to the card theme in
	 * resolveBackgroundColor.
	 */
	public void setBackgroundColor(Color2 value)
	{
		backgroundColor = value;
	}

	public boolean getSkinChanged()
	{
		return skinChanged;
	}

	public int getColorScheme()
	{
		return colorScheme;
	}

	public void setPenWidth(int value)
	{
		penWidth = value;
	}

	public boolean getUseCache()
	{
		return useCache;
	}

	public int getTextSize()
	{
		return textSize;
	}

	/**
	 * Pure black and pure white count as no choice, with alpha not compared: it picks white when
	 * the current deck's card theme has flag 0, else black. Any other stored color is returned as
	 * is. resetDefaults sets black, so until a color is chosen the result follows the theme.
	 */
	public Color2 resolveBackgroundColor()
	{
		final CardTheme theme = CardTheme.findById(app.getCurrentDeck().getOptions().getCardTheme());

		// check if background color is set to default
		if((backgroundColor.getRed() == 0.0F && backgroundColor.getGreen() == 0.0F && backgroundColor.getBlue() == 0.0F) ||
				(backgroundColor.getRed() == 1.0F && backgroundColor.getGreen() == 1.0F && backgroundColor.getBlue() == 1.0F))
		{
			if(theme.hasFlag(0))
				return new Color2(1.0F, 1.0F, 1.0F, 1.0F);
			else
				return new Color2(0.0F, 0.0F, 0.0F, 1.0F);
		}

		return backgroundColor;
	}

	public void setFontScale(int value)
	{
		fontScale = value;
	}

	/**
	 * Persisted in bytes 32-39 of the blob; resetDefaults sets it to 0.
	 */
	public long getSyncTimestamp()
	{
		return syncTimestamp;
	}

	public boolean getShowHint()
	{
		return showHint;
	}

	/**
	 * Clearing the list before loadPalette gives all ten default colors; joinPalette is not
	 * called, so the list stays null and the next saveSettings writes no TocflToneColorList entry.
	 */
	public void resetPalette()
	{
		toneColorList = null;
		loadPalette();
	}

	public void setDelaySeconds(int value)
	{
		delaySeconds = value;
	}

	public boolean getNeedsRefresh()
	{
		return needsRefresh;
	}

	public boolean getShowAnswerFirst()
	{
		return showAnswerFirst;
	}

	/**
	 * Mirrors the load in applyAppProfile byte for byte and key for key. It then overwrites the
	 * Version table with an UPDATE that has no WHERE clause and writes the two emails to
	 * preferences. A SQLException while preparing or executing goes to helper.crashWithMessage.
	 */
	public void saveSettings()
	{
		// Bytes 21, 24-31 and 40-47 are never assigned and are written as zero; the length 48 is
		// what the load checks.
		byte[] buffer = new byte[48];

		// zero fill
		for(int i = 0; i < 48; i++)
			buffer[i] = 0;

		// display options bits
		buffer[0] = (byte)((showReading ? 1 : 0) + ((showStroke ? 1 : 0) << 1) + ((showTone ? 1 : 0) << 2) + ((showHanzi ? 1 : 0) << 3) +
				((showPinyinLabel ? 1 : 0) << 4) + ((savePassword ? 1 : 0) << 5) + ((showEnglish ? 1 : 0) << 6) + ((showPhonetic ? 1 : 0) << 7));

		// behavior bits
		buffer[1] = (byte)((autoPlay ? 1 : 0) + ((shuffleCards ? 1 : 0) << 1) + ((showExample ? 1 : 0) << 2) + ((showNotes ? 1 : 0) << 3) +
				((showCounter ? 1 : 0) << 4) + ((showProgress ? 1 : 0) << 5) + ((showTimer ? 1 : 0) << 6) + ((confirmDelete ? 1 : 0) << 7));

		// misc. bits
		buffer[2] = (byte)((useDarkTheme ? 1 : 0) + ((showAnswerFirst ? 1 : 0) << 1) + ((speakAnswer ? 1 : 0) << 2) + ((showDefinition ? 1 : 0) << 3) +
				((showKeyboard ? 1 : 0) << 4) + ((showMnemonic ? 1 : 0) << 5) + ((allowSkip ? 1 : 0) << 6) + ((showHint ? 1 : 0) << 7));

		// app-specific misc. bits
		buffer[3] = (byte)((showScore ? 1 : 0) + ((autoSync ? 1 : 0) << 1) + ((hideAnswers ? 1 : 0) << 2) + ((logVerbose ? 1 : 0) << 3) +
				((showCardCount ? 1 : 0) << 4) + ((autoAdvance ? 1 : 0) << 5) + ((cacheLoaded ? 1 : 0) << 6) + ((useSound ? 1 : 0) << 7));

		// jpa-specific bits
		buffer[4] = (byte)((groupByDeck ? 1 : 0) + ((showFurigana ? 1 : 0) << 1) + ((showOnlyKanji ? 1 : 0) << 2) + ((showBrowseTab ? 1 : 0) << 3) +
				((randomOrder ? 1 : 0) << 4) + ((sortAlpha ? 1 : 0) << 5) + ((sortByDate ? 1 : 0) << 6) + ((lockedDeck ? 1 : 0) << 7));

		// more jpa-specific bits
		buffer[5] = (byte)((reviewMode ? 1 : 0) + ((hideRareChars ? 1 : 0) << 1) + ((showLargeFont ? 1 : 0) << 2) + ((showAudioButton ? 1 : 0) << 3) +
				((showTranslation ? 1 : 0) << 4) + ((showHeader ? 1 : 0) << 5));

		// more app-specific misc. bits
		buffer[6] = (byte)((showLatin ? 1 : 0) + ((showNumbers ? 1 : 0) << 1) + ((showKana ? 1 : 0) << 2) + ((showSoundBar ? 1 : 0) << 3) +
				((showCounts ? 1 : 0) << 4) + ((showPrompt ? 1 : 0) << 5) + ((showWordList ? 1 : 0) << 6) + ((showGloss ? 1 : 0) << 7));

		// even more misc. bits
		buffer[7] = (byte)((needsRefresh ? 1 : 0) + ((useCache ? 1 : 0) << 1) + ((showSimplified ? 1 : 0) << 2) + ((allowEdit ? 1 : 0) << 3) +
				((showAllWords ? 1 : 0) << 4) + ((reverseCards ? 1 : 0) << 5) + ((studyReverse ? 1 : 0) << 7));

		// color scheme
		buffer[8] = (byte)(colorScheme + (audioMode << 4));

		// cardsPerSession 18 with quizType 1 writes 18 + 64, which is 0x52; a count over 63
		// reaches into quizType's bits.
		buffer[9] = (byte)(cardsPerSession + (quizType << 6));

		buffer[10] = (byte)(studyMode + (reviewLimit << 4));

		// Each int here is added, not masked, so a value wider than its four bits changes the
		// field stored above it.
		buffer[11] = (byte)(browseLimit + (listOrder << 4));

		// The cast keeps the low eight bits: 200 is stored as 0xC8 and read back as 200, while 256
		// is stored as 0.
		buffer[12] = (byte)autoFlipSeconds;

		// Must match the read: penWidth 0-15, fontScale 0-3, delaySeconds 0-3. A larger value
		// lands in the next field.
		buffer[13] = (byte)(penWidth + (fontScale << 4) + (delaySeconds << 6));

		buffer[14] = (byte)maxNewCards;

		buffer[15] = (byte)maxReviewCards;

		// These three channel bytes are what the load rebuilds backgroundColor from.
		buffer[16] = (byte)backgroundColor.getRedByte();
		buffer[17] = (byte)backgroundColor.getGreenByte();
		buffer[18] = (byte)backgroundColor.getBlueByte();

		buffer[19] = (byte)(themeIndex + (textSize << 4));

		buffer[20] = (byte)(soundMode + (hotkeyMode << 2));

		// Low byte first: skinId 4660 (0x1234) is stored as 0x34, then 0x12.
		buffer[22] = (byte)skinId;
		buffer[23] = (byte)(skinId >> 8);

		// extra data
		long timestamp = syncTimestamp;

		// Shifts of 8 through 56 store the long low byte first, the order in which the load
		// reassembles it.
		buffer[32] = (byte)timestamp;
		buffer[33] = (byte)(timestamp >> 8);
		buffer[34] = (byte)(timestamp >> 16);
		buffer[35] = (byte)(timestamp >> 24);
		buffer[36] = (byte)(timestamp >> 32);
		buffer[37] = (byte)(timestamp >> 40);
		buffer[38] = (byte)(timestamp >> 48);
		buffer[39] = (byte)(timestamp >> 56);

		// keys
		ArrayList keys = new ArrayList();
		// keys and vals are parallel lists: each add to one is matched by an add to the other,
		// because the load pairs them by position.
		ArrayList vals = new ArrayList();

		keys.add("DeckOptions");
		vals.add(deckOptions.toConfigString(false));

		// HashMap order is arbitrary here, which is harmless because the load looks each entry up
		// by name.
		for (String key : extraSettings.keySet())
		{
			keys.add(key);
			vals.add(extraSettings.get(key));
		}

		keys.add("SkinListing");
		vals.add("");

		keys.add("StudyButtonOrder");
		vals.add(CardFlag.codesToString(studyButtons));

		keys.add("StudyButtonSelected");
		vals.add(CardFlag.enabledCodesString(studyButtons));

		keys.add("BrowseButtonOrder");
		vals.add(CardFlag.codesToString(browseButtons));

		keys.add("BrowseButtonSelected");
		vals.add(CardFlag.enabledCodesString(browseButtons));

		if(app.isTocfl)
		{
			// Zero values are left out, and on the next load a missing vocab date or mode key
			// leaves the field as it already is in memory.
			if(vocabSyncDate != 0)
			{
				keys.add("TocflVocabLastSyncServerLongDate");
				vals.add("" + vocabSyncDate);
			}

			if(tradSimpMode != 0)
			{
				keys.add("TocflTradSimpFlag");
				vals.add("" + tradSimpMode);
			}

			if(toneColorList != null)
			{
				keys.add("TocflToneColorList");
				vals.add(toneColorList);
			}
		}

		// accumulate configuration
		String splitOn = String.valueOf((char)7);
		// Joining with char 7 and the form feed below builds the exact format the load splits; a
		// key or value containing either character would shift the pairing.
		String keysStr = helper.joinList(keys, splitOn);
		String valsStr = helper.joinList(vals, splitOn);
		String settings = String.format(Locale.US, "%s\f%s", keysStr, valsStr);

		// create SQL statement
		SQLiteStatement stmt = null;

		try
		{
			// The settings text and blob are bound as parameters below, so their characters need
			// no escaping in SQL.
			stmt = app.getDatabase2().compileStatement("update Version set Settings = ?, NumericBlob = ?");
		}
		catch(SQLException e)
		{
			helper.crashWithMessage("Failed to prepare statement (GlobalOptions SaveNumeric) with message: " + e.getLocalizedMessage());
		}

		// populate query
		stmt.bindString(1, settings);
		stmt.bindBlob(2, buffer);

		// execute statement
		try
		{
			stmt.execute();
		}
		catch(SQLException e)
		{
			helper.crashWithMessage("Failed to execute query (GlobalOptions SaveNumeric) with message: " + e.getLocalizedMessage());
		}

		stmt.close();

		// store user accounts
		helper.beginEdit();
		// The emails go through the preference editor in order: beginEdit, the two puts, then
		// commitPrefs.
		helper.putStringRaw("DropboxEmail", dropboxEmail);
		helper.putStringRaw("GoogleEmail", googleEmail);
		helper.commitPrefs();
	}

	public void setShowHeader(boolean value)
	{
		showHeader = value;
	}

	public int getHotkeyMode()
	{
		return hotkeyMode;
	}

	public int getBrowseLimit()
	{
		return this.browseLimit;
	}

	/**
	 * skinChanged is raised by setSkinId and cleared by applyAppProfile; this setter lets callers
	 * reset it after handling the change.
	 */
	public void setSkinChanged(boolean value)
	{
		this.skinChanged = value;
	}

	public void setShowHanzi(boolean value)
	{
		this.showHanzi = value;
	}

	public boolean getUseLegacyMode()
	{
		return useLegacyMode;
	}

	public int getStudyMode()
	{
		return this.studyMode;
	}

	/**
	 * Re-selecting the current id does nothing. Otherwise the old skin's onChanged runs before the
	 * switch, skinId is copied from the theme found, and skinChanged is raised.
	 */
	public void setSkinId(int value)
	{
		if(skinId == value)
			return;

		if(skin != null)
			skin.onChanged();

		skin = AppTheme.findById(value);
		skinId = skin.getThemeId();
		skinChanged = true;
	}

	public void setShowMnemonic(boolean value)
	{
		this.showMnemonic = value;
	}

	public boolean getUseSound()
	{
		return useSound;
	}

	public void setShowPinyinLabel(boolean value)
	{
		this.showPinyinLabel = value;
	}

	public void setShowDefinition(boolean value)
	{
		this.showDefinition = value;
	}

	public boolean getShowPinyinLabel()
	{
		return this.showPinyinLabel;
	}

	public String getGoogleEmail()
	{
		return this.googleEmail;
	}

	public void setHideAnswers(boolean value)
	{
		this.hideAnswers = value;
	}

	public void setSpeakAnswer(boolean value)
	{
		this.speakAnswer = value;
	}

	public boolean getHideAnswers()
	{
		return this.hideAnswers;
	}

	public boolean getUseDarkTheme()
	{
		return this.useDarkTheme;
	}

	public void setShowEnglish(boolean value)
	{
		this.showEnglish = value;
	}

	public void setAllowSkip(boolean value)
	{
		this.allowSkip = value;
	}

	public boolean getShowEnglish()
	{
		return this.showEnglish;
	}

	public boolean getShowLargeFont()
	{
		return showLargeFont;
	}

	public void setQuizType(int value)
	{
		this.quizType = value;
	}

	public void setShowTone(boolean value)
	{
		this.showTone = value;
	}

	public int getQuizType()
	{
		return this.quizType;
	}

	public boolean getGroupByDeck()
	{
		return this.groupByDeck;
	}

	public void setShowScore(boolean value)
	{
		this.showScore = value;
	}

	public void setAutoFlipSeconds(int value)
	{
		this.autoFlipSeconds = value;
	}

	public boolean getShowScore()
	{
		return this.showScore;
	}

	public boolean getStudyReverse()
	{
		return this.studyReverse;
	}

	public void setUseCache(boolean value)
	{
		this.useCache = value;
	}

	public void setSyncEnabled(boolean value)
	{
		this.autoSync = value;
	}

	public boolean getCacheLoaded()
	{
		return this.cacheLoaded;
	}

	public boolean getShowPhonetic()
	{
		return this.showPhonetic;
	}

	public void setSyncTimestamp(long value)
	{
		this.syncTimestamp = value;
	}

	public void setListOrder(int value)
	{
		this.listOrder = value;
	}

	public String getFlashcardsLabel()
	{
		return this.flashcardsLabel;
	}

	public int getCardsPerSession()
	{
		return this.cardsPerSession;
	}

	public void setNeedsRefresh(boolean value)
	{
		this.needsRefresh = value;
	}

	public void setReviewLimit(int value)
	{
		this.reviewLimit = value;
	}

	public boolean getShowCountdown()
	{
		return this.showCountdown;
	}

	public boolean getSortByDate()
	{
		return this.sortByDate;
	}

	public void setHotkeyMode(int value)
	{
		this.hotkeyMode = value;
	}

	public void setLockedDeck(boolean value)
	{
		this.lockedDeck = value;
	}

	public boolean getShowSortOptions()
	{
		return this.showSortOptions;
	}

	public boolean getSortAlpha()
	{
		return this.sortAlpha;
	}

	public void setCacheLoaded(boolean value)
	{
		this.cacheLoaded = value;
	}

	public void setShowGloss(boolean value)
	{
		this.showGloss = value;
	}

	public String getExtraInfoLabel()
	{
		return this.extraInfoLabel;
	}

	/**
	 * A stored 0 is reported as 5, the same fallback the setters use.
	 */
	public int getMaxReviewCards()
	{
		return maxReviewCards == 0 ? 5 : maxReviewCards;
	}

	public void setShowFurigana(boolean value)
	{
		this.showFurigana = value;
	}

	/**
	 * The list is kept by reference and is what saveSettings serializes into the order and enabled
	 * keys.
	 */
	public void setBrowseButtons(ArrayList value)
	{
		browseButtons = value;
	}

	/**
	 * Set only by applyAppProfile: 5 by default, or 1, 2 or 4 depending on the profile branch
	 * taken.
	 */
	public int getLayoutMode()
	{
		return this.layoutMode;
	}

	public int getMaxNewCards()
	{
		// A stored 0 reads as 5, as in getMaxReviewCards.
		return maxNewCards == 0 ? 5 : maxNewCards;
	}

	public void setAutoPlay(boolean value)
	{
		this.autoPlay = value;
	}

	public void setStudyButtons(ArrayList value)
	{
		this.studyButtons = value;
	}

	public boolean getShowAdvanced()
	{
		return this.showAdvanced;
	}

	public boolean getHideRareChars()
	{
		return this.hideRareChars;
	}

	public void setShuffleCards(boolean value)
	{
		this.shuffleCards = value;
	}

	public void setShowWordList(boolean value)
	{
		this.showWordList = value;
	}

	public boolean getShowKanaOnly()
	{
		return showKanaOnly;
	}

	public boolean getShowOnlyKanji()
	{
		return showOnlyKanji;
	}

	public void setShowExample(boolean value)
	{
		this.showExample = value;
	}

	public void setShowSoundBar(boolean value)
	{
		this.showSoundBar = value;
	}

	public boolean getAllowImport()
	{
		return allowImport;
	}

	public boolean getRandomOrder()
	{
		return randomOrder;
	}

	public void setShowNotes(boolean value)
	{
		this.showNotes = value;
	}

	public void setShowNumbers(boolean value)
	{
		this.showNumbers = value;
	}

	public boolean getShowHeaderIcons()
	{
		return showHeaderIcons;
	}

	public boolean getShowBrowseTab()
	{
		return showBrowseTab;
	}

	public void setShowCounter(boolean value)
	{
		this.showCounter = value;
	}

	public void setShowKana(boolean value)
	{
		this.showKana = value;
	}

	public boolean getShowIntro()
	{
		return showIntro;
	}

	public int getPenWidth()
	{
		return penWidth;
	}

	public void setShowProgress(boolean value)
	{
		this.showProgress = value;
	}

	public void setShowLatin(boolean value)
	{
		this.showLatin = value;
	}

	public boolean getShowPlayer()
	{
		return showPlayer;
	}

	public int getFontScale()
	{
		return fontScale;
	}

	public void setReviewMode(boolean value)
	{
		this.reviewMode = value;
	}

	public void setShowCounts(boolean value)
	{
		this.showCounts = value;
	}

	public boolean getShowSentences()
	{
		return showSentences;
	}

	public int getDelaySeconds()
	{
		return delaySeconds;
	}

	public void setShowTimer(boolean value)
	{
		this.showTimer = value;
	}

	public void setShowPrompt(boolean value)
	{
		this.showPrompt = value;
	}

	public boolean getShowMemoHints()
	{
		return showMemoHints;
	}

	// The deck options' Sound row is gated on this profile flag, on by default like its siblings.
	public boolean getShowSound() { return showMemoHints; }

	public boolean getShowHeader()
	{
		return showHeader;
	}

	public void setConfirmDelete(boolean value)
	{
		this.confirmDelete = value;
	}

	public void setAutoAdvance(boolean value)
	{
		this.autoAdvance = value;
	}

	/**
	 * A value in extraSettings wins over the default; only the exact lowercase "true" counts, and
	 * a key missing from both maps reads false.
	 */
	private boolean getExtraFlag(String key)
	{
		String value = extraSettings.containsKey(key) ? extraSettings.get(key) : EXTRA_DEFAULTS.get(key);
		return "true".equals(value);
	}

	/**
	 * String.valueOf writes booleans as "true" or "false" and ints as decimal, the forms
	 * getExtraFlag and getExtraInt read back.
	 */
	private void setExtra(String key, Object value)
	{
		extraSettings.put(key, String.valueOf(value));
	}

	// sync settings screen (SyncSettings), saved in the settings string
	public boolean isSyncMasterOn() { return getExtraFlag("SyncMasterOn"); }
	public void setSyncMasterOn(boolean value) { setExtra("SyncMasterOn", value); }
	public boolean isShowReminder() { return getExtraFlag("SyncShowReminder"); }
	public void setShowReminder(boolean value) { setExtra("SyncShowReminder", value); }
	public boolean isSyncWifiOnly() { return getExtraFlag("SyncWifiOnly"); }
	public void setSyncWifiOnly(boolean value) { setExtra("SyncWifiOnly", value); }
	public boolean isExportDatabase() { return getExtraFlag("SyncExportDatabase"); }
	public void setExportDatabase(boolean value) { setExtra("SyncExportDatabase", value); }
	public boolean isExportNewDecks() { return getExtraFlag("SyncExportNewDecks"); }
	public void setExportNewDecks(boolean value) { setExtra("SyncExportNewDecks", value); }
	public boolean isAddNewDecks() { return getExtraFlag("SyncAddNewDecks"); }
	public void setAddNewDecks(boolean value) { setExtra("SyncAddNewDecks", value); }
	public boolean isSyncDisabled() { return getExtraFlag("SyncDisabled"); }
	public void setSyncDisabled(boolean value) { setExtra("SyncDisabled", value); }

	/**
	 * setSyncDone(true) after a completed sync; until then the settings count as changed.
	 */
	public void setSyncDone(boolean value) { setExtra("SyncDone", value); }
	/**
	 * The SyncDone value lives in extraSettings and goes into the settings string on save, so
	 * after saveSettings the answer persists across loads.
	 */
	public boolean hasChanges() { return !getExtraFlag("SyncDone"); }
	public void setWordListsSynced(boolean value) { setExtra("WordListsSynced", value); }
	// "Sync New Decks" on the app-server sync screen (Cloud2Activity)
	public boolean getSyncNewDecks() { return getExtraFlag("SyncNewDecks"); }
	public void setSyncNewDecks(boolean value) { setExtra("SyncNewDecks", value); }

	/**
	 * 0 stores media on the app server, 1 on Dropbox.
	 */
	public int getStoreMediaOn() { return getExtraInt("StoreMediaOn"); }
	/**
	 * Stored as decimal text; the default "0" makes getStoreMediaOn return 0.
	 */
	public void setStoreMediaOn(int value) { setExtra("StoreMediaOn", value); }

	// read from the settings string only; no screen sets them
	public boolean notifyUpdates() { return getExtraFlag("NotifyUpdates"); }
	public boolean needsPaidCheck() { return getExtraFlag("NeedsPaidCheck"); }
	public boolean hasPendingSync() { return getExtraFlag("PendingSync"); }
	public boolean getHideRepeatMissed() { return getExtraFlag("HideRepeatMissed"); }
	public boolean isSpacedRepetition() { return getExtraFlag("SpacedRepetition"); }
	public boolean isUndoEnabled() { return getExtraFlag("UndoEnabled"); }
	public boolean isColorLineHidden() { return getExtraFlag("ColorLineHidden"); }
	public boolean useNumberKeyboard() { return getExtraFlag("NumberKeyboard"); }
	public boolean useDecimalKeyboard() { return getExtraFlag("DecimalKeyboard"); }
	public boolean isPaid() { return getExtraFlag("Paid"); }
	public boolean useOptionalWords() { return getExtraFlag("OptionalWords"); }
	public boolean isPrivateAccess() { return getExtraFlag("PrivateAccess"); }
	public boolean isMixedMode() { return getExtraFlag("MixedMode"); }
	public boolean hasPictures() { return getExtraFlag("Pictures"); }
	public boolean hasSounds() { return getExtraFlag("Sounds"); }
	public boolean isTranslationDisabled() { return getExtraFlag("TranslationDisabled"); }
	// The user's word lists changed since the last sync (WordListStore sets it; a sync clears it), so they go up.
	public boolean hasWordListAccess() { return getExtraFlag("WordListsSynced"); }
	public boolean getAllowQuickReturn() { return getExtraFlag("AllowQuickReturn"); }
	/**
	 * PrimaryEnabled and SecondaryEnabled have no entry in EXTRA_DEFAULTS, so the load never
	 * copies them, and they read false unless setExtra has stored "true" under the same key.
	 */
	public boolean isPrimaryEnabled() { return getExtraFlag("PrimaryEnabled"); }
	public boolean isSecondaryEnabled() { return getExtraFlag("SecondaryEnabled"); }
	/**
	 * Same lookup as getExtraFlag, parsed with helper.parseIntSafe; each key read through it has
	 * the default "0".
	 */
	private int getExtraInt(String key) { return helper.parseIntSafe(extraSettings.containsKey(key) ? extraSettings.get(key) : EXTRA_DEFAULTS.get(key)); }
	// The export target that setColorScheme stores: 0 app server, 1 email, 2 Dropbox, 3 Google, 4 local storage, 5 OneDrive.
	public int getPendingCount() { return colorScheme; }
	public int getSyncProvider() { return getExtraInt("SyncProvider"); }
	public int getSyncMode() { return getExtraInt("SyncMode"); }
	public int getSharingMode() { return getExtraInt("SharingMode"); }
	public int getImportFormat() { return getExtraInt("ImportFormat"); }
	public int getSomeCount() { return getExtraInt("SyncCount"); }
	/**
	 * These four keys also lack defaults and are not copied on load, so they read false unless set
	 * through setExtra.
	 */
	public boolean isByDeckEnabled() { return getExtraFlag("ByDeck"); }
	public boolean generalShowCollectionList() { return getExtraFlag("ShowCollectionList"); }
	public boolean hasNewDecksRestriction() { return getExtraFlag("NewDecksRestricted"); }
	public boolean allowsNewDecks() { return getExtraFlag("NewDecksAllowed"); }
}
