package deck;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import com.elrarix.flashcards.features.wordlist.WordListStore.WordListSession;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import app.model.AesCipher;
import app.model.CardSlots;
import app.model.ItemList;
import app.settings.AppHelper;
import app.settings.AppSettings;

public class Deck {

    /* ---- CardBucket ---- */

    private class CardBucket {
        private ArrayList cards;

        CardBucket(ArrayList cards) {
            this.cards = cards;
        }

        public ArrayList getCards() {
            return cards;
        }
    }

    /* ---- DeckComparator ---- */

    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck left, Deck right) {
            // Ascending by getPosition3; equal positions compare as 0, so their relative order
            // comes from the sort used.
            if (left.getPosition3() < right.getPosition3()) {
                return -1;
            }
            if (left.getPosition3() > right.getPosition3()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDecks((Deck) o1, (Deck) o2);
        }
    }

    private static SQLiteStatement insertDeckStatement;
    private static SQLiteStatement updateDeckStatement;
    private static SQLiteStatement updateOrderStatement;
    private static SQLiteStatement updateBlobStatement;
    private static SQLiteStatement deleteDeckStatement;
    private static SQLiteStatement selectDeckStatement;
    private static final AppHelper log = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();
    private ArrayList addedLater;
    private int reviewCount;
    private int learnCount;
    private ArrayList addedCards;
    private int newCount;
    private ArrayList filterList;
    private int dueCount;
    private ArrayList activeCards;
    private int correctCount;
    private ArrayList activeItems;
    private int wrongCount;
    private ArrayList browseCategories;
    private int studiedToday;
    private int keyCode;
    private ArrayList browseCategoryDeckList;
    private boolean needsRefresh;
    private ArrayList learnDecks;
    public int cardCount;
    public int cardTotal;
    private boolean dirty;
    private boolean exportable;
    public double averageEase;
    private boolean buried;
    private ArrayList cardsCache;
    private int sortValue;
    private boolean frozen;
    private Deck parentDeck;
    private int sortKey;
    private boolean isEditing;
    public int bestScore;
    private int altIndex;
    private boolean dueOnly;
    public boolean selected;
    private int minDue;
    private boolean cloudDirty;
    public boolean isOpen;
    private int endTime;
    public boolean isRootDeck;
    private int categoryTotal;
    private WordListSession listSession;
    private boolean cardOrderPending;
    private int cardTotalSaved;
    public ArrayList sharedCards;
    private boolean collapsed;
    private double decay;
    private double averageInterval;
    private double easeFactor;
    private boolean statsDirty;
    private ArrayList cardList;
    private long lastStatsTime;
    public boolean fresh;
    boolean compact;
    int depth;
    private ArrayList subDecks;
    private boolean pendingDelete;
    private boolean pendingArchive;
    private boolean pendingLock;
    private boolean categoriesDirty;
    private int firstCardIndex;
    private int lastCardIndex;
    private int cloudVersion;
    private int cardOrderSeed;
    private double rating;
    private double avgInterval;
    private int betaCount;
    private double minEase;
    private boolean loadedFromCloud;
    private int overdueCount;
    private int lrnCount;
    private int headIndex;
    private int cardsLeft;
    private String cardFilter;
    private int lastSeen;
    private boolean showHidden;
    private int counter;
    private ArrayList reviewCards;
    private int answers;
    private ArrayList learnCards;
    private boolean isSample;
    private ArrayList newCards;
    private ArrayList dueCards;
    private int dueOffset;
    private ArrayList allCards;
    private boolean[] enabledFlags = new boolean[4];
    private boolean[] selectedFlags = new boolean[4];
    private int[] counters = new int[6];
    private byte[][] blobs = new byte[4][];
    /**
     * One cached card list per sort type, indexed 0 to 4 by sortedCards.
     */
    private CardBucket[] slots = new CardBucket[5];
    private ItemList[] cardHandles = new ItemList[4];
    private boolean[] categoryFlags = new boolean[4];
    private ItemList[] cardOrderForDisplay = new ItemList[4];
    private float[] colorComponents = new float[6];
    private int[] blobCounts = new int[6];
    private int deckId;
    private int parentId;
    private int position;
    private CardSlots scheduler;
    private byte[] cardOrderBlob;
    private byte[] cardShowBlob;
    private byte[] browseCardBlob;
    private byte[] answerBytes;
    private byte[] blobCardOrderByName;
    private DeckContext deckContext;
    private ArrayList childDecks;
    private ArrayList altChildren;
    private boolean changed;
    private boolean loaded;
    private boolean isSorted;
    private String name;
    private String description;
    private int deckType;
    private String deckColor;
    private boolean hidden;
    private String tags;
    private int studyMode;
    private int dailyLimit;
    private int dueLimit;
    private int dayLimit;
    private String label;
    private String displayName;
    private String frontText;
    private String sourceName;
    private String extraText;
    private String encryptedId;
    private int deckType2;
    public TemplateSet cardCounts;
    private int batchNew;
    private int batchLearn;
    private int batchRev;
    private int batchLimit;
    private boolean autoPlay;
    private int colorIndex;
    private boolean locked;
    private boolean deleted;
    private boolean archived;
    private int deckNumber;
    private int clientId;
    private boolean shared;
    private ArrayList extraNames;
    private ArrayList pictureItems;
    private ArrayList cardNames;
    private String comment;
    private DeckOptions options;
    private double createdTime;
    private boolean primaryEnabled;
    private boolean secondaryEnabled;
    private int tocflNumber;
    private boolean isTocfl;
    private boolean tocflLoaded;

    /**
     * No database row is inserted; the id stays -1.
     */
    public Deck() {
        deckId = -1;
    }

    public Deck(int deckId, int parentId, int position, int formatVersion, String record, String summary, String config,
            String answersText, byte[] cardOrderBlob, byte[] cardShowBlob, byte[] browseCardBlob, byte[] firstBlob,
            byte[] secondBlob, byte[] thirdBlob, byte[] fourthBlob, byte[] answerBytes, byte[] blobCardOrderByName,
            byte[] recordBytes, byte[] schedulerBytes) {
        this.deckId = deckId;
        this.parentId = parentId;
        this.position = position;
        // Only format version 1 is parsed; any other version leaves the deck with just its id,
        // parent and position.
        if (formatVersion == 1) {
            parseFields(record, summary, config, answersText);
            parseRecord(recordBytes);
            int type = this.deckType;
            // Deck types 3, 4 and 7 never get a scheduler, here and in the value constructor.
            if (type != 4 && type != 3 && type != 7) {
                (scheduler = new CardSlots(schedulerBytes)).deck = this;
            }
            this.cardOrderBlob = cardOrderBlob;
            this.cardShowBlob = cardShowBlob;
            this.browseCardBlob = browseCardBlob;
            byte[][] blobs = this.blobs;
            blobs[0] = firstBlob;
            blobs[1] = secondBlob;
            blobs[2] = thirdBlob;
            blobs[3] = fourthBlob;
            this.answerBytes = answerBytes;
            this.blobCardOrderByName = blobCardOrderByName;
            deckContext = new DeckContext(this);
            int currentType = this.deckType;
            if (currentType == 4 || currentType == 3) {
                childDecks = new ArrayList<>();
            }
            if (this.deckType == 3 && hidden) {
                altChildren = new ArrayList<>();
            }
            // Cleared last so that the parsing above does not leave the deck marked as changed.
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
            String displayName, String frontText, String sourceName, String extraText, int deckType2,
            String cardCountsText, int batchNew, int batchLearn, int batchRev, int batchLimit, boolean autoPlay,
            boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, String extraInfo,
            int colorIndex, boolean locked, boolean deleted, boolean archived, int deckNumber, int clientId,
            String extraNamesText, String pictureItemsText, String cardNamesText, String comment, DeckOptions options,
            CardSlots scheduler, int insertId) {
        this.parentId = parentId;
        this.position = position;
        // Empty strings are not stored, so these fields stay null rather than "".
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
        if (sourceName != null && sourceName.length() != 0) {
            this.sourceName = sourceName;
        }
        if (extraText != null && extraText.length() != 0) {
            this.extraText = extraText;
        }
        AppSettings settings = Deck.settings;
        // Type 0 encrypts the deck number; type 2 encrypts the first 8 characters of a new UUID.
        // Other types get no encrypted id.
        if (settings.encryptionEnabled) {
            int type = this.deckType;
            if (type == 0) {
                encryptedId = AesCipher.encrypt(String.format(Locale.US, "%d", Integer.valueOf(deckNumber)),
                        settings.getCipherKey(), false);
            } else if (type == 2) {
                encryptedId = AesCipher.encrypt(log.newUuid().substring(0, 8), settings.getCipherKey(), false);
            }
        }
        this.deckType2 = deckType2;
        TemplateSet templateSet = cardCounts = new TemplateSet(false);
        if (cardCountsText != null) {
            templateSet.load(cardCountsText);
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
            extraNames = splitList(extraNamesText);
        }
        if (pictureItemsText != null && pictureItemsText.length() != 0) {
            pictureItems = splitList(pictureItemsText);
        }
        if (cardNamesText != null && cardNamesText.length() != 0) {
            cardNames = splitList(cardNamesText);
        }
        if (comment != null && comment.length() != 0) {
            this.comment = comment;
        }
        // Type 4 decks have no options; the others use the given options or a copy of the global
        // defaults.
        if (this.deckType != 4) {
            if (options != null) {
                this.options = options;
            } else {
                this.options = new DeckOptions(settings.getGlobalOptions().getDefaultOptions());
            }
            this.options.setDeck(this);
        }
        int schedulerType = this.deckType;
        if (schedulerType != 4 && schedulerType != 3 && schedulerType != 7) {
            if (scheduler != null) {
                this.scheduler = scheduler;
            } else {
                this.scheduler = new CardSlots(null, null, null, null);
            }
            this.scheduler.deck = this;
        }
        deckContext = new DeckContext(this);
        int childType = this.deckType;
        if (childType == 4 || childType == 3) {
            childDecks = new ArrayList<>();
        }
        if (this.deckType == 3 && this.hidden) {
            this.altChildren = new ArrayList<>();
        }
        if (this.deckType != 7) {
            createdTime = log.currentTime();
        }
        primaryEnabled = settings.getGlobalOptions().isPrimaryEnabled() && !this.locked;
        secondaryEnabled = settings.secondaryAllowed && settings.getGlobalOptions().isSecondaryEnabled() && !this.locked;
        changed = false;
        loaded = false;
        isSorted = false;
        cardCounts.setChanged(false);
        DeckOptions deckOptions = this.options;
        if (deckOptions != null) {
            deckOptions.setChanged(false);
        }
        String source = this.sourceName;
        // A source named "tocfl" turns the secondary side on even when the deck is locked or the
        // global setting is off.
        if (source != null && source.equals("tocfl")) {
            tocflNumber = deckNumber;
            isTocfl = true;
            tocflLoaded = true;
            secondaryEnabled = true;
        }
        // The record is serialized after every field above is set and after the changed flags are
        // cleared, so the stored row matches this state.
        byte[] recordBytes = toBytes(false);
        CardSlots deckScheduler = this.scheduler;
        byte[] schedulerBytes = deckScheduler != null ? deckScheduler.toBytes() : new byte[0];
        // The statement is compiled once and shared by every deck through this static field.
        if (insertDeckStatement == null) {
            try {
                insertDeckStatement = settings.getDatabase()
                        .compileStatement("insert into Deck values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            } catch (SQLException ex) {
                log.crashWithMessage("Failed to prepare statement (deck initWithValues) with message: " + ex.getLocalizedMessage());
            }
        }
        byte[] emptyBlob = new byte[0];
        // An id of 0 means none was given, so NULL is bound in its place.
        if (insertId != 0) {
            insertDeckStatement.bindLong(1, insertId);
        } else {
            insertDeckStatement.bindNull(1);
        }
        insertDeckStatement.bindLong(2, this.parentId);
        insertDeckStatement.bindLong(3, this.position);
        // Format version 1, the only version the row constructor parses.
        insertDeckStatement.bindLong(4, 1L);
        insertDeckStatement.bindString(5, toRecord());
        insertDeckStatement.bindString(6, toSummary());
        insertDeckStatement.bindString(7, getConfigJson());
        insertDeckStatement.bindString(8, buildAnswersString());
        // Columns 9 to 22 start empty; only the record and scheduler bytes are stored at creation.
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
            // The row id returned by the insert becomes the deck id, narrowed to int.
            deckId = (int) insertDeckStatement.executeInsert();
        } catch (SQLException ex) {
            log.crashWithMessage("Failed to execute query (deck initWithValues) with message: " + ex.getLocalizedMessage());
        }
        // Bindings are cleared so the next deck built with this shared statement starts from none.
        insertDeckStatement.clearBindings();
    }

    private ArrayList sortedCards(int type, boolean withPin) {
        if (isRootDeck) {
            log.crashWithMessage("sortedCardArray called on tocfl deck");
        }
        CardBucket[] buckets = slots;
        // Buckets are created on first use; type must be 0 to 4, the length of slots.
        if (buckets[type] == null) {
            buckets[type] = new CardBucket(new ArrayList<>());
        }
        // A pinned request returns the bucket as it is, possibly empty, without filling or sorting
        // it.
        if (withPin) {
            return slots[type].getCards();
        }
        // Filled only when empty, so later calls return the cached, already sorted list.
        if (slots[type].getCards().size() == 0) {
            // A combo deck with one child takes that child's list as it stands, without setting a
            // sort index or sorting again.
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
        int type = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // All four handle lists must already exist; cardArrayForType creates them together.
            count += cardHandles[i].getItems().size();
        }
        // Four extra ids cover the four 0xFF terminators. For example, lists of 2, 0, 1 and 0
        // categories give (3 + 4) * 4 = 28 bytes.
        int length = (count + 4) * 4;
        byte[] blob = new byte[length];
        int offset = 0;
        for (; type < 4; type++) {
            for (Category category : (ArrayList<Category>) cardHandles[type].getItems()) {
                // An id of 258 is written as 02 01 00 00. An id of -1 would read back as a
                // terminator.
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
        if (offset != length) {
            log.showAlert(null, "Size problem in newBlobFromCatToExclude", 1, null);
        }
        return blob;
    }

    private byte[] newBlobFromShowCounters(int cardTypeIndex) {

        if (deckType == 3) {
            log.crashWithMessage("Why in newBlobFromShowCounters for combo deck?");
        }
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

        // An empty blob stands for all levels at zero, and also for open decks above.
        if (!hasNonZero)
            return new byte[0];

        // One byte per visible card, in visible-card order.
        int count = getVisibleCards().size();
        byte[] result = new byte[count];
        int index = 0;

        Iterator levelIterator = getVisibleCards().iterator();

        while (levelIterator.hasNext()) {
            Card card = (Card) levelIterator.next();
            int level = card.getFieldLevel(cardTypeIndex);

            // Negative levels are stored in the upper half of the byte range.
            if (level < 0) {
                // For example, a level of -3 is stored as 13.
                level += 16;
            }

            result[index] = (byte) level;
            index++;
        }

        return result;
    }

    private byte[] intListToBlob(ArrayList items)
    {
        // A null list and an empty list both give an empty blob.
        if (items == null)
            return new byte[0];

        byte[] result = new byte[items.size()];
        int index = 0;

        Iterator iterator = items.iterator();

        while (iterator.hasNext())
        {
            int value = ((Integer) iterator.next()).intValue();
            // Only the low 8 bits are kept; for example, 300 is stored as 44.
            result[index] = (byte) value;
            index++;
        }

        return result;
    }

    // Card indexes are 2-byte little-endian values, or 4 bytes when the deck holds more than 65000 cards.
    private ArrayList cardsFromOrderBlob(byte[] blob, boolean allowPadding)
    {
        // The result is unused; the call is made before allCards is read.
        getVisibleCards();
        ArrayList result = new ArrayList();

        if (blob == null)
            return result;

        int itemCount = allCards.size();

        // The width depends only on the total card count, so the blob must be read with the same
        // count it was written with. For example, 70000 cards use 4 bytes each.
        boolean wideIds = itemCount > 65000;
        boolean validLength;
        // Without padding the length must match exactly, for example 2 * 300 = 600 bytes for 300
        // cards; anything else returns an empty list.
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

        // With padding, a shorter blob is accepted and a trailing partial entry is dropped by the
        // integer division.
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
                // A top byte of 0x80 or more makes the id negative, so the range check below drops
                // it.
                cardId = (blob[offset] & 0xFF) + ((blob[offset + 1] & 0xFF) << 8)
                        + ((blob[offset + 2] & 0xFF) << 16) + ((blob[offset + 3] & 0xFF) << 24);
            }

            // Ids out of range are skipped. Duplicates are kept, so a strict-length result can
            // hold the same card twice.
            if (cardId >= 0 && cardId < itemCount)
            {
                Card card = (Card) allCards.get(cardId);
                result.add(card);
            }
        }

        // In strict mode one skipped id empties the whole result.
        if (!allowPadding)
        {
            if (result.size() != allCards.size())
                result.clear();
        }

        return result;
    }

    private String cloudSubDeckInfoForSubDeck() {
        // Only sub-decks (type 7) are expected here.
        if (deckType != 7) {
            log.crashWithMessage("cloudSubDeckInfoForSubDeck called from non-subDeck.");
        }

        // The fields are joined with tabs, so tabs and newlines in the options are escaped to keep
        // the field count at six.
        String options = (this.options == null) ? "" : this.options.toConfigString(true);
        options = options.replace("\t", "\\t").replace("\n", "\\n");
        byte[] recordBytes = this.toBytes(true);

        String deckInfo = String.format(Locale.US, "%s\t%d\t%s\t%s\t%s\t%s", name, Integer.valueOf(deckType2),
                this.cardCounts.serialize(true), options,
                log.toBase64(this.remapIdsForward(this.blobCardOrderByName)), log.toBase64(recordBytes));

        return deckInfo;
    }

    private ArrayList cardsForType(int cardTypeIndex) {
        return cardArrayForType(cardTypeIndex);
    }

    // When sub-decks are tracked, each card gets one more byte holding the index of its sub-deck.
    private byte[] newCardOrderBlobFromCardArrays(ArrayList cardsArray, ArrayList childArray) {

        ArrayList holder;
        // options must be non-null here, so deck type 4, which gets no options in the value
        // constructor, cannot use this method.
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
        // Each card needs a matching sub-deck entry; a missing or unequal child array gives an
        // empty blob rather than a partial one.
        if (holder != null && (childArray == null || cardsArray.size() != childArray.size())) {
            return new byte[0];
        }

        // Combo decks renumber due offsets to each card's index among the visible cards, and those
        // offsets are what get written, not card positions.
        if (deckType == 3) {

            int localOffset = 0;

            for (Object obj : getVisibleCards()) {
                Card card = (Card) obj;
                card.setDueOffset(localOffset);
                localOffset++;
            }
        }

        boolean wideIds = allCards.size() > 65000;

        // Indexes come first, then one sub-deck byte per card. For example, 10 cards under 65000
        // with sub-decks take 10 * (2 + 1) = 30 bytes: 20 bytes of indexes, then 10 sub-deck
        // bytes.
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

        // Every holder deck's bestScore is overwritten with its index in holder. A child outside
        // holder keeps an older value, and an index above 255 wraps when cast to a byte.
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

    private ArrayList cardArrayForType(int cardTypeIndex) {
        ItemList[] handles = cardHandles;
        // All four lists are created together and filled once by initCardHandles; cardTypeIndex
        // must be 0 to 3.
        if (handles[0] == null) {
            handles[0] = new ItemList();
            cardHandles[1] = new ItemList();
            cardHandles[2] = new ItemList();
            cardHandles[3] = new ItemList();
            initCardHandles();
        }

        return cardHandles[cardTypeIndex].getItems();
    }

    // Returns an empty blob when the cards are still in their natural order.
    private byte[] newCardShowBlobFromArray(ArrayList cardsArray) {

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

        boolean wideIds = allCards.size() > 65000;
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

            // Natural order means the value equals the index for every card. For example,
            // positions 0,1,2 give an empty blob, while 1,0,2 give 6 bytes. This local flag is
            // separate from the changed field.
            if (!changed && value != i) {
                changed = true;
            }
            i++;
        }

        if (!changed) {
            return new byte[0];
        }

        return blob;
    }

    public static ArrayList filterCardList(ArrayList cards, boolean first, boolean second, boolean third)
    {
        // Shorthand for flattenForReview with 0 and true as the last two arguments.
        return flattenForReview(cards, first, second, third, 0, true);
    }

    private ArrayList getOrCreateCards() {
        // Created on first use, so callers never get null.
        if (subDecks == null) {
            subDecks = new ArrayList<>();
        }
        return subDecks;
    }

    private ArrayList cardArrayForDisplay(int displayTypeIndex) {
        ItemList[] lists = cardOrderForDisplay;
        // All four display lists are created together and filled once by Category.loadCategories;
        // the index must be 0 to 3.
        if (lists[0] == null) {
            lists[0] = new ItemList();
            cardOrderForDisplay[1] = new ItemList();
            cardOrderForDisplay[2] = new ItemList();
            cardOrderForDisplay[3] = new ItemList();
            Category.loadCategories(this, cardOrderForDisplay);
        }

        return cardOrderForDisplay[displayTypeIndex].getItems();
    }

}
