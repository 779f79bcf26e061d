/*
 * Turns one settings-screen option into the text shown as its current value. describeOption picks
 * a deck through DeckResolver.chooseFallback and then matches the option's title to one private
 * describer. Each describer reads one field from that deck's options, or from
 * getDeckDatabase().getDefaultOptions() when the deck is null, and maps the raw number or flag to
 * a label. Indexed titles such as "Font Size 2" carry a one-based slot number in their last
 * character, which settings.parseIntSafe turns into an array position. The describers share only
 * the altGoalMode and useJapaneseTheme flags, which change wording, and the settings helper used
 * for that parsing.
 */
package app.settings;
import app.deck.CardTheme;
import app.deck.Deck;
import app.deck.DeckResolver;
import app.option.OptionItem;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds settings-screen state in public fields alongside the label logic. No method shown here
 * writes any of these fields, so altGoalMode and useJapaneseTheme only affect the labels if they
 * are set before describeOption is called.
 */
public class AppSettings {
    /**
     * Chooses the spelling of the goal-mode labels: true gives "Short-Term", false gives "Short
     * Term". It is read in describeCardOrder and describeCardOptions and nowhere else.
     */
    public boolean altGoalMode;
    /**
     * Every indexed describer (font size, font name, text align, play count, play delay, volume
     * and the slide delays) calls this helper's parseIntSafe on the title's last character. Those
     * titles therefore go through this object.
     */
    private AppHelper settings;
    public boolean modified;
    public double scale;
    public int selectedIndex;
    public int itemCount;
    public int position;
    public boolean expanded;
    public ArrayList items;
    public int rowCount;
    public boolean visible;
    public int step;
    /**
     * Read only by describeConfirmationTheme. It picks which built-in name is shown when the
     * stored theme description is empty.
     */
    public boolean useJapaneseTheme;

    // Display text for an option's current value, taken from the resolved deck's options or from the defaults
    public String describeOption(OptionItem option, Deck adhoc, Deck root) {
        // The deck is resolved once, from the ad hoc deck, the root deck and the title, before the
        // title is examined, and it is then passed to whichever describer matches. A null result
        // is allowed: nearly every describer then shows the database defaults instead.
        Deck deck = DeckResolver.chooseFallback(adhoc, root, option.getTitle());
        // Exact titles are tested with equals and grouped ones with startsWith. A prefix such as
        // "Volume " only matches titles that begin with it, so "Confirmation Volume" still reaches
        // its own equals branch lower down. Any new prefix branch must not swallow an exact title
        // that is tested after it.
        String title = option.getTitle();
        // A title that matches no branch returns null, so callers get no label rather than an
        // empty one. "Download Font Open" returns a fixed label without ever reading the deck.
        if (title.equals("Card Order"))
            return describeCardOrder(deck);
        else if (title.equals("Card Order Options"))
            return describeCardOptions(deck);
        else if (title.equals("Repeat Missed"))
            return describeRepeatMissed(deck);
        else if (title.equals("Show Side First"))
            return describeShowSideFirst(deck);
        else if (title.equals("Stat Direction"))
            return describeStatDirection(deck);
        else if (title.equals("Multiple Choice"))
            return describeMultipleChoice(deck);
        else if (title.equals("Max Options"))
            return describeMaxOptions(deck);
        else if (title.equals("Limit Options to Category"))
            return describeLimitOptionsCategory(deck);
        else if (title.equals("Next Card After Wrong"))
            return describeNextCardAfterWrong(deck);
        else if (title.equals("Ignore Custom Choices"))
            return describeIgnoreCustomChoices(deck);
        else if (title.equals("Custom in Order"))
            return describeCustomInOrder(deck);
        else if (title.equals("MC Show Detail After"))
            return describeMcShowDetailAfter(deck);
        else if (title.equals("MC Question Height"))
            return describeMcQuestionHeight(deck);
        else if (title.equals("MC Play Answer"))
            return describeMcPlayAnswer(deck);
        else if (title.equals("Spelling"))
            return describeSpelling(deck);
        else if (title.equals("Spell Case Sensitive"))
            return describeSpellCaseSensitive(deck);
        else if (title.equals("Spell Ignore Punctuation"))
            return describeSpellIgnorePunctuation(deck);
        else if (title.equals("Spell Ignore Diacritics"))
            return describeSpellIgnoreDiacritics(deck);
        else if (title.equals("Spell Show Char Count"))
            return describeSpellShowCharCount(deck);
        else if (title.equals("Spell Clear Answer After Wrong"))
            return describeSpellClearAnswerAfterWrong(deck);
        else if (title.equals("Spell Play Answer"))
            return describeSpellPlayAnswer(deck);
        else if (title.equals("Spell Show Detail After"))
            return describeSpellShowDetailAfter(deck);
        else if (title.equals("Spell Multiple Correct"))
            return describeSpellMultipleCorrect(deck);
        else if (title.equals("Spell Answer Text"))
            return describeSpellAnswerText(deck);
        else if (title.equals("Alarm"))
            return describeAlarm(deck);
        else if (title.equals("Alarm Show Bar"))
            return describeAlarmShowBar(deck);
        else if (title.equals("Alarm Vibrate"))
            return describeAlarmVibrate(deck);
        else if (title.equals("Alarm Force Wrong"))
            return describeAlarmForceWrong(deck);
        else if (title.equals("Alarm Delay"))
            return describeAlarmDelay(deck);
        else if (title.equals("Timer Wait for Sound 1"))
            return describeTimerWaitForSound1(deck);
        else if (title.equals("Timer Wait for Sound 2"))
            return describeTimerWaitForSound2(deck);
        else if (title.equals("Timer Hide Question 1"))
            return describeTimerHideQuestion1(deck);
        else if (title.equals("Timer Hide Question 2"))
            return describeTimerHideQuestion2(deck);
        else if (title.equals("Timer MC Hide Answers 1"))
            return describeTimerMcHideAnswers1(deck);
        else if (title.equals("Timer MC Hide Answers 2"))
            return describeTimerMcHideAnswers2(deck);
        else if (title.equals("Quiz"))
            return describeQuiz(deck);
        else if (title.equals("Quiz Card Count"))
            return describeQuizCardCount(deck);
        else if (title.equals("Quiz Time Limit"))
            return describeQuizTimeLimit(deck);
        else if (title.equals("Quiz Pause"))
            return describeQuizPause(deck);
        else if (title.equals("Quiz Feedback"))
            return describeQuizFeedback(deck);
        else if (title.equals("Game Speed"))
            return describeGameSpeed(deck);
        else if (title.startsWith("Font Size "))
            return describeFontSize(deck, title);
        else if (title.startsWith("Font Name "))
            return describeFontName(deck, title);
        else if (title.equals("Download Font Open"))
            return "Download Font";
        else if (title.startsWith("Text Align "))
            return describeTextAlign(deck, title);
        else if (title.equals("Text Vertical Align"))
            return describeTextVerticalAlign(deck);
        else if (title.equals("Target Streak"))
            return describeTargetStreak(deck);
        else if (title.equals("Reduce Streak"))
            return describeReduceStreak(deck);
        else if (title.equals("Remove After Reach Goal"))
            return describeRemoveAfterReachGoal(deck);
        else if (title.equals("Goal Max Cards in Round"))
            return describeGoalMaxCardsInRound(deck);
        else if (title.equals("Goal Min Cards in Set"))
            return describeGoalMinCardsInSet(deck);
        else if (title.equals("Goal New Cards Shown"))
            return describeGoalNewCardsShown(deck);
        else if (title.equals("Flash Goal Bars"))
            return describeFlashGoalBars(deck);
        else if (title.equals("Goal Show Intro"))
            return describeGoalShowIntro(deck);
        else if (title.equals("Cards Become New"))
            return describeCardsBecomeNew(deck);
        else if (title.equals("Due Cards Priority"))
            return describeDueCardsPriority(deck);
        else if (title.equals("Late Review Adjustment"))
            return describeLateReviewAdjustment(deck);
        else if (title.equals("Max New Cards"))
            return describeMaxNewCards(deck);
        else if (title.equals("New to Active After"))
            return describeNewToActiveAfter(deck);
        else if (title.equals("Max Cards in Round"))
            return describeMaxCardsInRound(deck);
        else if (title.equals("SR Repeat Missed"))
            return describeSrRepeatMissed(deck);
        else if (title.equals("Postpone Due Until"))
            return describePostponeDueUntil(deck);
        else if (title.equals("First Interval After Correct"))
            return describeFirstIntervalAfterCorrect(deck);
        else if (title.equals("First Interval After Strong"))
            return describeFirstIntervalAfterStrong(deck);
        else if (title.equals("Minimum Interval"))
            return describeMinimumInterval(deck);
        else if (title.equals("Maximum Interval"))
            return describeMaximumInterval(deck);
        else if (title.equals("Target Interval"))
            return describeTargetInterval(deck);
        else if (title.equals("Max Interval After Wrong"))
            return describeMaxIntervalAfterWrong(deck);
        else if (title.equals("Wrong Interval Factor"))
            return describeWrongIntervalFactor(deck);
        else if (title.equals("Correct Interval Factor"))
            return describeCorrectIntervalFactor(deck);
        else if (title.equals("Strong Interval Factor"))
            return describeStrongIntervalFactor(deck);
        else if (title.equals("Early Correct Factor"))
            return describeEarlyCorrectFactor(deck);
        else if (title.startsWith("Play Count "))
            return describePlayCount(deck, title);
        else if (title.startsWith("Play Delay "))
            return describePlayDelay(deck, title);
        else if (title.startsWith("Volume "))
            return describeVolume(deck, title);
        else if (title.equals("Sound Auto Play"))
            return describeSoundAutoPlay(deck);
        else if (title.equals("Sound Allow Pause"))
            return describeSoundAllowPause(deck);
        else if (title.startsWith("Slideshow Delay "))
            return describeSlideshowDelay(deck, title);
        else if (title.startsWith("Slide Delay After Sound Sec "))
            return describeSlideDelayAfterSoundSec(deck, title);
        else if (title.startsWith("Slide Delay After Sound Perc "))
            return describeSlideDelayAfterSoundPerc(deck, title);
        else if (title.equals("Card Theme"))
            return CardTheme.fromValue(deck != null ? deck.getOptions().getHistoryDepth() : getDeckDatabase().getDefaultOptions().getHistoryDepth()).getDisplayName();
        else if (title.equals("Show Footer"))
            return describeShowFooter(deck);
        else if (title.equals("Confirmation Play"))
            return describeConfirmationPlay(deck);
        else if (title.equals("Confirmation Theme"))
            return describeConfirmationTheme(deck);
        else if (title.equals("Confirmation Volume"))
            return describeConfirmationVolume(deck);
        else if (title.equals("TTS Alternate Text"))
            return describeTtsAlternateText(deck);
        else if (title.equals("TTS Ignore Text in Paren"))
            return describeTtsIgnoreTextInParen(deck);
        else if (title.equals("TTS Pause TwoSpace"))
            return describeTtsPauseTwoSpace(deck);
        else if (title.equals("TTS Pause Period"))
            return describeTtsPausePeriod(deck);
        else if (title.equals("TTS Pause Newline"))
            return describeTtsPauseNewline(deck);
        else if (title.equals("TTS Speed"))
            return describeTtsSpeed(deck);
        else
            return null;
    }

    /**
     * Modes 1, 2 and 3 have their own labels. Mode 0 and any other value fall through to
     * "Ordered"; for example, 3 gives "Spaced Repetition" and 5 gives "Ordered".
     */
    private String describeCardOrder(Deck deck) {
        // A resolved deck's own mode wins; otherwise the database default mode is shown. Nearly
        // every describer below follows this same choice between deck options and default options.
        int mode = (deck != null) ? deck.getOptions().getMode() : getDeckDatabase().getDefaultOptions().getMode();
        if (mode == 1)
            return "Random";
        // Mode 2 is the only card-order label whose wording depends on altGoalMode.
        if (mode == 2)
            return altGoalMode ? "Short-Term Goal / Leitner" : "Short Term Goal / Leitner";
        if (mode == 3)
            return "Spaced Repetition";
        return "Ordered";
    }

    private String describeCardOptions(Deck deck) {
        // This reads the deck's options directly, with no switch to the defaults.
        int mode = deck.getOptions().getMode();
        // Mode 2 gives the goal settings label, spelled according to altGoalMode. Every other
        // mode, including 0, 1 and 3, gives "Spaced Repetition Settings".
        return mode == 2 ? (altGoalMode ? "Short-Term Goal Settings" : "Short Term Goal Settings") : "Spaced Repetition Settings";
    }

    private String describeRepeatMissed(Deck deck) {
        // This flag is worded Yes/No rather than the On/Off used by most other flags.
        if (deck != null)
            return deck.getOptions().getEnabled() ? "Yes" : "No";
        return getDeckDatabase().getDefaultOptions().getEnabled() ? "Yes" : "No";
    }

    private String describeShowSideFirst(Deck deck) {
        // Stored 1 shows "Side 2", 2 "Random" and 3 "Alternate". Zero and any other value show
        // "Side 1", so the first side is the fallback.
        int side = (deck != null) ? deck.getOptions().getCount2() : getDeckDatabase().getDefaultOptions().getCount2();
        return side == 1 ? "Side 2" : side == 2 ? "Random" : side == 3 ? "Alternate" : "Side 1";
    }

    private String describeStatDirection(Deck deck) {
        // The stored threshold is shown plus one, so a stored 0 appears as "1" and 4 appears as
        // "5". The conversion to text is done by concatenating with an empty string.
        return deck != null ? (deck.getOptions().thresholdFor(null) + 1) + "" : (getDeckDatabase().getDefaultOptions().thresholdFor(null) + 1) + "";
    }

    private String describeMultipleChoice(Deck deck) {
        // The flag is shown as On/Off. The same pattern repeats for every boolean describer below
        // unless it is noted as inverted or differently worded.
        if (deck != null)
            return deck.getOptions().isEnabled() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().isEnabled() ? "On" : "Off";
    }

    private String describeMaxOptions(Deck deck) {
        // The width is printed as a bare integer with no range check or unit.
        if (deck != null)
            return deck.getOptions().getWidth() + "";
        return getDeckDatabase().getDefaultOptions().getWidth() + "";
    }

    private String describeLimitOptionsCategory(Deck deck) {
        // Zero stands for the setting being off and shows "Off". Any other value is printed as a
        // number, so 3 shows "3".
        int height = (deck != null) ? deck.getOptions().getHeight() : getDeckDatabase().getDefaultOptions().getHeight();
        return height == 0 ? "Off" : height + "";
    }

    private String describeNextCardAfterWrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().isNextOnWrong() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().isNextOnWrong() ? "On" : "Off";
    }

    private String describeIgnoreCustomChoices(Deck deck) {
        if (deck != null)
            return deck.getOptions().isHidden() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().isHidden() ? "On" : "Off";
    }

    private String describeCustomInOrder(Deck deck) {
        if (deck != null)
            return deck.getOptions().isSelected() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().isSelected() ? "On" : "Off";
    }

    private String describeMcShowDetailAfter(Deck deck) {
        // Stored 1 shows "Wrong", 2 "Correct/Wrong" and 3 "Correct". Every other value, including
        // 0, shows "Off". describeSpellShowDetailAfter uses the same mapping on a different field.
        int val = (deck != null) ? deck.getOptions().getRight() : getDeckDatabase().getDefaultOptions().getRight();
        return val == 1 ? "Wrong" : val == 2 ? "Correct/Wrong" : val == 3 ? "Correct" : "Off";
    }

    private String describeMcQuestionHeight(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getMaxCount2() : getDeckDatabase().getDefaultOptions().getMaxCount2();
        // Zero shows "Default". Positive values get an explicit plus, so 2 shows "+2", while -1
        // shows "-1" because %d supplies its own minus. Locale.US keeps the digits ASCII whatever
        // the device locale.
        return val == 0 ? "Default" : String.format(Locale.US, "%s%d", val > 0 ? "+" : "", val);
    }

    private String describeMcPlayAnswer(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getTop() : getDeckDatabase().getDefaultOptions().getTop();
        // Values 1 and 2 name a side order with an arrow, 3 shows plain "On", and 0 or anything
        // else shows "Off".
        return val == 1 ? "1 → 2" : val == 2 ? "2 → 1" : val == 3 ? "On" : "Off";
    }

    private String describeSpelling(Deck deck) {
        if (deck != null)
            return deck.getOptions().getIncludeChildren() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getIncludeChildren() ? "On" : "Off";
    }

    private String describeSpellCaseSensitive(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowLearning() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowLearning() ? "On" : "Off";
    }

    private String describeSpellIgnorePunctuation(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowDue() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowDue() ? "On" : "Off";
    }

    private String describeSpellIgnoreDiacritics(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowNew() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowNew() ? "On" : "Off";
    }

    private String describeSpellShowCharCount(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowReviewOnly() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowReviewOnly() ? "On" : "Off";
    }

    private String describeSpellClearAnswerAfterWrong(Deck deck) {
        // The flag is inverted: "On" is shown when getShowSuspended is false, and "Off" when it is
        // true.
        if (deck != null)
            return !deck.getOptions().getShowSuspended() ? "On" : "Off";
        return !getDeckDatabase().getDefaultOptions().getShowSuspended() ? "On" : "Off";
    }

    private String describeSpellPlayAnswer(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getNewOrder() : getDeckDatabase().getDefaultOptions().getNewOrder();
        // Only exactly 1 shows "On". Stored 0, 2 or any other value shows "Off".
        return val == 1 ? "On" : "Off";
    }

    private String describeSpellShowDetailAfter(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getReviewOrder() : getDeckDatabase().getDefaultOptions().getReviewOrder();
        // Stored 1 shows "Wrong", 2 "Correct/Wrong" and 3 "Correct"; everything else shows "Off".
        return val == 1 ? "Wrong" : val == 2 ? "Correct/Wrong" : val == 3 ? "Correct" : "Off";
    }

    private String describeSpellMultipleCorrect(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowUnseen() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowUnseen() ? "On" : "Off";
    }

    private String describeSpellAnswerText(Deck deck) {
        // Display mode 1 shows "Side 1". Every other value, including 0, shows "Side 2".
        if (deck != null)
            return deck.getOptions().getDisplayMode() == 1 ? "Side 1" : "Side 2";
        return getDeckDatabase().getDefaultOptions().getDisplayMode() == 1 ? "Side 1" : "Side 2";
    }

    private String describeAlarm(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowFlagged() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowFlagged() ? "On" : "Off";
    }

    private String describeAlarmShowBar(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowBuried() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowBuried() ? "On" : "Off";
    }

    private String describeAlarmVibrate(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowMarked() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowMarked() ? "On" : "Off";
    }

    private String describeAlarmForceWrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().getHideOverdue() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getHideOverdue() ? "On" : "Off";
    }

    private String describeAlarmDelay(Deck deck) {
        // "%1.1f" with Locale.US always prints one decimal with a dot, so 1.5 shows "1.5" and 2.0
        // shows "2.0", even on locales that use a decimal comma.
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getScale()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getScale());
    }

    private String describeTimerWaitForSound1(Deck deck) {
        if (deck != null)
            return deck.getOptions().isFlipped() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().isFlipped() ? "On" : "Off";
    }

    private String describeTimerWaitForSound2(Deck deck) {
        if (deck != null)
            return deck.getOptions().isWrapped() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().isWrapped() ? "On" : "Off";
    }

    private String describeTimerHideQuestion1(Deck deck) {
        // The four timer describers all use the one-decimal format, each reading a different one
        // of the pad getters: left, top, right and bottom.
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getPadLeft()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getPadLeft());
    }

    private String describeTimerHideQuestion2(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getPadTop()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getPadTop());
    }

    private String describeTimerMcHideAnswers1(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getPadRight()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getPadRight());
    }

    private String describeTimerMcHideAnswers2(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getPadBottom()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getPadBottom());
    }

    private String describeQuiz(Deck deck) {
        // The quiz switch is a plain On/Off flag. The two quiz flags further down are inverted.
        if (deck != null)
            return deck.getOptions().getShowOverdue() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowOverdue() ? "On" : "Off";
    }

    private String describeQuizCardCount(Deck deck) {
        // The quiz card count and the time limit below are printed as bare integers taken from the
        // lapse getters.
        if (deck != null)
            return deck.getOptions().getMinLapses() + "";
        return getDeckDatabase().getDefaultOptions().getMinLapses() + "";
    }

    private String describeQuizTimeLimit(Deck deck) {
        if (deck != null)
            return deck.getOptions().getMaxLapses() + "";
        return getDeckDatabase().getDefaultOptions().getMaxLapses() + "";
    }

    private String describeQuizPause(Deck deck) {
        // The flag is inverted like describeSpellClearAnswerAfterWrong: "On" is shown when
        // getShowMature is false.
        if (deck != null)
            return !deck.getOptions().getShowMature() ? "On" : "Off";
        return !getDeckDatabase().getDefaultOptions().getShowMature() ? "On" : "Off";
    }

    private String describeQuizFeedback(Deck deck) {
        // The flag is inverted in the same way: "On" is shown when getShowYoung is false.
        if (deck != null)
            return !deck.getOptions().getShowYoung() ? "On" : "Off";
        return !getDeckDatabase().getDefaultOptions().getShowYoung() ? "On" : "Off";
    }

    private String describeGameSpeed(Deck deck) {
        // Game speed uses the one-decimal Locale.US format, so a step of 1.0 shows "1.0".
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getEaseStep()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getEaseStep());
    }

    private String describeFontSize(Deck deck, String title) {
        // The last character of the title is the slot number. "Font Size 2" yields "2", parsed to
        // 2, and the lookup below uses array element 1. Only single-digit slots fit this scheme,
        // because only one character is taken.
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        int val = (deck != null) ? deck.getOptions().getWidths2()[index-1] : getDeckDatabase().getDefaultOptions().getWidths2()[index-1];
        // Stored 1 shows "Small", 2 "Large", 3 "x-Large" and 4 "Giant". Zero and any other value
        // show "Medium", so the middle size is the fallback rather than a numbered choice.
        return val == 1 ? "Small" : val == 2 ? "Large" : val == 3 ? "x-Large" : val == 4 ? "Giant" : "Medium";
    }

    private String describeFontName(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // The label for the slot is shown as stored. A null label shows "Standard".
        String val = (deck != null) ? deck.getOptions().getLabel(index-1) : getDeckDatabase().getDefaultOptions().getLabel(index-1);
        return val == null ? "Standard" : val;
    }

    private String describeTextAlign(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        int val = (deck != null) ? deck.getOptions().getWidths()[index-1] : getDeckDatabase().getDefaultOptions().getWidths()[index-1];
        // Stored 1 shows "Left", 2 "Center" and 3 "Right"; 0 and anything else show "Auto".
        return val == 1 ? "Left" : val == 2 ? "Center" : val == 3 ? "Right" : "Auto";
    }

    private String describeTextVerticalAlign(Deck deck) {
        // The flag chooses between only two vertical placements: true shows "Top" and false shows
        // "Auto".
        if (deck != null)
            return deck.getOptions().isEditable() ? "Top" : "Auto";
        return getDeckDatabase().getDefaultOptions().isEditable() ? "Top" : "Auto";
    }

    private String describeTargetStreak(Deck deck) {
        // The target streak is printed as a bare integer from getMargin.
        if (deck != null)
            return deck.getOptions().getMargin() + "";
        return getDeckDatabase().getDefaultOptions().getMargin() + "";
    }

    private String describeReduceStreak(Deck deck) {
        // The value 15 is singled out and shows "to Zero". Any other amount is prefixed, so 2
        // shows "by 2". The getter is called again for the number, so both reads come from the
        // same options object.
        if (deck != null)
            return deck.getOptions().getReduceStreakBy() == 15 ? "to Zero" : "by " + deck.getOptions().getReduceStreakBy();
        return getDeckDatabase().getDefaultOptions().getReduceStreakBy() == 15 ? "to Zero" : "by " + getDeckDatabase().getDefaultOptions().getReduceStreakBy();
    }

    private String describeRemoveAfterReachGoal(Deck deck) {
        // This flag is worded Yes/No.
        if (deck != null)
            return deck.getOptions().getShowLeech() ? "Yes" : "No";
        return getDeckDatabase().getDefaultOptions().getShowLeech() ? "Yes" : "No";
    }

    private String describeGoalMaxCardsInRound(Deck deck) {
        // The goal round size is a bare integer from getLead.
        if (deck != null)
            return deck.getOptions().getLead() + "";
        return getDeckDatabase().getDefaultOptions().getLead() + "";
    }

    private String describeGoalMinCardsInSet(Deck deck) {
        // Zero shows "All"; any other stride is printed as a number, so 10 shows "10".
        if (deck != null)
            return deck.getOptions().getStride() == 0 ? "All" : deck.getOptions().getStride() + "";
        return getDeckDatabase().getDefaultOptions().getStride() == 0 ? "All" : getDeckDatabase().getDefaultOptions().getStride() + "";
    }

    private String describeGoalNewCardsShown(Deck deck) {
        // true shows "Random" and false shows "In Order".
        if (deck != null)
            return deck.getOptions().hasOverflow() ? "Random" : "In Order";
        return getDeckDatabase().getDefaultOptions().hasOverflow() ? "Random" : "In Order";
    }

    private String describeFlashGoalBars(Deck deck) {
        // Here 0 is a real choice, "on Left", and 1 is "on Right". Every other value, such as 2,
        // shows "Off".
        if (deck != null)
            return deck.getOptions().getFill() == 0 ? "on Left" : deck.getOptions().getFill() == 1 ? "on Right" : "Off";
        return getDeckDatabase().getDefaultOptions().getFill() == 0 ? "on Left" : getDeckDatabase().getDefaultOptions().getFill() == 1 ? "on Right" : "Off";
    }

    private String describeGoalShowIntro(Deck deck) {
        if (deck != null)
            return deck.getOptions().isAnimated() ? "Yes" : "No";
        return getDeckDatabase().getDefaultOptions().isAnimated() ? "Yes" : "No";
    }

    private String describeCardsBecomeNew(Deck deck) {
        // Stored 1 shows "In Order" and 2 "Random". Every other value, including 0, shows the
        // combined "In Order + Random".
        if (deck != null)
            return deck.getOptions().getAlpha() == 1 ? "In Order" : deck.getOptions().getAlpha() == 2 ? "Random" : "In Order + Random";
        return getDeckDatabase().getDefaultOptions().getAlpha() == 1 ? "In Order" : getDeckDatabase().getDefaultOptions().getAlpha() == 2 ? "Random" : "In Order + Random";
    }

    private String describeDueCardsPriority(Deck deck) {
        // Stored 1 shows "Oldest Due", 2 "High Interval" and 3 "Random". Zero and any other value
        // show "Low Interval". getOptions() is called again for each comparison.
        if (deck != null)
            return deck.getOptions().getMaxColumns() == 1 ? "Oldest Due" : deck.getOptions().getMaxColumns() == 2 ? "High Interval" : deck.getOptions().getMaxColumns() == 3 ? "Random" : "Low Interval";
        return getDeckDatabase().getDefaultOptions().getMaxColumns() == 1 ? "Oldest Due" : getDeckDatabase().getDefaultOptions().getMaxColumns() == 2 ? "High Interval" : getDeckDatabase().getDefaultOptions().getMaxColumns() == 3 ? "Random" : "Low Interval";
    }

    private String describeLateReviewAdjustment(Deck deck) {
        // This flag is worded Yes/No.
        if (deck != null)
            return deck.getOptions().isSorted() ? "Yes" : "No";
        return getDeckDatabase().getDefaultOptions().isSorted() ? "Yes" : "No";
    }

    private String describeMaxNewCards(Deck deck) {
        // The new-card cap is a bare integer from getAlpha2.
        if (deck != null)
            return deck.getOptions().getAlpha2() + "";
        return getDeckDatabase().getDefaultOptions().getAlpha2() + "";
    }

    private String describeNewToActiveAfter(Deck deck) {
        // The count is embedded in a fixed suffix, so 3 shows "3 Correct". Locale.US keeps the
        // digits ASCII.
        if (deck != null)
            return String.format(Locale.US, "%d Correct", deck.getOptions().getOffset());
        return String.format(Locale.US, "%d Correct", getDeckDatabase().getDefaultOptions().getOffset());
    }

    private String describeMaxCardsInRound(Deck deck) {
        // The round size is a bare integer from getCount.
        if (deck != null)
            return deck.getOptions().getCount() + "";
        return getDeckDatabase().getDefaultOptions().getCount() + "";
    }

    private String describeSrRepeatMissed(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getReviewLimit() : getDeckDatabase().getDefaultOptions().getReviewLimit();
        // Values 1 to 4 map to the four fixed delays, and 7 shows "Off". The values 0, 5, 6 and
        // anything else show "Next Round", so 7 rather than 0 is the value that switches this off.
        return val == 1 ? "2 minutes" : val == 2 ? "15 minutes" : val == 3 ? "1 hour" : val == 4 ? "8 hours" : val == 7 ? "Off" : "Next Round";
    }

    private String describePostponeDueUntil(Deck deck) {
        // The stored value is treated as an hour of a 24-hour day.
        int hour = (deck != null) ? deck.getOptions().getStartOffset() : getDeckDatabase().getDefaultOptions().getStartOffset();
        // Zero means no postponement and shows "Off" before any clock formatting.
        if (hour == 0)
            return "Off";
        // 12 and 24 get names so that they never reach the am/pm formatting, which would print
        // them as "12 am" and "12 pm" respectively.
        if (hour == 12)
            return "Noon";
        if (hour == 24)
            return "Midnight";
        // Hours 1 to 11 show as "N am". Larger hours have 12 subtracted, so 15 shows "3 pm" and 23
        // shows "11 pm".
        return hour < 12 ? String.format(Locale.US, "%d am", hour) : String.format(Locale.US, "%d pm", hour - 12);
    }

    private String describeFirstIntervalAfterCorrect(Deck deck) {
        // The interval describers from here to describeMaxIntervalAfterWrong print the stored
        // integer unchanged, with no unit, so the settings screen must supply any unit text
        // itself.
        if (deck != null)
            return deck.getOptions().getGridSize() + "";
        return getDeckDatabase().getDefaultOptions().getGridSize() + "";
    }

    private String describeFirstIntervalAfterStrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().getSpacing() + "";
        return getDeckDatabase().getDefaultOptions().getSpacing() + "";
    }

    private String describeMinimumInterval(Deck deck) {
        if (deck != null)
            return deck.getOptions().getFontSize() + "";
        return getDeckDatabase().getDefaultOptions().getFontSize() + "";
    }

    private String describeMaximumInterval(Deck deck) {
        if (deck != null)
            return deck.getOptions().getRadius() + "";
        return getDeckDatabase().getDefaultOptions().getRadius() + "";
    }

    private String describeTargetInterval(Deck deck) {
        // Unlike its neighbours, this value comes from a getter named after the option itself.
        if (deck != null)
            return deck.getOptions().getTargetInterval() + "";
        return getDeckDatabase().getDefaultOptions().getTargetInterval() + "";
    }

    private String describeMaxIntervalAfterWrong(Deck deck) {
        if (deck != null)
            return deck.getOptions().getDuration() + "";
        return getDeckDatabase().getDefaultOptions().getDuration() + "";
    }

    private String describeWrongIntervalFactor(Deck deck) {
        // The three interval factors and the early-correct factor use the one-decimal Locale.US
        // format, so a factor of 2.5 shows "2.5" and 1 shows "1.0".
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getRatio()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getRatio());
    }

    private String describeCorrectIntervalFactor(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getTextScale()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getTextScale());
    }

    private String describeStrongIntervalFactor(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getMargin2()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getMargin2());
    }

    private String describeEarlyCorrectFactor(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getPadding()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getPadding());
    }

    private String describePlayCount(Deck deck, String title) {
        // This uses the same slot parsing as the font describers: "Play Count 1" reads array
        // element 0, and the count is printed raw.
        int index = settings.parseIntSafe(title.substring(title.length() - 1));
        return deck != null ? deck.getOptions().getSizes()[index - 1] + "" : getDeckDatabase().getDefaultOptions().getSizes()[index - 1] + "";
    }

    private String describePlayDelay(Deck deck, String title) {
        // "Play Delay 3" reads element 2 of the offsets array and prints it as an integer.
        int index = settings.parseIntSafe(title.substring(title.length() - 1));
        return deck != null ? deck.getOptions().getOffsets()[index - 1] + "" : getDeckDatabase().getDefaultOptions().getOffsets()[index - 1] + "";
    }

    private String describeVolume(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // "Volume 2" reads element 1 of the extras array. No percent sign is added, unlike
        // describeConfirmationVolume.
        return deck != null ? deck.getOptions().getExtras()[index-1] + "" : getDeckDatabase().getDefaultOptions().getExtras()[index-1] + "";
    }

    private String describeSoundAutoPlay(Deck deck) {
        // Both sound flags are plain On/Off, read through the collapsed and pinned getters.
        if (deck != null)
            return deck.getOptions().getShowCollapsed() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowCollapsed() ? "On" : "Off";
    }

    private String describeSoundAllowPause(Deck deck) {
        if (deck != null)
            return deck.getOptions().getShowPinned() ? "On" : "Off";
        return getDeckDatabase().getDefaultOptions().getShowPinned() ? "On" : "Off";
    }

    private String describeSlideshowDelay(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // The slide index comes from the title's last character, as in the other indexed
        // describers.
        int val = (deck != null) ? deck.getOptions().getIntervals()[index-1] : getDeckDatabase().getDefaultOptions().getIntervals()[index-1];
        // The stored 50 is the one value shown as "0.5". Every other value is printed as it is, so
        // 3 shows "3".
        return val == 50 ? "0.5" : val + "";
    }

    private String describeSlideDelayAfterSoundSec(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // The conditional is parenthesized so that whichever array element is chosen is converted
        // to text by a single concatenation.
        return (deck != null ? deck.getOptions().getEaseFactors()[index-1] : getDeckDatabase().getDefaultOptions().getEaseFactors()[index-1]) + "";
    }

    private String describeSlideDelayAfterSoundPerc(Deck deck, String title) {
        int index = settings.parseIntSafe(title.substring(title.length()-1));
        // This works like the seconds variant but reads the due-counts array, so "Slide Delay
        // After Sound Perc 1" prints element 0.
        return (deck != null ? deck.getOptions().getDueCounts()[index-1] : getDeckDatabase().getDefaultOptions().getDueCounts()[index-1]) + "";
    }

    private String describeShowFooter(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getCardLimit() : getDeckDatabase().getDefaultOptions().getCardLimit();
        // Stored 1 to 4 name the footer source. Zero and any other value show "None".
        return val == 1 ? "Deck Name" : val == 2 ? "Source Deck Name" : val == 3 ? "Category 1" : val == 4 ? "Category 2" : "None";
    }

    private String describeConfirmationPlay(Deck deck) {
        int val = (deck != null) ? deck.getOptions().getTagMode() : getDeckDatabase().getDefaultOptions().getTagMode();
        // Stored 1 shows "Always" and 2 "If Auto Play"; 0 and anything else show "No".
        return val == 1 ? "Always" : val == 2 ? "If Auto Play" : "No";
    }

    private String describeConfirmationTheme(Deck deck) {
        // An empty description falls back to one of two built-in names chosen by useJapaneseTheme.
        // A non-empty description is shown verbatim as the theme name.
        if (deck != null)
            return deck.getOptions().getDescription().equals("") ? (useJapaneseTheme ? "Japan" : "Guitar") : deck.getOptions().getDescription();
        return getDeckDatabase().getDefaultOptions().getDescription().equals("") ? (useJapaneseTheme ? "Japan" : "Guitar") : getDeckDatabase().getDefaultOptions().getDescription();
    }

    private String describeConfirmationVolume(Deck deck) {
        if (deck != null)
            return deck.getOptions().getPriority() + "%";
        return getDeckDatabase().getDefaultOptions().getPriority() + "%";
    }

    private String describeTtsAlternateText(Deck deck) {
        if (deck != null)
            return deck.getOptions().getTtsAlternateText() == 1 ? "Inside [ ]" : deck.getOptions().getTtsAlternateText() == 2 ? "Inside { }" : "Off";
        return getDeckDatabase().getDefaultOptions().getTtsAlternateText() == 1 ? "Inside [ ]" : getDeckDatabase().getDefaultOptions().getTtsAlternateText() == 2 ? "Inside { }" : "Off";
    }

    private String describeTtsIgnoreTextInParen(Deck deck) {
        // This flag is worded Yes/No, like the other yes/no options.
        if (deck != null)
            return deck.getOptions().isHidden2() ? "Yes" : "No";
        return getDeckDatabase().getDefaultOptions().isHidden2() ? "Yes" : "No";
    }

    private String describeTtsPauseTwoSpace(Deck deck) {
        // The three TTS pause describers print one decimal in Locale.US, each from a different
        // getter: opacity, offset2 and zoom. A value of 0.5 shows "0.5".
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getOpacity()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getOpacity());
    }

    private String describeTtsPausePeriod(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getOffset2()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getOffset2());
    }

    private String describeTtsPauseNewline(Deck deck) {
        return deck != null ? String.format(Locale.US, "%1.1f", deck.getOptions().getZoom()) : String.format(Locale.US, "%1.1f", getDeckDatabase().getDefaultOptions().getZoom());
    }

    // Only a deck's own setting is shown; without a deck the value stays empty
    private String describeTtsSpeed(Deck deck) {
        if (deck != null) {
            // Only the first sort-order element is shown. Positive values get an explicit plus, so
            // 3 shows "+3". Zero shows "0" and -2 shows "-2", because %d supplies the minus
            // itself.
            return String.format(Locale.US, "%s%d", deck.getOptions().getSortOrders()[0] > 0 ? "+" : "", deck.getOptions().getSortOrders()[0]);
        }
        return "";
    }
}
