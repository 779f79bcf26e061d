package deck;

import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Iterator;
import app.model.CardSlots;
import app.model.ItemList;

public class Deck {

    /**
     * These statements are shared by every Deck and are released only through closeStatements.
     */
    private static SQLiteStatement insertDeckStatement;
    private static SQLiteStatement blobUpdateStatement;
    private static SQLiteStatement cachedStatement;
    private static SQLiteStatement cachedStatement4;
    private static SQLiteStatement cachedStatement5;
    private static SQLiteStatement cachedStatement6;

	private static final AppHelper helper = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getSettings();

	private ArrayList cardList;
    private int orderMode;
    private boolean buried;
    private boolean cardsLoaded;
    private boolean showTimer;
    private int batchNew;
    private Deck parentDeck;
    private int batchLearn;
	private boolean dirty;
	public int position;
    private int maxPerOrdinal;
	private int maxPerType;
    public boolean isOpen; // marks decks whose source key starts with "tocfl"
    private int rolloverOffset;
	public boolean isRootDeck;
    private int targetBucket;
    private boolean reverseDirection;
    private int lastSeen;
    private boolean exportable;
    private double retention;
    private double forgetting;
    private double decay;
    private long lastModified;
	boolean compact;
	int requeueDepth;
    private boolean deleted;
    private boolean locked;
    private boolean locked2;
    private int categoryCount;
    private double easeFactor;
    private int rollCount;
	private int cardTotal;
	private int currentIndex;
    private int deckId;
    private int parentId;
    private boolean suspended;
    private int dailyLimit;
	private ArrayList cardList2;
	private boolean[] enabledFlags = new boolean[4];
	private boolean[] enabledFlags2 = new boolean[4];
    private int[] counters = new int[6];
	private CardBucket[] slots = new CardBucket[5];
    private ItemList[] cardHandles = new ItemList[4];
    private ItemList[] cardOrderForDisplay = new ItemList[4];
    private int sortOrder;
    private CardSlots scheduler;
    private byte[] cardOrderBlob;
    private String name;
    private int deckType;
    private String prefix;
	private boolean dueOnly;
    private String description;
    private int colorIndex;
    private String backColor;
    private int progress;
    private int browseLimit;
	private int levelLimit;
	private int cardCount;
	private int sortValue;
	private boolean frozen;
	private int hiddenCount;
	private boolean markForReorder;
    private boolean cardOrderPending;
    private boolean clientIdPending;
	private int tone;
	private int bestScore;
	private boolean limited;
	private DeckOptions options;
    private double rating;
	private boolean buryNew;
	private boolean syncEnabled;
	private int clientId;
	private boolean cardOrderDirty;
	private boolean settingsDirty;

	// The blob holds 4-byte card ids per group; -1 starts the next group
	private void resolveCardOrder() {
		byte[] cardOrderBlob = this.cardOrderBlob;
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
					// Type 7 decks resolve ids against their parent's cards.
					if (deckType == 7) {
						source = parentDeck;
					} else {
						source = this;
					}
					// Type 3 decks search their source decks in order, and the first match wins.
					// An id found nowhere is skipped.
					if (source.getType() == 3) {
						Iterator i2 = source.getSourceDecks().iterator();
						while (i2.hasNext()) {
							Category card = ((Deck) i2.next()).findCategory(id, group);
							if (card != null) {
								cardHandles[group].getItems().add(card);
								continue entries;
							}
						}
					} else {
						Category card = source.findCategory(id, group);
						if (card != null) {
							cardHandles[group].getItems().add(card);
						}
					}
				}
			}
		}
	}

	private void addSubLayoutDeck(Deck c, boolean refresh) {
		// The parent is set first so the deck is linked before rebuild reads the list.
		c.setParentDeck(this);
		getSubLayoutDecks().add(c);
		if (refresh) {
			rebuild();
		}
	}

	/**
	 * Card filter. Each "fill" step applies only while its option is set, so a default option
	 * passes every card. With fillDue set, the result is true only when the cardCount rule also
	 * holds, and false otherwise.
	 */
	private boolean matchesCard(Card c, int priority, int defaultPriority, boolean fillDue, Deck c2) {
		
		// Root decks keep only locked cards and load card data on demand before any getter below
		// reads it.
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
		fill = fill && (browseLimit == 0 || getOptions().isDismissible() || c.getStatusAt(priority) <= browseLimit - 1);
		fill = fill && (browseLimit == 0 || !getOptions().isDismissible() || c.getStatusAt(priority) > browseLimit - 1);			
		fill = fill && (options.getAlign() != 400 || c.getRepsAt(priority) == 0);
		fill = fill && (options.getAlign() != 401 || c.getRepsAt(priority) != 0);
		fill = fill && (options.getAlign() != 402 || options.isBold() || c.getRepsAt(priority) <= options.getFill()*24);
		fill = fill && (options.getAlign() != 402 || !options.isBold() || c.getRepsAt(priority) > options.getFill()*24);
		// Align values 1 to 399 compare reps against align*24. Align 3 keeps cards with at most 72
		// reps, or more than 72 when bold is set. Bold always flips the comparison, as dismissible
		// does for browseLimit.
		fill = fill && (options.getAlign() <= 0 || options.getAlign() >= 400 || options.isBold() || c.getRepsAt(priority) <= options.getAlign()*24);
		fill = fill && (options.getAlign() <= 0 || options.getAlign() >= 400 || !options.isBold() || c.getRepsAt(priority) > options.getAlign()*24);
		
		// For deckType 7, the shade, centered, maxCount and clipped options repeat the align and
		// browseLimit rules, read at options.getDepth() instead of priority.
		fill = fill && (deckType != 7 || options.getMaxCount() == 0 || options.isClipped() || c.getStatusAt(options.getDepth()) <= options.getMaxCount() - 1);
		fill = fill && (deckType != 7 || options.getMaxCount() == 0 || !options.isClipped() || c.getStatusAt(options.getDepth()) > options.getMaxCount() - 1);		
      	fill = fill && (deckType != 7 || options.getShade() != 400 || c.getRepsAt(options.getDepth()) == 0);
      	fill = fill && (deckType != 7 || options.getShade() != 401 || c.getRepsAt(options.getDepth()) != 0);
       	fill = fill && (deckType != 7 || options.getShade() != 402 || options.isCentered() || c.getRepsAt(options.getDepth()) <= options.getFill()*24);
       	fill = fill && (deckType != 7 || options.getShade() != 402 || !options.isCentered() || c.getRepsAt(options.getDepth()) > options.getFill()*24);			
       	fill = fill && (deckType != 7 || options.getShade() <= 0 || options.getShade() >= 400 || options.isCentered() || c.getRepsAt(options.getDepth()) <= options.getShade()*24);
      	fill = fill && (deckType != 7 || options.getShade() <= 0 || options.getShade() >= 400 || !options.isCentered() || c.getRepsAt(options.getDepth()) > options.getShade()*24);			
     	
		fill = fill && (sortValue != 1 || c.isSuspended());	
		fill = fill && (sortValue != 2 || !c.isSuspended());
		
		fill = fill && (options.getAnswerState() != 1 || !hasLearn);
		fill = fill && (options.getAnswerState() != 2 || hasLearn);
		// An answerState above 2 needs reviewFlag at least answerState - 1. State 4 needs a flag
		// of 3 or more, and pinned inverts this.
		fill = fill && (options.getAnswerState() <= 2 || getOptions().isPinned() || c.getReviewFlag(priority) >= options.getAnswerState() - 1);
		fill = fill && (options.getAnswerState() <= 2 || !getOptions().isPinned() || c.getReviewFlag(priority) < options.getAnswerState() - 1);

		// Frozen decks need any one of the first defaultPriority slots ready, others need all of
		// them. A defaultPriority of 0 passes either way.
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

		// cardCount 0 wants unflagged cards, 1 any card, 2 flagged cards. Other values never
		// return true here.
		if (fill && fillDue && (cardCount == 0 && !c.hasFlag(priority) || cardCount == 1 || cardCount == 2 && c.hasFlag(priority))) {
			return true;
		}
		return fillDue ? false : fill;		
	}

	// Packs the deck settings into a fixed 104-byte little-endian record
	private byte[] encodeSettings(boolean forExport) {
		byte[] bytes = new byte[104];
		int deckId = this.deckId;
		bytes[0] = (byte) deckId;
		bytes[1] = (byte) (deckId >> 8);
		bytes[2] = (byte) (deckId >> 16);
		bytes[3] = (byte) (deckId >> 24);
		int parentId = this.parentId;
		bytes[4] = (byte) parentId;
		bytes[5] = (byte) (parentId >> 8);
		bytes[6] = (byte) (parentId >> 16);
		bytes[7] = (byte) (parentId >> 24);
		bytes[8] = (byte) (suspended ? 1 : 0);
		bytes[9] = (byte) (limited ? 1 : 0);
		int dailyLimit = this.dailyLimit;
		bytes[10] = (byte) dailyLimit;
		bytes[11] = (byte) (dailyLimit >> 8);
		bytes[12] = 0;
		bytes[13] = 0;
		bytes[14] = 0;
		bytes[15] = 0;
		// Single-byte fields keep only the low 8 bits, so a browseLimit of 300 is stored as 44.
		// The same truncation applies to dailyLimit and the other 2-byte fields above 65535.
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
		int requeueDepth = this.requeueDepth;
		bytes[22] = (byte) requeueDepth;
		bytes[23] = (byte) (requeueDepth >> 8);
		bytes[24] = (byte) orderMode;
		int[] values = counters;
		bytes[25] = (byte) values[0];
		bytes[26] = (byte) values[1];
		bytes[27] = (byte) values[2];
		bytes[28] = (byte) values[3];
		bytes[29] = (byte) values[4];
		bytes[30] = (byte) values[5];
		bytes[31] = (byte) hiddenCount;
		bytes[32] = (byte) (buried ? 1 : 0);
		bytes[33] = (byte) (showTimer ? 1 : 0);
		bytes[34] = (byte) ((locked ? 1 : 0) + ((locked2 ? 1 : 0) << 1));
		bytes[35] = (byte) ((markForReorder ? 1 : 0) + ((buryNew ? 1 : 0) << 1) + ((cardOrderPending ? 1 : 0) << 2) + ((exportable ? 1 : 0) << 3)
				+ ((dueOnly ? 1 : 0) << 4) + ((compact ? 1 : 0) << 5) + ((clientIdPending ? 1 : 0) << 6) + ((deleted ? 1 : 0) << 7));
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
		// Unlike rating, ease, retention and decay, forgetting is stored as a plain int cast, so
		// any fraction is dropped.
		int forgettingValue = (int) forgetting;
		bytes[68] = (byte) forgettingValue;
		bytes[69] = (byte) (forgettingValue >> 8);
		bytes[70] = (byte) (forgettingValue >> 16);
		bytes[71] = (byte) (forgettingValue >> 24);
		int clientId = this.clientId;
		// Without a client id, the sync fields stay zero and byte 75 holds only the sync bit.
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
			// Export leaves out the cardOrderDirty and settingsDirty bits.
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
		bytes[84] = 0;
		bytes[85] = 0;
		bytes[86] = 0;
		bytes[87] = 0;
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
		// Sections are 1-based, while card arrays are 0-based.
		int myCurrentSection = card.getSection() - 1;
       	return getCardArray(myCurrentSection).contains(card);
	}

	// An id of 1000000 or more closes a range: it adds every id after the previous one up to (id - 1000000)
	public static byte[] expandIds(byte[] blob) {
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

	/**
	 * The fields are cleared after closing, so a second call does nothing and each statement is
	 * created again on next use.
	 */
	public static void closeStatements() {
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
		SQLiteClosable closable4 = cachedStatement5;
		if (closable4 != null) {
			closable4.close();
		}
		SQLiteClosable closable5 = cachedStatement6;
		if (closable5 != null) {
			closable5.close();
		}
		insertDeckStatement = null;
		blobUpdateStatement = null;
		cachedStatement = null;
		cachedStatement4 = null;
		cachedStatement5 = null;
		cachedStatement6 = null;
	}

	public static void loadDecks(ArrayList decks) {
		ArrayList subLayoutDecks = new ArrayList();
		// Ordering by ParentDeckID brings top-level rows, with parent 0, before any child. A child
		// is attached only if its parent is already in the list. Blob columns 16-20 are not read.
		Cursor cursor = settings.getDatabase().rawQuery("select * from Deck order by ParentDeckID, SortOrder", null);
		while (cursor.moveToNext()) {
			Deck c = new Deck(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
					cursor.getBlob(8), cursor.getBlob(9), cursor.getBlob(10), cursor.getBlob(11), cursor.getBlob(12),
					cursor.getBlob(13), cursor.getBlob(14), cursor.getBlob(15), cursor.getBlob(21), cursor.getBlob(22),
					cursor.getBlob(23));
			if (c.getParentId() == 0) {
				decks.add(c);
				continue;
			}
			// Type 7 decks wait until every deck and link is in place, because their parent may be
			// found only through the full tree.
			if (c.getType() == 7) {
				subLayoutDecks.add(c);
				continue;
			}
			Deck parent = findDeck(decks, c.getParentId(), false);
			if (parent != null) {
				parent.getChildDecks().add(c);
				continue;
			}
			// Parent is missing: move the deck to the top level
			c.setParentId(0);
			decks.add(c);
		}
		cursor.close();
		ArrayList allDecks = filterCardList(decks, false, false, true);
		for (Deck c : (ArrayList<Deck>) allDecks) {
			if (c.getLinkedRefs() != null && c.getLinkedRefs().length() != 0) {
				// The -1 limit keeps empty entries between commas. Composite decks collect links
				// separately and merge them only after all refs are resolved.
				for (String ref : c.getLinkedRefs().split(",", -1)) {
					Deck linked = findDeck(decks, helper.parseInt(ref), true);
					if (linked != null) {
						if (!c.isComposite()) {
							c.getChildDecks().add(linked);
						} else {
							c.getLinkedDecks().add(linked);
						}
					}
				}
			}
		}
		for (Deck c : (ArrayList<Deck>) allDecks) {
			if (c.isComposite()) {
				c.mergeLinkedDecks();
			}
		}
		for (Deck c : (ArrayList<Deck>) subLayoutDecks) {
			Deck parent = findDeck(decks, c.getParentId(), true);
			if (parent != null) {
				// Passing false skips a rebuild for every attached deck during loading.
				parent.addSubLayoutDeck(c, false);
				continue;
			}
			Log.v("ept", "Orphan sub-layout deck");
		}
		// Only top-level decks are checked here. An exact "tocfl" key also marks all its subdecks
		// as root decks.
		for (Deck c : (ArrayList<Deck>) decks) {
			if (c.getSourceKey() != null && c.getSourceKey().startsWith("tocfl")) {
				c.isOpen = true;
				if (c.getSourceKey().equals("tocfl")) {
					c.isRootDeck = true;
					Iterator i = c.getAllSubDecks().iterator();
					while (i.hasNext()) {
						((Deck) i.next()).isRootDeck = true;
					}
				}
			}
		}
	}
}
