package com.elrarix.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.FEActivity;
import com.elrarix.flashcards.activity2.FELoginActivity;
import com.elrarix.flashcards.activity2.QuizletActivity;
import com.elrarix.flashcards.activity2.QuizletLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppHelper;
import app.settings.AppSettings;
import stubs.server.CramHandler;
import stubs.server.QuizletHandler;

import static com.elrarix.flashcards.AppDriver.Screens.*;
import static com.elrarix.flashcards.AppDriver.controllerOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quizlet and Cram (their stand-ins in stubs/server): sign in, search and open a set, download it into a
 * deck and again, export a deck, sign out. Rows this version's screens no longer list ("Quizlet Library", "Cram",
 * "Export: Quizlet", "Export: Cram") are given to the screen's own handler as their tap would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizletTest {
    /** The last intent the app sent outside itself (a sign-in page in the browser). */
    private Intent outside;
    private AppSettings app;

    /** The jobs one after the other in one run of the app (its state lives in statics), each from the decks screen. */
    @Test
    public void jobs() throws Exception {
        start();
        quizletLogin();
        downloadQuizletSet();
        exportToQuizlet();
        cram();
        logOut();
        emptySearch();
        signInRefusals();
        failedTransfersKeepTheDeck();
    }

    /** Quizlet Library > my Quizlet.com sets: no user yet, so its login screen; Login, the page approves: my sets. */
    private void quizletLogin() throws Exception {
        QuizletHandler.putSet("Old Set", QuizletHandler.USER, "", new String[][] {{"a", "b"}, {"c", "d"}});
        action(2);
        hidden("Quizlet Library");
        tap("my Quizlet.com sets");
        assertEquals("[Set User]", AppDriver.describe(top()).split("\n")[0]);
        tap("Login");
        assertTrue(top() instanceof QuizletLoginActivity);
        assertEquals("read", outside.getData().getQueryParameter("scope"));
        approve("fcd3://quizlet_callback", outside.getData().getQueryParameter("state"));
        await(() -> AppDriver.describe(top()).contains("Old Set"));
        assertTrue(top() instanceof QuizletActivity);
        assertEquals(QuizletHandler.USER, app.quizletUser);
        assertNotNull(app.quizletTokenString);
        home();
    }

    /**
     * "unlockquizlet" as a private deck code shows the Quizlet row; search, open the set, Download: a new deck with
     * its terms, its code and the term's picture. Changed here, Download / Update > Re-download puts the set back.
     */
    private void downloadQuizletSet() throws Exception {
        byte[] picture = png(0xff0000);
        long id = QuizletHandler.putSet("Spanish Animals", "teacher1", "Animals in Spanish",
                new String[][] {{"perro", "dog", QuizletHandler.putImage(picture)}, {"gato", "cat"}});
        action(2);
        tap("Private Deck");
        tap("Deck Code");
        typeScreen("unlockquizlet", 7);
        tapQuietly("Download Cards");
        settle();
        tap("Quizlet");
        search("animals", "Spanish Animals");
        tap("Spanish Animals");
        await(() -> AppDriver.describe(top()).contains("perro | dog"));
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Creator | teacher1"));
        tapQuietly("Download");
        assertEquals("Download Finished: Would you like to return to the main screen?", waitForAlert());
        AppDriver.answer("Yes");
        settle();
        assertTrue(top() instanceof DecksActivity);
        Deck deck = Deck.findByName(app.getItems(), "Spanish Animals");
        assertEquals("[perro|dog, gato|cat]", cards(deck).toString());
        assertEquals("Q:" + id, deck.getLabel2());
        assertArrayEquals(picture, picture(deck));

        Card perro = deck.getVisibleCards().get(0);
        perro.updateField("chien", 0);
        perro.refreshData();
        deck.removeCard(deck.getVisibleCards().get(1), true);
        editDeck(deck);
        tapQuietly("Download / Update");
        assertEquals("Re-download Quizlet Deck?: Your existing cards will be replaced.\n(Card streaks will be maintained.)", alertText());
        AppDriver.answer("OK");
        await(() -> idle() && stack.size() == 1);
        assertEquals("[perro|dog, gato|cat]", cards(deck).toString());
        assertEquals(1, count("Spanish Animals"));
    }

    /** A deck of one's own, its first card with a picture: Export / Share > Quizlet > Export: the set is on Quizlet. */
    private void exportToQuizlet() throws Exception {
        Deck verbs = makeDeck("Verbs", new String[][] {{"hablar", "to speak"}, {"comer", "to eat"}}, png(0x00ff00));
        editDeck(verbs);
        tap("Export / Share");
        hidden("Export: Quizlet");
        // Signed in to read sets only: the export asks for a login with write access.
        tap("Login");
        assertEquals("read write_set write_group", outside.getData().getQueryParameter("scope"));
        approve("fcd3://quizlet_callback", outside.getData().getQueryParameter("state"));
        await(() -> idle() && AppDriver.describe(top()).contains("Export  (Create New)"));
        tapQuietly("Export  (Create New)");
        assertEquals(": Done.", waitForAlert());
        AppDriver.answer("OK");
        long id = QuizletHandler.setIds().get(QuizletHandler.setIds().size() - 1);
        Map<String, Object> set = QuizletHandler.getSet(id);
        assertEquals("Verbs", set.get("title"));
        assertEquals(QuizletHandler.USER, set.get("created_by"));
        assertEquals("[hablar|to speak, comer|to eat]", terms(set, "term", "definition").toString());
        String url = (String) ((Map) ((Map) ((List) set.get("terms")).get(0)).get("image")).get("url");
        assertArrayEquals(picture(verbs), fetch(url));
        assertEquals("Q:" + id, verbs.getLabel2());
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Export  (Replace Existing)"));
        home();
    }

    /**
     * Cram: Login, the page approves; Search, open the set, Download: a deck with its cards and picture. Then a deck
     * exported by Export / Share > Cram (its own login) is a set on Cram with the picture.
     */
    private void cram() throws Exception {
        byte[] picture = png(0x0000ff);
        long id = CramHandler.putSet("French Food", "chef", "Food words", new String[][] {{"pain", "bread", "", CramHandler.putImage(picture)}, {"fromage", "cheese"}});
        action(2);
        hidden("Cram");
        assertTrue(top() instanceof FEActivity);
        tap("Login");
        assertEquals("/oauth2/authorize/", outside.getData().getPath());
        approve("fcd3://cram_callback", outside.getData().getQueryParameter("state"));
        await(() -> AppDriver.describe(top()).contains("Logout"));
        assertEquals(CramHandler.USER, app.feUser);
        assertNotNull(app.feRefreshTokenString);
        tap("Search");
        search("food", "French Food");
        tap("French Food");
        await(() -> AppDriver.describe(top()).contains("pain | bread"));
        tapQuietly("Download");
        assertEquals("Download Finished: Would you like to return to the main screen?", waitForAlert());
        AppDriver.answer("Yes");
        settle();
        Deck food = Deck.findByName(app.getItems(), "French Food");
        assertEquals("[pain|bread, fromage|cheese]", cards(food).toString());
        assertEquals("C:" + id, food.getLabel2());
        assertArrayEquals(picture, picture(food));

        Deck verbs = Deck.findByName(app.getItems(), "Verbs");
        editDeck(verbs);
        tap("Export / Share");
        hidden("Export: Cram");
        tap("Login");
        approve("fcd3://cram_callback", outside.getData().getQueryParameter("state"));
        await(() -> idle() && AppDriver.describe(top()).contains("Export  (Create New)"));
        tapQuietly("Export  (Create New)");
        assertEquals(": Done.", waitForAlert());
        AppDriver.answer("OK");
        Map<String, Object> set = CramHandler.getSet(CramHandler.setIds().get(CramHandler.setIds().size() - 1));
        assertEquals("Verbs", set.get("title"));
        assertEquals("[hablar|to speak, comer|to eat]", terms(set, "front", "back").toString());
        assertArrayEquals(picture(verbs), fetch((String) ((Map) ((List) set.get("cards")).get(0)).get("image_url")));
        home();
    }

    /** Set User > Logout on Quizlet, the Logout row on Cram: the tokens are gone and the exports ask to log in again. */
    private void logOut() throws Exception {
        action(2);
        hidden("Quizlet Library");
        tap("my Quizlet.com sets");
        await(this::idle);
        button("Set User");
        tap("Logout");
        assertNull(app.quizletTokenString);
        assertNull(app.quizletUser);
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Or, enter your Username to view only Public sets"));
        home();
        action(2);
        hidden("Cram");
        tap("Logout");
        assertNull(app.feTokenString);
        assertNull(app.feRefreshTokenString);
        assertTrue(AppDriver.describe(top()).contains("Login"));
        home();
        editDeck(Deck.findByName(app.getItems(), "Verbs"));
        tap("Export / Share");
        hidden("Export: Quizlet");
        assertEquals("[Export Deck]\n  Quizlet |\n  Login |\n", AppDriver.describe(top()));
        home();
    }

    /** A search with no text is not sent: no request, no alert, no rows. */
    private void emptySearch() throws Exception {
        action(2);
        tap("Quizlet");
        Dialog before = ShadowDialog.getLatestDialog();
        search("", "[Quizlet Search]");
        assertEquals("[Quizlet Search]\n", AppDriver.describe(top()));
        assertTrue(ShadowDialog.getLatestDialog() == before);
        home();
    }

    /** A redirect with another state, or a refusal, stores no token; each says why. */
    private void signInRefusals() throws Exception {
        editDeck(Deck.findByName(app.getItems(), "Verbs"));
        tap("Export / Share");
        hidden("Export: Quizlet");
        tap("Login");
        approve("fcd3://quizlet_callback", "forged");
        assertEquals(": Login failed.", alertText());
        AppDriver.answer("OK");
        assertNull(app.quizletTokenString);
        tap("Login");
        ActivityController<? extends Activity> login = stack.get(stack.size() - 1);
        redirect(login, "fcd3://quizlet_callback?error=access_denied&state=" + outside.getData().getQueryParameter("state"));
        assertEquals(": Login canceled.", alertText());
        AppDriver.answer("OK");
        assertNull(app.quizletTokenString);
        assertEquals("[Export Deck]\n  Quizlet |\n  Login |\n", AppDriver.describe(top()));
        home();
    }

    /**
     * Exporting over a set someone else made is refused and the deck keeps its code; a Re-download of a set that is
     * gone shows the error and leaves the cards. An expired Cram token is renewed before an export.
     */
    private void failedTransfersKeepTheDeck() throws Exception {
        Deck animals = Deck.findByName(app.getItems(), "Spanish Animals");
        String code = animals.getLabel2();
        editDeck(animals);
        tap("Export / Share");
        hidden("Export: Quizlet");
        tap("Login");
        approve("fcd3://quizlet_callback", outside.getData().getQueryParameter("state"));
        await(() -> idle() && AppDriver.describe(top()).contains("Export  (Replace Existing)"));
        tapQuietly("Export  (Replace Existing)");
        assertTrue(waitForAlert(), alertText().contains("Only the set's creator can change it."));
        AppDriver.answer("OK");
        assertEquals(code, animals.getLabel2());
        home();

        editDeck(animals);
        tap("Deck Code");
        typeScreen("Q:999", 7);
        tapQuietly("Download / Update");
        AppDriver.answer("OK");
        assertTrue(waitForAlert(), alertText().startsWith("Download Error: item_not_found\n\nSet Not Found"));
        AppDriver.answer("OK");
        assertEquals("[perro|dog, gato|cat]", cards(animals).toString());
        home();

        Deck food = Deck.findByName(app.getItems(), "French Food");
        editDeck(food);
        tap("Export / Share");
        hidden("Export: Cram");
        tap("Login");
        approve("fcd3://cram_callback", outside.getData().getQueryParameter("state"));
        await(() -> idle() && AppDriver.describe(top()).contains("Export  (Create New)"));
        String token = app.feTokenString;
        app.feTokenExpires = System.currentTimeMillis() / 1000.0 - 10;
        tapQuietly("Export  (Create New)");
        assertEquals(": Done.", waitForAlert());
        AppDriver.answer("OK");
        assertFalse(token.equals(app.feTokenString));
        assertTrue(app.feTokenExpires > System.currentTimeMillis() / 1000.0 + 3000);
        assertEquals("[pain|bread, fromage|cheese]", terms(CramHandler.getSet(CramHandler.setIds().get(CramHandler.setIds().size() - 1)), "front", "back").toString());
        home();
    }

    //-- the sign-in pages, the stand-ins' data

    /** The sign-in page approves: its redirect comes back to the login screen on top with a code and `state`. */
    private void approve(String callback, String state) throws Exception {
        assertTrue(top() instanceof QuizletLoginActivity || top() instanceof FELoginActivity);
        redirect(stack.get(stack.size() - 1), callback + "?code=code1&state=" + Uri.encode(state));
    }

    /** The browser hands the redirect to the login screen, which comes to the front again. */
    private void redirect(ActivityController<? extends Activity> login, String uri) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The manifest sends the app's callback to that login screen.
        assertEquals(login.get().getClass().getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        login.pause().stop();
        login.newIntent(view);
        login.restart().resume();
        settle();
    }

    private static List<String> terms(Map<String, Object> set, String front, String back) {
        List<String> terms = new ArrayList<>();
        for (Object t : (List<?>) set.get(set.containsKey("terms") ? "terms" : "cards")) {
            terms.add(((Map<?, ?>) t).get(front) + "|" + ((Map<?, ?>) t).get(back));
        }
        return terms;
    }

    /** The bytes the stand-in serves at a URL the app was given. */
    private static byte[] fetch(String url) throws Exception {
        String routed = AppHelper.routeUrl(url);
        try (java.io.InputStream in = new java.net.URL(routed).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The picture of the deck's first card (side 2), as stored with the deck. */
    private static byte[] picture(Deck deck) throws Exception {
        return Files.readAllBytes(new File(deck.getDeckPrefix(false) + new File(deck.getVisibleCards().get(0).getMediaFile(1)).getName()).toPath());
    }

    private static byte[] png(int rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<String> cards(Deck deck) {
        List<String> cards = new ArrayList<>();
        for (Card card : deck.getVisibleCards()) {
            cards.add(card.getFieldText(0) + "|" + card.getFieldText(1));
        }
        return cards;
    }

    private int count(String name) {
        int n = 0;
        for (Deck deck : (ArrayList<Deck>) app.getItems()) {
            n += name.equals(deck.getDisplayName()) ? 1 : 0;
        }
        return n;
    }

    /** A deck with cards, made with what Create Deck and the card screen call; the first card gets a picture on side 2. */
    private Deck makeDeck(String name, String[][] cards, byte[] picture) throws Exception {
        Deck deck = app.createDeck(name, null);
        for (String[] sides : cards) {
            Card card = Card.newEmpty(deck);
            deck.addCard(card, false);
            card.updateField(sides[0], 0);
            card.updateField(sides[1], 1);
            if (picture != null) {
                File file = new File(app.getApplication().getCacheDir(), name.toLowerCase() + ".png");
                Files.write(file.toPath(), picture);
                card.saveImageNamed(null, 1, file.getPath());
                picture = null;
            }
            card.refreshData();
        }
        app.saveAll();
        ((DecksActivity) stack.get(0).get()).refreshDeckList();
        settle();
        return deck;
    }

    //-- driving the screens

    private Activity start() throws Exception {
        // A connection kept open between requests sometimes stalls on the stand-in (JDK HttpServer) for 15 s or more.
        System.setProperty("http.keepAlive", "false");
        stack.clear();
        stack.add(controllerOf(AppDriver.start()));
        app = AppSettings.getInstance();
        outsideIntents = intent -> outside = intent;
        return settle();
    }

    /** A row this version's screen no longer lists: the screen's handler gets its key as the row's tap gives it. */
    private Activity hidden(String key) throws Exception {
        java.lang.reflect.Field handler = ScreenActivity.class.getDeclaredField("actionHandler");
        handler.setAccessible(true);
        ((callbacks.ActionHandler) handler.get(top())).onButton(new table.OptionItem(key), (ScreenActivity) top());
        return settle();
    }

    /** Clicks the on-screen button that reads `label`. */
    private void button(String label) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        top().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
    }

    /** Types into the search bar and presses the keyboard's Done; waits for the answer, which shows the expected text. */
    private void search(String text, String expected) throws Exception {
        EditText field = AppDriver.find(top().getWindow().getDecorView(), EditText.class);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> idle() && AppDriver.describe(top()).contains(expected));
    }

    /** No app work runs off the main thread. */
    private boolean idle() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getKey() == Thread.currentThread() ? new StackTraceElement[0] : e.getValue()) {
                if (f.getClassName().startsWith("app.") || f.getClassName().startsWith("com.elrarix.")) return false;
            }
        }
        return true;
    }

    /** Runs the app (main looper, screens) until the condition holds: requests run on threads of their own. */
    private void await(BooleanSupplier condition) throws Exception {
        AppDriver.Screens.await(6000, condition);
    }

    /** "title: message" of the alert on screen, once the app's work is done and one shows. */
    private String waitForAlert() throws Exception {
        await(() -> idle() && alertText() != null);
        return alertText();
    }

    private static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        CharSequence title = shadowOf((AlertDialog) d).getTitle();
        return (title == null ? "" : title) + ": " + shadowOf((AlertDialog) d).getMessage();
    }

    /** Decks screen: Edit, tap the deck: its "Edit Deck" screen. */
    private Activity editDeck(Deck deck) throws Exception {
        home();
        return AppDriver.Screens.editDeck(deck);
    }
}
