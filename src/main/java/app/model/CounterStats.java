/*
 * Keeps rolling counters: 30 daily buckets and 12 period buckets, with index 0 the newest and
 * higher indices older. Values shifted off the end are added to droppedDays and droppedPeriods.
 * add writes straight to index 0. addPending gathers fractional amounts that flushPending turns
 * into whole counts, and most readers flush and call owner.refreshDate before reading. The byte
 * form is little-endian: a 4-byte dropped-days total and 30 signed 16-bit days, optionally
 * followed by a 4-byte dropped-periods total and 12 4-byte periods. A second constructor builds an
 * aggregate across several decks.
 */
package app.model;

import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;

public class CounterStats {

    private int[] dailyCounts = new int[30];
    private int[] periodCounts = new int[12];
    /**
     * Null in aggregates built from DeckRef lists; getDailyCounts and getPeriodCounts call
     * refreshDate on it with no null check.
     */
    private DeckStats owner;
    /**
     * Running total from addPending; each 10 units becomes one count when flushed.
     */
    private double pendingValue;
    public int droppedDays;
    public int droppedPeriods;
    private static final AppHelper utils = AppHelper.getInstance();

    /**
     * Sums one category across the referenced slots, skipping refs whose slot is empty. curCounter
     * 0 to 5 picks a named category, 7 builds a day marker instead, and any other value falls to
     * matureCards.
     */
    public CounterStats(ArrayList refs, int curCounter) {
        int earliestTime = 0;
        for (DeckRef ref : (ArrayList<DeckRef>) refs) {
            DeckStats deckstats = ref.deck.getStats().getSlot(ref.index);
            if (deckstats == null) continue;
            if (curCounter != 7) {
                CounterStats counterstats;
                if (curCounter == 0) {
                    counterstats = deckstats.newCards;
                } else if (curCounter == 1) {
                    counterstats = deckstats.learningCards;
                } else if (curCounter == 2) {
                    counterstats = deckstats.reviewCards;
                } else if (curCounter == 3) {
                    counterstats = deckstats.relearnCards;
                } else if (curCounter == 4) {
                    counterstats = deckstats.suspendedCards;
                } else if (curCounter == 5) {
                    counterstats = deckstats.buriedCards;
                } else {
                    counterstats = deckstats.matureCards;
                }
                // Reads through the private getters, so each source flushes its pending value and
                // refreshes its date before being summed. The arrays returned are the source's
                // own, not copies.
                int[] daily = counterstats.getDailyCounts();
                for (int i = 0; i < 30; ++i) {
                    dailyCounts[i] += daily[i];
                }
                droppedDays += counterstats.droppedDays;
                int[] days = counterstats.getPeriodCounts();
                for (int i = 0; i < 12; ++i) {
                    periodCounts[i] += days[i];
                }
                droppedPeriods += counterstats.droppedPeriods;
            } else {
                // track the earliest non-zero lastSync day
                int lastSync = deckstats.lastSync;
                // Keeps the earliest nonzero lastSync across all refs; zero means never synced and
                // is ignored.
                if (lastSync != 0 && (lastSync < earliestTime || earliestTime == 0)) {
                    earliestTime = lastSync;
                }
            }
        }
        // Marks one count per day since the earliest sync, counting today. Example: earliest 100
        // and today 110 give maxDays 11, with days 0 to 10 set to 1 and droppedDays 0. Earliest 60
        // gives maxDays 51, all 30 days set, and droppedDays 21, so getAllTimeValue returns 51.
        if (curCounter == 7 && earliestTime != 0) {
            int nowDay = utils.daysSinceEpoch(utils.nowSeconds());
            int maxDays = nowDay - earliestTime + 1;
            int shiftDays = utils.minValue(maxDays, 30);
            droppedDays = maxDays - shiftDays;
            for (int i = 0; i < shiftDays; ++i) {
                dailyCounts[i] = 1;
            }
        }
    }

    /**
     * len is a size in 4-byte units. A value of 16 means 64 bytes (dropped days plus 30 shorts)
     * with periods zeroed. A value of 30 means the 120-byte form that writeAllData produces; its
     * last 4 padding bytes are not read. bytes must hold that many bytes from byteIndex.
     */
    public CounterStats(byte[] bytes, int byteIndex, int len, DeckStats owner) {
        int val;
        if (len != 16 && len != 30) {
            utils.crashWithMessage("RollingStat init has bad intLength param.");
        }
        this.owner = owner;
        // Little-endian 32-bit read, lowest byte first.
        val = (bytes[byteIndex] & 255) + ((bytes[byteIndex + 1] & 255) << 8) + ((bytes[byteIndex + 2] & 255) << 16) + ((bytes[byteIndex + 3] & 255) << 24);
        ++byteIndex;
        ++byteIndex;
        ++byteIndex;
        ++byteIndex;
        this.droppedDays = val;

        for (int i = 0; i < 30; ++i) {
            val = (bytes[byteIndex] & 255) + ((bytes[byteIndex + 1] & 255) << 8);
            // Two bytes are read little-endian and then sign-extended, so stored negatives come
            // back negative.
            val = utils.toSignedShort(val);
            this.dailyCounts[i] = val;
            ++byteIndex;
            ++byteIndex;
        }


        if (len == 16) {
            this.droppedPeriods = 0;
            for (int i = 0; i < 12; ++i) {
                this.periodCounts[i] = 0;
            }
        } else {
            val = (bytes[byteIndex] & 255) + ((bytes[byteIndex + 1] & 255) << 8) + ((bytes[byteIndex + 2] & 255) << 16) + ((bytes[byteIndex + 3] & 255) << 24);
            ++byteIndex;
            ++byteIndex;
            ++byteIndex;
            ++byteIndex;
            this.droppedPeriods = val;

            for (int i = 0; i < 12; ++i) {
                val = (bytes[byteIndex] & 255) + ((bytes[byteIndex + 1] & 255) << 8) + ((bytes[byteIndex + 2] & 255) << 16) + ((bytes[byteIndex + 3] & 255) << 24);
                ++byteIndex;
                ++byteIndex;
                ++byteIndex;
                ++byteIndex;
                this.periodCounts[i] = val;
            }

        }

    }

    /**
     * Returns the live array, so callers that change it change this counter.
     */
    private int[] getDailyCounts() {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        this.owner.refreshDate();
        return this.dailyCounts;
    }

    private int[] getPeriodCounts() {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        this.owner.refreshDate();
        return this.periodCounts;
    }

    /**
     * Adds to both today's day bucket and the current period, and marks the owning Deck dirty
     * through the owner chain. A null owner skips both the refresh and the dirty mark.
     */
    public void add(int value) {
        if (this.owner != null) {
            this.owner.refreshDate();
        }
        this.dailyCounts[0] += value;
        this.periodCounts[0] += value;
        if (this.owner != null) {
            this.owner.owner.listener.markDirty();
        }
    }

    /**
     * Values of zero or less are ignored. Example: adding 7 and then 8 leaves 15 pending, which
     * flushes as 2.
     */
    public void addPending(double value) {
        if (value <= 0) {
            return;
        }
        if (this.owner != null) {
            this.owner.refreshDate();
        }
        this.pendingValue += value;
    }

    /**
     * Raw read with no flush and no date refresh, unlike getDayValue.
     */
    public int getDay(int offset) {
        return this.dailyCounts[offset];
    }

    /**
     * The 30 daily buckets plus everything already shifted off the end.
     */
    public int getAllTimeValue() {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        if (this.owner != null) {
            this.owner.refreshDate();
        }
        int total = 0;
        for (int i = 0; i < 30; ++i) {
            total += this.dailyCounts[i];
        }
        return total + this.droppedDays;
    }

    /**
     * Only the last seven days, 0 to 6, are accepted.
     */
    public int getDayValue(int offset) {
        if (offset < 0 || offset > 6) {
            utils.crashWithMessage("Invalid dayOffset");
        }
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        if (this.owner != null) {
            this.owner.refreshDate();
        }
        return this.dailyCounts[offset];
    }

    /**
     * Sums the 30 daily buckets only; droppedDays is not included.
     */
    public int getMonthValue() {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        if (this.owner != null) {
            this.owner.refreshDate();
        }
        int total = 0;
        for (int i = 0; i < 30; ++i) {
            total += this.dailyCounts[i];
        }
        return total;
    }

    /**
     * weeks 0 to 3 are accepted. Week 0 covers the houseKeep days from the configured week start
     * (getTextSize() + 1) through today. Later weeks are full 7-day blocks after that. Example:
     * day of week 3 and target 5 give rightNow 10 and houseKeep 6, so week 0 sums indices 0 to 5,
     * week 1 sums 6 to 12 and week 3 sums 20 to 26.
     */
    public int getWeekValue(int weeks) {
        if (weeks < 0 || weeks > 3) {
            utils.crashWithMessage("Invalid weekOffset");
        }
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        if (this.owner != null) {
            this.owner.refreshDate();
        }

        int houseKeep = 0;
        int rightNow = utils.getDayOfWeek();
        int target = AppSettings.getInstance().getDeckDatabase().getTextSize() + 1;

        // Wraps to the next week so houseKeep stays positive when today's number is below the week
        // start.
        if (rightNow < target) {
            rightNow = rightNow + 7;
        }
        houseKeep = rightNow - target + 1;

        int out = 0;
        int start;
        int end;

        if (weeks == 0) {
            start = 0;
        } else {
            start = (weeks - 1) * 7 + houseKeep;
        }
        if (weeks == 0) {
            end = houseKeep;
        } else {
            end = 7;
        }
        for (int i = start; i < start + end; ++i) {
            out += this.dailyCounts[i];
        }
        return out;
    }

    /**
     * Raw read: no flush and no date refresh.
     */
    public int getPeriodCount(int periods) {
        return this.periodCounts[periods];
    }


    public void flushPending() {
        if (this.pendingValue == 0) {
            return;
        }
        // Divides by 10 and rounds half up: 14 gives 1 and 15 gives 2. Pending is cleared even
        // when the result is 0, so amounts under 5 are lost.
        int rounded = (int) (this.pendingValue / 10.0 + 0.5);
        this.dailyCounts[0] += rounded;
        this.periodCounts[0] += rounded;
        this.pendingValue = 0;
    }

    /**
     * Moves counts toward older indices. Values that would pass index 29 or 11 go into the dropped
     * totals, and freed low slots become 0. Walking from the top down lets each slot read its
     * source before that source is overwritten. Example: dayShift 2 adds indices 28 and 29 to
     * droppedDays, moves i-2 into i and zeroes 0 and 1; a shift of 30 or more drops everything.
     */
    public void shiftCounts(int dayShift, int periodShift) {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        if (dayShift > 0) {
            for (int i = 30 - 1; i >= 0; --i) {
                if (i + dayShift > 30 - 1) {
                    this.droppedDays += this.dailyCounts[i];
                }
                int fromIndex = i - dayShift;
                if (fromIndex >= 0) {
                    this.dailyCounts[i] = this.dailyCounts[fromIndex];
                } else {
                    this.dailyCounts[i] = 0;
                }
            }

        }
        if (periodShift > 0) {
            for (int i = 12 - 1; i >= 0; --i) {
                if (i + periodShift > 12 - 1) {
                    this.droppedPeriods += this.periodCounts[i];
                }
                int fromIndex = i - periodShift;
                if (fromIndex >= 0) {
                    this.periodCounts[i] = this.periodCounts[fromIndex];
                } else {
                    this.periodCounts[i] = 0;
                }
            }

        }
    }

    /**
     * Writes 64 bytes, the layout the reader takes with len 16.
     */
    public void writeDailyData(byte[] bytes, int byteIndex) {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        int val;
        val = this.droppedDays;
        bytes[byteIndex] = (byte) val;
        bytes[byteIndex + 1] = (byte) (val >> 8);
        bytes[byteIndex + 2] = (byte) (val >> 16);
        bytes[byteIndex + 3] = (byte) (val >> 24);
        byteIndex += 4;
        for (int i = 0; i < 30; ++i) {
            val = this.dailyCounts[i];
            // Clamped to 16 bits because only two bytes are stored and the reader sign-extends
            // them.
            val = utils.clampToShort(val);
            bytes[byteIndex] = (byte) val;
            bytes[byteIndex + 1] = (byte) (val >> 8);
            byteIndex += 2;
        }
    }

    /**
     * Writes 120 bytes, the layout the reader takes with len 30. Period counts keep the full 32
     * bits, and the last 4 zero bytes bring the total to 30 units.
     */
    public void writeAllData(byte[] bytes, int byteIndex) {
        if (this.pendingValue != 0) {
            this.flushPending();
        }
        int val;
        val = this.droppedDays;
        bytes[byteIndex] = (byte) val;
        bytes[byteIndex + 1] = (byte) (val >> 8);
        bytes[byteIndex + 2] = (byte) (val >> 16);
        bytes[byteIndex + 3] = (byte) (val >> 24);
        byteIndex += 4;
        for (int i = 0; i < 30; ++i) {
            val = this.dailyCounts[i];
            val = utils.clampToShort(val);
            bytes[byteIndex] = (byte) val;
            bytes[byteIndex + 1] = (byte) (val >> 8);
            byteIndex += 2;
        }
        val = this.droppedPeriods;
        bytes[byteIndex] = (byte) val;
        bytes[byteIndex + 1] = (byte) (val >> 8);
        bytes[byteIndex + 2] = (byte) (val >> 16);
        bytes[byteIndex + 3] = (byte) (val >> 24);
        byteIndex += 4;

        for (int i = 0; i < 12; ++i) {
            val = this.periodCounts[i];
            bytes[byteIndex] = (byte) val;
            bytes[byteIndex + 1] = (byte) (val >> 8);
            bytes[byteIndex + 2] = (byte) (val >> 16);
            bytes[byteIndex + 3] = (byte) (val >> 24);
            byteIndex += 4;
        }
        // four trailing zero bytes
        bytes[byteIndex] = 0;
        bytes[byteIndex + 1] = 0;
        bytes[byteIndex + 2] = 0;
        byteIndex += 3;
        bytes[byteIndex] = 0;
    }

}
