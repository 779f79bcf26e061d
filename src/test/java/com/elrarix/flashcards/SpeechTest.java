package com.elrarix.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrarix.flashcards.features.tts.TtsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.TableListView;
import table.TableRow;

import static com.elrarix.flashcards.AppDriver.Screens.*;
import static com.elrarix.flashcards.AppDriver.deck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text to speech, app language and translate/define on a card, run through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /** Jobs 1-2: side 2 set to a Polly voice on the TTS screen, Download Sound writes one tts_ file per card, then they are deleted. */
    @Test
    public void downloadAndDeleteSounds() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        addCard("bird", "Vogel");
        Deck deck = deck("Words");
        pollyOnSide2(deck);
        assertEquals(90, deck.getOptions().getVoiceTypes()[1]);
        assertEquals("P|en-US|Female", deck.getOptions().getCloudVoiceKeys()[1]);
        for (int i = 0; i < 50 && !new File(AppSettings.getInstance().getBasePath() + "SampleTtsMp3/Polly en-US Female 0.mp3").exists(); i++) Thread.sleep(100);
        assertTrue(new File(AppSettings.getInstance().getBasePath() + "SampleTtsMp3/Polly en-US Female 0.mp3").exists());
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

    /** Deck options of the advanced menu (the study screen's gear) > Sound: TTS, Auto Play and Volume; TTS opens the deck's TTS screen. */
    @Test
    public void soundRowOfTheDeckOptions() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        home();
        press("Settings");
        tap("Show Advanced Menu");
        home();
        tap("Words");
        press("Settings");
        tap("Sound");
        String sound = AppDriver.describe(top());
        assertTrue(sound, sound.contains("Text to Speech (TTS)") && sound.contains("Auto Play Sound") && sound.contains("Volume"));
        tap("Text to Speech (TTS)");
        assertTrue(top() instanceof TtsActivity);
    }

    /** A card with no text on side 2: Download Sound makes the sound of the card that has text only, and then stays off. */
    @Test
    public void noTextOnASide() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat");
        Deck deck = deck("Words");
        pollyOnSide2(deck);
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


    /** Job 4: side 2 set to translate text 1 (English to German); the text screen's Translate fills it, and Translate All fills another card's. */
    @Test
    public void translateCard() throws Exception {
        start();
        makeDeck("Words");
        addCard("cat");
        openNewCard("dog");
        tap("Translate / Define");
        tap("Text 2");
        tap("Translate Text 1");
        back();
        tapAt(1, 0);
        tap("English");
        back();
        tapAt(1, 1);
        tap("German");
        back();
        press("Close");
        tapAt(0, 1);
        tap("Translate: dog");
        EditText text = AppDriver.find(top().getWindow().getDecorView(), EditText.class);
        await(500, () -> text.getText().length() != 0);
        assertEquals("hund", text.getText().toString());
        press("Done");
        Deck deck = deck("Words");
        assertEquals("hund", card(deck, "dog").getRenderedFieldAt(1));

        tap("Translate / Define");
        tap("Translate All Missing Text");
        await(500, () -> AppDriver.alert() != null && AppDriver.alert().startsWith("Done."));
        assertEquals("Done.\nTranslated: 1", AppDriver.alert());
        assertEquals("katze", card(deck, "cat").getRenderedFieldAt(1));
    }

    /** Job 4: side 2 set to define text 1; WordNet's senses are listed, the one picked fills the side, its part of speech left out when switched off. */
    @Test
    public void defineWord() throws Exception {
        start();
        makeDeck("Words");
        openNewCard("dog");
        tap("Translate / Define");
        tap("Text 2");
        tap("Define Text 1");
        back();
        press("Close");
        tapAt(0, 1);
        tap("Define: dog");
        await(500, () -> AppDriver.describe(top()).startsWith("[Definitions]"));
        assertTrue(AppDriver.describe(top()).contains("go after with the intent to catch"));
        tap("domesticated");
        tap("Include Part of Speech");
        tap("Include Example Sentence");
        press("Close");
        press("Done");
        assertEquals("a member of the genus Canis that has been domesticated by man since prehistoric times",
                card(deck("Words"), "dog").getRenderedFieldAt(1));
    }

    /** Job 2: side 2 set to a Polly voice; the card screen's Download TTS makes the card's sound, and its Sound 2 screen plays it. */
    @Test
    public void cardPlaysItsSound() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        Deck deck = deck("Words");
        pollyOnSide2(deck);
        back();
        android.widget.ListView list = AppDriver.find(top().getWindow().getDecorView(), android.widget.ListView.class);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        assertTrue(enabled("Download TTS"));
        tap("Download TTS");
        await(500, () -> !AppSettings.getInstance().taskRunning);
        String sound = card(deck, "dog").getMediaUri(1, true);
        assertTrue(new File(sound).getName().startsWith("tts_"));
        assertFalse(enabled("Download TTS"));

        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(sound), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        tap("Sound 2");
        ViewGroup recorder = AppDriver.find(top().getWindow().getDecorView(), app.tableview.AudioRecorderView.class);
        recorder.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field field = app.tableview.AudioRecorderView.class.getDeclaredField("player");
        field.setAccessible(true);
        android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(recorder);
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(sound), shadowOf(player).getDataSource());
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    /** On the card list: +, side 1 typed; stays on the new card's screen. */
    private void openNewCard(String side1) throws Exception {
        action(2);
        tapAt(0, 0);
        type(side1);
        press("Done");
    }

    /** The deck's TTS screen: side 2 takes Amazon Polly's Joanna, then back to the card list. */
    static void pollyOnSide2(Deck deck) throws Exception {
        // AppSettings' "TTS" row (deck options, Sound) opens the screen with this call.
        AppHelper.getInstance().openActivityWithArgs(top(), TtsActivity.class, "Main", deck, 0, null);
        settle();
        tapAt(0, 1);
        tap("Amazon Polly");
        tap("English (US)");
        tap("Female - Joanna");
        back();
        back();
        back();
    }
}
