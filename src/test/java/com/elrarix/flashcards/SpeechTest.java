package com.elrarix.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.features.tts.TtsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import app.deck.Card;
import app.deck.Category;
import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.TableListView;
import table.TableRow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text to speech, app language and translate/define on a card (issue 17), run through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private static String serverUrl;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Jobs 1-2: side 2 set to a Polly voice on the TTS screen, Download Sound writes one tts_ file per card, then they are deleted. */
    @Test
    public void downloadAndDeleteSounds() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        addCard("bird", "Vogel");
        Deck deck = deck("Words");
        // AppSettings' "TTS" row (deck options, Sound) opens the screen with this call.
        AppHelper.getInstance().openActivityWithArgs(top(), TtsActivity.class, "Main", deck, 0, null);
        settle();
        tapAt(0, 1);
        tap("Amazon Polly");
        tap("English (US)");
        tap("Female - Joanna");
        assertEquals(90, deck.getOptions().getVoiceTypes()[1]);
        assertEquals("P|en-US|Female", deck.getOptions().getCloudVoiceKeys()[1]);
        for (int i = 0; i < 50 && !new File(AppSettings.getInstance().getBasePath() + "SampleTtsMp3/Polly en-US Female 0.mp3").exists(); i++) Thread.sleep(100);
        assertTrue(new File(AppSettings.getInstance().getBasePath() + "SampleTtsMp3/Polly en-US Female 0.mp3").exists());
        back();
        back();
        back();
        assertTrue(enabled("Download Sound"));
        assertFalse(enabled("Delete Existing TTS Files"));
        stubs.server.ServerStore.current.ttsLog.clear();
        tap("Download Sound");
        for (int i = 0; i < 100 && (!allSounds(deck, 1) || stubs.server.ServerStore.current.ttsLog.isEmpty()); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        assertTrue(allSounds(deck, 1));
        ShadowLooper.idleMainLooper();
        assertFalse(enabled("Download Sound"));
        assertTrue(enabled("Delete Existing TTS Files"));
        // The usage log: side 2's voice type, three cards, their characters ("Hund", "Katze", "Vogel").
        assertEquals("[90\tAndroid\t3\t14]", stubs.server.ServerStore.current.ttsLog.toString());

        tap("Delete Existing TTS Files");
        tap("Delete Existing TTS Files");
        for (int i = 0; i < 50 && card(deck, "dog").getMediaName(1) != null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        for (Card card : deck.getVisibleCards()) assertNull(card.getMediaName(1));
        back();
        assertTrue(enabled("Download Sound"));
    }

    /** A card with no text on side 2: Download Sound makes the sound of the card that has text only, and then stays off. */
    @Test
    public void noTextOnASide() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat");
        Deck deck = deck("Words");
        AppHelper.getInstance().openActivityWithArgs(top(), TtsActivity.class, "Main", deck, 0, null);
        settle();
        tapAt(0, 1);
        tap("Amazon Polly");
        tap("English (US)");
        tap("Female - Joanna");
        back();
        back();
        back();
        stubs.server.ServerStore.current.ttsLog.clear();
        tap("Download Sound");
        for (int i = 0; i < 100 && stubs.server.ServerStore.current.ttsLog.isEmpty(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        ShadowLooper.idleMainLooper();
        assertEquals("[90\tAndroid\t1\t4]", stubs.server.ServerStore.current.ttsLog.toString());
        assertTrue(new File(deck.getDeckPrefix(false) + card(deck, "dog").getMediaName(1)).exists());
        assertNull(card(deck, "cat").getMediaName(1));
        assertFalse(enabled("Download Sound"));
    }

    /** Job 3: a language put into the stand-in is listed, downloaded to Translations/de.txt and applied; a screen's title shows it, also after a restart. */
    @Test
    public void appLanguage() throws Exception {
        start();
        // The stand-in lists German (id 2) with a few strings; the title's string is added to it.
        stubs.server.ServerStore.current.addTranslation(2, "App Language", "App-Sprache");
        press("Settings");
        if (!AppDriver.describe(top()).contains("App Language")) tap("Show Advanced Menu");
        tap("App Language");
        tap("Language");
        waitFor("German");
        tap("German");
        tap("Download and Apply");
        for (int i = 0; i < 50 && top() instanceof com.elrarix.flashcards.features.translate.TranslateActivity && !AppDriver.describe(top()).contains("Translator ID"); i++) { Thread.sleep(100); settle(); }
        assertTrue(new File(AppSettings.getInstance().getBasePath() + "Translations/de.txt").exists());
        assertEquals("App-Sprache", languageTitle());
        leave();
        start();
        assertEquals("App-Sprache", languageTitle());
    }

    private String languageTitle() throws Exception {
        // AppSettings' "App Language" row opens the screen with these calls.
        AppHelper.getInstance().setExtraArgs("Main", null);
        AppHelper.getInstance().openActivity(top(), com.elrarix.flashcards.features.translate.TranslateActivity.class);
        String title = String.valueOf(settle().getTitle());
        back();
        return title;
    }

    /** Lets the screen on top take in a server's answer until it shows `text`. */
    private void waitFor(String text) throws Exception {
        for (int i = 0; i < 50 && !AppDriver.describe(top()).contains(text); i++) { Thread.sleep(100); settle(); }
    }

    private void leave() throws Exception {
        while (stack.size() > 1) back();
    }

    /** Whether the table row `key` of the screen on top can be tapped. */
    private boolean enabled(String key) throws Exception {
        TableListView list = AppDriver.find(top().getWindow().getDecorView(), TableListView.class);
        java.lang.reflect.Field field = TableListView.class.getDeclaredField("items");
        field.setAccessible(true);
        for (Object item : (Object[]) field.get(list)) {
            java.lang.reflect.Method getRow = item.getClass().getDeclaredMethod("getRow");
            getRow.setAccessible(true);
            TableRow row = (TableRow) getRow.invoke(item);
            if (row != null && key.equals(row.getKey())) return row.isEnabled();
        }
        throw new AssertionError("no row " + key + " in\n" + AppDriver.describe(top()));
    }

    private static Card card(Deck deck, String side1) {
        for (Card card : deck.getVisibleCards()) if (side1.equals(card.getRenderedFieldAt(0))) return card;
        throw new AssertionError("no card " + side1);
    }

    private static boolean allSounds(Deck deck, int side) {
        for (Card card : deck.getVisibleCards()) {
            String name = card.getMediaName(side);
            if (name == null || !name.startsWith("tts_") || !new File(deck.getDeckPrefix(false) + name).exists()) return false;
        }
        return true;
    }

    // ---- driver (as CardsTest's)

    /** Starts the app (again: a restart) and keeps its screens on a stack, so a finished screen gives back the one below. */
    private Activity start() throws Exception {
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
        java.lang.reflect.Field field = ShadowActivity.class.getDeclaredField("controller");
        field.setAccessible(true);
        stack.push((ActivityController<? extends Activity>) field.get(shadowOf(decks)));
        return settle();
    }

    /** Opens the screens started, closes the finished ones, and returns the screen on top. */
    private Activity settle() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.peek().pause();
                ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
                stack.peek().stop();
                stack.push(next);
                changed = true;
            } else if (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
                changed = true;
            }
        }
        return top();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private Activity tap(String text) throws Exception {
        AppDriver.tap(top(), text);
        return settle();
    }

    private Activity action(int code) throws Exception {
        AppDriver.action(top(), code);
        return settle();
    }

    /** Taps the table row at (section, row) of the screen on top. */
    private Activity tapAt(int section, int index) throws Exception {
        TableListView list = AppDriver.find(top().getWindow().getDecorView(), TableListView.class);
        java.lang.reflect.Field field = TableListView.class.getDeclaredField("items");
        field.setAccessible(true);
        Object[] items = (Object[]) field.get(list);
        for (int i = 0; i < items.length; i++) {
            java.lang.reflect.Method getRow = items[i].getClass().getDeclaredMethod("getRow");
            getRow.setAccessible(true);
            TableRow row = (TableRow) getRow.invoke(items[i]);
            if (row != null && row.getSectionIndex() == section && row.getRowIndex() == index) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                return settle();
            }
        }
        throw new AssertionError("no row " + section + "/" + index + " in\n" + AppDriver.describe(top()));
    }

    /** Types into the text screen on top. */
    private void type(String text) {
        AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** Presses a button by its text or description: top bar, bottom bar. */
    private Activity press(String label) throws Exception {
        View view = findLabel(top().getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no button " + label + " on\n" + AppDriver.describe(top()));
        view.performClick();
        return settle();
    }

    private static View findLabel(View view, String label) {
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

    private Activity back() throws Exception {
        return press("Back");
    }

    /** Decks screen: +, Empty Deck, Deck Name, Create Deck; lands on the new deck's card list. */
    private void makeDeck(String name) throws Exception {
        action(2);
        tap("Empty Deck");
        tap("Deck Name");
        type(name);
        press("Save");
        tap("Create Deck");
        assertTrue(top() instanceof CardListActivity);
    }

    /** On the card list: +, each side typed in its text screen, then back to the list. */
    private void addCard(String... sides) throws Exception {
        action(2);
        for (int i = 0; i < sides.length; i++) {
            tapAt(0, i);
            type(sides[i]);
            press("Done");
        }
        back();
    }

    /** On the card list: View, Category 1, and + for each name. */
    private static Deck deck(String name) {
        for (Object item : AppSettings.getInstance().getItems()) {
            if (name.equals(((Deck) item).getDisplayName())) return (Deck) item;
        }
        throw new AssertionError("no deck " + name);
    }

}
