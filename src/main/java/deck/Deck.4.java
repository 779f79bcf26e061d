package deck;

import com.elrarix.flashcards.features.wordlist.WordListStore;
import app.settings.AppSettings;
import core.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import app.model.CardSortEntry;
import model.SideFormat;
import model.StudyState;

public class Deck {
    private static final Util UTIL = Util.getInstance();
    private static final AppSettings SETTINGS = AppSettings.getInstance();
    private ArrayList studyCards;
    private int newCount;
    private int totalCount;
    private ArrayList categoryCards;
    private int learningCount;
    private ArrayList categoryIds;
    private int lapsedCount;
    private ArrayList pendingCards;
    private int masteredCount;
    private int dueCount;
    private ArrayList browseCards;
    private int reviewCount;
    private int sortMode;
    private ArrayList cardDecks;
    private boolean statsValid;
    private ArrayList browseDecks;
    public int studiedCount;
    public int correctCount;
    private boolean autoAdvance;
    private boolean cardsLoaded;
    public double studySeconds;
    private boolean autoSpeak;
    private ArrayList orderedCards;
    private int maxNewPerDay;
    private boolean cardsModified;
    private Deck parentDeck;
    private int maxReviewsPerDay;
    private int learnSteps;
    private boolean browseReshuffled;
    private int graduatingInterval;
    public boolean selected;
    private int easyInterval;
    public boolean wordListDeck;
    private int startingEase;
    private boolean buryRelated;
    private int syncVersion;
    private boolean showTimer;
    private double intervalModifier;
    private double hardFactor;
    private double easyBonus;
    private boolean synced;
    private long lastStudyTime;
    public boolean visible;
    boolean reverseEnabled;
    int colorIndex;
    private ArrayList linkedDecks;
    private boolean archived;
    private boolean autoPlayFront;
    private boolean autoPlayBack;
    private int lastIndex;
    private double targetRetention;
    private int pageIndex;
    private int scrollPosition;
    private String layoutText;
    private int cardCount;
    private int currentIndex;
    private boolean shuffle;
    private int sessionSize;
    private ArrayList cardList;
    private boolean[] frontSides = new boolean[4];
    private boolean[] backSides = new boolean[4];
    private int[] fieldOrder = new int[6];
    private byte[][] sideData = new byte[4][];
    private CardBucket[] buckets = new CardBucket[5];
    private SideFormat[] sideFormats = new SideFormat[4];
    private int version;
    private StudyState studyState;
    private byte[] cardData;
    private byte[] browseData;
    private byte[] studyData;
    private DeckSource source;
    private ArrayList componentDecks;
    private ArrayList extraItems;
    private boolean dirty;
    private boolean stateDirty;
    private boolean deleted;
    private String name;
    private String description;
    private int type;
    private String subtitle;
    private boolean combinedDeck;
    private String imageName;
    private int frontLanguage;
    private int backLanguage;
    private int frontVoice;
    private int backVoice;
    private String frontLabel;
    private String backLabel;
    private String hintLabel;
    private String extraLabel;
    private String comment;
    private String tags;
    private int layoutId;
    private CardLayout layout;
    private int frontSize;
    private int backSize;
    private int frontAlign;
    private int backAlign;
    private boolean wrapText;
    private int groupCategory;
    private boolean showHints;
    private boolean hideAnswer;
    private boolean flipped;
    private int dailyLimit;
    private int newLimit;
    private boolean browseMode;
    private ArrayList textLabels;
    private ArrayList pictureLabels;
    private ArrayList soundLabels;
    private String styleText;
    private DeckSettings settings;
    private double goalRatio;
    private boolean showProgress;
    private boolean autoSync;
    private int syncInterval;
    private boolean syncPictures;
    private boolean syncAudio;

    // Reads the little-endian binary header of the deck.
    private void readHeader(byte[] data) {
        // Reads a little-endian 32-bit value. Masking each byte with 0xff stops Java's signed
        // bytes from sign-extending. Example: bytes 10 27 00 00 (hex) give 0x2710 = 10000. The
        // data must be at least 72 bytes long, because offsets up to 71 are read unconditionally.
        cardCount = (data[0] & 0xff) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24);
        currentIndex = (data[4] & 0xff) + ((data[5] & 0xff) << 8) + ((data[6] & 0xff) << 16) + ((data[7] & 0xff) << 24);
        shuffle = data[8] == 1;
        browseMode = data[9] == 1;
        sessionSize = (data[10] & 0xff) + ((data[11] & 0xff) << 8);
        // These are read as signed bytes, so stored values above 127 come out negative.
        frontSize = data[16];
        backSize = data[17];
        frontAlign = data[18];
        backAlign = data[19];
        wrapText = data[20] == 1;
        // The low nibble holds the four front-side flags and the high nibble the four back-side
        // flags. The & 1 after each shift drops sign extension, so bit 7 still reads correctly.
        byte sideBits = data[21];
        boolean[] front = frontSides;
        front[0] = (sideBits & 1) == 1;
        front[1] = (sideBits >> 1 & 1) == 1;
        front[2] = (sideBits >> 2 & 1) == 1;
        front[3] = (sideBits >> 3 & 1) == 1;
        boolean[] back = backSides;
        back[0] = (sideBits >> 4 & 1) == 1;
        back[1] = (sideBits >> 5 & 1) == 1;
        back[2] = (sideBits >> 6 & 1) == 1;
        back[3] = (sideBits >> 7 & 1) == 1;
        sortMode = data[24];
        for (int index = 0; index < 6; index++) {
            fieldOrder[index] = data[index + 25];
        }
        groupCategory = data[31];
        autoAdvance = data[32] == 1;
        autoSpeak = data[33] == 1;
        byte displayBits = data[35];
        showHints = (displayBits & 1) != 0;
        showProgress = (displayBits & 2) != 0;
        hideAnswer = (displayBits & 4) != 0;
        flipped = (displayBits & 0x40) != 0;
        archived = (displayBits & 0x80) != 0;
        byte playBits = data[34];
        autoPlayFront = (playBits & 1) != 0;
        autoPlayBack = (2 & playBits) != 0;
        dailyLimit = (data[54] & 0xff) + ((data[55] & 0xff) << 8);
        int legacyNewLimit = data[53] & 0xff;
        Util util = UTIL;
        goalRatio = util.toDouble((data[56] & 0xff) + ((data[57] & 0xff) << 8) + ((data[58] & 0xff) << 16) + ((data[59] & 0xff) << 24));
        // A type 7 deck always ends with a zero goal ratio, whatever is stored. This relies on
        // type already being set, which readText does.
        if (type == 7) {
            goalRatio = 0.0;
        }
        targetRetention = util.toDouble((data[60] & 0xff) + ((data[61] & 0xff) << 8) + ((data[62] & 0xff) << 16) + ((data[63] & 0xff) << 24));
        // Byte 35 is shared. Bits 0, 1, 2, 6 and 7 are read above, bit 3 is showTimer, bit 4 is
        // combinedDeck and bit 5 is reverseEnabled.
        byte flagBits = data[35];
        combinedDeck = (flagBits & 0x10) != 0;
        maxNewPerDay = (data[36] & 0xff) + ((data[37] & 0xff) << 8) + ((data[38] & 0xff) << 16) + ((data[39] & 0xff) << 24);
        maxReviewsPerDay = (data[40] & 0xff) + ((data[41] & 0xff) << 8) + ((data[42] & 0xff) << 16) + ((data[43] & 0xff) << 24);
        learnSteps = (data[44] & 0xff) + ((data[45] & 0xff) << 8);
        graduatingInterval = (data[46] & 0xff) + ((data[47] & 0xff) << 8);
        easyInterval = (data[48] & 0xff) + ((data[49] & 0xff) << 8);
        startingEase = (data[50] & 0xff) + ((data[51] & 0xff) << 8);
        buryRelated = data[52] == 1;
        showTimer = (flagBits & 8) != 0;
        intervalModifier = util.toDouble((data[64] & 0xff) + ((data[65] & 0xff) << 8) + ((data[66] & 0xff) << 16) + ((data[67] & 0xff) << 24));
        hardFactor = (data[68] & 0xff) + ((data[69] & 0xff) << 8) + ((data[70] & 0xff) << 16) + ((data[71] & 0xff) << 24);
        reverseEnabled = (data[35] & 0x20) != 0;
        colorIndex = (data[22] & 0xff) + ((data[23] & 0xff) << 8);
        // Fields below only exist in the longer header format.
        if (data.length >= 104) {
            byte syncBits = data[75];
            autoSync = (syncBits & 1) != 0;
            syncPictures = (syncBits & 2) != 0;
            syncAudio = (syncBits & 4) != 0;
            syncInterval = (data[76] & 0xff) + ((data[77] & 0xff) << 8) + ((data[78] & 0xff) << 16) + ((data[79] & 0xff) << 24);
            syncVersion = (data[80] & 0xff) + ((data[81] & 0xff) << 8) + ((data[82] & 0xff) << 16) + ((data[83] & 0xff) << 24);
            // The 0xffL masks widen each byte to long before shifting. With int arithmetic a shift
            // of 32 or more wraps modulo 32, and bytes 92 to 95 would land in the wrong bits.
            lastStudyTime = (data[88] & 0xffL) + ((data[89] & 0xffL) << 8) + ((data[90] & 0xffL) << 16) + ((data[91] & 0xffL) << 24)
                    + ((data[92] & 0xffL) << 32) + ((data[93] & 0xffL) << 40) + ((data[94] & 0xffL) << 48)
                    + ((data[95] & 0xffL) << 56);
            // A zero four-byte limit falls back to the single byte at offset 53. If that byte is
            // also zero, newLimit stays 0.
            if ((newLimit = (data[96] & 0xff) + ((data[97] & 0xff) << 8) + ((data[98] & 0xff) << 16) + ((data[99] & 0xff) << 24)) == 0
                    && legacyNewLimit != 0) {
                newLimit = legacyNewLimit;
            }
            easyBonus = util.toDouble((data[100] & 0xff) + ((data[101] & 0xff) << 8) + ((data[102] & 0xff) << 16) + ((data[103] & 0xff) << 24));
        }
    }

    /**
     * Only type 4 decks are matched, and the first match wins. A null id finds nothing.
     */
    public static Deck findByLinkId(ArrayList decks, String linkId) {
        if (linkId == null) {
            return null;
        }
        for (Deck deck : (ArrayList<Deck>) decks) {
            if (deck.getType() == 4 && deck.getLinkId() != null && deck.getLinkId().equals(linkId)) {
                return deck;
            }
        }
        return null;
    }

    // Reads the tab-separated text fields of the deck.
    private void readText(String fieldsText, String layoutFieldsText, String settingsText, String statsText) {
        // Limit -1 keeps trailing empty fields. An empty or absent field leaves the current value
        // untouched rather than clearing it.
        String[] fields = fieldsText.split("\t", -1);
        if (fields.length > 0 && fields[0].length() != 0) {
            name = fields[0];
        }
        if (fields.length > 1 && fields[1].length() != 0) {
            description = fields[1];
        }
        if (fields.length > 2 && fields[2].length() != 0) {
            type = UTIL.parseInt(fields[2]);
        }
        if (fields.length > 3 && fields[3].length() != 0) {
            subtitle = fields[3];
        }
        if (fields.length > 4 && fields[4].length() != 0) {
            imageName = fields[4];
        }
        if (fields.length > 5 && fields[5].length() != 0) {
            frontLanguage = UTIL.parseInt(fields[5]);
        }
        if (fields.length > 6 && fields[6].length() != 0) {
            backLanguage = UTIL.parseInt(fields[6]);
        }
        if (fields.length > 7 && fields[7].length() != 0) {
            frontLabel = fields[7];
        }
        if (fields.length > 8 && fields[8].length() != 0) {
            backLabel = fields[8];
        }
        if (fields.length > 9 && fields[9].length() != 0) {
            hintLabel = fields[9];
        }
        if (fields.length > 10 && fields[10].length() != 0) {
            comment = fields[10];
        }
        if (fields.length > 11 && fields[11].length() != 0) {
            tags = fields[11];
        }
        if (fields.length > 12 && fields[12].length() != 0) {
            textLabels = splitLabels(fields[12]);
        }
        if (fields.length > 13 && fields[13].length() != 0) {
            pictureLabels = splitLabels(fields[13]);
        }
        if (fields.length > 14 && fields[14].length() != 0) {
            soundLabels = splitLabels(fields[14]);
        }
        if (fields.length > 15 && fields[15].length() != 0) {
            styleText = fields[15];
        }
        if (fields.length > 16 && fields[16].length() != 0) {
            extraLabel = fields[16];
        }
        if (fields.length > 17 && fields[17].length() != 0) {
            frontVoice = UTIL.parseInt(fields[17]);
        }
        if (fields.length > 18 && fields[18].length() != 0) {
            backVoice = UTIL.parseInt(fields[18]);
        }
        // Unlike the main fields, the layout values are reset first, so an empty layout field
        // clears them. Nulling layout makes getLayout parse the new text on its next call.
        String[] layoutFields = layoutFieldsText.split("\t", -1);
        layout = null;
        this.layoutId = 0;
        layoutText = null;
        if (layoutFields.length > 0 && layoutFields[0].length() != 0) {
            this.layoutId = UTIL.parseInt(layoutFields[0]);
        }
        if (layoutFields.length > 1 && layoutFields[1].length() != 0) {
            layoutText = layoutFields[1];
        }
        // This depends on the type parsed from field 2 above. Type 4 decks get no settings object
        // and no stats from this call.
        if (type != 4) {
            (settings = new DeckSettings(settingsText)).setDeck(this);
            readStats(statsText);
        }
    }

    /**
     * Only type 4 decks are matched, and the first match wins. A null key finds nothing.
     */
    public static Deck findByKey(ArrayList decks, String key) {
        if (key == null) {
            return null;
        }
        for (Deck deck : (ArrayList<Deck>) decks) {
            if (deck.getType() == 4 && deck.getKey().equals(key)) {
                return deck;
            }
        }
        return null;
    }

    private void splitEntries(ArrayList cards, ArrayList decks, ArrayList entries) {
        // Both lists are cleared and refilled in step, so cards.get(i) pairs with decks.get(i).
        cards.clear();
        decks.clear();
        for (CardSortEntry entry : (ArrayList<CardSortEntry>) entries) {
            cards.add(entry.first);
            decks.add(entry.second);
        }
    }

    private ArrayList getBrowseCards() {
        return loadBrowseCards();
    }

    private ArrayList loadBrowseCards() {
        // The list is decoded once. An empty result stays cached, because only null triggers
        // decoding. browseDecks is replaced together with browseCards so the two stay
        // index-aligned.
        if (browseCards == null) {
            browseCards = new ArrayList<>();
            ArrayList decks = browseDecks = new ArrayList<>();
            decodeCardList(browseData, browseCards, decks);
        }
        return browseCards;
    }

    public static void sortDecks(ArrayList decks) {
        Collections.sort(decks, new DeckComparator());
        linkDecks(decks);
    }

    private ArrayList splitLabels(String text) {
        // An empty string yields null, not a one-element list, and getTextLabel treats the two
        // differently. Limit -1 keeps empty labels, so "a||" gives three entries.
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

    public CardLayout getLayout() {
        if (layout == null) {
            layout = new CardLayout(false);
            String layoutText = this.layoutText;
            if (layoutText != null && layoutText.length() != 0) {
                layout.parse(this.layoutText);
            }
            // The changed flag is reset so that the initial parse does not count as an edit.
            layout.setChanged(false);
        }
        return layout;
    }

    public void setDescription(String value) {
        String description = this.description;
        // Null and empty count as equal. An empty value is stored as null, and dirty is set only
        // on a real change.
        if ((description == null ? "" : description).equals(value != null ? value : "")) {
            return;
        }
        this.description = value == null || value.length() == 0 ? null : value;
        dirty = true;
    }

    public Card getCurrentCard() {
        int currentIndex = this.currentIndex;
        if (currentIndex >= 0 && currentIndex < getOrderedCards().size()) {
            // In browse mode with a non-empty browse list, currentIndex refers to that list
            // instead of the ordered one.
            if (browseMode && getBrowseCards().size() != 0) {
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
        if (categoryCards == null) {
            categoryCards = new ArrayList<>();
            categoryIds = new ArrayList<>();
        }
        // The result is cached while it is non-empty. An empty list is rebuilt on every call.
        if (categoryCards.size() == 0) {
            if (groupCategory == 0) {
                UTIL.logWarning("Why listGroupByCategory 0 for category sort.");
            }
            // groupCategory is one-based, with 0 meaning no grouping, so field 0 is stored as 1.
            int categoryField = groupCategory - 1;
            ArrayList group = new ArrayList<>();
            Deck categorySource;
            // Type 3 takes its category list from its first component deck. With no components,
            // only the uncategorized pass below runs.
            if (type == 3 && componentDecks.size() == 0) {
                categorySource = null;
            } else if (type == 3) {
                categorySource = (Deck) componentDecks.get(0);
            } else {
                categorySource = this;
            }
            if (categorySource != null) {
                for (Category category : (ArrayList<Category>) categorySource.getCategories(categoryField)) {
                    // The group list is reused, so it is cleared for every category. A card in
                    // several categories is added once per category.
                    group.clear();
                    for (Card card : (ArrayList<Card>) getCards()) {
                        if (card.inCategory(categoryField, category)) {
                            group.add(card);
                        }
                    }
                    // sortMode 0 keeps the getCards order. Any other value passes sortMode - 1 to
                    // Card.prepareSort.
                    int order = sortMode;
                    if (order != 0) {
                        order--;
                        Card.prepareSort(this, order);
                        Card.sortList(group);
                    }
                    for (Card card : (ArrayList<Card>) group) {
                        categoryCards.add(card);
                        // categoryIds stays parallel to categoryCards. Id 0 marks the
                        // uncategorized tail added below.
                        categoryIds.add(Integer.valueOf(category.getId()));
                    }
                }
            }
            group.clear();
            for (Card card : (ArrayList<Card>) getCards()) {
                if (!card.hasCategory(categoryField)) {
                    group.add(card);
                }
            }
            int order = sortMode;
            if (order != 0) {
                order--;
                Card.prepareSort(this, order);
                Card.sortList(group);
            }
            for (Card card : (ArrayList<Card>) group) {
                categoryCards.add(card);
                categoryIds.add(Integer.valueOf(0));
            }
        }
        return categoryCards;
    }

    public void setStudyState(StudyState studyState) {
        this.studyState = studyState;
        studyState.deck = this;
        dirty = true;
    }

    public ArrayList getCardDecks() {
        return cardDecks;
    }

    public long getLastStudyTime() {
        return lastStudyTime;
    }

    public DeckSource getSource() {
        return source;
    }

    public ArrayList getCategoryIds() {
        ArrayList ids = categoryIds;
        // Builds the category lists when they are missing or empty, so the ids line up with
        // getCategorySortedCards.
        if (ids == null || ids.size() == 0) {
            getCategorySortedCards();
        }
        return categoryIds;
    }

    public void setFrontLabel(String value) {
        String frontLabel = this.frontLabel;
        if ((frontLabel == null ? "" : frontLabel).equals(value != null ? value : "")) {
            return;
        }
        this.frontLabel = value == null || value.length() == 0 ? null : value;
        dirty = true;
    }

    // Moves to the next or previous card while browsing, reshuffling at the end when needed.
    public void skipCard(boolean forward) {
        if (!browseMode) {
            UTIL.logWarning("Why call studyCardSkip in non-browse mode?");
        }
        // The card and its deck index are taken before currentIndex moves, so the timer reset at
        // the end applies to the card that was showing.
        Card card = (Card) getOrderedCards().get(currentIndex);
        int deckIndex = (currentIndex < cardDecks.size() ? (Deck) cardDecks.get(currentIndex) : this).getSettings().indexOfDeck(this);
        if (forward) {
            currentIndex++;
            // The end is measured on the browse list once it has cards, otherwise on the ordered
            // list.
            if (getBrowseCards().size() == 0 && currentIndex >= getOrderedCards().size() || getBrowseCards().size() != 0 && currentIndex >= getBrowseCards().size()) {
                currentIndex = 0;
                if (settings.getOrderMode() == 1) {
                    // On the first wrap, the ordered cards are copied into the browse list, so
                    // shuffling leaves the ordered list untouched. Decks are copied only for
                    // sub-deck or combined decks.
                    if (getBrowseCards().size() == 0) {
                        loadBrowseCards().addAll(getOrderedCards());
                        if (settings.usesSubDecks() || combinedDeck) {
                            browseDecks.addAll(cardDecks);
                        }
                    }
                    shuffleCards(getBrowseCards(), browseDecks);
                    browseReshuffled = true;
                }
            }
        } else if (--currentIndex == -1) {
            currentIndex = (getBrowseCards().size() == 0 ? getOrderedCards() : getBrowseCards()).size() - 1;
        }
        stateDirty = true;
        card.getDeck().getStudyState().getEntry(deckIndex).timer.setValue(0);
    }

    public String getLinkedDeckText() {
        ArrayList linkedDecks = this.linkedDecks;
        // Combined decks and decks without links give an empty string. Otherwise the result is one
        // line per linked deck, separated by newlines.
        if (linkedDecks != null && linkedDecks.size() != 0 && !combinedDeck) {
            ArrayList lines = new ArrayList<>();
            for (Deck deck : (ArrayList<Deck>) this.linkedDecks) {
                lines.add(deck.getLinkLine());
            }
            return UTIL.join(lines, "\n");
        }
        return "";
    }

    public ArrayList getStudyCards(boolean raw) {
        if (studyCards == null) {
            // Type 3 never decodes stored study data and starts with an empty list.
            if (type != 3) {
                studyCards = decodeCards(studyData, false);
            } else {
                studyCards = new ArrayList<>();
            }
        }
        // With raw set, the list is returned as stored, without the fill below.
        if (raw) {
            return studyCards;
        }
        // The fill writes into the cached list, so later raw calls also see the filled cards.
        if (studyCards.size() == 0) {
            if (type != 3) {
                if (wordListDeck) {
                    getWordListSession().fillCards(studyCards);
                } else {
                    studyCards.addAll(getAllCards());
                }
            } else {
                for (Deck deck : (ArrayList<Deck>) componentDecks) {
                    studyCards.addAll(deck.getCards());
                }
            }
        }
        return studyCards;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void markStateDirty() {
        stateDirty = true;
    }

    public Deck getCurrentCardDeck() {
        int currentIndex = this.currentIndex;
        if (currentIndex >= 0 && currentIndex < getOrderedCards().size()) {
            // Returns null unless the deck uses sub-decks or is combined.
            if (!settings.usesSubDecks() && !combinedDeck) {
                return null;
            }
            if (browseMode && getBrowseCards().size() != 0) {
                if (this.currentIndex < browseDecks.size()) {
                    return (Deck) browseDecks.get(this.currentIndex);
                }
                return null;
            }
            if (this.currentIndex < cardDecks.size()) {
                return (Deck) cardDecks.get(this.currentIndex);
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
        dirty = true;
    }

    public ArrayList getStudyQueue() {
        return buildStudyQueue();
    }

    public boolean isSynced() {
        return synced;
    }

    public int getDueCount() {
        return dueCount;
    }

    public void setReverseEnabled(boolean enabled) {
        if (reverseEnabled == enabled) {
            return;
        }
        reverseEnabled = enabled;
        dirty = true;
    }

    public boolean hasNoLinkedDecks() {
        return linkedDecks == null;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public ArrayList getCategories(int field) {
        return loadCategories(field);
    }

    public int getMasteredCount() {
        return masteredCount;
    }

    public void setColorIndex(int colorIndex) {
        if (this.colorIndex == colorIndex) {
            return;
        }
        this.colorIndex = colorIndex;
        dirty = true;
    }

    public ArrayList getExtraItems() {
        return extraItems;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setAutoPlayBack(boolean autoPlayBack) {
        if (this.autoPlayBack == autoPlayBack) {
            return;
        }
        this.autoPlayBack = autoPlayBack;
        dirty = true;
    }

    public Deck getParentDeck() {
        return parentDeck;
    }

    public String getComment() {
        return comment;
    }

    public ArrayList getChildDecks() {
        return loadChildDecks();
    }

    public void setAutoPlayFront(boolean autoPlayFront) {
        if (this.autoPlayFront == autoPlayFront) {
            return;
        }
        this.autoPlayFront = autoPlayFront;
        dirty = true;
    }

    public String getTextLabel(int index) {
        ArrayList labels = this.textLabels;
        String label;
        if (labels != null && index < labels.size()) {
            label = (String) this.textLabels.get(index);
        } else {
            label = null;
        }
        // With blankDefaultLabels set, a deck that has any text label list returns null for
        // missing or empty entries. Only a deck with no list at all falls back to the default
        // name. The index is zero-based, so index 2 gives "Text 3".
        if (SETTINGS.blankDefaultLabels) {
            if (label != null && label.length() != 0) {
                return label;
            }
            if (this.textLabels != null) {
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
        return subtitle;
    }

    public String getPictureLabel(int index) {
        ArrayList labels = this.pictureLabels;
        String label;
        if (labels != null && index < labels.size()) {
            label = (String) this.pictureLabels.get(index);
        } else {
            label = null;
        }
        // Same rule as getTextLabel, with "Picture n" as the default.
        if (SETTINGS.blankDefaultLabels) {
            if (label != null && label.length() != 0) {
                return label;
            }
            if (this.pictureLabels != null) {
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
        if (groupCategory == value) {
            return;
        }
        groupCategory = value;
        // Grouping and sort changes set stateDirty, not the dirty flag the other setters use.
        stateDirty = true;
    }

    public ArrayList getAllCards() {
        return loadAllCards(false);
    }

    public ArrayList getOrderedCards() {
        return loadOrderedCards();
    }

    public void refreshCards(boolean clearBuckets, boolean skipReindex) {
        // With lazy loading and nothing loaded or pending, a deck without card data is left as it
        // is.
        if (SETTINGS.lazyLoadCards && cardList == null && pendingCards == null) {
            byte[] cardData = this.cardData;
            if (cardData == null || cardData.length == 0) {
                return;
            }
        }
        // cardCount is updated from the full card list before anything is cleared.
        cardCount = getAllCards().size();
        dirty = true;
        // For type 3 the raw study list is emptied, so the next non-raw getStudyCards call refills
        // it from the component decks.
        if (type == 3) {
            loadAllCards(true).clear();
            getStudyCards(true).clear();
        }
        int index = 0;
        // Buckets are cleared whenever either flag is set, including when only the reindex is
        // skipped.
        if (clearBuckets || skipReindex) {
            for (int bucket = 0; bucket < 5; bucket++) {
                getBucketCards(bucket, true).clear();
            }
        }
        invalidate();
        // Cards are renumbered 0, 1, 2, and so on, in getAllCards order.
        if (!skipReindex) {
            for (Card card : (ArrayList<Card>) getAllCards()) {
                card.setIndex(index);
                index++;
            }
        }
        if (settings.getOrderMode() == 2) {
            reorder(true);
        }
    }

    public void setSortMode(int value) {
        if (sortMode == value) {
            return;
        }
        sortMode = value;
        stateDirty = true;
    }
}
