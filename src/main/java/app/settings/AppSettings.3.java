package app.settings;

import android.graphics.Typeface;
import app.deck.DeckSyncController;
import app.deck.Deck;
import app.deck.LibraryController;
import app.deck.PurchaseManager;
import app.deck.TemplateSet;
import com.elrarix.flashcards.activity.DecksActivity;
import java.util.ArrayList;
import java.util.HashMap;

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

	private DeckSyncController		deckIo;
	private LibraryController		flagStore;
	private PurchaseManager			deckStore;
	/**
	 * Holds the day of the month taken when the app goes to the background; onAppForeground
	 * compares the current day with it.
	 */
	private int						fontSize;
	private boolean[] 				clearProgress = new boolean[4];

	public int						cardsDone, gestureStdRight, standardUpMeans, standardDownMeans, cardCount;
	public int						standardTapLeftMeans, standardTapRightMeans, standardTapTopMeans, standardTapBottomMeans;
	public int						browseLeftMeans, browseRightMeans, browseUpMeans, browseDownMeans, browseTapMeans;
	public int						browseTapLeftMeans, browseTapRightMeans, browseTapTopMeans, browseTapBottomMeans;

	public boolean					pictureAboveText, autoPlayVideo;
	public String					recentUrlDir;
	public String					quizletUser, quizletSearchCreator, quizletTokenString;
	public int						quizletRetrieveOrder, quizletSortBy;
	public boolean					quizletCanWrite, cramCanWrite;
	public String					feUser, feTokenString, feRefreshTokenString, googleTokenString, googleRefreshTokenString;
	public double					feTokenExpires, googleTokenExpires;

	public int						syncLocation, backupLocation, restoreMedia;

	public String					accountId, cloudEmail, selectedFont;
	public double					syncModifiedDate, minSpeed, brightnessLevel;

	public boolean					altGoalMode, mouseAltControl, enableEncryptedExport, libraryWarningShown, downArrowInfoShown;
	public boolean					moreCardInfoMsgShown, moreCardInfo2MsgShown, fullScreen, fullScreenMsgShown, deckEditMsgShown;
	public boolean					hideHeaderMsg2Shown, bluetoothMsgShown, paidHasUpdate, premiumPaid, exportMsgShown, dueCheckDone;
	public double					exportMsgShownDate;
	public ArrayList				sysTtsVoiceList, syncLogList;
	public TemplateSet				currentCardSet;
	public Deck						statsFilter;
	public Typeface					fontTypeface;

	public DecksActivity			decksActivity2;
}
