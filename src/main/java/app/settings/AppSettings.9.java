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
package app.settings;

import android.app.Activity;
import app.deck.Card;
import app.deck.Category;
import app.deck.Deck;
import app.deck.GlobalOptions;
import app.deck.SyncManager;
import app.deck.TemplateSet;
import app.model.Color2;
import app.model.PrefsStore;
import java.util.ArrayList;
import java.util.Locale;
import table.OptionItem;

public class AppSettings {

	/**
	 * Global options read by the pen color, character and pinyin coloring, trad/simp and
	 * exam-location items.
	 */
	private GlobalOptions appSettings;
	/**
	 * Untyped list of decks; searched by Deck.findByOrd for "Media Deck" and handed out as-is by
	 * getItems().
	 */
	private ArrayList decks;

	private Activity hostActivity;
	private Deck       activeDeck;
	/**
	 * Passed to buildExportText with true to produce the "Feedback Info" text.
	 */
	public  Card       cacheEntry;
	/**
	 * Deck whose options and counters back all the study-filter items (streak, interval, range,
	 * categories, excluded, flagged).
	 */
	public  Deck       statsFilter;
	/**
	 * Builds the label for "Select Cat to Study N", using statsFilter as the second argument.
	 */
	public  Deck       cardStoreA;
	/**
	 * Deck shown by most deck-level items (name, media, quiz, layout, side counts); a null value
	 * makes those branches throw.
	 */
	private Deck       currentDeck2;
	private ArrayList  pending;

	/**
	 * Helper used for digit parsing, list joining, translation, null-to-empty strings and the
	 * unknown-key crash.
	 */
	private AppHelper settings;

	/**
	 * Joined with newlines to form the "Log Text" value.
	 */
	public ArrayList  syncLogList;

	public boolean storeMediaExternal;
	public boolean statusFlag;
	private boolean clearFlag;
	/**
	 * Shown through string concatenation, so a value of 7 prints as "7.0".
	 */
	private float pushBackDays;
	public String partnerUserId;
	public String partnerUserName;

	// standard mode gestures
	public int cardsDone;
	/**
	 * Together with cardsDone above, these hold action codes 1–7 for standard mode. cardsDone is
	 * the value read for the plain "Left" swipe and cardCount for the plain "Tap".
	 */
	public int gestureStdRight;
	public int standardUpMeans;
	public int standardDownMeans;
	public int cardCount;
	public int standardTapLeftMeans;
	public int standardTapRightMeans;
	public int standardTapTopMeans;
	public int standardTapBottomMeans;

	// browse mode gestures
	public int browseLeftMeans;
	/**
	 * Together with browseLeftMeans above, these hold browse-mode action codes. Only 5–9 have
	 * labels there.
	 */
	public int browseRightMeans;
	public int browseUpMeans;
	public int browseDownMeans;
	public int browseTapMeans;
	public int browseTapLeftMeans;
	public int browseTapRightMeans;
	public int browseTapTopMeans;
	public int browseTapBottomMeans;
	/**
	 * 1 shows "Low", 2 shows "Swipe Off", any other value shows "Standard".
	 */
	public int swipeSensitivity;

	public boolean redownloadTtsSounds;
	public double primaryValue;
	public double secondaryValue;
	public int primaryCount;
	public int secondaryCount;
	public boolean stateFlag;
	/**
	 * Displayed divided by 100f, so 125 shows "1.25" and 100 shows "1.0".
	 */
	public int zoomFactor;
	public String feedbackComment;
	/**
	 * Displayed as the plain integer with no conversion.
	 */
	public int keyboardHeightPercent;
	public boolean mouseAltControl;
	public boolean enableEncryptedExport;
	/**
	 * 1 shows "Flip"; every other value, including 0, shows "Back".
	 */
	public int btCmdX;
	public PrefsStore primaryPrefs;
	public PrefsStore secondaryPrefs;
	public boolean pictureAboveText;
	public boolean autoPlayVideo;
	/**
	 * 0 shows "NO"; any non-zero value shows "YES".
	 */
	public int lockOrientation;
	/**
	 * Four slots, selected by the last digit of a "Clear Progress" key minus one.
	 */
	private boolean[] clearProgress = new boolean[4];
	/**
	 * Four slots, selected the same way by the last digit of a "Clear Exclude Status" key.
	 */
	private boolean[] clearExcludeFlags = new boolean[4];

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
			return getDeckMode(OptionItem.named("Card Theme"));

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
			out = (getDeckDatabase().getShowSRNewCount()? "YES": "NO");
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
			out = getDeckDatabase().getQuizType()? "YES": "NO";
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
			out =  ((Deck)p.getTarget()).getOptions().isDeckNotifyDisabled()?"NO":"YES";
		} else if (s.equals("Push Back Days")) {
			// A float, so whole numbers print with ".0", e.g. 3 becomes "3.0".
			out = "" + pushBackDays;
		} else if (s.equals("Push Back Deck")) {
			// The item's target must be a Deck; otherwise the cast or the call on a null target
			// throws.
			out =  ((Deck)p.getTarget()).isFlagged()?"YES":"NO";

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
			out =  ((Deck)p.getTarget()).getOptions().isDeckStatsAllDirections()?"YES":"NO";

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
			if (bAll) out = describeOption(OptionItem.named("Font Size - Side 1"), currentDeck2, activeDeck);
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
			if (bAll) out = describeOption(OptionItem.named("Font Name - Side 1"), currentDeck2, activeDeck);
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
			if (d.getOptions().isCustom()) out = "Custom";
			else out = "Theme Default";

		} else if (s.equals("Play Count - All Sides")) {
			// This group uses getMaxNewLevel() as the side count instead of getHighestCardLevel().
			int size = d.getOptions().getPlayCounts()[0],
				maxCardLevels = currentDeck2.getMaxNewLevel();
			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getPlayCounts()[i] != size) bAll=false;
			if (bAll) out = describeOption(OptionItem.named("Play Count - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Play Delay - All Sides")) {
			int size = d.getOptions().getPlayDelays()[0],
				maxCardLevels = currentDeck2.getMaxNewLevel();

			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getPlayDelays()[i] != size) bAll=false;
			if (bAll) out = describeOption(OptionItem.named("Play Delay - Side 1"), currentDeck2, activeDeck);
			else out = "Combination";

		} else if (s.equals("Volume - All Sides")) {
			int size = d.getOptions().getVolumes()[0],
				maxCardLevels = currentDeck2.getMaxNewLevel();
			boolean bAll = true;
			for(int i=1; i<maxCardLevels; i++) if (d.getOptions().getVolumes()[i] != size) bAll=false;
			if (bAll) out = describeOption(OptionItem.named("Volume - Side 1"), currentDeck2, activeDeck);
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
			out =  d.getOptions().getDrawingFlags()[n-1]==1?"YES":"NO";

		} else if (s.equals("Pen Width")) {
			// 1 shows "Thin", 2 shows "Thick", anything else shows "Medium".
			if (getDeckDatabase().getRepeatCount()==1) out = "Thin";
			else if (getDeckDatabase().getRepeatCount()==2) out = "Thick";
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
			if (statsFilter.getCardCount()==1) out = "All";
			else if (statsFilter.getCardCount()==2) out = "Excluded Only";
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
			if (!statsFilter.getOptions().isRangeEnabled()) out = "All";
			else out = String.format("%d - %d%s", statsFilter.getOptions().getRangeFrom(),
					statsFilter.getOptions().getRangeTo(),
					statsFilter.getOptions().isRangeApplyAfter()?" *":"");
		} else if (s.equals("Range of Cards")) {
			out =  (statsFilter.getOptions().isRangeEnabled()?"YES":"NO");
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
			out = "" + (statsFilter.getOptions().getOtherStatisticsSet()+1);
		} else if (s.equals("Show Excluded Old")) {
			// Same codes as "Show Excluded", with different wording: 1 is "Yes", 2 is "Excluded
			// Only", and anything else is "No".
			if (statsFilter.getCardCount()==1) out = "Yes";
			else if (statsFilter.getCardCount()==2) out = "Excluded Only";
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
			Category cat = (Category) p.getTarget();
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
			out =  (statsFilter.getOptions().isShowStreakGt()?"YES":"NO");
		} else if (s.equals("Show Interval GT")) {
			out = (statsFilter.getOptions().isShowIntervalGt()?"YES":"NO");
		} else if (s.equals("Show Review Count LT")) {
			out =  (statsFilter.getOptions().isShowReviewCountLt()?"YES":"NO");
		} else if (s.equals("Other Streak GT")) {
			out =  (statsFilter.getOptions().isOtherStreakGt()?"YES":"NO");
		} else if (s.equals("Other Interval GT")) {
			out =  (statsFilter.getOptions().isOtherIntervalGt()?"YES":"NO");

		} else if (s.equals("Show Known")) {
			// The card count of currentDeck2 doubles as a code: 1 is all cards, 2 is known cards,
			// anything else is unknown cards.
			int show = currentDeck2.getCardCount();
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
			// A synced deck is checked against getRelatedCards(), any other against getNewCards().
			// Either way the answer is whether that list contains the target deck.
			out = (currentDeck2.isSynced()? currentDeck2.getRelatedCards(): currentDeck2.getNewCards()).contains((Deck)p.getTarget())?"YES":"NO";
		} else if (s.equals("Folder Edit Source Deck")) {
			// YES when the target deck's priority equals currentDeck2's due count.
			out =  (((Deck)p.getTarget()).getPriority2()==currentDeck2.getDueCount()?"YES":"NO");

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
			out =  (((Deck)p.getTarget()).getKind() != 0?"YES":"NO");

		} else if (s.equals("Description")) {
			out = currentDeck2.getLabel3();
		} else if (s.equals("Notes")) {
			out = currentDeck2.getShortName();
		} else if (s.equals("Author")) {
			out = currentDeck2.getDescription2();
		} else if (s.equals("Quiz Card Count")) {
			out = "" + currentDeck2.getOptions().getQuizCardCount();
		} else if (s.equals("Quiz Time Limit")) {
			out = "" + currentDeck2.getOptions().getQuizTimeLimit();
		} else if (s.equals("Quiz Decks to Include")) {
			// Exactly one deck uses the singular text. Any other size, including 0, fills the
			// translated "%d Decks" format.
			if (currentDeck2.getNewCards().size()==1) out = settings.translate("1 Deck");
			else out = String.format(settings.translate("%d Decks"), currentDeck2.getNewCards().size());

		} else if (s.equals("Quiz Pause")) {
			out =  (currentDeck2.getOptions().isQuizPaused()?"Off":"On");  // inverted
		} else if (s.equals("Quiz Feedback")) {
			out =  (currentDeck2.getOptions().isQuizFeedbackHidden()?"Off":"On");  // inverted
		} else if (s.equals("Feedback Comment")) {
			// Returned as stored, so the displayed value can be null.
			out = feedbackComment;
		} else if (s.equals("Feedback Info")) {
			out = buildExportText(cacheEntry, true);
		} else if (s.equals("Avery User ID")) {
			// Null identifiers are turned into a non-null string by the helper before display.
			out = settings.nonNullString(partnerUserId);
		} else if (s.equals("Avery User Name")) {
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

}
