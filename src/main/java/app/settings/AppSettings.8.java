/*
 * Turns a settings option's name into the list of choice labels shown for it. Most names map to a
 * fixed list built through settings.makeList, but some lists change with the fields kept here: the
 * mode flags limitedMode, altGoalMode and applyToAllDecks, useJapaneseTheme, the deck options
 * reached through statsFilter, the extra font names in cardList, and the decks and currentDeck2
 * pair. Those fields must be set before getOptionList is called for the names that read them.
 * Branch order matters, because prefix tests and the paired "Show Side First" tests depend on
 * which check comes first. A name matching no branch goes to settings.crashWithMessage.
 */
package app.settings;

import android.database.sqlite.SQLiteDatabase;
import app.deck.Deck;
import app.options.OptionItem;
import java.util.ArrayList;

// Supplies the fixed choice lists shown for each option on the settings screens.
public class AppSettings
{

    private Deck selectedDeck;

    public boolean altGoalMode;

    public boolean limitedMode;

    /**
     * Read only by the streak, interval and review-count branches of getOptionList, which call
     * getDeckOptions() on it without a null check, so it must be non-null before those names are
     * asked for.
     */
    public Deck statsFilter;

    /**
     * Extra font names appended after the three built-in ones for any "Font Name" option; null
     * means no extras.
     */
    private ArrayList cardList;

    /**
     * Builds every fixed list and reports unknown names, so it must be set before getOptionList is
     * used for anything except "Media Deck".
     */
    private AppHelper settings;

    public int cardCount;

    public int standardTapLeftMeans;

    private SQLiteDatabase database;

    /**
     * Source of the candidate decks for the "Media Deck" list.
     */
    private ArrayList decks;

    public int browseTapRightMeans;

    public boolean useJapaneseTheme;

    /**
     * The deck the "Media Deck" list is built for; decks whose due count equals this deck's are
     * left out of that list.
     */
    private Deck currentDeck2;

    /**
     * When true, shortens the lists for "Show Side First", "Font Size " and "Text Align " to the
     * choices that suit every deck.
     */
    public boolean applyToAllDecks;

    public Deck getSelectedDeck()
    {
        return selectedDeck;
    }

    public ArrayList getOptionList(OptionItem optionItem)
    {
        // Names are compared exactly and case-sensitively with equals, except for the few branches
        // that use startsWith, which match any name beginning with that text. A null optionItem or
        // a null name throws here.
        String itemName = optionItem.getName();

        if (itemName.equals("Card Order"))
        {
            // limitedMode is tested before altGoalMode, so it wins when both are set. The two
            // lists differ only in the hyphen of the third label. With neither mode set and no
            // spaced repetition, only two entries come back: "Ordered" and "Random".
            if (limitedMode)
                return settings.makeList("Ordered",
                    "Random", "Short Term Goal / Leitner");
            else if (altGoalMode)
                return settings.makeList("Ordered",
                    "Random", "Short-Term Goal / Leitner");
            else if (getDeckDatabase().hasSpacedRepetition())
                return settings.makeList("Ordered",
                        "Random", "Short Term Goal / Leitner", "Spaced Repetition");
            else
                return settings.makeList("Ordered", "Random");
        }
        else if (itemName.equals("Show Streak"))
        {
            // The deck option picks between a "less or equal" list and a "greater than" list. Both
            // have ten entries, so the same index keeps the same threshold number; for example,
            // index 3 is "≤ 2" or "> 2".
            if (!statsFilter.getDeckOptions().isStreakPositive())
                return settings.makeList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
            else
                return settings.makeList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
        }
        else if (itemName.equals("Other Streak"))
        {
            // Same pattern as "Show Streak", but driven by the separate isOtherStreakPositive
            // flag.
            if (!statsFilter.getDeckOptions().isOtherStreakPositive())
                return settings.makeList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
            else
                return settings.makeList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
        }
        else if (itemName.equals("Show Interval"))
        {
            // Only the threshold labels from index 3 on flip direction. "All", "Pending / New" and
            // "Active" stay at indexes 0 to 2 in both lists.
            if (!statsFilter.getDeckOptions().isIntervalPositive())
                return settings.makeList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days",
                    "≤ 30 days", "≤ 60 days");
            else
                return settings.makeList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days",
                    "> 30 days", "> 60 days");
        }
        else if (itemName.equals("Other Interval"))
        {
            // Mirrors "Show Interval", using the other-interval flag.
            if (!statsFilter.getDeckOptions().isOtherIntervalPositive())
                return settings.makeList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days",
                    "≤ 30 days", "≤ 60 days");
            else
                return settings.makeList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days",
                    "> 30 days", "> 60 days");
        }
        else if (itemName.equals("Show Percent Correct"))
        {
            // No flag flips this list. It has eleven entries, with index i from 2 on meaning "≤
            // (i-1)*10%"; for example, index 4 is "≤ 30%".
            return settings.makeList("All", "= 0%", "≤ 10%", "≤ 20%", "≤ 30%", "≤ 40%", "≤ 50%",
                "≤ 60%", "≤ 70%", "≤ 80%", "≤ 90%");
        }
        else if (itemName.equals("Show Excluded"))
        {
            return settings.makeList("All", "Hide Excluded", "Excluded Only");
        }
        else if (itemName.equals("Show Flagged"))
        {
            return settings.makeList("All", "Hide Flagged", "Flagged Only");
        }
        else if (itemName.equals("Show Review Count"))
        {
            // The first three entries are fixed. After them the labels switch between "≥ n" and "<
            // n" for n from 2 to 8, so index 3 is "≥ 2" or "< 2".
            if (!statsFilter.getDeckOptions().isReviewCountAnswered())
                return settings.makeList("All", "Hide Answered", "Answered Only",
                        "≥ 2", "≥ 3", "≥ 4", "≥ 5", "≥ 6", "≥ 7", "≥ 8");
            else
                return settings.makeList("All", "Hide Answered", "Answered Only",
                        "< 2", "< 3", "< 4", "< 5", "< 6", "< 7", "< 8");
        }
        else if (itemName.equals("Other Statistics Set"))
        {
            return settings.makeList("1", "2", "3", "4");
        }
        else if (itemName.equals("Category And / Or"))
        {
            return settings.makeList("And", "Or");
        }
        else if (itemName.startsWith("Cat X And / Or"))
        {
            // Matched by prefix, so every name starting with "Cat X And / Or" shares this
            // two-entry list.
            return settings.makeList("And", "Or");
        }
        else if (itemName.equals("Show Excluded Old"))
        {
            return settings.makeList("No", "Yes", "Excluded Only");
        }
        else if (itemName.equals("Show Known"))
        {
            return settings.makeList("Unknown Cards", "All Cards", "Known Cards");
        }
        else if (itemName.equals("Repeat Missed"))
        {
            return settings.makeList("No", "Yes");
        }
        else if (itemName.equals("Show Side First") && applyToAllDecks)
        {
            // Must stay ahead of the plain "Show Side First" branch. If the order were swapped,
            // this two-entry list would never be returned.
            return settings.makeList("Side 1", "Side 2");
        }
        else if (itemName.equals("Show Side First"))
        {
            // Per-deck setting, so it adds "Random" and "Alternate" at indexes 2 and 3.
            return settings.makeList("Side 1", "Side 2", "Random", "Alternate");
        }
        else if (itemName.equals("Stat Direction"))
        {
            return settings.makeList("1", "2", "3", "4");
        }
        else if (itemName.equals("Sound Auto Play"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Sound Allow Pause"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Multiple Choice"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Max Options"))
        {
            return settings.makeList("2", "3", "4", "5");
        }
        else if (itemName.equals("Limit Options to Category"))
        {
            // "Off" sits at index 0, so each later index equals the category number it names.
            return settings.makeList("Off", "1", "2", "3", "4");
        }
        else if (itemName.equals("Next Card After Wrong"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Ignore Custom Choices"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Custom in Order"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("MC Show Detail After"))
        {
            return settings.makeList("Off", "Correct", "Wrong", "Correct/Wrong");
        }
        else if (itemName.equals("MC Question Height"))
        {
            // "Default" is at index 2, so index i stands for an offset of i-2; for example, index
            // 7 is "+5".
            return settings.makeList("-2", "-1", "Default", "+1", "+2", "+3", "+4", "+5");
        }
        else if (itemName.equals("MC Play Answer"))
        {
            return settings.makeList("Off", "On", "1 → 2", "2 → 1");
        }
        else if (itemName.equals("Spelling"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Case Sensitive"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Ignore Punctuation"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Ignore Diacritics"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Show Char Count"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Clear Answer After Wrong"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Play Answer"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Show Detail After"))
        {
            return settings.makeList("Off", "Correct", "Wrong", "Correct/Wrong");
        }
        else if (itemName.equals("Spell Multiple Correct"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Spell Answer Text"))
        {
            return settings.makeList("Side 2", "Side 1");
        }

        else if (itemName.equals("Alarm"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Alarm Show Bar"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Alarm Vibrate"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Alarm Force Wrong"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Timer Wait for Sound 1"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Timer Wait for Sound 2"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Quiz"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Quiz Pause"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.equals("Quiz Feedback"))
        {
            return settings.makeList("Off", "On");
        }
        else if (itemName.startsWith("Font Size "))
        {
            // Any one of the three flags drops "x-Large" and "Giant", leaving three entries.
            if (limitedMode || applyToAllDecks || altGoalMode)
                return settings.makeList("Small", "Medium", "Large");
            else
                return settings.makeList("Small", "Medium", "Large", "x-Large", "Giant");
        }
        else if (itemName.startsWith("Font Name"))
        {   
            ArrayList list = settings.makeList("Standard", "Serif", "Monospace");
            // The cardList entries always come after index 2, so the three built-in fonts keep
            // their positions whether or not extras exist.
            if (cardList != null) list.addAll(cardList);
            return list;
        }
        else if (itemName.startsWith("Text Align "))
        {
            // Applying to all decks limits alignment to "Auto" and "Left".
            if (applyToAllDecks)
                return settings.makeList("Auto", "Left");
            else
                return settings.makeList("Auto", "Left", "Center", "Right");
        }
        else if (itemName.equals("Swipe Next Means"))
        {
            return settings.makeList("Correct", "Wrong", "Disabled");
        }
        else if (itemName.equals("Swipe Back Means"))
        {
            return settings.makeList("Undo", "Wrong");
        }
        else if (itemName.equals("Tap to Flip / Slide"))
        {
            return settings.makeList("Off", "Flip Only", "Flip + Slide");
        }
        else if (itemName.startsWith("Gesture Standard"))
        {
            // Prefix match, so every "Gesture Standard…" option offers the same eight actions,
            // with "N/A" last.
            return settings.makeList("Wrong", "Correct", "Strong Correct",
                    "Undo", "Flip", "Flip Up", "Flip + Slide", "N/A");
        }
        else if (itemName.startsWith("Gesture Browse"))
        {
            // Browse gestures have no answer actions, only navigation and flipping, giving six
            // entries.
            return settings.makeList("Next", "Previous", "Flip",
                    "Flip Up", "Flip + Slide", "N/A");
        }
        else if (itemName.equals("BtCmd_X"))
        {
            return settings.makeList("Back", "Flip");
        }
        else if (itemName.equals("Play Button Location"))
        {
            return settings.makeList("Center", "Left", "Right");
        }
        else if (itemName.equals("Swipe Sensitivity"))
        {
            return settings.makeList("Standard", "Low", "Swipe Off");
        }
        else if (itemName.equals("Flip Style"))
        {
            return settings.makeList("Flip", "1-Step Fade", "2-Step Fade");
        }
        else if (itemName.equals("Slide Style"))
        {
            return settings.makeList("Slide", "1-Step Fade", "2-Step Fade");
        }
        else if (itemName.equals("Flip Speed") || itemName.equals("Slide Speed"))
        {
            // Shared by both speed options. In the restricted modes "Slow" and "Animation Off" are
            // dropped, so "Standard" moves from index 1 to index 0.
            if (limitedMode || altGoalMode)
                return settings.makeList("Standard", "Fast", "Very Fast");
            else
                return settings.makeList("Slow", "Standard", "Fast", "Very Fast", "Animation Off");
        }
        else if (itemName.equals("Show Footer"))
        {
            return settings.makeList("None", "Deck Name", "Source Deck Name", "Category 1", "Category 2");
        }
        else if (itemName.equals("Auto Shut-Off"))
        {
            return settings.makeList("Disabled", "5 minutes", "10 minutes", "20 minutes", "30 minutes",
                "45 minutes", "60 minutes", "90 minutes");
        }
        else if (itemName.equals("Pen Width"))
        {
            return settings.makeList("Thin", "Medium", "Thick");
        }
        else if (itemName.equals("Paint Background"))
        {
            return settings.makeList("Off", "Light", "Medium", "Strong");
        }
        else if (itemName.equals("First Day of Week"))
        {
            return settings.makeList("Sunday", "Monday", "Tuesday", "Wednesday",
                    "Thursday", "Friday", "Saturday");
        }
        else if (itemName.equals("Target Streak"))
        {
            // Index i stands for a target of i+1, from 1 up to 12.
            return settings.makeList("1", "2", "3", "4", "5", "6", "7", "8",
                    "9", "10", "11", "12");
        }
        else if (itemName.equals("Reduce Streak"))
        {
            // "to Zero" takes index 0, so from index 1 on, index i means a reduction by i-1.
            return settings.makeList("to Zero", "by 0", "by 1", "by 2",
                    "by 3", "by 4", "by 5", "by 6", "by 7", "by 8");
        }
        else if (itemName.equals("Remove After Reach Goal"))
        {
            return settings.makeList("No", "Yes");
        }
        else if (itemName.equals("Goal Max Cards in Round"))
        {
            return settings.makeList("5", "10", "15", "20", "25", "30");
        }
        else if (itemName.equals("Goal Min Cards in Set"))
        {
            // "All" at index 7 follows the numeric sizes.
            return settings.makeList("1", "5", "10", "15", "20", "25", "30", "All");
        }
        else if (itemName.equals("Goal New Cards Shown"))
        {
            return settings.makeList("In Order", "Random");
        }
        else if (itemName.equals("Flash Goal Bars"))
        {
            return settings.makeList("on Left", "on Right", "Off");
        }
        else if (itemName.equals("Goal Show Intro"))
        {
            return settings.makeList("No", "Yes");
        }
        else if (itemName.equals("Cards Become New"))
        {
            return settings.makeList("In Order + Random", "In Order", "Random");
        }
        else if (itemName.equals("Due Cards Priority"))
        {
            return settings.makeList("Low Interval", "High Interval", "Oldest Due", "Random");
        }
        else if (itemName.equals("Late Review Adjustment"))
        {
            return settings.makeList("No", "Yes");
        }
        else if (itemName.equals("New to Active After"))
        {
            return settings.makeList("1 Correct", "2 Correct", "3 Correct", "4 Correct", "5 Correct");
        }
        else if (itemName.equals("Max Cards in Round"))
        {
            return settings.makeList("5", "10", "15", "20", "25", "30", "All");
        }
        else if (itemName.equals("SR Repeat Missed"))
        {
            return settings.makeList("Next Round", "2 minutes", "15 minutes", "1 hour", "8 hours", "Off");
        }
        else if (itemName.equals("Postpone Due Until"))
        {
            // "Off" at index 0 shifts the hours, so indexes 1 to 23 match the hour of day ("Noon"
            // is 12 and "11 pm" is 23), and "Midnight" is 24.
            return settings.makeList("Off", "1 am", "2 am", "3 am", "4 am", "5 am", "6 am", "7 am", "8 am",
                    "9 am", "10 am", "11 am", "Noon", "1 pm", "2 pm", "3 pm",
                    "4 pm", "5 pm", "6 pm", "7 pm", "8 pm", "9 pm", "10 pm", "11 pm", "Midnight");
        }
        else if (itemName.equals("Confirmation Play"))
        {
            return settings.makeList("No", "Always", "If Auto Play");
        }
        else if (itemName.equals("Confirmation Theme"))
        {
            // Returns a single-entry list naming only the theme that useJapaneseTheme selects.
            if (!useJapaneseTheme)
                return settings.makeList("Guitar");
            else
                return settings.makeList("Japan");
        }
        else if (itemName.equals("Confirmation Volume"))
        {
            // Index i stands for (i+1)*20%, from 20% to 100%.
            return settings.makeList("20%", "40%", "60%", "80%", "100%");
        }
        else if (itemName.equals("Text Vertical Align"))
        {
            return settings.makeList("Auto", "Top");
        }
        else if (itemName.equals("TTS Alternate Text"))
        {
            return settings.makeList("Off", "Inside [ ]", "Inside { }");
        }
        else if (itemName.equals("TTS Ignore Text in Paren"))
        {
            return settings.makeList("No", "Yes");
        }
        else if (itemName.equals("Media Deck"))
        {
            // Built by hand rather than through makeList, because the entries come from the deck
            // list; "None" always takes index 0.
            ArrayList result = new ArrayList<>();
            result.add("None");
    
            // Every other deck can serve as the media source
            for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(decks, true, false, false))
                if (deck.getDueCount() != currentDeck2.getDueCount())
                    result.add(deck.getDisplayName());
    
            return result;
        }

        else if (itemName.equals("Tocfl Trad Simp"))
        {
            return settings.makeList("Simplified", "Traditional", "Simplified + Trad.", "Trad. + Simplified");
        }
        else if (itemName.equals("Tocfl Location Exam"))
        {
            return settings.makeList("China / HSK", "Taiwan / TOCFL");
        }


        else if (itemName.equals("TTS Speed"))
        {
            // Eleven entries with "0" at index 5, so subtracting 5 from an index gives the signed
            // speed step.
            return settings.makeList("-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5");
        }

        else
        {
            // The unmatched name goes into the message. The null return reaches the caller only if
            // crashWithMessage returns normally.
            settings.crashWithMessage("Unknown item name in screenGetList: " + itemName);
            return null;
        }
    }

    /**
     * Hands back the stored database field as it is, with no opening or null check.
     */
    public SQLiteDatabase getDatabase()
    {
        return database;
    }
}
