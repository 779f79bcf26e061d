package app.deck;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import app.model.CardSlots;
import app.model.ItemList;
import app.settings.AppHelper;
import app.settings.AppSettings;
import com.elrarix.flashcards.features.wordlist.WordListStore.WordListSession;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class Deck {
    private static SQLiteStatement cachedStatement;
    private static SQLiteStatement blobUpdateStatement;
    private static SQLiteStatement cachedStatement4;
    private static SQLiteStatement insertDeckStatement;

    private static final AppHelper log = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

    private int deckId = 0;
    private int clientId;
    private int parentId;
    private String name;
    private String description2;
    private String description3;
    private String tags;
    private int cardCount2;
    private int deckType;
    private int endTime;
    private int betaCount;
    private int cardCount;
    private int studyMode;
    private int deckType2;
    private int keyCode;
    private String label;
    private String deckColor;
    private int colorIndex;
    private boolean hidden;
    private boolean archived;
    private boolean flagJ0;
    private boolean exportable;
    private int dayLimit;
    private int browseLimit;
    private int cardIndexA;
    private int cardIndexB;
    private int sortOrder;
    private int sortValue;
    private double rating;
    private String deckNote;
    private int cardTotal;
    private String description;
    private String comment;

    private byte[][] blobs = new byte[4][];
    private boolean[] blobDirty = new boolean[4];
    private byte[] blobCardOrder;
    private byte[] blobCardShow;

    private byte[] blobBrowseCard;
    private byte[] blobCardOrderByName;

    private TemplateSet cardCounts;
    private CardSlots scheduler;

    private ArrayList subDecks;
    private ArrayList childDecks;
    private ArrayList altChildren;
    private Deck parentDeck;
    boolean compact;
    private WordListSession cardGroupView;

    private int answers;
    public int cardsLeft;
    private int overdueCount;
    private int currentIndex;
    private boolean needsRefresh;
    public boolean fresh;

    private double easeFactor;
    private double avgInterval;
    public double averageEase;
    private double decay;
    private double averageA;
    private int batchLearn;
    public int answerCount;

    private int countB;
    private ArrayList cardList;
    private boolean isSorted;

    private ArrayList cardCache;
    private ArrayList allCards;
    private ArrayList categoryPending;
    private ArrayList cardNames;
    private ArrayList answerItems;
    private ArrayList activeItems;

    private ArrayList cardList2;

    private ArrayList browseCategories;
    private ArrayList browseCategoryDeckList;
    private int lapseCount;
    private int headIndex;
    private int categoryTotal;
    private int altIndex;

    private int[] blobCounts = new int[6];

    private boolean collapsed;
    private boolean answered;
    private boolean browseDirty;
    private boolean cloudDirty;
    private boolean locked;
    private boolean changed;
    private boolean dirty2;
    private boolean autoBury;
    private boolean dirty3;
    private boolean needsRefresh3;
    private boolean buried;
    private boolean buried2;
    private boolean dirty;
    public boolean isRootDeck;

    private int categoryCount;

    private int dayOffset;
    private DeckOptions options;
    private int lastEditTime;
    private int decayDays;
    private ArrayList subDecks2;
    private byte[] answerBytes;
    private int blob5;
    private int boundDeckId;
    private boolean dirty4;
    private boolean needsRepair3;
    public boolean isOpen2;
    private boolean gatherMode;
    private double lastStatsTime;
    private boolean dueOnly;
    private ItemList[] cardOrderForDisplay = new ItemList[4];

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
     * Decks sort in ascending getPosition3 order, and equal positions compare as 0.
     */
    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck deck1, Deck deck2) {
            if (deck1.getPosition3() < deck2.getPosition3()) {
                return -1;
            } else if (deck1.getPosition3() > deck2.getPosition3()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareDecks((Deck) item1, (Deck) item2);
        }
    }

    public void saveIfDirty(boolean savingToCloud) {
        boolean anyChanges = this.dirty2 || (this.cardCounts != null && this.cardCounts.isDirty()) ||
                (this.options != null && this.options.getModified()) ||
                (this.deckType != 3 && this.buried);
        double timeInterval;
        boolean cardOrderChanged = false;
        // refreshData runs on every card, but isDataInitialized is read first. The check therefore
        // sees the card's state before the refresh.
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
        // Category levels 0 to 3 are saved one by one. Any saved category marks the deck dirty so
        // its own row is rewritten too.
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
        if (this.subDecks != null && this.subDecks.size() != 0) {
            for (Deck subDeck : (ArrayList<Deck>) this.subDecks) {
                // Sub-deck dirtiness has to be read before the recursive save below, because that
                // save clears the sub-deck's flags. A dirty sub-deck marks this deck dirty as
                // well, so the parent row is rewritten in the same pass.
                if (subDeck.isDirty() || subDeck.getRenderer().isDirty() ||
                        subDeck.getOptions().getModified()) {
                    this.dirty2 = true;
                    anyChanges = true;
                }
                subDeck.saveIfDirty(savingToCloud);
            }
        }
        // Decks of type 7 never move the time cutoff. The global sync-modified date below is still
        // updated for them, and also when only answers changed.
        if (anyChanges && this.deckType != 7) {
            timeInterval = log.nowSeconds();
            setTimeCutoff(timeInterval);
        }
        if (anyChanges || this.answered) {
            timeInterval = log.nowSeconds();
            settings.syncModifiedDate = timeInterval;
        }
        // When saving to the cloud, the repair flag, day index and dirty4 marking below are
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
                // The repair flag and day index are skipped only for a root deck of type 0 when
                // cloud sync is off and no card data was initialised. needsRepair3 is raised once
                // and stays set, because nothing here clears it.
                if (this.deckType != 0 || !this.isRootDeck || settings.cloudSyncOn || cardOrderChanged) {
                    if (hasChanges && !this.needsRepair3) {
                        this.needsRepair3 = true;
                        this.dirty2 = true;
                    }
                    this.blob5 = log.currentDayIndex();
                }
                // dirty4 is set only on the first card-order change. Later saves leave it as it is
                // and do not re-mark dirty2 for it.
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
        // The main row is written when any of these flags is set, or when counts or options are
        // modified. After a successful run all four flags are cleared.
        if (this.dirty2 || this.needsRefresh || this.dirty3 ||
                (this.cardCounts != null && this.cardCounts.isDirty()) ||
                (this.options != null && this.options.getModified())) {
            // Statements are compiled once and cached in static fields shared by every Deck.
            // Bindings are cleared after each run so no value leaks into the next deck's update.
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
            byte[] numericBlob = this.toBytes(false);
            byte[] futureBlob =
                    this.scheduler != null ? this.scheduler.toBytes() : new byte[0];
            cachedStatement.bindLong(1, this.betaCount);
            cachedStatement.bindLong(2, this.sortOrder);
            // PropertyVersion is always written as 1.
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
            cachedStatement.clearBindings();
            this.dirty2 = false;
            this.needsRefresh = false;
            this.dirty3 = false;
            this.cardCounts.setDirty(false);
            if (this.options != null) {
                this.options.setChanged(false);
            }
        }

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
            // Each blob is rebuilt only while its flag is set, and the flag is cleared at once.
            // Blobs that are not flagged are written back with their last cached bytes.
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
            // blobs and blobDirty are parallel arrays of four, one entry per show counter. Index i
            // goes to ShowCounter(i+1)Blob.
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
            // Missing blobs are bound as zero-length arrays because Android's bindBlob rejects
            // null. Columns with nothing to store therefore hold an empty blob, not SQL NULL.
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

        // Card-order data goes only into CardOrderBlob. The five S1 to S5 columns are always
        // overwritten with empty blobs.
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
                // A root deck always stores an empty card-order blob and ignores answerItems.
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

        if (this.cardGroupView != null) {
            this.cardGroupView.saveLists(savingToCloud);
        }

    }

    /**
     * An unchanged value returns early, so matching sub-decks are not marked dirty. For a root
     * deck of type 0 the new value is pushed to every sub-deck, and subDecks must then be
     * non-null.
     */
    public void setSortValue(int sortValue) {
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

    /**
     * True only when the due-only filter is on and the study list is not empty.
     */
    public boolean hasSubDecks() {
        if (this.dueOnly && this.getStudyList2().size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Synced decks are matched through getRelatedCards and the others through getNewCards. Every
     * deck that refers to this one is finished and cleared, and with doAlt this deck is also
     * removed from its combo.
     */
    public void unlinkFromOthers(boolean doAlt) {
        for (Deck deck : (ArrayList<Deck>) filterCardList(settings.getItems(), false, false, true)) {
            if (deck.isSynced()) {
                if (deck.getRelatedCards().contains(this)) {
                    deck.finishAndClear();
                    if (doAlt) {
                        deck.addRemoveDeckToCombo(this, true);
                    }
                }
            } else {
                if (deck.getNewCards().contains(this)) {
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

    /**
     * The transaction commits only if setTransactionSuccessful is reached before endTransaction.
     * Otherwise all three deck updates are rolled back together.
     */
    public void saveInTransaction(boolean save) {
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
        if (this.cardCount == cardLimit) {
            return;
        }
        this.cardCount = cardLimit;
        this.dirty2 = true;
    }

    public Category findCardById(int id, int level) {
        for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
            if (category.getCloudId() == id) {
                return category;
            }
        }
        return null;
    }

    public void refreshCards() {
        this.rebuildCardLists(false);
    }

    public boolean isHidden2() {
        return this.dirty;
    }

    public boolean isFlagF0() {
        return this.exportable;
    }

    /**
     * null and "" count as equal, and an empty description is stored as null. For example,
     * changing null to "" neither changes the field nor marks the deck dirty.
     */
    public void setDescription(String description) {
        if ((this.description2 != null ? this.description2 : "").equals(description != null ? description : "")) {
            return;
        }
        this.description2 = description != null && description.length() != 0 ? description : null;
        this.dirty2 = true;
    }

    public void setStudyLimit(int studyLimit) {
        if (this.endTime == studyLimit) {
            return;
        }
        this.endTime = studyLimit;
        this.dirty2 = true;
    }

    public Category findCardByGroup(int groupId, int level) {
        for (Category category : (ArrayList<Category>) getCardsOfLevel(level)) {
            if (category.getId() == groupId) {
                return category;
            }
        }
        return null;
    }

    /**
     * A type 7 deck does not rebuild itself; it rebuilds its parent instead. Other decks rebuild
     * their sub-decks first, unless the deck is hidden.
     */
    public void rebuildCardLists(boolean preferExpanded) {
        if (this.deckType == 7) {
            this.parentDeck.rebuildCardLists(false);
            return;
        }

        if (this.deckType != 7 && !this.hidden) {
            for (Deck childDeck : (ArrayList<Deck>) findSubDecks(this)) {
                childDeck.rebuildCardLists(false);
            }
        }

        // In mode 3 the study time of related decks is reset. A type 3 deck resets its own
        // children (altChildren when hidden), and other decks reset every combo that contains
        // them.
        if (this.options.getMode() == 3) {
            this.lastStatsTime = 0;

            if (this.deckType != 3) {
                for (Deck mergedDeck : (ArrayList<Deck>) findCombosContaining(this)) {
                    mergedDeck.resetStudyTime();
                }
            } else {
                ArrayList children = this.hidden ? this.altChildren : this.childDecks;
                for (Object obj : children) {
                    Deck deck = (Deck) obj;
                    deck.resetStudyTime();
                }

            }
        }

        if (settings.flagL2) {
            this.clearReviewed();
        }

        // Cards that were never loaded have nothing to rebuild
        if (!settings.lazyLoadEnabled || this.cardList2 != null || this.cardCache != null || (this.blobCardOrder != null && this.blobCardOrder.length != 0)) {
            if (this.getActiveCards().size() != 0) {
                if (!this.options.getShowOverdue() && !this.compact) {
                    // getActiveCards and getAllCards are read by the same index. When allCards has
                    // no entry at that index, this deck supplies the threshold context.
                    for (int index = 0; index < this.getAllCards().size(); ++index) {
                        Card card = (Card) this.getActiveCards().get(index);
                        int interval = ((Integer) this.getAllCards().get(index));
                        Deck context = index < this.allCards.size() ? (Deck) this.allCards.get(index) : this;
                        int threshold = context.getOptions().thresholdFor(this);

                        this.updateCardSchedule(card, threshold, interval, false, context);
                    }
                }

                // Showing overdue cards, or compact mode, always forces the non-expanded path
                // below.
                if (this.options.getShowOverdue() || this.compact) {
                    preferExpanded = false;
                }

                this.refreshStudyList();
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
                        } else if (!this.options.getEnabled()) {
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
                    // Java evaluates the == operators left to right, so this reads as enabled &&
                    // answers != active count && all count == active count. For example, 3 answers
                    // with 5 active and 5 total cards gives true; 5 answers with 5 active gives
                    // false.
                    this.buried2 = this.options.getEnabled() && this.answers == this.getActiveCards().size() == false && this.getAllCards().size() == this.getActiveCards().size();
                }

                // In mode 2 the non-expanded path resets card ratings. Field levels of -2 or below
                // get rating 1, and -1 gets rating 0.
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

                // Clearing these lists sets collapsed, answered and browseDirty. The next
                // saveIfDirty then rebuilds and rewrites the card order, card show and browse
                // blobs from the emptied lists.
                this.getCardList().clear();
                this.getDeckIds().clear();
                this.ensureStudyList().clear();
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

                // A deferred word-list view is reloaded only for the root deck, and only once,
                // since deferred is cleared afterwards.
                if (this.isRootDeck && this.getOrCreateWordListSync().deferred) {
                    this.getAnswerItems(true).clear();
                    this.getCardList2();
                    this.cardGroupView.deferred = false;
                }
            }
        }
    }

    public int getIndex() {
        return this.parentId;
    }

    /**
     * Changing the flag empties the study list and marks the browse blob for rewrite. Turning it
     * off also moves currentIndex to the end of all cards.
     */
    public void setExcluded(boolean context) {
        if (this.dueOnly == context) {
            return;
        }

        this.dueOnly = context;
        this.ensureStudyList().clear();
        this.browseDirty = true;

        if (!this.dueOnly) {
            this.currentIndex = this.getAllCards().size();
        }

        this.needsRefresh = true;
    }

    /**
     * Same propagation rule as setSortValue: only a root deck of type 0 pushes the limit down to
     * its sub-decks.
     */
    public void setBrowseLimit(int browseLimit) {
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
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    /**
     * In mode 3 the rebuild also drops the due-only filter and sets studyMode to -1.
     */
    public void resetStudyState() {
        this.rebuildCardLists(false);
        if (this.options.getMode() == 3) {
            this.dueOnly = false;
            this.studyMode = -1;
        }
    }

    public String getName() {
        return this.tags;
    }

    /**
     * The deck is always marked dirty here, even when the value is unchanged.
     */
    public void setVersion(int version) {
        this.cardTotal = version;
        this.dirty2 = true;
    }

    public void setParentDeck(Deck parentDeck) {
        this.parentDeck = parentDeck;
    }

    /**
     * A type 3 deck collects category names from its children, and other decks from themselves.
     * Names are de-duplicated, and expanded categories are skipped.
     */
    public String buildCategoryLabel(int level, Deck scope) {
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
                        if (!names.contains(category.getName())) {
                            names.add(category.getName());
                        }
                    }
                }
            }
        }
        String displayText;
        // With no names, "None" means categories exist but all are expanded. Otherwise the label
        // is "All", or "Exclude Unassigned" when the level flag is set.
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
        // With the level flag set, names A and B read "A, B (And)", with the translated word in
        // place of And. Locale.US keeps the format independent of the device locale.
        if (scope.isFlagSet(level)) {
            return String.format(Locale.US, "%s (%s)", displayText, log.translate("And"));
        } else {
            return displayText;
        }
    }

    public double getTotalWeight() {
        return this.rating;
    }

    /**
     * Besides marking the deck dirty, a change also raises the app-wide flagG2b.
     */
    public void setSubDeckIndex(int subDeckIndex) {
        if (this.deckType2 == subDeckIndex) {
            return;
        }
        this.deckType2 = subDeckIndex;
        this.dirty2 = true;
        settings.flagG2b = true;
    }

    /**
     * Same rule as setDescription: an empty path is stored as null and is not counted as a change
     * from null.
     */
    public void setPath2(String path) {
        if ((this.description3 != null ? this.description3 : "").equals(path != null ? path : "")) {
            return;
        }
        this.description3 = path != null && path.length() != 0 ? path : null;
        this.dirty2 = true;
    }

    /**
     * A deck that is not type 3 also clears the lists of every combo deck that contains it.
     */
    public void resetAll() {
        this.clearLists();
        if (this.deckType != 3) {
            for (Deck deck : (ArrayList<Deck>) findCombosContaining(this)) {
                deck.clearLists();
            }
        }
    }
}
