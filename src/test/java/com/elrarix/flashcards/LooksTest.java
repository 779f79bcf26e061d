package com.elrarix.flashcards;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrarix.flashcards.activity.CardLayoutActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.ColorPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.deck.AppTheme;
import app.deck.CardTheme;
import app.deck.Deck;
import app.search.MatchRule;
import app.settings.AppHelper;
import app.settings.AppSettings;
import stubs.server.DropboxHandler;

import static com.elrarix.flashcards.AppDriver.deck;
import static com.elrarix.flashcards.AppDriver.findLabel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Card layouts and sub-layouts, app and card themes, the colour picker, card links, theme import/export. */
@RunWith(RobolectricTestRunner.class)
public class LooksTest {
    private final List<Activity> stack = new ArrayList<>();

    // ---------------------------------------------------------------- driving the screens

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * The tests of this class share one JVM and so one app (its singletons, files and settings), as one
     * device used for several jobs: each test uses names of its own and ends by leaving the app.
     */
    @Before
    public void signedInToDropbox() {
        android.content.Context context = AppSettings.getInstance() != null && AppSettings.getInstance().getApplication() != null
                ? AppSettings.getInstance().getApplication() : RuntimeEnvironment.getApplication();
        context.getSharedPreferences("prefs", 0).edit().putString("DropboxAuthToken", "token").commit();
    }

    @After
    public void leaveApp() {
        if (!stack.isEmpty()) {
            Instrumentation in = InstrumentationRegistry.getInstrumentation();
            in.callActivityOnPause(top());
            in.callActivityOnStop(top());
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the app (again: a restart) and keeps its screens as a back stack. */
    private Activity launch() throws Exception {
        stack.clear();
        stack.add(AppDriver.start());
        return settle();
    }

    /** The user leaves the app and starts it again: the screen on top goes to the background first. */
    private Activity restart() throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(top());
        in.callActivityOnStop(top());
        ShadowLooper.idleMainLooper();
        return launch();
    }

    /** Opens what the screens started, closes what finished, in the order Android calls them. */
    private Activity settle() throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = AppDriver.nextStarted(stack);
            if (intent != null && intent.getComponent() == null) {
                continue; // another app's screen (the gallery): the test answers it
            }
            if (intent != null) {
                Activity below = top();
                in.callActivityOnPause(below);
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, intent).setup().get());
                in.callActivityOnStop(below);
                if (below.isFinishing()) {
                    stack.remove(below);
                }
            } else if (top().isFinishing() && stack.size() > 1) {
                Activity gone = stack.remove(stack.size() - 1);
                in.callActivityOnPause(gone);
                Activity a = top();
                in.callActivityOnRestart(a);
                in.callActivityOnStart(a);
                in.callActivityOnResume(a);
                in.callActivityOnStop(gone);
            } else {
                return top();
            }
        }
    }

    private Activity tap(String row) throws Exception {
        AppDriver.tap(top(), row);
        return settle();
    }

    /** Presses the button or bar button showing `label` (text or content description). */
    private Activity press(String label) throws Exception {
        View v = findLabel(top().getWindow().getDecorView(), label);
        if (v == null) {
            throw new AssertionError("no button " + label + " among " + labels(top().getWindow().getDecorView()) + " on\n" + AppDriver.describe(top()));
        }
        v.performClick();
        return settle();
    }

    private static String labels(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view.hasOnClickListeners()) {
                out.append('[').append(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription()).append(']');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(labels(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** Types text into the edit screen on top and presses Save. */
    private Activity type(String text) throws Exception {
        EditText edit = AppDriver.find(top().getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        return press("Save");
    }

    private String screen() {
        return AppDriver.describe(top());
    }

    /** The message of the dialog on screen; the user reads it and presses `button`. */
    private String alert(String button) throws Exception {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(shadowOf(d).getMessage());
        AppDriver.answer(button);
        settle();
        return message;
    }

    /** Waits while the app's background task runs (its loading dialog is up). */
    private Activity waitTask() throws Exception {
        for (int i = 0; i < 200 && AppSettings.getInstance().taskRunning; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return settle();
    }

    /** Moves the colour picker's bars on screen (red, green, blue, all, opacity) to the given percents; -1 leaves one. */
    private void slide(int... percents) {
        List<SeekBar> bars = new ArrayList<>();
        collect(top().getWindow().getDecorView(), bars);
        for (int i = 0; i < percents.length; i++) {
            if (percents[i] >= 0) {
                bars.get(i).setProgress(percents[i]);
            }
        }
    }

    private static void collect(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /** The gallery answers the picker the screen on top started, with a small picture. */
    private Activity pickPicture() throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/11");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(out.toByteArray()));
        shadowOf(top()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return settle();
    }

    /** Adds an empty deck from the decks screen and comes back to it. */
    private void addDeck(String name) throws Exception {
        press("Add");
        tap("Empty Deck");
        tap("Deck Name");
        type(name);
        tap("Create Deck");
        press("Back");
    }

    /**
     * Opens a deck's options page as the study screen's gear does (StudyTest runs the gear itself; these
     * decks have no cards to study): the deck becomes the main deck and the page opens with the app's
     * option handler.
     */
    private Activity deckOptions(String deckName) throws Exception {
        AppSettings state = AppSettings.getInstance();
        state.setMainDeck(deck(deckName));
        AppHelper.getInstance().setExtraArgs(state.getTranslationMap().get("Deck Options - Adv"), state.getDataStore());
        AppHelper.getInstance().openActivity(top(), ScreenActivity.class);
        return settle();
    }

    /** Global Options, advanced menu. */
    private void globalOptions() throws Exception {
        press("Settings");
        if (!screen().contains("App Theme")) {
            tap("Show Advanced Menu");
        }
    }

    private static AppTheme skin() {
        return AppSettings.getInstance().getDeckDatabase().getSkin();
    }

    /** The app theme of that name, or null. */
    private static AppTheme appTheme(String name) {
        for (app.deck.ThemeGroup group : AppSettings.getInstance().getDeckList()) {
            for (AppTheme theme : group.getItems()) {
                if (theme.getName().equals(name)) {
                    return theme;
                }
            }
        }
        return null;
    }

    /** The card theme new decks take (Global Options' Card Theme). */
    private static CardTheme newDeckCardTheme() {
        return CardTheme.findById(AppSettings.getInstance().getDeckDatabase().getDeckOptions().getCardTheme());
    }

    /** The colour of the top bar of the screen on top. */
    private int barColor() {
        ViewGroup bar = (ViewGroup) AppDriver.find(top().getWindow().getDecorView(), app.tableview.FooterView.class).getChildAt(0);
        return ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor();
    }

    private static String query(String sql, String... args) {
        try (Cursor c = AppSettings.getInstance().getDatabase2().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String subLayoutNames(Deck deck) {
        StringBuilder names = new StringBuilder();
        for (Deck sub : deck.getMergedList()) {
            names.append(sub.getDisplayName()).append(';');
        }
        return names.toString();
    }

    // ---------------------------------------------------------------- the jobs

    /** A deck takes a global layout; a deck layout is renamed, a cell set, and imported into another; all kept. */
    @Test
    public void cardLayoutChosenEditedImportedAndKept() throws Exception {
        launch();
        addDeck("Layout Deck");
        deckOptions("Layout Deck");
        tap("Card Layout");
        assertTrue(top() instanceof CardLayoutActivity);
        tap("Side 3 on Back");
        assertEquals(4, deck("Layout Deck").getKind());

        press("Edit");
        tap("Custom 1");
        tap("Name");
        type("Verbs");
        tap("Side 1 → 2");
        tap("Side 1");
        tap("Card Top");
        tap("Text 2");
        press("Back");
        assertTrue(screen(), screen().contains("(1) Card Top | Text 2"));
        press("Back");
        press("Back");
        press("Back");
        tap("Custom 2");
        tap("Side 1 → 2");
        tap("Import");
        tap("Verbs:  1 → 2");
        assertTrue(screen(), screen().contains("Side 1 | T2, P1, S1"));
        press("Back");
        press("Back");
        tap("Custom 5");
        tap("Name");
        type("Shared");
        press("Back");
        press("Done");
        press("Back");
        assertTrue(screen(), screen().contains("Card Layout | Side 3 on Back"));

        restart();
        assertEquals("Shared", AppSettings.getInstance().currentCardSet.getLabel(app.deck.TemplateSet.mapIndex(7)));
        Deck layoutDeck = deck("Layout Deck");
        assertEquals(4, layoutDeck.getKind());
        assertEquals("Verbs", layoutDeck.getRenderer().getLabel(1));
        assertEquals(layoutDeck.getRenderer().formatRowSet(1, 1), layoutDeck.getRenderer().formatRowSet(2, 1));
        deckOptions("Layout Deck");
        assertTrue(screen(), screen().contains("Card Layout | Side 3 on Back"));
    }

    /** Advanced Layout gives a deck sub-layouts: one is added, renamed, moved and one deleted; all kept. */
    @Test
    public void subLayoutsAddedRenamedMovedDeletedAndKept() throws Exception {
        launch();
        addDeck("Sub Deck");
        deckOptions("Sub Deck");
        tap("Advanced Layout");
        assertTrue(deck("Sub Deck").getOptions().isAdvancedLayout());
        tap("Edit Layouts");
        assertEquals("1 → 2;2 → 1;", subLayoutNames(deck("Sub Deck")));
        press("Add");
        type("Verbs");
        tap("Verbs");
        type("Nouns");
        assertTrue(screen(), screen().contains("Nouns"));
        press("Edit");
        press("Reorder");
        tap("Nouns");
        tap("1 → 2");
        assertEquals("Nouns;1 → 2;2 → 1;", subLayoutNames(deck("Sub Deck")));
        press("Done");
        press("Edit");
        press("Delete");
        tap("2 → 1");
        press("Delete (1)");
        assertEquals("Nouns;1 → 2;", subLayoutNames(deck("Sub Deck")));
        press("Back");
        assertTrue(screen(), screen().contains("Nouns"));

        restart();
        assertTrue(deck("Sub Deck").getOptions().isAdvancedLayout());
        assertEquals("Nouns;1 → 2;", subLayoutNames(deck("Sub Deck")));
    }

    /** Another app theme is picked and its top bar colour changed with the picker; screens and a restart show it. */
    @Test
    public void appThemePickedAndRecolouredAndKept() throws Exception {
        launch();
        globalOptions();
        tap("App Theme");
        tap("Green");
        assertEquals("Green", skin().getName());
        press("Edit");
        tap("Green");
        tap("Top and Bottom Bars");
        tap("Top Bar Color");
        assertTrue(top() instanceof ColorPickerActivity);
        app.model.Color2 was = new app.model.Color2(skin().getTintColor());
        slide(10);
        press("Back");
        int tint = new app.model.Color2(10, was.getGreenPercent(), was.getBluePercent(), 100, 100).toArgb();
        assertNotEquals(was.toArgb(), tint);
        assertEquals(tint, skin().getTintColor());
        press("Back");
        press("Back");
        press("Done");
        press("Back");
        assertTrue(screen(), screen().contains("App Theme | Green"));
        press("Close");
        assertEquals(tint, barColor());

        restart();
        assertEquals("Green", skin().getName());
        assertEquals(tint, skin().getTintColor());
        assertEquals(tint, barColor());
        assertNotEquals("", query("select UserDef from Theme where ThemeType = 4 and Name = ?", "Green"));
    }

    /** A card theme is made from the selected one, its side 1 text recoloured; it stays the theme of new decks. */
    @Test
    public void cardThemeMadeAndKept() throws Exception {
        launch();
        globalOptions();
        tap("Card Theme");
        press("Add");
        tap("Name");
        type("Mine A");
        tap("Create");
        assertEquals("Mine A", newDeckCardTheme().getName());
        press("Edit");
        tap("Mine A");
        tap("Text Colors");
        tap("Side 1 Text");
        slide(100, 50, 0, -1, 80);
        press("Back");
        assertEquals("1.000 0.500 0.000 0.800", newDeckCardTheme().getTextColor(0).toCssString());

        restart();
        assertEquals("Mine A", newDeckCardTheme().getName());
        assertEquals("1.000 0.500 0.000 0.800", newDeckCardTheme().getTextColor(0).toCssString());
        globalOptions();
        assertTrue(screen(), screen().contains("Card Theme | Mine A"));
    }

    /** A card link from one deck to another is added on the first deck's options and kept. */
    @Test
    public void cardLinkAddedBetweenTwoDecksAndKept() throws Exception {
        launch();
        addDeck("Link From");
        addDeck("Link To");
        deckOptions("Link From");
        tap("Card Links");
        press("Add");
        tap("Match Type");
        tap("Partial - Full");
        press("Back");
        tap("Source Field");
        tap("Text 2");
        press("Back");
        tap("Target Deck");
        tap("Link To");
        press("Back");
        tap("Create");
        assertTrue(screen(), screen().contains("Partial - Full | Text 1 | Link To | Text 2"));

        restart();
        ArrayList links = deck("Link From").getOptions().getLinks();
        assertEquals(1, links.size());
        MatchRule link = (MatchRule) links.get(0);
        assertEquals(2, link.getType());
        assertEquals(1, link.getPageIndex());
        assertEquals(deck("Link To"), link.getPage());
    }

    /**
     * An app theme and a card theme go to Dropbox `_Themes/` and come back over later changes; a "/" in a theme's
     * name leaves one file, not a sub-folder.
     */
    @Test
    public void themesExportedAndImportedThroughDropbox() throws Exception {
        launch();
        globalOptions();
        tap("App Theme");
        press("Edit");
        tap("Marine / Tan");
        int tint = appTheme("Marine / Tan").getTintColor();
        tap("Export to Dropbox");
        alert("OK");
        waitTask();
        assertTrue(alert("OK").startsWith("Export done:"));
        assertTrue(DropboxHandler.paths().toString(), DropboxHandler.paths().contains(AppSettings.getInstance().getFolderName() + "_Themes/App Theme Marine Tan.txt"));
        tap("Top and Bottom Bars");
        tap("Top Bar Color");
        slide(5, 5, 5);
        press("Back");
        press("Back");
        assertNotEquals(tint, appTheme("Marine / Tan").getTintColor());
        tap("Import from Dropbox");
        waitTask();
        tap("Marine Tan");
        waitTask();
        assertEquals(tint, appTheme("Marine / Tan").getTintColor());
        press("Back");
        press("Done");
        press("Back");

        tap("Card Theme");
        press("Add");
        tap("Name");
        type("Mine / B");
        tap("Create");
        press("Edit");
        tap("Mine / B");
        tap("Export to Dropbox");
        alert("OK");
        waitTask();
        alert("OK");
        assertTrue(DropboxHandler.paths().toString(), DropboxHandler.paths().contains(AppSettings.getInstance().getFolderName() + "_Themes/Card Theme Mine B.txt"));
        String style = newDeckCardTheme().getSettings();
        tap("Card Style");
        tap("Rounded");
        press("Back");
        assertNotEquals(style, newDeckCardTheme().getSettings());
        tap("Import from Dropbox");
        waitTask();
        tap("Mine B");
        waitTask();
        assertEquals(style, newDeckCardTheme().getSettings());
    }

    // ---------------------------------------------------------------- the rules these jobs rest on

    /** Layout names over 30 characters or with ":" or "|" are refused; Reset gives a global layout its own name back. */
    @Test
    public void layoutNameRulesAndReset() throws Exception {
        launch();
        addDeck("Rules Deck");
        deckOptions("Rules Deck");
        tap("Card Layout");
        press("Edit");
        tap("Side 3 on Back");
        tap("Name");
        for (String bad : new String[] {"A name that is longer than thirty", "Front: Back", "Front | Back"}) {
            EditText edit = AppDriver.find(top().getWindow().getDecorView(), EditText.class);
            edit.setText(bad);
            press("Save");
            assertTrue(alert("OK").startsWith("Layout name cannot"));
        }
        type("Mine");
        int row = app.deck.TemplateSet.mapIndex(4); // "Side 3 on Back" in the global layouts
        assertEquals("Mine", AppSettings.getInstance().currentCardSet.getLabel(row));
        tap("Reset to Defaults");
        alert("OK");
        assertEquals("Side 3 on Back", AppSettings.getInstance().currentCardSet.getLabel(row));
    }

    /** A deck keeps at most 20 sub-layouts: the 21st is refused with the app's message. */
    @Test
    public void subLayoutsStopAtTwenty() throws Exception {
        launch();
        addDeck("Twenty Deck");
        deckOptions("Twenty Deck");
        tap("Advanced Layout");
        tap("Edit Layouts");
        for (int i = 3; i <= 20; i++) {
            press("Add");
            type("L" + i);
        }
        assertEquals(20, deck("Twenty Deck").getMergedList().size());
        press("Add");
        assertEquals("A maximum of 20 layouts are allowed.", alert("OK"));
        assertTrue(top() instanceof com.elrarix.flashcards.activity.LayoutSubEditActivity);
        assertEquals(20, deck("Twenty Deck").getMergedList().size());
    }

    /** A copy of an app theme gets the next free name, a taken name is refused, and deleting the selected copy selects the first theme. */
    @Test
    public void appThemeCopyNamesAndDelete() throws Exception {
        launch();
        globalOptions();
        tap("App Theme");
        tap("Green");
        press("Add");
        assertTrue(screen(), screen().contains("Name | Green 2"));
        tap("Create");
        assertEquals("Green 2", skin().getName());
        press("Add");
        assertTrue(screen(), screen().contains("Name | Green 3"));
        tap("Name");
        type("Green 2");
        tap("Create");
        assertEquals("Name already exists.", alert("OK"));
        tap("Group");
        press("Add");
        type("Basic");
        assertEquals("A group with this name already exists.", alert("OK"));
        press("Cancel");
        press("Back");
        press("Back");
        press("Edit");
        tap("Green 2");
        tap("Delete");
        assertEquals("Delete theme?", alert("OK"));
        assertNull(appTheme("Green 2"));
        assertEquals(AppTheme.findFirst(), skin());

        restart();
        assertNull(appTheme("Green 2"));
        assertNull(query("select Name from Theme where Name = ?", "Green 2"));
    }

    /** A card theme picked from Global Options goes to every deck; deleting it moves them and new decks to no theme. */
    @Test
    public void cardThemeDeletedLeavesNoThemeBehind() throws Exception {
        launch();
        addDeck("Theme Deck");
        globalOptions();
        tap("Card Theme");
        press("Add");
        tap("Name");
        type("Mine C");
        tap("Create");
        int made = newDeckCardTheme().getValue();
        assertEquals(made, deck("Theme Deck").getOptions().getCardTheme());
        press("Edit");
        tap("Mine C");
        tap("Delete");
        alert("OK");
        int none = CardTheme.findByName("").getValue();
        assertEquals(none, deck("Theme Deck").getOptions().getCardTheme());
        assertEquals(none, AppSettings.getInstance().getDeckDatabase().getDeckOptions().getCardTheme());
        assertFalse(screen(), screen().contains("Mine C"));
    }

    /** The picker reports nothing when no bar moved; a fully clear colour becomes opaque on its first move. */
    @Test
    public void colourPickerReportsOnlyAMovedColour() throws Exception {
        launch();
        globalOptions();
        tap("Card Theme");
        press("Add");
        tap("Name");
        type("Mine D");
        tap("Create");
        press("Edit");
        tap("Mine D");
        tap("Background");
        String before = newDeckCardTheme().getBottomTextBackground().toCssString();
        tap("Bottom Text Background");
        press("Back");
        assertEquals(before, newDeckCardTheme().getBottomTextBackground().toCssString());
        tap("Bottom Text Background");
        slide(40, 0, 0);
        slide(-1, -1, -1, -1, 0);
        press("Back");
        assertEquals("0.400 0.000 0.000 0.000", newDeckCardTheme().getBottomTextBackground().toCssString());
        tap("Bottom Text Background");
        slide(50);
        press("Back");
        assertEquals("0.500 0.000 0.000", newDeckCardTheme().getBottomTextBackground().toCssString());
    }

    /** A card link is edited in place and a marked one is deleted. */
    @Test
    public void cardLinkEditedAndDeleted() throws Exception {
        launch();
        addDeck("Edit Links");
        deckOptions("Edit Links");
        tap("Card Links");
        press("Add");
        tap("Create");
        press("Add");
        tap("Match Type");
        tap("Partial - Partial (by word)");
        press("Back");
        tap("Create");
        tap("Full - Partial");
        tap("Target Field");
        tap("Text 3");
        press("Back");
        press("Back");
        assertEquals(2, ((MatchRule) deck("Edit Links").getOptions().getLinks().get(0)).getTextIndex());
        press("Edit");
        press("Delete");
        tap("Full - Partial");
        press("Delete (1)");
        assertEquals(1, deck("Edit Links").getOptions().getLinks().size());
        assertEquals(3, ((MatchRule) deck("Edit Links").getOptions().getLinks().get(0)).getType());
    }
}
