package com.elrarix.flashcards;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.StudyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.FooterView;
import app.tableview.TableListView;
import table.TableRow;
import table.TableSection;

import static com.elrarix.flashcards.AppDriver.alert;
import static com.elrarix.flashcards.AppDriver.findLabel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Decks screen jobs, run from the launcher through the decks screen (DecksActivity), the option
 * pages it opens (ScreenActivity) and their dialogs; a restart leaves the app and starts it again, which
 * reloads the decks from the database and the settings from prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class DecksTest {
    private final List<Activity> stack = new ArrayList<>();

    /**
     * The app's singletons outlive a test in this JVM: the last test's database (and the statements
     * compiled on it) is closed and removed, no screen of it waits to close, and its settings are cleared
     * but for the stand-in server, so each test starts as a new install.
     */
    @Before
    public void newInstall() {
        AppDriver.newInstall(true);
    }

    /** The user leaves the app at the end of a test. */
    @After
    public void leave() {
        if (!stack.isEmpty() && !top().isFinishing()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(top());
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(top());
        }
    }

    // ---- jobs

    /** Job 1: "+", Empty Deck, a name, Create Deck: the deck's card list opens and the deck is listed after a restart. */
    @Test
    public void addsAnEmptyDeck() throws Exception {
        launch();
        addDeck("Empty Deck", "French", "Create Deck");
        assertTrue(top() instanceof CardListActivity);
        press("Back");
        assertEquals("[French | 0]", rows());
        restart();
        assertEquals("[French | 0]", rows());
        assertEquals(0, deck("French").getType());
    }

    /** Job 2: a folder opens as a nested decks screen; a deck added from inside it lands in it. */
    @Test
    public void addsAFolderAndADeckInsideIt() throws Exception {
        launch();
        addDeck("New Folder", "Lang", "Create");
        press("Back");
        tap("Lang");
        assertEquals("Lang", title());
        addDeck("Empty Deck", "German", "Create Deck");
        press("Back");
        assertEquals("[German | 0]", rows());
        press("Back");
        assertEquals("[Lang | 1 Deck]", rows());
        restart();
        assertEquals("[Lang | 1 Deck]", rows());
        Deck lang = deck("Lang");
        assertEquals(4, lang.getType());
        assertEquals(lang.getDeckId(), ((Deck) lang.getChildDecks().get(0)).getPriority2());
        tap("Lang");
        assertEquals("[German | 0]", rows());
    }

    /** Job 3: a combination deck of two decks keeps its members after a restart and studies their cards. */
    @Test
    public void comboDeckStudiesTheCardsOfItsMembers() throws Exception {
        launch();
        addDeck("Empty Deck", "French", "Create Deck");
        addCard("chien", "dog");
        addCard("chat", "cat");
        press("Back");
        addDeck("Empty Deck", "Spanish", "Create Deck");
        addCard("perro", "dog");
        press("Back");
        addDeck("Combination Deck", "Both", "Create");
        tap("French");
        tap("Spanish");
        press("Back");
        assertEquals("[French | 2, Spanish | 1, Both | 2 Decks]", rows());
        restart();
        assertTrue(rows(), rows().endsWith("Both | 2 Decks]"));
        tap("Both");
        assertTrue(top() instanceof StudyActivity);
        assertEquals("1 / 3", title());
        assertEquals(3, deck("Both").getStudyQueue().size());
    }

    /** Job 4: a deck's name, deck code and a deck option, a folder's and a combination deck's names, shown again after a restart. */
    @Test
    public void editsDecksFoldersAndCombos() throws Exception {
        launch();
        addDeck("Empty Deck", "French", "Create Deck");
        press("Back");
        addDeck("New Folder", "Lang", "Create");
        press("Back");
        addDeck("Combination Deck", "Both", "Create");
        press("Back");
        press("Edit");
        tap("French");
        tap("Deck Name");
        type("Francais");
        tap("Deck Code");
        type("fr-101");
        tap("Advanced");
        tap("MathJax");
        press("Back");
        press("Back");
        tap("Lang");
        tap("Folder Name");
        type("Languages");
        press("Back");
        tap("Both");
        tap("Deck Name");
        type("Mix");
        press("Back");
        press("Done");
        restart();
        assertEquals("[Francais | 0, Languages | 0 Decks, Mix | 0 Decks]", rows());
        press("Edit");
        tap("Francais");
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Deck Code | fr-101"));
        tap("Advanced");
        assertEquals("[MathJax]", checked().toString());
    }

    /** Job 5: two decks deleted through the edit bar, one by a left swipe and the confirm dialog. */
    @Test
    public void deletesByTheEditBarAndBySwipe() throws Exception {
        launch();
        for (String name : new String[] {"Alpha", "Beta", "Gamma", "Delta"}) {
            addDeck("Empty Deck", name, "Create Deck");
            press("Back");
        }
        press("Edit");
        press("Delete");
        tap("Gamma");
        tap("Delta");
        press("Delete (2)");
        assertEquals("[Alpha | 0, Beta | 0]", rows());
        swipeLeft("Beta");
        press("Delete");
        assertEquals("Beta", alert());
        AppDriver.answer("OK");
        settle();
        restart();
        assertEquals("[Alpha | 0]", rows());
    }

    /** Job 6: a deck moved up in reorder mode and one moved into a folder keep their places after a restart. */
    @Test
    public void reordersDecksAndMovesOneIntoAFolder() throws Exception {
        launch();
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            addDeck("Empty Deck", name, "Create Deck");
            press("Back");
        }
        addDeck("New Folder", "Box", "Create");
        press("Back");
        press("Edit");
        press("Reorder");
        tap("Gamma");
        tap("Alpha");
        press("Done");
        assertEquals("[Gamma | 0, Alpha | 0, Beta | 0, Box | 0 Decks]", rows());
        press("Edit");
        tap("Box");
        String editor = AppDriver.describe(top());
        assertEquals(editor, editor.indexOf("Beta"), editor.lastIndexOf("Beta"));
        tap("Beta");
        press("Back");
        press("Done");
        restart();
        assertEquals("[Gamma | 0, Alpha | 0, Box | 1 Deck]", rows());
        assertEquals(deck("Box").getDeckId(), ((Deck) deck("Box").getChildDecks().get(0)).getPriority2());
    }

    /** Job 7: the gear's options (advanced menu, Lock Orientation) go to prefs and come back on the next start. */
    @Test
    public void globalOptionsAreSavedAndLoadedAgain() throws Exception {
        launch();
        press("Settings");
        tap("Show Advanced Menu");
        tap("Other");
        tap("Lock Orientation");
        press("Back");
        press("Close");
        restart();
        assertEquals(0, prefs().getInt("BasicMenu", -1));
        assertNotEquals(0, prefs().getInt("LockOrientation", 0));
        press("Settings");
        assertTrue(AppDriver.describe(top()).contains("Show Basic Menu"));
        tap("Other");
        assertTrue(checked().contains("Lock Orientation"));
    }

    /** Job 8: deck rows show card counts, a folder's and a combination deck's deck counts, as the Deck Listing page sets them. */
    @Test
    public void deckRowsShowNamesAndCounts() throws Exception {
        launch();
        addDeck("Empty Deck", "French", "Create Deck");
        addCard("chien", "dog");
        addCard("chat", "cat");
        press("Back");
        addDeck("New Folder", "Lang", "Create");
        press("Back");
        addDeck("Combination Deck", "Both", "Create");
        tap("French");
        press("Back");
        assertEquals("[French | 2, Lang | 0 Decks, Both | 1 Deck]", rows());
        press("Settings");
        tap("Show Advanced Menu");
        tap("View");
        tap("Deck Listing");
        tapAt(0, 0);
        tapAt(1, 0);
        tapAt(2, 0);
        press("Back");
        press("Back");
        press("Close");
        assertEquals("[French | , Lang | , Both | 2, 1 Deck]", rows());
        restart();
        assertEquals("[French | , Lang | , Both | 2, 1 Deck]", rows());
    }

    // ---- rules the jobs rest on

    /** A new deck, combination deck or folder without a name is refused with the app's message; a deck's name can't be emptied. */
    @Test
    public void refusesEmptyNames() throws Exception {
        launch();
        press("Add");
        tap("Empty Deck");
        tap("Create Deck");
        assertEquals("Please enter a deck name.", alert());
        AppDriver.answer("OK");
        press("Back");
        tap("Combination Deck");
        tap("Create");
        assertEquals("Please enter a deck name.", alert());
        AppDriver.answer("OK");
        press("Back");
        tap("New Folder");
        tap("Create");
        assertEquals("Please enter a folder name.", alert());
        AppDriver.answer("OK");
        press("Back");
        press("Back");
        assertEquals("[]", rows());
        addDeck("Empty Deck", "French", "Create Deck");
        press("Back");
        press("Edit");
        tap("French");
        tap("Deck Name");
        type("");
        assertTrue(AppDriver.describe(top()).contains("Deck Name | French"));
        press("Back");
        press("Done");
        restart();
        assertEquals("[French | 0]", rows());
    }

    /** A folder with decks inside is not deleted by the edit bar nor by a swipe; Cancel on the confirm dialog keeps a deck. */
    @Test
    public void deleteGuards() throws Exception {
        launch();
        addDeck("New Folder", "Box", "Create");
        press("Back");
        tap("Box");
        addDeck("Empty Deck", "Inner", "Create Deck");
        press("Back");
        press("Back");
        addDeck("Empty Deck", "Keep", "Create Deck");
        press("Back");
        press("Edit");
        press("Delete");
        tap("Box");
        press("Delete (1)");
        assertEquals("You can't delete a folder when decks are still inside.", alert());
        AppDriver.answer("OK");
        swipeLeft("Box");
        press("Delete");
        assertEquals("You can't delete a folder when decks are still inside.", alert());
        AppDriver.answer("OK");
        swipeLeft("Keep");
        press("Delete");
        AppDriver.answer("Cancel");
        settle();
        restart();
        assertEquals("[Box | 1 Deck, Keep | 0]", rows());
    }

    // ---- driving the screens

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    /** Starts the app from its launcher and keeps its screens as a back stack. */
    private Activity launch() throws Exception {
        stack.clear();
        stack.add(AppDriver.start());
        return settle();
    }

    /** Leaves the app (its screen goes to the background, which saves) and starts it again. */
    private Activity restart() throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(top());
        in.callActivityOnStop(top());
        return launch();
    }

    /** Follows what the screens did: opens what they started; closes what finished and returns to the one below. */
    private Activity settle() throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        while (true) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Intent intent = AppDriver.nextStarted(stack);
            if (intent != null) {
                Activity below = top();
                boolean covered = !below.isFinishing();
                if (covered) {
                    in.callActivityOnPause(below);
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, intent).setup().get());
                if (covered) {
                    in.callActivityOnStop(below);
                }
            } else if (top().isFinishing() && stack.size() > 1) {
                Activity gone = stack.remove(stack.size() - 1);
                in.callActivityOnPause(gone);
                Activity below = top();
                in.callActivityOnRestart(below);
                in.callActivityOnStart(below);
                if (!below.isFinishing()) {
                    in.callActivityOnResume(below);
                }
                in.callActivityOnStop(gone);
                in.callActivityOnDestroy(gone);
            } else {
                return top();
            }
        }
    }

    private Activity tap(String row) throws Exception {
        AppDriver.tap(top(), row);
        return settle();
    }

    /** Taps the row at (section, index) of the table on top, for rows that show no text of their own. */
    private Activity tapAt(int section, int index) throws Exception {
        AppDriver.tapAt(top(), section, index);
        return settle();
    }

    /** Presses the button showing `label` (its text or content description). */
    private Activity press(String label) throws Exception {
        View view = findLabel(top().getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("no button " + label + " on\n" + AppDriver.describe(top()));
        }
        view.performClick();
        return settle();
    }

    /** Types into the text screen on top and presses Save. */
    private Activity type(String text) throws Exception {
        AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText(text);
        return press("Save");
    }

    /** "+", the kind of deck, its name, and the create button. */
    private void addDeck(String kind, String name, String create) throws Exception {
        press("Add");
        tap(kind);
        tap("Name");
        type(name);
        tap(create);
    }

    /** On a deck's card list: "+", each side typed on its text screen, then back to the list. */
    private void addCard(String... sides) throws Exception {
        press("Add");
        for (int i = 0; i < sides.length; i++) {
            tapAt(0, i);
            AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText(sides[i]);
            press("Done");
        }
        press("Back");
    }

    /** Swipes the row showing `text` to the left, as a finger does. */
    private void swipeLeft(String text) {
        TableListView list = AppDriver.find(top().getWindow().getDecorView(), TableListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row, new StringBuilder()).contains(text)) {
                float x = row.getRight() - 20, y = (row.getTop() + row.getBottom()) / 2f;
                long t = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                for (int step = 1; step <= 5; step++) {
                    list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - step * 60, y, 0));
                }
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text + " on\n" + AppDriver.describe(top()));
    }

    private static String texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out.toString();
    }

    // ---- reading what the screens show

    /** The deck rows of the decks screen on top: name | the counts along the right side. */
    private String rows() {
        assertTrue(top() instanceof DecksActivity);
        List<String> rows = new ArrayList<>();
        for (Object section : AppDriver.find(top().getWindow().getDecorView(), TableListView.class).getTableDef().getSections()) {
            for (Object item : ((TableSection) section).getRows()) {
                TableRow row = (TableRow) item;
                if (row.getTag() instanceof Deck) {
                    rows.add(row.getKey() + " | " + (row.getText() == null ? "" : row.getText().replace("\n", ", ")));
                }
            }
        }
        return rows.toString();
    }

    /** The keys of the rows on top that show a check mark. */
    private List<String> checked() {
        List<String> keys = new ArrayList<>();
        for (Object section : AppDriver.find(top().getWindow().getDecorView(), TableListView.class).getTableDef().getSections()) {
            for (Object item : ((TableSection) section).getRows()) {
                if (((TableRow) item).isChecked()) {
                    keys.add(((TableRow) item).getKey());
                }
            }
        }
        return keys;
    }

    /** The app's settings. */
    private static SharedPreferences prefs() {
        return AppHelper.getInstance().prefs;
    }

    private String title() {
        return AppDriver.find(top().getWindow().getDecorView(), FooterView.class).getTitle();
    }

    /** The deck (or folder, or a deck in a folder) of that name, as the app holds it. */
    private static Deck deck(String name) {
        for (Object item : Deck.filterCardList(AppSettings.getInstance().getItems(), true, true, true)) {
            if (name.equals(((Deck) item).getDisplayName())) {
                return (Deck) item;
            }
        }
        throw new AssertionError("no deck " + name);
    }
}
