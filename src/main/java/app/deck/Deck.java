/*
 * Models one row of the SQLite Deck table with its cards, category filters, study queues and
 * statistics; the code treats type 3 as a combo, 4 as a folder and 7 as a sub deck. loadDecks
 * builds each Deck from a cursor through parseFields and parseRecord, then nests it under its
 * parent. Most card lists are decoded lazily from the row's blobs on first access. A round runs
 * rebuildQueue (or rebuildQueues in mode 3), then answerCard per card and optionally undoLastStep,
 * and rebuildCardLists commits the answers through updateCardSchedule. Setters only raise dirty
 * flags, which saveIfDirty turns into up to three UPDATE statements on static prepared statements
 * shared by all decks.
 */
package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import app.model.AesCipher;
import app.model.CardSlots;
import app.model.CardSortEntry;
import app.model.DeckInfo;
import app.model.DeckStats;
import app.model.DueList;
import app.model.ItemList;
import app.model.ProductInfo;
import app.model.ReviewItem;
import app.model.WeightedItem;
import app.search.MatchRule;
import app.settings.AppHelper;
import app.settings.AppSettings;
import com.elrarix.flashcards.features.wordlist.WordListStore.WordListSession;
import com.elrarix.flashcards.features.wordlist.WordListStore;
import model.SideFormat;
import model.StudyState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * 卡组实体类
 *
 * A deck's study state and queues. When options.isActive() or combinedDeck is true, each card list
 * has a deck list kept at the same length, where entry i names the deck card i was drawn through.
 * Every add, shuffle, sort and cut must act on both lists together.
 */
public class Deck {

	/**
	 * Compiled on the first insert and shared by every Deck. closeStatements closes it and resets
	 * it to null, so the next inserting constructor compiles it again.
	 */
	private static SQLiteStatement insertDeckStatement;
	private static final AppHelper appHelper = AppHelper.getInstance();
	private static final AppSettings settings = AppSettings.getInstance();
	/**
	 * The deck's custom card order, decoded from answerBytes by getAnswerItems. When buried is
	 * set, saveIfDirty re-encodes it with newCardShowBlobFromArray into the CardOrderBlob column.
	 */
	private ArrayList answerItems;
	private int reviewedToday;
	private int studyMode;
	/**
	 * The decks a study round draws from, refilled by refreshStudyList: the enabled sub decks, the
	 * alt combo members, or this deck alone. refreshStudyList also points mGoalList at this same
	 * list.
	 */
	private ArrayList activeItems;
	private int graduatedCount;
	private ArrayList cachedCards;
	private int categoryTotal;
	private ArrayList activeCards;
	private int newToday;
	/**
	 * The study queue of the current round, decoded once from blobCardOrder by getActiveCards.
	 * While sub decks or alt members are tracked, allCards holds the deck each entry came through
	 * at the same index.
	 */
	private ArrayList cardCache;
	private int learnToday;
	private ArrayList pendingCategories;
	private int reviewToday;
	private boolean dirtyAll;
	/**
	 * The browse order. It is decoded from blobBrowseCard, or copied from the study queue when
	 * browsing first needs it. browseCategoryDeckList is its parallel deck list.
	 */
	private ArrayList browseCategories;
	public int answerCount;
	public int cardTotalSaved;
	private boolean dirty;
	/**
	 * Set whenever the custom card order changes; saveIfDirty then writes CardOrderBlob and clears
	 * it. It is also kept as record byte 32.
	 */
	private boolean buried;
	public double averageEase;
	/**
	 * Paused flag used by setPaused and isLocked, kept in bit 0 of record byte 34.
	 */
	private boolean locked;
	private ArrayList tempList;
	private int columnCount;
	/**
	 * Raised when the study queue changes, so saveIfDirty re-encodes blobCardOrder from cardCache
	 * and allCards.
	 */
	private boolean collapsed;
	/**
	 * Set by addSubLayoutDeck. A sub deck (type 7) forwards rebuildCardLists and category id
	 * remapping to this deck.
	 */
	private Deck parentDeck;
	private int nestLevel;
	/**
	 * Raised when the answer list changes, so saveIfDirty re-encodes blobCardShow from
	 * categoryPending.
	 */
	public boolean answered;
	/**
	 * Kept in record bytes 96-99. newCardOrderBlobFromCardArrays also writes each holder deck's
	 * list index here while it encodes the sub deck bytes.
	 */
	public int bestScore;
	private int overdueCount;
	private boolean countsDirty;
	public boolean fresh;
	private int pendingCount;
	private boolean handlesDirty;
	public boolean fresh2;
	private int categoryCount;
	/**
	 * When set, answerCard keeps each typed answer in cardList and, like compact, counts the round
	 * as practice that rebuildCardLists does not commit.
	 */
	private boolean autoBury;
	private double aboveInterval;
	private double avgInterval;
	private double easeFactor;
	/**
	 * Typed quiz answers, one string per answered card while autoBury is set. They are saved in
	 * Properties4 as a list joined with \r.
	 */
	private ArrayList cardList;
	/**
	 * Practice flag, bit 5 of record byte 35. While it or quiz mode is on, rebuildCardLists leaves
	 * the card schedules alone.
	 */
	boolean compact;
	/**
	 * Sub decks (type 7) of this deck, reached through getMergedList. For an alt combo,
	 * fillComboDeck refills it with the altChildren entries in their order.
	 */
	private ArrayList subDecks;
	private boolean extraWorking;
	private boolean loaded;
	/**
	 * dailyLimit, studiedToday, cardIndexA, cardIndexB, countB and averageIndex also hold
	 * computeStats' cached results, which are reused for ten minutes after lastStatsTime.
	 */
	private int dailyLimit;
	private int studiedToday;
	private int cardIndexA;
	private int cardIndexB;
	private double averageA;
	private double decay;
	private int countB;
	private double averageEase2;
	/**
	 * Set by recalculate once batchNew, batchLearn and colorComponents are current.
	 * recalculate(false) skips its work while this is set, and saveIfDirty clears it after writing
	 * the row.
	 */
	private boolean dirty3;
	private int lapseTotal;
	private int dueLimit;
	private int dayLimit;
	private int minDue;
	private String template;
	private int dueOffset;
	private boolean allLearned;
	/**
	 * addedCards, addedLater, learnDecks and filterList are aliases that rebuildQueues points at
	 * newQueue, reviewQueue and their deck lists. applyPending moves their entries into the study
	 * queue and then clears them.
	 */
	private ArrayList addedCards;
	private int currentIndex;
	private ArrayList addedLater;
	/**
	 * True during a repeat round of missed cards; isCollapsed returns it, and updateCardSchedule
	 * and answerCard branch on it.
	 */
	private boolean buried2;
	private ArrayList learnDecks;
	private ArrayList filterList;
	private int answers;
	private ArrayList cardList2;
	/**
	 * Four "and" flags, one per category level, kept in bits 4-7 of record byte 21.
	 * buildCategoryLabel appends "(And)" when the level's flag is set.
	 */
	private boolean[] enabledFlags2 = new boolean[4];
	/**
	 * Six bitmasks read by checkFlag and toggled by setFlag. A value of 0 means unset and is
	 * replaced by slotSizeFor's default. Each mask is saved as one record byte (25-30).
	 */
	private int[] counters = new int[6];
	/**
	 * Four show counter blobs, one byte per card in getVisibleCards order. blobDirty marks which
	 * ones saveIfDirty must rebuild from the cards.
	 */
	private byte[][] blobs = new byte[4][];
	/**
	 * Five lazily filled card lists, one per sort field, built by sortedCards.
	 */
	private CardBucket[] slots = new CardBucket[5];
	/**
	 * The four category inclusion lists used in study filtering, built by getCardArray through
	 * resolveCardOrder from blobCardOrderByName.
	 */
	private ItemList[] cardHandles = new ItemList[4];
	private boolean[] blobDirty = new boolean[4];
	private ItemList[] extraHandles = new ItemList[4];
	/**
	 * Six progress colour fractions set by recalculate. Index 0 is for never-reviewed cards and
	 * 1-5 for the level bands; after recalculate they are divided by their sum.
	 */
	private float[] colorComponents = new float[6];
	private int[] blobCounts = new int[6];
	/**
	 * Local row id in the Deck table. The no-argument constructor sets -1, and the inserting
	 * constructor takes the id that executeInsert returns.
	 */
	private int deckId;
	/**
	 * Cloud id, read by getCloudDeckId. While it is 0, toBytes writes zeros into the sync area of
	 * the record.
	 */
	private int clientId;
	private int counter;
	/**
	 * Statistics slots written to the FutureBlob column. They are created only for deck types
	 * other than 3, 4 and 7, so the field is null for combos, folders and sub decks.
	 */
	private CardSlots scheduler;
	/**
	 * Raw column blobs as last read or written. These five are the study queue, study answers and
	 * browse order; answerBytes holds the custom order and blobCardOrderByName the category
	 * inclusion list.
	 */
	private byte[] blobCardOrder;
	private byte[] blobCardShow;
	private byte[] blobBrowseCard;
	private byte[] answerBytes;
	private byte[] blobCardOrderByName;
	private CardListing cardPicker;
	/**
	 * Members of a combo or children of a folder; the list exists only for types 3 and 4.
	 */
	private ArrayList childDecks;
	/**
	 * Member list of a combo with hidden set; fillComboDeck flattens it into childDecks and
	 * subDecks.
	 */
	private ArrayList altChildren;
	/**
	 * Main dirty flag for the properties row. Almost every setter raises it on a real change, and
	 * saveIfDirty clears it after the first UPDATE succeeds.
	 */
	private boolean dirty2;
	private boolean changed;
	private String name;
	private String description;
	/**
	 * Deck kind: the code treats 0 as standard, 3 as combo, 4 as folder and 7 as sub deck.
	 */
	private int deckType;
	private String filterSearch;
	/**
	 * For a combo, selects altChildren over childDecks; isSynced and getDeckMode report it.
	 */
	private boolean hidden;
	private String mediaFolder;
	/**
	 * Local id of the parent folder or owning deck; 0 at the top level.
	 */
	private int parentId;
	private int identifier;
	private String description2;
	private String deckNote;
	private String cloudId;
	private boolean open;
	private int displayType;
	private boolean frozen2;
	/**
	 * Record byte 20. In matchesCard it joins the category level tests with OR, so any passing
	 * level is enough; otherwise they are joined with AND.
	 */
	private boolean frozen;
	private int coursePosition;
	private int spaceSeen;
	private boolean sortDirty;
	private String iconName;
	/**
	 * Study and display options; folders (type 4) get none.
	 */
	private DeckOptions options;
	private double totalShown;
	private int designId;
    private final static AppSettings appSettings = AppSettings.getInstance();

    /**Boolean*/
    private boolean isLoaded,
            isRestored,
            isExportable,
            mReload,
            mBrowseDirty,
            mDirty,
            isArchived,
            mLocked,
            mIsLoaded,
            mAnswered,
            mNeedsRefresh,
            mDirtyProperties,
            mIsSorted,
            mIsStudying,
            mIsActive,
            mBuried,
            mDeleted;
    /**
     * When isOpen is set, checkFlag answers from these two flags instead of counters. loadDecks
     * sets isOpen for decks whose description has a fixed prefix.
     */
    public boolean isOpen,
            isRoot;
    /**
     * batchNew and batchLearn hold recalculate's progress totals and record bytes 36-43. The
     * m-prefixed counters are recalculate's working values.
     */
    private int batchNew,
            batchLearn,
            mCompletedCount,
            mCardIndexA,
            mCardIndexB,
            mHeadIndex,
            mCounter,
            mPosition2,
            mOverdueReps,
            mDueCount,
            mCardsStudiedToday,
            mAdditionalCardsStudiedToday,
            mMinStart,
            mCurrentIndex,
            mDailyCardLimit,
            mAnswers,
            mParent,
            mKey;
    /** byte*/
    private byte[] mCardOrder,
            mBrowseCard,
            mCardOrderByName;

    public ArrayList sharedCards;
    /**
     * allCards is the deck list kept parallel to the study queue (see cardCache). refreshStudyList
     * points mGoalList at activeItems.
     */
    private ArrayList mCardList,
            allCards,
            browseCategoryDeckList,
            mGoalList,
            localDecks,
            mFilterList;

    /**String*/
    private String mName,
            mLabel;
    /**boolean[]*/
    private boolean[] enabledFlags = new boolean[4];
    /**ItemList*/
    private ItemList[] cardOrderForDisplay = new ItemList[4];

    /**
     * Compiled on first use by saveIfDirty and shared by every deck; closeStatements releases
     * them.
     */
    private static SQLiteStatement cachedStatement;
    private static SQLiteStatement blobUpdateStatement;
    private static SQLiteStatement cachedStatement4;

    private static final AppHelper log = AppHelper.getInstance();
    private String description3;
    private String tags;
    private int cardCount2;
    private int endTime;
    /**
     * Flag filter used by matchesCard when fillDue is set: 0 keeps cards not flagged at the slot,
     * 1 keeps all cards, 2 keeps flagged ones. It is kept in record byte 18.
     */
    public int cardCount;
    private int deckType2;
    private int keyCode;
    private String label;
    private String deckColor;
    private int colorIndex;
    private boolean archived;
    private boolean flagJ0;
    private boolean exportable;
    /**
     * Streak threshold for matchesCard, where 0 turns the filter off; kept in record byte 16.
     */
    private int browseLimit;
    /**
     * Suspended filter for matchesCard: 1 keeps only suspended cards and 2 only the others. It is
     * kept in record byte 19.
     */
    private int sortValue;
    /**
     * Kept in record bytes 56-59 through encodeDouble. getTotalWeight returns it, and parseRecord
     * forces it to 0 for sub decks.
     */
    private double rating;
    /**
     * Card count kept in record bytes 84-87. refreshCounts and resetDeck refresh it from the card
     * list, and so does the first load of a root deck.
     */
    public int cardTotal;
    private String comment;

    /**
     * Layout renderer (TemplateSet). getRenderer builds it lazily from layoutText, and toSummary
     * writes it to Properties2.
     */
    public TemplateSet cardCounts;
    /**
     * Which queue rebuildQueues offers after a build; see the selection at the end of that method.
     */
    public int cardsLeft;
    /**
     * Raised by markDirty, setReverse, setExcluded and answerCard. It forces the main row write
     * even when dirty2 is clear.
     */
    private boolean needsRefresh;
    private boolean isSorted;
    /**
     * Answer codes of the current round, one per answered card in queue order; loadStudyAnswers
     * decodes it from blobCardShow.
     */
    private ArrayList categoryPending;
    /**
     * Text field labels, stored in record field 12 joined with "|". getTextAt falls back to "Text
     * n" for entries that are missing or empty.
     */
    private ArrayList cardNames;
    private int lapseCount;
    /**
     * Record bytes 12-15, returned by getTimeLimit and matched by findByTag.
     */
    private int headIndex;
    private int altIndex;
    /**
     * Marks the browse blob for re-encoding in saveIfDirty.
     */
    private boolean browseDirty;
    /**
     * Set while the deck has changes the cloud has not received. dictFromSelf expects it, and
     * clearDirty resets it.
     */
    private boolean cloudDirty;
    /**
     * Marks the category inclusion blob for re-encoding by newBlobFromCatToExclude in saveIfDirty.
     */
    private boolean needsRefresh3;
    /**
     * Marks a deck built from word lists. Only locked cards match it, its custom order comes from
     * the word list session, and saveIfDirty stores that order as an empty blob.
     */
    public boolean isRootDeck;

    private int dayOffset;
    private int lastEditTime;
    private int decayDays;
    private ArrayList subDecks2;
    /**
     * Day index of the last change, taken from currentDayIndex in saveIfDirty.
     */
    private int blob5;
    private int boundDeckId;
    /**
     * Raised by saveIfDirty when the custom card order had changed.
     */
    private boolean dirty4;
    public boolean isOpen2;
    private boolean gatherMode;
    private double lastStatsTime;
    /**
     * Browse mode: skipCard steps through the cards and answers are not expected. Kept in record
     * byte 9.
     */
    private boolean dueOnly;
    /**
     * Caps the correct choices taken from a multi-value field and, when choices are sorted, the
     * total number of choices.
     */
    private static final int rowWidth = 5;
    private ArrayList cardsCache;
    private int batchRev;
    private int cardOrderSeed;
    /**
     * Record bytes 88-95, written only when the deck has a cloud id.
     */
    private long lastModified;
    int depth;
    private boolean deleted2;
    private boolean changedComparison;
    private int clickIndex;
    private int defaultDepth;
    private int preferredDepth;
    private int wrongCount;
    public boolean selected;
    /**
     * SortOrder column; DeckComparator orders decks by it and setSortOrder changes it.
     */
    public int position;
    /**
     * Record field 10, read and written by getDeckDescription and setDeckDescription.
     */
    private String displayName;
    private TemplateSet templateSet;
    private boolean autoPlay;
    private ArrayList extraNames;
    /**
     * Set by setReverse unless autoPlay is on; isHidden and isReversed both return it.
     */
    private boolean reversed;
    private boolean cardOrderPending;
    private static SQLiteStatement updateDeckStatement;
    private static SQLiteStatement updateOrderStatement;
    private static SQLiteStatement updateBlobStatement;
    private static SQLiteStatement deleteDeckStatement;
    private static SQLiteStatement selectDeckStatement;
    private int reviewCount;
    private int learnCount;
    private int newCount;
    public int dueCount;
    /**
     * correctCount, lrnCount and wrongCount are recounted by answerCard in mode 3 once every
     * queued card has an answer.
     */
    public int correctCount;
    private int sortKey;
    public boolean editing;
    private double averageInterval;
    private boolean statsDirty;
    private boolean pendingDelete;
    private boolean pendingArchive;
    private boolean pendingLock;
    private boolean categoriesDirty;
    private int firstCardIndex;
    private int lastCardIndex;
    private int cloudVersion;
    private double minEase;
    private boolean loadedFromCloud;
    private int lrnCount;
    private String cardFilter;
    private int lastSeen;
    private boolean showHidden;
    private ArrayList reviewCards;
    private ArrayList learnCards;
    private boolean isSample;
    private ArrayList newCards;
    private ArrayList dueCards;
    private boolean[] selectedFlags = new boolean[4];
    private boolean[] categoryFlags = new boolean[4];
    private DeckContext deckContext;
    private String frontText;
    private String extraText;
    /**
     * Computed only at creation, for types 0 and 2, when encryption is enabled.
     */
    private String encryptedId;
    private int batchLimit;
    private boolean deleted;
    private int deckNumber;
    private boolean shared;
    private ArrayList pictureItems;
    private double createdTime;
    private boolean primaryEnabled;
    private boolean secondaryEnabled;
    private boolean tocflLoaded;
    public int selectedIndex;
    private boolean suspended;
    private ArrayList pendingItems;
    private boolean counterDirty;
    private int errorCount;
    public double progress;
    private int batchSize;
    private int sortRank;
    private boolean modified;
    private int studyPosition;

	private static final AppHelper helper = AppHelper.getInstance();
    private int orderMode;
    private boolean cardsLoaded;
    private boolean showTimer;
    /**
     * Record bytes 44-51 hold maxPerOrdinal, maxPerType, rolloverOffset and targetBucket as
     * two-byte values; reverseDirection is byte 52.
     */
    private int maxPerOrdinal;
	private int maxPerType;
    private int rolloverOffset;
    private int targetBucket;
    private boolean reverseDirection;
    /**
     * retention goes through encodeDouble into bytes 64-67. forgetting is cast to int for bytes
     * 68-71, so any fraction it holds is dropped on save.
     */
    private double retention;
    private double forgetting;
	int requeueDepth;
    private boolean locked2;
    private int rollCount;
    private String prefix;
    private String backColor;
	private int levelLimit;
	private int hiddenCount;
	/**
	 * markForReorder, buryNew, hideAnswer, exportable, combinedDeck, compact, flipped and archived
	 * share record byte 35 as bits 0 to 7.
	 */
	private boolean markForReorder;
    private boolean clientIdPending;
	/**
	 * Record bytes 54-55.
	 */
	private int tone;
	private boolean limited;
	private boolean buryNew;
	/**
	 * syncEnabled, cardOrderDirty and settingsDirty are bits 0-2 of record byte 75. The two dirty
	 * bits are written only for a deck with a cloud id and only when not exporting.
	 */
	private boolean syncEnabled;
	private boolean cardOrderDirty;
	private boolean settingsDirty;

    private static final AppHelper UTIL = AppHelper.getInstance();
    private static final AppSettings SETTINGS = AppSettings.getInstance();
    private int totalCount;
    /**
     * categoryCards and categoryIds are parallel lists: the cards grouped by category and, at the
     * same index, the id of the category (0 for uncategorized).
     */
    private ArrayList categoryCards;
    private int learningCount;
    private ArrayList categoryIds;
    private int lapsedCount;
    public ArrayList pendingCards;
    private int masteredCount;
    /**
     * Record byte 24: 0 means no sort, otherwise cards sort by field sortMode - 1.
     */
    private int sortMode;
    private boolean statsValid;
    public int studiedCount;
    private boolean autoAdvance;
    public double studySeconds;
    private boolean autoSpeak;
    private ArrayList orderedCards;
    private int maxNewPerDay;
    private boolean cardsModified;
    private int maxReviewsPerDay;
    private int learnSteps;
    private boolean browseReshuffled;
    private int graduatingInterval;
    private int easyInterval;
    private int startingEase;
    private boolean buryRelated;
    private int syncVersion;
    private double intervalModifier;
    private double hardFactor;
    private double easyBonus;
    private boolean synced;
    public long lastStudyTime;
    public boolean visible;
    boolean reverseEnabled;
    private boolean autoPlayFront;
    private boolean autoPlayBack;
    private int lastIndex;
    private double targetRetention;
    private int pageIndex;
    private int scrollPosition;
    private String layoutText;
    /**
     * Record byte 8.
     */
    private boolean shuffle;
    private int sessionSize;
    private boolean[] frontSides = new boolean[4];
    private boolean[] backSides = new boolean[4];
    private int[] fieldOrder = new int[6];
    private byte[][] sideData = new byte[4][];
    private CardBucket[] buckets = new CardBucket[5];
    private SideFormat[] sideFormats = new SideFormat[4];
    private int version;
    private StudyState studyState;
    /**
     * Checked by refreshCounts under lazy loading: with no cards loaded and no card data there is
     * nothing to count.
     */
    private byte[] cardData;
    private DeckSource source;
    private ArrayList extraItems;
    private boolean stateDirty;
    /**
     * Like options.isActive(), makes the queues keep the deck each card was drawn through; bit 4
     * of record byte 35.
     */
    private boolean combinedDeck;
    private int layoutId;
    private int frontSize;
    private int backSize;
    private int frontAlign;
    private int backAlign;
    private boolean wrapText;
    /**
     * 1-based grouping field for getCategorySortedCards, kept in record byte 31; 0 means none.
     */
    private int groupCategory;
    private boolean showHints;
    private boolean hideAnswer;
    private boolean flipped;
    private int newLimit;
    private double goalRatio;
    private boolean showProgress;
    private boolean autoSync;
    private int syncInterval;
    private boolean syncPictures;
    private boolean syncAudio;
	private ArrayList historyList;
	private int savedPosition;
	private int savedCount;
	public int firstVisible;
	public int lastVisible;
	private int passCount;
	private int failCount;
	private double averageTime;
	private double totalTime;
	private double sessionTime;
	private boolean expanded;
	private double lastStudied;
	private String title;
	/**
	 * newQueue and reviewQueue, with their deck lists, are the mode 3 queues that rebuildQueues
	 * fills and applyPending drains.
	 */
	private ArrayList newQueue;
	private ArrayList reviewQueue;
	private boolean isSorted2;
	private ArrayList newQueueDecks;
	private ArrayList reviewQueueDecks;
	private boolean[] visibleFlags = new boolean[4];
	private int[] limits = new int[6];
	private byte[][] rawData = new byte[4][];
	private ItemList[] itemLists = new ItemList[4];
	/**
	 * Tallies from rebuildQueues: indexes 0-2 count by stage, 4 counts due stage-2 cards and 5
	 * counts cards that are not ready.
	 */
	private int[] stageCounts = new int[6];
	private int rowCount;
	private int pageCount;
	private byte[] imageData;
	private byte[] soundData;
	private byte[] extraData;
	private DeckState state;
	private String path;
	private int id;
	private int level;
	private boolean enabled;
	private String note;
	/**
	 * Set by saveIfDirty on any change to a deck that is not a sub deck; a real change also raises
	 * modified.
	 */
	private double timeCutoff;
    private static SQLiteStatement deleteSubDecksStatement;
    private int lastStudyIndex;
    private int studyCardCount;
    private int reviewLimit;
    private ArrayList cardsInOrder;
    private ArrayList categoryLists;
    private ArrayList studyCategoryLists;
    private ArrayList browseCategoryLists;
    private ArrayList categoryDisplayLists;
    private boolean syncPending;
    private boolean listsLoaded;
    private boolean answersLoaded;
    public int studyModeIndex;
    public boolean isCombined;
    private int ordinal;
    /**
     * Word list session created by getOrCreateWordListSync. Root decks take their custom order
     * from it, and saveIfDirty saves its lists.
     */
    private WordListStore.WordListSession wordListLauncher;
    private int clientModifiedDate;
    public boolean initialized;
    int indexB;
    /**
     * Sum of the per-card rep ratios from computeStats.
     */
    private double averageIndex;
    private boolean reviewed;
    private StudyQueue[] studyQueues = new StudyQueue[5];
    private CardSlots[] cardSlots = new CardSlots[4];
    private int[] slotCounts = new int[6];
    /**
     * Local id of the folder that dictFromSelf reports as FolderName.
     */
    private int folderId;
    private int ageCost;
    private int newCardLimit;
    private int dueCardLimit;
    private int reviewTotal;
    private boolean starred;
    private int categoryMode;
    private boolean hiddenFromList;
    private boolean reverseOrder;
    /**
     * Raised by addCard, removeCard and resetDeck; dictFromSelf then also sends the card order.
     */
    private boolean orderDirty;
    private int answeredCount;

	// Orders decks by their sort position.
	private static class DeckComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareDecks((Deck) o1, (Deck) o2);
		}

		/**
		 * Returns -1, 0 or 1 by comparing positions rather than subtracting them, so very large or
		 * negative positions cannot overflow the result.
		 */
		public int compareDecks(Deck deck1, Deck deck2) {
			if (deck1.getPosition3() < deck2.getPosition3()) {
				return -1;
			} else if (deck1.getPosition3() > deck2.getPosition3()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	// Reverts the last answer and the statistics it changed.
	public void undoLastStep() {
		// Needs at least one recorded answer (currentIndex >= 1). The code of the last answer is
		// read before it is removed, because the statistics below are reversed according to it.
		int cardType = (Integer) getStudyAnswers().get(currentIndex - 1);
		loadStudyAnswers().remove(currentIndex - 1);
		answered = true;
		// The typed answer list is trimmed only while it has one entry per answered card, which is
		// the case when autoBury recorded every answer.
		if (cardList != null && (getOrCreateCardList().size() == currentIndex)) {
			cardList.remove(currentIndex - 1);
		}
		// Steps back so currentIndex points at the card being undone; that card and its deck
		// context are read at this index.
		currentIndex -= 1;
		// Mirrors the counting rule in answerCard: code 0 was never counted, and code 3 was not
		// counted in quiz mode, so only counted answers decrement answers.
		if ((cardType != 0)
				&& !((cardType == 3) && options
						.isQuiz())) {
			answers -= 1;
		}

		changed = true;
		Card card = (Card) getActiveCards().get(currentIndex);

		// allCards gives the deck each queued card was drawn through. Past its end the card
		// belongs to this deck.
		Deck otherDeck = this;

		if (currentIndex < allCards.size()) {
			otherDeck = (Deck) (allCards.get(currentIndex));
		}

		// Slot index into the card's per-slot arrays for this deck context; every per-slot getter
		// below uses it.
		int parent = otherDeck.getOptions().thresholdFor(this);

		if (settings.flagL2) {
			card.getDeck().clearReviewedInCombos();
		}

		DeckStats deckData = card.getDeck().getStats()
				.getOrCreateSlot(parent);

		// Practice rounds (compact or autoBury) only added to reviewCards and relearnCards, so
		// only those counts are taken back.
		boolean b2 = ((compact || autoBury) ? true : false);
		if (b2) {
			if (cardType != 3) {
				deckData.reviewCards.add(-1);
				if (cardType != 0) {
					deckData.relearnCards.add(-1);
				}
			}

		} else {
			// Mode 3 new-card study: the learning and suspended counts are reversed under the same
			// conditions answerCard used to add them.
			if (options.getMode() == 3
					&& studyMode == 0) {
				if (((card.getStatusAt(parent) >= (otherDeck.getOptions()
						.getNewToActiveAfter() - 1) && (cardType == 1)) || ((cardType >= 2) && (cardType != 250)))) {
					deckData.learningCards.add(-1);
				}
				if (cardType <= 2) {
					deckData.suspendedCards.add(-1);
				}
			} else if (cardType <= 2) {
				deckData.reviewCards.add(-1);

				if (cardType != 0) {
					deckData.relearnCards.add(-1);
				}

				if (card.getReviewFlag(parent) == 0
						&& options.getMode() != 3) {
					deckData.learningCards.add(-1);
				}

				// The streak change is recomputed rather than stored. updateCardSchedule with next
				// set writes the would-be streak into the schedule hint without changing the card,
				// so the same difference answerCard added is subtracted. Example: a streak of 2
				// (target 5) raised to 3 by the answer adds -1.
				int oldDue = appHelper.minValue(
						card.getStatusAt(parent),
						otherDeck.getOptions().getTargetStreak());
				updateCardSchedule(card, parent, cardType, true, otherDeck);
				int newDue = appHelper.minValue(
						card.getScheduleHint(),
						otherDeck.getOptions().getTargetStreak());
				deckData.buriedCards.add(-(newDue - oldDue));
			}
			// Mode 3 review study: reverses the even and odd counts kept per rep value.
			if (options.getMode() == 3
					&& studyMode == 1
					&& cardType <= 2) {
				deckData.addEvenCount(-1, card.getRepsAt(parent));
				if (cardType != 0) {
					deckData.addOddCount(-1, card.getRepsAt(parent));
				}
			}
		}

		// Mode 2 outside practice: restores the round counters that answerCard moved.
		if (options.getMode() == 2 && !b2) {
			if (!buried2) {
				if (card.getFieldLevel(parent) != -1) {
					categoryTotal -= 1;
				}
			}
			if (cardType != 0) {
				overdueCount += 1;
			}
			if (card.getFieldLevel(parent) != -1) {
				categoryCount -= 1;
				if (cardType != 0) {
					answeredCount -= 1;
				}
			}
		}
	}

	public boolean isCardListEmpty() {
		// Does not load the cards; a list that has not been loaded yet also counts as empty.
		return cardList2 == null || cardList2.size() == 0;
	}

	// Start of the current study day in seconds; a far future time when no day start hour is set.
	public double getDayStartTime() {
		if (options.getDayStartHour() == 0) {
			return 4.1024448E09;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, options.getDayStartHour());
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Start time in seconds since the epoch of today's day-start hour. If that moment is still
		// ahead (for example 02:00 with a 4 o'clock start), it is moved back one day to the
		// previous start.
		double dayStart = calendar.getTimeInMillis() / 1000.0;
		return dayStart > System.currentTimeMillis() / 1000.0 ? dayStart - 86400.0 : dayStart;
	}

	public void setPaused(boolean on) {
		// Only a real change raises changed; toBytes later stores the value with the rest of the
		// record.
		if (locked == on)
			return;
		locked = on;
		changed = true;
	}

	public void updateFromSync(String name, String description, String tags,
			String deckNote, byte[] blobCardOrder, byte[] blobCardShow,
			byte[] blobBrowseCard, byte[] blobNew, byte[] blobLearn,
			byte[] blobRev, byte[] blobLapse, byte[] blobSched,
			byte[] blobCardOrderByName, byte[] blobRecord, byte[] blobStats) {

		// The combo filter text and member lists are captured first because parseFields and the
		// list re-creation below replace them; they are put back after the reset.
		ArrayList decks1 = null;
		ArrayList decks2 = null;
		String filters = null;

		if (deckType == 0 || deckType == 3) {

			if (deckType == 3) {
				filters = filterSearch;
				if (filters == null) {
					filters = "";
				}
			}

			if (deckType == 3) {
				decks1 = childDecks;
			}

			if (deckType == 3) {
				if (hidden) {
					decks2 = altChildren;
				}
			}
		} else {
			// Only standard (0) and combo (3) decks are expected; any other type is reported
			// through crashWithMessage.
			appHelper.crashWithMessage(
					"deck type not standard/combo in updateFromSync.");
		}

		// parseFields runs before parseRecord because parseRecord's zero-rating rule for type 7
		// reads the deck type that parseFields sets.
		parseFields(name, description, tags, deckNote);

		parseRecord(blobRecord);

		// Decks of type 3, 4 or 7 keep no statistics slots, matching the constructors.
		if (deckType != 4 && deckType != 3 && deckType != 7) {
			scheduler = new CardSlots(blobStats);
			scheduler.listener = this;
		}

		this.blobCardOrder = blobCardOrder;
		this.blobCardShow = blobCardShow;
		this.blobBrowseCard = blobBrowseCard;
		this.blobs[0] = blobNew;
		blobs[1] = blobLearn;
		blobs[2] = blobRev;
		blobs[3] = blobLapse;

		this.answerBytes = blobSched;
		this.blobCardOrderByName = blobCardOrderByName;

		cardPicker = new CardListing(this);

		// Fresh member lists; the captured lists are added back below.
		if (deckType == 4 || deckType == 3) {
			childDecks = new ArrayList();
		}

		if (deckType == 3) {
			if (hidden) {
				altChildren = new ArrayList();
			}
		}

		// Link rules arrive with the other device's cloud deck ids. Each one that matches a local
		// deck is rewritten to its local id, so later lookups work on local ids.
		if (options != null) {
			ArrayList optionItems = options.getLinks();
			if (optionItems != null && optionItems.size() != 0) {
				for (Iterator iter = optionItems.iterator(); iter.hasNext();) {
					MatchRule item = (MatchRule) iter.next();

					if (item.getPageId() != 0) {

						Deck deck = findByCloudDeckId(
								settings.getItems(),
								item.getPageId());

						if (deck != null) {
							item.setPageId(deck.getDeckId());
						}
					}
				}
			}
		}

		Deck otherDeck = null;

		if (deckType == 3) {
			setFilterSearch(filters);

			childDecks.addAll(decks1);

			if (hidden) {
				altChildren.addAll(decks2);
			}
		}

		// The parent id also arrives as a cloud id and is translated the same way; when no deck
		// matches it stays as received.
		if (parentId != 0) {
			otherDeck = findByCloudDeckId(settings.getItems(),
					parentId);
		}

		if (otherDeck != null) {
			parentId = otherDeck.getDeckId();
		}

		// The inclusion blob arrives keyed by cloud category ids and is translated back to local
		// ids.
		this.blobCardOrderByName = remapIdsBackward(blobCardOrderByName);

		// Every lazily built list and cached count is dropped, so the next getter decodes the new
		// blobs.
		answerItems = null;
		for (int i = 0; i < 5; i++) {
			slots[i] = null;
		}

		activeItems = null;
		cachedCards = null;
		activeCards = null;
		cardCache = null;
		pendingCategories = null;
		allCards = null;
		browseCategories = null;

		for (int i = 0; i < 4; i++) {
			cardHandles[i] = null;
		}

		loaded = false;
		dailyLimit = 0;
		studiedToday = 0;
		cardIndexA = 0;
		cardIndexB = 0;
		averageA = 0;
		countB = 0;

		averageEase2 = 0;

		dirty3 = false;

		lapseTotal = 0;
		dueLimit = 0;
		for (int i = 0; i < 6; i++) {
			colorComponents[i] = 0;
		}
		dayLimit = 0;
		minDue = 0;
		dueOffset = 0;
		allLearned = false;
		addedCards = null;
		addedLater = null;
		learnDecks = null;
		filterList = null;
		for (int i = 0; i < 6; i++) {
			blobCounts[i] = 0;
		}
		reviewedToday = 0;
		studyMode = 0;
		graduatedCount = 0;
		categoryTotal = 0;
		newToday = 0;
		learnToday = 0;
		reviewToday = 0;
		dirtyAll = false;
		answerCount = 0;
		cardTotalSaved = 0;
		averageEase = 0;
		tempList = null;

		parentDeck = null;
		bestScore = 0;
		fresh = false;
		dirty2 = true;

		// The renderer and options are marked changed so the next save writes the received layout
		// and settings.
		getRenderer().setDirty(true);
		if (options != null) {
			options.setChanged(true);
		}
		// The lists are decoded now, while the received blobs are in place. Otherwise saveIfDirty
		// would re-encode from null lists and store empty blobs when the dirty flags below are
		// seen.
		getActiveCards();
		getStudyAnswers();
		getBrowseCards();

		for (int i = 0; i < 4; i++) {
			getCardArray(i);
		}
		// Every blob flag is raised so saveIfDirty rewrites the whole blob row in the local id
		// form.
		collapsed = true;
		answered = true;
		countsDirty = true;
		handlesDirty = true;

		// Combos keep no show counters of their own, so only other decks decode them and mark them
		// for saving.
		if (deckType != 3) {
			fillCountersFromBlobs();
		}

		if (deckType != 3) {
			for (int i = 0; i < 4; i++) {
				blobDirty[i] = true;
			}
		}

		if (deckType != 3) {
			getCardList2();
		}

		if (deckType != 3) {
			buried = true;
		}
	}

	public boolean isSynced() {
		// Returns hidden, under which a combo uses altChildren (getRelatedCards) rather than
		// childDecks.
		return hidden;
	}

	public int getPosition() {
		// Index of the current card in the study queue.
		return currentIndex;
	}

	public void reloadCounts() {
		// Clearing the stats timestamp makes the next computeStats recount; recalculate(false)
		// then refreshes the colour mix unless dirty3 says it is current.
		prepareStatsReset();
		recalculate(false);
	}

	public void setHidden(boolean on) {
		// Sets the selection mark that isFlagged returns, raising changed only on a real change.
		if (dirty == on)
			return;
		dirty = on;
		changed = true;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public boolean isFrozen() {
		return frozen;
	}

	public void setParentId(int parentId) {
		if (this.parentId == parentId)
			return;
		this.parentId = parentId;
		dirty2 = true;
	}

	/**
	 * Applies answer code difficulty to the card's slot index. All nine per-slot values are read
	 * into locals and changed per mode. With next set, only the resulting streak and pass count
	 * are published through setScheduleHint and setPassCount, as a preview for answerCard,
	 * undoLastStep and recalculate. Otherwise each value that differs is written back, and the
	 * change in capped reps goes to matureCards.
	 */
	public void updateCardSchedule(Card card, int index, int difficulty,
			boolean next, Deck otherDeck) {
		int repCount = card.getStageAt(index);
		int intervalCount = card.getReviewCount(index);
		int reviewCount = card.getReviewFlag(index);
		int lapseCount = card.getCorrectAt(index);
		int rep = card.getStatusAt(index);
		int cardType = card.getRepsAt(index);
		int cardDue = card.getFieldLevel(index);
		double lastReview = card.getEaseAt(index);
		double interval = card.getDueTime(index);

		// Any non-zero code takes the failed path; 0 is the only code that does not.
		boolean failed = (difficulty != 0);

		// Review time: the time answerCard recorded for this slot, or now when none was recorded.
		double since_last_review = card.getValues()[index] == 0.0 ? appHelper
				.nowSeconds() : card.getValues()[index];

		// During a repeat round, only the due level and flip flag move: a non-zero code marks the
		// card 1 and toggles the flip flag, and code 0 in mode 2 marks it finished (-1).
		if (options.isRepeatMissed() && buried2) {
			if (failed) {
				cardDue = 1;
				intervalCount = (intervalCount == 0) ? 1 : 0;
			} else if (options.getMode() == 2) {
				cardDue = -1;
			}
		} else {
			// new level, capped at 12
			int newRep = 12;
			// Mode 2 with a card not yet finished: a non-zero code raises rep by the code, to at
			// most 12, and sets the due level one above it. Code 0 lowers rep by getReduceStreakBy
			// (not below 0) and marks the card -1. Example: rep 4 with code 2 gives rep 6 and due
			// level 7; rep 11 with code 3 is capped at 12, due level 13.
			if (options.getMode() == 2) {
				if (cardDue != -1) {
					reviewCount++;
					if (failed) {
						lapseCount++;
						int advanced = rep + difficulty;
						if (advanced <= 12) {
							newRep = advanced;
						}
						cardDue = newRep + 1;
						rep = newRep;
						intervalCount = (intervalCount == 0) ? 1 : 0;
					} else {
						rep = appHelper.maxValue(
								rep - otherDeck.getOptions().getReduceStreakBy(), 0);
						cardDue = -1;
					}
					lastReview = since_last_review;
				} else if (failed) {
					boolean enabled = options.isRepeatMissed();
					cardDue = -2;
					if (!enabled) {
						if (intervalCount == 0) {
							intervalCount = 1;
						} else {
							intervalCount = 0;
						}
					}
				}
			} else if (options.getMode() == 0 && difficulty == 3) {
				if (cardDue == 0) {
					cardDue = 1;
				}
			} else {
				// Outside mode 3 every answer counts as a review. In mode 3 it counts only for a
				// stage other than 1000 and a code below 3, and under studyMode 1000 only when rep
				// is non-zero or reviewCount is still 0.
				if (options.getMode() != 3 || repCount != 1000 && difficulty < 3
						&& (studyMode != 1000 || rep != 0 || reviewCount == 0)) {
					reviewCount += 1;
					lapseCount = failed ? lapseCount + 1 : lapseCount;
				}
				// New streak: codes of 3 and above keep rep, other non-zero codes raise it by the
				// code up to 12, and code 0 resets it to 0.
				if (difficulty >= 3) {
					newRep = rep;
				} else if (failed) {
					int advanced = rep + difficulty;
					if (advanced <= 12) {
						newRep = advanced;
					}
				} else {
					newRep = 0;
				}
				// With repeat-missed on and outside a repeat round, code 0 (outside mode 3 or in
				// studyMode 2) sets due level 0. Otherwise the due level is one above the new
				// streak, and non-zero codes toggle the flip flag.
				if (options.isRepeatMissed() && !buried2 && !failed
						&& (options.getMode() != 3 || studyMode == 2)) {
					cardDue = 0;
				} else {
					cardDue = newRep + 1;
					if (failed) {
						intervalCount = (intervalCount == 0) ? 1 : 0;
					}
				}

				if (options.getMode() == 3) {
					// Codes 210-220 set a fixed delay from the review time: 210 none, 211 one
					// hour, 212 eight, 213 a day, 214 three days, 215 a week, 216 three weeks, and
					// 217-220 one hour. For example 213 puts the due time 86400 seconds after the
					// review.
					if (difficulty >= 210 && difficulty <= 220) {
						int hours;
						if (difficulty == 210) {
							hours = 0;
						} else if (difficulty == 211) {
							hours = 1;
						} else if (difficulty == 212) {
							hours = 8;
						} else if (difficulty == 213) {
							hours = 24;
						} else if (difficulty == 214) {
							hours = 72;
						} else if (difficulty == 215) {
							hours = 168;
						} else if (difficulty == 216) {
							hours = 504;
						} else {
							hours = 1;
						}

						rep = newRep;
						interval = since_last_review + hours * 3600;
						lastReview = since_last_review;
					} else if (difficulty == 250) {
						rep = newRep;
						repCount = 0;
					} else if (difficulty == 251) {
						lastReview = 0.0;
						interval = 0.0;
						repCount = 1;
						cardType = 0;
						lapseCount = 0;
						cardDue = 0;
						rep = 0;
						reviewCount = 0;
					} else {
						// Card.computeInterval gives the new interval in hours. A stage-1 card
						// whose new streak reaches getNewToActiveAfter, or that got code 2 or
						// more, graduates to stage 2 with fresh counters; graduatedCount counts
						// graduations only when committing (next clear).
						if (studyMode != 2) {
							int nf = Card.computeInterval(repCount, lastReview, cardType,
									interval, rep, difficulty, !next, otherDeck,
									null);

							if (repCount == 1
									&& (newRep >= otherDeck.getOptions().getNewToActiveAfter() || difficulty >= 2)) {

								if (!next) {
									graduatedCount += 1;
								}
								cardType = nf;
								repCount = 2;
								newRep = 0;
								reviewCount = 0;
								lapseCount = 0;
								cardDue = 1;
							} else if (repCount == 2) {
								cardType = nf;
							}
						}

						// A stage-2 card answered 0 gets a short retry chosen by getReviewLimit: 1
						// is 120 s, 2 is 900 s, 3 is an hour, and 4 is the interval capped at 8
						// hours. 7 is treated like other codes, and any other value makes the card
						// due at once. Other codes wait the full interval, e.g. interval 30 puts
						// the due time 30 hours (108000 s) after the review.
						if (repCount == 2 && studyMode != 2) {
							if (difficulty == 0
									&& otherDeck.getOptions().getReviewLimit() != 7) {
								if (otherDeck.getOptions().getReviewLimit() == 1) {
									interval = since_last_review + 120.0;
									rep = newRep;
									lastReview = since_last_review;
								} else if (otherDeck.getOptions().getReviewLimit() == 2) {
									interval = since_last_review + 900.0;
									rep = newRep;
									lastReview = since_last_review;
								} else if (otherDeck.getOptions().getReviewLimit() == 3) {
									interval = since_last_review + 3600.0;
									rep = newRep;
									lastReview = since_last_review;
								} else if (otherDeck.getOptions().getReviewLimit() != 4) {
									rep = newRep;
									lastReview = since_last_review;
									interval = lastReview;
								} else {
									interval = since_last_review
											+ (float) Math.min(8, cardType) * 60.0 * 60.0;
									rep = newRep;
									lastReview = since_last_review;
								}
							} else {
								interval = since_last_review + cardType * 3600;
								rep = newRep;
								lastReview = since_last_review;
							}
						} else {
							rep = newRep;
							lastReview = since_last_review;
						}
					}
				} else {
					rep = newRep;
					lastReview = since_last_review;
				}
			}
		}

		// Preview only: nothing on the card or in the statistics changes.
		if (next) {
			card.setScheduleHint(rep);
			card.setPassCount(cardType);
			return;
		}

		// The change goes into the stats of the card's own deck, with each rep count capped at the
		// target interval in hours. Example: a 2-day target caps at 48, so reps going from 40 to
		// 60 add 8.
		DeckStats deckData = card.getDeck().getStats()
				.getOrCreateSlot(index);
		int oldMature = appHelper.minValue(card.getRepsAt(index),
				otherDeck.getOptions().getTargetInterval() * 24);
		int newMature = appHelper.minValue(cardType,
				otherDeck.getOptions().getTargetInterval() * 24);

		deckData.matureCards.add(newMature - oldMature);

		// Each value is written only when it differs from what the card already holds.
		if (card.getStageAt(index) != repCount) {
			card.setRankAt(repCount, index);
		}
		if (card.getReviewCount(index) != intervalCount) {
			card.setScheduleCountAt(intervalCount, index);
		}
		if (card.getReviewFlag(index) != reviewCount) {
			card.setReviewCountAt(reviewCount, index);
		}
		if (card.getCorrectAt(index) != lapseCount) {
			card.setCorrectAt(lapseCount, index);
		}
		if (card.getStatusAt(index) != rep) {
			card.setLapseCount(rep, index);
		}
		if (card.getRepsAt(index) != cardType) {
			card.setStageAt(cardType, index);
		}
		if (card.getFieldLevel(index) != cardDue) {
			card.setRating(cardDue, index);
		}
		if (card.getEaseAt(index) != lastReview) {
			card.setLastReviewAt(lastReview, index);
		}
		if (card.getDueTime(index) != interval) {
			card.setEaseAt(interval, index);
		}

	}

	public String getLabel2() {
		// Returns description; findByLinkId, findByKey and CardOrderComparator match it as a key.
		return description;
	}

	public boolean isFlagSet(int flagBit) {
		// The "and" flag of a category level; buildCategoryLabel appends "(And)" when it is set.
		return enabledFlags2[flagBit];
	}

	public void applyPending() {
		// Must follow rebuildQueues, which creates the pending lists. The round restarts at the
		// first card with no answers counted.
		currentIndex = 0;
		answers = 0;
		changed = true;

		if (studyMode != 2) {

			// studyMode 0 takes the new-card queue and promotes its stage-0 cards to stage 1. Mode
			// 1 takes the review queue. studyMode 2 takes neither, and the pending lists are only
			// cleared.
			if (studyMode == 0) {
				getActiveCards().addAll(addedCards);
				if (options.isActive() || hidden) {
					allCards.addAll(learnDecks);
				}
				for (int i = 0; i < getActiveCards().size(); i++) {
					Deck cardDeck;

					Card card = (Card) getActiveCards().get(i);

					if (i < allCards.size()) {
						cardDeck = (Deck) ((allCards.get(i)));
					} else {
						cardDeck = this;
					}

					int parent = cardDeck.getOptions().thresholdFor(this);

					if (card.getStageAt(parent) == 0) {
						card.setRankAt(1, parent);
					}
				}
				// New cards are shuffled together with their decks unless getCardsBecomeNew is 1,
				// which keeps the queue order.
				if (options.getCardsBecomeNew() != 1) {
					shuffleTogether(getActiveCards(), allCards);
				}
			} else {
				getActiveCards().addAll(addedLater);
				if (options.isActive() || hidden) {
					allCards.addAll(filterList);
				}
			}

			clearCardParents();
		}

		// The pending lists alias newQueue, reviewQueue and their deck lists, so clearing them
		// also empties the queues rebuildQueues built.
		addedLater.clear();
		addedCards.clear();
		filterList.clear();
		learnDecks.clear();
	}

	public void setMediaFolder(String path) {
		// A trailing slash is added, so "media/x" and "media/x/" compare equal. An empty path is
		// stored as null, and null and "" count as the same value.
		if (path != null && !path.endsWith("/")) {
			path = path + "/";
		}
		String current = mediaFolder;
		if ((current == null ? "" : current).equals(path != null ? path : "")) {
			return;
		}
		mediaFolder = path == null || path.length() == 0 ? null : path;
		dirty2 = true;
	}

	public void updateSubDeckFromSync(String name, int sortIndex, String template,
			String optionsData, byte[] cardOrder, byte[] blobRecord) {
		// Only sub decks (type 7) are expected here; other types are reported through
		// crashWithMessage.
		if (deckType != 7) {
			appHelper.crashWithMessage("deck type not subDeck in updateSubDeckFromSync.");
		}
		setName(name);
		setSortOrder(sortIndex);
		cardCounts = null;
		this.template = template;
		(this.options = new DeckOptions(optionsData)).setDeck(this);
		// The inclusion blob arrives in cloud ids and is translated to local category ids before
		// the lists are rebuilt.
		blobCardOrderByName = remapIdsBackward(cardOrder);
		parseRecord(blobRecord);
		for (int i = 0; i < 4; i++) {
			cardHandles[i] = null;
		}
		dirty2 = true;
		getRenderer().setDirty(true);
		if (options != null) {
			options.setChanged(true);
		}
		// The inclusion lists are rebuilt at once from the translated blob while it is current.
		for (int i = 0; i < 4; i++) {
			getCardArray(i);
		}
		handlesDirty = true;
	}

	// Creates the two direction sub decks when none exist yet.
	public void addDefaultSubDecks() {
		if (subDecks == null || subDecks.size() == 0) {
			for (int i = 0; i < 2; i++) {
				// The first sub deck is created active with the basic preset and the second
				// inactive with the short preset; the loop index doubles as configId.
				createSubDeck(i == 0 ? "1 \u2192 2" : "2 \u2192 1", i == 0,
						i == 0 ? TemplateSet.presetBasic() : TemplateSet.presetShort(), null, i);
			}
		}
	}

	public int getDeckId() {
		return deckId;
	}

	public int getReviewCount() {
		// Number of counted answers this round (see answerCard).
		return answers;
	}

    

    public int getMaxTotal() {
        // Sum of the per-card maxima from the last recalculate.
        return batchLearn;
    }

    public void shuffleTogether(ArrayList arraylist, ArrayList arraylist1) {
        // Fisher-Yates shuffle of the first list. Each swap (i, j) is repeated on the second list
        // when it has the same size, so a card and its deck stay at equal indexes. With a null or
        // shorter second list only the first list moves.
        for (int i = arraylist.size() - 1; i > 0; i--) {
            int j = appHelper.getRandom().nextInt(i + 1);
            Collections.swap(arraylist, i, j);
            if (arraylist1 != null && arraylist1.size() == arraylist.size())
                Collections.swap(arraylist1, i, j);
        }
    }

    public void setPosition(int i) {
        currentIndex = i;
    }

    

    /**
     * Recomputes goal progress: batchNew (sum of capped values), batchLearn (sum of maxima) and
     * the six colorComponents fractions. It runs only when dirty3 is clear or flag forces it; the
     * non-short-circuit | evaluates both sides.
     */
    public void recalculate(boolean flag) {
        if (!dirty3 | flag) {
            // Pending answers are applied as previews when forced, or in any mode other than 3.
            boolean flag1 = !(!flag && options.getMode() == 3);
            mOverdueReps = 0;
            mDueCount = 0;
            for (int i = 0; i < 6; i++)
                colorComponents[i] = 0.0F;

            mCardsStudiedToday = 0;
            mAdditionalCardsStudiedToday = 0;
            mMinStart = 48;
            mCompletedCount = 0;
            // Cards with loaded data start at -2 (not counted) in all four slots; the goal decks
            // below fill in the counted slots.
            for (Iterator iterator = getVisibleCards().iterator(); iterator.hasNext(); ) {
                Card card1 = (Card) iterator.next();
                if (card1.hasData()) {
                    card1.getCounts()[0] = -2;
                    card1.getCounts()[1] = -2;
                    card1.getCounts()[2] = -2;
                    card1.getCounts()[3] = -2;
                }
            }

            // refreshStudyList fills activeItems, which mGoalList is the same list as.
            refreshStudyList();
            // With altGoalMode this deck is also appended, and slots are numbered by goal position
            // (0, 1, 2...) instead of thresholdFor.
            if (appSettings.altGoalMode)
                mGoalList.add(this);
            int j = -1;
            Deck deck1;
            for (Iterator iterator1 = mGoalList.iterator(); iterator1.hasNext(); ) {
                deck1 = (Deck) iterator1.next();
                refreshCards(deck1, true);
                int k = deck1.getOptions().thresholdFor(this);
                if (appSettings.altGoalMode) {
                    j++;
                    k = j;
                }
                
                Card card2;
                for (Iterator iterator2 = getVisibleCards().iterator(); iterator2.hasNext(); ) {
                    card2 = (Card) iterator2.next();
                    // getFlags marks slot k as done for a card, so a card reached through two goal
                    // decks sharing a slot is counted once.
                    if (card2.getReady() && !card2.getFlags()[k]) {
                        card2.getFlags()[k] = true;
                        // Outside mode 3 the value is the streak, or -1 for a card never reviewed
                        // with streak 0. In mode 3, stage 0 and 1 cards get -1 and others their
                        // reps.
                        if (options.getMode() != 3) {
                            if (card2.getReviewFlag(k) == 0 && card2.getStatusAt(k) == 0) {
                                card2.getCounts()[k] = -1;
                                continue;
                            }
                            card2.getCounts()[k] = card2.getStatusAt(k);
                        } else if (card2.getStageAt(k) == 0 || card2.getStageAt(k) == 1) {
                            card2.getCounts()[k] = -1;
                        } else {
                            card2.getCounts()[k] = card2.getRepsAt(k);
                        }
                    }
                }
            }

            if (flag1) {
                // Overlays this round's pending answers as previews (next set), so the progress
                // reflects answers not yet committed.
                for (int i1 = 0; i1 < getStudyAnswers().size(); i1++) {
                    Card card5 = (Card) getActiveCards().get(i1);
                    int j1 = (Integer) getStudyAnswers().get(i1);
                    Deck deck5 = i1 >= allCards.size() ? this : (Deck) allCards.get(i1);
                    int k1 = deck5.getOptions().thresholdFor(this);
                    updateCardSchedule(card5, k1, j1, true, deck5);
                    if (options.getMode() != 3) {
                        card5.getCounts()[k1] = card5.getScheduleHint();
                    } else {
                        if (card5.isFlaggedAt(k1) && deck5.getCardCount2() == 0)
                            card5.getCounts()[k1] = -2;
                        else if (card5.getPassCount() == 0)
                            card5.getCounts()[k1] = -1;
                        else
                            card5.getCounts()[k1] = card5.getPassCount();
                        // mCardsStudiedToday sums the change in capped reps the pending answers
                        // would make; e.g. reps 30 going to 50 under a 48-hour cap adds 18.
                        int l1 = appHelper.minValue(card5.getRepsAt(k1), deck5.getOptions().getTargetInterval() * 24);
                        int i2 = appHelper.minValue(card5.getPassCount(), deck5.getOptions().getTargetInterval() * 24);
                        mCardsStudiedToday += i2 - l1;
                    }
                }

                // A combo also overlays each member's own pending answers on the member's cards.
                if (deckType == 3 && options.getMode() != 3) {
                    Iterator iterator3 = (hidden ? altChildren : childDecks).iterator();
                    do {
                        if (!iterator3.hasNext())
                            break;

                        Deck deck2 = (Deck) iterator3.next();
                        for (int i4 = 0; i4 < deck2.getStudyAnswers().size(); i4++) {
                            Card card6 = (Card) deck2.getActiveCards().get(i4);
                            int i5 = (Integer) deck2.getStudyAnswers().get(i4);
                            Deck deck6 = i4 < deck2
                                    .getNestedCards()
                                    .size() ? (Deck) deck2
                                    .getNestedCards()
                                    .get(i4) : deck2;
                            int j5 = deck6.getOptions().thresholdFor(deck2);
                            // Only cards that are counted (not -2) take the preview.
                            if (card6.getCounts()[j5] != -2) {
                                deck2.updateCardSchedule(card6, j5, i5, true, deck6);
                                card6.getCounts()[j5] = card6.getScheduleHint();
                            }
                        }

                    } while (true);
                }
                // A standard deck overlays answers pending in combos that contain it, but only for
                // its own cards.
                if (deckType != 3 && options.getMode() != 3) {
                    Iterator iterator4 = findCombosContaining(this).iterator();
                    do {
                        if (!iterator4.hasNext())
                            break;

                        Deck deck3 = (Deck) iterator4.next();
                        for (int j4 = 0; j4 < deck3.getStudyAnswers().size(); j4++) {
                            Card card7 = (Card) deck3.getActiveCards().get(j4);
                            if (card7.getDeck() == this) {
                                int k5 = (Integer) deck3.getStudyAnswers().get(j4);
                                Deck deck7 = j4 < deck3
                                        .getNestedCards()
                                        .size() ? (Deck) deck3
                                        .getNestedCards()
                                        .get(j4) : deck3;
                                int l5 = deck7.getOptions().thresholdFor(deck3);
                                if (card7.getCounts()[l5] != -2) {
                                    deck3.updateCardSchedule(card7, l5, k5, true, deck7);
                                    card7.getCounts()[l5] = card7.getScheduleHint();
                                }
                            }
                        }

                    } while (true);
                }
            }

            // 统计已完成量与总量,并记录各卡组的最大档位和最早起点
            for (Iterator iterator14 = getVisibleCards().iterator(); iterator14.hasNext(); ) {
                Card card8 = (Card) iterator14.next();
                if (card8.hasData()) {
                    card8.getFlags()[0] = false;
                    card8.getFlags()[1] = false;
                    card8.getFlags()[2] = false;
                    card8.getFlags()[3] = false;
                }
            }

            // Per goal deck: maxValue is the target streak (in mode 3 the target interval in
            // hours). mAdditionalCardsStudiedToday ends as the largest maximum and mMinStart as
            // the smallest minimum (starting from 48). Example: target 5 with values 3, 7 and -1
            // adds 3+5+0 = 8 to mOverdueReps, 15 to mDueCount and 1 completed card.
            int m = -1;
            for (Iterator iterator15 = mGoalList.iterator(); iterator15.hasNext(); ) {
                Deck deck8 = (Deck) iterator15.next();
                refreshCards(deck8, true);
                int l9 = deck8.getOptions().thresholdFor(this);
                if (appSettings.altGoalMode) {
                    m++;
                    l9 = m;
                }
                int maxValue;
                if (options.getMode() != 3)
                    maxValue = deck8.getOptions().getTargetStreak();
                else
                    maxValue = deck8.getOptions().getTargetInterval() * 24;
                int minValue;
                if (options.getMode() != 3)
                    minValue = 0;
                else
                    minValue = deck8.getOptions().getMinimumInterval();
                if (maxValue > mAdditionalCardsStudiedToday)
                    mAdditionalCardsStudiedToday = maxValue;
                if (minValue < mMinStart)
                    mMinStart = minValue;
                for (Iterator iterator16 = getVisibleCards().iterator(); iterator16.hasNext(); ) {
                    Card card9 = (Card) iterator16.next();
                    if (card9.getReady() && !card9.getFlags()[l9]) {
                        card9.getFlags()[l9] = true;
                        if (card9.getCounts()[l9] != -2) {
                            int value = card9.getCounts()[l9] == -1 ? 0 : card9.getCounts()[l9];
                            mOverdueReps += value > maxValue ? maxValue : value;
                            mDueCount += maxValue;
                            if (value >= maxValue)
                                mCompletedCount++;
                        }
                    }
                }
            }

            // Mode 3 turns each card's hours into a level from 0 to 6.
            if (options.getMode() == 3) {
                for (Iterator iterator5 = getVisibleCards().iterator(); iterator5.hasNext(); ) {
                    Card card3 = (Card) iterator5.next();
                    if (card3.hasData()) {
                        card3.getFlags()[0] = false;
                        card3.getFlags()[1] = false;
                        card3.getFlags()[2] = false;
                        card3.getFlags()[3] = false;
                    }
                }

                for (Iterator iterator6 = mGoalList.iterator(); iterator6.hasNext(); ) {
                    // Example: minimum 24 hours and a 10-day target (240 hours) give a range of
                    // 216 and bounds 32, 47, 75, 112, 166, 239 and 240. A card at 100 hours gets
                    // level 3.
                    int[] ai = new int[7];
                    Deck deck2 = (Deck) iterator6.next();
                    refreshCards(deck2, true);
                    int l2 = deck2.getOptions().thresholdFor(this);
                    int j2 = deck2.getOptions().getMinimumInterval();
                    int k2 = deck2.getOptions().getTargetInterval() * 24;
                    int i3 = k2 - j2;
                    // 按比例把数值划分为 0-6 档
                    ai[0] = (int) (0.040000000000000001D * (double) i3) + j2;
                    ai[1] = (int) (0.11D * (double) i3) + j2;
                    ai[2] = j2 + (int) (0.23999999999999999D * (double) i3);
                    ai[3] = j2 + (int) (0.40999999999999998D * (double) i3);
                    ai[4] = j2 + (int) (0.66000000000000003D * (double) i3);
                    ai[5] = k2 - 1;
                    ai[6] = k2;
                    Card card4;
                    for (Iterator iterator7 = getVisibleCards().iterator(); iterator7.hasNext(); ) {
                        card4 = (Card) iterator7.next();
                        if (card4.getReady() && !card4.getFlags()[l2]) {
                            card4.getFlags()[l2] = true;
                            int k3 = card4.getCounts()[l2];
                            if (k3 >= 0) {
                                // Values above ai[5], the target minus one hour, stay at level 6.
                                byte byte0 = 6;
                                if (k3 <= ai[0])
                                    byte0 = 0;
                                else
                                if (k3 <= ai[1])
                                    byte0 = 1;
                                else
                                if (k3 <= ai[2])
                                    byte0 = 2;
                                else
                                if (k3 <= ai[3])
                                    byte0 = 3;
                                else
                                if (k3 <= ai[4])
                                    byte0 = 4;
                                else
                                if (k3 <= ai[5])
                                    byte0 = 5;
                                card4.getCounts()[l2] = byte0;
                            }
                        }
                    }

                }

            }
            
            // Outside mode 3, with sub decks or alt members tracked, goal decks with a smaller
            // streak target are scaled up to the largest one.
            if (options.getMode() != 3 && (options.isActive() || hidden)) {
                for (Iterator iterator8 = getVisibleCards().iterator(); iterator8.hasNext(); ) {
                    Card card3 = (Card) iterator8.next();
                    if (card3.hasData()) {
                        card3.getFlags()[0] = false;
                        card3.getFlags()[1] = false;
                        card3.getFlags()[2] = false;
                        card3.getFlags()[3] = false;
                    }
                }

                for (Iterator iterator9 = mGoalList.iterator(); iterator9.hasNext(); ) {
                    Deck deck2 = (Deck) iterator9.next();
                    refreshCards(deck2, true);
                    int l3 = deck2.getOptions().thresholdFor(this);
                    int l4 = deck2.getOptions().getTargetStreak();
                    // 把较小上限的卡组按比例放大到最大上限
                    if (l4 < mAdditionalCardsStudiedToday && l4 != 0) {
                        Card card4;
                        for (Iterator iterator10 = getVisibleCards().iterator(); iterator10.hasNext(); ) {
                            card4 = (Card) iterator10.next();
                            if (card4.getReady() && !card4.getFlags()[l3]) {
                                card4.getFlags()[l3] = true;
                                int l6 = card4.getCounts()[l3];
                                if (l6 >= 0) {
                                    // Example: largest target 10, this deck's target 5 and value 3
                                    // give 3*10/5 = 6. The 0.0001 keeps a float result such as
                                    // 5.9999 from truncating to 5, and the result is capped at 12.
                                    int i7 = (int) (0.0001D + ((float) l6 * (float) mAdditionalCardsStudiedToday) / (float) l4);
                                    card4.getCounts()[l3] = i7 <= 12 ? i7 : 12;
                                }
                            }
                        }

                    }
                }

            }
            // 每一档在五个颜色分量上所占的比例
            int maxLevel = options.getMode() == 3 ? 6 : mAdditionalCardsStudiedToday;
            // One row per level, each giving that level's share of the five colour bands. A row
            // spans [i*f, (i+1)*f] and gives each band its overlap divided by f. In mode 3 (seven
            // rows, f = 5/7) level 1 spans 0.71 to 1.43, so 0.4 goes to band 0 and 0.6 to band 1.
            float af[][] = new float[maxLevel + 1][5];
            float f = 5F / (float) af.length;
            int i6 = 0;
            while (i6 <= maxLevel) {
                float f2 = (float) i6 * f;
                float f3 = (float) (i6 + 1) * f;
                for (int i7 = 0; i7 < 5; i7++) {
                    float f1 = i7;
                    f1 = f1 <= f2 ? f2 : f1;
                    float f4 = i7 + 1;
                    f4 = f4 >= f3 ? f3 : f4;
                    float f5 = f1 >= f4 ? 0.0F : (f4 - f1) / f;
                    af[i6][i7] = f5;
                }
                
                i6++;
            }

            for (Iterator iterator11 = getVisibleCards().iterator(); iterator11.hasNext();) {
                Card card5 = (Card) iterator11.next();
                if (card5.hasData()) {
                    card5.getFlags()[0] = false;
                    card5.getFlags()[1] = false;
                    card5.getFlags()[2] = false;
                    card5.getFlags()[3] = false;
                }
            }

            int j7 = -1;
            Deck deck4;
            for (Iterator iterator12 = mGoalList.iterator(); iterator12
                    .hasNext();)
            {
                deck4 = (Deck) iterator12.next();
                refreshCards(deck4, true);
                int l7 = deck4.getOptions().thresholdFor(this);
                if (appSettings.altGoalMode) {
                    j7++;
                    l7 = j7;
                }
                Card card6;
                int j8;
                for (Iterator iterator13 = getVisibleCards().iterator(); iterator13.hasNext(); )
                {
                    card6 = (Card) iterator13.next();
                    if (card6.getReady() && !card6.getFlags()[l7]) {
                        card6.getFlags()[l7] = true;
                        if (card6.getCounts()[l7] != -2) {
                            // Cards never reviewed (-1) go to component 0; counted levels are
                            // spread over components 1-5 by the table.
                            if (card6.getCounts()[l7] == -1) {
                                colorComponents[0] += 1.0F;
                                continue;
                            }
                            j8 = card6.getCounts()[l7];
                            if (j8 > maxLevel)
                                j8 = maxLevel;
                            for (int l8 = 0; l8 < 5; l8++)
                            {

                                float f6 = af[j8][l8];
                                if (f6 > 0.0F) {
                                    colorComponents[l8 + 1] += f6;
                                }
                            }
                        }
                    }
                }

            }

            
            // Divides by the total so the six components add up to 1.
            float f7 = 0.0F;
            for (int k7 = 0; k7 < 6; k7++)
                f7 += colorComponents[k7];

            for (int l7 = 0; l7 < 6; l7++)
                colorComponents[l7] /= f7;

            // The totals are kept for getBatchNew and getMaxTotal, and dirty3 marks the results as
            // current.
            batchNew = mOverdueReps;
            batchLearn = mDueCount;
            dirty3 = true;
        }
    }

    public boolean isLoaded2() {
        // Returns isArchived.
        return isArchived;
    }


    public void recalcComboChildren() {
        // Combo only; other types are reported through crashWithMessage.
        if (deckType != 3)
            appHelper.crashWithMessage("Recalc combo child list called on non-combo deck");
        ArrayList arraylist = new ArrayList();
        for (Iterator iterator = (hidden ? altChildren : childDecks)
             .iterator(); iterator.hasNext();) {
            Deck deck = (Deck) iterator.next();
            arraylist.add(String.format(Locale.US, "%d", deck.getDeckId()));
        }

        // Writes the member list as comma-separated local deck ids (e.g. "3,7,12") into the filter
        // text, which loadDecks reads back through getSubtitle to relink members.
        setFilterSearch(appHelper.joinList(arraylist, ","));
    }

    public void setFlagged(boolean flag) {
        dirtyAll = flag;
        dirty2 = true;
    }

    public void fillCountersFromBlobs() {
        // Combos keep no counters of their own; the call is reported through crashWithMessage.
        if (deckType == 3)
            appHelper.crashWithMessage("Why in fillShowCountersFromBlobs for combo deck?");
        mIsLoaded = true;
        // Nothing is decoded when all four blobs are null, so cards keep their current levels.
        if ((blobs[0] != null) || (blobs[1] != null) || (blobs[2] != null)
                || (blobs[3] != null)) {
            int i = 0;
            Card card;
            for (Iterator iterator = getVisibleCards().iterator(); iterator
                    .hasNext(); i++) {
                card = (Card) iterator.next();
                for (int j = 0; j < 4; j++)
                    if ((blobs[j] != null) && (blobs[j].length > i)) {
                        // Byte j of card i is its level in slot j. 14 and 15 stand for -2 and -1,
                        // matching newBlobFromShowCounters, so levels -2 to 13 round trip. Cards
                        // beyond a blob's length keep their value.
                        int k = blobs[j][i];
                        if (k >= 14)
                            k -= 16;
                        card.setRatingRaw(k, j);
                    }

            }

        }
    }

    public String getLabel4() {
        return mLabel;
    }

    public boolean checkFlag(int i, int j) {
        // Open decks do not use counters: root decks report bits 0-2 as set, and other open decks
        // only bit 0.
        if (isOpen) {
            if (isRoot && j < 3) {
                return true;
            } else {
                return !isRoot && j == 0;
            }
        }

        // An unset mask takes its default from slotSizeFor; for example index 3 gets 5, so bits 0
        // and 2 read as set.
        if (counters[i] == 0) {
            counters[i] = slotSizeFor(i);
            mNeedsRefresh = true;
        }

        return 1 == (1 & counters[i] >> j);
    }

    

    public void removeCurrentItem() {
        // Browsing first copies the study queue (and its decks) into the browse list, then removes
        // the current card from that copy. At the end of the list it wraps to the first card.
        if (getBrowseCards().size() == 0) {
            getBrowseCards().addAll(getActiveCards());
            if (options.isActive() || hidden)
                browseCategoryDeckList.addAll(allCards);
        }
        getBrowseCards().remove(currentIndex);
        if (options.isActive() || hidden)
            browseCategoryDeckList.remove(currentIndex);
        browseDirty = true;
        if (currentIndex == getBrowseCards().size())
            currentIndex = 0;
    }

    

    public void setOverride(boolean flag, int i) {
        // Changes one "and" flag and marks the row dirty only on a real change.
        if (enabledFlags2[i] == flag) {
            return;
        } else {
            enabledFlags2[i] = flag;
            dirty2 = true;
            return;
        }
    }

    public int[] getCounts() {
        return blobCounts;
    }

    public int getGroupCategory() {
        return groupCategory;
    }

    public int countMatching() {
        // Counts the cards flagged at slot 0.
        int i = 0;
        Card card;
        for (Iterator iterator = getVisibleCards().iterator(); iterator
                .hasNext(); ) {
            card = (Card) iterator.next();
            if (card.isFlaggedAt(0))
                i++;
        }

        return i;
    }

    public void addRemoveDeckToCombo(Deck deck, boolean flag) {
        // Combo only; other types are reported through crashWithMessage.
        if (deckType != 3)
            appHelper.crashWithMessage("addRemoveDeckToCombo called on non-combo deck");
        if (deck != null)
            if (!hidden) {
                // Removing a member from a plain combo also rebuilds every alt combo that lists
                // this combo, since their flattened lists include its members.
                if (getChildDecks().contains(deck)) {
                    getChildDecks().remove(deck);
                    Deck deck1;
                    for (Iterator iterator = findSubDecks(this)
                            .iterator(); iterator.hasNext(); ) {
                        deck1 = (Deck) iterator.next();
                        deck1.rebuildCardLists(false);
                        deck1.fillComboDeck();
                    }

                }
            } else if (altChildren.contains(deck)) {
                altChildren.remove(deck);
                fillComboDeck();
            }
        // flag rewrites the stored member ids and resets the combo's study state.
        if (flag) {
            recalcComboChildren();
            finishAndClear();
        }
    }

    public void setLocked(boolean flag, int i) {
        // Changes one category level include flag; marks the row dirty only on a real change.
        if (enabledFlags[i] == flag)
            return;
        enabledFlags[i] = flag;
        dirty2 = true;
    }

    public void refreshCards(Deck deck, boolean flag) {
        // Sets each card's ready flag for the study deck given, where null or this means this
        // deck's own options. A card passes matchesCard, optionally inside a position range that
        // getMaxDays can replace under maxDaysOverride.
        if (deck == null || deck == this) {
            setCategoryExclusions(null);
            int i = getCategoryLevel();
            int k = options.thresholdFor(this);
            // flag2 applies the range before filtering, counting every card by position. flag3
            // applies it after, counting only cards that pass. Example: range 11-20 before
            // filtering takes the 11th-20th cards of the list; after filtering it takes the
            // 11th-20th passing cards.
            boolean flag2 = options.isRangeOfCards() && !options.isRangeApplyAfter();
            boolean flag3 = options.isRangeOfCards() && options.isRangeApplyAfter();
            int i3 = 1;
            int j3 = options.getRangeFrom();
            int k3 = options.getRangeTo();
            if (appSettings.maxDaysOverride && options.getMaxDays() != 0) {
                k3 = options.getMaxDays();
                flag3 = true;
                j3 = 1;
            }
            // With a range the custom order (getCardList2) decides positions; otherwise the
            // natural card order is used.
            Iterator iterator = (!flag2 && !flag3 ? getVisibleCards()
                    : getCardList2()).iterator();
            do {
                if (!iterator.hasNext())
                    break;
                Card card1 = (Card) iterator.next();
                boolean flag1 = i3 >= j3 && i3 <= k3;
                if (flag2 && !flag1) {
                    card1.setReady(false);
                } else {
                    card1.setReady(matchesCard(card1, k, i, flag, this));
                    if (flag3) {
                        // Cards that have reached the target streak under remove-after-goal in
                        // mode 2 stay ready without taking a range position.
                        boolean flag4 = options.getMode() == 2
                                && options.isRemoveAfterReachGoal()
                                && card1.getStatusAt(k) >= options.getTargetStreak();
                        if (card1.getReady() && !flag4) {
                            boolean flag5 = i3 < j3 || i3 > k3;
                            if (flag5)
                                card1.setReady(false);
                            i3++;
                        }
                    }
                }
                if (flag2)
                    i3++;
            } while (true);
            return;
        }
        setCategoryExclusions(deck);
        int j = getCategoryLevel();
        int l = deck.getOptions().thresholdFor(this);
        boolean flag6 = deck.getOptions().isRangeOfCards() && !deck.getOptions().isRangeApplyAfter();
        boolean flag7 = deck.getOptions().isRangeOfCards() && deck.getOptions().isRangeApplyAfter();
        int j1 = 1;
        int l1 = deck.getOptions().getRangeFrom();
        int i2 = deck.getOptions().getRangeTo();
        if (appSettings.maxDaysOverride && deck.getOptions().getMaxDays() != 0) {
            i2 = deck.getOptions().getMaxDays();
            flag7 = true;
            l1 = 1;
        }
        Card card;
        for (Iterator iterator1 = ((!flag6 && !flag7) ? getVisibleCards()
                : getCardList2()).iterator(); iterator1.hasNext(); ) {
            card = (Card) iterator1.next();
            // For an alt combo, cards of other decks are not ready, and for a nested combo only
            // its own members' cards are.
            if (hidden && deck.getType() != 3 && card.getDeck() != deck)
                j1 = 0;
            if (flag6 && (j1 < l1 || j1 > i2))
                card.setReady(false);
            else if (hidden && deck.getType() != 3
                    && card.getDeck() != deck)
                card.setReady(false);
            else if (hidden && deck.getType() == 3
                    && !deck.getChildDecks().contains(card.getDeck()))
                card.setReady(false);
            else {
                card.setReady(deck.matchesCard(card, l, j, flag, this));
                if (flag7) {
                    boolean flag8 = options.getMode() == 2
                            && deck.getOptions().isRemoveAfterReachGoal()
                            && card.getStatusAt(l) >= deck.getOptions().getTargetStreak();
                    if (card.getReady() && !flag8) {
                        boolean flag9 = j1 < l1 || j1 > i2;
                        if (flag9)
                            card.setReady(false);
                        j1++;
                    }
                }
            }
            if (flag6)
                j1++;
        }

    }

    public void finishAndClear() {
        // Combo only; other types are reported through crashWithMessage.
        if (deckType != 3)
            appHelper.crashWithMessage("Finish and clear called on non-combo deck");
        resetStudyState();
        refreshCounts(true, true);
        Deck deck;
        // Repeats for every alt combo that lists this one, so changes spread through nested
        // combos.
        for (Iterator iterator = findSubDecks(this)
                .iterator(); iterator.hasNext(); deck.finishAndClear())
            deck = (Deck) iterator.next();
    }

    public int getSortMode() {
        return sortMode;
    }

    public int getLimit2() {
        // Returns cardCount2.
        return cardCount2;
    }

    /**
     * Holds one sorted card list; sortedCards creates each bucket on first use.
     */
    private class CardBucket {
        private ArrayList cards;

        CardBucket(ArrayList cards) {
            this.cards = cards;
        }

        public ArrayList getCards(){
            return cards;
        }
    }

    /**
     * Writes the row in up to three UPDATE statements, each only when its flags show a change:
     * properties and numeric blobs, the study blobs, and the custom card order. Cards, categories,
     * sub decks and the word list session are saved along the way. savingToCloud skips the cloud
     * bookkeeping.
     */
    public void saveIfDirty(boolean savingToCloud) {
        // anyChanges only decides whether the time cutoff and the global sync date move; each
        // write below tests its own flags.
        boolean anyChanges = this.dirty2 || (this.cardCounts != null && this.cardCounts.isDirty()) ||
                (this.options != null && this.options.getModified()) ||
                (this.deckType != 3 && this.buried);
        double timeInterval;
        boolean cardOrderChanged = false;
        // A card whose data was initialized counts as a change to the deck; refreshData runs on
        // every card either way.
        if (this.deckType != 3 && this.cardList2 != null) {
            for (Card card : (ArrayList<Card>) this.cardList2) {
                if (card.isDataInitialized()) {
                    this.dirty2 = true;
                    anyChanges = true;
                    cardOrderChanged = true;
                }
                card.refreshData();
            }
        }
        // Dirty categories of the four levels are saved one by one, and any of them marks the deck
        // row dirty.
        if (this.deckType != 3) {
            if (this.cardOrderForDisplay[0] != null) {
                for (Category level0Item : (ArrayList<Category>) this.cardOrderForDisplay[0].getItems()) {
                    if (level0Item.isDirty()) {
                        level0Item.saveIfDirty();
                        this.dirty2 = true;
                        anyChanges = true;
                    }
                }
            }
            if (this.cardOrderForDisplay[1] != null) {
                for (Category level1Item : (ArrayList<Category>) this.cardOrderForDisplay[1].getItems()) {
                    if (level1Item.isDirty()) {
                        level1Item.saveIfDirty();
                        this.dirty2 = true;
                        anyChanges = true;
                    }
                }
            }
            if (this.cardOrderForDisplay[2] != null) {
                for (Category level2Item : (ArrayList<Category>) this.cardOrderForDisplay[2].getItems()) {
                    if (level2Item.isDirty()) {
                        level2Item.saveIfDirty();
                        this.dirty2 = true;
                        anyChanges = true;
                    }
                }
            }
            if (this.cardOrderForDisplay[3] != null) {
                for (Category level3Item : (ArrayList<Category>) this.cardOrderForDisplay[3].getItems()) {
                    if (level3Item.isDirty()) {
                        level3Item.saveIfDirty();
                        this.dirty2 = true;
                        anyChanges = true;
                    }
                }
            }
        }
        // Sub decks are saved recursively, and a dirty sub deck also marks the parent row dirty.
        if (this.subDecks != null && this.subDecks.size() != 0) {
            for (Deck subDeck : (ArrayList<Deck>) this.subDecks) {
                if (subDeck.isDirty() || subDeck.getRenderer().isDirty() ||
                        subDeck.getOptions().getModified()) {
                    this.dirty2 = true;
                    anyChanges = true;
                }
                subDeck.saveIfDirty(savingToCloud);
            }
        }
        if (anyChanges && this.deckType != 7) {
            timeInterval = log.nowSeconds();
            setTimeCutoff(timeInterval);
        }
        // Any change, or new answers, moves the app-wide sync modified date to now.
        if (anyChanges || this.answered) {
            timeInterval = log.nowSeconds();
            settings.syncModifiedDate = timeInterval;
        }
        // When saving to the cloud, the cloud flag, day index and dirty4 marking below are
        // skipped. Only the row writes that follow still happen.
        if (!savingToCloud) {
            boolean hasChanges = this.dirty2 || this.needsRefresh ||
                    (this.cardCounts != null && this.cardCounts.isDirty()) ||
                    (this.options != null && this.options.getModified()) ||
                    this.collapsed || this.answered || this.browseDirty ||
                    this.blobDirty[0] || this.blobDirty[1] || this.blobDirty[2] || this.blobDirty[3] ||
                    this.needsRefresh3;
            boolean cardOrderDirty = false;
            if (this.deckType != 3 && this.buried) {
                hasChanges = true;
                cardOrderDirty = true;
            }
            if (hasChanges || cardOrderDirty) {
                // The cloud flag and day index are skipped only for a root deck of type 0 when
                // cloud sync is off and no card data was initialised. cloudDirty stays set until
                // a sync sends the deck (clearDirty).
                if (this.deckType != 0 || !this.isRootDeck || settings.cloudSyncOn || cardOrderChanged) {
                    if (hasChanges && !this.cloudDirty) {
                        this.cloudDirty = true;
                        this.dirty2 = true;
                    }
                    this.blob5 = log.currentDayIndex();
                }
                if (cardOrderDirty && !this.dirty4) {
                    this.dirty4 = true;
                    this.dirty2 = true;
                }
            }
        }
        if (this.dirty2) {
            Log.v("ept", "Saving deck: " + this.clientId + "-" + this.deckId +
                    "  cloudSave: " + savingToCloud + "  cardOrder dirty: " + this.buried);
        }
        // Properties row: any of these flags causes a full rewrite of all nine columns.
        if (this.dirty2 || this.needsRefresh || this.dirty3 ||
                (this.cardCounts != null && this.cardCounts.isDirty()) ||
                (this.options != null && this.options.getModified())) {
            if (cachedStatement == null) {
                try {
                    cachedStatement = settings.getDatabase2().compileStatement("update Deck " +
                            "set ParentDeckID = ?, SortOrder = ?, " +
                            "PropertyVersion = ?, Properties1 = ?, Properties2 = ?, " +
                            "Properties3 = ?, Properties4 = ?, " +
                            "NumericBlob = ?, FutureBlob = ? where DeckID = ?");
                } catch (SQLException exception) {
                    log.crashWithMessage("Failed to prepare statement (deck saveIfDirty) with " +
                            "message: " + exception.getLocalizedMessage());
                }
            }
            // NumericBlob is the 104-byte record from toBytes; FutureBlob is empty for decks
            // without statistics slots.
            byte[] numericBlob = this.toBytes(false);
            byte[] futureBlob =
                    this.scheduler != null ? this.scheduler.toBytes() : new byte[0];
            cachedStatement.bindLong(1, this.parentId);
            cachedStatement.bindLong(2, this.position);
            cachedStatement.bindLong(3, 1);
            cachedStatement.bindString(4, this.toRecord());
            cachedStatement.bindString(5, this.toSummary());
            cachedStatement.bindString(6, this.getConfigJson());
            cachedStatement.bindString(7, this.buildAnswersString());
            cachedStatement.bindBlob(8, numericBlob);
            cachedStatement.bindBlob(9, futureBlob);
            cachedStatement.bindLong(10, this.deckId);
            try {
                cachedStatement.execute();
            } catch (SQLException exception) {
                log.crashWithMessage("Failed to execute query (deck saveIfDirty) with " +
                        "message: " + exception.getLocalizedMessage());
            }
            // The flags are cleared only after execute returns, so a failed write leaves them set.
            cachedStatement.clearBindings();
            this.dirty2 = false;
            this.needsRefresh = false;
            this.dirty3 = false;
            this.cardCounts.setDirty(false);
            if (this.options != null) {
                this.options.setChanged(false);
            }
        }

        // Study blob row: only blobs whose flags are set are re-encoded from their lists. All
        // eight are bound, with null as an empty blob, so untouched columns keep their last bytes.
        if (this.collapsed || this.answered || this.browseDirty || this.blobDirty[0] || this.blobDirty[1] ||
                this.blobDirty[2] || this.blobDirty[3] || this.needsRefresh3) {
            if (blobUpdateStatement == null) {
                try {
                    blobUpdateStatement = settings.getDatabase2().compileStatement("update Deck set " +
                            "StudyCardInBlob = ?, StudyAnswerBlob = ?, BrowseCardBlob = ?, ShowCounter1Blob = ?, " +
                            "ShowCounter2Blob = ?, ShowCounter3Blob = ?, ShowCounter4Blob = ?, " +
                            "StudyCatExcludeBlob = ? " +
                            "where DeckID = ?");
                } catch (SQLException exception) {
                    log.crashWithMessage("Failed to prepare statement (deck saveIfDirty2) with " +
                            "message: " + exception.getLocalizedMessage());
                }
            }
            if (this.collapsed) {
                this.blobCardOrder = this.newCardOrderBlobFromCardArrays(this.cardCache, this.allCards);
                this.collapsed = false;
            }
            if (this.answered) {
                this.blobCardShow = this.intListToBlob(this.categoryPending);
                this.answered = false;
            }
            if (this.browseDirty) {
                this.blobBrowseCard = this.newCardOrderBlobFromCardArrays(this.browseCategories, this.browseCategoryDeckList);
                this.browseDirty = false;
            }
            for (int i = 0; i < 4; i++) {
                if (this.blobDirty[i]) {
                    this.blobs[i] = this.newBlobFromShowCounters(i);
                    this.blobDirty[i] = false;
                }
            }
            if (this.needsRefresh3) {
                this.blobCardOrderByName = this.newBlobFromCatToExclude();
                this.needsRefresh3 = false;
            }
            byte[] bytesToBind = new byte[0];
            blobUpdateStatement.bindBlob(1, this.blobCardOrder != null ? this.blobCardOrder : bytesToBind);
            blobUpdateStatement.bindBlob(2, this.blobCardShow != null ? this.blobCardShow : bytesToBind);
            blobUpdateStatement.bindBlob(3, this.blobBrowseCard != null ? this.blobBrowseCard : bytesToBind);
            blobUpdateStatement.bindBlob(4, this.blobs[0] != null ? this.blobs[0] : bytesToBind);
            blobUpdateStatement.bindBlob(5, this.blobs[1] != null ? this.blobs[1] : bytesToBind);
            blobUpdateStatement.bindBlob(6, this.blobs[2] != null ? this.blobs[2] : bytesToBind);
            blobUpdateStatement.bindBlob(7, this.blobs[3] != null ? this.blobs[3] : bytesToBind);
            blobUpdateStatement.bindBlob(8, this.blobCardOrderByName != null ? this.blobCardOrderByName : bytesToBind);
            blobUpdateStatement.bindLong(9, this.deckId);
            try {
                blobUpdateStatement.execute();
            } catch (SQLException exception) {
                log.crashWithMessage("Failed to execute query (deck saveIfDirty2) with " +
                        "message: " + exception.getLocalizedMessage());
            }
            blobUpdateStatement.clearBindings();
        }

        // Custom order row: root decks store an empty blob, others the order from
        // newCardShowBlobFromArray. The five other order columns are always written empty.
        if (this.deckType != 3 && this.buried) {
            if (cachedStatement4 == null) {
                try {
                    cachedStatement4 = settings.getDatabase2().compileStatement("update Deck set " +
                            "CardOrderBlob = ?, CardOrderS1Blob = ?, CardOrderS2Blob = ?, CardOrderS3Blob = ?, " +
                            "CardOrderS4Blob = ?, CardOrderS5Blob = ? where DeckID = ?");
                } catch (SQLException exception) {
                    log.crashWithMessage("Failed to prepare statement (deck saveIfDirty3) with " +
                            "message: " + exception.getLocalizedMessage());
                }
            }
            if (this.buried) {
                if (this.isRootDeck) {
                    this.answerBytes = new byte[0];
                } else {
                    this.answerBytes = this.newCardShowBlobFromArray(this.answerItems);
                }
                this.buried = false;
            }
            byte[] bytesToBind = new byte[0];
            cachedStatement4.bindBlob(1, this.answerBytes != null ? this.answerBytes : bytesToBind);
            cachedStatement4.bindBlob(2, bytesToBind);
            cachedStatement4.bindBlob(3, bytesToBind);
            cachedStatement4.bindBlob(4, bytesToBind);
            cachedStatement4.bindBlob(5, bytesToBind);
            cachedStatement4.bindBlob(6, bytesToBind);
            cachedStatement4.bindLong(7, this.deckId);
            try {
                cachedStatement4.execute();
            } catch (SQLException exception) {
                log.crashWithMessage("Failed to execute query (deck saveIfDirty3) with " +
                        "message: " + exception.getLocalizedMessage());
            }
            cachedStatement4.clearBindings();
        }

        if (this.wordListLauncher != null) {
            this.wordListLauncher.saveLists(savingToCloud);
        }

    }

    public void setSortValue(int sortValue) {
        // A root standard deck passes the value on to its sub decks, and equal values return
        // before that.
        if (this.sortValue != sortValue) {
            this.sortValue = sortValue;
            this.dirty2 = true;
        } else {
            return;
        }
        if (this.isRootDeck && this.deckType == 0) {
            for (Deck deck : (ArrayList<Deck>) this.subDecks) {
                deck.setSortValue(sortValue);
            }
        }
    }

    public int getSortValue() {
        return this.sortValue;
    }

    public void setCompact(boolean compact) {
        if (this.compact == compact) {
            return;
        }
        this.compact = compact;
        this.dirty2 = true;
    }

    // The best score (high score) kept in the NumericBlob.
    public void setTier(int score) {
        // Marks the row dirty only on a real change.
        if (this.bestScore == score) {
            return;
        }
        this.bestScore = score;
        this.dirty2 = true;
    }

    // Sub decks (type 7) are the categories of a layout deck.
    public boolean isCategory() {
        return this.deckType == 7;
    }

    public boolean hasSubDecks() {
        // True only in browse mode with a browse list in use.
        if (this.dueOnly && this.getBrowseCards().size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Synced decks are matched through getRelatedCards and the others through getChildDecks. Every
     * deck that refers to this one is finished and cleared, and with doAlt this deck is also
     * removed from its combo.
     */
    public void unlinkFromOthers(boolean doAlt) {
        // With these arguments filterCardList returns every combo at the top level and inside
        // folders.
        for (Deck deck : (ArrayList<Deck>) filterCardList(settings.getItems(), false, false, true)) {
            if (deck.isSynced()) {
                if (deck.getRelatedCards().contains(this)) {
                    deck.finishAndClear();
                    if (doAlt) {
                        deck.addRemoveDeckToCombo(this, true);
                    }
                }
            } else {
                if (deck.getChildDecks().contains(this)) {
                    deck.finishAndClear();
                    if (doAlt) {
                        deck.addRemoveDeckToCombo(this, true);
                    }
                }
            }
        }
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isCardOrderDirty() {
        return this.isSorted;
    }

    public void saveInTransaction(boolean save) {
        // saveIfDirty's several UPDATE statements run inside one transaction, marked successful
        // once it returns.
        settings.getDatabase2().beginTransaction();
        this.saveIfDirty(save);
        try{
            settings.getDatabase2().setTransactionSuccessful();
        } catch (Throwable exception){
            settings.getDatabase2().endTransaction();
            throw exception;
        }
        settings.getDatabase2().endTransaction();
    }

    public void setCardLimit(int cardLimit) {
        // Changes the matchesCard flag filter (0, 1 or 2).
        if (this.cardCount == cardLimit) {
            return;
        }
        this.cardCount = cardLimit;
        this.dirty2 = true;
    }

    public Category findCardById(int id, int level) {
        // Matches on the category's cloud id.
        for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
            if (category.getCloudId() == id) {
                return category;
            }
        }
        return null;
    }

    public void refreshCards() {
        // Commits and clears the current round.
        this.rebuildCardLists(false);
    }

    public boolean isHidden() {
        // Returns reversed.
        return this.reversed;
    }

    public boolean isSubmittable() {
        // Returns exportable, record byte 35 bit 3, which setHighlight changes.
        return this.exportable;
    }

    public void setHighlight(boolean value) {
        if (this.exportable == value) {
            return;
        }
        this.exportable = value;
        this.dirty2 = true;
    }

    public void setDescription(String description) {
        // null and "" compare equal, and an empty description is stored as null.
        if ((this.description2 != null ? this.description2 : "").equals(description != null ? description : "")) {
            return;
        }
        this.description2 = description != null && description.length() != 0 ? description : null;
        this.dirty2 = true;
    }

    public void setStudyLimit(int studyLimit) {
        // Stored in endTime.
        if (this.endTime == studyLimit) {
            return;
        }
        this.endTime = studyLimit;
        this.dirty2 = true;
    }

    public Category findCardByGroup(int groupId, int level) {
        // Matches on the category's local id.
        for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
            if (category.getId() == groupId) {
                return category;
            }
        }
        return null;
    }

    /**
     * Ends the round: answers are committed to the cards, the next round state is chosen, and all
     * round lists are emptied with their blob flags raised. preferExpanded asks to carry on in
     * repeat mode where that applies.
     */
    public void rebuildCardLists(boolean preferExpanded) {
        // Sub decks forward to their parent, whose round they share.
        if (this.deckType == 7) {
            this.parentDeck.rebuildCardLists(false);
            return;
        }

        // Alt combos that list this deck are rebuilt first, since their queues may hold its cards.
        if (this.deckType != 7 && !this.hidden) {
            for (Deck childDeck : (ArrayList<Deck>) findSubDecks(this)) {
                childDeck.rebuildCardLists(false);
            }
        }

        // In mode 3 the stats cache of every related deck is reset so computeStats recounts.
        if (this.options.getMode() == 3) {
            this.lastStatsTime = 0;

            if (this.deckType != 3) {
                for (Deck mergedDeck : (ArrayList<Deck>) findCombosContaining(this)) {
                    mergedDeck.prepareStatsReset();
                }
            } else {
                ArrayList children = this.hidden ? this.altChildren : this.childDecks;
                for (Object obj : children) {
                    Deck deck = (Deck) obj;
                    deck.prepareStatsReset();
                }

            }
        }

        if (settings.flagL2) {
            this.clearReviewed();
        }

        // Cards that were never loaded have nothing to rebuild
        if (!settings.lazyLoadEnabled || this.cardList2 != null || this.cardCache != null || (this.blobCardOrder != null && this.blobCardOrder.length != 0)) {
            // Answers are committed only when there is a queue, and never in quiz or practice
            // rounds.
            if (this.getActiveCards().size() != 0) {
                if (!this.options.isQuiz() && !this.compact) {
                    // getActiveCards and getStudyAnswers are read by the same index. When allCards has
                    // no entry at that index, this deck supplies the threshold context.
                    for (int index = 0; index < this.getStudyAnswers().size(); ++index) {
                        Card card = (Card) this.getActiveCards().get(index);
                        int interval = ((Integer) this.getStudyAnswers().get(index));
                        Deck context = index < this.allCards.size() ? (Deck) this.allCards.get(index) : this;
                        int threshold = context.getOptions().thresholdFor(this);

                        this.updateCardSchedule(card, threshold, interval, false, context);
                    }
                }

                if (this.options.isQuiz() || this.compact) {
                    preferExpanded = false;
                }

                this.refreshStudyList();
                // Without preferExpanded any repeat round ends.
                if (!preferExpanded) {
                    this.buried2 = false;
                } else if (this.options.getMode() == 2) {
                    if (this.overdueCount == 0) {
                        if (this.buried2) {
                            this.buried2 = false;
                        } else if (this.archived) {
                            this.buried2 = true;
                            for (Deck option : (ArrayList<Deck>) this.activeItems) {
                                int threshold = option.getOptions().thresholdFor(this);
                                for (Card card : (ArrayList<Card>) this.getVisibleCards()) {
                                    if (card.getFieldLevel(threshold) == -2) {
                                        card.setRating(0, threshold);
                                    }
                                }
                            }
                            this.categoryCount = 0;
                            this.categoryTotal = 0;
                        } else if (!this.options.isRepeatMissed()) {
                            for (Deck option : (ArrayList<Deck>) this.activeItems) {
                                int threshold = option.getOptions().thresholdFor(this);
                                for (Card card : (ArrayList<Card>) this.getVisibleCards()) {
                                    if (card.getFieldLevel(threshold) == -2) {
                                        card.setRating(1, threshold);
                                    }
                                }
                            }
                        }
                    }
                } else if (this.options.getMode() != 3 || this.studyMode == 2) {
                    // Other modes: a repeat round runs when repeat-missed is on, every card has an
                    // answer and not every answer was counted.
                    this.buried2 = this.options.isRepeatMissed() && this.answers == this.getActiveCards().size() == false && this.getStudyAnswers().size() == this.getActiveCards().size();
                }

                // Leaving repeat mode in mode 2: levels -2 or below become 1 and -1 becomes 0, so
                // cards take part in the next round.
                if (!preferExpanded) {
                    this.overdueCount = 0;
                    if (this.options.getMode() == 2) {
                        for (Deck deck : (ArrayList<Deck>) this.activeItems) {
                            int threshold = deck.getOptions().thresholdFor(this);
                            for (Card card : (ArrayList<Card>) this.getVisibleCards()) {
                                if (card.getFieldLevel(threshold) <= -2) {
                                    card.setRating(1, threshold);
                                }

                                if (card.getFieldLevel(threshold) == -1) {
                                    card.setRating(0, threshold);
                                }
                            }
                        }
                    }
                }

                // Every round list is emptied and its flag raised, so the next save stores empty
                // study blobs.
                this.getActiveCards().clear();
                this.loadStudyAnswers().clear();
                this.getBrowseCards().clear();
                this.allCards.clear();
                this.browseCategoryDeckList.clear();
                this.collapsed = true;
                this.answered = true;
                this.browseDirty = true;
                this.autoBury = false;
                this.easeFactor = 0;
                this.avgInterval = 0;
                if (this.cardList != null) {
                    this.cardList.clear();
                }
                this.compact = false;
                this.needsRefresh = true;

                // A root deck with a deferred word list refresh reloads its custom order from the
                // session.
                if (this.isRootDeck && this.getOrCreateWordListSync().deferred) {
                    this.getAnswerItems(true).clear();
                    this.getCardList2();
                    this.wordListLauncher.deferred = false;
                }
            }
        }
    }

    public int getIndex() {
        // Returns parentId.
        return this.parentId;
    }

    public void setExcluded(boolean context) {
        // Toggles browse mode. The browse list is dropped, and leaving browse mode puts
        // currentIndex back at the answer count so study resumes at the next unanswered card.
        if (this.dueOnly == context) {
            return;
        }

        this.dueOnly = context;
        this.getBrowseCards().clear();
        this.browseDirty = true;

        if (!this.dueOnly) {
            this.currentIndex = this.getStudyAnswers().size();
        }

        this.needsRefresh = true;
    }

    public void setBrowseLimit(int browseLimit) {
        // A root standard deck passes the value on to its sub decks.
        if (this.browseLimit != browseLimit) {
            this.browseLimit = browseLimit;
            this.dirty2 = true;
        } else {
            return;
        }

        if (this.isRootDeck && this.deckType == 0) {
            for (Deck deck : (ArrayList<Deck>) this.subDecks) {
                deck.setBrowseLimit(browseLimit);
            }
        }
    }

    public Category findCardByName(String name, int level) {
        for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
            // Exact, case-sensitive name match.
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    public void resetStudyState() {
        // Commits the round; in mode 3 it also leaves browse mode and sets studyMode to -1, so no
        // queue is chosen until setStudyMode.
        this.rebuildCardLists(false);
        if (this.options.getMode() == 3) {
            this.dueOnly = false;
            this.studyMode = -1;
        }
    }

    // Mode 3: 0 studies the new queue, 1 the review queue, 2 all stage-2 cards (rebuildQueues offers one in cardsLeft).
    public void setStudyMode(int studyMode) {
        this.studyMode = studyMode;
    }

    public String getName() {
        // Returns tags, record field 4; flattenForReview compares it with fixed deck names.
        return this.tags;
    }

    public void setVersion(int version) {
        // Stored in keyCode, record field 17.
        this.keyCode = version;
        this.dirty2 = true;
    }

    public void setParentDeck(Deck parentDeck) {
        this.parentDeck = parentDeck;
    }

    public String buildCategoryLabel(int level, Deck scope) {
        // Builds the filter label for a category level from the expanded marks the last
        // setCategoryExclusions left. When scope has an inclusion list at this level, the label
        // lists member categories not marked expanded, or "None" when all are. Without a list it
        // is "All", or "Exclude Unassigned" when hasFlag is set.
        ArrayList names;
        boolean isDirty;
        if (this.deckType == 7) {
            log.crashWithMessage("subDeck should not be calling categoryInclDisplayList");
        }

        if(scope == null) {
            scope = this;
        }
        ArrayList subDecks = new ArrayList();
        if (this.deckType == 3) {
            for (Deck child : (ArrayList<Deck>) this.childDecks) {
                subDecks.add(child);
            }
        } else {
            subDecks.add(this);
        }
        names = new ArrayList();
        isDirty = false;
        if (scope.getCardArray(level).size() != 0) {
            for (Iterator iter1 = subDecks.iterator(); iter1.hasNext(); ) {
                Deck sub = (Deck) iter1.next();
                isDirty = true;
                for (Iterator iter2 = sub.getCardsOfLevel(level).iterator(); iter2.hasNext(); ) {
                    Category category = (Category) iter2.next();
                    if (!category.isExpanded()) {
                        // A name shared by categories of several members is listed once.
                        if (!names.contains(category.getName())) {
                            names.add(category.getName());
                        }
                    }
                }
            }
        }
        String displayText;
        if (names.size() == 0) {
            if (isDirty) {
                displayText = "None";
            } else {
                if (scope.hasFlag(level)) {
                    displayText = "Exclude Unassigned";
                } else {
                    displayText = "All";
                }
            }
        } else {
            displayText = log.joinList(names, ", ");
        }
        if (scope.isFlagSet(level)) {
            return String.format(Locale.US, "%s (%s)", displayText, log.translate("And"));
        } else {
            return displayText;
        }
    }

    public double getTotalWeight() {
        // Returns rating.
        return this.rating;
    }

    public void setSubDeckIndex(int subDeckIndex) {
        // Changes the layout kind and raises an app-wide settings flag.
        if (this.deckType2 == subDeckIndex) {
            return;
        }
        this.deckType2 = subDeckIndex;
        this.dirty2 = true;
        settings.flagG2b = true;
    }

    // The card layout this deck uses (0 for its own renderer).
    public int getKind() {
        return deckType2;
    }

    public void setPath2(String path) {
        // Stored in description3, which getDescription returns; null and "" compare equal.
        if ((this.description3 != null ? this.description3 : "").equals(path != null ? path : "")) {
            return;
        }
        this.description3 = path != null && path.length() != 0 ? path : null;
        this.dirty2 = true;
    }

    public void resetState() {
        // Drops the category-sorted lists here and in every combo containing this deck, so they
        // rebuild on next use.
        this.clearLists();
        if (this.deckType != 3) {
            for (Deck deck : (ArrayList<Deck>) findCombosContaining(this)) {
                deck.clearLists();
            }
        }
    }

    public String getDisplayName()
    {
        // A fixed sample folder name gets its own display text when cloud sync is enabled; other
        // names are translated only when localizeNames is set.
        if (appSettings.cloudSyncEnabled && (name != null) && (deckType == 4) &&
            name.equals("Samples (English)"))
        {
            if (appSettings.languageCode.startsWith("de")
                || appSettings.languageCode.startsWith("ko"))
            {
                return log.translate("Samples (English)");
            }
            else
            {
                return "Samples";
            }
        }

        return appSettings.localizeNames ? log.translate(name) : name;
    }

    public String getDeckPrefix(boolean deckOrSubdeck)
    {
        // Folder path under the media directory named by the deck id, or by the parent's id for a
        // sub object. Example: media dir "/m/" and id 12 give "/m/12/".
        int id = deckId;
        if (deckOrSubdeck && (parentId != 0))
        {
            id = parentId;
        }

        Locale locale = Locale.US;
        String prefix = appSettings.getMediaDir();

        String result = String.format(locale, "%s%d/", prefix, id);
        return result;
    }

    public void setCategoryExclusions(Deck parentDeck)
    {
        // Sub decks use their parent's categories and must not call this; the call is reported
        // through crashWithMessage.
        if (deckType == 7)
        {
            log.crashWithMessage("subDeck should not be calling setCategoryObjects_ExcludeInStudy");
        }

        if (parentDeck == null)
        {
            parentDeck = this;
        }

        ArrayList decksToProcess = new ArrayList();

        if (deckType == 3)
        {
            for (Deck child: (ArrayList<Deck>) childDecks)
            {
                decksToProcess.add(child);
            }
        }
        else
        {
            decksToProcess.add(this);
        }

        // Each category of a member deck is marked expanded exactly when parentDeck's inclusion
        // list for its level contains it; buildCategoryLabel and matchesCard read these marks.
        for (Deck deck: (ArrayList<Deck>) decksToProcess)
        {
            for (int i = 0; i < 4; ++i)
            {
                ArrayList objectsOfLevel = deck.getCardsOfLevel(i);
                for (Category category: (ArrayList<Category>) objectsOfLevel)
                {
                    category.setExpanded(parentDeck.containsCard(category));
                }
            }
        }
    }

    public void setMinRetention(double minRet)
    {
        // Stored in decay, record bytes 100-103.
        if (decay == minRet) return;
        decay = minRet;
        dirty2 = true;
    }

    public void clearDirty()
    {
        // Ends the pending cloud marks; dirty2 makes the next save store the cleared state.
        cloudDirty = false;
        cardOrderPending = false;
        dirty2 = true;
    }

    public String getDeckNote()
    {
        return deckNote;
    }

    /**
     * This returns 0..4: one more than the highest non-empty category level. For deckType 3 it is
     * the maximum over the decks from getChildDecks().
     */
    public int getCategoryLevel()
    {
        if (deckType != 3)
        {
            int highestHeight = 0;
            if (getCardsOfLevel(3).size() > 0) highestHeight = 4;
            else
            if (getCardsOfLevel(2).size() > 0) highestHeight = 3;
            else
            if (getCardsOfLevel(1).size() > 0) highestHeight = 2;
            else
            if (getCardsOfLevel(0).size() > 0) highestHeight = 1;
            return highestHeight;
        }
        else
        {
            int highestHeight = 0;
            ArrayList subDecks = getChildDecks();
            for (Deck deck: (ArrayList<Deck>) subDecks)
            {
                int height = 0;
                if (deck.getCardsOfLevel(3).size() > 0) height = 4;
                else
                if (deck.getCardsOfLevel(2).size() > 0) height = 3;
                else
                if (deck.getCardsOfLevel(1).size() > 0) height = 2;
                else
                if (deck.getCardsOfLevel(0).size() > 0) height = 1;

                if (height > highestHeight)
                {
                    highestHeight = height;
                }
            }
            return highestHeight;
        }
    }

    public void setCategoryExclusionsSingle(Deck subDeck)
    {
        // Sub decks must not call this; the call is reported through crashWithMessage.
        if (deckType == 7)
        {
            log.crashWithMessage("subDeck should not be calling " +
                "setCategoryObjects_ExcludeInStudy_SingleSubDeck");
        }

        if (subDeck == null)
        {
            log.crashWithMessage("subDeck null in " +
                "setCategoryObjects_ExcludeInStudy_SingleSubDeck");
        }
        // Like setCategoryExclusions, but only this deck's categories are marked against one sub
        // deck; rebuildQueues calls it per deck.
        for (int i = 0; i < 4; i++)
        {
            ArrayList objectsOfLevel = getCardsOfLevel(i);
            for (Category category: (ArrayList<Category>) objectsOfLevel)
            {
                category.setExpanded(subDeck.containsCard(category));
            }
        }
    }

    public void setReverse(boolean reverser)
    {
        // Ignored while autoPlay is on.
        if (reversed == reverser) return;
        if (autoPlay != false) return;
        reversed = reverser;
        needsRefresh = true;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void clearCloudDeckId()
    {
        // With clientId 0, toBytes zeroes the sync area and getCategoryIds skips the deck.
        clientId = 0;
        dirty2 = true;
    }

    public boolean isExpanded()
    {
        // Returns compact.
        return compact;
    }

    public DeckOptions getOptions()
    {
        return options;
    }

    public int getMaxNewLevel()
    {
        // Returns one more than the highest field index (0-4) with text or media on any sampled
        // card, or 0 when none has any. Example: content in fields 0 and 2 only gives 3.
        ArrayList decksToSearch = new ArrayList();
        if (deckType == 3)
        {
            for (Deck deck: (ArrayList<Deck>) getChildDecks())
            {
                decksToSearch.add(deck);
            }
        }
        else
        {
            decksToSearch.add(this);
        }

        int highestField = 0;
        for (int i = 0; i < 5; i++)
        {
            boolean exists = false;
            for (Deck deck: (ArrayList<Deck>) decksToSearch)
            {
                // only the first cards of each deck are sampled
                int c = 0;
                for (Card card: (ArrayList<Card>) deck.getVisibleCards())
                {
                    if ((card.getRenderedFieldAt(i) != null) ||
                        (card.getMediaFile(i) != null) ||
                        (card.getMediaName(i) != null))
                    {
                        exists = true;
                        break;
                    }
                    c++;

                    // The check runs after the count, so up to 101 cards per deck are sampled.
                    if (c > 100) break;
                }
                if (exists) break;
            }
            if (exists) highestField = i + 1;
        }
        return highestField;
    }

    public void markNeedsRebuild()
    {
        // Marks the deck for the next cloud send.
        cloudDirty = true;
        dirty2 = true;
    }

    public void setLearnCount(int count)
    {
        learnCount = count;
    }

    public void prepareStatsReset()
    {
        // A zero timestamp bypasses computeStats' ten-minute cache.
        lastStatsTime = 0;
    }

    public int getDepth()
    {
        return depth;
    }

    public int getPriority2()
    {
        // Returns parentId; loadDecks uses it to place each row.
        return parentId;
    }

    public int getHighestCategory()
    {
        ArrayList decksToSearch = new ArrayList();
        if (deckType != 3)
        {
            decksToSearch.add(this);
        }
        else
        {
            for (Deck deck: (ArrayList<Deck>) childDecks)
            {
                decksToSearch.add(deck);
            }
        }

        // Starts at 1, so a deck with no ease values at all still reports one level. Otherwise the
        // result is one above the highest slot where any card has non-zero ease.
        int highestCategory = 1;
        for (int i = 0; i < 4; i++)
        {
            boolean exists = false;
            for (Deck deck: (ArrayList<Deck>) decksToSearch)
            {
                for (Card card: (ArrayList<Card>) deck.getVisibleCards())
                {
                    if (card.getEaseAt(i) != 0)
                    {
                        exists = true;
                        break;
                    }
                }
                if (exists) break;
            }
            if (exists) highestCategory = i + 1;
        }
        return highestCategory;
    }

    public void setCloudDeckId(int mode)
    {
        // Setting a cloud id also marks the deck and its card order as pending for the cloud.
        clientId = mode;
        cloudDirty = true;
        cardOrderPending = true;
        dirty2 = true;
    }

    // The server's id for this deck; 0 until the deck has been uploaded.
    public int getCloudDeckId() {
        return clientId;
    }

    public void setReviewLimit(int limit)
    {
        reviewLimit = limit;
    }

    public void clearCardParents()
    {
        // Drops the history reference of every queued card.
        for (Card card: (ArrayList<Card>)getActiveCards())
        {
            card.setHistory(null);
        }
    }

    public String getDescription2()
    {
        return description2;
    }

    public int getTimeLimit()
    {
        // Returns headIndex.
        return headIndex;
    }

    public int getHighestCardLevel()
    {
        ArrayList decksToSearch = new ArrayList();
        if (deckType != 3)
        {
            decksToSearch.add(this);
        }
        else
        {
            for (Deck deck: (ArrayList<Deck>) getChildDecks())
            {
                decksToSearch.add(deck);
            }
        }

        // Returns one more than the highest field index (0-8) holding rendered text on up to 101
        // cards per deck, or 0 when none. Each card is checked only above the best index found so
        // far.
        int highestIndex = -1;
        for (Deck deck: (ArrayList<Deck>) decksToSearch)
        {
            int c = 0;
            for (Card card: (ArrayList<Card>) deck.getVisibleCards())
            {
                for (int j = highestIndex + 1; j < 9; j++)
                {
                    if (card.getRenderedFieldAt(j) != null)
                    {
                        highestIndex = j;
                    }
                }

                c++;
                if (c > 100) break;
            }
        }
        return highestIndex + 1;
    }

    public void setLastModified(long newModified)
    {
        // Marks the row dirty only on a real change.
        if (lastModified == newModified) return;
        lastModified = newModified;
        dirty2 = true;
    }

    public long getTimestamp() {
        return lastModified;
    }

    public void invalidateBlob(int level)
    {
        // The cached bytes are dropped and the flag raised, so saveIfDirty rebuilds this counter
        // from the card levels.
        if (blobs[level] != null)
        {
            blobs[level] = null;
        }
        blobDirty[level] = true;
    }

    public void clearLists()
    {
        // categoryIds is cleared only alongside categoryCards, so both are expected to exist
        // together.
        if (categoryCards != null)
        {
            categoryCards.clear();
            categoryIds.clear();
        }
    }

    // The deck's version (library, paid decks), kept in the saved deck record (field 17).
    public int getDepthLimit()
    {
        return keyCode;
    }

    public void moveCard(int sourceIndex, int destIndex)
    {
        // The cards are loaded first and combos referring to this deck are reset, since their
        // queues follow the order.
        getVisibleCards();
        unlinkFromOthers(false);

        // The card is read before removal; destIndex counts in the list without it. Example:
        // moving index 0 to 2 in A,B,C,D gives B,C,A,D.
        Card card = (Card) getCardList2().get(sourceIndex);
        getAnswerItems(false).remove(sourceIndex);
        getAnswerItems(false).add(destIndex, card);
        buried = true;
    }

    public void setNeedsResort(boolean value)
    {
        // Sets changed; marks the row dirty only on a real change.
        if (changed == value) return;
        changed = value;
        dirty2 = true;
    }

    public void clearCardsAtIndex(int index)
    {
        // Empties one sorted bucket here and in every combo containing this deck, so they sort
        // again on next use.
        sortedCards(index, true).clear();
        if (deckType != 3)
        {
            ArrayList decksToClear = findCombosContaining(this);
            for (Deck deck: (ArrayList<Deck>)decksToClear)
            {
                deck.sortedCards(index, true).clear();
            }
        }
    }

    public int getReviewDue()
    {
        // Returns cardOrderSeed.
        return cardOrderSeed;
    }

    public boolean isCollapsed()
    {
        // Returns buried2, true during a repeat round.
        return buried2;
    }

    public void moveCategory(int level, int source, int dest)
    {
        // Reorders a category and renumbers the whole level 0, 1, 2... so stored sort orders
        // follow the list.
        Category category = (Category) getCardsOfLevel(level).get(source);
        cardOrderForDisplay[level].getItems().remove(source);
        cardOrderForDisplay[level].getItems().add(dest, category);
        int l = 0;
        for (Category cat: (ArrayList<Category>) getCardsOfLevel(level))
        {
            cat.setSortOrder(l);
            l++;
        }

        resetState();
        dirty2 = true;
    }

    public void setHidden2(boolean value)
    {
        // Ignored while autoPlay is on.
        if (syncEnabled == value) return;
        if (autoPlay) return;
        syncEnabled = value;
        dirty2 = true;
    }

    public boolean isImportant() {
        return syncEnabled;
    }

    public void sortChildDecks()
    {
        // Sorts the members by their position; nothing happens when there is no member list.
        if (childDecks == null) return;
        Collections.sort(childDecks, new DeckComparator());
    }

    public String getCategoryIds()
    {
        // Combo only: a comma-separated list of the cloud ids of members already uploaded, e.g.
        // "15,22"; dictFromSelf sends it as ComboDeckInfo.
        if (deckType != 3) return "";
        ArrayList<String> strings = new ArrayList<String>();

        for (Iterator it = (hidden ? altChildren : childDecks).iterator(); it.hasNext();)
        {
            Deck deck = (Deck) it.next();
            if (deck.getCloudDeckId() == 0) continue;
            strings.add("" + deck.getCloudDeckId());
        }

        return log.joinList(strings, ",");
    }

    public boolean isDueOnly()
    {
        return dueOnly;
    }

    // The selection mark that setHidden sets (MultiDeckIOActivity, SyncSettings).
    public boolean isFlagged()
    {
        return dirty;
    }

    public void moveSubDeck(int source, int dest)
    {
        // getMergedList creates the list if needed. After the move the sub decks are renumbered 0,
        // 1, 2... and the round is reset, since queues follow sub deck order.
        Deck deck = (Deck) getMergedList().get(source);
        subDecks.remove(source);
        subDecks.add(dest, deck);

        int l = 0;
        for (Deck k: (ArrayList<Deck>)subDecks)
        {
            k.setSortOrder(l);
            l++;
        }

        resetStudyState();
    }

    public void setDeckDescription(String value)
    {
        // null and "" compare equal, and an empty value is stored as null.
        String oldValue = displayName == null ? "" : displayName;
        value = value == null ? "" : value;
        if (oldValue.equals(value)) return;

        displayName = (value == null || value.length() == 0) ? null : value;
        dirty2 = true;
    }

    public int getDeckMode()
    {
        // 0 for any non-combo deck, 1 for a combo using childDecks, 2 for one using altChildren;
        // sent as DeckType.
        if (deckType != 3) return 0;
        if (hidden) return 2;
        return 1;
    }

    public ArrayList<Card> getCardList2()
    {
        // The custom order, or the natural order when none is stored.
        return getAnswerItems(false);
    }

    public int getRank()
    {
        // Returns counter, record field 6.
        return counter;
    }

    // The id of the deck in the Shared Library, which getRank reads.
    public void setDeckIndex(int value) {
        counter = value;
        dirty2 = true;
    }

    public void resetSelected()
    {
        // Moves back to the first card.
        currentIndex = 0;
    }

    public void setFilterSearch(String value)
    {
        // Stored in deckColor, which getSubtitle returns; null and "" compare equal.
        String oldValue = deckColor == null ? "" : deckColor;
        String newValue = value == null ? "" : value;

        if (oldValue.equals(newValue)) return;

        deckColor = (value == null || value.length() == 0) ? null : value;
        dirty2 = true;
    }

    public String getSoundPath(int sound)
    {
        // The label from extraNames, else "Sound n" counted from 1 (index 0 gives "Sound 1"). With
        // useJapaneseTheme, an existing label list with an empty entry gives null instead of the
        // default.
        String result = null;
        if ((extraNames != null) && (sound < extraNames.size()))
        {
            result = (String) extraNames.get(sound);
        }

        if (appSettings.useJapaneseTheme)
        {
            if ((result != null) && (result.length() != 0))
            {
                return result;
            }

            if (extraNames != null)
            {
                return null;
            }

            return String.format(Locale.US, "Sound %d", sound + 1);
        }

        if ((result == null) || (result.length() == 0))
        {
            result = String.format(Locale.US, "Sound %d", sound + 1);
        }
        return result;
    }

    public void deleteCardsFrom(int deleteFrom)
    {
        // Deletes this card and every later one: rows with a CardID at or above the card's
        // ordinal, and the list tail from deleteFrom on. The two agree while the list holds cards
        // in ascending ordinal order from that index.
        Card card = (Card) this.cardList2.get(deleteFrom);
        resetState();

        SQLiteStatement statement = null;

        try
        {
            SQLiteDatabase db = appSettings.getDatabase2();
            String sql = "delete from Card where DeckID = ? and CardID >= ?";
            // This statement is compiled for each call and closed below.
            statement = db.compileStatement(sql);
        }
        catch (SQLException e)
        {
            String failureText = "Failed to prepare statement (card cloudDeleteAllCardsStartingWithIndex) with message: " +
                e.getLocalizedMessage();

            log.crashWithMessage(failureText);
        }

        statement.bindLong(1, deckId);
        statement.bindLong(2, card.getCardOrdinal());

        try
        {
            statement.execute();
        }
        catch (SQLException e)
        {
            String failureText = "Failed to execute query (card cloudDeleteAllCardsStartingWithIndex) with message: " +
                e.getLocalizedMessage();

            log.crashWithMessage(failureText);
        }

        statement.close();

        // The custom order is replaced by the trimmed natural order.
        this.cardList2.subList(deleteFrom, this.cardList2.size()).clear();
        if (answerItems != null)
        {
            answerItems.clear();
            answerItems.addAll(this.cardList2);
        }

        refreshCounts(true, false);
    }

    public int getCardCount2()
    {
        // A combo counts its members' cards; other decks report the saved cardTotal.
        if (deckType == 3)
        {
            return getVisibleCards().size();
        }
        else
        {
            return cardTotal;
        }
    }

    public int getPosition3()
    {
        // Returns position, the SortOrder column.
        return position;
    }

    public ArrayList buildReviewChoices(Card card, int field, Deck settings)
    {
        ArrayList list = new ArrayList();

        String masterField = (field != 0) ? card.getRenderedFieldAt(field - 1) : null;
        boolean masterFieldAvailable = ((! settings.getOptions().isHidden()) &&
                (card.getRawFieldAt(0) != null) && (masterField != null));

        if ((masterField != null) && (masterField.contains(";\n")))
        {
            // Example: "red;\nblue;\ngreen" gives three correct items.
            String[] fields = masterField == null ? null : masterField.split(";\n", -1);

            for (int i = 0, count = log.minValue(fields.length, rowWidth); i < count; i++)
            {
                String fieldValue = fields[i];
                list.add(new ReviewItem(card, fieldValue, true));
            }
        }
        else
        {
            if (masterFieldAvailable)
            {
                list.add(new ReviewItem(card, masterField, true));
            }
            else
            {
                list.add(new ReviewItem(card, null, true));
            }
        }

        if (masterFieldAvailable)
        {
            ArrayList specialList = new ArrayList();
            specialList.add(new ReviewItem(card, card.getRawFieldAt(0), false));

            if (card.getRawFieldAt(1) != null)
            {
                specialList.add(new ReviewItem(card, card.getRawFieldAt(1), false));
            }

            if (card.getRawFieldAt(2) != null)
            {
                specialList.add(new ReviewItem(card, card.getRawFieldAt(2), false));
            }

            if (card.getRawFieldAt(3) != null)
            {
                specialList.add(new ReviewItem(card, card.getRawFieldAt(3), false));
            }

            // Selected mode sorts and trims the extra items so the total is at most rowWidth;
            // otherwise items are shuffled and trimmed to getMaxOptions.
            if (settings.getOptions().isSelected() == true)
            {
                ReviewItem.sortItems(list);
            }
            else
            {
                shuffleList(list);
            }

            if (settings.getOptions().isSelected() == true)
            {
                while (list.size() + specialList.size() > rowWidth)
                {
                    specialList.remove(specialList.size() - 1);
                }

                list.addAll(specialList);
                ReviewItem.sortItems(list);
            }
            else
            {
                shuffleList(specialList);
                while ((list.size() + specialList.size() > settings.getOptions().getMaxOptions()) &&
                    (specialList.size() != 0))
                {
                    specialList.remove(specialList.size() - 1);
                }

                list.addAll(specialList);
                shuffleList(list);
            }

            return list;
        }

        ArrayList usedOptions = new ArrayList();
        ArrayList rejectOption = new ArrayList();

        // Ready flags are recomputed for the settings deck; only ready cards may supply other
        // choices.
        refreshCards(settings, true);
        ArrayList cards = getVisibleCards();

        for (Card o: (ArrayList<Card>) cards)
        {
            if (! o.getReady()) continue;

            // Height 0 takes any ready card, with a side filter under altGoalMode. A positive
            // height takes cards with the same first entry at index height - 1.
            if (settings.getOptions().getHeight() == 0)
            {
                if (appSettings.altGoalMode)
                {
                    if (settings.getOptions().getShowSideFirst() == 1)
                    {
                        if ((card.getRenderedFieldAt(0) != null) && (o.getRenderedFieldAt(0) != null))
                        {
                            usedOptions.add(o);
                        }
                        else if ((card.getRenderedFieldAt(0) == null) && (o.getRenderedFieldAt(2) != null))
                        {
                            usedOptions.add(o);
                        }
                    }
                    else
                    {
                        usedOptions.add(o);
                    }
                }
                else
                {
                    usedOptions.add(o);
                }
            }
            else
            {
                int height = settings.getOptions().getHeight() - 1;
                if (o.getFirstEntry(height) == card.getFirstEntry(height))
                {
                    usedOptions.add(o);
                }
            }
        }

        // The card itself never offers a choice against itself.
        usedOptions.remove(card);

        if (masterField != null)
        {
            rejectOption.add(masterField);
        }

        // Random draws until the choice count is reached or candidates run out. A multi-value
        // field contributes only its first value, and a text already used is skipped. Each drawn
        // card is removed whether it is used or not.
        while ((list.size() < settings.getOptions().getMaxOptions()) && (usedOptions.size() != 0))
        {
            Random rand = log.getRandom();
            int index = rand.nextInt(usedOptions.size());

            Card card2 = (Card) usedOptions.get(index);
            String text1 = ((field != 0) ? card2.getRenderedFieldAt(field - 1) : null);
            boolean showOption = false;
            boolean rejected = false;

            if (text1 != null)
            {
                showOption = text1.contains(";\n");
                if (showOption)
                {
                    text1 = text1.split(";\n", -1)[0];
                }

                // skip options whose text was already offered
                if (rejectOption.contains(text1))
                {
                    rejected = true;
                }
                else
                {
                    rejectOption.add(text1);
                }
            }

            if (!rejected)
            {
                list.add(showOption ?
                    new ReviewItem(card2, text1, false) :
                    new ReviewItem(card2, null, false));
            }

            usedOptions.remove(index);
        }

        shuffleList(list);
        return list;
    }

    public void setUsesAltChildren(boolean value)
    {
        if (hidden == value) return;
        // Marks the row dirty only on a real change.
        hidden = value;
        dirty2 = true;
    }

    public Deck() {
        // An id of -1 marks a deck without a row.
        deckId = -1;
    }

    public Deck(int deckId, int parentId, int position, int formatVersion, String record, String summary, String config,
            String answersText, byte[] cardOrderBlob, byte[] cardShowBlob, byte[] browseCardBlob, byte[] firstBlob,
            byte[] secondBlob, byte[] thirdBlob, byte[] fourthBlob, byte[] answerBytes, byte[] blobCardOrderByName,
            byte[] recordBytes, byte[] schedulerBytes) {
        this.deckId = deckId;
        this.parentId = parentId;
        this.position = position;
        // Only format 1 is parsed; any other version leaves the fields at their defaults.
        if (formatVersion == 1) {
            // parseFields sets the deck type that parseRecord and the scheduler check below depend
            // on.
            parseFields(record, summary, config, answersText);
            parseRecord(recordBytes);
            int type = this.deckType;
            if (type != 4 && type != 3 && type != 7) {
                (scheduler = new CardSlots(schedulerBytes)).listener = this;
            }
            this.blobCardOrder = cardOrderBlob;
            this.blobCardShow = cardShowBlob;
            this.blobBrowseCard = browseCardBlob;
            byte[][] blobs = this.blobs;
            blobs[0] = firstBlob;
            blobs[1] = secondBlob;
            blobs[2] = thirdBlob;
            blobs[3] = fourthBlob;
            this.answerBytes = answerBytes;
            this.blobCardOrderByName = blobCardOrderByName;
            cardPicker = new CardListing(this);
            int currentType = this.deckType;
            if (currentType == 4 || currentType == 3) {
                childDecks = new ArrayList<>();
            }
            if (this.deckType == 3 && hidden) {
                altChildren = new ArrayList<>();
            }
            // Parsing can raise change marks; a freshly loaded deck starts clean.
            changed = false;
            loaded = false;
            this.isSorted = false;
            DeckOptions options = this.options;
            if (options != null) {
                options.setChanged(false);
            }
        }
    }

    public Deck(int parentId, int position, String name, String description, int deckType, String deckColor,
            boolean hidden, String tags, int studyMode, int dailyLimit, int dueLimit, int dayLimit, String label,
            String displayName, String frontText, String description3, String extraText, int deckType2,
            String cardCountsText, int batchNew, int batchLearn, int batchRev, int batchLimit, boolean autoPlay,
            boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, String extraInfo,
            int colorIndex, boolean locked, boolean deleted, boolean archived, int deckNumber, int clientId,
            String extraNamesText, String pictureItemsText, String cardNamesText, String comment, DeckOptions options,
            CardSlots scheduler, int insertId) {
        this.parentId = parentId;
        this.position = position;
        // Empty strings are stored as null here, matching the setters.
        if (name != null && name.length() != 0) {
            this.name = name;
        }
        if (description != null && description.length() != 0) {
            this.description = description;
        }
        this.deckType = deckType;
        if (deckColor != null && deckColor.length() != 0) {
            this.deckColor = deckColor;
        }
        this.hidden = hidden;
        if (tags != null && tags.length() != 0) {
            this.tags = tags;
        }
        this.studyMode = studyMode;
        this.dailyLimit = dailyLimit;
        this.dueLimit = dueLimit;
        this.dayLimit = dayLimit;
        if (label != null && label.length() != 0) {
            this.label = label;
        }
        if (displayName != null && displayName.length() != 0) {
            this.displayName = displayName;
        }
        if (frontText != null && frontText.length() != 0) {
            this.frontText = frontText;
        }
        if (description3 != null && description3.length() != 0) {
            this.description3 = description3;
        }
        if (extraText != null && extraText.length() != 0) {
            this.extraText = extraText;
        }
        AppSettings settings = Deck.settings;
        // Encryption: a type 0 deck encrypts its deck number, and a type 2 deck the first 8
        // characters of a new UUID.
        if (settings.encryptionEnabled) {
            int type = this.deckType;
            if (type == 0) {
                encryptedId = AesCipher.encryptTextOrEmpty(String.format(Locale.US, "%d", Integer.valueOf(deckNumber)),
                        settings.getCipherKey(), false);
            } else if (type == 2) {
                encryptedId = AesCipher.encryptTextOrEmpty(log.newUuid().substring(0, 8), settings.getCipherKey(), false);
            }
        }
        this.deckType2 = deckType2;
        TemplateSet templateSet = cardCounts = new TemplateSet(false);
        if (cardCountsText != null) {
            templateSet.loadFrom(cardCountsText);
        }
        this.batchNew = batchNew;
        this.batchLearn = batchLearn;
        this.batchRev = batchRev;
        this.batchLimit = batchLimit;
        this.autoPlay = autoPlay;
        boolean[] flags = enabledFlags;
        flags[0] = firstFlag;
        flags[1] = secondFlag;
        flags[2] = thirdFlag;
        flags[3] = fourthFlag;
        this.colorIndex = colorIndex;
        this.locked = locked;
        this.deleted = deleted;
        this.archived = archived;
        this.deckNumber = deckNumber;
        this.clientId = clientId;
        if (options != null && options.isLinked()) {
            shared = true;
        }
        if (extraNamesText != null && extraNamesText.length() != 0) {
            extraNames = splitLabels(extraNamesText);
        }
        if (pictureItemsText != null && pictureItemsText.length() != 0) {
            pictureItems = splitLabels(pictureItemsText);
        }
        if (cardNamesText != null && cardNamesText.length() != 0) {
            cardNames = splitLabels(cardNamesText);
        }
        if (comment != null && comment.length() != 0) {
            this.comment = comment;
        }
        // Folders get no options. Others take the given options or defaults from the deck
        // database, and linked options mark the deck shared.
        if (this.deckType != 4) {
            if (options != null) {
                this.options = options;
            } else {
                this.options = new DeckOptions(settings.getDeckDatabase().getDeckOptions());
            }
            this.options.setDeck(this);
        }
        // Only decks other than combos, folders and sub decks keep statistics slots.
        int schedulerType = this.deckType;
        if (schedulerType != 4 && schedulerType != 3 && schedulerType != 7) {
            if (scheduler != null) {
                this.scheduler = scheduler;
            } else {
                this.scheduler = new CardSlots(null, null, null, null);
            }
            this.scheduler.listener = this;
        }
        cardPicker = new CardListing(this);
        int childType = this.deckType;
        if (childType == 4 || childType == 3) {
            childDecks = new ArrayList<>();
        }
        if (this.deckType == 3 && this.hidden) {
            this.altChildren = new ArrayList<>();
        }
        if (this.deckType != 7) {
            createdTime = log.nowSeconds();
        }
        primaryEnabled = settings.getDeckDatabase().isPrimaryEnabled() && !this.locked;
        secondaryEnabled = settings.secondaryAllowed && settings.getDeckDatabase().isSecondaryEnabled() && !this.locked;
        changed = false;
        loaded = false;
        isSorted = false;
        cardCounts.setDirty(false);
        DeckOptions deckOptions = this.options;
        if (deckOptions != null) {
            deckOptions.setChanged(false);
        }
        // A deck whose description equals a fixed value becomes a root deck whose tag (headIndex)
        // is its deck number.
        String source = this.description3;
        if (source != null && source.equals("tocfl")) {
            headIndex = deckNumber;
            isRootDeck = true;
            tocflLoaded = true;
            secondaryEnabled = true;
        }
        byte[] recordBytes = toBytes(false);
        CardSlots deckScheduler = this.scheduler;
        byte[] schedulerBytes = deckScheduler != null ? deckScheduler.toBytes() : new byte[0];
        if (insertDeckStatement == null) {
            try {
                insertDeckStatement = settings.getDatabase()
                        .compileStatement("insert into Deck values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            } catch (SQLException ex) {
                log.crashWithMessage("Failed to prepare statement (deck initWithValues) with message: " + ex.getLocalizedMessage());
            }
        }
        byte[] emptyBlob = new byte[0];
        // insertId 0 binds NULL for the id column; the row id executeInsert returns then becomes
        // deckId.
        if (insertId != 0) {
            insertDeckStatement.bindLong(1, insertId);
        } else {
            insertDeckStatement.bindNull(1);
        }
        insertDeckStatement.bindLong(2, this.parentId);
        insertDeckStatement.bindLong(3, this.position);
        insertDeckStatement.bindLong(4, 1L);
        insertDeckStatement.bindString(5, toRecord());
        insertDeckStatement.bindString(6, toSummary());
        insertDeckStatement.bindString(7, getConfigJson());
        insertDeckStatement.bindString(8, buildAnswersString());
        // A new deck has no study blobs yet, so columns 9-22 start empty; 23 holds the record and
        // 24 the statistics.
        insertDeckStatement.bindBlob(9, emptyBlob);
        insertDeckStatement.bindBlob(10, emptyBlob);
        insertDeckStatement.bindBlob(11, emptyBlob);
        insertDeckStatement.bindBlob(12, emptyBlob);
        insertDeckStatement.bindBlob(13, emptyBlob);
        insertDeckStatement.bindBlob(14, emptyBlob);
        insertDeckStatement.bindBlob(15, emptyBlob);
        insertDeckStatement.bindBlob(16, emptyBlob);
        insertDeckStatement.bindBlob(17, emptyBlob);
        insertDeckStatement.bindBlob(18, emptyBlob);
        insertDeckStatement.bindBlob(19, emptyBlob);
        insertDeckStatement.bindBlob(20, emptyBlob);
        insertDeckStatement.bindBlob(21, emptyBlob);
        insertDeckStatement.bindBlob(22, emptyBlob);
        insertDeckStatement.bindBlob(23, recordBytes);
        insertDeckStatement.bindBlob(24, schedulerBytes);
        try {
            deckId = (int) insertDeckStatement.executeInsert();
        } catch (SQLException ex) {
            log.crashWithMessage("Failed to execute query (deck initWithValues) with message: " + ex.getLocalizedMessage());
        }
        insertDeckStatement.clearBindings();
    }

    private ArrayList sortedCards(int type, boolean withPin) {
        // Root decks keep no sorted buckets; the call is reported through crashWithMessage.
        if (isRootDeck) {
            log.crashWithMessage("sortedCardArray called on tocfl deck");
        }
        CardBucket[] buckets = slots;
        if (buckets[type] == null) {
            buckets[type] = new CardBucket(new ArrayList<>());
        }
        // withPin returns the bucket as is, even empty; callers use it to clear or edit it.
        if (withPin) {
            return slots[type].getCards();
        }
        if (slots[type].getCards().size() == 0) {
            // A combo with one member reuses that member's sorted list; other decks collect their
            // cards and sort them by field type.
            if (deckType == 3 && childDecks.size() == 1) {
                Deck child = (Deck) childDecks.get(0);
                slots[type].getCards().addAll(child.cardsFrom(type));
            } else {
                if (deckType != 3) {
                    slots[type].getCards().addAll(getVisibleCards());
                } else {
                    for (Deck child : (ArrayList<Deck>) childDecks) {
                        slots[type].getCards().addAll(child.getVisibleCards());
                    }
                }
                Card.setSortIndex(this, type);
                Card.sortByLabel(slots[type].getCards());
            }
        }
        return slots[type].getCards();
    }

    // Each category id takes 4 little-endian bytes; every one of the 4 lists ends with four 0xFF bytes.
    private byte[] newBlobFromCatToExclude() {
        // Example: level lists of 2, 0, 1 and 0 categories give (3 + 4) * 4 = 28 bytes, and id 300
        // is written as 2C 01 00 00.
        int type = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            count += cardHandles[i].getItems().size();
        }
        int length = (count + 4) * 4;
        byte[] blob = new byte[length];
        int offset = 0;
        for (; type < 4; type++) {
            for (Category category : (ArrayList<Category>) cardHandles[type].getItems()) {
                int id = category.getId();
                blob[offset] = (byte) id;
                blob[offset + 1] = (byte) (id >> 8);
                blob[offset + 2] = (byte) (id >> 16);
                blob[offset + 3] = (byte) (id >> 24);
                offset += 4;
            }
            blob[offset] = (byte) -1;
            blob[offset + 1] = (byte) -1;
            blob[offset + 2] = (byte) -1;
            blob[offset + 3] = (byte) -1;
            offset += 4;
        }
        // The offset check catches a list that changed while the blob was being sized.
        if (offset != length) {
            log.showAlert(null, "Size problem in newBlobFromCatToExclude", 1, null);
        }
        return blob;
    }

    private byte[] newBlobFromShowCounters(int cardTypeIndex) {

        // Combos keep no counters of their own; the call is reported through crashWithMessage.
        if (deckType == 3) {
            log.crashWithMessage("Why in newBlobFromShowCounters for combo deck?");
        }
        // Open decks and counters where every card is at level 0 are stored as an empty blob.
        if (isOpen) {
            return new byte[0];
        }

        ArrayList visibleCards = getVisibleCards();
        Iterator iterator = visibleCards.iterator();
        boolean hasNonZero = false;

        while (iterator.hasNext())
        {
            Card card = (Card) iterator.next();
            if (card.getFieldLevel(cardTypeIndex) != 0)
            {
                hasNonZero = true;
                break;
            }
        }

        if (!hasNonZero)
            return new byte[0];

        // One byte per card; levels -2 to 13 survive, since fillCountersFromBlobs reads 14 and 15
        // back as -2 and -1.
        int count = getVisibleCards().size();
        byte[] result = new byte[count];
        int index = 0;

        Iterator levelIterator = getVisibleCards().iterator();

        while (levelIterator.hasNext()) {
            Card card = (Card) levelIterator.next();
            int level = card.getFieldLevel(cardTypeIndex);

            // Negative levels are stored in the upper half of the byte range.
            if (level < 0) {
                level += 16;
            }

            result[index] = (byte) level;
            index++;
        }

        return result;
    }

    private byte[] intListToBlob(ArrayList items)
    {
        // One byte per answer. Only the low 8 bits are kept, and bytesToIntList reads them
        // unsigned, so codes 0-255 such as 250 and 251 round trip.
        if (items == null)
            return new byte[0];

        byte[] result = new byte[items.size()];
        int index = 0;

        Iterator iterator = items.iterator();

        while (iterator.hasNext())
        {
            int value = ((Integer) iterator.next()).intValue();
            result[index] = (byte) value;
            index++;
        }

        return result;
    }

    // Card indexes are 2-byte little-endian values, or 4 bytes when the deck holds more than 65000 cards.
    private ArrayList cardsFromOrderBlob(byte[] blob, boolean allowPadding)
    {
        // The deck's cards, which the stored ids index.
        ArrayList allCards = getVisibleCards();
        // Without padding the blob must hold one entry per card and every index must resolve, or
        // the result is empty. With padding a shorter blob is fine and out-of-range indexes are
        // dropped. Example: three cards with bytes 02 00 00 00 01 00 give cards 2, 0, 1.
        ArrayList result = new ArrayList();

        if (blob == null)
            return result;

        int itemCount = allCards.size();

        boolean wideIds = itemCount > 65000;
        boolean validLength;
        if (!allowPadding)
        {
            validLength = wideIds ? (blob.length == allCards.size() * 4)
                    : (blob.length == allCards.size() * 2);
        }
        else
        {
            validLength = wideIds ? (blob.length <= allCards.size() * 4)
                    : (blob.length <= allCards.size() * 2);
        }

        if (!validLength)
            return result;

        int entryCount = wideIds ? blob.length / 4 : blob.length / 2;

        itemCount = allCards.size();

        for (int i = 0; i < entryCount; i++)
        {
            int offset = wideIds ? i * 4 : i * 2;
            int cardId;

            if (!wideIds)
            {
                cardId = (blob[offset] & 0xFF) + ((blob[offset + 1] & 0xFF) << 8);
            }
            else
            {
                cardId = (blob[offset] & 0xFF) + ((blob[offset + 1] & 0xFF) << 8)
                        + ((blob[offset + 2] & 0xFF) << 16) + ((blob[offset + 3] & 0xFF) << 24);
            }

            if (cardId >= 0 && cardId < itemCount)
            {
                Card card = (Card) allCards.get(cardId);
                result.add(card);
            }
        }

        if (!allowPadding)
        {
            if (result.size() != allCards.size())
                result.clear();
        }

        return result;
    }

    private String cloudSubDeckInfoForSubDeck() {
        // Sub decks only; other types are reported through crashWithMessage.
        if (deckType != 7) {
            log.crashWithMessage("cloudSubDeckInfoForSubDeck called from non-subDeck.");
        }

        String options = (this.options == null) ? "" : this.options.toConfigString(true);
        // Tabs and newlines in the options are escaped so the row stays one tab-separated line.
        options = options.replace("\t", "\\t").replace("\n", "\\n");
        byte[] recordBytes = this.toBytes(true);

        // Fields: name, layout kind, renderer, options, inclusion blob in cloud ids, record; both
        // blobs in base64.
        String deckInfo = String.format(Locale.US, "%s\t%d\t%s\t%s\t%s\t%s", name, Integer.valueOf(deckType2),
                this.cardCounts.serialize(true), options,
                log.toBase64(this.remapIdsForward(this.blobCardOrderByName)), log.toBase64(recordBytes));

        return deckInfo;
    }

    private ArrayList cardsForType(int cardTypeIndex) {
        // Same as getCardArray.
        return getCardArray(cardTypeIndex);
    }

    // When sub-decks are tracked, each card gets one more byte holding the index of its sub-deck.
    private byte[] newCardOrderBlobFromCardArrays(ArrayList cardsArray, ArrayList childArray) {

        // The holder that sub deck bytes refer to is chosen the same way as in loadCardsFromBytes,
        // so both sides agree on the format.
        ArrayList holder;
        if (this.options.isActive()) {
            holder = this.subDecks;
        } else if (hidden) {
            holder = this.altChildren;
        } else {
            holder = null;
        }
        if (cardsArray == null) {
            return new byte[0];
        }
        // With a holder, cards and decks must line up one to one; otherwise an empty blob is
        // stored.
        if (holder != null && (childArray == null || cardsArray.size() != childArray.size())) {
            return new byte[0];
        }

        // A combo numbers cards by their place in its combined card list; other decks use each
        // card's own position.
        if (deckType == 3) {

            int localOffset = 0;

            for (Object obj : getVisibleCards()) {
                Card card = (Card) obj;
                card.setDueOffset(localOffset);
                localOffset++;
            }
        }

        boolean wideIds = getVisibleCards().size() > 65000;

        // Example: two cards with a holder take 2 * (2 + 1) = 6 bytes, card indexes first and then
        // one deck byte each. loadCardsFromBytes reads that byte signed, so holder indexes from
        // 128 up are not read back.
        int length = cardsArray.size() * ((wideIds ? 4 : 2) + (holder != null ? 1 : 0));

        byte[] blob = new byte[length];
        int offset = 0;

        for (int i = 0; i < cardsArray.size(); i++) {
            Card card = (Card) cardsArray.get(i);
            int value = 0;
            if (deckType == 3) {

                value = card.getDueOffset();

            } else {

                value = card.getPosition();
            }

            if (!wideIds) {
                blob[offset] = (byte) value;
                offset++;
                blob[offset] = (byte) (value >> 8);
                offset++;
            } else {
                blob[offset] = (byte) value;
                offset++;
                blob[offset] = (byte) (value >> 8);
                offset++;
                blob[offset] = (byte) (value >> 16);
                offset++;
                blob[offset] = (byte) (value >> 24);
                offset++;
            }
        }

        // Each holder deck's index is written into bestScore and read back per entry.
        if (holder != null) {
            int childCount1 = 0;
            Iterator iterator1 = holder.iterator();
            while (iterator1.hasNext()) {
                Deck aDeck = (Deck) iterator1.next();
                aDeck.bestScore = childCount1;
                childCount1++;
            }
            Iterator iterator2 = childArray.iterator();
            while (iterator2.hasNext()) {

                blob[offset] = (byte) ((Deck) iterator2.next()).bestScore;

                offset++;
            }

            if (offset != blob.length) {
                log.crashWithMessage("Byte length problem in newCardOrderBlobFromCardArrays");
            }
        }

        return blob;
    }

    private ArrayList getCardArray(int cardTypeIndex) {
        ItemList[] handles = cardHandles;
        // All four inclusion lists are created together and filled once from blobCardOrderByName.
        if (handles[0] == null) {
            handles[0] = new ItemList();
            cardHandles[1] = new ItemList();
            cardHandles[2] = new ItemList();
            cardHandles[3] = new ItemList();
            resolveCardOrder();
        }

        return cardHandles[cardTypeIndex].getItems();
    }

    // Returns an empty blob when the cards are still in their natural order.
    private byte[] newCardShowBlobFromArray(ArrayList cardsArray) {

        // An absent list is stored as an empty blob.
        if (cardsArray == null) {
            return new byte[0];
        }

        if (deckType == 3) {

            int localOffset = 0;

            for (Object c : getVisibleCards()) {
                Card card = (Card) c;
                card.setDueOffset(localOffset);
                localOffset++;
            }
        }

        // Entries use the same 2- or 4-byte index format as the other order blobs.
        boolean wideIds = getVisibleCards().size() > 65000;
        byte[] blob = new byte[cardsArray.size() * (wideIds ? 4 : 2)];
        boolean changed = false;
        int offset = 0;
        int i = 0;

        for (Object c : cardsArray) {
            Card card = (Card) c;
            int value = 0;

            if (deckType == 3) {

                value = card.getDueOffset();

            } else {

                value = card.getPosition();
            }

            if (!wideIds) {
                blob[offset] = (byte) value;
                offset++;
                blob[offset] = (byte) (value >> 8);
                offset++;
            } else {
                blob[offset] = (byte) value;
                offset++;
                blob[offset] = (byte) (value >> 8);
                offset++;
                blob[offset] = (byte) (value >> 16);
                offset++;
                blob[offset] = (byte) (value >> 24);
                offset++;
            }

            if (!changed && value != i) {
                changed = true;
            }
            i++;
        }

        // Example: positions 0, 1, 2 give an empty blob, while 1, 0, 2 give six bytes.
        if (!changed) {
            return new byte[0];
        }

        return blob;
    }

    public static ArrayList<Deck> filterCardList(ArrayList cards, boolean first, boolean second, boolean third)
    {
        // depth 0 adds no sub decks, and buried true turns off the name filter.
        return flattenForReview(cards, first, second, third, 0, true);
    }

    public ArrayList<Deck> getMergedList() {
        // Created on first use, so callers can add to it.
        if (subDecks == null) {
            subDecks = new ArrayList<>();
        }
        return subDecks;
    }

    public ArrayList<Category> getCardsOfLevel(int displayTypeIndex) {
        ItemList[] lists = cardOrderForDisplay;
        // All four levels are created and loaded together on first use.
        if (lists[0] == null) {
            lists[0] = new ItemList();
            cardOrderForDisplay[1] = new ItemList();
            cardOrderForDisplay[2] = new ItemList();
            cardOrderForDisplay[3] = new ItemList();
            Category.loadCategories(this, cardOrderForDisplay);
        }

        return cardOrderForDisplay[displayTypeIndex].getItems();
    }

    // Flattens groups (type 4) into their member decks; "Intro" and "Readme" decks are skipped
    // when either settings flag asks for it, unless buried is set.
    public static ArrayList flattenForReview(ArrayList decks, boolean woreDecks, boolean containsData, boolean directPayload, int depth, boolean buried) {
        // depth 1 also adds each deck's sub decks, and depth 2 only those of decks whose options
        // are active; combos using altChildren and decks with inactive options add none.
        ArrayList result = new ArrayList();
        for (Deck deck : (ArrayList<Deck>) decks) {
            if (deck.getType() != 4) {
                if (!AppSettings.getInstance().hideDemoDecks && !AppSettings.getInstance().hideHelpDecks || buried
                        || deck.getName() == null
                        || !deck.getName().equals("Intro") && !deck.getName().equals("Readme")) {
                    if (woreDecks && deck.getType() != 3) {
                        result.add(deck);
                    } else if (directPayload && deck.getType() == 3) {
                        result.add(deck);
                    }
                }
                if (!deck.isSynced() && !deck.isUngrouped()
                        && (depth == 1 || depth == 2 && deck.getOptions().isActive())) {
                    for (Deck child : (ArrayList<Deck>) deck.getMergedList()) {
                        result.add(child);
                    }
                }
                continue;
            }
            // Folders are listed themselves only when containsData is set; their children always
            // go through the same type filter.
            if (containsData) {
                result.add(deck);
            }
            for (Deck child : (ArrayList<Deck>) deck.getChildDecks()) {
                if (woreDecks && child.getType() != 3) {
                    result.add(child);
                } else if (directPayload && child.getType() == 3) {
                    result.add(child);
                }
                if (!child.isSynced() && !child.isUngrouped()
                        && (depth == 1 || depth == 2 && child.getOptions().isActive())) {
                    for (Deck item : (ArrayList<Deck>) child.getMergedList()) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    public ArrayList getRelatedCards() {
        // Returns altChildren, which exists only for combos with hidden set.
        return altChildren;
    }

    private ArrayList bytesToIntList(byte[] bytes) {
        ArrayList items = new ArrayList();
        if (bytes != null) {
            for (int pos = 0; pos < bytes.length; pos++) {
                // Bytes are read unsigned, so 0xFF becomes 255, not -1. A null array gives an empty list.
                items.add(Integer.valueOf(bytes[pos] & 0xFF));
            }
        }
        return items;
    }

    // Decks whose related list contains the given deck.
    public static ArrayList findSubDecks(Deck targetDeck) {
        // Only combos with hidden set (isSynced) can match.
        ArrayList matched = new ArrayList();
        ArrayList itemList = Deck.filterCardList(
            settings.getItems(), false, false, true);
        for (Object item : itemList) {
            Deck candidate = (Deck) item;
            if (candidate.isSynced() && candidate.getRelatedCards().contains(targetDeck)) {
                matched.add(candidate);
            }
        }
        return matched;
    }

    private ArrayList loadStudyAnswers() {
        // Decoded once; later calls return the same list that answerCard appends to.
        if (categoryPending == null) {
            categoryPending = bytesToIntList(blobCardShow);
        }
        return categoryPending;
    }

    // Store each card together with its matching deck as a pair.
    private void pairCardsWithDecks(ArrayList cards, ArrayList decks, ArrayList out) {
        // The lists must be the same size, so sorting the pairs keeps each card with its deck.
        if (cards.size() != decks.size()) {
            log.crashWithMessage("Arrays not same size in packageCardAndSubDeckArray");
        }
        out.clear();
        int i = 0;
        while (i < cards.size()) {
            CardSortEntry pair = new CardSortEntry((Card) cards.get(i), (Deck) decks.get(i));
            out.add(pair);
            ++i;
        }
    }

    // Rebuilds the child and sub-deck lists of a combo deck from its member decks.
    private void fillComboDeck() {
        // Alt combos only; any other call is reported through crashWithMessage.
        if (deckType != 3 || !hidden) {
            log.crashWithMessage("Why calling combo2FillDeckAndSubArray.");
        }
        getChildDecks().clear();
        getMergedList().clear();
        int pos = 0;
        for (; pos < altChildren.size(); pos++) {
            Deck child = (Deck) altChildren.get(pos);
            // A nested combo using childDecks contributes its members, while a nested alt combo
            // contributes none. Duplicates are skipped in childDecks, but subDecks gets every
            // altChildren entry in order.
            if (child.getType() == 3) {
                if (!child.isSynced()) {
                    for (Deck item : (ArrayList<Deck>) child.getChildDecks()) {
                        if (!childDecks.contains(item)) {
                            childDecks.add(item);
                        }
                    }
                }
            } else if (!childDecks.contains(child)) {
                childDecks.add(child);
            }
            subDecks.add(child);
        }
    }

    // Find all combo decks containing the given source deck.
    public static ArrayList findCombosContaining(Deck source) {
        // A combo passed in is reported through crashWithMessage.
        if (source.getType() == 3) {
            log.crashWithMessage("Why combo deck being send to comboDecksContainingSourceDeckArray");
        }
        ArrayList results = new ArrayList();
        ArrayList itemList = Deck.filterCardList(
            settings.getItems(), false, false, true);
        int idx = 0;
        for (; idx < itemList.size(); idx++) {
            Deck combo = (Deck) itemList.get(idx);
            // Matches through childDecks, which for alt combos holds the members fillComboDeck
            // flattened.
            if (combo.getChildDecks().contains(source)) {
                results.add(combo);
            }
        }
        return results;
    }

    public ArrayList<Card> getActiveCards() {
        // The study queue and its deck list are decoded together from blobCardOrder on first use.
        if (cardCache == null) {
            cardCache = new ArrayList();
            allCards = new ArrayList();
            loadCardsFromBytes(blobCardOrder, cardCache, allCards);
        }
        return cardCache;
    }

    // Loads the cards once; combo decks fall back to their child decks' cards when empty.
    private ArrayList getCards(boolean compare) {
        // Loaded once from the card table; combos start empty here.
        if (cardList2 == null) {
            cardList2 = new ArrayList();
            if (deckType != 3) {
                Card.loadCards(this, cardList2);
            }
            // A root deck with no saved count records its count and saves the row at once.
            if (isRootDeck) {
                if (cardTotal == 0) {
                    cardTotal = cardList2.size();
                    dirty2 = true;
                    saveIfDirty(false);
                }
            }
        }
        // compare returns the raw list without the combo fill.
        if (compare) {
            return cardList2;
        }
        if (deckType == 3 && cardList2.size() == 0) {
            int i = 0;
            while (i < childDecks.size()) {
                cardList2.addAll(((Deck) childDecks.get(i)).getVisibleCards());
                ++i;
            }
        }
        return cardList2;
    }

    // The deck's cards (a combo's come from its child decks); the list getCards(false) loads.
    public ArrayList<Card> getVisibleCards() {
        return getCards(false);
    }

    // Renumber the position of an array of decks
    public static void renumberDecks(ArrayList deckArray) {
        // Positions become 0, 1, 2... in list order.
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            item.setSortOrder(pos);
            ++pos;
        }
    }

    // Re-encodes stored card ids through findCardByGroup; a value of -1 separates runs.
    // Combo decks write a (deck id, card id) pair per entry.
    private byte[] remapIdsForward(byte[] raw) {
        // A sub deck uses its parent's categories.
        Deck owner;
        if (deckType == 7) {
            owner = parentDeck;
        } else {
            owner = this;
        }
        int count = 0;
        if (raw != null) {
            count = raw.length / 4;
        }
        // Four entries or fewer hold only the level separators, so they become an empty blob.
        if (count <= 4) {
            count = 0;
        }
        byte[] out = new byte[(owner.getType() != 3 ? 1 : 2) * count * 4];
        if (count > 0) {
            int remaining = 0;
            for (int index = 0; index < count; index++) {
                int offset = index * 4;
                int id = (raw[offset] & 0xFF)
                    + ((raw[offset + 1] & 0xFF) << 8)
                    + ((raw[offset + 2] & 0xFF) << 16)
                    + ((raw[offset + 3] & 0xFF) << 24);
                // Unresolved ids become 0 and separators stay -1.
                if (owner.getType() != 3) {
                    if (id == -1) {
                        ++remaining;
                    } else {
                        Category card = owner.findCardByGroup(id, remaining);
                        if (card != null) {
                            id = card.getCloudId();
                        } else {
                            id = 0;
                        }
                    }
                    out[offset] = (byte) id;
                    out[offset + 1] = (byte) (id >> 8);
                    out[offset + 2] = (byte) (id >> 16);
                    out[offset + 3] = (byte) (id >> 24);
                } else {
                    // Combos write (member cloud deck id, category cloud id) pairs of 8 bytes
                    // each; separators become (0, -1), and a category not found in any member
                    // becomes (0, 0).
                    int repeatCount;
                    if (id != -1) {
                        repeatCount = 0;
                        for (Deck item : (ArrayList<Deck>) owner.getChildDecks()) {
                            Category card = item.findCardByGroup(id, remaining);
                            if (card != null) {
                                repeatCount = item.getCloudDeckId();
                                id = card.getCloudId();
                                break;
                            }
                        }
                        if (repeatCount == 0) {
                            id = 0;
                        }
                    } else {
                        ++remaining;
                        repeatCount = 0;
                    }
                    int pairOffset = index * 8;
                    out[pairOffset] = (byte) repeatCount;
                    out[pairOffset + 1] = (byte) (repeatCount >> 8);
                    out[pairOffset + 2] = (byte) (repeatCount >> 16);
                    out[pairOffset + 3] = (byte) (repeatCount >> 24);
                    out[pairOffset + 4] = (byte) id;
                    out[pairOffset + 5] = (byte) (id >> 8);
                    out[pairOffset + 6] = (byte) (id >> 16);
                    out[pairOffset + 7] = (byte) (id >> 24);
                }
            }
        }
        return out;
    }

    // Reverse of remapIdsForward; with fewer than five entries, four -1 markers are written.
    private byte[] remapIdsBackward(byte[] raw) {
        // A sub deck uses its parent's categories.
        Deck owner;
        if (deckType == 7) {
            owner = parentDeck;
        } else {
            owner = this;
        }
        int count = 0;
        if (raw != null) {
            count = raw.length / 4;
        }
        // Combo input holds 8-byte pairs, so the entry count halves.
        if (owner.getType() == 3) {
            count /= 2;
        }
        if (count < 4) {
            count = 4;
        }
        byte[] out = new byte[count * 4];
        // A short or absent blob becomes the four separators alone, so all four inclusion lists
        // start empty.
        if (count == 4) {
            int i = 0;
            while (i < 4) {
                int offset = i * 4;
                out[offset] = -1;
                out[offset + 1] = -1;
                out[offset + 2] = -1;
                out[offset + 3] = -1;
                ++i;
            }
        } else {
            int remaining = 0;
            Category card;
            for (int index = 0; index < count; index++) {
                if (owner.getType() != 3) {
                    int offset = index * 4;
                    int id = (raw[offset] & 0xFF)
                        + ((raw[offset + 1] & 0xFF) << 8)
                        + ((raw[offset + 2] & 0xFF) << 16)
                        + ((raw[offset + 3] & 0xFF) << 24);
                    // Unresolved ids become 0, and separators advance the level used for lookups.
                    if (id == -1) {
                        ++remaining;
                    } else {
                        card = owner.findCardById(id, remaining);
                        if (card != null) {
                            id = card.getId();
                        } else {
                            id = 0;
                        }
                    }
                    out[offset] = (byte) id;
                    out[offset + 1] = (byte) (id >> 8);
                    out[offset + 2] = (byte) (id >> 16);
                    out[offset + 3] = (byte) (id >> 24);
                } else {
                    int offset = index * 8;
                    int repeatCount = (raw[offset] & 0xFF)
                        + ((raw[offset + 1] & 0xFF) << 8)
                        + ((raw[offset + 2] & 0xFF) << 16)
                        + ((raw[offset + 3] & 0xFF) << 24);
                    int cloudId = (raw[offset + 4] & 0xFF)
                        + ((raw[offset + 5] & 0xFF) << 8)
                        + ((raw[offset + 6] & 0xFF) << 16)
                        + ((raw[offset + 7] & 0xFF) << 24);
                    // The category is looked up by cloud id in the member whose cloud id matches;
                    // when none matches the id is kept as received.
                    if (cloudId != -1) {
                        for (Deck item : (ArrayList<Deck>) owner.getChildDecks()) {
                            if (item.getCloudDeckId() == repeatCount) {
                                card = item.findCardById(cloudId, remaining);
                                if (card != null) {
                                    cloudId = card.getId();
                                    break;
                                }
                            }
                        }
                    } else {
                        ++remaining;
                    }
                    offset = index * 4;
                    out[offset] = (byte) cloudId;
                    out[offset + 1] = (byte) (cloudId >> 8);
                    out[offset + 2] = (byte) (cloudId >> 16);
                    out[offset + 3] = (byte) (cloudId >> 24);
                }
            }
        }
        return out;
    }

    // Tab-separated record of this deck's properties
    private String toRecord() {
        // Fields follow the order parseFields reads, so a record written here parses back. setName
        // replaces tabs in the name so the split stays aligned, and label lists are joined with
        // "|".
        String state;
        Locale locale = Locale.US;
        Object[] args = new Object[19];
        args[0] = name != null ? name : "";
        args[1] = description != null ? description : "";
        args[2] = Integer.valueOf(deckType);
        args[3] = deckColor != null ? deckColor : "";
        args[4] = tags != null ? tags : "";
        args[5] = Integer.valueOf(parentId);
        args[6] = Integer.valueOf(counter);
        args[7] = label != null ? label : "";
        args[8] = deckNote != null ? deckNote : "";
        args[9] = description2 != null ? description2 : "";
        args[10] = displayName != null ? displayName : "";
        args[11] = comment != null ? comment : "";
        if (cardNames != null) {
            state = log.joinList(cardNames, "|");
        } else {
            state = "";
        }
        args[12] = state;
        if (pictureItems != null) {
            state = log.joinList(pictureItems, "|");
        } else {
            state = "";
        }
        args[13] = state;
        if (extraNames != null) {
            state = log.joinList(extraNames, "|");
        } else {
            state = "";
        }
        args[14] = state;
        args[15] = frontText != null ? frontText : "";
        args[16] = description3 != null ? description3 : "";
        args[17] = Integer.valueOf(keyCode);
        args[18] = Integer.valueOf(cardCount2);
        return String.format(locale, "%s\t%s\t%d\t%s\t%s\t%d\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d", args);
    }

    // Pack card numbers as 4-byte little-endian integers
    private byte[] packCardIds() {
        int result = 0;
        ArrayList itemList = getVisibleCards();
        // Combos and empty decks give an empty blob.
        if (deckType != 3 && itemList != null && itemList.size() != 0) {
            byte[] buf = new byte[itemList.size() * 4];
            Iterator iterator = itemList.iterator();
            while (iterator.hasNext()) {
                Card obj = (Card) iterator.next();
                int number = obj.getCardNumber();
                buf[result * 4] = (byte) number;
                buf[result * 4 + 1] = (byte) (number >> 8);
                buf[result * 4 + 2] = (byte) (number >> 16);
                buf[result * 4 + 3] = (byte) (number >> 24);
                result++;
            }
            return buf;
        }
        return new byte[0];
    }

    // Same record as toRecord, with the parent deck's id in place of parentId
    private String toRecordWithParent() {
        // The parent is looked up by local id, including inside folders, and sent by cloud id; 0
        // when there is none.
        Deck parent;
        if (parentId == 0) {
            parent = null;
        } else {
            parent = Deck.findByOrd(settings.getItems(), parentId, true);
        }
        int repeatCount = 0;
        if (parent != null) {
            repeatCount = parent.getCloudDeckId();
        }
        Locale locale = Locale.US;
        Object[] args = new Object[19];
        args[0] = name != null ? name : "";
        args[1] = description != null ? description : "";
        args[2] = Integer.valueOf(deckType);
        args[3] = deckColor != null ? deckColor : "";
        args[4] = tags != null ? tags : "";
        args[5] = Integer.valueOf(repeatCount);
        args[6] = Integer.valueOf(counter);
        args[7] = label != null ? label : "";
        args[8] = deckNote != null ? deckNote : "";
        args[9] = description2 != null ? description2 : "";
        args[10] = displayName != null ? displayName : "";
        args[11] = comment != null ? comment : "";
        args[12] = cardNames != null ? log.joinList(cardNames, "|") : "";
        args[13] = pictureItems != null ? log.joinList(pictureItems, "|") : "";
        args[14] = extraNames != null ? log.joinList(extraNames, "|") : "";
        args[15] = frontText != null ? frontText : "";
        args[16] = description3 != null ? description3 : "";
        args[17] = Integer.valueOf(keyCode);
        args[18] = Integer.valueOf(cardCount2);
        return String.format(locale, "%s\t%s\t%d\t%s\t%s\t%d\t%d\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%d\t%d", args);
    }

    // Find a deck by getCloudDeckId, also searching inside groups
    public static Deck findByCloudDeckId(ArrayList deckArray, int targetOrd) {
        // Searches the top level and one level of folder children.
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            if (item.getCloudDeckId() != targetOrd) {
                if (item.getType() == 4) {
                    Iterator iterator = item.getChildDecks().iterator();
                    while (iterator.hasNext()) {
                        Deck deck = (Deck) iterator.next();
                        if (deck.getCloudDeckId() == targetOrd) {
                            return deck;
                        }
                    }
                }
            } else {
                return item;
            }
            pos++;
        }
        return null;
    }

    private String toSummary() {
        // Layout kind and renderer text, tab-separated; parseFields reads them back as
        // layoutFields.
        Locale locale = Locale.US;
        Object[] args = new Object[2];
        args[0] = Integer.valueOf(deckType2);
        args[1] = getRenderer().serialize(deckType == 7);
        return String.format(locale, "%d\t%s", args);
    }

    // Full summary unless the renderer still has the default presets
    private String getSummaryText() {
        // Sub decks always send the full summary. Other decks send it only when the renderer
        // differs from the two default presets; otherwise they send just the layout kind, or ""
        // for 0.
        String info;
        if (deckType == 7) {
            info = toSummary();
        } else {
            info = String.format(Locale.US, "Custom 1:%s|||Custom 2:%s",
                TemplateSet.presetFull(), TemplateSet.presetFull());
            if (!getRenderer().serialize(false).equals(info)) {
                info = toSummary();
            } else if (deckType2 == 0) {
                info = "";
            } else {
                info = "" + deckType2;
            }
        }
        return info;
    }

    // Find a deck by ord, optionally searching inside groups
    public static Deck findByOrd(ArrayList deckArray, int targetOrd, boolean searchChildren) {
        // Searches the top level and, with searchChildren, one level of folder children.
        for (Deck item : (ArrayList<Deck>) deckArray) {
            if (item.getDeckId() == targetOrd) {
                return item;
            }
            if (item.getType() == 4 && searchChildren) {
                for (Deck deck : (ArrayList<Deck>) item.getChildDecks()) {
                    if (deck.getDeckId() == targetOrd) {
                        return deck;
                    }
                }
            }
        }
        return null;
    }

    // Find a deck by name
    public static Deck findByName(ArrayList deckArray, String targetName, boolean searchChildren) {
        // Compares display names, so translated names match what the user sees.
        if (targetName == null) {
            return null;
        }
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            if (targetName.equals(item.getDisplayName())) {
                return item;
            }
            if (item.getType() == 4 && searchChildren) {
                Iterator iterator = item.getChildDecks().iterator();
                while (iterator.hasNext()) {
                    Deck deck = (Deck) iterator.next();
                    if (targetName.equals(deck.getDisplayName())) {
                        return deck;
                    }
                }
            }
            pos++;
        }
        return null;
    }

    // Top-level decks only, as VideoSync looks up a folder by its name.
    public static Deck findByName(ArrayList deckArray, String targetName) {
        return findByName(deckArray, targetName, false);
    }

    private String getConfigJson() {
        // Folders have no options and store "".
        if (options == null) {
            return "";
        }
        return options.toConfigString(false);
    }

    public static Deck findByTag(ArrayList deckArray, int timeLimit, boolean searchChildren) {
        // Matches on getTimeLimit (headIndex).
        int pos = 0;
        while (pos < deckArray.size()) {
            Deck item = (Deck) deckArray.get(pos);
            if (item.getTimeLimit() == timeLimit) {
                return item;
            }
            if (item.getType() == 4 && searchChildren) {
                Iterator iterator = item.getChildDecks().iterator();
                while (iterator.hasNext()) {
                    Deck deck = (Deck) iterator.next();
                    if (deck.getTimeLimit() == timeLimit) {
                        return deck;
                    }
                }
            }
            pos++;
        }
        return null;
    }

    private String getConfigJsonFull() {
        // The cloud form of the options text (toConfigString(true)).
        if (options == null) {
            return "";
        }
        return options.toConfigString(true);
    }

    // Keys line and values line, tab separated; answers are joined with \r
    private String buildAnswersString() {
        if (cardList == null) {
            return "";
        }
        // Example: answers "yes" and "" give "QuizUserAnswerList\nyes\r".
        if (cardList.size() == 0) {
            return "";
        }
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();

        if (cardList != null && cardList.size() != 0) {
            keys.add("QuizUserAnswerList");
            values.add(log.joinList(cardList, "\r"));
        }
        return String.format(Locale.US, "%s\n%s",
            log.joinList(keys, "\t"), log.joinList(values, "\t"));
    }

    // The typed answers of the current quiz, one per answered card (Properties4).
    public ArrayList<String> getOrCreateCardList() {
        if (cardList == null) {
            // Created on first use.
            cardList = new ArrayList();
        }
        return cardList;
    }

    // Reads the format written by buildAnswersString
    private void readStats(String answers) {
        HashMap object;
        // An empty text leaves the answer list as it is.
        if (answers == null || answers.length() == 0) {
            return;
        }
        String[] sections = answers.split("\n", -1);
        String first = sections.length != 2 ? "" : sections[0];
        String second = sections.length == 2 ? sections[1] : "";

        String[] keys = first.split("\t", -1);
        String[] vals = second.split("\t", -1);
        // A key count that differs from the value count gives an empty map, so no answers are
        // read.
        if (keys.length == vals.length) {
            object = log.buildMap(vals, keys);
        } else {
            object = new HashMap();
        }
        String str2 = object.containsKey("QuizUserAnswerList") ? (String) object.get("QuizUserAnswerList") : null;
        // The list is reset first, so answers from before a sync do not survive when none were
        // received.
        cardList = null;
        if (str2 != null) {
            getOrCreateCardList().addAll(Arrays.asList(str2.split("\r", -1)));
        }
    }

    // Card indices take 2 bytes each, or 4 when the deck holds more than 65000 cards.
    // With sub-decks, one sub-deck index byte per entry follows the card indices.
    private void loadCardsFromBytes(byte[] bytes, ArrayList cards, ArrayList subDecks) {
        // Reads the card and sub deck bytes that newCardOrderBlobFromCardArrays writes. Example:
        // two cards with a holder give six bytes, four index bytes followed by two deck bytes.
        ArrayList children;
        // Loads the deck's cards, since stored indexes point into cardList2.
        getVisibleCards();
        if (bytes == null) {
            return;
        }
        boolean use32Bit = cardList2.size() > 65000;
        if (options.isActive()) {
            children = this.subDecks;
        } else if (hidden) {
            children = altChildren;
        } else {
            children = null;
        }
        int cardBytes = use32Bit ? 4 : 2;
        int count;
        if (children != null) {
            int recordSize = use32Bit ? 5 : 3;
            count = bytes.length / recordSize;
        } else {
            count = bytes.length / cardBytes;
        }
        int supported = cardList2.size();
        for (int i = 0; i < count; i++) {
            int pos = use32Bit ? (i * 4) : (i * 2);
            int idx;
            if (use32Bit) {
                idx = (bytes[pos] & 0xFF)
                    + ((bytes[pos + 1] & 0xFF) << 8)
                    + ((bytes[pos + 2] & 0xFF) << 16)
                    + ((bytes[pos + 3] & 0xFF) << 24);
            } else {
                idx = (bytes[pos] & 0xFF)
                    + ((bytes[pos + 1] & 0xFF) << 8);
            }
            // Out-of-range card indexes and deck bytes are skipped, which can leave the two lists
            // with different lengths.
            if (idx >= 0 && idx < supported) {
                cards.add((Card) cardList2.get(idx));
            }
        }
        if (children != null) {
            int base = count * cardBytes;
            for (int s = 0; s < count; s++) {
                byte subId = bytes[base + s];
                if (subId >= 0 && subId < children.size()) {
                    subDecks.add((Deck) children.get(subId));
                }
            }
        }
    }

	// The blob holds 4-byte card ids per group; -1 starts the next group
	private void resolveCardOrder() {
		// Rebuilds the four inclusion lists from local category ids; a -1 id moves on to the next
		// level.
		byte[] cardOrderBlob = this.blobCardOrderByName;
		if (cardOrderBlob != null) {
			int n = cardOrderBlob.length / 4;
			int group = 0;
			entries:
			for (int i = 0; i < n; i++) {
				int offset = i * 4;
				int id = (cardOrderBlob[offset] & 0xff) + ((cardOrderBlob[offset + 1] & 0xff) << 8) + ((cardOrderBlob[offset + 2] & 0xff) << 16) + ((cardOrderBlob[offset + 3] & 0xff) << 24);
				if (id == -1) {
					group++;
				} else {
					Deck source;
					if (deckType == 7) {
						source = parentDeck;
					} else {
						source = this;
					}
					// A combo searches each member in turn and stops at the first match.
					if (source.getType() == 3) {
						Iterator i2 = source.getChildDecks().iterator();
						while (i2.hasNext()) {
							Category card = ((Deck) i2.next()).findCardByGroup(id, group);
							if (card != null) {
								cardHandles[group].getItems().add(card);
								continue entries;
							}
						}
					} else {
						Category card = source.findCardByGroup(id, group);
						if (card != null) {
							cardHandles[group].getItems().add(card);
						}
					}
				}
			}
		}
	}

	private void addSubLayoutDeck(Deck c, boolean refresh) {
		// Attaches a sub deck; refresh commits the current round so queues pick it up.
		c.setParentDeck(this);
		getMergedList().add(c);
		if (refresh) {
			refreshCards();
		}
	}

	/**
	 * Decides whether card c passes deck c2's filters at slot priority. defaultPriority is the
	 * number of category levels to test. fillDue adds the flag filter and returns false for cards
	 * it drops.
	 */
	private boolean matchesCard(Card c, int priority, int defaultPriority, boolean fillDue, Deck c2) {
		
		// Root decks only take locked cards and load their data on demand.
		if (isRootDeck) {
			if (!c.getLocked()) {
				return false;
			}
			if (!c.hasData()) {
				c.initData();
			}
		}
		
		boolean hasLearn = c.getReviewFlag(priority) != 0 || c.getStageAt(priority) == 2;		
		
		boolean fill = true;
		// Streak filter: browseLimit n keeps status at most n - 1, or above n - 1 with the
		// greater-than option. Example: 3 keeps streaks 0-2.
		fill = fill && (browseLimit == 0 || getOptions().isShowStreakGreaterThan() || c.getStatusAt(priority) <= browseLimit - 1);
		fill = fill && (browseLimit == 0 || !getOptions().isShowStreakGreaterThan() || c.getStatusAt(priority) > browseLimit - 1);			
		// Interval filter: 400 keeps cards with zero reps, 401 those with reps, and 402 compares
		// reps to the target interval in hours. 1-399 compares against that many days; e.g. 7
		// keeps reps up to 168 hours, or above with greater-than.
		fill = fill && (options.getShowInterval() != 400 || c.getRepsAt(priority) == 0);
		fill = fill && (options.getShowInterval() != 401 || c.getRepsAt(priority) != 0);
		fill = fill && (options.getShowInterval() != 402 || options.isShowIntervalGreaterThan() || c.getRepsAt(priority) <= options.getTargetInterval()*24);
		fill = fill && (options.getShowInterval() != 402 || !options.isShowIntervalGreaterThan() || c.getRepsAt(priority) > options.getTargetInterval()*24);
		fill = fill && (options.getShowInterval() <= 0 || options.getShowInterval() >= 400 || options.isShowIntervalGreaterThan() || c.getRepsAt(priority) <= options.getShowInterval()*24);
		fill = fill && (options.getShowInterval() <= 0 || options.getShowInterval() >= 400 || !options.isShowIntervalGreaterThan() || c.getRepsAt(priority) > options.getShowInterval()*24);
		
		// Sub decks (type 7) also filter on another slot (getDepth) with their own streak and
		// interval settings, coded like the ones above.
		fill = fill && (deckType != 7 || options.getOtherStreak() == 0 || options.isOtherStreakGreaterThan() || c.getStatusAt(options.getDepth()) <= options.getOtherStreak() - 1);
		fill = fill && (deckType != 7 || options.getOtherStreak() == 0 || !options.isOtherStreakGreaterThan() || c.getStatusAt(options.getDepth()) > options.getOtherStreak() - 1);		
      	fill = fill && (deckType != 7 || options.getOtherInterval() != 400 || c.getRepsAt(options.getDepth()) == 0);
      	fill = fill && (deckType != 7 || options.getOtherInterval() != 401 || c.getRepsAt(options.getDepth()) != 0);
       	fill = fill && (deckType != 7 || options.getOtherInterval() != 402 || options.isOtherIntervalGreaterThan() || c.getRepsAt(options.getDepth()) <= options.getTargetInterval()*24);
       	fill = fill && (deckType != 7 || options.getOtherInterval() != 402 || !options.isOtherIntervalGreaterThan() || c.getRepsAt(options.getDepth()) > options.getTargetInterval()*24);			
       	fill = fill && (deckType != 7 || options.getOtherInterval() <= 0 || options.getOtherInterval() >= 400 || options.isOtherIntervalGreaterThan() || c.getRepsAt(options.getDepth()) <= options.getOtherInterval()*24);
      	fill = fill && (deckType != 7 || options.getOtherInterval() <= 0 || options.getOtherInterval() >= 400 || !options.isOtherIntervalGreaterThan() || c.getRepsAt(options.getDepth()) > options.getOtherInterval()*24);			
     	
		// sortValue 1 keeps only suspended cards, 2 only others.
		fill = fill && (sortValue != 1 || c.isSuspended());	
		fill = fill && (sortValue != 2 || !c.isSuspended());
		
		// Review count filter: 1 keeps cards with no reviews outside stage 2, 2 keeps the others.
		// Values above 2 compare the review count with value - 1.
		fill = fill && (options.getShowReviewCount() != 1 || !hasLearn);
		fill = fill && (options.getShowReviewCount() != 2 || hasLearn);
		fill = fill && (options.getShowReviewCount() <= 2 || getOptions().isShowReviewCountLessThan() || c.getReviewFlag(priority) >= options.getShowReviewCount() - 1);
		fill = fill && (options.getShowReviewCount() <= 2 || !getOptions().isShowReviewCountLessThan() || c.getReviewFlag(priority) < options.getShowReviewCount() - 1);

		// frozen passes a card that clears any tested category level, or one with no levels to
		// test. Otherwise it must clear every tested level.
		if (frozen) {
			fill = fill && ((defaultPriority == 0) || (defaultPriority > 0 && c.isReadyAt(0, enabledFlags[0], enabledFlags2[0])) ||
					(defaultPriority > 1 && c.isReadyAt(1, enabledFlags[1], enabledFlags2[1])) ||
					(defaultPriority > 2 && c.isReadyAt(2, enabledFlags[2], enabledFlags2[2])) ||
					(defaultPriority > 3 && c.isReadyAt(3, enabledFlags[3], enabledFlags2[3])));
		} else {
			fill = fill && (defaultPriority <= 0 || c.isReadyAt(0, enabledFlags[0], enabledFlags2[0])) &&
					(defaultPriority <= 1 || c.isReadyAt(1, enabledFlags[1], enabledFlags2[1])) &&
					(defaultPriority <= 2 || c.isReadyAt(2, enabledFlags[2], enabledFlags2[2])) &&
					(defaultPriority <= 3 || c.isReadyAt(3, enabledFlags[3], enabledFlags2[3]));			
		}

		// With fillDue, cardCount 0 keeps unflagged cards, 1 all and 2 flagged ones.
		if (fill && fillDue && (cardCount == 0 && !c.isFlaggedAt(priority) || cardCount == 1 || cardCount == 2 && c.isFlaggedAt(priority))) {
			return true;
		}
		return fillDue ? false : fill;		
	}

	// Packs the deck settings into a fixed 104-byte little-endian record
	private byte[] toBytes(boolean forExport) {
		// Example: deck id 1000 (0x3E8) is written as E8 03 00 00 in bytes 0-3. Bytes 72-74 stay
		// 0.
		byte[] bytes = new byte[104];
		int deckId = this.deckId;
		bytes[0] = (byte) deckId;
		bytes[1] = (byte) (deckId >> 8);
		bytes[2] = (byte) (deckId >> 16);
		bytes[3] = (byte) (deckId >> 24);
		int currentIndex = this.currentIndex;
		bytes[4] = (byte) currentIndex;
		bytes[5] = (byte) (currentIndex >> 8);
		bytes[6] = (byte) (currentIndex >> 16);
		bytes[7] = (byte) (currentIndex >> 24);
		bytes[8] = (byte) (shuffle ? 1 : 0);
		bytes[9] = (byte) (dueOnly ? 1 : 0);
		int dailyLimit = this.dailyLimit;
		bytes[10] = (byte) dailyLimit;
		bytes[11] = (byte) (dailyLimit >> 8);
		bytes[12] = (byte) headIndex;
		bytes[13] = (byte) (headIndex >> 8);
		bytes[14] = (byte) (headIndex >> 16);
		bytes[15] = (byte) (headIndex >> 24);
		bytes[16] = (byte) browseLimit;
		bytes[17] = (byte) levelLimit;
		bytes[18] = (byte) cardCount;
		bytes[19] = (byte) sortValue;
		bytes[20] = (byte) (frozen ? 1 : 0);
		boolean[] flags = enabledFlags;
		int flagBits = (flags[0] ? 1 : 0) + ((flags[1] ? 1 : 0) << 1) + ((flags[2] ? 1 : 0) << 2) + ((flags[3] ? 1 : 0) << 3);
		boolean[] flags2 = enabledFlags2;
		bytes[21] = (byte) (flagBits + ((flags2[0] ? 1 : 0) << 4) + ((flags2[1] ? 1 : 0) << 5) + ((flags2[2] ? 1 : 0) << 6)
				+ ((flags2[3] ? 1 : 0) << 7));
		int colorIndex = this.colorIndex;
		bytes[22] = (byte) colorIndex;
		bytes[23] = (byte) (colorIndex >> 8);
		bytes[24] = (byte) sortMode;
		int[] values = counters;
		bytes[25] = (byte) values[0];
		bytes[26] = (byte) values[1];
		bytes[27] = (byte) values[2];
		bytes[28] = (byte) values[3];
		bytes[29] = (byte) values[4];
		bytes[30] = (byte) values[5];
		bytes[31] = (byte) groupCategory;
		bytes[32] = (byte) (buried ? 1 : 0);
		bytes[33] = (byte) (showTimer ? 1 : 0);
		bytes[34] = (byte) ((locked ? 1 : 0) + ((autoPlayBack ? 1 : 0) << 1));
		bytes[35] = (byte) ((markForReorder ? 1 : 0) + ((buryNew ? 1 : 0) << 1) + ((hideAnswer ? 1 : 0) << 2) + ((exportable ? 1 : 0) << 3)
				+ ((combinedDeck ? 1 : 0) << 4) + ((compact ? 1 : 0) << 5) + ((flipped ? 1 : 0) << 6) + ((archived ? 1 : 0) << 7));
		int newCount = batchNew;
		bytes[36] = (byte) newCount;
		bytes[37] = (byte) (newCount >> 8);
		bytes[38] = (byte) (newCount >> 16);
		bytes[39] = (byte) (newCount >> 24);
		int learnCount = batchLearn;
		bytes[40] = (byte) learnCount;
		bytes[41] = (byte) (learnCount >> 8);
		bytes[42] = (byte) (learnCount >> 16);
		bytes[43] = (byte) (learnCount >> 24);
		int ordinalLimit = maxPerOrdinal;
		bytes[44] = (byte) ordinalLimit;
		bytes[45] = (byte) (ordinalLimit >> 8);
		int typeLimit = maxPerType;
		bytes[46] = (byte) typeLimit;
		bytes[47] = (byte) (typeLimit >> 8);
		int offset = rolloverOffset;
		bytes[48] = (byte) offset;
		bytes[49] = (byte) (offset >> 8);
		int bucket = targetBucket;
		bytes[50] = (byte) bucket;
		bytes[51] = (byte) (bucket >> 8);
		bytes[52] = (byte) (reverseDirection ? 1 : 0);
		bytes[53] = 0;
		int tone = this.tone;
		bytes[54] = (byte) tone;
		bytes[55] = (byte) (tone >> 8);
		AppHelper appHelper = helper;
		int ratingValue = appHelper.encodeDouble(rating);
		bytes[56] = (byte) ratingValue;
		bytes[57] = (byte) (ratingValue >> 8);
		bytes[58] = (byte) (ratingValue >> 16);
		bytes[59] = (byte) (ratingValue >> 24);
		int easeValue = appHelper.encodeDouble(easeFactor);
		bytes[60] = (byte) easeValue;
		bytes[61] = (byte) (easeValue >> 8);
		bytes[62] = (byte) (easeValue >> 16);
		bytes[63] = (byte) (easeValue >> 24);
		int retentionValue = appHelper.encodeDouble(retention);
		bytes[64] = (byte) retentionValue;
		bytes[65] = (byte) (retentionValue >> 8);
		bytes[66] = (byte) (retentionValue >> 16);
		bytes[67] = (byte) (retentionValue >> 24);
		int forgettingValue = (int) forgetting;
		bytes[68] = (byte) forgettingValue;
		bytes[69] = (byte) (forgettingValue >> 8);
		bytes[70] = (byte) (forgettingValue >> 16);
		bytes[71] = (byte) (forgettingValue >> 24);
		int clientId = this.clientId;
		// Without a cloud id the sync fields, last seen and modified time are written as zeros.
		if (clientId == 0) {
			bytes[75] = (byte) (syncEnabled ? 1 : 0);
			bytes[76] = 0;
			bytes[77] = 0;
			bytes[78] = 0;
			bytes[79] = 0;
			bytes[80] = 0;
			bytes[81] = 0;
			bytes[82] = 0;
			bytes[83] = 0;
			bytes[88] = 0;
			bytes[89] = 0;
			bytes[90] = 0;
			bytes[91] = 0;
			bytes[92] = 0;
			bytes[93] = 0;
			bytes[94] = 0;
			bytes[95] = 0;
		} else {
			// Export leaves out the two local dirty bits.
			if (!forExport) {
				bytes[75] = (byte) ((syncEnabled ? 1 : 0) + ((cardOrderDirty ? 1 : 0) << 1) + ((settingsDirty ? 1 : 0) << 2));
			} else {
				bytes[75] = (byte) (syncEnabled ? 1 : 0);
			}
			bytes[76] = (byte) clientId;
			bytes[77] = (byte) (clientId >> 8);
			bytes[78] = (byte) (clientId >> 16);
			bytes[79] = (byte) (clientId >> 24);
			int lastSeen = this.lastSeen;
			bytes[80] = (byte) lastSeen;
			bytes[81] = (byte) (lastSeen >> 8);
			bytes[82] = (byte) (lastSeen >> 16);
			bytes[83] = (byte) (lastSeen >> 24);
			long modified = lastModified;
			bytes[88] = (byte) (int) modified;
			bytes[89] = (byte) (int) (modified >> 8);
			bytes[90] = (byte) (int) (modified >> 16);
			bytes[91] = (byte) (int) (modified >> 24);
			bytes[92] = (byte) (int) (modified >> 32);
			bytes[93] = (byte) (int) (modified >> 40);
			bytes[94] = (byte) (int) (modified >> 48);
			bytes[95] = (byte) (int) (modified >> 56);
		}
		int cardTotal = this.cardTotal;
		bytes[84] = (byte) cardTotal;
		bytes[85] = (byte) (cardTotal >> 8);
		bytes[86] = (byte) (cardTotal >> 16);
		bytes[87] = (byte) (cardTotal >> 24);
		int bestScore = this.bestScore;
		bytes[96] = (byte) bestScore;
		bytes[97] = (byte) (bestScore >> 8);
		bytes[98] = (byte) (bestScore >> 16);
		bytes[99] = (byte) (bestScore >> 24);
		int decayValue = appHelper.encodeDouble(decay);
		bytes[100] = (byte) decayValue;
		bytes[101] = (byte) (decayValue >> 8);
		bytes[102] = (byte) (decayValue >> 16);
		bytes[103] = (byte) (decayValue >> 24);
		return bytes;
	}

	private boolean containsCard(Category card) {
		// getSection is 1-based, while the inclusion lists are indexed from 0.
		int myCurrentSection = card.getSection() - 1;
       	return getCardArray(myCurrentSection).contains(card);
	}

	// An id of 1000000 or more closes a range: it adds every id after the previous one up to (id - 1000000)
	public static byte[] expandIds(byte[] blob) {
		// Example: ids 5 and 1000008 expand to 5, 6, 7, 8. A marker with no plain id before it is
		// skipped, and after each range the next marker needs a new start.
		ArrayList list = new ArrayList();
		int handedId = -2;
		
		int n = blob.length / 4;
		
		for (int i = 0; i < n; i++) {
			int id = (blob[i * 4] & 0xff) + ((blob[i * 4 + 1] & 0xff) << 8) + ((blob[i * 4 + 2] & 0xff) << 16) + ((blob[i * 4 + 3] & 0xff) << 24);
			if (id < 1000000) {
				list.add(Integer.valueOf(id));
				handedId = id;
			} else if (handedId != -2) {
				int pendingExpandUntil = id - 1000000;
				while (++handedId <= pendingExpandUntil) {
					list.add(Integer.valueOf(handedId));
				}
				handedId = -2;
			}
		}
		byte[] expandedBlob = new byte[list.size() * 4];
		int i1 = 0;
		Iterator i = list.iterator();
		while (i.hasNext()) {
			int id = ((Integer) i.next()).intValue();
			expandedBlob[i1 * 4] = (byte)id;
			expandedBlob[i1 * 4 + 1] = (byte)(id >> 8);
			expandedBlob[i1 * 4 + 2] = (byte)(id >> 16);
			expandedBlob[i1 * 4 + 3] = (byte)(id >> 24);
			i1++;
		}
		return expandedBlob;
	}

	public static void closeStatements() {
		// Each statement is closed and then set to null, so the next use compiles it against the
		// current database.
		SQLiteClosable closable = insertDeckStatement;
		if (closable != null) {
			closable.close();
		}
		SQLiteClosable closable1 = blobUpdateStatement;
		if (closable1 != null) {
			closable1.close();
		}
		SQLiteClosable closable2 = cachedStatement;
		if (closable2 != null) {
			closable2.close();
		}
		SQLiteClosable closable3 = cachedStatement4;
		if (closable3 != null) {
			closable3.close();
		}
		SQLiteClosable closable4 = deleteDeckStatement;
		if (closable4 != null) {
			closable4.close();
		}
		SQLiteClosable closable5 = deleteSubDecksStatement;
		if (closable5 != null) {
			closable5.close();
		}
		insertDeckStatement = null;
		blobUpdateStatement = null;
		cachedStatement = null;
		cachedStatement4 = null;
		deleteDeckStatement = null;
		deleteSubDecksStatement = null;
	}

	public static void loadDecks(ArrayList decks) {
		// Rows come ordered by parent and sort order, so top-level decks are in place before their
		// children are attached.
		ArrayList subLayoutDecks = new ArrayList();
		Cursor cursor = settings.getDatabase().rawQuery("select * from Deck order by ParentDeckID, SortOrder", null);
		while (cursor.moveToNext()) {
			// Cursor columns 16 to 20 are not passed to the constructor.
			Deck c = new Deck(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
					cursor.getBlob(8), cursor.getBlob(9), cursor.getBlob(10), cursor.getBlob(11), cursor.getBlob(12),
					cursor.getBlob(13), cursor.getBlob(14), cursor.getBlob(15), cursor.getBlob(21), cursor.getBlob(22),
					cursor.getBlob(23));
			if (c.getPriority2() == 0) {
				decks.add(c);
				continue;
			}
			// Sub decks wait until every deck is loaded, since their parent may sit inside a
			// folder.
			if (c.getType() == 7) {
				subLayoutDecks.add(c);
				continue;
			}
			// Other children are looked up among top-level decks only; a child whose parent is not
			// found moves to the top level.
			Deck parent = findByOrd(decks, c.getPriority2(), false);
			if (parent != null) {
				parent.getChildDecks().add(c);
				continue;
			}
			// Parent is missing: move the deck to the top level
			c.setParentId(0);
			decks.add(c);
		}
		cursor.close();
		// Combo members are linked by the comma-separated local ids in getSubtitle, into
		// altChildren for alt combos and childDecks for others.
		ArrayList allDecks = filterCardList(decks, false, false, true);
		for (Deck c : (ArrayList<Deck>) allDecks) {
			if (c.getSubtitle() != null && c.getSubtitle().length() != 0) {
				for (String ref : c.getSubtitle().split(",", -1)) {
					Deck linked = findByOrd(decks, helper.parseIntSafe(ref), true);
					if (linked != null) {
						if (!c.isSynced()) {
							c.getChildDecks().add(linked);
						} else {
							c.getRelatedCards().add(linked);
						}
					}
				}
			}
		}
		// Alt combos flatten their members only after every link is in place.
		for (Deck c : (ArrayList<Deck>) allDecks) {
			if (c.isSynced()) {
				c.fillComboDeck();
			}
		}
		for (Deck c : (ArrayList<Deck>) subLayoutDecks) {
			Deck parent = findByOrd(decks, c.getPriority2(), true);
			if (parent != null) {
				parent.addSubLayoutDeck(c, false);
				continue;
			}
			Log.v("ept", "Orphan sub-layout deck");
		}
		// Top-level decks whose description starts with a fixed prefix become open; an exact match
		// also marks the deck and its sub decks as root decks.
		for (Deck c : (ArrayList<Deck>) decks) {
			if (c.getDescription() != null && c.getDescription().startsWith("tocfl")) {
				c.isOpen = true;
				if (c.getDescription().equals("tocfl")) {
					c.isRootDeck = true;
					Iterator i = c.getMergedList().iterator();
					while (i.hasNext()) {
						((Deck) i.next()).isRootDeck = true;
					}
				}
			}
		}
	}

    // Reads the little-endian binary header of the deck.
    private void parseRecord(byte[] data) {
        // Reads a little-endian 32-bit value. Masking each byte with 0xff stops Java's signed
        // bytes from sign-extending. Example: bytes 10 27 00 00 (hex) give 0x2710 = 10000. The
        // data must be at least 72 bytes long, because offsets up to 71 are read unconditionally.
        // Bytes 0-3 hold the deck id, which the row's DeckID column already gives (a synced record carries another device's id).
        currentIndex = (data[4] & 0xff) + ((data[5] & 0xff) << 8) + ((data[6] & 0xff) << 16) + ((data[7] & 0xff) << 24);
        // Single bytes are compared with 1, so any other value reads as false.
        shuffle = data[8] == 1;
        dueOnly = data[9] == 1;
        dailyLimit = (data[10] & 0xff) + ((data[11] & 0xff) << 8);
        // Bytes 12-15 hold the deck's tag (getTimeLimit: the TOCFL or paid deck number, exported as "deck-id").
        headIndex = (data[12] & 0xff) + ((data[13] & 0xff) << 8) + ((data[14] & 0xff) << 16) + ((data[15] & 0xff) << 24);
        browseLimit = data[16];
        levelLimit = data[17];
        cardCount = data[18];
        sortValue = data[19];
        frozen = data[20] == 1;
        // Byte 21: bits 0-3 are the level include flags and bits 4-7 the "and" flags.
        byte sideBits = data[21];
        boolean[] front = enabledFlags;
        front[0] = (sideBits & 1) == 1;
        front[1] = (sideBits >> 1 & 1) == 1;
        front[2] = (sideBits >> 2 & 1) == 1;
        front[3] = (sideBits >> 3 & 1) == 1;
        boolean[] back = enabledFlags2;
        back[0] = (sideBits >> 4 & 1) == 1;
        back[1] = (sideBits >> 5 & 1) == 1;
        back[2] = (sideBits >> 6 & 1) == 1;
        back[3] = (sideBits >> 7 & 1) == 1;
        sortMode = data[24];
        for (int index = 0; index < 6; index++) {
            counters[index] = data[index + 25];
        }
        groupCategory = data[31];
        buried = data[32] == 1;
        showTimer = data[33] == 1;
        byte displayBits = data[35];
        markForReorder = (displayBits & 1) != 0;
        buryNew = (displayBits & 2) != 0;
        hideAnswer = (displayBits & 4) != 0;
        flipped = (displayBits & 0x40) != 0;
        archived = (displayBits & 0x80) != 0;
        byte playBits = data[34];
        locked = (playBits & 1) != 0;
        autoPlayBack = (2 & playBits) != 0;
        tone = (data[54] & 0xff) + ((data[55] & 0xff) << 8);
        // Byte 53 is read only as the fallback for bestScore below.
        int legacyNewLimit = data[53] & 0xff;
        AppHelper util = UTIL;
        rating = util.toDouble((data[56] & 0xff) + ((data[57] & 0xff) << 8) + ((data[58] & 0xff) << 16) + ((data[59] & 0xff) << 24));
        // A type 7 deck always ends with a zero rating, whatever is stored. This relies on
        // type already being set, which readText does.
        if (deckType == 7) {
            rating = 0.0;
        }
        easeFactor = util.toDouble((data[60] & 0xff) + ((data[61] & 0xff) << 8) + ((data[62] & 0xff) << 16) + ((data[63] & 0xff) << 24));
        // Byte 35 is shared. Bits 0, 1, 2, 6 and 7 are read above, bit 3 is exportable, bit 4 is
        // combinedDeck and bit 5 is compact.
        byte flagBits = data[35];
        combinedDeck = (flagBits & 0x10) != 0;
        batchNew = (data[36] & 0xff) + ((data[37] & 0xff) << 8) + ((data[38] & 0xff) << 16) + ((data[39] & 0xff) << 24);
        batchLearn = (data[40] & 0xff) + ((data[41] & 0xff) << 8) + ((data[42] & 0xff) << 16) + ((data[43] & 0xff) << 24);
        maxPerOrdinal = (data[44] & 0xff) + ((data[45] & 0xff) << 8);
        maxPerType = (data[46] & 0xff) + ((data[47] & 0xff) << 8);
        rolloverOffset = (data[48] & 0xff) + ((data[49] & 0xff) << 8);
        targetBucket = (data[50] & 0xff) + ((data[51] & 0xff) << 8);
        reverseDirection = data[52] == 1;
        exportable = (flagBits & 8) != 0;
        retention = util.toDouble((data[64] & 0xff) + ((data[65] & 0xff) << 8) + ((data[66] & 0xff) << 16) + ((data[67] & 0xff) << 24));
        // forgetting is read as a plain integer, matching the (int) cast in toBytes.
        forgetting = (data[68] & 0xff) + ((data[69] & 0xff) << 8) + ((data[70] & 0xff) << 16) + ((data[71] & 0xff) << 24);
        compact = (data[35] & 0x20) != 0;
        colorIndex = (data[22] & 0xff) + ((data[23] & 0xff) << 8);
        // Fields below only exist in the longer header format.
        if (data.length >= 104) {
            byte syncBits = data[75];
            syncEnabled = (syncBits & 1) != 0;
            cardOrderDirty = (syncBits & 2) != 0;
            settingsDirty = (syncBits & 4) != 0;
            clientId = (data[76] & 0xff) + ((data[77] & 0xff) << 8) + ((data[78] & 0xff) << 16) + ((data[79] & 0xff) << 24);
            lastSeen = (data[80] & 0xff) + ((data[81] & 0xff) << 8) + ((data[82] & 0xff) << 16) + ((data[83] & 0xff) << 24);
            // Bytes 84-87: a dictionary (root) deck's card count, its placeholder cards (Card.loadCards).
            cardTotal = (data[84] & 0xff) + ((data[85] & 0xff) << 8) + ((data[86] & 0xff) << 16) + ((data[87] & 0xff) << 24);
            lastModified = (data[88] & 0xffL) + ((data[89] & 0xffL) << 8) + ((data[90] & 0xffL) << 16) + ((data[91] & 0xffL) << 24)
                    + ((data[92] & 0xffL) << 32) + ((data[93] & 0xffL) << 40) + ((data[94] & 0xffL) << 48)
                    + ((data[95] & 0xffL) << 56);
            // A zero four-byte limit falls back to the single byte at offset 53. If that byte is
            // also zero, bestScore stays 0.
            if ((bestScore = (data[96] & 0xff) + ((data[97] & 0xff) << 8) + ((data[98] & 0xff) << 16) + ((data[99] & 0xff) << 24)) == 0
                    && legacyNewLimit != 0) {
                bestScore = legacyNewLimit;
            }
            decay = util.toDouble((data[100] & 0xff) + ((data[101] & 0xff) << 8) + ((data[102] & 0xff) << 16) + ((data[103] & 0xff) << 24));
        }
    }

    public static Deck findByLinkId(ArrayList decks, String linkId) {
        // Matches only folders (type 4) by getLabel2.
        if (linkId == null) {
            return null;
        }
        for (Deck deck : (ArrayList<Deck>) decks) {
            if (deck.getType() == 4 && deck.getLabel2() != null && deck.getLabel2().equals(linkId)) {
                return deck;
            }
        }
        return null;
    }

    // Reads the tab-separated text fields of the deck.
    private void parseFields(String fieldsText, String layoutFieldsText, String settingsText, String statsText) {
        // A missing or empty field leaves the current value, so short records from older rows keep
        // defaults.
        String[] fields = fieldsText.split("\t", -1);
        if (fields.length > 0 && fields[0].length() != 0) {
            name = fields[0];
        }
        if (fields.length > 1 && fields[1].length() != 0) {
            description = fields[1];
        }
        if (fields.length > 2 && fields[2].length() != 0) {
            deckType = UTIL.parseIntSafe(fields[2]);
        }
        if (fields.length > 3 && fields[3].length() != 0) {
            deckColor = fields[3];
        }
        if (fields.length > 4 && fields[4].length() != 0) {
            tags = fields[4];
        }
        if (fields.length > 5 && fields[5].length() != 0) {
            parentId = UTIL.parseIntSafe(fields[5]);
        }
        if (fields.length > 6 && fields[6].length() != 0) {
            counter = UTIL.parseIntSafe(fields[6]);
        }
        if (fields.length > 7 && fields[7].length() != 0) {
            label = fields[7];
        }
        if (fields.length > 8 && fields[8].length() != 0) {
            deckNote = fields[8];
        }
        if (fields.length > 9 && fields[9].length() != 0) {
            description2 = fields[9];
        }
        if (fields.length > 10 && fields[10].length() != 0) {
            displayName = fields[10];
        }
        if (fields.length > 11 && fields[11].length() != 0) {
            comment = fields[11];
        }
        if (fields.length > 12 && fields[12].length() != 0) {
            cardNames = splitLabels(fields[12]);
        }
        if (fields.length > 13 && fields[13].length() != 0) {
            pictureItems = splitLabels(fields[13]);
        }
        if (fields.length > 14 && fields[14].length() != 0) {
            extraNames = splitLabels(fields[14]);
        }
        if (fields.length > 15 && fields[15].length() != 0) {
            frontText = fields[15];
        }
        if (fields.length > 16 && fields[16].length() != 0) {
            description3 = fields[16];
        }
        if (fields.length > 17 && fields[17].length() != 0) {
            keyCode = UTIL.parseIntSafe(fields[17]);
        }
        if (fields.length > 18 && fields[18].length() != 0) {
            cardCount2 = UTIL.parseIntSafe(fields[18]);
        }
        // The renderer is built later from layoutText by getRenderer.
        String[] layoutFields = layoutFieldsText.split("\t", -1);
        cardCounts = null;
        this.deckType2 = 0;
        layoutText = null;
        if (layoutFields.length > 0 && layoutFields[0].length() != 0) {
            this.deckType2 = UTIL.parseIntSafe(layoutFields[0]);
        }
        if (layoutFields.length > 1 && layoutFields[1].length() != 0) {
            layoutText = layoutFields[1];
        }
        // This depends on the type parsed from field 2 above. Type 4 decks get no options object
        // and no stats from this call.
        if (deckType != 4) {
            (options = new DeckOptions(settingsText)).setDeck(this);
            readStats(statsText);
        }
    }

    public static Deck findByKey(ArrayList decks, String key) {
        // Matches only folders (type 4) by getLabel2.
        if (key == null) {
            return null;
        }
        for (Deck deck : (ArrayList<Deck>) decks) {
            if (deck.getType() == 4 && key.equals(deck.getLabel2())) {
                return deck;
            }
        }
        return null;
    }

    private void splitPairs(ArrayList cards, ArrayList decks, ArrayList entries) {
        // Inverse of pairCardsWithDecks: cards and decks are refilled in the sorted pair order.
        cards.clear();
        decks.clear();
        for (CardSortEntry entry : (ArrayList<CardSortEntry>) entries) {
            cards.add(entry.cardStore);
            decks.add(entry.card);
        }
    }

    private ArrayList getBrowseCards() {
        // Decoded on first use.
        return loadBrowseCards();
    }

    private ArrayList loadBrowseCards() {
        // The browse list and its deck list are decoded together from blobBrowseCard.
        if (browseCategories == null) {
            browseCategories = new ArrayList<>();
            ArrayList decks = browseCategoryDeckList = new ArrayList<>();
            loadCardsFromBytes(blobBrowseCard, browseCategories, decks);
        }
        return browseCategories;
    }

    public static void sortDecks(ArrayList decks) {
        // Positions are renumbered after sorting, so they run 0, 1, 2... without gaps.
        Collections.sort(decks, new DeckComparator());
        renumberDecks(decks);
    }

    private ArrayList splitLabels(String text) {
        // An empty text gives null. Otherwise entries split on "|" and empties are kept: "a||b"
        // gives "a", "", "b".
        if (text.length() == 0) {
            return null;
        }
        String[] parts = text.split("\\|", -1);
        int length = parts.length;
        ArrayList labels = new ArrayList<>(length);
        for (int index = 0; index < length; index++) {
            labels.add(parts[index]);
        }
        return labels;
    }

    public boolean isSyncAudio() {
        return syncAudio;
    }

    public TemplateSet getRenderer() {
        // Built on first use from layoutText and marked clean, since loading it is not a change.
        if (cardCounts == null) {
            cardCounts = new TemplateSet(false);
            String layoutText = this.layoutText;
            if (layoutText != null && layoutText.length() != 0) {
                cardCounts.loadFrom(this.layoutText);
            }
            cardCounts.setDirty(false);
        }
        return cardCounts;
    }

    public void setSubtitle(String value) {
        // Stored in description (getLabel2); null and "" compare equal.
        String description = this.description;
        if ((description == null ? "" : description).equals(value != null ? value : "")) {
            return;
        }
        this.description = value == null || value.length() == 0 ? null : value;
        dirty2 = true;
    }

    public Card getCurrentCard() {
        int currentIndex = this.currentIndex;
        // The bounds check uses the study queue; in browse mode the browse list supplies the card.
        if (currentIndex >= 0 && currentIndex < getOrderedCards().size()) {
            if (dueOnly && getBrowseCards().size() != 0) {
                return (Card) getBrowseCards().get(this.currentIndex);
            }
            return (Card) getOrderedCards().get(this.currentIndex);
        }
        return null;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public int getLayoutId() {
        return layoutId;
    }

    // Cards grouped by the categories of the grouping field, uncategorized cards last.
    public ArrayList getCategorySortedCards() {
        // The two lists are created together and rebuilt only when empty.
        if (categoryCards == null) {
            categoryCards = new ArrayList<>();
            categoryIds = new ArrayList<>();
        }
        if (categoryCards.size() == 0) {
            if (groupCategory == 0) {
                UTIL.logWarning("Why listGroupByCategory 0 for category sort.");
            }
            // groupCategory is 1-based; a combo takes its categories from its first member.
            int categoryField = groupCategory - 1;
            ArrayList group = new ArrayList<>();
            Deck categorySource;
            if (deckType == 3 && childDecks.size() == 0) {
                categorySource = null;
            } else if (deckType == 3) {
                categorySource = (Deck) childDecks.get(0);
            } else {
                categorySource = this;
            }
            if (categorySource != null) {
                for (Category category : (ArrayList<Category>) categorySource.getCategories(categoryField)) {
                    group.clear();
                    for (Card card : (ArrayList<Card>) getVisibleCards()) {
                        // A card in several categories appears once for each, with that category's
                        // id.
                        if (card.hasEntry(categoryField, category)) {
                            group.add(card);
                        }
                    }
                    // sortMode sorts each group by field sortMode - 1; 0 keeps the card order.
                    int order = sortMode;
                    if (order != 0) {
                        order--;
                        Card.setSortIndex(this, order);
                        Card.sortByLabel(group);
                    }
                    for (Card card : (ArrayList<Card>) group) {
                        categoryCards.add(card);
                        categoryIds.add(Integer.valueOf(category.getId()));
                    }
                }
            }
            // Cards without any entry in the grouping field come last, with id 0.
            group.clear();
            for (Card card : (ArrayList<Card>) getVisibleCards()) {
                if (!card.hasTags(categoryField)) {
                    group.add(card);
                }
            }
            int order = sortMode;
            if (order != 0) {
                order--;
                Card.setSortIndex(this, order);
                Card.sortByLabel(group);
            }
            for (Card card : (ArrayList<Card>) group) {
                categoryCards.add(card);
                categoryIds.add(Integer.valueOf(0));
            }
        }
        return categoryCards;
    }

    public void setStudyState(StudyState studyState) {
        // Links the state back to this deck and marks the row dirty.
        this.studyState = studyState;
        studyState.deck = this;
        dirty2 = true;
    }

    public ArrayList<Deck> getNestedCards() {
        // Returns allCards, the decks parallel to the study queue.
        return allCards;
    }

    public long getLastStudyTime() {
        return lastStudyTime;
    }

    public DeckSource getSource() {
        return source;
    }

    public ArrayList getCategoryKeys() {
        // Builds the grouped lists first when needed.
        ArrayList ids = categoryIds;
        if (ids == null || ids.size() == 0) {
            getCategorySortedCards();
        }
        return categoryIds;
    }

    public void setFrontLabel(String value) {
        // Stored in label; null and "" compare equal.
        String label = this.label;
        if ((label == null ? "" : label).equals(value != null ? value : "")) {
            return;
        }
        this.label = value == null || value.length() == 0 ? null : value;
        dirty2 = true;
    }

    // Moves to the next or previous card while browsing, reshuffling at the end when needed.
    public void skipCard(boolean forward) {
        // Warns, without stopping, when called outside browse mode.
        if (!dueOnly) {
            UTIL.logWarning("Why call studyCardSkip in non-browse mode?");
        }
        Card card = (Card) getOrderedCards().get(currentIndex);
        int deckIndex = (currentIndex < allCards.size() ? (Deck) allCards.get(currentIndex) : this).getOptions().thresholdFor(this);
        if (forward) {
            currentIndex++;
            // Going forward past the end wraps to 0; in mode 1 the browse copy is reshuffled with
            // its decks. Going back from 0 wraps to the last card.
            if (getBrowseCards().size() == 0 && currentIndex >= getOrderedCards().size() || getBrowseCards().size() != 0 && currentIndex >= getBrowseCards().size()) {
                currentIndex = 0;
                if (options.getMode() == 1) {
                    if (getBrowseCards().size() == 0) {
                        loadBrowseCards().addAll(getOrderedCards());
                        if (options.usesSubDecks() || combinedDeck) {
                            browseCategoryDeckList.addAll(allCards);
                        }
                    }
                    shuffleTogether(getBrowseCards(), browseCategoryDeckList);
                    browseReshuffled = true;
                }
            }
        } else if (--currentIndex == -1) {
            currentIndex = (getBrowseCards().size() == 0 ? getOrderedCards() : getBrowseCards()).size() - 1;
        }
        stateDirty = true;
        // Resets the timer of the card that was left, for the deck context it was shown in.
        card.getDeck().getStudyState().getEntry(deckIndex).timer.setValue(0);
    }

    public String getLinkedDeckText() {
        // One display name per line, or "" without members or when combinedDeck is set.
        ArrayList altChildren = this.altChildren;
        if (altChildren != null && altChildren.size() != 0 && !combinedDeck) {
            ArrayList lines = new ArrayList<>();
            for (Deck deck : (ArrayList<Deck>) this.altChildren) {
                lines.add(deck.getDisplayName());
            }
            return UTIL.joinList(lines, "\n");
        }
        return "";
    }

    public ArrayList getAnswerItems(boolean raw) {
        // Decoded strictly, so a stored order must cover exactly the deck's cards.
        if (answerItems == null) {
            if (deckType != 3) {
                answerItems = cardsFromOrderBlob(answerBytes, false);
            } else {
                answerItems = new ArrayList<>();
            }
        }
        // raw returns the list without filling it.
        if (raw) {
            return answerItems;
        }
        // With no stored order the natural order is used, the word list order for root decks, or
        // the members' cards for combos.
        if (answerItems.size() == 0) {
            if (deckType != 3) {
                if (isRootDeck) {
                    getOrCreateWordListSync().processListsCollecting(answerItems);
                } else {
                    answerItems.addAll(getVisibleCards());
                }
            } else {
                for (Deck deck : (ArrayList<Deck>) childDecks) {
                    answerItems.addAll(deck.getVisibleCards());
                }
            }
        }
        return answerItems;
    }

    public int getTotalCards() {
        return totalCount;
    }

    public void markStateDirty() {
        stateDirty = true;
    }

    public Deck getCurrentCardDeck() {
        int currentIndex = this.currentIndex;
        // null when the index is out of range or decks are not tracked; in browse mode the browse
        // deck list is used.
        if (currentIndex >= 0 && currentIndex < getOrderedCards().size()) {
            if (!options.usesSubDecks() && !combinedDeck) {
                return null;
            }
            if (dueOnly && getBrowseCards().size() != 0) {
                if (this.currentIndex < browseCategoryDeckList.size()) {
                    return (Deck) browseCategoryDeckList.get(this.currentIndex);
                }
                return null;
            }
            if (this.currentIndex < allCards.size()) {
                return (Deck) allCards.get(this.currentIndex);
            }
        }
        return null;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setHideAnswer(boolean hideAnswer) {
        if (this.hideAnswer == hideAnswer) {
            return;
        }
        this.hideAnswer = hideAnswer;
        dirty2 = true;
    }

    public ArrayList getStudyQueue() {
        // The study queue.
        return getActiveCards();
    }

    public void setReverseEnabled(boolean enabled) {
        if (reverseEnabled == enabled) {
            return;
        }
        reverseEnabled = enabled;
        dirty2 = true;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setFlipped(boolean flipped) {
        if (this.flipped == flipped) {
            return;
        }
        this.flipped = flipped;
        dirty2 = true;
    }

    // Made on first use: skipCard resets the timer of the deck the skipped card belongs to.
    public StudyState getStudyState() {
        // Created on first use and linked back to this deck.
        if (studyState == null) {
            studyState = new StudyState();
            studyState.deck = this;
        }
        return studyState;
    }

    public boolean hasNoLinkedDecks() {
        // altChildren exists only for combos created or synced with hidden set.
        return altChildren == null;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public ArrayList<Category> getCategories(int field) {
        return getCardsOfLevel(field);
    }

    public int getMasteredCount() {
        return masteredCount;
    }

    public void setColorIndex(int colorIndex) {
        if (this.colorIndex == colorIndex) {
            return;
        }
        this.colorIndex = colorIndex;
        dirty2 = true;
    }

    public ArrayList getExtraItems() {
        return extraItems;
    }

    public void setAutoPlayBack(boolean autoPlayBack) {
        if (this.autoPlayBack == autoPlayBack) {
            return;
        }
        this.autoPlayBack = autoPlayBack;
        dirty2 = true;
    }

    public Deck getParentDeck() {
        return parentDeck;
    }

    public String getDeckDescription() {
        return displayName;
    }

    public ArrayList<Deck> getChildDecks() {
        return childDecks;
    }

    public void setAutoPlayFront(boolean autoPlayFront) {
        if (this.autoPlayFront == autoPlayFront) {
            return;
        }
        this.autoPlayFront = autoPlayFront;
        dirty2 = true;
    }

    public String getTextAt(int index) {
        // The label for a text field, falling back to "Text n" counted from 1. With
        // blankDefaultLabels, an existing label list with an empty entry gives null.
        ArrayList labels = this.cardNames;
        String label;
        if (labels != null && index < labels.size()) {
            label = (String) this.cardNames.get(index);
        } else {
            label = null;
        }
        if (SETTINGS.blankDefaultLabels) {
            if (label != null && label.length() != 0) {
                return label;
            }
            if (this.cardNames != null) {
                return null;
            }
            return String.format(Locale.US, "Text %d", Integer.valueOf(index + 1));
        }
        if (label != null && label.length() != 0) {
            return label;
        }
        return String.format(Locale.US, "Text %d", Integer.valueOf(index + 1));
    }

    public String getSubtitle() {
        return deckColor;
    }

    public String getPictureAt(int index) {
        // Same rules as getTextAt, for picture fields with "Picture n".
        ArrayList labels = this.pictureItems;
        String label;
        if (labels != null && index < labels.size()) {
            label = (String) this.pictureItems.get(index);
        } else {
            label = null;
        }
        if (SETTINGS.blankDefaultLabels) {
            if (label != null && label.length() != 0) {
                return label;
            }
            if (this.pictureItems != null) {
                return null;
            }
            return String.format(Locale.US, "Picture %d", Integer.valueOf(index + 1));
        }
        if (label != null && label.length() != 0) {
            return label;
        }
        return String.format(Locale.US, "Picture %d", Integer.valueOf(index + 1));
    }

    public void setGroupCategory(int value) {
        // Marks only stateDirty, not the row.
        if (groupCategory == value) {
            return;
        }
        groupCategory = value;
        stateDirty = true;
    }

    public ArrayList<Integer> getStudyAnswers() {
        return loadStudyAnswers();
    }

    public ArrayList getOrderedCards() {
        return getActiveCards();
    }

    public void refreshCounts(boolean clearBuckets, boolean skipReindex) {
        // Under lazy loading, a deck with no loaded cards and no card data has nothing to count.
        if (SETTINGS.lazyLoadCards && cardList2 == null && pendingCards == null) {
            byte[] cardData = this.cardData;
            if (cardData == null || cardData.length == 0) {
                return;
            }
        }
        // cardTotal is updated from the full card list before anything is cleared.
        cardTotal = getVisibleCards().size();
        dirty2 = true;
        // Combo card lists are dropped so they rebuild from the members.
        if (deckType == 3) {
            getCards(true).clear();
            getAnswerItems(true).clear();
        }
        int index = 0;
        // Sorted buckets are emptied when asked, and the category-sorted lists always.
        if (clearBuckets || skipReindex) {
            for (int bucket = 0; bucket < 5; bucket++) {
                sortedCards(bucket, true).clear();
            }
        }
        clearLists();
        // Cards are renumbered 0, 1, 2, and so on, in getStudyAnswers order.
        if (!skipReindex) {
            for (Card card : (ArrayList<Card>) getVisibleCards()) {
                card.setPosition(index);
                index++;
            }
        }
        // In mode 2 the round is committed, with repeat rounds kept where they apply.
        if (options.getMode() == 2) {
            rebuildCardLists(true);
        }
    }

    public void setSortMode(int value) {
        if (sortMode == value) {
            return;
        }
        sortMode = value;
        stateDirty = true;
    }

	public void rebuildQueues() {
		// An alpha of 0 means the default of 5000. The cap applies separately to new cards and to
		// the stage-1 queue, and it is lifted for new cards when getCardsBecomeNew() is 2.
		final int cap = (options.getMaxNewCards() == 0) ? 5000 : options.getMaxNewCards();
		// newlyIntroducedCards caps how many due cards enter the review queue.
		final int newlyIntroducedCards = options.getCount();
		ArrayList<Card> newCards = new ArrayList<>();
		ArrayList<Card> activeCards = new ArrayList<>();
		ArrayList<Deck> allDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
		ArrayList<Deck> activeCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
		if (newQueue == null) { newQueue = new ArrayList<>(); reviewQueue = new ArrayList<>(); newQueueDecks = new ArrayList<>(); reviewQueueDecks = new ArrayList<>(); }
		newQueue.clear(); reviewQueue.clear(); newQueueDecks.clear(); reviewQueueDecks.clear();
		// applyPending takes the new and review queues as addedCards/learnDecks and addedLater/filterList.
		addedCards = newQueue; learnDecks = newQueueDecks; addedLater = reviewQueue; filterList = reviewQueueDecks;
		for (int i = 0; i < 6; i++) stageCounts[i] = 0;
		double nowTime = System.currentTimeMillis() / 1000.0;
		double dayCutoff = getDayStartTime();
		// setFlagged marks cards that entered some queue during this build.
		for (Card card : (ArrayList<Card>) getVisibleCards()) card.setFlagged(false);
		refreshStudyList();
		// First pass, per study deck: due stage-2 cards collect as review candidates, stage-0
		// cards as new candidates, and stage-1 cards go straight into newQueue, each within the
		// cap.
		for (Deck deckFlashcardList : (ArrayList<Deck>) activeItems) {
			refreshCards(deckFlashcardList, true);
			final int queueIndex = deckFlashcardList.getOptions().thresholdFor(this);
			for (Card card : (ArrayList<Card>) getCardList2()) {
				if (card.getFlags()[queueIndex]) continue;
				if (card.getReady()) {
					card.getFlags()[queueIndex] = true;
					double stageOverride = card.getDueTime(queueIndex);
					// A due time after the day start counts as not due for a card with a streak,
					// by moving it just past now. A card with streak 0 keeps its time.
					if (stageOverride > dayCutoff && card.getStatusAt(queueIndex) != 0) stageOverride = nowTime + 1.0;
					if (card.getStageAt(queueIndex) == 2) {
						if (stageOverride <= nowTime) {
							activeCards.add(card);
							if (options.isActive() || combinedDeck) activeCardsDecks.add(deckFlashcardList);
						}
					} else if (card.getStageAt(queueIndex) == 0 && (newCards.size() < cap || options.getCardsBecomeNew() == 2)) {
						newCards.add(card);
						if (options.isActive() || combinedDeck) allDecks.add(deckFlashcardList);
					} else if (card.getStageAt(queueIndex) == 1 && newQueue.size() < cap) {
						newQueue.add(card);
						if (options.isActive() || combinedDeck) newQueueDecks.add(deckFlashcardList);
					}
					stageCounts[card.getStageAt(queueIndex)]++;
					if (card.getStageAt(queueIndex) == 2 && stageOverride <= nowTime) stageCounts[4]++;
					card.setFlagged(true);
				} else {
					stageCounts[5]++;
				}
			}
		}
		boolean geometricMean = false;
		for (Deck deckFlashcardList : (ArrayList<Deck>) activeItems) {
			if (deckFlashcardList.getOptions().getMaxDays() != 0 || deckFlashcardList.getOptions().isRangeOfCards()) geometricMean = true; }
		// Several decks without limits: collect new cards card by card across all decks instead
		if (options.isActive() && activeItems.size() > 1 && !geometricMean && options.getCardsBecomeNew() != 2 && newCards.size() != 0) {
			newCards.clear();
			if (allDecks != null) allDecks.clear();
			for (Card card : (ArrayList<Card>) getVisibleCards()) {
				if (card.hasData()) {
					card.getFlags()[0] = false; card.getFlags()[1] = false; card.getFlags()[2] = false; card.getFlags()[3] = false; }
			}
			// Card-major pass: each card is offered to every deck before the next card, and the
			// loop stops once the cap is reached.
			int blockedLevel = getCategoryLevel();
			Iterator iterator = getCardList2().iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				Card card = (Card) iterator.next();
				for (Deck deckFlashcardList : (ArrayList<Deck>) activeItems) {
					setCategoryExclusionsSingle(deckFlashcardList);
					final int queueIndex = deckFlashcardList.getOptions().thresholdFor(this);
					if (combinedDeck && deckFlashcardList.getType() != 3 && card.getDeck() != deckFlashcardList) {
						card.setReady(false);
					} else if (combinedDeck && deckFlashcardList.getType() == 3 && !deckFlashcardList.getChildDecks().contains(card.getDeck())) {
						card.setReady(false);
					} else {
						card.setReady(deckFlashcardList.matchesCard(card, queueIndex, blockedLevel, true, this));
					}
					if (card.getReady() && !card.getFlags()[queueIndex]) {
						card.getFlags()[queueIndex] = true;
						if (card.getStageAt(queueIndex) == 0 && (newCards.size() < cap || options.getCardsBecomeNew() == 2)) {
							newCards.add(card);
							if (options.isActive() || combinedDeck) allDecks.add(deckFlashcardList);
						}
					}
				}
			} while (newCards.size() < cap);
		}
		// New cards fill whatever the stage-1 cards left of the cap; e.g. cap 20 with 5 learning
		// cards takes 15.
		int reduction = cap - newQueue.size();
		if (reduction > newCards.size()) reduction = newCards.size();
		if (reduction != 0) {
			if (options.getCardsBecomeNew() == 2) shuffleTogether(newCards, allDecks);
			for (int i = 0; i < reduction; i++) {
				newQueue.add(newCards.get(i));
				if (options.isActive() || combinedDeck) newQueueDecks.add(allDecks.get(i));
			}
		}
		// Due cards are shuffled before the stable sort, so cards with equal keys come in random
		// order.
		if (activeCards.size() != 0) {
			shuffleTogether(activeCards, activeCardsDecks);
			if (options.getDueCardsPriority() == 1) {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByDue(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByDue(activeCards);
			} else if (options.getDueCardsPriority() == 2) {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByMaturity(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByPriority(activeCards);
			} else if (options.getDueCardsPriority() == 3) {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByNew(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByNewFirst(activeCards);
			} else {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByInterval(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByStage(activeCards);
			}
			// Due cards are shuffled in batches of at most 20 so that the sort order holds roughly
			ArrayList<Card> batchCards = new ArrayList<>();
			ArrayList<Deck> batchDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
			boolean endLoop = false;
			int idx = 0;
			while (!endLoop) {
				// Batches of 20 up to getCount's limit: 45 due cards under a limit of 100 go in as
				// 20, 20 and 5.
				int batchSize = activeCards.size() - idx;
				int remaining = newlyIntroducedCards - reviewQueue.size();
				if (remaining <= batchSize) batchSize = remaining;
				if (batchSize <= 20) endLoop = true; else batchSize = 20;
				batchCards.clear();
				if (options.isActive() || combinedDeck) batchDecks.clear();
				for (int i = 0; i < batchSize; i++) {
					batchCards.add(activeCards.get(idx + i));
					if (options.isActive() || combinedDeck) batchDecks.add(activeCardsDecks.get(idx + i));
				}
				idx += batchSize;
				shuffleTogether(batchCards, batchDecks);
				reviewQueue.addAll(batchCards);
				if (options.isActive() || combinedDeck) reviewQueueDecks.addAll(batchDecks);
			}
		}
		// studyMode picks its queue when that queue has cards. Otherwise the first available
		// combination decides, and a root deck gets 0 where others get 4.
		if (studyMode == 0 && newQueue.size() != 0) cardsLeft = 0;
		else if (studyMode == 1 && reviewQueue.size() != 0) cardsLeft = 1;
		else if (studyMode == 2 && stageCounts[2] != 0) cardsLeft = 2;
		else if (newQueue.size() != 0 && reviewQueue.size() != 0 && stageCounts[2] != 0) cardsLeft = 3;
		else if (newQueue.size() != 0 && reviewQueue.size() == 0 && stageCounts[2] != 0) cardsLeft = 4;
		else if (newQueue.size() != 0) cardsLeft = 0;
		else if (reviewQueue.size() != 0 && stageCounts[2] != 0) cardsLeft = 1;
		else cardsLeft = 2;
		if (isRootDeck && cardsLeft == 4) {
			cardsLeft = 0;
		}
		// -1 means no card has been shown yet.
		currentIndex = -1;
		dirty2 = true;
	}

	public void setTimeCutoff(double timeCutoff) {
		// Sets modified only on a real change.
		if (this.timeCutoff == timeCutoff) return;
		this.timeCutoff = timeCutoff;
		modified = true;
	}

	public boolean hasFlag(int index) {
		// The include flag of a category level.
		return enabledFlags[index];
	}

	/**
	 * Builds the study queue for a new round when the old one is used up. failedCards makes mode 3
	 * rebuild its queues rather than drain the pending ones.
	 */
	public void rebuildQueue(boolean failedCards) {
		int initialCardCount = getActiveCards().size();
		if (initialCardCount != 0) {
			// With a queue in place only currentIndex is repaired, to the number of answers.
			if (!dueOnly && currentIndex != getStudyAnswers().size() && (currentIndex != -1 || getStudyAnswers().size() != 0)) {
				log.showAlert(null,
						String.format(Locale.US, "Answer list out of sync with current card: %d %d", Integer.valueOf(currentIndex),
						Integer.valueOf(getStudyAnswers().size())), 1, null);
				currentIndex = getStudyAnswers().size();
			}
			// Root decks load the data of each queued card.
			if (isRootDeck) {
				for (Card c : (ArrayList<Card>) getActiveCards()) {
					if (!c.hasData()) c.initData();
				}
			}
		} else {
			if (getStudyAnswers().size() != 0) {
				loadStudyAnswers().clear();
				answered = true;
			}
			getBrowseCards().clear();
			browseDirty = true;
			collapsed = true;
			if (cardList != null) cardList.clear();
			allCards.clear();
			browseCategoryDeckList.clear();
			correctCount = 0; lrnCount = 0; wrongCount = 0;
			// ahead: browsing a goal deck (mode 2) with the settings flag; such rounds skip
			// statistics and start at card 0.
			boolean ahead = dueOnly && settings.jamesEnabled && options.getMode() == 2;
			boolean statsHide = options.isQuiz() || compact || ahead;
			// Mode 3 hands over to the queue builders; only studyMode 2 continues below.
			if (options.getMode() == 3 && !statsHide) {
				if (failedCards) {
					rebuildQueues();
					return;
				}
				applyPending();
				if (studyMode != 2) return;
			}
			currentIndex = 0;
			answers = 0;
			dirty2 = true;
			if (statsHide) isSorted2 = false;
			if (!statsHide) {
				ArrayList<Card> activeCards = null, dueCards = null, futureDueCards = null;
				ArrayList<Deck> activeCardsDecks = null, dueCardsDecks = null, futureDueCardsDecks = null;
				boolean firstOverdue = false;
				if (options.getMode() == 2) {
					activeCards = new ArrayList<>();
					dueCards = new ArrayList<>();
					futureDueCards = new ArrayList<>();
					activeCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					dueCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					futureDueCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					batchNew = 0; batchLearn = 0; batchRev = 0;
					// firstOverdue marks the start of a new goal round.
					firstOverdue = overdueCount == 0 && !isSorted2;
				}
				ArrayList<Card> notDueStage1Cards = new ArrayList<>();
				ArrayList<Deck> notDueStage1CardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
				// Without cards for today, every waiting card moves one step closer and the scan repeats
				do {
					refreshStudyList();
					int n = 0;
					for (Deck f : (ArrayList<Deck>) activeItems) {
						refreshCards(f, true);
						final int e = f.getOptions().thresholdFor(this);
						for (Card c : (ArrayList<Card>) getCardList2()) {
							// Each pass takes at most 20000 cards.
							if ((options.getMode() != 3 || c.getStageAt(e) == 2) && c.getReady() && !c.getFlags()[e] && n < 20000) {
								c.getFlags()[e] = true;
								n++;
								if (options.getMode() == 2) {
									// With isRemoveAfterReachGoal() set, cards whose status has reached the
									// margin are flagged as seen but not placed in any list.
									if (!f.getOptions().isRemoveAfterReachGoal() || c.getStatusAt(e) < f.getOptions().getTargetStreak()) {
										// Level -1 means active. Level 0 means due, or future if a
										// review flag is set or options.isGoalNewCardsRandom() is true. A
										// positive level means the card waits.
										if (c.getFieldLevel(e) == -1) {
											activeCards.add(c);
											if (options.isActive() || combinedDeck) activeCardsDecks.add(f);
										} else if (c.getFieldLevel(e) == 0 && c.getReviewFlag(e) == 0 && !options.isGoalNewCardsRandom()) {
											dueCards.add(c);
											if (options.isActive() || combinedDeck) dueCardsDecks.add(f);
										} else if (c.getFieldLevel(e) == 0) {
											futureDueCards.add(c);
											if (options.isActive() || combinedDeck) futureDueCardsDecks.add(f);
										} else {
											notDueStage1Cards.add(c);
											if (options.isActive() || combinedDeck) notDueStage1CardsDecks.add(f);
										}
									}
								} else if ((options.getMode() != 0 && options.getMode() != 1 || isSorted2) && c.getFieldLevel(e) > 0) {
									notDueStage1Cards.add(c);
									if (options.isActive() || combinedDeck) notDueStage1CardsDecks.add(f);
								} else {
									getActiveCards().add(c);
									if (options.isActive() || combinedDeck) allCards.add(f);
								}
							}
						}
					}
					int dayCardCount = options.getMode() == 2 ? activeCards.size() + dueCards.size() + futureDueCards.size() : getActiveCards().size();
					if (dayCardCount == 0) {
						// With nothing for today, each waiting card's level drops by one (not
						// below 0) and the scan repeats. E.g. levels 3 and 1 become 2 and 0, so
						// the second card is due next pass. With no waiting cards the round ends
						// at -1.
						if (notDueStage1Cards.size() == 0) { currentIndex = -1; return; }
						if (!options.isActive() && !combinedDeck) {
							final int e = options.thresholdFor(this);
							for (Card c : notDueStage1Cards) { c.setRating(c.getFieldLevel(e) - 1, e); if (c.getFieldLevel(e) < 0) c.setRating(0, e); }
						} else {
							for (int i = 0; i < notDueStage1Cards.size(); i++) {
								Card c = notDueStage1Cards.get(i);
								int e = notDueStage1CardsDecks.get(i).getOptions().thresholdFor(this);
								c.setRating(c.getFieldLevel(e) - 1, e); if (c.getFieldLevel(e) < 0) c.setRating(0, e);
							}
						}
						notDueStage1Cards.clear();
						if (options.isActive() || combinedDeck) notDueStage1CardsDecks.clear();
						batchNew = 0; batchLearn = 0; batchRev = 0;
						firstOverdue = true;
					}
				} while ((options.getMode() == 2 ? activeCards.size() + dueCards.size() + futureDueCards.size() : getActiveCards().size()) == 0);
				if (options.getMode() == 2 && firstOverdue || options.getMode() == 3 && studyMode == 2) {
					int initialCount = options.getMode() == 2
							? activeCards.size() + dueCards.size() + futureDueCards.size()
							: getActiveCards().size();
					// A limit of 0 means no limit (999999). With isQuiz() set,
					// getQuizCardCount() is used instead of getGoalMinCardsInSet().
					int minCards = options.getGoalMinCardsInSet() == 0 ? 999999 : options.getGoalMinCardsInSet();
					if (options.isQuiz()) minCards = options.getQuizCardCount() == 0 ? 999999 : options.getQuizCardCount();
					// Top up from the waiting cards, closest step first
					if (initialCount < minCards) {
						int cardsThatCanBeAdded = minCards - initialCount;
						ArrayList<Card> addList = new ArrayList<>();
						ArrayList<Deck> addListDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
						final ArrayList<Card> destination = options.getMode() == 2 ? futureDueCards : getActiveCards();
						final ArrayList<Deck> destinationDecks = options.getMode() == 2 ? futureDueCardsDecks : allCards;
						for (int stage = 1; stage <= 13; stage++) {
							addList.clear(); if (addListDecks != null) addListDecks.clear();
							if (!options.isActive() && !combinedDeck) {
								final int e = options.thresholdFor(this);
								for (Card c : notDueStage1Cards) if (c.getFieldLevel(e) == stage) addList.add(c);
							} else {
								for (int i = 0; i < notDueStage1Cards.size(); i++) {
									Card c = notDueStage1Cards.get(i); Deck f = notDueStage1CardsDecks.get(i);
									if (c.getFieldLevel(f.getOptions().thresholdFor(this)) == stage) { addList.add(c); addListDecks.add(f); }
								}
							}
							shuffleTogether(addList, addListDecks);
							int oneStageCardsToMoveOut = log.minValue(cardsThatCanBeAdded, addList.size());
							final int e = options.thresholdFor(this);
							for (int i = 0; i < oneStageCardsToMoveOut; i++) {
								Card c = addList.get(i);
								if (!options.isActive() && !combinedDeck) {
									c.setRating(0, e); destination.add(c);
								} else {
									Deck f = addListDecks.get(i); int stageIndex = f.getOptions().thresholdFor(this);
									c.setRating(0, stageIndex); destination.add(c); destinationDecks.add(f);
								}
							}
							int currentDayCardCount = options.getMode() == 2 ? activeCards.size() + dueCards.size() + futureDueCards.size() : getActiveCards().size();
							cardsThatCanBeAdded = minCards - currentDayCardCount;
							if (cardsThatCanBeAdded <= 0) break;
						}
					}
				}
				// Mode 2 composes the queue up to getGoalMaxCardsInRound: due cards first, then up
				// to three future cards, then a shuffled mix of active and remaining future cards.
				// Example: max 10 with 4 active, 3 due and 6 future gives 3 due, 3 future and 4
				// active.
				if (options.getMode() == 2) {
					final ArrayList<Card> finalCards = new ArrayList<>();
					ArrayList<Deck> finalDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					int allCardCount = options.getGoalMaxCardsInRound();
					if (options.isQuiz()) allCardCount = options.getQuizCardCount() == 0 ? 999999 : options.getQuizCardCount();
					int firstCardsToMoveOut = activeCards.size() > allCardCount ? allCardCount : activeCards.size();
					if (firstCardsToMoveOut != 0) {
						shuffleTogether(activeCards, activeCardsDecks);
						for (int i = 0; i < firstCardsToMoveOut; i++) {
							finalCards.add(activeCards.get(i));
							if (options.isActive() || combinedDeck) finalDecks.add(activeCardsDecks.get(i));
						}
					}
					int dueCardsToMoveOut = dueCards.size() + firstCardsToMoveOut > allCardCount ? allCardCount - firstCardsToMoveOut : dueCards.size();
					if (dueCardsToMoveOut != 0) {
						for (int i = 0; i < dueCardsToMoveOut; i++) {
							getActiveCards().add(dueCards.get(i));
							if (options.isActive() || combinedDeck) allCards.add(dueCardsDecks.get(i));
						}
					}
					int futureDueCardsToMoveOut = firstCardsToMoveOut + dueCardsToMoveOut + futureDueCards.size() > allCardCount ? allCardCount - firstCardsToMoveOut - dueCardsToMoveOut : futureDueCards.size();
					if (futureDueCardsToMoveOut != 0) {
						// Up to three of these go first, ahead of the shuffled rest
						int nextDueCardsToMoveOut = futureDueCardsToMoveOut > 3 ? 3 : futureDueCardsToMoveOut;
						int futureDueCardsLeft = futureDueCardsToMoveOut - nextDueCardsToMoveOut;
						shuffleTogether(futureDueCards, futureDueCardsDecks);
						for (int i = 0; i < futureDueCardsLeft; i++) {
							finalCards.add(futureDueCards.get(i));
							if (options.isActive() || combinedDeck) finalDecks.add(futureDueCardsDecks.get(i));
						}
						for (int i = 0; i < nextDueCardsToMoveOut; i++) {
							getActiveCards().add(futureDueCards.get(futureDueCardsLeft + i));
							if (options.isActive() || combinedDeck) allCards.add(futureDueCardsDecks.get(futureDueCardsLeft + i));
						}
					}
					shuffleTogether(finalCards, finalDecks);
					getActiveCards().addAll(finalCards);
					if (options.isActive() || combinedDeck) allCards.addAll(finalDecks);
					// overdueCount counts every card available this round, queued or not.
					overdueCount = activeCards.size() + dueCards.size() + futureDueCards.size();
					if (firstOverdue) { passCount = 0; failCount = 0; }
					// With the intro option, a new goal round starts before its first card.
					if (firstOverdue && options.isGoalShowIntro()) currentIndex = -1;
				} else if (options.getMode() != 0) {
					shuffleTogether(getActiveCards(), allCards);
				}
				recalculate(true);
				settings.refresh();
				return;
			}
			// Rounds without statistics (quiz, practice, ahead) queue every ready card.
			refreshStudyList();
			for (Deck f : (ArrayList<Deck>) activeItems) {
				refreshCards(f, true);
				final int e = f.getOptions().thresholdFor(this);
				for (Card c : (ArrayList<Card>) getCardList2()) {
					if (!c.getReady() || c.getFlags()[e]) continue;
					c.getFlags()[e] = true;
					getActiveCards().add(c);
					if (options.isActive() || combinedDeck) allCards.add(f);
				}
			}
			if (!ahead && (!options.isQuiz() || options.getMode() != 0 || settings.jamesEnabled)) {
				shuffleTogether(getActiveCards(), allCards);
			}
			recalculate(true);
			currentIndex = ahead ? 0 : -1;
			// Quizzes keep only the first getQuizCardCount cards, 0 meaning no limit.
			if (options.isQuiz()) {
				int minLapses = options.getQuizCardCount() == 0 ? 999999 : options.getQuizCardCount();
				if (getActiveCards().size() > minLapses) {
					ArrayList<Card> cards = new ArrayList<>();
					ArrayList<Deck> activeCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					for (int i = 0; i < minLapses; i++) {
						cards.add((Card) getActiveCards().get(i));
						if (options.isActive() || combinedDeck) activeCardsDecks.add((Deck) allCards.get(i));
					}
					getActiveCards().clear();
					if (options.isActive() || combinedDeck) allCards.clear();
					getActiveCards().addAll(cards);
					if (options.isActive() || combinedDeck) allCards.addAll(activeCardsDecks);
				}
			}
		}
	}

    public void setName(String value) {
        String current = name;
        if ((current == null ? "" : current).equals(value != null ? value : "")) {
            return;
        }
        // Tabs become spaces because the record is tab-separated.
        if (value != null) {
            value = value.replace("\t", " ");
        }
        name = value == null || value.length() == 0 ? null : value;
        dirty2 = true;
    }

    public CardSlots getStats() {
        // Returns scheduler, null for combos, folders and sub decks.
        return scheduler;
    }

    // CardSlots calls this when a statistics slot changes, so that saveIfDirty writes FutureBlob.
    public void markDirty() {
        needsRefresh = true;
    }

    public int getReviewTotal() {
        return reviewTotal;
    }

    public float[] getColorComponents() {
        // Valid after recalculate.
        return colorComponents;
    }

    public void setDeckNote(String value) {
        String current = deckNote;
        if ((current == null ? "" : current).equals(value != null ? value : "")) {
            return;
        }
        deckNote = value == null || value.length() == 0 ? null : value;
        dirty2 = true;
    }

    public int getType() {
        return deckType;
    }

    public int getLearnCount() {
        return learnCount;
    }

    public int getBatchRev() {
        return batchRev;
    }

    public void setFolderId(int value) {
        // Marks needsRefresh only on a real change.
        if (folderId == value) {
            return;
        }
        folderId = value;
        needsRefresh = true;
    }

    /**
     * Default bitmask for checkFlag: bit 0 plus one more bit, 3 (bits 0, 1) for indexes 0-2, 5 for
     * 3, 9 for 4 and 17 beyond.
     */
    public int slotSizeFor(int index) {
        if (index < 3) {
            return 3;
        }
        if (index == 3) {
            return 5;
        }
        if (index == 4) {
            return 9;
        }
        return 17;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void clearReviewed() {
        reviewed = false;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public void clearReviewedInCombos() {
        // Also clears the mark in every combo containing this deck.
        reviewed = false;
        if (deckType != 3) {
            for (Deck comboDeck : (ArrayList<Deck>) findCombosContaining(this)) {
                comboDeck.clearReviewed();
            }
        }
    }

    public void resetDeck() {
        // Deletes every card row of the deck and empties its lists; a stored custom order is
        // marked for rewriting.
        resetState();
        Card.deleteCards(deckId);
        getCards(true).clear();
        getAnswerItems(true).clear();
        byte[] order = answerBytes;
        if (order != null && order.length != 0) {
            buried = true;
        }
        cardTotal = getVisibleCards().size();
        dirty2 = true;
        orderDirty = true;
        refreshCounts(true, false);
        cardPicker.setSelectedCard(null);
    }

    public boolean isDirty() {
        // Returns dirty2.
        return dirty2;
    }

    public String getDescription() {
        // Returns description3.
        return description3;
    }

    public int getCategoryTotal() {
        return categoryTotal;
    }

    public void setCategoryMode(int value) {
        if (categoryMode == value) {
            return;
        }
        categoryMode = value;
        dirty2 = true;
    }

    public CardListing getCardStats() {
        return cardPicker;
    }

    // Sub decks are studied through this deck only while its options are active.
    public boolean isUngrouped() {
        return !options.isActive();
    }

    // A combo that keeps its members in altChildren has no source list of its own.
    public boolean hasSourceList() {
        return !hidden;
    }

    public int getSharedState() {
        // 1 when the options were linked at creation, else 0.
        return shared ? 1 : 0;
    }

    // True once recalculate has filled the colour mix.
    public boolean hasColorLine() {
        return dirty3;
    }

    // Clears the per-queue marks that stop a card from being counted twice.
    // The column labels (Properties1 field 12), joined as they are stored.
    public String getNote() {
        // null when no labels were ever set.
        if (cardNames == null) {
            return null;
        }
        return log.joinList(cardNames, "|");
    }

    public int getSideCount() {
        // Number of labels in the renderer.
        return getRenderer().getLabelCount();
    }

    // SubDeckInfo for the cloud: one cloudSubDeckInfoForSubDeck row per sub deck, one row a line.
    public String joinSubtexts() {
        ArrayList rows = new ArrayList();
        for (Deck subDeck : (ArrayList<Deck>) getMergedList()) {
            rows.add(subDeck.cloudSubDeckInfoForSubDeck());
        }
        return log.joinList(rows, "\n");
    }

    public void removeCard(Card card, boolean fast) {
        int deckType = this.deckType;
        // Only decks that own cards may remove them; other types are reported through
        // crashWithMessage.
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't delete card in folder/combo/sub");
        }
        card.clearMedia();
        int section = 0;
        getCards(false).remove(card);
        getAnswerItems(false).remove(card);
        byte[] order = answerBytes;
        // A stored custom order is rewritten without the card.
        if (order != null && order.length != 0) {
            buried = true;
        }
        dirty2 = true;
        orderDirty = true;
        // fast skips the sorted buckets, which then still hold the card until rebuilt.
        if (!fast) {
            for (; section < 5; section++) {
                ArrayList cards = sortedCards(section, true);
                if (cards.size() != 0) {
                    cards.remove(card);
                }
            }
        }
        if (card == cardPicker.getSelectedCard()) {
            cardPicker.setSelectedCard(null);
        }
    }

    public void computeStats(DeckInfo info) {
        // Fills info for mode 3 only; other modes report zeros.
        info.newCount = 0;
        info.learningCount = 0;
        info.reviewCount = 0;
        info.totalCount = 0;
        info.ratio = 0.0;
        info.lapseCount = 0;
        if (options.getMode() != 3) {
            return;
        }
        double now = appHelper.nowSeconds();
        double lastTime = lastStatsTime;
        // Cached counts are reused for ten minutes unless the due cards are wanted
        if (lastTime != 0.0 && now < lastTime + 600.0 && info.cards == null) {
            info.newCount = dailyLimit;
            info.learningCount = studiedToday;
            info.reviewCount = cardIndexA;
            info.totalCount = cardIndexB;
            info.ratio = averageIndex;
            info.lapseCount = countB;
            return;
        }
        // Recount: due stage-2 cards (at or before the day start, or with streak 0, and not later
        // than now) go to newCount, and every other card to learningCount.
        lastStatsTime = now;
        double dayStart = getDayStartTime();
        dailyLimit = 0;
        studiedToday = 0;
        cardIndexA = 0;
        cardIndexB = 0;
        averageIndex = 0.0;
        countB = 0;
        refreshStudyList();
        for (Deck deck : (ArrayList<Deck>) activeItems) {
            int slot = deck.getOptions().thresholdFor(this);
            // This is the cap on counted reps per card. For example, a target interval of 2 days gives 48, so a card
            // with 60 reps adds 48 to cardIndexA, 48 to cardIndexB and 1.0 to averageIndex.
            int maxReps = deck.getOptions().getTargetInterval() * 24;
            refreshCards(deck, true);
            for (Card card : (ArrayList<Card>) getVisibleCards()) {
                if (card.getReady() && !card.getFlags()[slot]) {
                    card.getFlags()[slot] = true;
                    int reps;
                    if (card.getStageAt(slot) == 2) {
                        double dueTime = card.getDueTime(slot);
                        if ((dueTime <= dayStart || card.getStatusAt(slot) == 0) && dueTime <= now) {
                            dailyLimit++;
                        }
                        reps = card.getRepsAt(slot);
                        if (reps > maxReps) {
                            reps = maxReps;
                        }
                        if (info.cards != null) {
                            WeightedItem item = new WeightedItem(this, dueTime);
                            info.cards.add(item);
                        }
                    } else {
                        reps = 0;
                    }
                    cardIndexA += reps;
                    cardIndexB += maxReps;
                    averageIndex += (double) reps / maxReps;
                    countB++;
                    if (card.getStageAt(slot) != 2) {
                        studiedToday++;
                    }
                }
            }
        }
        info.newCount = dailyLimit;
        info.learningCount = studiedToday;
        info.reviewCount = cardIndexA;
        info.totalCount = cardIndexB;
        info.ratio = averageIndex;
        info.lapseCount = countB;
    }

    // Adds this deck's due cards to the shared list, as WeightedItems weighted by due time.
    public void collectDueCards(DueList dueList) {
        DeckInfo info = new DeckInfo();
        // computeStats adds an item for each due card when info.cards is set, which also bypasses
        // its cache.
        info.cards = dueList.items;
        computeStats(info);
    }

    public double getRetention() {
        return retention;
    }

    public int getBatchNew() {
        return batchNew;
    }

    public void setAutoBury(boolean value) {
        if (autoBury == value) {
            return;
        }
        autoBury = value;
        dirty2 = true;
    }

    public WordListStore.WordListSession getWordListSync() {
        return wordListLauncher;
    }

    public void removeCategory(Category category) {
        int deckType = this.deckType;
        // Only decks that own categories may remove them; other types are reported through
        // crashWithMessage.
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't add category to folder/combo/sub");
        }
        // The category is removed from every card and the database, then the level is renumbered
        // 0, 1, 2...
        int level = category.getSection() - 1;
        for (Card card : (ArrayList<Card>) getVisibleCards()) {
            card.removeEntry(level, category);
        }
        category.delete();
        getCardsOfLevel(level).remove(category);
        int order = 0;
        for (Category remaining : (ArrayList<Category>) getCardsOfLevel(level)) {
            remaining.setSortOrder(order);
            order++;
        }
        dirty2 = true;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isHiddenFromList() {
        return hiddenFromList;
    }

    public int getBatchLearn() {
        return batchLearn;
    }

    public void setAverageEase(double value) {
        if (averageEase == value) {
            return;
        }
        averageEase = value;
        dirty2 = true;
    }

    public WordListStore.WordListSession getOrCreateWordListSync() {
        // Created on first use.
        if (wordListLauncher == null) {
            wordListLauncher = new WordListStore.WordListSession(this);
        }
        return wordListLauncher;
    }

    public void deleteFromDatabase() {
        // Combos own no card rows; categories, the row and its media folder go for every deck.
        if (deckType != 3) {
            Card.deleteCards(deckId);
        }
        Category.deleteAllForDeck(deckId);
        if (deleteDeckStatement == null) {
            try {
                deleteDeckStatement = appSettings.getDatabase().compileStatement("delete from Deck where DeckID = ?");
            } catch (SQLException e) {
                appHelper.crashWithMessage("Failed to prepare statement (deck deleteFromDatabase) with message: " + e.getLocalizedMessage());
            }
        }
        deleteDeckStatement.bindLong(1, deckId);
        try {
            deleteDeckStatement.execute();
        } catch (SQLException e) {
            appHelper.crashWithMessage("Failed to execute query (deck deleteFromDatabase) with message: " + e.getLocalizedMessage());
        }
        deleteDeckStatement.clearBindings();
        // Sub deck rows are deleted by parent id when the deck has sub decks and is neither a
        // folder nor an alt combo.
        if (deckType != 4 && !hidden) {
            ArrayList children = subDecks;
            if (children != null && children.size() != 0) {
                if (deleteSubDecksStatement == null) {
                    try {
                        deleteSubDecksStatement = appSettings.getDatabase().compileStatement("delete from Deck where ParentDeckID = ?");
                    } catch (SQLException e) {
                        appHelper.crashWithMessage("Failed to prepare statement (deck deleteSubFromDatabase) with message: "
                                + e.getLocalizedMessage());
                    }
                }
                deleteSubDecksStatement.bindLong(1, deckId);
                try {
                    deleteSubDecksStatement.execute();
                } catch (SQLException e) {
                    appHelper.crashWithMessage("Failed to execute query (deck deleteSubFromDatabase) with message: "
                            + e.getLocalizedMessage());
                }
                deleteSubDecksStatement.clearBindings();
            }
        }
        appHelper.deletePath(getDeckPrefix(false));
    }

    public int getReviewLimit() {
        return reviewLimit;
    }

    public void setEaseFactor(double value) {
        if (easeFactor == value) {
            return;
        }
        easeFactor = value;
        dirty2 = true;
    }

    public void deleteSubDeck(Deck subDeck) {
        // Deletes the sub deck's rows, renumbers the rest and saves the parent.
        subDeck.deleteFromDatabase();
        subDecks.remove(subDeck);
        int order = 0;
        for (Deck remaining : (ArrayList<Deck>) subDecks) {
            remaining.setSortOrder(order);
            order++;
        }
        saveIfDirty(false);
    }

    public int getCounter() {
        return counter;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public int getDueLimit() {
        return dueLimit;
    }

    public int getLapsesLimit() {
        return lapseTotal;
    }

    public int getPrefOrder() {
        return preferredDepth;
    }

    public boolean isAutoBury() {
        return autoBury;
    }

    public void setAvgInterval(double value) {
        if (avgInterval == value) {
            return;
        }
        avgInterval = value;
        dirty2 = true;
    }

    public HashMap dictFromSelf() {
        // Only decks with pending cloud changes are expected; others are reported through
        // crashWithMessage.
        if (!cloudDirty) {
            appHelper.crashWithMessage("Why dictFromSelf called if not cloudDirty");
        }
        int deckType = this.deckType;
        if (deckType != 0 && deckType != 3) {
            appHelper.crashWithMessage("Why dictFromSelf called on non-regular or non-combo deck.");
        }
        // Saving first brings every blob up to date before it is encoded.
        saveIfDirty(false);
        HashMap map = new HashMap<>();
        map.put("DeckID", clientId);
        map.put("ClientModifiedDate", clientModifiedDate);
        map.put("Name", name);
        Deck folder;
        if (folderId == 0) {
            folder = null;
        } else {
            folder = findByOrd(appSettings.getItems(), folderId, false);
        }
        map.put("FolderName", folder != null && folder.getType() == 4 ? folder.getDisplayName() : "");
        map.put("SortOrder", position);
        map.put("DeckType", getDeckMode());
        // Root decks send their options and answers but empty records.
        if (!isRootDeck) {
            map.put("Properties1", toRecordWithParent());
            map.put("Properties2", getSummaryText());
            map.put("Properties3", getConfigJsonFull());
            map.put("Properties4", buildAnswersString());
        } else {
            map.put("Properties1", "");
            map.put("Properties2", "");
            map.put("Properties3", getConfigJson());
            map.put("Properties4", buildAnswersString());
        }
        AppHelper helper = appHelper;
        map.put("StudyCardInBlob", helper.toBase64(blobCardOrder));
        map.put("StudyAnswerBlob", helper.toBase64(blobCardShow));
        map.put("BrowseCardBlob", helper.toBase64(blobBrowseCard));
        map.put("ShowCounter1Blob", helper.toBase64(blobs[0]));
        map.put("ShowCounter2Blob", helper.toBase64(blobs[1]));
        map.put("ShowCounter3Blob", helper.toBase64(blobs[2]));
        map.put("ShowCounter4Blob", helper.toBase64(blobs[3]));
        // Category ids are sent as cloud ids.
        map.put("StudyCatExcludeBlob", helper.toBase64(remapIdsForward(blobCardOrderByName)));
        map.put("NumericBlob", helper.toBase64(toBytes(true)));
        CardSlots stats = scheduler;
        map.put("DeckStatsBlob", helper.toBase64(stats != null ? stats.toBytes() : null));
        String categoryInfo;
        // Each category is sent as "level\tid\tname", one per line.
        if (deckType != 3 && (getCardsOfLevel(0).size() != 0 || getCardsOfLevel(1).size() != 0
                || getCardsOfLevel(2).size() != 0 || getCardsOfLevel(3).size() != 0)) {
            ArrayList lines = new ArrayList<>();
            for (int level = 0; level < 4; level++) {
                for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
                    lines.add(String.format(Locale.US, "%d\t%d\t%s", Integer.valueOf(level),
                            Integer.valueOf(category.getId()), category.getName()));
                }
            }
            categoryInfo = appHelper.joinList(lines, "\n");
        } else {
            categoryInfo = "";
        }
        map.put("CategoryInfo", categoryInfo);
        map.put("SubDeckInfo", joinSubtexts());
        map.put("ComboDeckInfo", getCategoryIds());
        // The card order is sent only after cards were added, removed or reset, and not for root
        // decks.
        if (orderDirty) {
            map.put("HasGroup2", Boolean.TRUE);
            if (!isRootDeck) {
                map.put("CardOrderBlob", deckType == 3 ? "" : appHelper.toBase64(answerBytes));
                map.put("DbOrderCloudIdBlob", deckType != 3 ? appHelper.toBase64(packCardIds()) : "");
            }
        }
        return map;
    }

    public int getBrowseLimit() {
        return browseLimit;
    }

    public boolean hasDueCards(int trackingIndex) {
        // True as soon as a member card is not flagged at trackingIndex. When every card is
        // flagged, it also turns that level's include flag off.
        ArrayList decks = new ArrayList<>();
        if (deckType != 3) {
            decks.add(this);
        } else {
            for (Deck deck : (ArrayList<Deck>) getChildDecks()) {
                decks.add(deck);
            }
        }
        Iterator iterator = decks.iterator();
        while (iterator.hasNext()) {
            for (Card card : (ArrayList<Card>) ((Deck) iterator.next()).getVisibleCards()) {
                if (!card.isFlaggedAt(trackingIndex)) {
                    return true;
                }
            }
        }
        setLocked(false, trackingIndex);
        return false;
    }

    public double getAverageEase() {
        return averageEase;
    }

    public void setSyncPending(boolean value) {
        syncPending = value;
    }

    public void addCard(Card card, boolean fast) {
        // Only decks that own cards may add them; other types are reported through
        // crashWithMessage.
        int deckType = this.deckType;
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't add card to folder/combo/sub");
        }
        getAnswerItems(false).add(card);
        byte[] order = answerBytes;
        if (order != null && order.length != 0) {
            buried = true;
        }
        dirty2 = true;
        orderDirty = true;
        // The card's position is its index in the list it is about to join.
        card.setPosition(getVisibleCards().size());
        card.reset();
        getCards(false).add(card);
    }

    public int countMarked() {
        int count = 0;
        for (Card card : (ArrayList<Card>) getVisibleCards()) {
            // Counts cards whose data was initialized.
            if (card.isDataInitialized()) {
                count++;
            }
        }
        return count;
    }

    public int getDueOffset() {
        return dueOffset;
    }

    public boolean hasCategoryAt(int index) {
        // True when the inclusion list of that level is not empty.
        return getCardArray(index).size() != 0;
    }

    public double getEaseFactor() {
        return easeFactor;
    }

    public void setAgeCost(int value) {
        // Sets ageCost and marks the row dirty on every call.
        ageCost = value;
        dirty2 = true;
    }

    public void addCategory(Category category, boolean onlyTemp) {
        int deckType = this.deckType;
        // Only decks that own categories may add them; other types are reported through
        // crashWithMessage.
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't add category to folder/combo/sub");
        }
        int level = category.getSection() - 1;
        // Each level holds at most 500 categories.
        if (getCardsOfLevel(level).size() >= 500) {
            appHelper.crashWithMessage("Already 500 categories.");
        }
        getCardsOfLevel(level).add(category);
        category.insert();
        dirty2 = true;
        // A new category joins the inclusion list of every deck that filters this level, here, in
        // sub decks and in combos that already include categories of this deck.
        if (!onlyTemp) {
            ArrayList list = new ArrayList<>();
            list.add(this);
            if (!isUngrouped()) {
                list.addAll(getMergedList());
            }
            for (Deck deck : (ArrayList<Deck>) list) {
                if (deck.hasCategoryAt(level)) {
                    deck.addToCategory(category);
                }
            }
            for (Deck comboDeck : (ArrayList<Deck>) findCombosContaining(this)) {
                ArrayList comboList = new ArrayList<>();
                comboList.add(comboDeck);
                if (!comboDeck.isUngrouped()) {
                    comboList.addAll(comboDeck.getMergedList());
                }
                for (Deck deck : (ArrayList<Deck>) comboList) {
                    for (Category existing : (ArrayList<Category>) deck.getCardArray(level)) {
                        if (existing.getDeckId() == deckId) {
                            deck.addToCategory(category);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void addToCategory(Category category) {
        // A list is changed only when the category is not in it yet.
        if (!getCardArray(category.getSection() - 1).contains(category)) {
            getCardArray(category.getSection() - 1).add(category);
            counterDirty = true;
        }
        category.setExpanded(true);
    }

    public int getAltIndex() {
        return altIndex;
    }

    public boolean hasCardsOfLevel(int index) {
        // True as soon as a member card has several entries at index; otherwise the level's "and"
        // flag is turned off.
        ArrayList decks = new ArrayList<>();
        if (deckType != 3) {
            decks.add(this);
        } else {
            for (Deck deck : (ArrayList<Deck>) getChildDecks()) {
                decks.add(deck);
            }
        }
        Iterator iterator = decks.iterator();
        while (iterator.hasNext()) {
            for (Card card : (ArrayList<Card>) ((Deck) iterator.next()).getVisibleCards()) {
                if (card.hasMultiple(index)) {
                    return true;
                }
            }
        }
        setOverride(false, index);
        return false;
    }

    public double getAvgInterval() {
        return avgInterval;
    }

    public void setFlag(int m, int n, boolean value) {
        // An unchanged value returns early.
        if (checkFlag(m, n) == value) {
            return;
        }
        int[] bits = counters;
        // XOR toggles bit n of counters[m]. This sets the requested value only because the early
        // return above guarantees the bit currently differs. m must be below 6 and n below 32.
        bits[m] = 1 << n ^ bits[m];
        needsRefresh = true;
    }

    public void toggleComboDeck(Deck deck, boolean refresh) {
        // Combo only; other types are reported through crashWithMessage.
        if (deckType != 3) {
            appHelper.crashWithMessage("addRemoveDeckToCombo called on non-combo deck");
        }
        if (deck != null) {
            if (!hidden) {
                // Adding a member to a plain combo also rebuilds every alt combo that lists this
                // combo.
                if (!getChildDecks().contains(deck)) {
                    getChildDecks().add(deck);
                    for (Deck subDeck : (ArrayList<Deck>) findSubDecks(this)) {
                        subDeck.rebuildCardLists(false);
                        subDeck.fillComboDeck();
                    }
                }
            } else if (!altChildren.contains(deck)) {
                altChildren.add(deck);
                fillComboDeck();
            }
        }
        if (refresh) {
            recalcComboChildren();
            finishAndClear();
        }
    }

    public int getOrdinal() {
        return ordinal;
    }

    public ArrayList<Deck> getStudyList() {
        // Returns activeItems, as refreshStudyList last filled it.
        return activeItems;
    }

    public ArrayList getCardNames() {
        // Created on first use.
        if (cardNames == null) {
            cardNames = new ArrayList<>();
        }
        return cardNames;
    }

    /**
     * A sort order change marks the row for saving.
     */
    public void setSortOrder(int value) {
        if (position == value) {
            return;
        }
        position = value;
        dirty2 = true;
    }

    public Deck createSubDeck(String subName, boolean active, String info, DeckOptions config, int configId) {
        DeckOptions subConfig;
        // Without a config the parent's options are copied; either way study and display settings
        // are reset to fixed values.
        if (config == null) {
            subConfig = new DeckOptions(options);
            subConfig.setConfigId(configId);
        } else {
            subConfig = config;
        }
        subConfig.setCardOrder(0);
        subConfig.setShuffleCards(false);
        subConfig.setCardOrder(0);
        subConfig.setReverseCards(false);
        subConfig.setAutoAdvance(false);
        subConfig.setNewCardsPerDay(10);
        subConfig.setReviewsPerDay(10);
        subConfig.setAutoPlay(false);
        subConfig.setLayout(0);
        subConfig.setBatchSize(10);
        subConfig.setMaxBatchSize(20);
        subConfig.setFilterMode(0);
        subConfig.setRepeatMode(0);
        for (int side = 0; side < 5; side++) {
            subConfig.setSideMode(side, 0);
            subConfig.setSideText(side, null);
            subConfig.setSideStyle(side, 0);
            subConfig.setSideSize(side, 100);
        }
        subConfig.setTimerEnabled(false);
        subConfig.setTimerSeconds(0);
        subConfig.setTimeoutAction(0);
        subConfig.setShowTimer(false);
        subConfig.setShowProgress(true);
        subConfig.setLearnMode(0);
        subConfig.setExcludeLearned(false);
        subConfig.setSpeakText(false);
        subConfig.setAutoSpeak(false);
        // Creates the type 7 deck, which inserts its row, at the end of the sub deck list; active
        // sets layout kind 1, which refreshStudyList selects.
        Deck subDeck = new Deck(deckId, getMergedList().size(), subName, null, 7, null, false, null, 0, 0, 0, 0, null, null, null, null, null,
                active ? 1 : 0, info, 0, 0, 0, 0, false, false, false, false, false, null, 0, false, false, false, 0, 0, null,
                null, null, null, subConfig, null, 0);
        addSubLayoutDeck(subDeck, true);
        return subDeck;
    }

    public boolean isRootDeck() {
        return isRootDeck;
    }

    public void removeFromCategory(Category category) {
        // The category is marked not expanded.
        getCardArray(category.getSection() - 1).remove(category);
        counterDirty = true;
        category.setExpanded(false);
    }

    public void shuffleList(ArrayList list) {
        // Fisher-Yates shuffle of a single list.
        for (int index = list.size() - 1; index > 0; index--) {
            Collections.swap(list, index, appHelper.getRandom().nextInt(index + 1));
        }
    }

    public void setStudyCardCount(int value) {
        studyCardCount = value;
    }

    public void refreshStudyList() {
        if (activeItems == null) {
            activeItems = new ArrayList<>();
        }
        // recalculate reads the same goal decks as mGoalList.
        mGoalList = activeItems;
        activeItems.clear();
        // Active options study the sub decks of kind 1, an alt combo studies its members, and
        // other decks study themselves.
        if (options.isActive()) {
            ArrayList children = subDecks;
            if (children != null) {
                for (Deck deck : (ArrayList<Deck>) children) {
                    if (deck.getKind() == 1) {
                        activeItems.add(deck);
                    }
                }
            }
        } else if (hidden) {
            activeItems.addAll(altChildren);
        } else {
            activeItems.add(this);
        }
        // Flags are cleared here so the queue builders can mark each card once per slot.
        for (Card card : (ArrayList<Card>) getVisibleCards()) {
            if (card.hasData()) {
                card.getFlags()[0] = false;
                card.getFlags()[1] = false;
                card.getFlags()[2] = false;
                card.getFlags()[3] = false;
            }
        }
        // Root decks also count their word lists.
        if (isRootDeck) {
            getOrCreateWordListSync().processListsCountOnly();
        }
    }

    /**
     * Records answer for the card at currentIndex and moves to the next card. It updates the deck
     * statistics and the mode 2 and mode 3 round counters. editText is the typed answer, if any.
     */
    public void answerCard(int answer, String editText) {
        String firstLine = editText;
        // Each precondition failure is reported through crashWithMessage.
        if (currentIndex < 0) {
            helper.crashWithMessage("why studyCardNumCur < 0 in studyCardAnswered?");
        }
        if (getActiveCards().size() == 0) {
            helper.crashWithMessage("why card array empty in studyCardAnswered?");
        }
        if (currentIndex >= getActiveCards().size()) {
            helper.crashWithMessage("why studyCardNumCur > array size?");
        }
        Card srcCard = (Card) getActiveCards().get(currentIndex);
        Deck srcDeck;
        if (currentIndex < allCards.size()) {
            srcDeck = (Deck) allCards.get(currentIndex);
        } else {
            srcDeck = this;
        }
        int slot = srcDeck.getOptions().thresholdFor(this);
        loadStudyAnswers().add(new Integer(answer));
        answered = true;
        if (autoBury) {
            // Only the first line of a typed answer is kept
            if (editText != null && editText.contains("\n")) {
                firstLine = editText.substring(0, editText.indexOf("\n"));
            }
            getOrCreateCardList().add(answer == 1 || answer == 2 || firstLine == null ? "" : firstLine);
        }
        // Answer 0 is never counted, and answer 3 is not counted while isQuiz() is on.
        if (answer != 0 && (answer != 3 || !options.isQuiz())) {
            answers++;
        }
        currentIndex++;
        needsRefresh = true;
        // Answer time for the slot, which updateCardSchedule uses as the review time.
        srcCard.getValues()[slot] = System.currentTimeMillis() / 1000.0;
        if (settings.autoClearReviewed) {
            srcCard.getDeck().clearReviewedInCombos();
        }
        DeckStats deckStats = srcCard.getDeck().getStats().getOrCreateSlot(slot);
        // Practice rounds only count reviews and relearns, without touching schedules.
        boolean practice = compact || autoBury;
        if (practice) {
            if (answer != 3) {
                deckStats.reviewCards.add(1);
                if (answer != 0) {
                    deckStats.relearnCards.add(1);
                }
            }
        } else {
            // Mode 3 new-card study counts learning and suspended cards under the conditions
            // undoLastStep reverses.
            if (options.getMode() == 3 && studyMode == 0) {
                if (srcCard.getStatusAt(slot) >= srcDeck.getOptions().getNewToActiveAfter() - 1 && answer == 1
                        || answer >= 2 && answer != 250) {
                    deckStats.learningCards.add(1);
                }
                if (answer <= 2) {
                    deckStats.suspendedCards.add(1);
                }
            } else if (answer <= 2) {
                deckStats.reviewCards.add(1);
                if (answer != 0) {
                    deckStats.relearnCards.add(1);
                }
                if (srcCard.getReviewFlag(slot) == 0 && options.getMode() != 3) {
                    deckStats.learningCards.add(1);
                }
                // Adds the previewed streak change, capped at the target streak; undoLastStep
                // subtracts the same amount.
                int scheduleBefore = helper.minValue(srcCard.getStatusAt(slot), srcDeck.getOptions().getTargetStreak());
                updateCardSchedule(srcCard, slot, answer, true, srcDeck);
                int scheduleAfter = helper.minValue(srcCard.getScheduleHint(), srcDeck.getOptions().getTargetStreak());
                deckStats.buriedCards.add(scheduleAfter - scheduleBefore);
            }
            if (options.getMode() == 3 && studyMode == 1 && answer <= 2) {
                deckStats.addEvenCount(1, srcCard.getRepsAt(slot));
                if (answer != 0) {
                    deckStats.addOddCount(1, srcCard.getRepsAt(slot));
                }
            }
        }
        // Mode 2 outside practice keeps the round counters that undoLastStep restores.
        if (options.getMode() == 2 && !practice) {
            if (!buried2 && srcCard.getFieldLevel(slot) != -1) {
                categoryTotal++;
            }
            if (answer != 0) {
                overdueCount--;
            }
            if (srcCard.getFieldLevel(slot) != -1) {
                categoryCount++;
                if (answer != 0) {
                    answeredCount++;
                }
            }
            // archived says a repeat round is due: repeat-missed is on, nothing is overdue, and
            // either some card is below 0 or not every answer was counted.
            archived = false;
            if (options.isRepeatMissed() && overdueCount == 0 && !buried2) {
                if (answers == getActiveCards().size()) {
                    Iterator iterator = getVisibleCards().iterator();
                    while (iterator.hasNext()) {
                        if (((Card) iterator.next()).getFieldLevel(slot) < 0) {
                            archived = true;
                            break;
                        }
                    }
                } else {
                    archived = true;
                }
            }
            // allLearned: every queued card is answered, overdue cards remain, and every queued
            // card is finished (-1).
            allLearned = false;
            if (getStudyAnswers().size() == getActiveCards().size() && overdueCount != 0 && !archived) {
                allLearned = true;
                Iterator iterator = getActiveCards().iterator();
                while (iterator.hasNext()) {
                    if (((Card) iterator.next()).getFieldLevel(slot) != -1) {
                        allLearned = false;
                        break;
                    }
                }
            }
        }
        if (options.getMode() == 3 && !practice) {
            // These counts are rebuilt from scratch on each answer and stay 0 until getStudyAnswers()
            // has as many entries as there are active cards.
            correctCount = 0;
            lrnCount = 0;
            wrongCount = 0;
            if (getStudyAnswers().size() == getActiveCards().size()) {
                double now = helper.nowSeconds();
                double dayStart = getDayStartTime();
                for (int index = 0; index < getStudyAnswers().size(); index++) {
                    Card card = (Card) getActiveCards().get(index);
                    int answerCode = (Integer) getStudyAnswers().get(index);
                    Deck cardDeck;
                    if (index < allCards.size()) {
                        cardDeck = (Deck) allCards.get(index);
                    } else {
                        cardDeck = this;
                    }
                    int cardSlot = cardDeck.getOptions().thresholdFor(this);
                    // New-card study counts codes 2 and up (except 250), and code 1 at the
                    // graduation streak, as correct.
                    if (studyMode == 0) {
                        if (card.getStatusAt(cardSlot) >= cardDeck.getOptions().getNewToActiveAfter() - 1 && answerCode == 1
                                || answerCode >= 2 && answerCode != 250) {
                            correctCount++;
                        }
                    } else {
                        boolean due;
                        // studyMode 1 treats every card as due; other modes use the same day-start
                        // rule as rebuildQueues.
                        if (studyMode != 1) {
                            double dueTime = card.getDueTime(cardSlot);
                            if (dueTime > dayStart && card.getStatusAt(cardSlot) != 0) {
                                dueTime = 1.0 + now;
                            }
                            due = card.getStageAt(cardSlot) == 2 && dueTime <= now;
                        } else {
                            due = true;
                        }
                        if (due && answerCode > 0 && answerCode != 210) {
                            lrnCount++;
                        } else if (due && answerCode == 0 && cardDeck.getOptions().getReviewLimit() != 0) {
                            lrnCount++;
                        } else if (!due && answerCode == 0 && options.getPostponeDueUntil() == 0) {
                            wrongCount++;
                        }
                    }
                }
            }
        }
    }

    public boolean isMarked() {
        return cloudDirty;
    }

    public boolean isSuspended() {
        // Returns loaded.
        return loaded;
    }

    public ArrayList cardsFrom(int limit) {
        // Fills and sorts the bucket when empty.
        return sortedCards(limit, false);
    }

    public void setLevel2(int level) {
        // Stored in cardCount2 and marks the row dirty.
        cardCount2 = level;
        dirty2 = true;
    }

    public int cardCount() {
        // Size of the browse list in browse mode when one exists, else of the study queue.
        return dueOnly
        && getBrowseCards()
        .size() != 0
        ? getBrowseCards()
        .size()
        : getActiveCards()
        .size();
    }

    private static class CardOrderComparator implements Comparator {
        /**
         * Orders decks by where their key (getLabel2) sits among the pending product entries.
         * Decks not found, or with no key, compare as equal.
         */
        public int compareFieldOrder(Deck deck1, Deck deck2) {
            if (settings.getPendingList() == null) {
                return 0;
            }
            if (deck1.getLabel2() == null || deck2.getLabel2() == null) {
                return 0;
            }
            int index1 = -1;
            Iterator iterator1 = settings.getPendingList().iterator();
            while (iterator1.hasNext()) {
                ProductInfo info = (ProductInfo) iterator1.next();
                if (info.sku.equals(deck1.getLabel2())) {
                    index1 = settings.getPendingList().indexOf(info);
                    break;
                }
            }
            int index2 = -1;
            Iterator iterator2 = settings.getPendingList().iterator();
            while (iterator2.hasNext()) {
                ProductInfo info = (ProductInfo) iterator2.next();
                if (info.sku.equals(deck2.getLabel2())) {
                    index2 = settings.getPendingList().indexOf(info);
                    break;
                }
            }
            // Decks with time limit 99 are placed after the listed ones
            if (settings.altGoalMode) {
                if (deck1.getTimeLimit() == 99) {
                    index1 = 1000;
                }
                if (deck2.getTimeLimit() == 99) {
                    index2 = 1000;
                }
            }
            if (index1 != -1 && index2 != -1) {
                return index1 < index2
                ? -1
                : index1 > index2
                ? 1
                : 0;
            }
            return 0;
        }

        @Override
        public int compare(Object thiz, Object that) {
            return compareFieldOrder((Deck) thiz, (Deck) that);
        }
    }

    public boolean hasLayout;
    private boolean clickCount;
    public boolean isClickCount() { return clickCount; }

}
