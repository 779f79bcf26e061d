/*
 * Holds one deck's statistics: two day stamps, seven CounterStats groups and six running counts.
 * Loading always ends in load, which reads a little-endian byte record. The record's length in
 * 4-byte words (72, 88, 120 or 218) decides how many groups it holds and how wide each group is.
 * The string constructor first packs comma fields into that same byte layout. Data goes back out
 * as bytes through writeV1 or writeV2, or as comma text through serialize, whose format follows
 * cardCount from the current settings. refreshDate shifts the groups forward when the day changes,
 * and the list constructor sums the counts of child decks.
 */
package app.model;

import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DeckStats {

  private static final AppHelper log = AppHelper.getInstance();

  /**
   * Null after the list constructor and after a rejected string line. A rejected line also leaves
   * every group null.
   */
  public CardSlots owner;
  public int version; // day offset added to today in refreshDate()
  public int lastSync; // days since epoch
  /**
   * Day number the groups are aligned to. refreshDate compares it with today's day number.
   */
  public int lastDay;
  public CounterStats newCards;
  public CounterStats learningCards;
  public CounterStats reviewCards;
  public CounterStats relearnCards;
  public CounterStats suspendedCards;
  public CounterStats buriedCards;
  public CounterStats matureCards;
  /**
   * Only the list constructor sets this group. load, the writers, the string forms and refreshDate
   * never touch it.
   */
  public CounterStats extraCards;
  /**
   * Three age bands times two columns. Index 2*band holds the first column (addEvenCount,
   * getFirstCount) and 2*band+1 the second (addOddCount, getSecondCount).
   */
  public int[] counts = new int[6];

  public DeckStats(String statsString, CardSlots parent) {
    owner = parent;
    int numFields = cardCount();
    // Sized for the current settings' record, 480 or 872 bytes. The 316-field line is accepted
    // only when the larger buffer is in use, so it always fits.
    byte[] statsBytes = new byte[numFields * 4];
    for (int counter = 0; counter < cardCount() * 4; counter++) {
      statsBytes[counter] = 0;
    }
    String[] fields = statsString.split(",", -1);
    // The accepted counts are 132, 163, 225 and 316 fields: two stamps, then 4, 5 or 7 groups of
    // 31 fields (or 7 groups of 44), then six totals.
    if (!((fields.length == 2+4*31+6) || (fields.length == 2+5*31+6) ||
    ((fields.length == 2+7*31+6)) || ((fields.length == 2+7*44+6) && (cardCount() == 218)))) { // invalid line
      owner = null;
      return;
    }
    int i = 0;
    int p = 0;

    // Each stamp keeps only its low 16 bits.
    for (int n = 0; n < 2; n++) { // lastSync, lastDay
      int value = log.parseIntSafe(fields[i++]);
      statsBytes[p++] = (byte) value;
      statsBytes[p++] = (byte) (value >> 8);
    }
    // Bytes 4..7 stay zero, filling the 8-byte header that load skips over.
    p += 4;
    // Both 225 and 316 fields give 7 groups.
    int cardTypes = (fields.length == 2+4*31+6) ? 4 : (fields.length == 2+5*31+6) ? 5 : 7;

    for (int c = 0; c < cardTypes; c++) { // arrays
      // Each group starts with a 4-byte value followed by 30 two-byte day values, 64 bytes in all.
      int value = log.parseIntSafe(fields[i++]); // dropped days
      statsBytes[p++] = (byte) value;
      statsBytes[p++] = (byte) (value >> 8);
      statsBytes[p++] = (byte) (value >> 16);
      statsBytes[p++] = (byte) (value >> 24);

      for (int n = 0; n < 30; n++) {
        // Only the low two bytes of the clampToShort result are written.
        value = log.clampToShort(log.parseIntSafe(fields[i++]));
        statsBytes[p++] = (byte) value;
        statsBytes[p++] = (byte) (value >> 8);
      }
      // Adds 13 * 4 + 4 = 56 bytes, growing the group from 64 to 120 bytes, which is the width
      // load uses when gridCount is 30.
      if (fields.length == 2+7*44+6) {
        for (int n = 0; n < 13; n++) { // additional fields of the extended format
          value = log.parseIntSafe(fields[i++]);
          statsBytes[p++] = (byte) value;
          statsBytes[p++] = (byte) (value >> 8);
          statsBytes[p++] = (byte) (value >> 16);
          statsBytes[p++] = (byte) (value >> 24);
        }
        p += 4; // skip 4 bytes
      }
    }
    for (int c = 0; c < 6; c++) { // totals
      int value = log.parseIntSafe(fields[i++]);
      statsBytes[p++] = (byte) value;
      statsBytes[p++] = (byte) (value >> 8);
      statsBytes[p++] = (byte) (value >> 16);
      statsBytes[p++] = (byte) (value >> 24);
    }
    // p/4 is the version load expects: 4 groups give 8 + 4*64 + 24 = 288 bytes, which is 72 words.
    // Five groups give 88 words, seven give 120, and the extended seven give 8 + 7*120 + 24 = 872
    // bytes, which is 218 words.
    load(statsBytes, 0, p / 4); // p = total bytes
  }

  // constructor methods ---------------------------------------------------------------------------
  //
  // combines the stats of the given deck references
  public DeckStats(ArrayList children) {
    owner = null;
    lastSync = 0;
    // version stays 0 here, so a refreshDate on the same day finds days equal to lastDay and
    // shifts nothing.
    lastDay = log.daysSinceEpoch(log.nowSeconds());
    // Each group is built from the same children with its group index 0..7.
    newCards = new CounterStats(children, 0);
    learningCards = new CounterStats(children, 1);
    reviewCards = new CounterStats(children, 2);
    relearnCards = new CounterStats(children, 3);
    suspendedCards = new CounterStats(children, 4);
    buriedCards = new CounterStats(children, 5);
    matureCards = new CounterStats(children, 6);
    extraCards = new CounterStats(children, 7);
    for (DeckRef ref : (ArrayList<DeckRef>) children) {
      DeckStats subStats = ref.deck.getStats().getSlot(ref.index);
      // Children whose slot has no stats add nothing and leave lastSync unchanged.
      if (subStats == null) continue; // ignore missing stats
      int[] subCounts = subStats.getCounts();
      for (int count2 = 0; count2 < 6; count2++) {
        counts[count2] += subCounts[count2];
      }
      // Keeps the smallest lastSync seen, except that a zero is replaced by the next child's
      // value. Children with 5 and 3 give 3; children with 5, 0 and 7 give 7.
      if ((subStats.lastSync < lastSync) || (lastSync == 0))
        lastSync = subStats.lastSync;
    }
  }

  public DeckStats(byte[] statsBlock, int statsOffset, CardSlots parent, int statsVersion) {
    owner = parent;
    load(statsBlock, statsOffset, statsVersion);
  }

  // record length in 4-byte words
  public static int cardCount() {
    // Read from settings on each call. A settings change therefore alters the buffer size, the
    // accepted line formats and serialize's output.
    return AppSettings.getInstance().extendedStatsEnabled? 218 : 120;
  }

  /**
   * Writes 2 + 7*31 + 6 = 225 fields, the seven-group form the string constructor accepts.
   * extraCards is not written.
   */
  private String toLegacyString() { // inverse of DeckStats(String, CardSlots)
    ArrayList dataFields = new ArrayList();
    dataFields.add("" + lastSync);
    dataFields.add("" + lastDay);
    for (int n = 0; n < 7; n++) {
      CounterStats grid;
      if (n == 0) grid = newCards;
      else if (n == 1) grid = learningCards;
      else if (n == 2) grid = reviewCards;
      else if (n == 3) grid = relearnCards;
      else if (n == 4) grid = suspendedCards;
      else if (n == 5) grid = buriedCards;
      else grid = matureCards; // n == 6
      grid.flushPending();
      dataFields.add("" + grid.droppedDays);
      for (int p = 0; p < 30; p++) {
        dataFields.add("" + grid.getDay(p));
      }
    }
    for (int t = 0; t < 6; t++) {
      dataFields.add("" + counts[t]);
    }
    return log.joinList(dataFields, ",");
  }

  /**
   * Writes 2 + 7*44 + 6 = 316 fields. Each group has its 31 legacy fields plus droppedPeriods and
   * 12 period counts, which are the 13 extra four-byte values the string constructor packs.
   */
  private String toExtendedString() { // inverse of DeckStats(String, CardSlots)
    ArrayList dataFields = new ArrayList();
    dataFields.add("" + lastSync);
    dataFields.add("" + lastDay);
    for (int n = 0; n < 7; n++) {
      CounterStats grid;
      if (n == 0) grid = newCards;
      else if (n == 1) grid = learningCards;
      else if (n == 2) grid = reviewCards;
      else if (n == 3) grid = relearnCards;
      else if (n == 4) grid = suspendedCards;
      else if (n == 5) grid = buriedCards;
      else grid = matureCards; // n == 6
      grid.flushPending();
      dataFields.add("" + grid.droppedDays);
      for (int p = 0; p < 30; p++) {
        dataFields.add("" + grid.getDay(p));
      }
      dataFields.add(""+grid.droppedPeriods);
      for (int l = 0; l < 12; l++) {
        dataFields.add(""+grid.getPeriodCount(l));
      }
    }
    for (int t = 0; t < 6; t++) {
      dataFields.add("" + counts[t]);
    }
    return log.joinList(dataFields, ",");
  }

  // statsVersion is the record length in 4-byte words (72, 88, 120 or 218)
  private void load(byte[] statsBlock, int statsOffset, int statsVersion) {
    // Groups are 4 * gridCount bytes wide: 64 bytes for records up to 120 words and 120 bytes for
    // 218-word records.
    int gridCount = (statsVersion >= 218)? 30 : 16;
    int o = statsOffset;
    // Stamps are unsigned 16-bit little-endian, so each ranges 0..65535.
    lastSync = (statsBlock[o] & 0xFF) + 256 * (int)(statsBlock[o+1] & 0xFF); // 0, 1
    lastDay = (statsBlock[o+2] & 0xFF) + 256 * (int)(statsBlock[o+3] & 0xFF); // 2, 3
    // Skips the two stamps and the 4 unused header bytes.
    o += 8;
    newCards = new CounterStats(statsBlock, o, gridCount, this);
    o += (4*gridCount);
    learningCards = new CounterStats(statsBlock, o, gridCount, this);
    o += (4*gridCount);
    reviewCards = new CounterStats(statsBlock, o, gridCount, this);
    o += (4*gridCount);
    relearnCards = new CounterStats(statsBlock, o, gridCount, this);
    o += (4*gridCount);
    // Narrow groups come from 72-, 88- or 120-word records. Any version other than 72 or 88 reads
    // all seven groups.
    if (gridCount == 16) {
      byte[] blankData = new byte[4*gridCount]; // 0 for groups missing from shorter records
      for (int n =0; n < 4*gridCount; n++) blankData[n] = 0;
      if (statsVersion == 72) { // no suspended, buried or mature groups
        suspendedCards = new CounterStats(blankData, 0, gridCount, this);
        buriedCards = new CounterStats(blankData, 0, gridCount, this);
        matureCards = new CounterStats(blankData, 0, gridCount, this);
      } else if (statsVersion == 88) { // no buried or mature groups
        suspendedCards = new CounterStats(statsBlock, o, gridCount, this);
        o += (4*gridCount);
        buriedCards = new CounterStats(blankData, 0, gridCount, this);
        matureCards = new CounterStats(blankData, 0, gridCount, this);
      } else { // all seven groups
        suspendedCards = new CounterStats(statsBlock, o, gridCount, this);
        o += (4*gridCount);
        buriedCards = new CounterStats(statsBlock, o, gridCount, this);
        o += (4*gridCount);
        matureCards = new CounterStats(statsBlock, o, gridCount, this);
        o += (4*gridCount);
      }
    } else {
      suspendedCards = new CounterStats(statsBlock, o, gridCount, this);
      o += (4*gridCount);
      buriedCards = new CounterStats(statsBlock, o, gridCount, this);
      o += (4*gridCount);
      matureCards = new CounterStats(statsBlock, o, gridCount, this);
      o += (4*gridCount);
    }
    for (int n = 0; n < 6; n++) {
      // Each total is a 32-bit little-endian int. The top byte times 16777216 wraps to negative
      // for byte values of 128 and up, which restores the sign.
      counts[n] = ((statsBlock[o] & 0xFF) + 256 * (int)(statsBlock[o+1] & 0xFF) + 65536 * (int)(statsBlock[o+2] & 0xFF) + 16777216 * (int)(statsBlock[o+3] & 0xFF));
      o += 4;
    }
  }

  //methods for application to access property values ---------------------------------------------

  public int[] getCounts() {
    return counts;
  }

  public int getSecondCount(int row) {
    // row is the age band 0..2, and index 2*row+1 is the slot addOddCount fills.
    return counts[(2*row)+1];
  }

  public void addOddCount(int increment, int age) {
    // age is in hours
    int row;
    // Converts hours to whole days. Under 7 days is band 0, 7 to 21 days is band 1, and anything
    // later is band 2; for example, 200 hours is day 8, which gives slot 3.
    int day = age / 24;
    if (day < 7) row = 1;
    else if (day <= 21) row = 3;
    else row = 5;
    // A decrement that would go below zero sets the slot to zero instead.
    if ((counts[row] += increment) < 0) counts[row] = 0;
  }

  public String serialize() {
    // The format follows current settings, not the version this record was loaded from.
    if (cardCount() == 218) return toExtendedString();
    else return toLegacyString();
  }

  public int getFirstCount(int row) {
    return counts[2 * row];
  }

  public void addEvenCount(int increment, int age) {
    // age is in hours
    int row;
    int day = age / 24;
    // Uses the same banding as addOddCount on even slots: 500 hours is day 20, which gives slot 2.
    if (day < 7) row = 0;
    else if (day <= 21) row = 2;
    else row = 4;
    if ((counts[row] += increment) < 0) counts[row] = 0;
  }

  public void refreshDate() { // shift all groups up to today
    long now = System.currentTimeMillis();
    // A nonzero version moves today by that many calendar days before the comparison.
    if (version != 0) { // add days
      Calendar shifted = new GregorianCalendar();
      shifted.setTime(new Date(now));
      shifted.add(Calendar.DATE, version);
      now = shifted.getTimeInMillis();
    }
    int days = log.daysSinceEpoch(now / 1000d);
    if (days != lastDay) {
      // A later day shifts every group. An earlier day only resets lastDay, with no shift.
      if (days > lastDay) {
        int dropCount = days - lastDay;
        Calendar stored = new GregorianCalendar(); // set to the last stored day
        stored.setTime(new Date((long)(1000d * log.daysToSeconds(lastDay))));
        Calendar current = new GregorianCalendar();
        current.setTime(new Date(now));
        // Counts calendar months between the stored day and now. From the last day of one month to
        // the second of the next, dropCount is 2 and monthCount is 1; from December to January it
        // is 12 + (0 - 11) = 1.
        int monthCount = (current.get(Calendar.YEAR) - stored.get(Calendar.YEAR)) * 12
        + (current.get(Calendar.MONTH) - stored.get(Calendar.MONTH));
        // extraCards is not shifted.
        newCards.shiftCounts(dropCount, monthCount);
        learningCards.shiftCounts(dropCount, monthCount);
        reviewCards.shiftCounts(dropCount, monthCount);
        relearnCards.shiftCounts(dropCount, monthCount);
        suspendedCards.shiftCounts(dropCount, monthCount);
        buriedCards.shiftCounts(dropCount, monthCount);
        matureCards.shiftCounts(dropCount, monthCount);
      }
      lastDay = days;
      // A zero lastSync is replaced by today's day number.
      if (lastSync == 0) lastSync = days;
    }
  }

  public void writeV1(byte[] statsData, int statsOffset) { // writes the 120-word record (64 bytes per group)
    int o = statsOffset;
    // Only the low 16 bits of each stamp are stored.
    statsData[o++] = (byte) this.lastSync;
    statsData[o++] = (byte) (this.lastSync >> 8);
    statsData[o++] = (byte) this.lastDay;
    statsData[o++] = (byte) (this.lastDay >> 8);
    // Bytes 4..7 are not written and keep whatever the buffer held; load skips them.
    o += 4;
    newCards.writeDailyData(statsData, o);
    o += 64;
    learningCards.writeDailyData(statsData, o);
    o += 64;
    reviewCards.writeDailyData(statsData, o);
    o += 64;
    relearnCards.writeDailyData(statsData, o);
    o += 64;
    suspendedCards.writeDailyData(statsData, o);
    o += 64;
    buriedCards.writeDailyData(statsData, o);
    o += 64;
    matureCards.writeDailyData(statsData, o);
    o += 64;
    // Writes the totals as 32-bit little-endian ints, the inverse of the end of load. The record
    // ends 480 bytes after statsOffset.
    for (int n = 0; n < 6; n++) {
      int x = counts[n];
      statsData[o++] = (byte) x;
      statsData[o++] = (byte) (x >> 8);
      statsData[o++] = (byte) (x >> 16);
      statsData[o++] = (byte) (x >> 24);
    }
  }

  public void writeV2(byte[] statsData, int statsOffset) { // writes the 218-word record (120 bytes per group)
    int o = statsOffset;
    statsData[o++] = (byte) this.lastSync;
    statsData[o++] = (byte) (this.lastSync >> 8);
    statsData[o++] = (byte) this.lastDay;
    statsData[o++] = (byte) (this.lastDay >> 8);
    o += 4;
    newCards.writeAllData(statsData, o);
    o += 120;
    learningCards.writeAllData(statsData, o);
    o += 120;
    reviewCards.writeAllData(statsData, o);
    o += 120;
    relearnCards.writeAllData(statsData, o);
    o += 120;
    suspendedCards.writeAllData(statsData, o);
    o += 120;
    buriedCards.writeAllData(statsData, o);
    o += 120;
    matureCards.writeAllData(statsData, o);
    o += 120;
    // The record ends 8 + 7*120 + 24 = 872 bytes after statsOffset, so the buffer needs room for
    // that many bytes.
    for (int n = 0; n < 6; n++) {
      int x = counts[n];
      statsData[o++] = (byte) x;
      statsData[o++] = (byte) (x >> 8);
      statsData[o++] = (byte) (x >> 16);
      statsData[o++] = (byte) (x >> 24);
    }
  }
}
