package app.deck;

import android.database.sqlite.SQLiteStatement;

import app.model.ItemList;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;


/**
 * 卡组实体类
 */
public class Deck {


    private static SQLiteStatement insertDeckStatement;

    private final static AppHelper appHelper = AppHelper.getInstance();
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
            mDirty3,
            mDirty2,
            mNeedsRefresh,
            mDirtyProperties,
            hidden,
            mSuspended,
            mIsSorted,
            mIsStudying,
            mIsActive,
            mBuried,
            mDeleted;
    public boolean isOpen,
            isRoot;
    /**int*/
    public int answerCount,
            bestScore;
    private int mCardsLeft,
            mInterval,
            batchNew,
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
            mDeckType,
            mAnswers,
            mParent,
            mLimit2,
            mPriority,
            mKey;
    /** byte*/
    private byte[] mCardOrder,
            mBrowseCard,
            mCardOrderByName;

    public ArrayList sharedCards;
    private ArrayList mCardList,
            allCards,
            browseCategoryDeckList,
            mGoalList,
            localDecks,
            childDecks,
            altChildren,
            mFilterList;
    /**double*/

    public double averageEase;
    private double easeFactor;
    private double averageEase2;
    private double decay;

    /**String*/
    private String mName,
            mLabel;

    private DeckConfig options;
    private float[] colorComponents = new float[6];
    private int[] blobCounts = new int[6];
    /**boolean[]*/
    private boolean[] enabledFlags = new boolean[4];
    private boolean[] enabledFlags2 = new boolean[4];
    /**int[]*/
    private int[] counters = new int[6];
    /**byte[]*/
    private byte[][] blobs = new byte[4][];
    /**CardBucket[]*/
    private CardBucket[] slots = new CardBucket[5];
    /**ItemList*/
    private ItemList[] cardOrderForDisplay = new ItemList[4];

    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck i1, Deck i2) {
            return i1.getPosition3() < i2.getPosition3() ?
                    -1 : (i1.getPosition3() > i2.getPosition3() ? 1 : 0);
        }

        @Override
        public int compare(Object obj, Object obj1) {
            return compareDecks((Deck) obj, (Deck) obj1);
        }
    }

    

    public int getMaxTotal() {
        return batchLearn;
    }

    /**
     * Fisher–Yates shuffle of the first list. The second list gets the same swaps only when both
     * lists are the same size, so paired entries stay aligned by index. If the sizes differ, the
     * second list is left in its original order.
     */
    public void shuffleTogether(ArrayList arraylist, ArrayList arraylist1) {
        for (int i = arraylist.size() - 1; i > 0; i--) {
            int j = appHelper.getRandom().nextInt(i + 1);
            Collections.swap(arraylist, i, j);
            if (arraylist1 != null && arraylist1.size() == arraylist.size())
                Collections.swap(arraylist1, i, j);
        }
    }

    public void setPosition(int i) {
        mCardsLeft = i;
    }

    

    /**
     * Recomputes progress totals and the five-band colour mix for this deck. It runs when mDirty3
     * is still false or when flag forces it, and it sets mDirty3 at the end. In the counts, -2
     * means the card is left out, -1 means none, and values of 0 or more are real counts.
     */
    public void recalculate(boolean flag) {
        if (!mDirty3 | flag) {
            // True when forced or when mode is not 3. In mode 3 an unforced run skips
            // rescheduling.
            boolean flag1 = !(!flag && options.getMode() == 3);
            mOverdueReps = 0;
            mDueCount = 0;
            for (int i = 0; i < 6; i++)
                colorComponents[i] = 0.0F;

            mCardsStudiedToday = 0;
            mAdditionalCardsStudiedToday = 0;
            mMinStart = 48;
            mCompletedCount = 0;
            // Every counted slot starts at -2, so a card that no goal deck marks ready stays
            // excluded from every total below.
            for (Iterator iterator = getVisibleCards().iterator(); iterator.hasNext(); ) {
                Card card1 = (Card) iterator.next();
                if (card1.hasData()) {
                    card1.getCounts()[0] = -2;
                    card1.getCounts()[1] = -2;
                    card1.getCounts()[2] = -2;
                    card1.getCounts()[3] = -2;
                }
            }

            refreshStudyList();
            if (appSettings.altGoalMode)
                mGoalList.add(this);
            int j = -1;
            Deck deck1;
            // Each pass resets the per-card flags first. A card is then handled once per slot, by
            // the first goal deck in mGoalList that finds it ready.
            for (Iterator iterator1 = mGoalList.iterator(); iterator1.hasNext(); ) {
                deck1 = (Deck) iterator1.next();
                refreshCards(deck1, true);
                int k = deck1.getOptions().thresholdFor(this);
                // In altGoalMode the slot is the goal's position in mGoalList (0, 1, 2…), not the
                // deck's threshold.
                if (appSettings.altGoalMode) {
                    j++;
                    k = j;
                }
                
                Card card2;
                for (Iterator iterator2 = getVisibleCards().iterator(); iterator2.hasNext(); ) {
                    card2 = (Card) iterator2.next();
                    if (card2.getReady() && !card2.getFlags()[k]) {
                        card2.getFlags()[k] = true;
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
                for (int i1 = 0; i1 < getAllCards().size(); i1++) {
                    Card card5 = (Card) getActiveCards().get(i1);
                    int j1 = (Integer) getAllCards().get(i1);
                    // Cards past the end of allCards are scheduled against this deck's own
                    // options.
                    Deck deck5 = i1 >= allCards.size() ? this : (Deck) allCards.get(i1);
                    int k1 = deck5.getOptions().thresholdFor(this);
                    updateCardSchedule(card5, k1, j1, true, deck5);
                    if (options.getMode() != 3) {
                        card5.getCounts()[k1] = card5.getScheduleHint();
                    } else {
                        if (card5.hasFlag(k1) && deck5.getCardCount() == 0)
                            card5.getCounts()[k1] = -2;
                        else if (card5.getPassCount() == 0)
                            card5.getCounts()[k1] = -1;
                        else
                            card5.getCounts()[k1] = card5.getPassCount();
                        int l1 = appHelper.minValue(card5.getRepsAt(k1), deck5.getOptions().getFill() * 24);
                        int i2 = appHelper.minValue(card5.getPassCount(), deck5.getOptions().getFill() * 24);
                        // Adds the rise from reps to pass count. Both are capped at fill*24, so
                        // fill 2 caps each at 48.
                        mCardsStudiedToday += i2 - l1;
                    }
                }

                // A combo deck pushes the new schedules into its children. Other decks push them
                // into each combo that contains them, but only for cards whose own deck is this
                // one. Slots at -2 are never touched.
                if (mDeckType == 3 && options.getMode() != 3) {
                    Iterator iterator3 = (hidden ? altChildren : childDecks).iterator();
                    do {
                        if (!iterator3.hasNext())
                            break;

                        Deck deck2 = (Deck) iterator3.next();
                        for (int i4 = 0; i4 < deck2.getAllCards().size(); i4++) {
                            Card card6 = (Card) deck2.getActiveCards().get(i4);
                            int i5 = (Integer) deck2.getAllCards().get(i4);
                            Deck deck6 = i4 < deck2
                                    .getNestedCards()
                                    .size() ? (Deck) deck2
                                    .getNestedCards()
                                    .get(i4) : deck2;
                            int j5 = deck6.getOptions().thresholdFor(deck2);
                            if (card6.getCounts()[j5] != -2) {
                                deck2.updateCardSchedule(card6, j5, i5, true, deck6);
                                card6.getCounts()[j5] = card6.getScheduleHint();
                            }
                        }

                    } while (true);
                }
                if (mDeckType != 3 && options.getMode() != 3) {
                    Iterator iterator4 = findCombosContaining(this).iterator();
                    do {
                        if (!iterator4.hasNext())
                            break;

                        Deck deck3 = (Deck) iterator4.next();
                        for (int j4 = 0; j4 < deck3.getAllCards().size(); j4++) {
                            Card card7 = (Card) deck3.getActiveCards().get(j4);
                            if (card7.getDeck() == this) {
                                int k5 = (Integer) deck3.getAllCards().get(j4);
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
                    maxValue = deck8.getOptions().getMargin();
                else
                    maxValue = deck8.getOptions().getFill() * 24;
                int minValue;
                if (options.getMode() != 3)
                    minValue = 0;
                else
                    minValue = deck8.getOptions().getFontSize();
                // mAdditionalCardsStudiedToday ends as the largest per-goal maximum and mMinStart
                // as the smallest start. They size the level table and scaling below.
                if (maxValue > mAdditionalCardsStudiedToday)
                    mAdditionalCardsStudiedToday = maxValue;
                if (minValue < mMinStart)
                    mMinStart = minValue;
                for (Iterator iterator16 = getVisibleCards().iterator(); iterator16.hasNext(); ) {
                    Card card9 = (Card) iterator16.next();
                    if (card9.getReady() && !card9.getFlags()[l9]) {
                        card9.getFlags()[l9] = true;
                        if (card9.getCounts()[l9] != -2) {
                            // A -1 count is treated as 0 and capped at the goal's maximum. Each
                            // counted card adds the full maximum to the total. Example: max 10 and
                            // count 14 add 10 done, 10 total and one completed card.
                            int value = card9.getCounts()[l9] == -1 ? 0 : card9.getCounts()[l9];
                            mOverdueReps += value > maxValue ? maxValue : value;
                            mDueCount += maxValue;
                            if (value >= maxValue)
                                mCompletedCount++;
                        }
                    }
                }
            }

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
                    int[] ai = new int[7];
                    Deck deck2 = (Deck) iterator6.next();
                    refreshCards(deck2, true);
                    int l2 = deck2.getOptions().thresholdFor(this);
                    int j2 = deck2.getOptions().getFontSize();
                    int k2 = deck2.getOptions().getFill() * 24;
                    // Mode 3 maps each count onto levels 0 to 6 along the span from font size to
                    // fill*24. Example: start 0, fill 2 gives k2 48 and bounds 1, 5, 11, 19, 31,
                    // 47, 48. A count of 3 is level 2, and 48 or more is level 6.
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
                            // Negative counts (-1, -2) are kept as they are.
                            if (k3 >= 0) {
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
            
            // Rescales counts from goals with a smaller maximum up to the largest maximum.
            // Example: maximum 5, largest 10, count 3 gives 6. The 0.0001 guards against float
            // results landing just below a whole number. The result is capped at 12.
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
                    int l4 = deck2.getOptions().getMargin();
                    // 把较小上限的卡组按比例放大到最大上限
                    if (l4 < mAdditionalCardsStudiedToday && l4 != 0) {
                        Card card4;
                        for (Iterator iterator10 = getVisibleCards().iterator(); iterator10.hasNext(); ) {
                            card4 = (Card) iterator10.next();
                            if (card4.getReady() && !card4.getFlags()[l3]) {
                                card4.getFlags()[l3] = true;
                                int l6 = card4.getCounts()[l3];
                                if (l6 >= 0) {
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
                            // Cards with -1 go to colorComponents[0]. Levels feed components 1 to
                            // 5.
                            if (card6.getCounts()[l7] == -1) {
                                colorComponents[0] += 1.0F;
                                continue;
                            }
                            j8 = card6.getCounts()[l7];
                            // Counts above maxLevel are clamped so the af row index stays in
                            // range.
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

            
            float f7 = 0.0F;
            for (int k7 = 0; k7 < 6; k7++)
                f7 += colorComponents[k7];

            // Turns the sums into fractions of the whole. With no counted card the sum is 0 and
            // every component becomes NaN.
            for (int l7 = 0; l7 < 6; l7++)
                colorComponents[l7] /= f7;

            // getMaxTotal returns this total (batchLearn). batchNew holds the done part.
            batchNew = mOverdueReps;
            batchLearn = mDueCount;
            mDirty3 = true;
        }
    }

    public boolean isLoaded2() {
        return isArchived;
    }


    /**
     * Only valid for combo decks. The filter string is the children's due counts joined by commas,
     * for example "3,0,12". Locale.US keeps the digits ASCII whatever the default locale is.
     */
    public void recalcComboChildren() {
        if (mDeckType != 3)
            appHelper.crashWithMessage("Recalc combo child list called on non-combo deck");
        ArrayList arraylist = new ArrayList();
        for (Iterator iterator = (hidden ? altChildren : childDecks)
             .iterator(); iterator.hasNext();) {
            Deck deck = (Deck) iterator.next();
            arraylist.add(String.format(Locale.US, "%d", deck.getDueCount()));
        }

        setFilterSearch(appHelper.joinList(arraylist, ","));
    }

    public void setFlagged(boolean flag) {
        mSuspended = flag;
        mDirty2 = true;
    }

    /**
     * Byte j at position i is rating slot j of the i-th visible card. Blobs shorter than the card
     * list leave later cards unchanged. Stored values 14 and 15 map to -2 and -1.
     */
    public void fillCountersFromBlobs() {
        if (mDeckType == 3)
            appHelper.crashWithMessage("Why in fillShowCountersFromBlobs for combo deck?");
        mIsLoaded = true;
        if ((blobs[0] != null) || (blobs[1] != null) || (blobs[2] != null)
                || (blobs[3] != null)) {
            int i = 0;
            Card card;
            for (Iterator iterator = getVisibleCards().iterator(); iterator
                    .hasNext(); i++) {
                card = (Card) iterator.next();
                for (int j = 0; j < 4; j++)
                    if ((blobs[j] != null) && (blobs[j].length > i)) {
                        int k = blobs[j][i];
                        // Java bytes are signed, so only non-negative values of 14 or more are
                        // shifted.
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

    /**
     * Open decks answer from isRoot alone: a root allows bits 0 to 2, and a non-root allows only
     * bit 0. Otherwise bit j of counters[i] decides. Example: a counter of 5 gives true for j 0
     * and 2 and false for 1.
     */
    public boolean checkFlag(int i, int j) {
        if (isOpen) {
            if (isRoot && j < 3) {
                return true;
            } else {
                return !isRoot && j == 0;
            }
        }

        // 0 means not loaded yet. A slot whose real size is 0 is reloaded on every call.
        if (counters[i] == 0) {
            counters[i] = getSlotSize(i);
            mNeedsRefresh = true;
        }

        return 1 == (1 & counters[i] >> j);
    }

    

    /**
     * The study list is filled from the active cards only on first use. When active or hidden, the
     * browse list is kept parallel and loses the same index. The index wraps to 0 after the last
     * item is removed.
     */
    public void removeCurrentItem() {
        if (getStudyList2().size() == 0) {
            ensureStudyList().addAll(getActiveCards());
            if (options.isActive() || hidden)
                browseCategoryDeckList.addAll(allCards);
        }
        ensureStudyList().remove(mCurrentIndex);
        if (options.isActive() || hidden)
            browseCategoryDeckList.remove(mCurrentIndex);
        mBrowseDirty = true;
        if (mCurrentIndex == getStudyList2().size())
            mCurrentIndex = 0;
    }

    

    /**
     * Marks the deck dirty only when the value actually changes. setLocked does the same.
     */
    public void setOverride(boolean flag, int i) {
        if (enabledFlags2[i] == flag) {
            return;
        } else {
            enabledFlags2[i] = flag;
            mDirty2 = true;
            return;
        }
    }

    public int[] getCounts() {
        return blobCounts;
    }

    public int getLapses() {
        return mPriority;
    }

    public int countMatching() {
        int i = 0;
        Card card;
        for (Iterator iterator = getVisibleCards().iterator(); iterator
                .hasNext(); ) {
            card = (Card) iterator.next();
            if (card.hasFlag(0))
                i++;
        }

        return i;
    }

    /**
     * Only valid for combo decks. A null deck skips the removal, and flag still triggers the
     * recount and clear.
     */
    public void addRemoveDeckToCombo(Deck deck, boolean flag) {
        if (mDeckType != 3)
            appHelper.crashWithMessage("addRemoveDeckToCombo called on non-combo deck");
        if (deck != null)
            if (!hidden) {
                if (getNewCards().contains(deck)) {
                    getPendingList().remove(deck);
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
        if (flag) {
            recalcComboChildren();
            finishAndClear();
        }
    }

    public void setLocked(boolean flag, int i) {
        if (enabledFlags[i] == flag)
            return;
        enabledFlags[i] = flag;
        mDirty2 = true;
    }

    /**
     * Marks each card ready or not for the given goal deck, or for this deck when the deck is null
     * or this. When enlarged and not filled, every card advances the position, and cards outside
     * rank to minHeight are not ready. When enlarged and filled, only ready cards advance it, so
     * the window counts matching cards. In mode 2 with showLeech, cards at or past the margin are
     * kept and do not use a position.
     */
    public void refreshCards(Deck deck, boolean flag) {
        if (deck == null || deck == this) {
            setCategoryExclusions(null);
            int i = getCategoryLevel();
            int k = options.thresholdFor(this);
            boolean flag2 = options.isEnlarged() && !options.isFilled();
            boolean flag3 = options.isEnlarged() && options.isFilled();
            int i3 = 1;
            int j3 = options.getRank();
            int k3 = options.getMinHeight();
            // The override replaces the window with 1 to maxDays and forces counting mode.
            if (appSettings.maxDaysOverride && options.getMaxDays() != 0) {
                k3 = options.getMaxDays();
                flag3 = true;
                j3 = 1;
            }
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
                        boolean flag4 = options.getMode() == 2
                                && options.getShowLeech()
                                && card1.getStatusAt(k) >= options.getMargin();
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
        boolean flag6 = deck.getOptions().isEnlarged() && !deck.getOptions().isFilled();
        boolean flag7 = deck.getOptions().isEnlarged() && deck.getOptions().isFilled();
        int j1 = 1;
        int l1 = deck.getOptions().getRank();
        int i2 = deck.getOptions().getMinHeight();
        if (appSettings.maxDaysOverride && deck.getOptions().getMaxDays() != 0) {
            i2 = deck.getOptions().getMaxDays();
            flag7 = true;
            l1 = 1;
        }
        Card card;
        for (Iterator iterator1 = ((!flag6 && !flag7) ? getVisibleCards()
                : getCardList2()).iterator(); iterator1.hasNext(); ) {
            card = (Card) iterator1.next();
            // When hidden, a card from a deck other than a non-combo goal resets the position
            // counter and is not ready.
            if (hidden && deck.getType() != 3 && card.getDeck() != deck)
                j1 = 0;
            if (flag6 && (j1 < l1 || j1 > i2))
                card.setReady(false);
            else if (hidden && deck.getType() != 3
                    && card.getDeck() != deck)
                card.setReady(false);
            else if (hidden && deck.getType() == 3
                    && !deck.getNewCards().contains(card.getDeck()))
                card.setReady(false);
            else {
                card.setReady(deck.matchesCard(card, l, j, flag, this));
                if (flag7) {
                    boolean flag8 = options.getMode() == 2
                            && deck.getOptions().getShowLeech()
                            && card.getStatusAt(l) >= deck.getOptions().getMargin();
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

    /**
     * Recurses through sub-decks, each of which must also be a combo deck. Each finishAndClear
     * call runs after the iterator hands over the next deck.
     */
    public void finishAndClear() {
        if (mDeckType != 3)
            appHelper.crashWithMessage("Finish and clear called on non-combo deck");
        finishStudy();
        refreshCounts(true, true);
        Deck deck;
        for (Iterator iterator = findSubDecks(this)
                .iterator(); iterator.hasNext(); deck.finishAndClear())
            deck = (Deck) iterator.next();
    }

    public int getRepetitions() {
        return mInterval;
    }

    public int getLimit2() {
        return mLimit2;
    }
}
