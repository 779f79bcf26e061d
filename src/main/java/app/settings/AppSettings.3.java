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
package app.settings;

import android.graphics.Typeface;
import app.deck.Card;
import app.deck.CloudStore;
import app.deck.DeckSyncController;
import app.deck.Deck;
import app.deck.LibraryController;
import app.deck.PurchaseManager;
import app.deck.TemplateSet;
import app.library.LibraryManager;
import app.model.AesCipher;
import app.model.CardSlots;
import app.model.DeckRef;
import app.model.DeckStats;
import app.model.SessionInfo;
import callbacks.Callback;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import table.MenuSection;
import table.OptionGroup;

public class AppSettings
{
	private AppHelper				settings;
	/**
	 * Used as the key when loadSettings decrypts the stored cloud account id, so it must be set
	 * before loadSettings runs with cloud sync enabled.
	 */
	private byte[]					fileBytes;
	/**
	 * Maps a screen name to its option group; updatePartnerOptions casts the partner entry to
	 * OptionGroup and uses it directly.
	 */
	private HashMap					screens;
	private int						activityCount;
	/**
	 * decks is the list that sendStats, the day-change resets and the restore of today's counts
	 * all walk.
	 */
	private ArrayList				decks, allDecks;
	private Deck					currentDeck;
	private CloudStore				cloudController;
	private DeckSyncController		deckIo;
	private LibraryController		flagStore;
	private PurchaseManager			deckStore;
	/**
	 * Holds the day of the month taken when the app goes to the background; onAppForeground
	 * compares the current day with it.
	 */
	private int						fontSize;
	private boolean[] 				clearProgress = new boolean[4];

	// values of all the preferences & other settings:
	public boolean					changed, basicMenu, editPicture, premiumMessageShown, hasTts, keyModeShift, cloudIdColumnExists;
	public int						cardsDone, gestureStdRight, standardUpMeans, standardDownMeans, cardCount;
	public int						standardTapLeftMeans, standardTapRightMeans, standardTapTopMeans, standardTapBottomMeans;
	public int						browseLeftMeans, browseRightMeans, browseUpMeans, browseDownMeans, browseTapMeans;
	public int						browseTapLeftMeans, browseTapRightMeans, browseTapTopMeans, browseTapBottomMeans;
	public int						swipeSensitivity, showHeader, lockOrientation, multiSelectCatAction;
	public boolean					pictureAboveText, autoPlayVideo;
	public String					recentUrlDir;
	public String					quizletUser, quizletSearchCreator, quizletTokenString;
	public int						quizletRetrieveOrder, quizletSortBy;
	public boolean					quizletCanWrite, cramCanWrite;
	public String					feUser, feTokenString, feRefreshTokenString, googleTokenString, googleRefreshTokenString;
	public double					feTokenExpires, googleTokenExpires;
	public String					m_quizUser, m_quizUserInfo;
	public String					partnerUserId, partnerUserName, partnerUserToken;
	public boolean					partnerEnabled, partnerUserIdValid;
	public int						syncLocation, backupLocation, restoreMedia;
	public boolean					cloudSyncEnabled, cloudSyncOn, syncInProgress;
	public String					accountId, cloudEmail, selectedFont;
	public double					syncModifiedDate, minSpeed, brightnessLevel;
	public int						statDefaultDeckId, customChoiceCount, zoomFactor, keyboardHeightPercent, btCmdX, hideHeaderCounter;
	public boolean					altGoalMode, mouseAltControl, enableEncryptedExport, libraryWarningShown, downArrowInfoShown;
	public boolean					moreCardInfoMsgShown, moreCardInfo2MsgShown, fullScreen, fullScreenMsgShown, deckEditMsgShown;
	public boolean					hideHeaderMsg2Shown, bluetoothMsgShown, paidHasUpdate, premiumPaid, exportMsgShown, dueCheckDone;
	public double					exportMsgShownDate;
	public ArrayList				sysTtsVoiceList, syncLogList;
	public TemplateSet				currentCardSet;
	public Deck						statsFilter;
	public Typeface					fontTypeface;
	public SessionInfo				sessionInfo;
	public DecksActivity			decksActivity2;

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
			for (int ii = 0; ii < deck.getAllCards().size(); ii++)
			{
				Card card = (Card)deck.getActiveCards().get(ii);
				int oldStatus = (Integer)deck.getAllCards().get(ii);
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
		oGroup.clear(2);
		MenuSection section = oGroup.addSection(2);
		section.setText("");
		// Builds one of three layouts. With no token and no valid id, a single id row goes through
		// a callback. With no token and a valid id, there are editable id and name fields plus
		// Login. With a token, only Logout is shown.
		if (partnerUserToken == null)
		{
			if (!partnerUserIdValid)
				oGroup.addItem(2, "Partner User ID", "User ID", "Value 1", "Callback");
			else
			{
				oGroup.addEditItem(2, "Partner User ID", "User ID", "Value 1", "Edit", 2, null, null, null, false, 0, null);
				oGroup.addEditItem(2, "Partner User Name", "User Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
				oGroup.addItem(2, "Partner Login", "Login", "Button", null);
			}
		}
		else
		{
			// The leading newline puts the partner name on its own line under the section header.
			section.setText(String.format(Locale.US, "\n%s", partnerUserName));
			oGroup.addItem(2, "Partner Logout", "Logout", "Button", null);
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
		checkDueCards();

		fontSize = Calendar.getInstance().get(Calendar.DATE);
		// Study time is reset only for the decks that this filter returns.
		for (Deck deck : (ArrayList<Deck>)Deck.filterCardList(decks, true, false, true))
			deck.resetStudyTime();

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
						// to handleSyncResult.
						handleSyncResult();
					}
				};
				getSyncManager().startSync(true, false, false, callback);
			}
		}

		// syncIfNeeded runs whether or not the one-off sync above was started.
		syncIfNeeded();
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
						handleSyncResult();
					}
				};
				getSyncManager().startSync(true, false, false, callback);
			}
		}
		syncIfNeeded();
		checkPaidStatus();

		// The stats upload is tried only with the partner feature on; sendStatsIfDue then also
		// needs network access and an elapsed due time.
		if (partnerEnabled) sendStatsIfDue();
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
		multiSelectCatAction = settings.getPrefInt("MultiSelectCatAction");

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

		m_quizUser = settings.getPrefString("QuizUser");
		m_quizUserInfo = settings.getPrefString("QuizUserInfo");

		// Partner values are read only with the feature on; otherwise the fields keep what they
		// held, and sendStats returns while the token is null.
		if (partnerEnabled)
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
		customChoiceCount = settings.getPrefInt("StatSectionVisibleFlags");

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
			currentCardSet.parseSlotText(1, TemplateSet.frontOnBackLayout());
			currentCardSet.setLabel(2, "Side 3 on Back");
			currentCardSet.parseSlotText(2, TemplateSet.side3OnBackLayout());
			currentCardSet.setLabel(3, "Side 3 on Front");
			currentCardSet.parseSlotText(3, TemplateSet.side3OnFrontLayout());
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
}
