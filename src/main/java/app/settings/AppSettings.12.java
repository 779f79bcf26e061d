/*
 * Holds app-wide settings state and applies one answer from an options screen to it. setItemValue
 * takes an OptionItem whose title picks a branch in one long if/else chain. The answer string
 * becomes an int code or boolean, which is written to fields here, to the GlobalOptions object, to
 * the deck being edited, or to the browse-filter deck statsFilter. A filter write is followed by
 * cardStoreA.refreshCards(). Some branches also persist a value through AppHelper, reload or
 * switch screens through the ScreenActivity, or hand off to applyOption. The deck and screen
 * fields must be set before their branches run, because they are used without null checks.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import callbacks.ActionHandler;
import com.elrarix.flashcards.activity.ScreenActivity;
import app.deck.Category;
import deck.Deck;
import app.deck.GlobalOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import model.Color2;
import table.OptionGroup;
import table.OptionItem;

// ==========================================================================
public class AppSettings {

	private Activity hostActivity;
	/**
	 * GlobalOptions instance written directly by the pen color, character coloring, Tocfl and tone
	 * color branches; the other global branches go through getGlobalOptions() instead.
	 */
	private GlobalOptions appSettings;
	/**
	 * Helper used to parse answers (parseIntSafe, parseFloatSafe), persist single ints with
	 * putIntSave, read the clock and device orientation, and open activities.
	 */
	private AppHelper settings;

	/**
	 * Deck whose options screen is open; it receives the deck name, combo, media, quiz, side and
	 * study mode changes.
	 */
	private Deck currentDeck2;
	/**
	 * Deck holding the browse filter state (streak, interval, percent correct, categories, range);
	 * each filter branch writes here and then refreshes cardStoreA.
	 */
	public Deck statsFilter;
	/**
	 * Refreshed after every filter change; when its type is 3, its getNewCards() list is walked as
	 * the member decks of a combo.
	 */
	public Deck cardStoreA;
	/**
	 * Full deck list, flattened or filtered when a change is copied to many decks or a deck is
	 * looked up by display name.
	 */
	private ArrayList decks;
	/**
	 * Maps a screen title to its OptionGroup, as used for the log button group, "Other Options"
	 * and "Text Colors Custom".
	 */
	private HashMap screens;

	/**
	 * Set to true whenever the keyboard height percent is changed.
	 */
	public boolean isPrimed;
	private boolean clearFlag;
	public boolean applyToAllDecks;

	private byte fileBytes[];

	/**
	 * Four YES/NO choices, indexed by the last digit of the title minus one; title digits 1 to 4
	 * fill slots 0 to 3.
	 */
	private boolean clearProgress[] = new boolean[4];
	private boolean clearExcludeFlags[] = new boolean[4];

	public int cardCount;

	/**
	 * Handler passed along with the custom text color group when that screen is opened.
	 */
	private ActionHandler colorSettings;

	/**
	 * Parsed as a float from the "Push Back Days" answer.
	 */
	private float pushBackDays;
	public boolean storeMediaExternal;
	private boolean bluetoothMsgShown;
	public boolean pictureAboveText;
	public boolean enableEncryptedExport;
	public int keyboardHeightPercent;
	public boolean autoPlayVideo;			// play video on card open
	public boolean allowCustomChoices;
	private int fontSize;
	/**
	 * Set by the "Swipe Sensitivity" answer: "Low" gives 1, "Swipe Off" gives 2, anything else
	 * gives 0.
	 */
	public int swipeSensitivity;				// 0 = Regular, 1 = Low, 2 = Off
	/**
	 * Stored as a percent, so an answer of "1.25" becomes 125; the int cast drops any fraction
	 * left after multiplying.
	 */
	public int zoomFactor;
	/**
	 * Raised only when the zoom percent actually changes value.
	 */
	public boolean changed;
	public boolean mouseAltControl;
	public int btCmdX;
	/**
	 * Raised by every drawing and pen branch so the drawing setup can be rebuilt.
	 */
	public boolean drawingChanged;
	public boolean redownloadSounds;
	public boolean optionsLoaded;
	public boolean firstRun;
	public boolean restoreDone;
	private boolean cloudSyncEnabled;

	// gesture actions
	public int standardLeftMeans;
	/**
	 * Standard gesture codes: Wrong 1, Correct 2, Strong Correct 3, Undo 4, Flip 5, Flip Up 6,
	 * Flip + Slide 7, any other answer 15.
	 */
	public int standardRightMeans;
	public int standardUpMeans;
	public int standardDownMeans;
	public int standardTapMeans;
	public int standardTapLeftMeans;
	public int standardTapRightMeans;
	public int standardTapTopMeans;
	public int standardTapBottomMeans;
	/**
	 * Browse gesture codes: Next 8, Previous 9, Flip 5, Flip Up 6, Flip + Slide 7, any other
	 * answer 15.
	 */
	public int browseLeftMeans;
	public int browseRightMeans;
	public int browseUpMeans;
	public int browseDownMeans;
	public int browseTapMeans;
	public int browseTapLeftMeans;
	public int browseTapRightMeans;
	public int browseTapTopMeans;
	public int browseTapBottomMeans;

	public String feedbackComment;
	public String debugUserId;
	public String debugUserName;
	public String debugUserToken;
	public boolean debugUserIdValid;
	/**
	 * 0 means unlocked, 1 means locked to portrait and 3 means locked to landscape.
	 */
	public int lockOrientation;
	/**
	 * Tap counter shared by the two four-quick-taps features, together with lastClickTime in
	 * seconds.
	 */
	private int clickCount;
	private double lastClickTime;
	/**
	 * Set once the promo code entry has been revealed, which stops any further promo tap counting.
	 */
	private boolean isDirty;
	public boolean altGoalMode;
	public boolean debugEnabled;

	public boolean promoTapsEnabled;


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
		vTitle = item.getTitle();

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
				this.standardLeftMeans = v;
			else if (vTitle.endsWith("Right"))
				this.standardRightMeans = v;
			else if (vTitle.endsWith("Up"))
				this.standardUpMeans = v;
			else if (vTitle.endsWith("Down"))
				this.standardDownMeans = v;
			else if (vTitle.endsWith("Tap"))
				this.standardTapMeans = v;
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
			getGlobalOptions().setDelaySeconds(vAnswer.equals("Left") ? 1 : vAnswer.equals("Right") ? 2 : 0);
		}
		else if (vTitle.equals("Swipe Sensitivity")) {

			swipeSensitivity = vAnswer.equals("Low") ? 1 : vAnswer.equals("Swipe Off") ? 2 : 0;
		}
		else if (vTitle.equals("DeckListShowCardCount")) getGlobalOptions().setAutoPlay(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowComboCardCount")) getGlobalOptions().setShuffleCards(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowComboDeckCount")) getGlobalOptions().setShowExample(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowFolderDeckCount")) getGlobalOptions().setShowNotes(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowGoalProgPerc")) getGlobalOptions().setShowCounter(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRCardCount")) getGlobalOptions().setShowFurigana(!vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRDueCount")) getGlobalOptions().setShowProgress(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRNewCount")) getGlobalOptions().setReviewMode(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRProgPerc")) getGlobalOptions().setShowTimer(vAnswer.equals("YES"));
		else if (vTitle.equals("DeckListShowSRProgScore")) getGlobalOptions().setConfirmDelete(vAnswer.equals("YES"));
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

		else if (vTitle.equals("Flash Top Icons")) getGlobalOptions().setShowAnswerFirst(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Statistics")) getGlobalOptions().setSpeakAnswer(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Icons")) getGlobalOptions().setShowDefinition(vAnswer.equals("YES"));
		else if (vTitle.equals("Enable Hidden Icons")) getGlobalOptions().setShowKeyboard(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Flag Icon")) getGlobalOptions().setShowMnemonic(vAnswer.equals("YES"));
		else if (vTitle.equals("Show Notes Icon")) getGlobalOptions().setGroupByDeck(!vAnswer.equals("YES"));
		else if (vTitle.equals("Show More Info Icon")) getGlobalOptions().setShowLargeFont(!vAnswer.equals("YES"));
		else if (vTitle.equals("Show Summary Screen")) getGlobalOptions().setShowAdvanced(vAnswer.equals("YES"));
		else if (vTitle.equals("Flash Correct/Wrong")) getGlobalOptions().setShowHint(vAnswer.equals("YES"));
		else if (vTitle.equals("Hold to Zoom")) getGlobalOptions().setShowPhonetic(vAnswer.equals("YES"));
		else if (vTitle.equals("Hold to Exit Zoom")) getGlobalOptions().setStudyReverse(vAnswer.equals("YES"));

		else if (vTitle.equals("Enable Encrypted Export")) enableEncryptedExport = vAnswer.equals("YES");
		else if (vTitle.equals("Picture Above Text")) pictureAboveText = vAnswer.equals("YES");
		else if (vTitle.equals("Auto Play Video")) {
			autoPlayVideo = vAnswer.equals("YES");
			// Persisted at once under "AutoPlayVideo" as 1 or 0, as well as being kept in the
			// field.
			settings.putIntSave("AutoPlayVideo", autoPlayVideo ? 1 : 0);
		}
		else if (vTitle.equals("Show Status Bar")) getGlobalOptions().setShowWordList(vAnswer.equals("YES"));
		else if (vTitle.equals("Minimum Font Size")) this.getGlobalOptions().setCardsPerSession(settings.parseIntSafe(vAnswer));

		else if (vTitle.equals("Card Flip Animation")) {
			// YES sets both study mode and list order to 0; any other answer sets both to 1.
			if (vAnswer.equals("YES")) {
				getGlobalOptions().setStudyMode(0);
				getGlobalOptions().setListOrder(0);
			}
			else {
				getGlobalOptions().setStudyMode(1);
				getGlobalOptions().setListOrder(1);
			}
		}
		else if (vTitle.equals("Flip Style")) getGlobalOptions().setStudyMode(vAnswer.equals("1-Step Fade") ? 1 : vAnswer.equals("2-Step Fade") ? 2 : 0);
		else if (vTitle.equals("Flip Style Toggle")) getGlobalOptions().setStudyMode(vAnswer.equals("YES") ? 0 : 1);
		else if (vTitle.equals("Slide Style")) getGlobalOptions().setReviewLimit(vAnswer.equals("1-Step Fade") ? 1 : vAnswer.equals("2-Step Fade") ? 2 : 0);

		else if (vTitle.equals("Flip Speed")) getGlobalOptions().setBrowseLimit(vAnswer.equals("Fast") ? 1 : vAnswer.equals("Very Fast") ? 2 : vAnswer.equals("Animation Off") ? 3 : vAnswer.equals("Slow") ? 4 : 0);
		else if (vTitle.equals("Slide Speed")) getGlobalOptions().setListOrder(vAnswer.equals("Fast") ? 1 : vAnswer.equals("Very Fast") ? 2 : vAnswer.equals("Animation Off") ? 3 : vAnswer.equals("Slow") ? 4 : 0);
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
			if (this.debugEnabled && this.debugUserToken != null) {

				// A gap of more than one second between taps restarts the count. For example, taps
				// at 0.0, 0.5, 0.9 and 1.3 seconds count 1, 2, 3, 4, and the fourth adds the log
				// button.
				now = settings.nowSeconds();
				if (now - this.lastClickTime > 1.0) this.clickCount = 0;
				this.clickCount++;
				this.lastClickTime = now;
				if (this.clickCount == 4) {
					// add log menu option
					OptionGroup group = (OptionGroup)this.screens.get("Global Options - Morgan");
					group.addButton(2, "Morgan Log", "Log", "Button L w Arrow", null);
					screenActivity.reload();
					return;
				}
			}
		}
		else if (vTitle.equals("Auto Play Sound")) getGlobalOptions().setHideAnswers(vAnswer.equals("YES"));
		else if (vTitle.equals("Enable Double-Tap")) getGlobalOptions().setLockedDeck(!vAnswer.equals("YES"));
		else if (vTitle.equals("Auto Correct")) getGlobalOptions().setShowCardCount(vAnswer.equals("YES"));
		else if (vTitle.equals("Auto Capitalize")) getGlobalOptions().setAutoAdvance(vAnswer.equals("YES"));

		else if (vTitle.equals("Copy to Pasteboard")) {
			getGlobalOptions().setCacheLoaded(vAnswer.equals("YES"));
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
					((OptionGroup)this.screens.get("Other Options")).findItem("Enter Promo Code").setValue(false);
					screenActivity.reload();
				}
			}
		}

		else if (vTitle.equals("Store Media on External Storage")) {
			this.storeMediaExternal = vAnswer.equals("YES");
			// Persisted first, then the media path and the folder option are updated, so the
			// reload shows the new location.
			settings.putIntSave("ExternalMedia", this.storeMediaExternal ? 1 : 0);
			this.updateMediaPath();
			this.updateMediaFolderOption();
			screenActivity.reload();
		}
		else if (vTitle.equals("Force English")) getGlobalOptions().setUseSound(vAnswer.equals("YES"));

		else if (vTitle.equals("Message Alerts")) {
			getGlobalOptions().setSortAlpha(vAnswer.equals("YES"));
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
		else if (vTitle.equals("Badge")) getGlobalOptions().setSortByDate(vAnswer.equals("YES"));
		else if (vTitle.equals("Notify Total Due Count")) getGlobalOptions().setMaxNewCards(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Notify One Deck Due Count")) getGlobalOptions().setMaxReviewCards(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Notify Deck On/Off")) ((Deck)item.getTarget()).getOptions().setNotifyEnabled(!vAnswer.equals("YES"));
		else if (vTitle.equals("Push Back Days")) this.pushBackDays = settings.parseFloatSafe(vAnswer);
		else if (vTitle.equals("Push Back Deck")) ((Deck)item.getTarget()).setNeedsSync(vAnswer.equals("YES"));
		else if (vTitle.equals("First Day of Week")) getGlobalOptions().setTextSize(vAnswer.equals("Monday") ? 1 : vAnswer.equals("Tuesday") ? 2 : vAnswer.equals("Wednesday") ? 3 : vAnswer.equals("Thursday") ? 4 : vAnswer.equals("Friday") ? 5 : vAnswer.equals("Saturday") ? 6 : 0);

		else if (vTitle.equals("Exclude Slideshow Time")) getGlobalOptions().setShowGloss(vAnswer.equals("YES"));

		else if (vTitle.equals("Deck for Deck Stats All Dir")) ((Deck)item.getTarget()).getOptions().setDeckStatsAllDir(vAnswer.equals("YES"));

		else if (vTitle.startsWith("Drawing ")) {
			// The last title character is a 1-based slot, so "Drawing 3" writes color slot 2.
			v = settings.parseIntSafe(vTitle.substring(vTitle.length()-1));
			editDeck.getOptions().setDrawingColor(v - 1, vAnswer.equals("YES") ? 1 : 0);
			editDeck.getOptions().setDrawingEnabled(false);
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Pen Width")) {
			getGlobalOptions().setRepeatCount(vAnswer.equals("Thin") ? 1 : vAnswer.equals("Thick") ? 2 : 0);
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Pen Color")) {
			appSettings.setBackgroundColor(Color2.parseColor(vAnswer));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Background")) {
			getGlobalOptions().setFontScale(vAnswer.equals("Light") ? 1 : vAnswer.equals("Strong") ? 2 : vAnswer.equals("Off") ? 3 : 0);
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Full Screen")) {
			getGlobalOptions().setShowOnlyKanji(vAnswer.equals("YES"));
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
			getGlobalOptions().setShowBrowseTab(!vAnswer.equals("YES"));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Show Eraser")) {
			getGlobalOptions().setRandomOrder(!vAnswer.equals("YES"));
			this.drawingChanged = true;
		}
		else if (vTitle.equals("Paint Double Tap to Clear")) {
			getGlobalOptions().setHideRareChars(vAnswer.equals("YES"));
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
				currentDeck2.addDefaultOptions();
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
			screenActivity.showScreen(statsFilter.getOptions().isRangeOn() ? "Range of Cards On" : "Range of Cards Off");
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
			Category cCat = (Category)item.getTarget();
			if (cCat != null) {
				if (vAnswer.equals("YES")) statsFilter.removeFromCategory(cCat);
				else statsFilter.addToCategory(cCat);

				// same category name in every deck of the combo
				if (cardStoreA.getType() == 3) {

					// For a type 3 store, each member deck's categories at the same level that
					// share the name get the same add or remove, and the screen is reloaded.
					Iterator iterator = cardStoreA.getNewCards().iterator();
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

			currentDeck2.getOptions().setSideFirst(v);

			// apply to all decks with the same value
			if (this.applyToAllDecks && currentDeck2.getOptions().usesSideFirst() && currentDeck2.getPriority2() != 0) {

				ArrayList vDecks2 = Deck.filterCardList(this.decks, true,false,  true);
				for (Deck c : (ArrayList<Deck>) vDecks2) {

					if (c.getPriority2() == currentDeck2.getPriority2()) {
						c.getOptions().setSideFirst(v);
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

			if (vAnswer.equals("Disabled")) getGlobalOptions().setAutoFlipSeconds(0);
			else {
				// Only the first two characters are parsed, so an answer starting "15" sets 15
				// seconds; "Disabled" sets 0.
				vOther = vAnswer.substring(0, 2);
				getGlobalOptions().setAutoFlipSeconds(settings.parseIntSafe(vOther));
			}
		}
		else if (vTitle.equals("Slide Show Repeat")) getGlobalOptions().setSyncEnabled(vAnswer.equals("YES"));
		else if (vTitle.equals("Deck Name")) {

			// deck name can't be made empty
			if ((vAnswer != null && vAnswer.length() != 0) || currentDeck2.getDueCount() == -1) {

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
			if ((currentDeck2.isSynced() ? currentDeck2.getRelatedCards() : currentDeck2.getNewCards()).contains((Deck)item.getTarget()))
				currentDeck2.addRemoveDeckToCombo((Deck)item.getTarget(), true);
			else
				currentDeck2.toggleComboDeck((Deck)item.getTarget(), true);
		}
		else if (vTitle.equals("Folder Edit Source Deck")) this.moveDeck((Deck)item.getTarget(), currentDeck2);
		else if (vTitle.equals("Media Dir")) currentDeck2.setPath(vAnswer != null ? vAnswer.trim() : null);
		else if (vTitle.equals("Media Deck")) {

			// The parent id is reset to 0 first, then set to getDueCount() of each deck whose
			// display name matches, so the last match wins and no match leaves 0.
			currentDeck2.setParentId(0);
			ArrayList vDecks2 = Deck.filterCardList(this.decks, true,false,  true);

			for (Deck c : (ArrayList<Deck>) vDecks2) {

				if (c.getDisplayName().equals(vAnswer))
					currentDeck2.setParentId(c.getDueCount());
			}
		}
		else if (vTitle.equals("Description")) {
			// enforce max length if necessary
			if (vAnswer != null && vAnswer.length() > 150) vAnswer = vAnswer.substring(0, 150).trim();
			// Stored as given, including null; trimming applies only when the text was cut to 150
			// characters. Notes and Author follow the same rule at 500 and 30.
			currentDeck2.setPrompt(vAnswer);
		}
		else if (vTitle.equals("Notes")) {
			// enforce max length if necessary
			if (vAnswer != null && vAnswer.length() > 500) vAnswer = vAnswer.substring(0, 500).trim();
			currentDeck2.setSubtitle2(vAnswer);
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
			Deck parDeck = (Deck)item.getTarget();
			// The target deck's sub-deck index becomes 1 for YES and 0 otherwise, then its parent
			// card's study state is reset.
			parDeck.setSubDeckIndex(vAnswer.equals("YES") ? 1 : 0);
			parDeck.getParentCard().resetStudyState();
		}
		else if (vTitle.equals("Quiz Card Count")) currentDeck2.getOptions().setQuizCardCount(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Quiz Time Limit")) currentDeck2.getOptions().setQuizTimeLimit(settings.parseIntSafe(vAnswer));
		else if (vTitle.equals("Quiz Pause")) currentDeck2.getOptions().setQuizPause(vAnswer.equals("On") == false);
		else if (vTitle.equals("Quiz Feedback")) currentDeck2.getOptions().setQuizFeedback(vAnswer.equals("On") == false);
		else if (vTitle.equals("Feedback Comment")) this.feedbackComment = (vAnswer == null || vAnswer.length() == 0) ? null : vAnswer;
		else if (vTitle.equals("Morgan User ID")) {

			// An empty answer clears the id to null. A new non-null id that is not yet marked
			// valid starts a backup with it and returns.
			this.debugUserId = (vAnswer == null || vAnswer.length() == 0) ? null : vAnswer;
			if (this.debugUserId != null && !this.debugUserIdValid) {
				this.startBackup(this.debugUserId);
				return;
			}
		}
		else if (vTitle.equals("Morgan User Name")) {
			this.debugUserName = (vAnswer == null || vAnswer.length() == 0) ? null : vAnswer;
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
			if (vBool == 0 && currentDeck2.getOptions().isSpellingEnabled()) {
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

}
