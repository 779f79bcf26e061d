package com.elrarix.flashcards;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.activity2.QuizResultActivity;
import com.elrarix.flashcards.activity2.StudyNoteActivity;
import com.elrarix.flashcards.features.wordlist.WordListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppSettings;
import app.tableview.HtmlPageView;

import static com.elrarix.flashcards.AppDriver.alert;
import static com.elrarix.flashcards.AppDriver.deck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Studying a deck: the study screen, its buttons, answers and schedule, quizzes, notes, due reminders. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    private final List<Activity> stack = new ArrayList<>();
    /** Intents the app handed to other apps (no component of its own). */
    final List<Intent> handedOut = new ArrayList<>();

    Activity top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Starts the app. A second start is a restart: the screen on top stops (the app goes to the
     * background) and the app's database is closed, as when its process ends.
     */
    Activity launch() throws Exception {
        end();
        stack.clear();
        stack.add(AppDriver.start());
        return settle();
    }

    /** The app's process ends (the next test's app must not write through this one's database). */
    @After
    public void end() {
        if (!stack.isEmpty()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(top());
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(top());
            AppSettings.getInstance().close();
        }
    }

    /** Opens what the screens started and returns from what finished, in Android's lifecycle order. */
    Activity settle() throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = AppDriver.nextStarted(stack);
            if (intent != null && intent.getComponent() == null) {
                handedOut.add(intent);
            } else if (intent != null) {
                Activity below = top();
                if (!below.isFinishing()) {
                    in.callActivityOnPause(below);
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, intent).setup().get());
                if (!below.isFinishing()) {
                    in.callActivityOnStop(below);
                }
            } else if (top().isFinishing() && stack.size() > 1) {
                Activity done = stack.remove(stack.size() - 1);
                in.callActivityOnPause(done);
                // Screens that finished while covered are gone too.
                while (top().isFinishing() && stack.size() > 1) {
                    stack.remove(stack.size() - 1);
                }
                Activity a = top();
                in.callActivityOnRestart(a);
                in.callActivityOnStart(a);
                if (!a.isFinishing()) {
                    in.callActivityOnResume(a);
                }
                in.callActivityOnStop(done);
            } else {
                return top();
            }
        }
    }

    Activity tap(String row) throws Exception {
        AppDriver.tap(top(), row);
        return settle();
    }

    Activity back() throws Exception {
        top().finish();
        return settle();
    }

    /** Presses the button that reads `label` (or has it as its description). */
    Activity press(String label) throws Exception {
        View v = findButton(top().getWindow().getDecorView(), label);
        if (v == null) {
            throw new AssertionError("no button " + label + " on\n" + AppDriver.describe(top()) + buttons());
        }
        v.performClick();
        return settle();
    }

    private static View findButton(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (label.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof Button && label.equals(((Button) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The labels of the buttons on screen, in order. */
    List<String> buttons() {
        List<String> out = new ArrayList<>();
        collectButtons(top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collectButtons(View view, List<String> out) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            out.add(((Button) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The study screen's card as text: the html its page view shows, tags dropped. */
    String card() {
        android.webkit.WebView web = AppDriver.find(top().getWindow().getDecorView(), android.webkit.WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        return html.replaceAll("(?s)<style.*?</style>", "").replaceAll("(?s)<script.*?</script>", "")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** Taps the middle of the card, as a finger does. */
    Activity tapCard() throws Exception {
        View frame = AppDriver.find(top().getWindow().getDecorView(), HtmlPageView.class);
        android.graphics.Rect r = new android.graphics.Rect();
        frame.getGlobalVisibleRect(r);
        long t = android.os.SystemClock.uptimeMillis();
        top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        top().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        return settle();
    }

    /** The rows of the card list on screen, as "front|back". */
    List<String> listed() {
        android.widget.ListView list = AppDriver.find(top().getWindow().getDecorView(), android.widget.ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof android.widget.TextView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE
                && ((android.widget.TextView) view).getText().length() > 0) {
            row.append(row.length() == 0 ? "" : "|").append(((android.widget.TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    /** The study screen's title: "position / count". */
    String title() {
        return AppDriver.find(top().getWindow().getDecorView(), app.tableview.FooterView.class).getTitle();
    }

    /**
     * A deck of cards made as the card list's Add makes them (an empty card added to the deck,
     * its sides set), then saved. Sides come as front, back, front, back...
     */
    static Deck makeDeck(String name, String... sides) {
        AppSettings state = AppSettings.getInstance();
        Deck deck = state.createDeck(name, null);
        for (int i = 0; i < sides.length; i += 2) {
            Card card = Card.newEmpty(deck);
            deck.resetState();
            deck.addCard(card, false);
            deck.refreshCounts(false, true);
            card.updateField(sides[i], 0);
            card.updateField(sides[i + 1], 1);
        }
        state.saveAll();
        return deck;
    }

    static Card card(Deck deck, String front) {
        for (Card c : deck.getVisibleCards()) {
            if (front.equals(c.getRenderedFieldAt(0))) {
                return c;
            }
        }
        throw new AssertionError("no card " + front);
    }

    /** Settings > Control > Study Buttons > "Show Correct & Wrong Buttons", then back to the decks screen. */
    void showCorrectAndWrongButtons() throws Exception {
        AppDriver.action(top(), 1);
        settle();
        tap("Control");
        tap("Study Buttons");
        tap("Show Correct & Wrong Buttons");
        while (!(top() instanceof DecksActivity)) {
            back();
        }
    }

    static final String[] COLORS = {"red", "rouge", "blue", "bleu", "green", "vert", "black", "noir"};

    static String backOf(String front) {
        for (int i = 0; i < COLORS.length; i += 2) {
            if (COLORS[i].equals(front)) {
                return COLORS[i + 1];
            }
        }
        throw new AssertionError("not a front: " + front);
    }

    /** Studies the cards on screen: shows each front, turns it, and answers red and blue right, the rest wrong. */
    List<String> studyRun() throws Exception {
        List<String> seen = new ArrayList<>();
        while (top() instanceof StudyActivity) {
            String front = card();
            seen.add(front);
            tapCard();
            assertEquals(backOf(front), card());
            press(front.equals("red") || front.equals("blue") ? "Correct" : "Wrong");
        }
        return seen;
    }

    /**
     * A spaced-repetition deck of four cards: the first run shows each front and back, two are
     * answered right and two wrong; the run ends on the decks screen. After a restart the
     * answers stand in the cards' statistics, and the next run brings back only the two wrong
     * ones (the right ones graduated and are due later). A note typed during study stays with
     * its card.
     */
    @Test
    public void studyRecordsAnswersAndBringsBackTheWrongOnes() throws Exception {
        launch();
        Deck colors = makeDeck("Colors", COLORS);
        colors.getOptions().setCardOrder(3);
        colors.getOptions().setNewToActiveAfter(1);
        AppSettings.getInstance().saveAll();
        showCorrectAndWrongButtons();
        assertEquals("Colors|0 Due\n0%\n4", rows().get(2));

        tap("Colors");
        assertTrue(top() instanceof StudyActivity);
        assertEquals("1 / 4", title());
        assertEquals(java.util.Arrays.asList("Wrong", "Correct", "Card Menu", "Card List", "Notes"), buttons());
        List<String> first = studyRun();
        assertEquals(4, first.size());
        assertTrue(first.containsAll(java.util.Arrays.asList("red", "blue", "green", "black")));
        assertTrue(top() instanceof DecksActivity);
        // The deck's row: cards due, the share of the target interval reached, cards.
        assertEquals("Colors|0 Due\n1%\n4", rows().get(2));

        launch();
        assertEquals("Colors|0 Due\n1%\n4", rows().get(2));
        colors = deck("Colors");
        for (String front : new String[] {"red", "blue"}) {
            // Graduated to review (stage 2) with an interval in hours and a due time ahead.
            Card c = card(colors, front);
            assertEquals(front, 2, c.getStageAt(0));
            assertTrue(front, c.getRepsAt(0) > 0);
            assertTrue(front, c.getDueTime(0) > System.currentTimeMillis() / 1000.0);
        }
        for (String front : new String[] {"green", "black"}) {
            // Still learning (stage 1), one answer counted, no streak.
            Card c = card(colors, front);
            assertEquals(front, 1, c.getStageAt(0));
            assertEquals(front, 1, c.getReviewFlag(0));
            assertEquals(front, 0, c.getStatusAt(0));
        }

        tap("Colors");
        assertEquals("1 / 2", title());
        String front = card();
        press("Notes");
        assertTrue(top() instanceof StudyNoteActivity);
        AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText("  says it twice\t");
        AppDriver.action(top(), 7);
        settle();
        assertTrue(top() instanceof StudyActivity);
        List<String> second = new ArrayList<>();
        second.add(front);
        tapCard();
        press("Wrong");
        second.addAll(studyRun());
        assertEquals(2, second.size());
        assertTrue(second.containsAll(java.util.Arrays.asList("green", "black")));

        launch();
        assertEquals("says it twice", card(deck("Colors"), front).getMediaText());
    }

    /**
     * A multiple-choice quiz of four cards, answered three right and one wrong, ends in the
     * results screen with 3 of 4 = 75%. Email Results wants a user name first; with one it writes
     * the .xlsx report and hands it on in an ACTION_SEND_MULTIPLE intent. Submit Results of a
     * shared-library deck reaches the library server. List shows the wrong card.
     */
    @Test
    public void quizEndsInResultsThatAreEmailedAndSubmitted() throws Exception {
        launch();
        Deck quiz = makeDeck("Quiz", COLORS);
        quiz.getOptions().setQuiz(true);
        quiz.getOptions().setMultipleChoice(true);
        // As a download from the shared library marks it (DeckImporter): its library id and group, uploads allowed.
        quiz.setDeckIndex(7);
        quiz.setLevel2(3);
        quiz.setHighlight(true);
        AppSettings.getInstance().saveAll();
        launch();

        tap("Quiz");
        assertEquals("1 / 4", title());
        String wrongFront = null;
        while (top() instanceof StudyActivity) {
            String front = card();
            List<String> choices = buttons();
            assertEquals(7, choices.size());
            assertTrue(choices.contains(backOf(front)));
            String pick = backOf(front);
            if (wrongFront == null && !front.equals("red") && !front.equals("blue")) {
                wrongFront = front;
                pick = backOf(front.equals("green") ? "black" : "green");
            }
            press(pick);
        }
        assertTrue(top() instanceof QuizResultActivity);
        String results = AppDriver.describe(top());
        assertTrue(results, results.contains("Score: 3 of 4 = 75%"));
        assertTrue(results, results.contains("Wrong: 1 of 4"));
        assertTrue(results, results.contains("Correct: 3 of 4"));
        assertTrue(results, results.contains(wrongFront + " | " + backOf(wrongFront)));

        tap("Email Results");
        assertEquals("Please enter a User Name", alert());
        assertTrue(handedOut.isEmpty());
        tap("User Name");
        AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText("Ann");
        AppDriver.action(top(), 7);
        settle();
        assertTrue(top() instanceof QuizResultActivity);
        tap("Email Results");
        Intent chooser = handedOut.get(0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Quiz Results - Ann", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<android.net.Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        java.io.File report = new java.io.File(AppSettings.getInstance().getBasePath() + "Temp/", files.get(0).getLastPathSegment());
        assertTrue(report.getPath(), report.getName().startsWith("Quiz Results Ann ") && report.getName().endsWith(".xlsx"));
        assertTrue(report.getPath(), report.length() > 0);

        stubs.server.ServerStore.current.quizResults.clear();
        tap("Submit Results");
        for (int i = 0; i < 50 && stubs.server.ServerStore.current.quizResults.isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        settle();
        assertEquals("Done.", alert());
        java.util.Map sent = stubs.server.ServerStore.current.quizResults.get(0);
        assertEquals(3, ((Number) sent.get("correctCount")).intValue());
        assertEquals(4, ((Number) sent.get("questionCount")).intValue());
        assertEquals(7, ((Number) sent.get("deckId")).intValue());
        assertEquals("Ann", sent.get("userName"));

        tap("List");
        assertEquals(java.util.Collections.singletonList(wrongFront + "|" + backOf(wrongFront)), listed());

        // A quiz left after one answer ends too: the questions not reached count as unanswered.
        while (!(top() instanceof DecksActivity)) {
            back();
        }
        tap("Quiz");
        assertEquals("1 / 4", title());
        press(backOf(card()));
        AppDriver.action(top(), 11);
        settle();
        assertTrue(top() instanceof QuizResultActivity);
        results = AppDriver.describe(top());
        assertTrue(results, results.contains("Score: 1 of 4 = 25%"));
        assertTrue(results, results.contains("Unanswered: 3 of 4"));
    }

    /** The rows of the table on screen as text. */
    List<String> rows() {
        app.tableview.TableListView list = AppDriver.find(top().getWindow().getDecorView(), app.tableview.TableListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /** Taps the first table row whose text is `text` or starts with `text|`, from row `from` on. */
    Activity tapRow(String text, int from) throws Exception {
        app.tableview.TableListView list = AppDriver.find(top().getWindow().getDecorView(), app.tableview.TableListView.class);
        List<String> rows = rows();
        for (int i = from; i < rows.size(); i++) {
            if (rows.get(i).equals(text) || rows.get(i).startsWith(text + "|")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return settle();
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    /** Types into the edit screen on top and saves it. */
    void type(String text) throws Exception {
        AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText(text);
        AppDriver.action(top(), 7);
        settle();
    }

    /**
     * With notifications on (after 1 due card), a studied spaced-repetition deck: when the app
     * goes to the background the alarm is set for the first card's due time; when it fires, the
     * "Flashcards are due." notification is posted and its tap opens AppActivity. Back in the
     * foreground the alarm is cancelled and the notification cleared.
     */
    @Test
    public void dueCardsRaiseANotificationThatOpensTheApp() throws Exception {
        launch();
        Deck colors = makeDeck("Colors", COLORS);
        colors.getOptions().setCardOrder(3);
        colors.getOptions().setNewToActiveAfter(1);
        AppSettings.getInstance().saveAll();
        showCorrectAndWrongButtons();
        AppDriver.action(top(), 1);
        settle();
        tap("Show Advanced Menu");
        tap("Notifications");
        tap("Notifications On");
        tap("Total Due");
        type("1");
        tap("Single Deck Due");
        type("1");
        assertTrue(AppSettings.getInstance().getDeckDatabase().getSortAlpha());
        while (!(top() instanceof DecksActivity)) {
            back();
        }
        tap("Colors");
        studyRun();

        android.content.Context context = RuntimeEnvironment.getApplication();
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(top());
        in.callActivityOnStop(top());
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        double firstDue = Math.min(card(deck("Colors"), "red").getDueTime(0), card(deck("Colors"), "blue").getDueTime(0));
        assertEquals(android.app.AlarmManager.RTC, alarm.type);
        assertEquals((long) (firstDue * 1000), alarm.triggerAtTime);

        // The clock passes the due time: the alarm's broadcast reaches Alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new com.elrarix.flashcards.data2.Alarm().onReceive(context, fired);
        android.app.NotificationManager notes = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> posted = shadowOf(notes).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Flashcards are due.", shadowOf(posted.get(0)).getContentText().toString());
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(com.elrarix.flashcards.activity.AppActivity.class.getName(), tapped.getComponent().getClassName());

        in.callActivityOnRestart(top());
        in.callActivityOnStart(top());
        in.callActivityOnResume(top());
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notes).getAllNotifications().size());
    }

    /**
     * Study buttons turned on and off on the Study Buttons screen show on the study screen, in
     * their order, after a restart; Flip turns the card. Browse switches the screen to browse
     * mode with the browse buttons; Next pages on, Remove from Browse drops the card from the
     * browsed list, and Done returns to studying where the run stood.
     */
    @Test
    public void chosenButtonsShowOnTheStudyScreen() throws Exception {
        launch();
        makeDeck("Colors", COLORS);
        AppDriver.action(top(), 1);
        settle();
        tap("Control");
        tap("Study Buttons");
        tapRow("Wrong", 0);
        tapRow("Correct", 0);
        tapRow("Flip", 0);
        tapRow("Card List", 0);
        int browseSection = rows().indexOf("Browse Mode");
        tapRow("Remove from Browse", browseSection);
        while (!(top() instanceof DecksActivity)) {
            back();
        }
        launch();

        tap("Colors");
        assertEquals(java.util.Arrays.asList("Wrong", "Correct", "Flip", "Browse", "Card Menu", "Notes"), buttons());
        assertEquals("1 / 4", title());
        String front = card();
        press("Flip");
        assertEquals(backOf(front), card());
        press("Correct");
        assertEquals("2 / 4", title());
        String second = card();

        press("Browse");
        List<String> browseButtons = java.util.Arrays.asList("Previous", "Next", "Done", "Play", "Card Menu", "Remove from Browse", "Card List", "Notes");
        assertEquals(browseButtons, buttons());
        assertEquals("2 / 4", title());
        assertEquals(second, card());
        AppDriver.action(top(), 16);
        settle();
        assertEquals("3 / 4", title());
        String third = card();
        press("Remove from Browse");
        assertEquals("3 / 3", title());
        assertFalse(third.equals(card()));
        AppDriver.action(top(), 18);
        settle();
        assertEquals(java.util.Arrays.asList("Wrong", "Correct", "Flip", "Browse", "Card Menu", "Notes"), buttons());
        assertEquals("2 / 4", title());
        assertEquals(second, card());
    }

    /** The study screen's gear opens the deck's options; a change there applies to that deck. */
    @Test
    public void theGearOpensTheDecksOptions() throws Exception {
        launch();
        makeDeck("Colors", COLORS);
        makeDeck("Other", COLORS);
        launch();
        tap("Colors");
        press("Settings");
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Card Order"));
        tap("Browse Mode");
        assertTrue(deck("Colors").isDueOnly());
        assertFalse(deck("Other").isDueOnly());
    }

    /**
     * An empty deck opens no study screen. A run left after one answer resumes at the next card,
     * also after a restart; a finished run starts over.
     */
    @Test
    public void unfinishedRunsResumeAndEmptyDecksDoNotOpen() throws Exception {
        launch();
        makeDeck("Colors", COLORS);
        makeDeck("Nothing");
        showCorrectAndWrongButtons();
        tap("Nothing");
        assertTrue(top() instanceof DecksActivity);

        tap("Colors");
        String first = card();
        press("Correct");
        String second = card();
        AppDriver.action(top(), 11);
        settle();
        assertTrue(top() instanceof DecksActivity);
        tap("Colors");
        assertEquals("2 / 4", title());
        assertEquals(second, card());
        back();
        launch();
        tap("Colors");
        assertEquals("2 / 4", title());
        assertEquals(second, card());
        studyRun();
        assertTrue(top() instanceof DecksActivity);
        tap("Colors");
        assertEquals("1 / 4", title());
        assertEquals(first, card());
    }

    /** Runs the app until the condition holds (requests run on threads of their own). */
    void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(AppDriver.describe(top()), condition.getAsBoolean());
    }

    /**
     * Word-list study options of a TOCFL deck (Study Options, from the decks screen): a word list
     * is added from the vocabulary server and one of its groups picked, and Study studies just
     * those words; a second group adds its word. With no direction picked Study refuses; the
     * other direction shows the other side first. A direction's side 1 sound is set to Chinese.
     * Slideshow pages through the cards. The lists and sound are kept over a restart.
     */
    @Test
    public void wordListStudyOptionsChooseWhatIsStudied() throws Exception {
        launch();
        // The edition's dictionary (here three words, in the format DictEntry reads).
        java.io.File dict = new java.io.File(AppSettings.getInstance().getBasePath() + "Dict/AiDict.txt");
        dict.getParentFile().mkdirs();
        java.nio.file.Files.write(dict.toPath(), ("1\t\u4f60\u597d\t\tni3 hao3\t\thello\t1\t\t\t\t\t\t\t\t\t9\t9\n"
                + "2\t\u8b1d\u8b1d\t\txie4 xie5\t\tthanks\t1\t\t\t\t\t\t\t\t\t8\t8\n"
                + "3\t\u518d\u898b\t\tzai4 jian4\t\tgoodbye\t2\t\t\t\t\t\t\t\t\t7\t7\n").getBytes("UTF-8"));
        stubs.server.ServerStore.current.addWordList(21, 1, "Greetings", "English", 1,
                "Greetings\r\nFirst words\r\nDeck\t1\r\nVersion\t1\r\nFormat\t1\r\nG1\tBasics\r\nG2\tHello\r\n1\r\n3\r\nG2\tThanks\r\n2");
        AppDriver.tocflDecks(3, 2, 1);
        launch();

        tap("Vocabulary");
        assertTrue(top() instanceof WordListActivity);
        String options = AppDriver.describe(top());
        assertTrue(options, options.contains("TOCFL | 0 / 0") && options.contains("Spaced Repetition") && options.contains("2 \u2192 1"));

        // Lists: one from the server, its "Hello" group (words 1 and 3) picked: Study studies those two.
        tap("Manage Lists");
        tap("Add List");
        await(() -> AppDriver.describe(top()).contains("Greetings"));
        tap("Greetings");
        AppDriver.answer("OK");
        await(() -> deck("Vocabulary").getOrCreateWordListSync().findListById(21) != null);
        back();
        back();
        tap("Greetings");
        tap("Hello");
        back();
        tap("Study");
        assertEquals("1 / 2", title());
        assertEquals("\u4f60\u597d", card());
        tapCard();
        assertEquals("n\u01d0 h\u01ceo", card());
        back();
        tap("Greetings");
        tap("Thanks");
        back();
        assertTrue(AppDriver.describe(top()).contains("Greetings | 3 / 3"));
        tap("Study");
        assertEquals("1 / 3", title());
        back();

        // Directions: none picked is refused; the other one shows the other side first.
        tap("1 \u2192 2");
        tap("Study");
        assertEquals("Please select a direction.", alert());
        AppDriver.answer("OK");
        tap("2 \u2192 1");
        tap("Study");
        assertEquals("n\u01d0 h\u01ceo", card());
        back();
        // Sound: the direction's side 1 plays the Chinese.
        longTap("2 \u2192 1");
        tap("Side 1");
        tap("Chinese");
        back();
        assertTrue(AppDriver.describe(top()).contains("Side 1 | Chinese"));
        back();
        // Mode: Slideshow pages through the cards.
        tap("Slideshow");
        tap("Study");
        assertEquals("1 / 3", title());
        assertTrue(buttons().toString(), buttons().containsAll(java.util.Arrays.asList("Previous", "Next", "Done")));
        back();

        launch();
        assertEquals("Chinese", app.dictionary.PinyinHelper.getSoundLabel(deck("Vocabulary").getMergedList().get(1), 0));
        tap("Vocabulary");
        assertTrue(AppDriver.describe(top()).contains("Greetings | 3 / 3"));
    }

    /** Long-presses the first table row whose text contains `text`. */
    Activity longTap(String text) throws Exception {
        app.tableview.TableListView list = AppDriver.find(top().getWindow().getDecorView(), app.tableview.TableListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i));
                return settle();
            }
        }
        throw new AssertionError("no row " + text + " in\n" + AppDriver.describe(top()));
    }
}
