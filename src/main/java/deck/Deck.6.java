package deck;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import com.elrarix.flashcards.features.wordlist.WordListStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import app.model.CardSlots;
import app.model.DeckInfo;
import model.DeckStats;
import app.model.WeightedItem;
import app.settings.AppHelper;
import app.settings.AppSettings;

public class Deck {
    private static SQLiteStatement cachedStatement;
    private static SQLiteStatement insertDeckStatement;
    private static SQLiteStatement blobUpdateStatement;
    private static SQLiteStatement updateDeckStatement;
    private static SQLiteStatement deleteDeckStatement;
    private static SQLiteStatement deleteSubDecksStatement;
    private static final AppHelper appHelper = AppHelper.getInstance();
    private static final AppSettings appSettings = AppSettings.getInstance();
    private int lastStudyIndex;
    private int studyCardCount;
    private int reviewLimit;
    private ArrayList cardsInOrder;
    private int dayLimit;
    private ArrayList categoryLists;
    private ArrayList studyCategoryLists;
    private ArrayList browseCategoryLists;
    private ArrayList categoryDisplayLists;
    private boolean syncPending;
    public int selectedIndex;
    private boolean loaded;
    private boolean buried;
    public double lastStudyTime;
    private boolean listsLoaded;
    private ArrayList activeItems;
    private int dueOffset;
    private boolean cardsLoaded;
    private int lapseCount;
    private boolean answersLoaded;
    public int studyModeIndex;
    private int browseLimit;
    private int counter;
    private boolean counterDirty;
    public boolean isCombined;
    private int altIndex;
    public boolean isWordList;
    private int ordinal;
    private WordListStore.WordListSession wordListLauncher;
    private boolean archived;
    private int clientModifiedDate;
    public ArrayList pendingCards;
    private boolean autoBury;
    private double easeFactor;
    private double avgInterval;
    private double averageEase;
    private boolean exportable;
    private ArrayList cardNames;
    private long lastModified;
    public boolean initialized;
    boolean compact;
    int indexB;
    private ArrayList subDecks;
    private boolean open;
    private boolean flipped;
    private int dailyLimit;
    private int studiedToday;
    private int cardIndexA;
    private int cardIndexB;
    private double averageIndex;
    private double retention;
    private int countB;
    private double lastStatsTime;
    private boolean reviewed;
    private int batchNew;
    private int batchLearn;
    private int batchRev;
    private int categoryCount;
    private int categoryTotal;
    private boolean rootDeck;
    private int cardTotal;
    private int cardTotalSaved;
    private boolean isSorted;
    private int[] flagBits = new int[6];
    private byte[][] counterBlobs = new byte[4][];
    private StudyQueue[] studyQueues = new StudyQueue[5];
    private CardSlots[] cardSlots = new CardSlots[4];
    private float[] slotWeights = new float[6];
    private int[] slotCounts = new int[6];
    private int deckId;
    private int folderId;
    private int sortOrder;
    private DeckStats deckStats;
    private byte[] studyCardInBlob;
    private byte[] studyAnswerBlob;
    private byte[] browseCardBlob;
    private byte[] answerBytes;
    private byte[] studyCatExcludeBlob;
    private CardPicker cardPicker;
    private ArrayList altChildren;
    private boolean dirtyProperties;
    private boolean needsRefresh;
    private boolean sortOrderDirty;
    private String name;
    private String description;
    private int type;
    private String label;
    private boolean hidden;
    private String deckColor;
    private int ageCost;
    private int newCardLimit;
    private int dueCardLimit;
    private String subtitle;
    private String deckNote;
    private String description2;
    private String description3;
    private int newCount;
    private int dueCount;
    private int learnCount;
    private int reviewTotal;
    private boolean autoPlay;
    private int minDue;
    private boolean starred;
    private boolean locked;
    private int categoryMode;
    private ArrayList browseCategories;
    private DeckConfig options;
    private boolean hiddenFromList;
    private boolean reverseOrder;
    private int cloudDeckId;
    private boolean cloudDirty;
    private boolean orderDirty;

    /**
     * This orders decks ascending by getPosition3, with equal positions comparing as 0.
     */
    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck deck1, Deck deck2) {
            if (deck1.getPosition3() < deck2.getPosition3()) {
                return -1;
            }
            if (deck1.getPosition3() > deck2.getPosition3()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareDecks((Deck) object1, (Deck) object2);
        }
    }

    public void setName(String value) {
        String current = name;
        // Null and the empty string compare equal here, so clearing an already-empty name does not
        // mark the deck dirty. The check runs before tabs are replaced, so a value differing from
        // the stored name only by tabs versus spaces still sets the dirty flag.
        if ((current == null ? "" : current).equals(value != null ? value : "")) {
            return;
        }
        if (value != null) {
            value = value.replace("\t", " ");
        }
        // An empty name is stored as null, never as "".
        name = value == null || value.length() == 0 ? null : value;
        dirtyProperties = true;
    }

    public DeckStats getDeckStats() {
        return deckStats;
    }

    public int getReviewTotal() {
        return reviewTotal;
    }

    public float[] getSlotWeights() {
        return slotWeights;
    }

    public void setDeckNote(String value) {
        String current = deckNote;
        if ((current == null ? "" : current).equals(value != null ? value : "")) {
            return;
        }
        deckNote = value == null || value.length() == 0 ? null : value;
        dirtyProperties = true;
    }

    public int getType() {
        return type;
    }

    public int getLearnCount() {
        return learnCount;
    }

    public int getBatchRev() {
        return batchRev;
    }

    /**
     * A folder change requests a refresh rather than a properties save.
     */
    public void setFolderId(int value) {
        if (folderId == value) {
            return;
        }
        folderId = value;
        needsRefresh = true;
    }

    /**
     * Indexes 0 to 2 give 3, index 3 gives 5, index 4 gives 9, and anything else, including
     * negatives, gives 17.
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

    public int getDueCount() {
        return dueCount;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void clearReviewed() {
        reviewed = false;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getNewCount() {
        return newCount;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    /**
     * Combos do not propagate. Any other deck also clears the flag on every combo that contains
     * it.
     */
    public void clearReviewedInCombos() {
        reviewed = false;
        if (type != 3) {
            for (Deck comboDeck : (ArrayList<Deck>) findCombosContaining(this)) {
                comboDeck.clearReviewed();
            }
        }
    }

    public void resetDeck() {
        resetState();
        Card.flushCard(deckId);
        getCards(true).clear();
        getAnswerItems(true).clear();
        byte[] order = answerBytes;
        if (order != null && order.length != 0) {
            buried = true;
        }
        cardTotal = getVisibleCards().size();
        dirtyProperties = true;
        orderDirty = true;
        refreshCounts(true, false);
        cardPicker.setSelectedCard(null);
    }

    public boolean isDirty() {
        return dirtyProperties;
    }

    public String getLongDescription() {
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
        dirtyProperties = true;
    }

    /**
     * Folders, combos and sub decks (types 4, 3, 7) cannot hold cards directly.
     */
    public void removeCard(Card card, boolean fast) {
        int deckType = type;
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't delete card in folder/combo/sub");
        }
        card.clearMedia();
        int section = 0;
        getCards(false).remove(card);
        getAnswerItems(false).remove(card);
        byte[] order = answerBytes;
        // A non-empty stored card order sets buried when the card set changes. resetDeck and
        // addCard follow the same rule.
        if (order != null && order.length != 0) {
            buried = true;
        }
        dirtyProperties = true;
        orderDirty = true;
        // In fast mode the five sorted section lists are left as they were, so they can still
        // contain the removed card.
        if (!fast) {
            for (; section < 5; section++) {
                ArrayList cards = sortedCards(section, true);
                if (cards.size() != 0) {
                    cards.remove(card);
                }
            }
        }
        // The picker must not keep pointing at a card that has left the deck.
        if (card == cardPicker.getSelectedCard()) {
            cardPicker.setSelectedCard(null);
        }
    }

    /**
     * Everything is zeroed first, so a deck whose options mode is not 3 reports all zeros and
     * leaves the cached fields untouched.
     */
    public void computeStats(DeckInfo info) {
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
        // The timestamp is stored before recounting, so the cached fields below are what later
        // calls within ten minutes return.
        lastStatsTime = now;
        double dayStart = getDayStartTime();
        dailyLimit = 0;
        studiedToday = 0;
        cardIndexA = 0;
        cardIndexB = 0;
        averageIndex = 0.0;
        countB = 0;
        refreshStudyList();
        // Each card's flag at the deck's threshold slot marks it as counted, so a card reachable
        // through more than one active deck is counted once. refreshStudyList clears flags 0 to 3
        // just above, so the slot must fall in that range to start unmarked.
        for (Deck deck : (ArrayList<Deck>) activeItems) {
            int slot = deck.getOptions().thresholdFor(this);
            // This is the cap on counted reps per card. For example, kind 2 gives 48, so a card
            // with 60 reps adds 48 to cardIndexA, 48 to cardIndexB and 1.0 to averageIndex.
            int maxReps = deck.getOptions().getKind() * 24;
            refreshCards(deck, true);
            for (Card card : (ArrayList<Card>) getVisibleCards()) {
                if (card.getReady() && !card.getFlags()[slot]) {
                    card.getFlags()[slot] = true;
                    int reps;
                    if (card.getStageAt(slot) == 2) {
                        double dueTime = card.getDueTime(slot);
                        // A stage-2 card is counted only once it is due by now, and only if it was
                        // due before today's start or its status at this slot is 0.
                        if ((dueTime <= dayStart || card.getStatusAt(slot) == 0) && dueTime <= now) {
                            dailyLimit++;
                        }
                        reps = card.getRepsAt(slot);
                        if (reps > maxReps) {
                            reps = maxReps;
                        }
                        // Due items are collected only when the caller passes a list, and such
                        // calls always skip the ten-minute cache above.
                        if (info.cards != null) {
                            WeightedItem item = new WeightedItem(this, dueTime);
                            info.cards.add(item);
                        }
                    } else {
                        // Cards not in stage 2 still add maxReps to cardIndexB and count in
                        // countB. This lowers the ratio while adding nothing to cardIndexA.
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
        dirtyProperties = true;
    }

    public WordListStore.WordListSession getWordListSync() {
        return wordListLauncher;
    }

    public void removeCategory(Category category) {
        int deckType = type;
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't add category to folder/combo/sub");
        }
        // Category sections are 1-based while card levels are 0-based.
        int level = category.getSection() - 1;
        for (Card card : (ArrayList<Card>) getVisibleCards()) {
            card.removeEntry(level, category);
        }
        category.delete();
        cardArrayForDisplay(level).remove(category);
        // The remaining categories of this level are renumbered 0, 1, 2 and so on with no gaps.
        int order = 0;
        for (Category remaining : (ArrayList<Category>) getCardsOfLevel(level)) {
            remaining.setSortOrder(order);
            order++;
        }
        dirtyProperties = true;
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
        dirtyProperties = true;
    }

    public WordListStore.WordListSession getOrCreateWordListSync() {
        if (wordListLauncher == null) {
            wordListLauncher = new WordListStore.WordListSession(this);
        }
        return wordListLauncher;
    }

    /**
     * Combos (type 3) own no cards, so only other types flush cards before their categories and
     * row are deleted.
     */
    public void deleteFromDatabase() {
        if (type != 3) {
            Card.flushCard(deckId);
        }
        Category.deleteAllForDeck(deckId);
        // Statements are compiled once and shared by every Deck through static fields.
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
        // Bindings are cleared so the shared statement holds no deck id between calls.
        deleteDeckStatement.clearBindings();
        // Child rows are deleted by ParentDeckID only for non-folder, non-hidden decks that
        // currently hold sub decks. The deck's folder on disk is removed last.
        if (type != 4 && !hidden) {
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
        appHelper.deleteFolder(getFolderPath(false));
    }

    public boolean isLocked() {
        return locked;
    }

    public int getReviewLimit() {
        return reviewLimit;
    }

    public void setEaseFactor(double value) {
        if (easeFactor == value) {
            return;
        }
        easeFactor = value;
        dirtyProperties = true;
    }

    /**
     * The sub deck's rows are deleted before it leaves the list. The remaining sub decks are
     * renumbered from 0 and the new order is saved.
     */
    public void deleteSubDeck(Deck subDeck) {
        subDeck.deleteFromDatabase();
        subDecks.remove(subDeck);
        int order = 0;
        for (Deck remaining : (ArrayList<Deck>) subDecks) {
            remaining.setSortOrder(order);
            order++;
        }
        saveSubDeckOrder();
    }

    public int getCounter() {
        return counter;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public boolean isAutoBury() {
        return autoBury;
    }

    public void setAvgInterval(double value) {
        if (avgInterval == value) {
            return;
        }
        avgInterval = value;
        dirtyProperties = true;
    }

    /**
     * Preconditions are cloudDirty and a deck type of 0 or 3. saveIfDirty runs first so pending
     * local changes are written before the deck is read into the map.
     */
    public HashMap dictFromSelf() {
        if (!cloudDirty) {
            appHelper.crashWithMessage("Why dictFromSelf called if not cloudDirty");
        }
        int deckType = type;
        if (deckType != 0 && deckType != 3) {
            appHelper.crashWithMessage("Why dictFromSelf called on non-regular or non-combo deck.");
        }
        saveIfDirty(false);
        HashMap map = new HashMap<>();
        map.put("DeckID", cloudDeckId);
        map.put("ClientModifiedDate", clientModifiedDate);
        map.put("Name", name);
        Deck folder;
        if (folderId == 0) {
            folder = null;
        } else {
            folder = findByOrd(appSettings.getDecks(), folderId, false);
        }
        // FolderName is filled only when folderId resolves to a deck of type 4. Otherwise,
        // including folderId 0, it is an empty string.
        map.put("FolderName", folder != null && folder.getType() == 4 ? folder.getDisplayName() : "");
        map.put("SortOrder", sortOrder);
        map.put("DeckType", getCloudDeckType());
        // Word lists send empty Properties1 and Properties2 and the shorter config JSON.
        if (!isWordList) {
            map.put("Properties1", toRecordWithParent());
            map.put("Properties2", mergedStudyText());
            map.put("Properties3", getConfigJsonFull());
            map.put("Properties4", buildAnswersString());
        } else {
            map.put("Properties1", "");
            map.put("Properties2", "");
            map.put("Properties3", getConfigJson());
            map.put("Properties4", buildAnswersString());
        }
        AppHelper helper = appHelper;
        map.put("StudyCardInBlob", helper.blobToString(studyCardInBlob));
        map.put("StudyAnswerBlob", helper.blobToString(studyAnswerBlob));
        map.put("BrowseCardBlob", helper.blobToString(browseCardBlob));
        map.put("ShowCounter1Blob", helper.blobToString(counterBlobs[0]));
        map.put("ShowCounter2Blob", helper.blobToString(counterBlobs[1]));
        map.put("ShowCounter3Blob", helper.blobToString(counterBlobs[2]));
        map.put("ShowCounter4Blob", helper.blobToString(counterBlobs[3]));
        map.put("StudyCatExcludeBlob", helper.blobToString(remapIdsForward(studyCatExcludeBlob)));
        map.put("NumericBlob", helper.blobToString(toBytes(true)));
        DeckStats stats = deckStats;
        map.put("DeckStatsBlob", helper.blobToString(stats != null ? stats.toBlob() : null));
        String categoryInfo;
        // Combo decks, and decks with no categories at any of the four levels, send an empty
        // CategoryInfo.
        if (type != 3 && (getCardsOfLevel(0).size() != 0 || getCardsOfLevel(1).size() != 0
                || getCardsOfLevel(2).size() != 0 || getCardsOfLevel(3).size() != 0)) {
            ArrayList lines = new ArrayList<>();
            for (int level = 0; level < 4; level++) {
                for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
                    // Each line reads "level<TAB>categoryId<TAB>name", for example "2\t17\tVerbs".
                    // Locale.US keeps the numbers in ASCII digits whatever the device locale is.
                    lines.add(String.format(Locale.US, "%d\t%d\t%s", Integer.valueOf(level),
                            Integer.valueOf(category.getCategoryId()), category.getName()));
                }
            }
            categoryInfo = appHelper.joinStrings(lines, "\n");
        } else {
            categoryInfo = "";
        }
        map.put("CategoryInfo", categoryInfo);
        map.put("SubDeckInfo", joinSubtexts());
        map.put("ComboDeckInfo", getComboDeckInfo());
        // Order data is sent only while orderDirty is set. Word lists get the HasGroup2 marker
        // without the blobs, and combos send empty strings for both.
        if (orderDirty) {
            map.put("HasGroup2", Boolean.TRUE);
            if (!isWordList) {
                map.put("CardOrderBlob", type == 3 ? "" : appHelper.blobToString(answerBytes));
                map.put("DbOrderCloudIdBlob", type != 3 ? appHelper.blobToString(packCardIds()) : "");
            }
        }
        return map;
    }

    public int getBrowseLimit() {
        return browseLimit;
    }

    /**
     * For a combo, every member deck is scanned. The first card not locked for this tracking index
     * returns true. Only when none is found is the lock cleared for that index.
     */
    public boolean hasDueCards(int trackingIndex) {
        ArrayList decks = new ArrayList<>();
        if (type != 3) {
            decks.add(this);
        } else {
            for (Deck deck : (ArrayList<Deck>) getNewCards()) {
                decks.add(deck);
            }
        }
        Iterator iterator = decks.iterator();
        while (iterator.hasNext()) {
            for (Card card : (ArrayList<Card>) ((Deck) iterator.next()).getVisibleCards()) {
                if (!card.getLocked3(trackingIndex)) {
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
        int deckType = type;
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't add card to folder/combo/sub");
        }
        getAnswerItems(false).add(card);
        byte[] order = answerBytes;
        if (order != null && order.length != 0) {
            buried = true;
        }
        dirtyProperties = true;
        orderDirty = true;
        // The position is the visible count taken before the card joins getCards(false).
        card.setPosition(getVisibleCards().size());
        card.reset();
        getCards(false).add(card);
    }

    public int countMarked() {
        int count = 0;
        for (Card card : (ArrayList<Card>) getVisibleCards()) {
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
        return getCardArray(index).size() != 0;
    }

    public double getEaseFactor() {
        return easeFactor;
    }

    /**
     * Unlike the other setters, this marks the deck dirty even when the value is unchanged.
     */
    public void setAgeCost(int value) {
        ageCost = value;
        dirtyProperties = true;
    }

    public void addCategory(Category category, boolean onlyTemp) {
        int deckType = type;
        if (deckType == 4 || deckType == 3 || deckType == 7) {
            appHelper.crashWithMessage("Can't add category to folder/combo/sub");
        }
        int level = category.getSection() - 1;
        // Each level holds at most 500 categories. The check runs before this one is added, so the
        // 500th is still allowed.
        if (getCardsOfLevel(level).size() >= 500) {
            appHelper.crashWithMessage("Already 500 categories.");
        }
        cardArrayForDisplay(level).add(category);
        category.insert();
        dirtyProperties = true;
        // With onlyTemp set, the category is stored but not shown in merged or combo decks.
        if (!onlyTemp) {
            ArrayList list = new ArrayList<>();
            list.add(this);
            if (!isUngrouped()) {
                list.addAll(getMergedList());
            }
            for (Deck deck : (ArrayList<Deck>) list) {
                // A merged deck receives the category only if it already shows categories at that
                // level.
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
                    // A combo member receives it only if it already shows some category from this
                    // deck at that level. One match is enough.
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
        // The contains check keeps a category from being listed twice. The expanded state is set
        // either way.
        if (!getCardArray(category.getSection() - 1).contains(category)) {
            cardArrayForType(category.getSection() - 1).add(category);
            counterDirty = true;
        }
        category.setExpanded(true);
    }

    public int getAltIndex() {
        return altIndex;
    }

    /**
     * This follows the same pattern as hasDueCards: true on the first card with multiple entries
     * at this index, otherwise the override for the index is cleared.
     */
    public boolean hasCardsOfLevel(int index) {
        ArrayList decks = new ArrayList<>();
        if (type != 3) {
            decks.add(this);
        } else {
            for (Deck deck : (ArrayList<Deck>) getNewCards()) {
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
        if (checkFlag(m, n) == value) {
            return;
        }
        int[] bits = flagBits;
        // XOR toggles bit n of flagBits[m]. This sets the requested value only because the early
        // return above guarantees the bit currently differs. m must be below 6 and n below 32.
        bits[m] = 1 << n ^ bits[m];
        needsRefresh = true;
    }

    /**
     * Only additions are made here, and contains checks keep members from being added twice. With
     * a null deck and refresh set, only the recalculation runs.
     */
    public void addRemoveDeckToCombo(Deck deck, boolean refresh) {
        if (type != 3) {
            appHelper.crashWithMessage("addRemoveDeckToCombo called on non-combo deck");
        }
        if (deck != null) {
            // Non-hidden combos queue the deck in the pending list and rebuild each sub deck.
            // Hidden combos keep members in altChildren instead.
            if (!hidden) {
                if (!getNewCards().contains(deck)) {
                    getPendingList().add(deck);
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

    public ArrayList getStudyList() {
        return activeItems;
    }

    /**
     * The list is created on first use, so callers never receive null.
     */
    public ArrayList getCardNames() {
        if (cardNames == null) {
            cardNames = new ArrayList<>();
        }
        return cardNames;
    }

    /**
     * A sort order change sets its own dirty flag, separate from dirtyProperties.
     */
    public void setSortOrder(int value) {
        if (sortOrder == value) {
            return;
        }
        sortOrder = value;
        sortOrderDirty = true;
    }

    /**
     * A null config is replaced by a copy of this deck's options with the given id. A supplied
     * config is overwritten in place by the defaults below.
     */
    public Deck createSubDeck(String subName, boolean active, String info, DeckConfig config, int configId) {
        DeckConfig subConfig;
        if (config == null) {
            subConfig = new DeckConfig(options);
            subConfig.setConfigId(configId);
        } else {
            subConfig = config;
        }
        subConfig.setStudyMode(0);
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
        // The sub deck's ordinal is the merged list size before it is attached, so it becomes the
        // next index. Type 7 marks it as a sub deck.
        Deck subDeck = new Deck(deckId, getMergedList().size(), subName, null, 7, null, false, null, 0, 0, 0, 0, null, null, null, null, null,
                active ? 1 : 0, info, 0, 0, 0, 0, false, false, false, false, false, null, 0, false, false, false, 0, 0, null,
                null, null, null, subConfig, null, 0);
        attachChild(subDeck, true);
        return subDeck;
    }

    public boolean isRootDeck() {
        return rootDeck;
    }

    public void removeFromCategory(Category category) {
        cardArrayForType(category.getSection() - 1).remove(category);
        counterDirty = true;
        category.setExpanded(false);
    }

    /**
     * This is a Fisher-Yates shuffle: each position from the end swaps with a random index from 0
     * up to itself. Empty and single-item lists are left unchanged.
     */
    public void shuffleList(ArrayList list) {
        for (int index = list.size() - 1; index > 0; index--) {
            Collections.swap(list, index, appHelper.getRandom().nextInt(index + 1));
        }
    }

    public void setStudyCardCount(int value) {
        studyCardCount = value;
    }

    /**
     * The study list is rebuilt from scratch. With active options it holds sub decks of kind 1, a
     * hidden deck uses altChildren, and otherwise it holds just this deck.
     */
    public void refreshStudyList() {
        if (activeItems == null) {
            activeItems = new ArrayList<>();
        }
        activeItems.clear();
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
        for (Card card : (ArrayList<Card>) getVisibleCards()) {
            if (card.isLoaded()) {
                card.getFlags()[0] = false;
                card.getFlags()[1] = false;
                card.getFlags()[2] = false;
                card.getFlags()[3] = false;
            }
        }
        if (isWordList) {
            getOrCreateWordListSync().refresh();
        }
    }
}
