/*
 * Pairs a Card with a Deck and sorts lists of such pairs in place. Each comparator asks the
 * entry's own Deck options for a sort index and reads the Card's per-index values at that index,
 * so entries from different decks can be compared on different indices. Most orderings first put
 * "pinned" entries ahead: those with status 0 and a nonzero review flag at that index.
 * Collections.sort is stable, so entries that compare equal keep their input order.
 */
package app.model;

import app.deck.Card;
import app.deck.Deck;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CardSortEntry {

    /**
     * Supplies the per-index values (reps, status, ease, due time, review flag) that the
     * comparators compare.
     */
    public Card cardStore;
    /**
     * Only its options' getSortIndex is used here, to pick which index of cardStore to read.
     */
    public Deck card;

    public CardSortEntry(Card cardStore, Deck card) {
        this.cardStore = cardStore;
        this.card = card;
    }

    /**
     * Orders pinned entries first, then by ascending getDueTime.
     */
    public static void sortByDue(ArrayList items) {
        Collections.sort(items, new IntervalComparator());
    }

    /**
     * Orders by ascending reps, then status 0 before nonzero status, then by higher ease first.
     */
    public static void sortByInterval(ArrayList items) {
        Collections.sort(items, new DueComparator());
    }

    /**
     * Orders pinned entries first, then by higher reps first.
     */
    public static void sortByMaturity(ArrayList items) {
        Collections.sort(items, new MaturityComparator());
    }

    /**
     * Only moves pinned entries ahead; otherwise the stable sort keeps the existing order.
     */
    public static void sortByNew(ArrayList items) {
        Collections.sort(items, new NewCardComparator());
    }

    private static class DueComparator
            implements Comparator {
        public int compare(Object lhsx, Object rhsx) {
            CardSortEntry lhs = (CardSortEntry) lhsx;
            CardSortEntry rhs = (CardSortEntry) rhsx;

            int slot1 = lhs.card.getOptions().getSortIndex();
            int slot2 = rhs.card.getOptions().getSortIndex();

            if (lhs.cardStore.getRepsAt(slot1) < rhs.cardStore.getRepsAt(slot2)) {
                return -1;
            }
            if (lhs.cardStore.getRepsAt(slot1) > rhs.cardStore.getRepsAt(slot2)) {
                return 1;
            }
            // Reached only when reps are equal. Example: reps 3 and 3 with statuses 0 and 2 put
            // lhs first.
            if (lhs.cardStore.getStatusAt(slot1) == 0 && rhs.cardStore.getStatusAt(slot2) != 0) {
                return -1;
            }
            if (lhs.cardStore.getStatusAt(slot1) != 0 && rhs.cardStore.getStatusAt(slot2) == 0) {
                return 1;
            }
            // Reversed comparison: the larger ease sorts earlier.
            if (lhs.cardStore.getEaseAt(slot1) > rhs.cardStore.getEaseAt(slot2)) {
                return -1;
            }
            if (lhs.cardStore.getEaseAt(slot1) < rhs.cardStore.getEaseAt(slot2)) {
                return 1;
            }
            return 0;
        }
    }


    private static class IntervalComparator
            implements Comparator {

        public int compareInterval(CardSortEntry lhs, CardSortEntry rhs) {

            int slot1 = lhs.card.getOptions().getSortIndex();
            int slot2 = rhs.card.getOptions().getSortIndex();

            // Pinned means status 0 with a nonzero review flag at the entry's sort index.
            boolean pinned1 = (lhs.cardStore.getStatusAt(slot1) == 0 && lhs.cardStore.getReviewFlag(slot1) != 0);
            boolean pinned2 = (rhs.cardStore.getStatusAt(slot2) == 0 && rhs.cardStore.getReviewFlag(slot2) != 0);

            if (pinned1 && !pinned2) {
                return -1;
            }
            if (!pinned1 && pinned2) {
                return 1;
            }
            // Uses < and > rather than subtraction, so any size of due time compares without
            // overflow.
            if (lhs.cardStore.getDueTime(slot1) < rhs.cardStore.getDueTime(slot2)) {
                return -1;
            }
            if (lhs.cardStore.getDueTime(slot1) > rhs.cardStore.getDueTime(slot2)) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object lhsx, Object rhsx) {
            CardSortEntry lhs = (CardSortEntry) lhsx;
            CardSortEntry rhs = (CardSortEntry) rhsx;
            return this.compareInterval(lhs, rhs);
        }
    }

    private static class MaturityComparator
            implements Comparator {

        public int compareMaturity(CardSortEntry lhs, CardSortEntry rhs) {

            int slot1 = lhs.card.getOptions().getSortIndex();
            int slot2 = rhs.card.getOptions().getSortIndex();

            boolean pinned1 = (lhs.cardStore.getStatusAt(slot1) == 0 && lhs.cardStore.getReviewFlag(slot1) != 0);
            boolean pinned2 = (rhs.cardStore.getStatusAt(slot2) == 0 && rhs.cardStore.getReviewFlag(slot2) != 0);

            if (pinned1 && !pinned2) {
                return -1;
            }
            if (!pinned1 && pinned2) {
                return 1;
            }
            // Reversed comparison: more reps sort earlier among entries with the same pinned
            // state.
            if (lhs.cardStore.getRepsAt(slot1) > rhs.cardStore.getRepsAt(slot2)) {
                return -1;
            }
            if (lhs.cardStore.getRepsAt(slot1) < rhs.cardStore.getRepsAt(slot2)) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object lhsx, Object rhsx) {
            CardSortEntry lhs = (CardSortEntry) lhsx;
            CardSortEntry rhs = (CardSortEntry) rhsx;
            return this.compareMaturity(lhs, rhs);
        }
    }

    private static class NewCardComparator
            implements Comparator {
        @Override
        public int compare(Object lhsx, Object rhsx) {
            CardSortEntry lhs = (CardSortEntry) lhsx;
            CardSortEntry rhs = (CardSortEntry) rhsx;

            int slot1 = lhs.card.getOptions().getSortIndex();
            int slot2 = rhs.card.getOptions().getSortIndex();

            boolean pinned1 = (lhs.cardStore.getStatusAt(slot1) == 0 && lhs.cardStore.getReviewFlag(slot1) != 0);
            boolean pinned2 = (rhs.cardStore.getStatusAt(slot2) == 0 && rhs.cardStore.getReviewFlag(slot2) != 0);

            if (pinned1 && !pinned2) {
                return -1;
            }
            if (!pinned1 && pinned2) {
                return 1;
            }
            return 0;
        }
    }

}
