package com.elrarix.flashcards;

import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.activity2.QuizResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.FooterView;
import app.tableview.ProgressWipeView;
import app.tableview.TableListView;

import static com.elrarix.flashcards.AppDriver.Screens.*;
import static com.elrarix.flashcards.AppDriver.deck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The study screen's sound, timers, slideshow, spelling and study buttons, run through the screens; the clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class StudyTimingTest {

    /**
     * Job 1: side 2's downloaded TTS sound plays when the side shows (Auto Play Sound is on by
     * default), with the Sound page's Play Count 2, Repeat Delay 3 s and Volume 40; in browse mode
     * Play lets it play on, and its Pause pauses it (Allow Pause on) until Play.
     */
    @Test
    public void sideSoundPlaysAsTheSoundPageSays() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        SpeechTest.pollyOnSide2(deck("Words"));
        tap("Download Sound");
        await(1000, () -> deck("Words").getVisibleCards().get(0).getMediaUri(1, true) != null);
        String sound = deck("Words").getVisibleCards().get(0).getMediaUri(1, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        home();
        tap("Words");
        press("Settings");
        row("Sound");
        row("Play Count");
        edit("Sound 2", "2");
        back();
        row("Repeat Delay");
        edit("Sound 2", "3");
        back();
        row("Volume");
        edit("Sound 2", "40");
        back();
        choose("Allow Pause", "On");
        back();
        close();

        assertEquals("dog", cardText());
        tapCard();
        assertEquals("Hund", cardText());
        MediaPlayer player = player();
        assertEquals(DataSource.toDataSource(sound), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001);
        clock(1000);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        clock(2900);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        clock(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        clock(6000);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());

        press("Browse");
        tapCard();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        press("Play");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        press("Pause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        press("Play");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    /** Job 2: TTS > Alternative TTS Text "Inside [ ]": Download Sound speaks the bracketed text (4 characters, "hunt"). */
    @Test
    public void alternateTextIsSpoken() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund [hunt]");
        SpeechTest.pollyOnSide2(deck("Words"));
        action(1);
        choose("Alternative TTS Text", "Inside [ ]");
        close();
        stubs.server.ServerStore.current.ttsLog.clear();
        tap("Download Sound");
        await(1000, () -> !stubs.server.ServerStore.current.ttsLog.isEmpty());
        assertEquals("[90\tAndroid\t1\t4]", stubs.server.ServerStore.current.ttsLog.toString());
    }

    /**
     * Job 3: a quiz of four cards with the Timers page's Timer of 40 s (Mark Wrong, Show Bar) and
     * the Quiz page's Time Limit of 1 minute: the bar shows, the first card is answered wrong when
     * its 40 s run out, and at 60 s the quiz ends with the rest unanswered.
     */
    @Test
    public void timerMarksWrongAndTimeLimitEndsTheQuiz() throws Exception {
        colors(4).getOptions().setQuiz(true);
        deckPage("Colors", "Timers");
        choose("Timer", "On");
        edit("Duration", "40");
        choose("Mark Wrong On Expire", "On");
        choose("Show Bar", "On");
        close();
        deckPage("Colors", "Quiz Modal");
        edit("Time Limit", "1");
        close();

        tap("Colors");
        assertEquals("1 / 4", title());
        assertEquals(View.VISIBLE, AppDriver.find(top().getWindow().getDecorView(), ProgressWipeView.class).getVisibility());
        clock(39_000);
        assertEquals("1 / 4", title());
        clock(1_000);
        assertEquals("2 / 4", title());
        clock(20_000);
        assertTrue(top() instanceof QuizResultActivity);
        String results = AppDriver.describe(top());
        assertTrue(results, results.contains("Wrong: 1 of 4"));
        assertTrue(results, results.contains("Unanswered: 3 of 4"));
    }

    /**
     * Job 4: the Slideshow page's Side 1 Delay 2 s, Side 2 Delay 0.5 s and Auto Shut-Off 5 minutes,
     * Repeat on (as it starts): browse mode pages on taps; its Play starts the slideshow, which
     * turns the side, then the card, starts over after the last card, and stands still after 5
     * minutes. With Repeat off it ends at the last card, its button reading Play again.
     */
    @Test
    public void browseModeRunsTheSlideshow() throws Exception {
        colors(2);
        deckPage("Colors", "Slideshow");
        edit("Side 1 Delay", "2");
        edit("Side 2 Delay", "0.5");
        choose("Auto Shut-Off", "5 minutes");
        close();

        tap("Colors");
        press("Browse");
        clock(2000);
        assertEquals("1 / 2 red", title() + " " + cardText());
        press("Play");
        clock(2000);
        assertEquals("1 / 2 rouge", title() + " " + cardText());
        clock(500);
        assertEquals("2 / 2 blue", title() + " " + cardText());
        clock(2500);
        assertEquals("1 / 2 red", title() + " " + cardText());
        clock(300_000);
        String stopped = title() + " " + cardText();
        clock(12_000);
        assertEquals(stopped, title() + " " + cardText());

        deckPage("Colors", "Slideshow");
        row("Repeat");
        assertTrue(!AppSettings.getInstance().getDeckDatabase().getSyncEnabled());
        close();
        press("Play");
        clock(10_000);
        assertEquals("2 / 2 bleu", title() + " " + cardText());
        assertTrue(buttons(), buttons().contains("Play;"));
    }

    /**
     * Job 5: a quiz with the Spelling page's Spelling, Ignore Punctuation, Ignore Diacritics and
     * Multiple Correct Answers on: "LETE" is right for "l'été; la belle saison", "ivern" is wrong
     * for "hiver" and shows on the results as the wrong answer.
     */
    @Test
    public void typedAnswersAreSpellChecked() throws Exception {
        start();
        makeDeck("Seasons");
        addCard("summer", "l'\u00e9t\u00e9; la belle saison");
        addCard("winter", "hiver");
        home();
        deck("Seasons").getOptions().setQuiz(true);
        deckPage("Seasons", "Spelling");
        choose("Spelling", "On");
        choose("Ignore Punctuation", "On");
        choose("Ignore Diacritics", "On");
        choose("Multiple Correct Answers", "On");
        close();

        tap("Seasons");
        assertEquals("summer", cardText());
        spell("LETE");
        assertEquals("winter", cardText());
        spell("ivern");
        assertTrue(top() instanceof QuizResultActivity);
        String results = AppDriver.describe(top());
        assertTrue(results, results.contains("Correct: 1 of 2"));
        assertTrue(results, results.contains("winter | hiver | ivern (wrong answer)"));
    }

    /**
     * Job 6: Exclude and Postpone turned on in Study Buttons show on the study screen of a
     * spaced-repetition deck; Exclude marks the card excluded, Postpone's "1 day" answers it and
     * the finished run makes it due a day later. Postpone Due Until "10 pm" keeps hour 22.
     */
    @Test
    public void excludeAndPostponeButtons() throws Exception {
        Deck colors = colors(4);
        colors.getOptions().setCardOrder(3);
        colors.getOptions().setNewToActiveAfter(1);
        press("Settings");
        tap("Control");
        tap("Study Buttons");
        tap("Show Correct & Wrong Buttons");
        tap("Exclude");
        tap("Postpone / Next Review");
        home();

        tap("Colors");
        assertTrue(buttons(), buttons().contains("Exclude") && buttons().contains("Postpone / Next Review"));
        String front = cardText();
        press("Exclude");
        assertTrue(StudyTest.card(deck("Colors"), front).isFlaggedAt(0));
        press("Postpone / Next Review");
        TableListView list = AppDriver.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), TableListView.class);
        double postponed = AppHelper.getInstance().nowSeconds();
        tapIn(list, "1 day");
        assertEquals("2 / 4", title());
        while (top() instanceof StudyActivity) press("Correct");
        assertEquals(postponed + 86400, StudyTest.card(deck("Colors"), front).getDueTime(0), 5);

        deckPage("Colors", "Spaced Repetition - Deck");
        choose("Postpone Due Until", "10 pm");
        assertEquals(22, colors.getOptions().getPostponeDueUntil());
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app and makes the deck "Colors" of `cards` cards (red/rouge, blue/bleu, ...) on the screens; back on the decks screen. */
    private static Deck colors(int cards) throws Exception {
        start();
        makeDeck("Colors");
        for (int i = 0; i < cards * 2; i += 2) addCard(StudyTest.COLORS[i], StudyTest.COLORS[i + 1]);
        home();
        return deck("Colors");
    }

    /** Leaves the screen on top. */
    private static void close() throws Exception {
        top().finish();
        settle();
    }

    /** Taps the row that reads `label`. */
    private static void row(String label) throws Exception {
        tapQuietly(label);
        settle();
    }

    /** A list row: tap it, pick `value`, come back. */
    private static void choose(String label, String value) throws Exception {
        row(label);
        row(value);
        back();
    }

    /** An edit row: tap it, type `value`, Done. */
    private static void edit(String label, String value) throws Exception {
        row(label);
        typeScreen(value, 7);
    }

    /** Opens the deck's options page `group`, as its gear or its links open it. */
    private static void deckPage(String deck, String group) throws Exception {
        AppSettings state = AppSettings.getInstance();
        state.setMainDeck(deck(deck));
        AppHelper.getInstance().setExtraArgs(state.getTranslationMap().get(group), state.getDataStore());
        AppHelper.getInstance().openActivity(top(), ScreenActivity.class);
        settle();
    }

    /** The clock moves on by `ms`, a tenth of a second at a time. */
    private static void clock(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        settle();
    }

    /** The study screen's title: "position / count". */
    private static String title() {
        return AppDriver.find(top().getWindow().getDecorView(), FooterView.class).getTitle();
    }

    /** Types into the study screen's answer box and presses the keyboard's Done. */
    private static void spell(String text) throws Exception {
        EditText box = AppDriver.find(top().getWindow().getDecorView(), EditText.class);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Taps the row of a dialog's table that reads `text`. */
    private static void tapIn(TableListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.performItemClick(row, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The labels of the study screen's buttons. */
    private static String buttons() {
        return buttonsIn(top().getWindow().getDecorView());
    }

    private static String buttonsIn(View view) {
        String out = view instanceof android.widget.Button ? ((android.widget.Button) view).getText() + ";" : "";
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out += buttonsIn(((android.view.ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The study screen's sound player. */
    private static MediaPlayer player() throws Exception {
        java.lang.reflect.Field field = StudyActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(top());
    }
}
