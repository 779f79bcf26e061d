/*
 * Shows study statistics for flashcard decks as a sectioned table, in one of two modes chosen by
 * the extra arguments read in onCreate. In picker mode the table lists "All Decks" plus one row
 * per filtered deck, and tapping a row reopens this activity in detail mode for that deck, or for
 * a null deck, which loadStatistics treats as every filtered deck. In detail mode loadStatistics
 * gathers deck and user-index references, builds a DeckStats from them and fills the sections list
 * with time, repetition, new-card, correctness and histogram rows, which buildTableDef turns into
 * the table. Range rows open CardListActivity filtered to the row's range, and header taps flip a
 * bit in AppSettings.categoryLimit and rebuild the table.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;
import app.deck.Card;
import app.deck.Deck;
import app.model.ConfigEntry;
import app.model.DeckRef;
import app.model.DeckStats;
import app.model.ListSettings;
import app.model.TextSection;
import app.settings.AppHelper;
import app.settings.AppSettings;
import table.OptionGroup;
import table.TableDef;
import table.TableRow;
import table.TableSection;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DeckStatsActivity extends BaseActivity {
    private final AppHelper app = AppHelper.getInstance();
    private final AppSettings settings = AppSettings.getInstance();
    /**
     * Decks from settings as filtered in onCreate; they are the picker rows in statistics mode and
     * the statistics sources when deck is null.
     */
    private ArrayList decks;
    /**
     * TextSection list rebuilt by each loadStatistics call. Its order must match the table's
     * section order, because onRowSelected and onHeaderRowToggled look sections up by the table's
     * section index.
     */
    private ArrayList sections;
    /**
     * Index of the "by Streak / Percent" heading section; the streak, percent and interval
     * sections follow at +1, +2 and +3. With SR decks present the indexes run 0 "by Date" up to 6
     * due date, so this is 7; without them it is 5.
     */
    private int streakSectionIndex;
    /**
     * Set only when the SR due-date section is built; otherwise it keeps its default 0, which is
     * the "by Date" section, and that section never receives items.
     */
    private int dueDateSectionIndex;
    private FooterView titleBar;
    private TableListView statsTable;
    private Deck deck;
    /**
     * One Date object reused by toDate; created in onCreate only in detail mode, before
     * loadStatistics needs it.
     */
    private Date today;
    /**
     * True for the deck picker, false for the detail view; read from the second extra argument.
     */
    private boolean statisticsMode;
    /**
     * Third extra argument; only matters in detail mode, where it makes the title bar use mode 12
     * instead of 11.
     */
    private boolean resetAllowed;

    /**
     * Builds the table from the current mode. Picker mode returns early, so the 60 row height is
     * applied only to the detail table. In detail mode a collapsed section contributes only its
     * header, so for any clickable row the row index equals the item index in its TextSection.
     */
    private TableDef buildTableDef() {
        TableDef definition = new TableDef();
        if(this.statisticsMode) {
            definition.addSection((String)null, (String)null);
            // The first section holds the single "All Decks" row with a null tag; onRowSelected
            // recognises it by section index 0 rather than by tag.
            definition.addRow(definition.getSections().size() - 1, 0, "All Decks", (String)null, "", (String)null, true, true, (Object)null);
            definition.addSection("", (String)null);

            for(Object obj : this.decks) {
                Deck itemDeck = (Deck)obj;
                // Each deck row carries its Deck as the tag, which onRowSelected casts back to
                // open that deck's statistics.
                definition.addRow(definition.getSections().size() - 1, 0, itemDeck.getDisplayName(), (String)null, (String)null, (String)null, true, true, itemDeck);
            }
            return definition;
        } else {
            for(Object sectionInfo : this.sections) {
                TextSection section = (TextSection)sectionInfo;
                // Headings with sectionId 0 ("by Date" and "by Streak / Percent") get style 1 and
                // never receive items; every other section gets style 2.
                definition.addCollapsibleSection(this.app.translate(section.title), (String)null, section.sectionId == 0 ? 1 : 2);
                int section_index = definition.getSections().size() - 1;
                if(!section.collapsed) {
                    for(Object entryObj : section.items) {
                        ConfigEntry entry = (ConfigEntry)entryObj;
                        // With a null deck every row is enabled. Otherwise rows in the due-date
                        // section, or in any section at or after streakSectionIndex, are enabled
                        // only when rangeStart is -1; so the due-date "Total" row is enabled and a
                        // "0-0" streak row is not.
                        boolean enabled = this.deck == null || !(section_index >= this.streakSectionIndex || section_index == this.dueDateSectionIndex) || entry.rangeStart == -1;
                        // Rows use type 6 with the entry's label and detail, and the negation of
                        // enabled is passed for both boolean flags.
                        definition.addRow(definition.getSections().size() - 1, 6, entry.label, entry.detail, (String)null, (String)null, !enabled, !enabled, (Object)null);
                    }
                }
            }
        }

        definition.setRowHeight(60);
        return definition;
    }

    /**
     * Converts seconds to milliseconds on the shared today object and returns it, so each result
     * must be formatted before the next call overwrites it. For example 86400.0 seconds becomes
     * 86,400,000 ms.
     */
    private Date toDate(double seconds) {
        this.today.setTime((long)(seconds * 1000.0));
        return this.today;
    }

    /**
     * Picker mode relaunches this activity for the chosen deck. Detail mode looks up the tapped
     * entry and, for the due-date, streak, percent or interval section, opens CardListActivity
     * with a ListSettings built from the entry's range. Rows in other sections do nothing.
     */
    private void onRowSelected(TableRow row) {
        int sectionIndex = row.getSectionIndex();
        int row_index = row.getRowIndex();
        final Deck selectedDeck;
        if(this.statisticsMode) {
            if(sectionIndex == 0) {
                selectedDeck = null;
                // statDefaultDeckId receives 65000 here, a deck's getDeckId() below, and 0 from
                // handleTitleAction.
                this.settings.statDefaultDeckId = 65000;

                // The three extra arguments are read by onCreate at positions 0 to 2. The second
                // being FALSE selects detail mode, and the null deck makes loadStatistics use
                // every filtered deck.
                this.app.setExtraArgs(new Object[]{selectedDeck, Boolean.FALSE, Boolean.FALSE});
                this.app.openActivity(this, DeckStatsActivity.class);
            } else {
                Deck selected = (Deck)row.getTag();
                this.settings.statDefaultDeckId = selected.getDeckId();

                this.app.setExtraArgs(new Object[]{selected, Boolean.FALSE, Boolean.FALSE});
                this.app.openActivity(this, DeckStatsActivity.class);
            }
            return;
        }
        // Relies on the table section index equalling the position in sections, which holds
        // because buildTableDef adds exactly one table section per TextSection in order.
        TextSection textSection = (TextSection)this.sections.get(sectionIndex);
        Object entryObj = textSection.items.get(row_index);
        ConfigEntry entry = (ConfigEntry)entryObj;
        int startDateInt;
        int endDateInt;
        int userDeckId;
        String settingsTitle;
        ListSettings listSettings;
        // This is a separate if, not part of the chain below. It still cannot overlap, because the
        // due-date section is always added before the streak heading, so dueDateSectionIndex is
        // always below streakSectionIndex + 1.
        if(sectionIndex == this.dueDateSectionIndex) {
            startDateInt = entry.rangeStart;
            endDateInt = entry.rangeEnd;
            // The user index comes from the deck's options. The list kind passed first to
            // ListSettings is 7 here and 4, 5 and 6 for streak, percent and interval. Each branch
            // copies the tapped entry's rangeStart and rangeEnd, so the "Total" row passes -1 to
            // 0.
            userDeckId = this.deck.getOptions().thresholdFor(this.deck);
            // The list title joins the translated section name and the row label, e.g. "Due Date:
            // Tomorrow".
            settingsTitle = String.format(Locale.US, "%s: %s", this.app.translate("Due Date"), entry.label);
            listSettings = new ListSettings(7, startDateInt, endDateInt, userDeckId, settingsTitle, 0, null, false);
            this.app.setExtraArgs(null, this.deck, this.deck.getSortMode(), null, listSettings, Boolean.FALSE);
            this.app.openActivity(this, CardListActivity.class);
        }
        // With SR sections present streakSectionIndex is 7, so sections 8, 9 and 10 map to streak,
        // percent and interval. Without them it is 5 and only 6 and 7 exist, so the interval
        // branch is never reached.
        if(sectionIndex == this.streakSectionIndex + 1) {
            startDateInt = entry.rangeStart;
            endDateInt = entry.rangeEnd;
            userDeckId = this.deck.getOptions().thresholdFor(this.deck);
            settingsTitle = String.format(Locale.US, "%s: %s", this.app.translate("Streak"), entry.label);
            listSettings = new ListSettings(4, startDateInt, endDateInt, userDeckId, settingsTitle, 0, null, false);
            this.app.setExtraArgs(null, this.deck, this.deck.getSortMode(), null, listSettings, Boolean.FALSE);
            this.app.openActivity(this, CardListActivity.class);
        } else if(sectionIndex == this.streakSectionIndex + 2) {
            startDateInt = entry.rangeStart;
            endDateInt = entry.rangeEnd;
            userDeckId = this.deck.getOptions().thresholdFor(this.deck);
            settingsTitle = String.format(Locale.US, "%s: %s", this.app.translate("Percent"), entry.label);
            listSettings = new ListSettings(5, startDateInt, endDateInt, userDeckId, settingsTitle, 0, null, false);
            this.app.setExtraArgs(null, this.deck, this.deck.getSortMode(), null, listSettings, Boolean.FALSE);
            this.app.openActivity(this, CardListActivity.class);
        } else if(sectionIndex == this.streakSectionIndex + 3) {
            startDateInt = entry.rangeStart;
            endDateInt = entry.rangeEnd;
            userDeckId = this.deck.getOptions().thresholdFor(this.deck);
            settingsTitle = String.format(Locale.US, "%s: %s", this.app.translate("Interval"), entry.label);
            listSettings = new ListSettings(6, startDateInt, endDateInt, userDeckId, settingsTitle, 0, null, false);
            this.app.setExtraArgs(null, this.deck, this.deck.getSortMode(), null, listSettings, Boolean.FALSE);
            this.app.openActivity(this, CardListActivity.class);
        }
    }

    /**
     * Flips the section's collapsed flag, records the change in the settings bitmask, and rebuilds
     * the whole table definition so rows appear or vanish.
     */
    private void onHeaderRowToggled(TableSection section) {
        TextSection textSection = (TextSection)this.sections.get(section.getIndex());
        textSection.collapsed = !textSection.collapsed;
        // collapsed sections are remembered as a bitmask in the settings
        AppSettings appSettings = this.settings;
        // Bit sectionId - 1 is toggled, e.g. sectionId 3 flips mask 4. loadStatistics marks a
        // section collapsed when its bit is 0, so a set bit means expanded.
        appSettings.categoryLimit ^= 1 << textSection.sectionId - 1;
        this.statsTable.setTableDef(this.buildTableDef());
    }

    /**
     * Maps a bucket index to a translated label: 0 and 1 are today and yesterday, 2 to 6 are "n
     * days ago", 7 to 10 are this week back to three weeks ago, 11 is the last 30 days and 12 is
     * all time. Any other index gives null.
     */
    private String dayLabel(int index) {
        if(index == 0) {
            return this.app.translate("Today");
        } else if(index == 1) {
            return this.app.translate("Yesterday");
        } else if(index <= 6) {
            return String.format(Locale.US, "%d %s", index, this.app.translate("days ago"));
        } else if(index == 7) {
            return this.app.translate("This week");
        } else if(index == 8) {
            return this.app.translate("Last week");
        } else if(index <= 10) {
            // For 9 and 10 the whole string, e.g. "2 weeks ago", is formatted first and then
            // translated as one key.
            return this.app.translate(String.format(Locale.US, "%d %s", index - 7, "weeks ago"));
        } else if(index == 11) {
            return this.app.translate("Last 30 Days");
        } else if(index == 12) {
            return this.app.translate("All Time");
        } else {
            return null;
        }
    }

    /**
     * Builds the DeckRef list for the chosen decks, computes DeckStats from it, then rebuilds
     * sections in a fixed order. SR-only sections (correct % by interval, due date and interval)
     * are added only when some source deck has options mode 3. The histogram sections walk the
     * decks' cards directly instead of using DeckStats.
     */
    private void loadStatistics() {
        boolean longerUsage = false;
        ArrayList deckReferences = new ArrayList();
        ArrayList sourceDecks = new ArrayList();
        if(this.deck != null) {
            sourceDecks.add(this.deck);
        } else {
            sourceDecks.addAll(this.decks);
        }
        ArrayList relevantDecks = new ArrayList();

        Object item;
        Deck currentDeck;

        // collect one reference per deck and user, skipping duplicates by key
        for(Object object : sourceDecks) {
            Deck stackDeck = (Deck)object;
            // Any source deck in options mode 3 enables the three SR-only sections for the whole
            // run.
            if(stackDeck.getOptions().getMode() == 3) {
                longerUsage = true;
            }

            // Inactive decks get references from their own options. Active decks take their user
            // indexes from the related cards instead, in the else branch below.
            if(!stackDeck.getOptions().isActive()) {
                String deckKey;
                if(stackDeck.getType() != 3) {
                    // The dedup key joins getDeckId() and the user index with a space, e.g. "12
                    // 0". relevantDecks holds these strings, so each deck and user pair is added
                    // once.
                    deckKey = stackDeck.getDeckId() + " " + stackDeck.getOptions().thresholdFor(stackDeck);
                    if(!relevantDecks.contains(deckKey)) {
                        deckReferences.add(new DeckRef(stackDeck, stackDeck.getOptions().thresholdFor(stackDeck)));
                        relevantDecks.add(deckKey);
                        if(this.settings.altGoalMode) {
                            // In altGoalMode a second reference is added with the user index
                            // swapped between 0 and 1 (anything other than 0 becomes 0). Only the
                            // first key is recorded, and the nested list branches below never add
                            // this extra reference.
                            deckReferences.add(new DeckRef(stackDeck, stackDeck.getOptions().thresholdFor(stackDeck) == 0 ? 1 : 0));
                        }
                    }
                } else if(!stackDeck.hasSourceList()) {
                    for(Object obj : stackDeck.getChildDecks()) {
                        Deck listDeck = (Deck)obj;
                        deckKey = listDeck.getDeckId() + " " + stackDeck.getOptions().thresholdFor(stackDeck);
                        if(!relevantDecks.contains(deckKey)) {
                            deckReferences.add(new DeckRef(listDeck, stackDeck.getOptions().thresholdFor(stackDeck)));
                            relevantDecks.add(deckKey);
                            if(this.settings.altGoalMode) {
                                deckReferences.add(new DeckRef(listDeck, stackDeck.getOptions().thresholdFor(stackDeck) == 0 ? 1 : 0));
                            }
                        }
                    }
                } else {
                    // A type 3 deck with a source list takes each child's user index from the
                    // child's own options. A child that is itself type 3 is expanded one more
                    // level, and its children use that child's options.
                    for(Object obj : stackDeck.getChildDecks()) {
                        Deck listDeck = (Deck)obj;
                        if(listDeck.getType() != 3) {
                            deckKey = listDeck.getDeckId() + " " + listDeck.getOptions().thresholdFor(stackDeck);
                            if(!relevantDecks.contains(deckKey)) {
                                deckReferences.add(new DeckRef(listDeck, listDeck.getOptions().thresholdFor(stackDeck)));
                                relevantDecks.add(deckKey);
                            }
                        } else {
                            for(Object listObj : listDeck.getChildDecks()) {
                                Deck deckInList = (Deck)listObj;
                                deckKey = deckInList.getDeckId() + " " + listDeck.getOptions().thresholdFor(stackDeck);
                                if(!relevantDecks.contains(deckKey)) {
                                    deckReferences.add(new DeckRef(deckInList, listDeck.getOptions().thresholdFor(stackDeck)));
                                    relevantDecks.add(deckKey);
                                }
                            }
                        }
                    }
                }
            } else {
                // Collects the distinct user indexes of related cards whose deck mode is 1. The
                // values are boxed Integers, so contains compares by value and each index is kept
                // once.
                ArrayList userIndexes = new ArrayList();

                for(Object obj : stackDeck.getRelatedCards()) {
                    currentDeck = (Deck)obj;
                    if(currentDeck.getDeckMode() == 1) {
                        item = currentDeck.getOptions().thresholdFor(stackDeck);
                        if(!userIndexes.contains(item)) {
                            userIndexes.add(item);
                        }
                    }
                }

                String key;
                // Each distinct user index is paired with the deck, or with every child of a type
                // 3 deck, under the same key check as above.
                if(stackDeck.getType() != 3) {
                    for(Object itemObj : userIndexes) {
                        int userIndex = (Integer) itemObj;
                        key = stackDeck.getDeckId() + " " + userIndex;
                        if(!relevantDecks.contains(key)) {
                            deckReferences.add(new DeckRef(stackDeck, userIndex));
                            relevantDecks.add(key);
                        }
                    }
                } else {
                    for(Object obj : stackDeck.getChildDecks()) {
                        currentDeck = (Deck)obj;
                        for(Object itemObj : userIndexes) {
                            int userIndex = (Integer) itemObj;
                            key = currentDeck.getDeckId() + " " + userIndex;
                            if(!relevantDecks.contains(key)) {
                                deckReferences.add(new DeckRef(currentDeck, userIndex));
                                relevantDecks.add(key);
                            }
                        }
                    }
                }
            }
        }

        // Start of today in seconds; day rows step back 86400 seconds each. "EEE" gives the
        // abbreviated weekday name in the default locale.
        double startOfToday = this.app.startOfTodaySeconds();
        DateFormat shortDateFormat = new SimpleDateFormat("EEE");
        DeckStats stats = new DeckStats(deckReferences);
        // sections is replaced rather than cleared, so every row index is rebuilt from scratch on
        // each load.
        this.sections = new ArrayList();
        String cardsLabel = this.app.translate("cards");
        // "by Date" has sectionId 0. It gets no items and no collapsed state from the bitmask, and
        // keeps index 0.
        TextSection timeSection = new TextSection("by Date", 0);
        this.sections.add(timeSection);
        TextSection studySection = new TextSection("Time Studied", 1);
        this.sections.add(studySection);
        // A section is collapsed when its bit sectionId - 1 in categoryLimit is clear; "Time
        // Studied" with id 1 tests mask 1.
        studySection.collapsed = (this.settings.categoryLimit & 1 << studySection.sectionId - 1) == 0;

        int index;
        String dateLabel ;

        for(index = 0; index < 7; ++index) {
            // Stored values are scaled by 10/60 and rounded half up to the whole minutes the row
            // shows. For example 95 gives 15.83 + 0.5 = 16.33, truncated to 16 min.
            int studyMinutes = (int)(stats.newCards.getDayValue(index) * 10.0D / 60.0D + 0.5F);
            // Days 2 to 6 show the weekday name of today minus index days; days 0 and 1 are
            // replaced by "Today" and "Yesterday".
            dateLabel = shortDateFormat.format(this.toDate(startOfToday + (double)(-index * 86400)));
            if(index <= 1) {
                dateLabel = this.dayLabel(index);
            }

            studySection.addItem(dateLabel, String.format(Locale.US, "%d %s", studyMinutes, this.app.translate("min")));
        }

        // Week rows show the average per studied day, taking the day count from extraCards. For
        // example 75 minutes over 5 days gives "15 min/day (5d) = 1 hr", with untranslated words.
        for(index = 0; index < 4; ++index) {
            int cardCount = (int)(stats.newCards.getWeekValue(index) * 10.0D / 60.0D + 0.5F);
            int dayCount = stats.extraCards.getWeekValue(index);
            // A zero day count gives an average of 0 and avoids an integer division by zero.
            int avgMinutes = dayCount == 0 ? 0 : cardCount / dayCount;
            String label = "";
            if(cardCount > 0) {
                // Hours are rounded half up: 75 minutes gives 1.25 + 0.5, so 1 hr, and 150 minutes
                // gives 3.0, so 3 hrs. Under 60 minutes the total stays in minutes.
                int cardLength = (int)(cardCount / 60.0D + 0.5F);
                dateLabel = cardCount < 60 ? String.format(Locale.US, " = %d %s", cardCount, this.app.translate("min")) : String.format(Locale.US, " = %d %s", cardLength, cardLength == 1 ? this.app.translate("hr") : this.app.translate("hrs"));
                // With showTotals the " = " prefix becomes a line break and the translated "total"
                // word is appended, so the total shows on its own line.
                label = this.settings.showTotals ? String.format(Locale.US, "%s %s", dateLabel.replace(" = ", "\n"), this.app.translate("total | Lowercase")) : dateLabel;
            }

            // altGoalMode uses a shorter fixed English format without the day count or total.
            if(!this.settings.altGoalMode) {
                studySection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d %s (%d%s)%s", avgMinutes, this.app.translate("min/day"), dayCount, this.app.translate("d"), label));
            } else {
                studySection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d min (avg/day)", avgMinutes));
            }
        }

        // The 30-day row repeats the week computation with the month values from both counters.
        int totalMonthMinutes = (int)(stats.newCards.getMonthValue() * 10.0D / 60.0D + 0.5F);
        int totalMonthDays = stats.extraCards.getMonthValue();
        int avgMonthMinutes = totalMonthDays == 0 ? 0 : totalMonthMinutes / totalMonthDays;
        String monthLabel = "";
        if(totalMonthMinutes > 0) {
            int monthHours = (int)(totalMonthMinutes / 60.0D + 0.5F);
            monthLabel = totalMonthMinutes < 60 ? String.format(Locale.US, " = %d %s", totalMonthMinutes, this.app.translate("min")) : String.format(Locale.US, " = %d %s", monthHours, monthHours == 1 ? this.app.translate("hr") : this.app.translate("hrs"));
            if(this.settings.showTotals) {
                monthLabel = String.format(Locale.US, "%s %s", monthLabel.replace(" = ", "\n"), this.app.translate("total | Lowercase"));
            }
        }

        if(!this.settings.altGoalMode) {
            studySection.addItem(this.dayLabel(11), String.format(Locale.US, "%d %s (%d%s)%s", avgMonthMinutes, this.app.translate("min/day"), totalMonthDays, this.app.translate("d"), monthLabel));
        } else {
            studySection.addItem(this.dayLabel(11), String.format(Locale.US, "%d min (avg/day)", avgMonthMinutes));
        }

        // The all-time row repeats the same computation with the all-time values.
        int allTimeMinutes = (int)(stats.newCards.getAllTimeValue() * 10.0D / 60.0D + 0.5F);
        int allTimeDays = stats.extraCards.getAllTimeValue();
        int allTimeAvgMinutes = allTimeDays == 0 ? 0 : allTimeMinutes / allTimeDays;
        String allTimeLabel = "";
        if(allTimeMinutes > 0) {
            int allTimeHours = (int)(allTimeMinutes / 60.0D + 0.5F);
            allTimeLabel = allTimeMinutes < 60 ? String.format(Locale.US, " = %d %s", allTimeMinutes, this.app.translate("min")) : String.format(Locale.US, " = %d %s", allTimeHours, allTimeHours == 1 ? this.app.translate("hr") : this.app.translate("hrs"));
            if(this.settings.showTotals) {
                allTimeLabel = String.format(Locale.US, "%s %s", allTimeLabel.replace(" = ", "\n"), this.app.translate("total | Lowercase"));
            }
        }

        if(!this.settings.altGoalMode) {
            studySection.addItem(this.dayLabel(12), String.format(Locale.US, "%d %s (%d%s)%s", allTimeAvgMinutes, this.app.translate("min/day"), allTimeDays, this.app.translate("d"), allTimeLabel));
        } else {
            studySection.addItem(this.dayLabel(12), String.format(Locale.US, "%d min (avg/day)", allTimeAvgMinutes));
        }

        // Repetitions per bucket are the sum of the reviewCards and suspendedCards counters,
        // averaged over the extraCards day count.
        TextSection repetitionsSection = new TextSection("Card Reviews (reps)", 2);
        this.sections.add(repetitionsSection);
        repetitionsSection.collapsed = (this.settings.categoryLimit & 1 << repetitionsSection.sectionId - 1) == 0;

        for(index = 0; index < 7; ++index) {
            int repetitions = stats.reviewCards.getDayValue(index) + stats.suspendedCards.getDayValue(index);
            dateLabel = shortDateFormat.format(this.toDate(startOfToday + (double)(-index * 86400)));
            if(index <= 1) {
                dateLabel = this.dayLabel(index);
            }

            repetitionsSection.addItem(dateLabel, String.format(Locale.US, "%d %s", repetitions, repetitions == 1 ? this.app.translate("rep") : this.app.translate("reps")));
        }

        for(index = 0; index < 4; ++index) {
            int repetitions = stats.reviewCards.getWeekValue(index) + stats.suspendedCards.getWeekValue(index);
            int dayCount = stats.extraCards.getWeekValue(index);
            int avgReps = dayCount == 0 ? 0 : repetitions / dayCount;
            String weeklyRepsLabel = "";
            // The total line is added only with showTotals and a positive count, and it starts
            // with a line break.
            if(this.settings.showTotals && repetitions > 0) {
                weeklyRepsLabel = String.format(Locale.US, "\n%d %s %s", repetitions, repetitions == 1 ? this.app.translate("rep") : this.app.translate("reps"), this.app.translate("total | Lowercase"));
            }

            if(!this.settings.altGoalMode) {
                repetitionsSection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d %s (%d%s)%s", avgReps, this.app.translate("reps/day"), dayCount, this.app.translate("d"), weeklyRepsLabel));
            } else {
                repetitionsSection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d reps (avg/day)", avgReps));
            }
        }

        int monthTotalReps = stats.reviewCards.getMonthValue() + stats.suspendedCards.getMonthValue();
        int monthTotalDays = stats.extraCards.getMonthValue();
        int monthAvgReps = monthTotalDays == 0 ? 0 : monthTotalReps / monthTotalDays;
        String monthRepsLabel = "";
        if(this.settings.showTotals && monthTotalReps > 0) {
            monthRepsLabel = String.format(Locale.US, "\n%d %s %s", monthTotalReps, monthTotalReps == 1 ? this.app.translate("rep") : this.app.translate("reps"), this.app.translate("total | Lowercase"));
        }

        if(!this.settings.altGoalMode) {
            repetitionsSection.addItem(this.dayLabel(11), String.format(Locale.US, "%d %s (%d%s)%s", monthAvgReps, this.app.translate("reps/day"), monthTotalDays, this.app.translate("d"), monthRepsLabel));
        } else {
            repetitionsSection.addItem(this.dayLabel(11), String.format(Locale.US, "%d reps (avg/day)", monthAvgReps));
        }

        int allTimeTotalReps = stats.reviewCards.getAllTimeValue() + stats.suspendedCards.getAllTimeValue();
        int allTimeTotalDays = stats.extraCards.getAllTimeValue();
        int allTimeAvgReps = allTimeTotalDays == 0 ? 0 : allTimeTotalReps / allTimeTotalDays;
        String allTimeRepsLabel = "";
        if(this.settings.showTotals && allTimeTotalReps > 0) {
            allTimeRepsLabel = String.format(Locale.US, "\n%d %s %s", allTimeTotalReps, allTimeTotalReps == 1 ? this.app.translate("rep") : this.app.translate("reps"), this.app.translate("total | Lowercase"));
        }

        if(!this.settings.altGoalMode) {
            repetitionsSection.addItem(this.dayLabel(12), String.format(Locale.US, "%d %s (%d%s)%s", allTimeAvgReps, this.app.translate("reps/day"), allTimeTotalDays, this.app.translate("d"), allTimeRepsLabel));
        } else {
            repetitionsSection.addItem(this.dayLabel(12), String.format(Locale.US, "%d reps (avg/day)", allTimeAvgReps));
        }

        // New-card rows count learningCards per bucket and use the same per-day averaging as the
        // other sections.
        TextSection newCardsSection = new TextSection("New Cards Reviewed", 3);
        this.sections.add(newCardsSection);
        newCardsSection.collapsed = (this.settings.categoryLimit & 1 << newCardsSection.sectionId - 1) == 0;

        for(index = 0; index < 7; ++index) {
            int newCards = stats.learningCards.getDayValue(index);
            dateLabel = shortDateFormat.format(this.toDate(startOfToday + (double)(-index * 86400)));
            if(index <= 1) {
                dateLabel = this.dayLabel(index);
            }

            // Only a count of exactly 1 uses the singular "card"; 0 and larger counts use the
            // translated plural.
            newCardsSection.addItem(dateLabel, String.format(Locale.US, "%d %s", newCards, newCards == 1 ? this.app.translate("card") : cardsLabel));
        }

        for(index = 0; index < 4; ++index) {
            int newCards = stats.learningCards.getWeekValue(index);
            int dayCount2 = stats.extraCards.getWeekValue(index);
            int avgDaily2 = dayCount2 == 0 ? 0 : newCards / dayCount2;
            String weeklyCardsLabel = "";
            if(this.settings.showTotals && newCards > 0) {
                weeklyCardsLabel = String.format(Locale.US, "\n%d %s %s", newCards, newCards == 1 ? this.app.translate("card") : cardsLabel, this.app.translate("total | Lowercase"));
            }

            if(!this.settings.altGoalMode) {
                newCardsSection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d %s (%d%s)%s", avgDaily2, this.app.translate("cards/day"), dayCount2, this.app.translate("d"), weeklyCardsLabel));
            } else {
                newCardsSection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d cards (avg/day)", avgDaily2));
            }
        }

        int monthTotalNewCards = stats.learningCards.getMonthValue();
        int monthNewDays = stats.extraCards.getMonthValue();
        int monthNewAvgDaily = monthNewDays == 0 ? 0 : monthTotalNewCards / monthNewDays;
        String monthNewCardsLabel = "";
        if(this.settings.showTotals && monthTotalNewCards > 0) {
            monthNewCardsLabel = String.format(Locale.US, "\n%d %s %s", monthTotalNewCards, monthTotalNewCards == 1 ? this.app.translate("card") : cardsLabel, this.app.translate("total | Lowercase"));
        }

        if(!this.settings.altGoalMode) {
            newCardsSection.addItem(this.dayLabel(11), String.format(Locale.US, "%d %s (%d%s)%s", monthNewAvgDaily, this.app.translate("cards/day"), monthNewDays, this.app.translate("d"), monthNewCardsLabel));
        } else {
            newCardsSection.addItem(this.dayLabel(11), String.format(Locale.US, "%d cards (avg/day)", monthNewAvgDaily));
        }

        int allTimeTotalNewCards = stats.learningCards.getAllTimeValue();
        int allTimeNewDays = stats.extraCards.getAllTimeValue();
        int allTimeNewAvgDaily = allTimeNewDays == 0 ? 0 : allTimeTotalNewCards / allTimeNewDays;
        String allTimeNewCardsLabel = "";
        if(this.settings.showTotals && allTimeTotalNewCards > 0) {
            allTimeNewCardsLabel = String.format(Locale.US, "\n%d %s %s", allTimeTotalNewCards, allTimeTotalNewCards == 1 ? this.app.translate("card") : cardsLabel, this.app.translate("total | Lowercase"));
        }

        if(!this.settings.altGoalMode) {
            newCardsSection.addItem(this.dayLabel(12), String.format(Locale.US, "%d %s (%d%s)%s", allTimeNewAvgDaily, this.app.translate("cards/day"), allTimeNewDays, this.app.translate("d"), allTimeNewCardsLabel));
        } else {
            newCardsSection.addItem(this.dayLabel(12), String.format(Locale.US, "%d cards (avg/day)", allTimeNewAvgDaily));
        }

        // Correct % has no day rows, only the four weeks, 30 days and all time. Percent is
        // relearnCards * 100 / reviewCards in integer math, e.g. 7 of 9 gives 77%, and a zero
        // total shows 0%.
        TextSection correctPercentSection = new TextSection("Correct %", 4);
        this.sections.add(correctPercentSection);
        correctPercentSection.collapsed = (this.settings.categoryLimit & 1 << correctPercentSection.sectionId - 1) == 0;

        for(index = 0; index < 4; ++index) {
            int correctCount = stats.relearnCards.getWeekValue(index);
            int totalCount = stats.reviewCards.getWeekValue(index);
            int percentageOfCorrect = totalCount == 0 ? 0 : correctCount * 100 / totalCount;
            correctPercentSection.addItem(this.dayLabel(index + 7), String.format(Locale.US, "%d%% (%d %s %d)", percentageOfCorrect, correctCount, this.app.translate("of"), totalCount));
        }

        int monthlyCorrectCount = stats.relearnCards.getMonthValue();
        int monthlyTotalCount = stats.reviewCards.getMonthValue();
        int monthlyPercentage = monthlyTotalCount == 0 ? 0 : monthlyCorrectCount * 100 / monthlyTotalCount;
        correctPercentSection.addItem(this.dayLabel(11), String.format(Locale.US, "%d%% (%d %s %d)", monthlyPercentage, monthlyCorrectCount, this.app.translate("of"), monthlyTotalCount));
        int allTimeCorrectCount = stats.relearnCards.getAllTimeValue();
        int allTimeTotalCount = stats.reviewCards.getAllTimeValue();
        int allTimePercentage = allTimeTotalCount == 0 ? 0 : allTimeCorrectCount * 100 / allTimeTotalCount;
        correctPercentSection.addItem(this.dayLabel(12), String.format(Locale.US, "%d%% (%d %s %d)", allTimePercentage, allTimeCorrectCount, this.app.translate("of"), allTimeTotalCount));
        // Interval buckets 0, 1 and 2 of DeckStats feed the "< 7 days", "7 - 21 days" and "22+
        // days" rows, computed with the same percent formula.
        if(longerUsage) {
            TextSection correctIntervalSection = new TextSection("Correct % by Interval (SR)", 5);
            this.sections.add(correctIntervalSection);
            correctIntervalSection.collapsed = (this.settings.categoryLimit & 1 << correctIntervalSection.sectionId - 1) == 0;
            int lessThanSevenDaysCorrect = stats.getSecondCount(0);
            int lessThanSevenDaysTotal = stats.getFirstCount(0);
            int lessThanSevenDaysPercentage = lessThanSevenDaysTotal == 0 ? 0 : lessThanSevenDaysCorrect * 100 / lessThanSevenDaysTotal;
            correctIntervalSection.addItem(this.app.translate("< 7 days"), String.format(Locale.US, "%d%% (%d %s %d)", lessThanSevenDaysPercentage, lessThanSevenDaysCorrect, this.app.translate("of"), lessThanSevenDaysTotal));
            int sevenToTwentyOneDaysCorrect = stats.getSecondCount(1);
            int sevenToTwentyOneDaysTotal = stats.getFirstCount(1);
            int sevenToTwentyOneDaysPercentage = sevenToTwentyOneDaysTotal == 0 ? 0 : sevenToTwentyOneDaysCorrect * 100 / sevenToTwentyOneDaysTotal;
            correctIntervalSection.addItem(this.app.translate("7 - 21 days"), String.format(Locale.US, "%d%% (%d %s %d)", sevenToTwentyOneDaysPercentage, sevenToTwentyOneDaysCorrect, this.app.translate("of"), sevenToTwentyOneDaysTotal));
            int twentyTwoOrMoreDaysCorrect = stats.getSecondCount(2);
            int twentyTwoOrMoreDaysTotal = stats.getFirstCount(2);
            int twentyTwoOrMoreDaysPercentage = twentyTwoOrMoreDaysTotal == 0 ? 0 : twentyTwoOrMoreDaysCorrect * 100 / twentyTwoOrMoreDaysTotal;
            correctIntervalSection.addItem(this.app.translate("22+ days"), String.format(Locale.US, "%d%% (%d %s %d)", twentyTwoOrMoreDaysPercentage, twentyTwoOrMoreDaysCorrect, this.app.translate("of"), twentyTwoOrMoreDaysTotal));
        }

        // One 10-slot counter array is reused by every histogram below and zeroed before each.
        // Only slots 0 to 6 are filled.
        int[] dueDyIndexes = new int[10];
        int cardCount;
        if(longerUsage) {
            TextSection dueDateSection = new TextSection("Cards by Due Date (SR)", 6);
            this.sections.add(dueDateSection);
            dueDateSection.collapsed = (this.settings.categoryLimit & 1 << dueDateSection.sectionId - 1) == 0;
            // Recorded right after adding, so it is the due-date section's position in sections
            // and in the table.
            this.dueDateSectionIndex = this.sections.size() - 1;

            for(index = 0; index < 10; ++index) {
                dueDyIndexes[index] = 0;
            }

            cardCount = 0;

            for(Object stackObj : sourceDecks) {
                Deck stackDeck = (Deck)stackObj;
                // Only mode 3 decks contribute to the due-date histogram. refreshStudyList and
                // refreshCards are called before getStudyList and getCardList2 are read.
                if(stackDeck.getOptions().getMode() == 3) {
                    stackDeck.refreshStudyList();

                    for(Object listDeck_ : stackDeck.getStudyList()) {
                        Deck listDeck = (Deck)listDeck_;
                        stackDeck.refreshCards(listDeck, true);
                        int userDeckId = listDeck.getOptions().thresholdFor(stackDeck);

                        for(Object cardObj : stackDeck.getCardList2()) {
                            Card card = (Card)cardObj;
                            // Cards not ready, or already flagged for this user index, are
                            // skipped. The flag is set on first visit, so a card reached through
                            // several study lists is counted once.
                            if(card.getReady() && !card.getFlags()[userDeckId]) {
                                card.getFlags()[userDeckId] = true;
                                if(card.getStageAt(userDeckId) == 2) {
                                    // Only stage 2 cards are bucketed by days until due. Anything
                                    // beyond 6 days lands in slot 6.
                                    int cardDueDaysIndex = card.daysUntilDue(userDeckId);
                                    if(cardDueDaysIndex > 6) {
                                        cardDueDaysIndex = 6;
                                    }

                                    ++dueDyIndexes[cardDueDaysIndex];
                                    ++cardCount;
                                }
                            }
                        }
                    }
                }
            }

            String dueDate;

            for(index = 0; index < 7; ++index) {
                // Labels are Today, Tomorrow, then weekday names of future days. The sixth-day
                // label gets a "+" because that slot also holds later cards.
                dueDate = index == 0 ? this.app.translate("Today") : (index == 1 ? this.app.translate("Tomorrow") : String.format(Locale.US, "%s%s", shortDateFormat.format(this.toDate(startOfToday + (double)(index * 86400))), index < 6 ? "" : "+"));
                // Each row's range is its own day, e.g. 3 to 3, except the last, which spans 6 to
                // 9999 to match the clamped slot.
                dueDateSection.addRangeItem(dueDate, String.format(Locale.US, "%d %s", dueDyIndexes[index], dueDyIndexes[index] == 1 ? this.app.translate("card") : cardsLabel), index, index == 6 ? 9999 : index);
            }

            // The "Total" row uses rangeStart -1, which buildTableDef always enables and
            // onRowSelected passes through with end 0.
            dueDateSection.addRangeItem(this.app.translate("Total"), String.format(Locale.US, "%d %s", cardCount, cardCount == 1 ? this.app.translate("card") : cardsLabel), -1, 0);
        }

        // Heading with sectionId 0 and no items; its index anchors the three histogram sections
        // that onRowSelected reaches by offset.
        TextSection streakPercentSection = new TextSection("by Streak / Percent", 0);
        this.sections.add(streakPercentSection);
        this.streakSectionIndex = this.sections.size() - 1;
        TextSection streakSection = new TextSection("by Streak", 7);
        this.sections.add(streakSection);
        streakSection.collapsed = (this.settings.categoryLimit & 1 << streakSection.sectionId - 1) == 0;

        for(index = 0; index < 10; ++index) {
            dueDyIndexes[index] = 0;
        }

        cardCount = 0;

        for(Object stackObj : sourceDecks) {
            Deck stackDeck = (Deck)stackObj;
            stackDeck.refreshStudyList();

            for(Object listDeck_ : stackDeck.getStudyList()) {
                Deck listDeck = (Deck)listDeck_;
                stackDeck.refreshCards(listDeck, true);
                int userDeckId = listDeck.getOptions().thresholdFor(stackDeck);

                for(Object cardObj : stackDeck.getCardList2()) {
                    Card card = (Card)cardObj;
                    if(card.getReady() && !card.getFlags()[userDeckId]) {
                        card.getFlags()[userDeckId] = true;
                        // A card with no reviews and status 0 counts as unanswered and goes into
                        // no bucket.
                        if(card.getReviewFlag(userDeckId) == 0 && card.getStatusAt(userDeckId) == 0) {
                            ++cardCount;
                        } else {
                            // The status maps to slot (status + 1) / 2, so 0 goes to slot 0, 1 or
                            // 2 to slot 1, 3 or 4 to slot 2, and 11 or more to slot 6. This
                            // matches the range rows below.
                            index = (card.getStatusAt(userDeckId) + 1) / 2;
                            if(index > 6) {
                                index = 6;
                            }

                            ++dueDyIndexes[index];
                        }
                    }
                }
            }
        }

        streakSection.addRangeItem("0", String.format(Locale.US, "%d %s", dueDyIndexes[0], cardsLabel), 0, 0);
        streakSection.addRangeItem("1-2", String.format(Locale.US, "%d %s", dueDyIndexes[1], cardsLabel), 1, 2);
        streakSection.addRangeItem("3-4", String.format(Locale.US, "%d %s", dueDyIndexes[2], cardsLabel), 3, 4);
        streakSection.addRangeItem("5-6", String.format(Locale.US, "%d %s", dueDyIndexes[3], cardsLabel), 5, 6);
        streakSection.addRangeItem("7-8", String.format(Locale.US, "%d %s", dueDyIndexes[4], cardsLabel), 7, 8);
        streakSection.addRangeItem("9-10", String.format(Locale.US, "%d %s", dueDyIndexes[5], cardsLabel), 9, 10);
        // The top streak row's range runs to Integer.MAX_VALUE because slot 6 holds every status
        // from 11 up.
        streakSection.addRangeItem("11-12", String.format(Locale.US, "%d %s", dueDyIndexes[6], cardsLabel), 11, Integer.MAX_VALUE);
        if(cardCount != 0) {
            // The Unanswered row is added only when nonzero and uses range 0 to -1.
            streakSection.addRangeItem(this.app.translate("Unanswered"), String.format(Locale.US, "%d %s", cardCount, cardsLabel), 0, -1);
        }

        TextSection percentSection = new TextSection("by Percent", 8);
        this.sections.add(percentSection);
        percentSection.collapsed = (this.settings.categoryLimit & 1 << percentSection.sectionId - 1) == 0;

        for(index = 0; index < 10; ++index) {
            dueDyIndexes[index] = 0;
        }

        cardCount = 0;

        for(Object stackObj : sourceDecks) {
            Deck stackDeck = (Deck)stackObj;
            stackDeck.refreshStudyList();

            for(Object listDeck_ : stackDeck.getStudyList()) {
                Deck listDeck = (Deck)listDeck_;
                stackDeck.refreshCards(listDeck, true);
                int userDeckId = listDeck.getOptions().thresholdFor(stackDeck);

                for(Object cardObj : stackDeck.getCardList2()) {
                    Card card = (Card)cardObj;
                    if(card.getReady() && !card.getFlags()[userDeckId]) {
                        card.getFlags()[userDeckId] = true;
                        if(card.getReviewFlag(userDeckId) == 0 && card.getStatusAt(userDeckId) == 0) {
                            ++cardCount;
                        } else if(card.getReviewFlag(userDeckId) == 0) {
                            ++dueDyIndexes[6];
                        } else {
                            // Percent is correct * 100 / reviews in integer math. 0 maps to slot
                            // 0, otherwise percent / 20 + 1, so 3 of 4 gives 75%, slot 4,
                            // "60-79%", and 100% gives slot 6.
                            index = card.getCorrectAt(userDeckId) * 100 / card.getReviewFlag(userDeckId);
                            int chunkIndex = index == 0 ? 0 : index / 20 + 1;
                            if(chunkIndex > 6) {
                                chunkIndex = 6;
                            }

                            ++dueDyIndexes[chunkIndex];
                        }
                    }
                }
            }
        }

        percentSection.addRangeItem("0%", String.format(Locale.US, "%d %s", dueDyIndexes[0], cardsLabel), 0, 0);
        percentSection.addRangeItem("1-19%", String.format(Locale.US, "%d %s", dueDyIndexes[1], cardsLabel), 1, 19);
        percentSection.addRangeItem("20-39%", String.format(Locale.US, "%d %s", dueDyIndexes[2], cardsLabel), 20, 39);
        percentSection.addRangeItem("40-59%", String.format(Locale.US, "%d %s", dueDyIndexes[3], cardsLabel), 40, 59);
        percentSection.addRangeItem("60-79%", String.format(Locale.US, "%d %s", dueDyIndexes[4], cardsLabel), 60, 79);
        percentSection.addRangeItem("80-99%", String.format(Locale.US, "%d %s", dueDyIndexes[5], cardsLabel), 80, 99);
        percentSection.addRangeItem("100%", String.format(Locale.US, "%d %s", dueDyIndexes[6], cardsLabel), 100, 100);
        if(cardCount != 0) {
            percentSection.addRangeItem(this.app.translate("Unanswered"), String.format(Locale.US, "%d %s", cardCount, cardsLabel), 0, -1);
        }

        if(longerUsage) {
            TextSection intervalSection = new TextSection("by Interval (SR)", 9);
            this.sections.add(intervalSection);
            intervalSection.collapsed = (this.settings.categoryLimit & 1 << intervalSection.sectionId - 1) == 0;

            for(index = 0; index < 10; ++index) {
                dueDyIndexes[index] = 0;
            }

            cardCount = 0;

            for(Object stackObj : sourceDecks) {
                Deck stackDeck = (Deck)stackObj;
                if(stackDeck.getOptions().getMode() == 3) {
                    stackDeck.refreshStudyList();

                    for(Object listDeck_ : stackDeck.getStudyList()) {
                        Deck listDeck = (Deck)listDeck_;
                        stackDeck.refreshCards(listDeck, true);
                        int userDeckId = listDeck.getOptions().thresholdFor(stackDeck);

                        for(Object cardObj : stackDeck.getCardList2()) {
                            Card card = (Card)cardObj;
                            if(card.getReady() && !card.getFlags()[userDeckId]) {
                                card.getFlags()[userDeckId] = true;
                                // Stage 0 or 1 cards are counted as pending or new, stage 2 cards
                                // are bucketed by getRepsAt, and any other stage is ignored.
                                if(card.getStageAt(userDeckId) != 0 && card.getStageAt(userDeckId) != 1) {
                                    if(card.getStageAt(userDeckId) == 2) {
                                        index = card.getRepsAt(userDeckId);
                                        int bucket;
                                        // The thresholds line up with the labels below as hours:
                                        // 72 = 3 × 24 for three days, 168 for one week, 336 for
                                        // two weeks, and so on. A value of 100 falls in bucket 1.
                                        if(index <= 72) {
                                            bucket = 0;
                                        } else if(index <= 168) {
                                            bucket = 1;
                                        } else if(index <= 336) {
                                            bucket = 2;
                                        } else if(index <= 720) {
                                            bucket = 3;
                                        } else if(index <= 2160) {
                                            bucket = 4;
                                        } else if(index <= 4320) {
                                            bucket = 5;
                                        } else {
                                            bucket = 6;
                                        }

                                        ++dueDyIndexes[bucket];
                                    }
                                } else {
                                    ++cardCount;
                                }
                            }
                        }
                    }
                }
            }

            // Each range starts one past the previous end (0-72, 73-168, ...), and the open top
            // bucket is capped at 239976 for the card list filter.
            intervalSection.addRangeItem(String.format(Locale.US, "\u2264 %s", String.format(this.app.translate("%d days"), 3)), String.format(Locale.US, "%d %s", dueDyIndexes[0], cardsLabel), 0, 72);
            intervalSection.addRangeItem(String.format(Locale.US, "\u2264 %s", this.app.translate("1 week")), String.format(Locale.US, "%d %s", dueDyIndexes[1], cardsLabel), 73, 168);
            intervalSection.addRangeItem(String.format(Locale.US, "\u2264 %s", String.format(this.app.translate("%d weeks"), 2)), String.format(Locale.US, "%d %s", dueDyIndexes[2], cardsLabel), 169, 336);
            intervalSection.addRangeItem(String.format(Locale.US, "\u2264 %s", this.app.translate("1 month")), String.format(Locale.US, "%d %s", dueDyIndexes[3], cardsLabel), 337, 720);
            intervalSection.addRangeItem(String.format(Locale.US, "\u2264 %s", String.format(this.app.translate("%d months"), 3)), String.format(Locale.US, "%d %s", dueDyIndexes[4], cardsLabel), 721, 2160);
            intervalSection.addRangeItem(String.format(Locale.US, "\u2264 %s", String.format(this.app.translate("%d months"), 6)), String.format(Locale.US, "%d %s", dueDyIndexes[5], cardsLabel), 2161, 4320);
            intervalSection.addRangeItem(String.format(Locale.US, "> %s", String.format(this.app.translate("%d months"), 6)), String.format(Locale.US, "%d %s", dueDyIndexes[6], cardsLabel), 4321, 239976);
            if(cardCount != 0) {
                intervalSection.addRangeItem(String.format(Locale.US, "%s / %s", this.app.translate("Pending"), this.app.translate("New")), String.format(Locale.US, "%d %s", cardCount, cardsLabel), 0, -1);
            }
        }

    }

    /**
     * Handles title bar actions: 1 opens the options screen for the "Deck Stats Options" group
     * over the settings data store, 11 resets the default statistics deck id to 0, and 12 resets
     * it and relaunches this activity in picker mode.
     */
    private void handleTitleAction(int index) {
        if(index == 1) {
            OptionGroup options = (OptionGroup)this.settings.getTranslationMap().get("Deck Stats Options");
            this.app.setExtraArgs(options, this.settings.getDataStore());
            this.app.openActivityAnimated(this, ScreenActivity.class);
        } else if(index == 11) {
            this.settings.statDefaultDeckId = 0;
        } else if(index == 12) {
            this.settings.statDefaultDeckId = 0;
            // Extra arguments follow onCreate's order: no deck, statistics mode TRUE, reset not
            // allowed.
            this.app.setExtraArgs(null, Boolean.TRUE, Boolean.FALSE);
            this.app.launchActivity(this, DeckStatsActivity.class, false, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a low-memory restart the extra arguments are not read and no layout is built here.
        if (this.restartedAfterLowMemory) {
            return;
        }

        // The three extra arguments must be set by the caller before launch. They are read by
        // position and then cleared, so a second read would find an empty list.
        this.deck = (Deck)this.app.getExtraArgs().get(0);
        this.statisticsMode = ((Boolean)this.app.getExtraArgs().get(1)).booleanValue();
        this.resetAllowed = ((Boolean)this.app.getExtraArgs().get(2)).booleanValue();
        this.app.getExtraArgs().clear();
        this.decks = Deck.filterCardList(this.settings.getItems(), true, false, true);
        if(!this.statisticsMode) {
            // today must exist before loadStatistics, because toDate writes into it. Picker mode
            // computes no statistics.
            this.today = new Date();
            this.loadStatistics();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        String titleText;
        if(this.statisticsMode) {
            titleText = this.app.translate("Statistics");
        } else if(this.deck != null) {
            titleText = this.deck.getDisplayName();
        } else {
            titleText = this.app.translate("All Decks");
        }

        boolean resetMode = !this.statisticsMode && this.resetAllowed;
        // Title bar mode 1 is for the picker, 12 for detail with reset allowed, and 11 otherwise;
        // handleTitleAction receives that bar's action indexes.
        layout.addView(this.titleBar = new FooterView(this, titleText, false, this.statisticsMode ? 1 : resetMode ? 12 : 11, 8, new TabListener() {
            @Override
            public void onAction(int index) {
                DeckStatsActivity.this.handleTitleAction(index);
            }
        }), -1, -2);
        this.setTitle(this.titleBar.getTitle());
        // The table is built after loadStatistics, so in detail mode buildTableDef sees the filled
        // sections. The weight-1 params let it fill the space below the title bar.
        layout.addView(this.statsTable = new TableListView(this,
                this.buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean overButton) {
                DeckStatsActivity.this.onRowSelected(row);
            }
        }), this.app.createLinearParams(-1, -2, 1, 0, 0));
        // Only the detail view has collapsible sections, so only it listens for header taps.
        if(!this.statisticsMode) {
            Callback headerListener = new Callback() {
                @Override
                public void onResult(Object sender, Object extra) {
                    DeckStatsActivity.this.onHeaderRowToggled((TableSection)sender);
                }
            };
            this.statsTable.setHeaderRowListener(headerListener);
        }

        this.initLayout(layout);
    }

    /**
     * Only delegates to the base class; statistics are not reloaded on restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
