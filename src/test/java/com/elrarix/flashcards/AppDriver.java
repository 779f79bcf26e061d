package com.elrarix.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elrarix.flashcards.activity.AppActivity;
import com.elrarix.flashcards.activity.CardListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.deck.Category;
import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.FooterView;
import app.tableview.TableListView;
import stubs.server.StandInServer;
import stubs.server.StandIns;
import table.TableRow;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: starts it from its launcher and follows the screens it opens. */
public class AppDriver {
    public static StandInServer server;
    private static String serverUrl;

    /**
     * Starts the stand-in server, points the app at it, and launches AppActivity; returns the screen it lands on.
     * With -Dapp.data=FOLDER the app's files and settings are kept in FOLDER from one start to the next.
     */
    public static Activity start() throws Exception {
        String data = System.getProperty("app.data");
        if (data != null && server == null) {
            java.lang.reflect.Field files = ShadowEnvironment.class.getDeclaredField("EXTERNAL_FILES_DIR");
            files.setAccessible(true);
            files.set(null, Files.createDirectories(Paths.get(data, "files").toAbsolutePath()));
            copy(Paths.get(data, "shared_prefs"), prefsFolder());
        }
        if (server == null) {
            // A reused keep-alive connection to the JDK server can stall: each request gets its own.
            System.setProperty("http.keepAlive", "false");
            server = StandIns.start(0);
            serverUrl = server.start();
        }
        // Each test method gets a fresh application (and prefs); the server lives on in the JVM.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("StandInServer", serverUrl).commit();
        Activity launcher = Robolectric.buildActivity(AppActivity.class).setup().get();
        return next(launcher);
    }

    /** With -Dapp.data, keeps the app's settings for the next start. */
    public static void keep() throws IOException {
        String data = System.getProperty("app.data");
        if (data != null) {
            ShadowLooper.idleMainLooper();
            copy(prefsFolder(), Paths.get(data, "shared_prefs"));
        }
    }

    private static Path prefsFolder() {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "shared_prefs").toPath();
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        Files.createDirectories(to);
        try (java.util.stream.Stream<Path> files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The screen that `from` opened last (null if none). */
    public static Activity next(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a top-bar button, as FooterView reports it: 1 settings, 2 add, 3/4 edit, 7 save, 11 back, … */
    public static void action(Activity activity, int code) throws Exception {
        FooterView bar = find(activity.getWindow().getDecorView(), FooterView.class);
        java.lang.reflect.Field listener = FooterView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((callbacks.TabListener) listener.get(bar)).onAction(code);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the first table row whose text contains `text`; fails when there is none. */
    public static void tap(Activity activity, String text) {
        TableListView list = find(activity.getWindow().getDecorView(), TableListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            texts(row, texts);
            if (texts.toString().contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in:\n" + describe(activity));
    }

    /** Answers the dialog on screen with the button that reads `button`. */
    public static void answer(String button) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
            for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE,
                    android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL}) {
                android.widget.Button b = alert.getButton(which);
                if (b != null && b.getText().toString().equals(button)) {
                    b.performClick();
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no dialog button " + button);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible view that reads `label` (its content description, or the text of a clickable text that is no input). */
    public static View findLabel(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && !(view instanceof EditText) && view.hasOnClickListeners() && label.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the table row at (section, row) of the screen; the caller follows what it opens. */
    public static void tapAt(Activity activity, int section, int index) throws Exception {
        TableListView list = find(activity.getWindow().getDecorView(), TableListView.class);
        java.lang.reflect.Field field = TableListView.class.getDeclaredField("items");
        field.setAccessible(true);
        Object[] items = (Object[]) field.get(list);
        for (int i = 0; i < items.length; i++) {
            java.lang.reflect.Method getRow = items[i].getClass().getDeclaredMethod("getRow");
            getRow.setAccessible(true);
            TableRow row = (TableRow) getRow.invoke(items[i]);
            if (row != null && row.getSectionIndex() == section && row.getRowIndex() == index) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + section + "/" + index + " in\n" + describe(activity));
    }

    /** Taps the n-th (from 0) table row with a label that reads exactly `text`; the caller follows what it opens. */
    public static void tapLabel(Activity activity, String text, int n) {
        TableListView list = find(activity.getWindow().getDecorView(), TableListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            ArrayList<View> labels = new ArrayList<>();
            row.findViewsWithText(labels, text, View.FIND_VIEWS_WITH_TEXT);
            for (View label : labels) {
                if (((TextView) label).getText().toString().equals(text) && n-- == 0) {
                    list.performItemClick(row, i, adapter.getItemId(i));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text + " in\n" + describe(activity));
    }

    /** The next screen the screens (top first) or the app started, or null. */
    public static Intent nextStarted(List<Activity> screens) {
        Intent intent = null;
        for (int i = screens.size() - 1; i >= 0 && intent == null; i--) {
            intent = shadowOf(screens.get(i)).getNextStartedActivity();
        }
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> controllerOf(Activity activity) throws Exception {
        java.lang.reflect.Field field = ShadowActivity.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (ActivityController<? extends Activity>) field.get(shadowOf(activity));
    }

    /** The message of the alert on screen (null if none). */
    public static String alert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The deck of that name, as the app holds it. */
    public static Deck deck(String name) {
        for (Object item : AppSettings.getInstance().getItems()) {
            if (name.equals(((Deck) item).getDisplayName())) return (Deck) item;
        }
        throw new AssertionError("no deck " + name);
    }

    /**
     * A new install: the app's singletons outlive a test in this JVM, so the last test's database is closed and
     * removed, no screen of it waits to close (`unblock`: nor blocks or pauses the app), and its settings are
     * cleared but for the stand-in server.
     */
    public static void newInstall(boolean unblock) {
        AppHelper helper = AppHelper.getInstance();
        if (helper == null) {
            return;
        }
        if (AppSettings.getInstance().getDatabase() != null) {
            AppSettings.getInstance().close();
        }
        new File(AppSettings.getInstance().getApplication().getExternalFilesDir(null), "Flashcards.sql").delete();
        if (unblock) {
            helper.setBlocked(false);
            helper.setPaused(false);
            helper.setCurrentActivity(null);
        }
        helper.getActivityStack().clear();
        SharedPreferences prefs = helper.prefs;
        String server = prefs.getString("StandInServer", null);
        prefs.edit().clear().putString("StandInServer", server).commit();
    }

    /** The screen as text: its top bar title, then one line per row of its table. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof FooterView) {
            text.append("[").append(((FooterView) view).getTitle()).append("]\n");
            return;
        }
        if (view instanceof TableListView) {
            TableListView list = (TableListView) view;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, list), row);
                text.append("  ").append(row.toString().trim()).append("\n");
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                row.append(t).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), row);
            }
        }
    }

    /**
     * The TOCFL edition's decks (that edition's data, which this edition lacks; made with the app's own Deck code, as
     * that edition's database brings them): "Vocabulary", "Characters" and "Sentences", numbered (tagged) 1 to 3,
     * first in the database (deck ids 1 to 3) and with those server ids, subjects "tocfl"; their cards are the
     * entries of the dictionaries the edition ships (counts given); their study directions are the default
     * sub-layouts; the TOCFL sync syncs them. The app sees them as TOCFL decks from its next start.
     */
    public static void tocflDecks(int... cards) {
        AppSettings state = AppSettings.getInstance();
        String[] names = {"Vocabulary", "Characters", "Sentences"};
        List<Deck> decks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Deck deck = new Deck(0, state.getItems().size(), names[i], null, 0, null, false, null, 0, 0, 0, 0, null, null, null, "tocfl", null,
                    0, null, 0, 0, 0, 0, false, false, false, false, false, null, 0, false, false, false, i + 1, i + 1, null, null, null, null,
                    new app.deck.DeckOptions(state.getDeckDatabase().getDeckOptions()), null, 0);
            state.addDeck(deck, null);
            deck.cardTotal = cards[i];
            decks.add(deck);
        }
        for (Deck deck : decks) {
            deck.getOptions().setAdvancedLayout(true);
            deck.addDefaultSubDecks();
            deck.setHidden2(true);
        }
        state.saveAll();
    }

    /**
     * Follows the app's screens as a back stack of their controllers (`import static ...AppDriver.Screens.*`):
     * opens the screens started, closes the finished ones, so a finished screen gives back the one below.
     */
    public static class Screens {
        /** The screens, the decks screen first. */
        public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /** Takes the intents the app sends outside itself; null leaves them started for the test to read. */
        public static Consumer<Intent> outsideIntents;
        private static String serverUrl;
        /** The application `stack` belongs to: each test method gets a new one. */
        private static android.app.Application application;

        /** Starts the app (again: a restart) and keeps its screens on the stack. */
        public static Activity start() throws Exception {
            if (application != RuntimeEnvironment.getApplication()) {
                // A new test: the last test's screens are not on this one's stack.
                stack.clear();
                application = RuntimeEnvironment.getApplication();
            }
            if (serverUrl != null) {
                RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("StandInServer", serverUrl).commit();
            }
            if (stack.isEmpty() && app.settings.AppHelper.getInstance() != null) {
                // A new test is a new process: no statement compiled on the last test's database is kept,
                // and no screen of it is left waiting to close.
                Deck.closeStatements();
                Category.closeStatements();
                app.deck.CardThemeGroup.closeStatements();
                app.deck.CardTheme.closeStatements();
                app.deck.ThemeGroup.closeStatements();
                app.deck.AppTheme.closeStatements();
                app.settings.AppHelper.getInstance().setBlocked(false);
                app.settings.AppHelper.getInstance().setPaused(false);
                app.settings.AppHelper.getInstance().getActivityStack().clear();
            }
            stack.clear();
            Activity decks = AppDriver.start();
            serverUrl = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("StandInServer", null);
            stack.add(controllerOf(decks));
            return settle();
        }

        /** Opens the screens started, closes the finished ones, and returns the screen on top. */
        public static Activity settle() throws Exception {
            for (boolean changed = true; changed; ) {
                changed = false;
                ShadowLooper.idleMainLooper();
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                if (intent != null && intent.getComponent() == null && outsideIntents != null) {
                    outsideIntents.accept(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                    changed = true;
                } else if (intent != null && intent.getComponent() != null) {
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.get(stack.size() - 1).pause();
                    ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
                    stack.get(stack.size() - 1).stop();
                    stack.add(next);
                    changed = true;
                } else if (stack.size() > 1 && top().isFinishing()) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                    stack.get(stack.size() - 1).restart().resume();
                    changed = true;
                }
            }
            return top();
        }

        public static Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        public static Activity tap(String text) throws Exception {
            AppDriver.tap(top(), text);
            return settle();
        }

        public static Activity action(int code) throws Exception {
            AppDriver.action(top(), code);
            return settle();
        }

        /** Taps the table row at (section, row) of the screen on top. */
        public static Activity tapAt(int section, int index) throws Exception {
            AppDriver.tapAt(top(), section, index);
            return settle();
        }

        /** Taps the row with a label that reads exactly `text`, and leaves what follows to the caller. */
        public static void tapQuietly(String text) {
            tapLabel(top(), text, 0);
        }

        /** Types into the text screen on top. */
        public static void type(String text) {
            find(top().getWindow().getDecorView(), EditText.class).setText(text);
        }

        /** Types into the text screen on top and presses its top-bar button (7 Done). */
        public static Activity typeScreen(String text, int button) throws Exception {
            EditText edit = find(top().getWindow().getDecorView(), EditText.class);
            edit.setText(text);
            return action(button);
        }

        /** Presses a button by its text or description: top bar, bottom bar. */
        public static Activity press(String label) throws Exception {
            View view = findLabel(top().getWindow().getDecorView(), label);
            if (view == null) throw new AssertionError("no button " + label + " on\n" + describe(top()));
            view.performClick();
            return settle();
        }

        public static Activity back() throws Exception {
            return press("Back");
        }

        /** Goes back to the decks screen. */
        public static Activity home() throws Exception {
            while (stack.size() > 1) {
                top().finish();
                settle();
            }
            return top();
        }

        /** Runs the app (main looper, screens) until the condition holds, at most `tries` times 10 ms: requests run on threads of their own. */
        public static void await(int tries, BooleanSupplier condition) throws Exception {
            boolean held = condition.getAsBoolean();
            for (int i = 0; i < tries && !held; i++) {
                Thread.sleep(10);
                settle();
                held = condition.getAsBoolean();
            }
            org.junit.Assert.assertTrue("timed out on:\n" + describe(top()), held);
            settle();
        }

        /** The html the study card's page shows. */
        public static String page() {
            return shadowOf(find(top().getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadDataWithBaseURL().data;
        }

        /** The study card as text (styles, scripts and tags dropped). */
        public static String cardText() {
            return page().replaceAll("(?s)<style.*?</style>", "").replaceAll("(?s)<script.*?</script>", "")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }

        /** Taps the study card at its middle, as a finger does: a tap there turns the card. */
        public static void tapCard() throws Exception {
            android.graphics.Rect r = new android.graphics.Rect();
            find(top().getWindow().getDecorView(), app.tableview.HtmlPageView.class).getGlobalVisibleRect(r);
            touch(r.centerX(), r.centerY(), r.centerX(), r.centerY());
        }

        /** A finger down at (x0, y0), moved to (x1, y1) and lifted, in screen coordinates. */
        public static void touch(int x0, int y0, int x1, int y1) throws Exception {
            long t = android.os.SystemClock.uptimeMillis();
            top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
            top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
            top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
            top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
            settle();
        }

        /** Decks screen: +, Empty Deck, Deck Name, Create Deck; lands on the new deck's card list. */
        public static void makeDeck(String name) throws Exception {
            action(2);
            tap("Empty Deck");
            tap("Deck Name");
            type(name);
            press("Save");
            tap("Create Deck");
            org.junit.Assert.assertTrue(top() instanceof CardListActivity);
        }

        /** On the card list: +, each side typed in its text screen, then back to the list. */
        public static void addCard(String... sides) throws Exception {
            action(2);
            for (int i = 0; i < sides.length; i++) {
                tapAt(0, i);
                type(sides[i]);
                press("Done");
            }
            back();
        }

        /** Decks screen: Edit, tap the deck: its "Edit Deck" screen. */
        public static Activity editDeck(Deck deck) throws Exception {
            java.lang.reflect.Method edit = FooterView.class.getDeclaredMethod("startEdit");
            edit.setAccessible(true);
            edit.invoke(find(stack.get(0).get().getWindow().getDecorView(), FooterView.class));
            settle();
            return tap(deck.getDisplayName());
        }
    }
}
