package deck;

import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import app.model.CardSlots;
import app.model.DeckStats;
import app.model.ProductInfo;

public class Deck {
    public int answerCount;

    public int cardTotalSaved;

    public double averageEase;

    public int bestScore;

    public boolean isOpen;

    boolean compact;

    private static final AppHelper helper = AppHelper.getInstance();

    private static final AppSettings settings = AppSettings.getInstance();

    private int cardsLeft;
    private int studyMode;
    private ArrayList cardsCache;
    private int categoryTotal;
    private int correctCount;
    private int lrnCount;
    private int wrongCount;
    private ArrayList allCards;
    private boolean buried;
    private boolean locked;
    private boolean answered;
    private int overdueCount;
    private boolean browseDirty;
    private int batchRev;
    private int categoryCount;
    private int answeredCount;
    private boolean archived;
    private boolean autoBury;
    private double easeFactor;
    private double avgInterval;
    private double averageEase2;
    private boolean deleted2;
    private boolean loaded;
    private int cardIndexA;
    private int cardIndexB;
    private int countB;
    private int lapseCount;
    private int dayLimit;
    private int dueOffset;
    private boolean allLearned;
    private int currentIndex;
    private boolean buried2;
    private int answers;
    private ArrayList filterList;
    private ArrayList cardList2;
    private byte[][] blobs = new byte[4][];
    private int[] blobCounts = new int[6];
    private int deckId;
    private int sortOrder;
    private CardSlots scheduler;
    private boolean dirty2;
    private boolean needsRefresh;
    private boolean dirtyProperties;
    private String name;
    private String description;
    private int deckType;
    private String deckColor;
    private String tags;
    private int parentId;
    private int counter;
    private int cardCount2;
    private String description2;
    private boolean autoPlay;
    private boolean dueOnly;
    private String frontText;
    private DeckOptions options;
    private int clientId;
    private boolean cloudDirty;

    /**
     * Records one answer for the card at currentIndex, advances currentIndex and updates the
     * per-slot stats of the card's deck. Stats for compact or autoBury study (practice) skip the
     * schedule update and the mode 2 and mode 3 tallies.
     */
    public void answerCard(int answer, String editText) {
        String firstLine = editText;
        // currentIndex must lie in [0, getActiveCards().size()) before it is used to read a card
        // below.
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
        // A card with no matching entry in allCards is taken to belong to this deck.
        if (currentIndex < allCards.size()) {
            srcDeck = (Deck) allCards.get(currentIndex);
        } else {
            srcDeck = this;
        }
        int slot = srcDeck.getOptions().thresholdFor(this);
        getDeckIds().add(new Integer(answer));
        answered = true;
        if (autoBury) {
            // Only the first line of a typed answer is kept
            if (editText != null && editText.contains("\n")) {
                firstLine = editText.substring(0, editText.indexOf("\n"));
            }
            getOrCreateCardList().add(answer == 1 || answer == 2 || firstLine == null ? "" : firstLine);
        }
        // Answer 0 is never counted, and answer 3 is not counted while getShowOverdue() is on.
        if (answer != 0 && (answer != 3 || !options.getShowOverdue())) {
            answers++;
        }
        // Advanced only after srcCard has been read, so the answered card is the one at the old
        // index.
        currentIndex++;
        needsRefresh = true;
        // Seconds with a fractional part, e.g. 1500 ms becomes 1.5.
        srcCard.getValues()[slot] = System.currentTimeMillis() / 1000.0;
        if (settings.autoClearReviewed) {
            srcCard.getDeck().clearReviewedInTree();
        }
        DeckStats deckStats = srcCard.getDeck().getStats().getOrCreateSlot(slot);
        boolean practice = compact || autoBury;
        if (practice) {
            if (answer != 3) {
                deckStats.reviewCards.add(1);
                if (answer != 0) {
                    deckStats.relearnCards.add(1);
                }
            }
        } else {
            if (options.getMode() == 3 && studyMode == 0) {
                if (srcCard.getStatusAt(slot) >= srcDeck.getOptions().getOffset() - 1 && answer == 1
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
                // Both values are capped at the margin, so the amount added to buriedCards is at
                // most the margin. Example: status 2 and hint 4 with margin 5 adds 2, but hint 9
                // adds 3.
                int scheduleBefore = helper.minValue(srcCard.getStatusAt(slot), srcDeck.getOptions().getMargin());
                updateCardSchedule(srcCard, slot, answer, true, srcDeck);
                int scheduleAfter = helper.minValue(srcCard.getScheduleHint(), srcDeck.getOptions().getMargin());
                deckStats.buriedCards.add(scheduleAfter - scheduleBefore);
            }
            if (options.getMode() == 3 && studyMode == 1 && answer <= 2) {
                deckStats.addEvenCount(1, srcCard.getRepsAt(slot));
                if (answer != 0) {
                    deckStats.addOddCount(1, srcCard.getRepsAt(slot));
                }
            }
        }
        if (options.getMode() == 2 && !practice) {
            // categoryTotal is only counted while buried2 is off, but categoryCount below is
            // counted either way.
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
            archived = false;
            // archived is recomputed on every answer. It is set when answers lags the active card
            // count, or when every card is counted but some visible card has a negative field
            // level.
            if (options.getEnabled() && overdueCount == 0 && !buried2) {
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
            allLearned = false;
            // allLearned is set only if every active card has field level -1.
            if (getAllCards().size() == getActiveCards().size() && overdueCount != 0 && !archived) {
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
            // These counts are rebuilt from scratch on each answer and stay 0 until getAllCards()
            // has as many entries as there are active cards.
            correctCount = 0;
            lrnCount = 0;
            wrongCount = 0;
            if (getAllCards().size() == getActiveCards().size()) {
                double now = helper.nowSeconds();
                double dayStart = getDayStartTime();
                for (int index = 0; index < getAllCards().size(); index++) {
                    Card card = (Card) getActiveCards().get(index);
                    int answerCode = (Integer) getAllCards().get(index);
                    Deck cardDeck;
                    if (index < allCards.size()) {
                        cardDeck = (Deck) allCards.get(index);
                    } else {
                        cardDeck = this;
                    }
                    int cardSlot = cardDeck.getOptions().thresholdFor(this);
                    if (studyMode == 0) {
                        if (card.getStatusAt(cardSlot) >= cardDeck.getOptions().getOffset() - 1 && answerCode == 1
                                || answerCode >= 2 && answerCode != 250) {
                            correctCount++;
                        }
                    } else {
                        boolean due;
                        if (studyMode != 1) {
                            double dueTime = card.getDueTime(cardSlot);
                            // A due time after the start of the day on a card with nonzero status
                            // is pushed to one second past now, so the card is not counted as due.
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
                        } else if (!due && answerCode == 0 && options.getStartOffset() == 0) {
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
        return loaded;
    }

    public ArrayList cardsFrom(int limit) {
        return sortedCards(limit, false);
    }

    public void setLevel2(int level) {
        cardCount2 = level;
        dirty2 = true;
    }

    /**
     * The second study list is used only when dueOnly is on and that list is non-empty. Otherwise
     * the active cards are counted.
     */
    public int cardCount() {
        return dueOnly
        && getStudyList2()
        .size() != 0
        ? getStudyList2()
        .size()
        : getActiveCards()
        .size();
    }

    private class CardBucket {
        private ArrayList cards;

        CardBucket(ArrayList cards) {
            this.cards = cards;
        }

        public ArrayList getCards() {
            return cards;
        }
    }

    private static class DeckComparator implements Comparator {
        public int compareDecks(Deck deck1, Deck deck2) {
            // Compares values directly instead of subtracting them, so extreme positions cannot
            // overflow.
            return deck1.getPosition3() < deck2.getPosition3()
            ? -1
            : deck1.getPosition3() > deck2.getPosition3()
            ? 1
            : 0;
        }

        @Override
        public int compare(Object thiz, Object that) {
            return compareDecks((Deck) thiz, (Deck) that);
        }
    }

    private static class CardOrderComparator implements Comparator {
        public int compareFieldOrder(Deck deck1, Deck deck2) {
            // With no pending list, or a deck without a label, every pair compares equal.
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
                // Each deck's rank is the position of the first list entry whose sku matches its
                // label, or -1 if none matches.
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
            // A deck whose label is not in the list compares equal to every other deck, so sorting
            // does not move it relative to the rest.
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
}
