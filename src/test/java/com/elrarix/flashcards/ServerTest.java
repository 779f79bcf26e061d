package com.elrarix.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.sync.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppSettings;
import app.sync.SyncLog;
import app.tableview.TableListView;
import stubs.server.ServerStore;
import table.TableRow;

import static com.elrarix.flashcards.AppDriver.Screens.*;
import static com.elrarix.flashcards.AppDriver.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app maker's server (its stand-in in stubs/server): accounts, cloud sync, videos, private deck codes,
 * the failure log. A second device is a second data folder and settings: the first device's are put aside, the app
 * starts on empty ones (as a fresh install), and they are swapped back later (switchDevice).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /** Each job from the start, one after the other; each but the first on a fresh install (a data folder of its own). */
    @Test
    public void jobs() throws Exception {
        start();
        accountJobs();
        accountRefusals();
        switchDevice(null);
        cloudSyncBetweenTwoDevices();
        switchDevice(null);
        syncRules();
        switchDevice(null);
        failedRequestsAreLogged();
        trainingVideos();
        switchDevice(null);
        privateDeckCodes();
        switchDevice(null);
        tocflSyncCarriesWordListsToASecondDevice();
    }

    /** Account jobs on the app server's sync screens, as a user does them, one after the other. */
    private void accountJobs() throws Exception {
        openSync();
        tap("Create Account");
        type("Email", "ann@example.com");
        type("Password", "secret1");
        type("Confirm Password", "secret1");
        signIn("Create Account");
        ServerStore.Account account = ServerStore.current.accounts.get("ann@example.com");
        assertEquals(account, ServerStore.current.accountTokens.get(AppSettings.getInstance().accountId));
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Sync Now"));

        tap("My Account");
        tap("Sign Out");
        assertNull(AppSettings.getInstance().accountId);
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Create Account"));

        // A wrong password: the server's refusal is shown, nobody is signed in.
        tap("Sign In");
        type("Email", "ann@example.com");
        type("Password", "wrong");
        assertEquals("The e-mail address or password is incorrect.", request(() -> tapQuietly("Sign In")));
        AppDriver.answer("OK");
        assertNull(AppSettings.getInstance().accountId);

        // Forgot: a temporary password is mailed; with it a new password is set and the user is signed in.
        tapQuietly("Forgot Password");
        type("Email", "ann@example.com");
        assertTrue(request(() -> tapQuietly("Email Password Reset")).startsWith("If the email address was found"));
        AppDriver.answer("OK");
        String mail = ServerStore.current.outbox.get(0)[2];
        type("Temporary Password", mail.substring(mail.lastIndexOf(' ') + 1));
        type("New Password", "secret2");
        type("Confirm Password", "secret2");
        signIn("Sign In");
        assertEquals("secret2", account.password);

        tap("My Account");
        type("Current Password", "secret2");
        type("New Email", "ann@example.org");
        tapQuietly("Update Email");
        await(() -> top() instanceof Cloud2Activity && AppDriver.describe(top()).contains("Sync Now"));
        assertEquals("ann@example.org", account.email);
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("ann@example.org"));

        tap("My Account");
        type("Current Password", "secret2");
        type("New Password", "secret3");
        type("Confirm Password", "secret3");
        tapQuietly("Update Password");
        await(() -> top() instanceof Cloud2Activity && AppDriver.describe(top()).contains("Sync Now"));
        assertEquals("secret3", account.password);
        String token = AppSettings.getInstance().accountId;
        assertEquals(account, ServerStore.current.accountTokens.get(token));

        // With no decks in the cloud, Delete Decks does nothing; Sync New Decks is set.
        tap("Delete Decks in Cloud");
        await(() -> AppDriver.describe(top()).contains("Local decks will not be deleted"));
        tap("Delete Decks");
        back();
        tap("Decks to Sync");
        await(() -> AppDriver.describe(top()).contains("Sync New Decks"));
        tap("Sync New Decks");
        assertTrue(AppSettings.getInstance().getDeckDatabase().getSyncNewDecks());
        back();

        // The account and Sync New Decks are kept over a restart.
        home();
        start();
        assertEquals(token, AppSettings.getInstance().accountId);
        assertTrue(AppSettings.getInstance().getDeckDatabase().getSyncNewDecks());
        assertEquals("ann@example.org", AppSettings.getInstance().cloudEmail);

        openSync();
        tap("My Account");
        tap("Delete Account");
        tapQuietly("Delete Account");
        await(() -> stack.size() == 1);
        assertNull(AppSettings.getInstance().accountId);
        assertTrue(ServerStore.current.accounts.isEmpty());
    }

    /**
     * Cloud sync between two devices: decks with cards and a picture go up from one; a fresh install signed in with
     * the same account gets them; a card changed there arrives on the first; a deck deleted in the cloud is turned
     * off where it is.
     */
    private void cloudSyncBetweenTwoDevices() throws Exception {
        createAccount("bob@example.com");
        Deck animals = makeDeck("Animals", new String[][] {{"cat", "gato"}, {"dog", "perro"}}, true);
        makeDeck("Colors", new String[][] {{"red", "rojo"}, {"blue", "azul"}}, false);
        openSync();
        tap("Decks to Sync");
        await(() -> AppDriver.describe(top()).contains("Local Only"));
        tapQuietly("Toggle All 3");
        back();
        syncNow();
        assertNull(SyncLog.getLogText(false, false), SyncLog.getSyncStatus());
        assertEquals("[Animals:cat|gato, dog|perro, Colors:red|rojo, blue|azul]", cloudDecks().toString());
        byte[] picture = Files.readAllBytes(new File(animals.getDeckPrefix(false) + animals.getVisibleCards().get(0).getMediaFile(0)).toPath());
        assertTrue(onServer(picture));

        Map<String, Object> first = switchDevice(null);
        openSync();
        tap("Sign In");
        type("Email", "bob@example.com");
        type("Password", "secret1");
        signIn("Sign In");
        tap("Decks to Sync");
        await(() -> AppDriver.describe(top()).contains("Cloud Only"));
        tapQuietly("Toggle All 1");
        back();
        syncNow();
        assertEquals("[Animals:cat|gato, dog|perro, Colors:red|rojo, blue|azul]", localDecks().toString());
        Deck copy = Deck.findByName(AppSettings.getInstance().getItems(), "Animals");
        assertTrue(java.util.Arrays.equals(picture, Files.readAllBytes(new File(copy.getDeckPrefix(false) + copy.getVisibleCards().get(0).getMediaFile(0)).toPath())));

        Card blue = Deck.findByName(AppSettings.getInstance().getItems(), "Colors").getVisibleCards().get(1);
        blue.updateField("navy", 0);
        blue.refreshData();
        syncNow();
        switchDevice(first);
        syncNow();
        assertEquals("[Animals:cat|gato, dog|perro, Colors:red|rojo, navy|azul]", localDecks().toString());
        // Side 2 of a card (navy, the list's first) changed in the card screen goes up with the next sync.
        editDeck(Deck.findByName(AppSettings.getInstance().getItems(), "Colors"));
        tap("Edit Cards");
        android.widget.ListView cards = AppDriver.find(top().getWindow().getDecorView(), android.widget.ListView.class);
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        settle();
        tapAt(0, 1);
        typeScreen("marino", 7);
        syncNow();
        assertEquals("[Animals:cat|gato, dog|perro, Colors:red|rojo, navy|marino]", cloudDecks().toString());

        openSync();
        tap("Delete Decks in Cloud");
        await(() -> AppDriver.describe(top()).contains("Decks in Cloud"));
        tapQuietly("Animals");
        tapQuietly("Delete Decks");
        await(() -> !AppDriver.describe(top()).contains("Animals"));
        assertEquals("[Colors:red|rojo, navy|marino]", cloudDecks().toString());
        Deck local = Deck.findByName(AppSettings.getInstance().getItems(), "Animals");
        assertFalse(local.isImportant());
        assertEquals(0, local.getCloudDeckId());
    }

    /** What the account screens refuse themselves, and the server's refusals they show. */
    private void accountRefusals() throws Exception {
        openSync();
        tap("Create Account");
        type("Email", "ann.example.com");
        type("Password", "secret1");
        type("Confirm Password", "secret1");
        assertEquals("Email needs a @ symbol.", request(() -> tapQuietly("Create Account")));
        AppDriver.answer("OK");
        type("Email", "eve@example.com");
        type("Confirm Password", "secret9");
        assertEquals("Passwords do not match.", request(() -> tapQuietly("Create Account")));
        AppDriver.answer("OK");
        assertFalse(ServerStore.current.accounts.containsKey("eve@example.com"));
        type("Confirm Password", "secret1");
        signIn("Create Account");
        tap("My Account");
        tap("Sign Out");

        tap("Create Account");
        type("Email", "EVE@example.com");
        type("Password", "other");
        type("Confirm Password", "other");
        assertEquals("An account with this e-mail address already exists.", request(() -> tapQuietly("Create Account")));
        AppDriver.answer("OK");
        back();
        tap("Sign In");
        tapQuietly("Forgot Password");
        type("Email", "eve@example.com");
        type("Temporary Password", "guessed");
        type("New Password", "secret2");
        type("Confirm Password", "secret2");
        assertEquals("The e-mail address or temporary password is incorrect.", request(() -> tapQuietly("Sign In")));
        AppDriver.answer("OK");
        back();
        tap("Sign In");
        type("Email", "eve@example.com");
        type("Password", "secret1");
        signIn("Sign In");

        tap("My Account");
        type("Current Password", "wrong");
        type("New Email", "eve@example.org");
        assertEquals("The current password is incorrect.", request(() -> tapQuietly("Update Email")));
        AppDriver.answer("OK");
        assertEquals("eve@example.com", AppSettings.getInstance().cloudEmail);
        assertEquals("secret1", ServerStore.current.accounts.get("eve@example.com").password);
        home();
    }

    /**
     * The sync's rules: with nothing to sync (after the first sync) it says so; Sync Now is off while sync is turned off; a new deck named
     * like one the account already has in the cloud (made on another device) is not sent, and its sync is turned off.
     */
    private void syncRules() throws Exception {
        createAccount("dave@example.com");
        syncNow();
        assertTrue(SyncLog.getLogText(false, false), SyncLog.getLogText(false, false).contains("Get updates for 0 decks"));
        syncNow();
        assertTrue(SyncLog.getLogText(false, false), SyncLog.getLogText(false, false).contains("Nothing to sync"));
        openSync();
        tapQuietly("Toggle Sync");
        assertFalse(AppSettings.getInstance().cloudSyncOn);
        assertTrue(rowOf("Sync Now").isDisabled());
        tapQuietly("Toggle Sync");
        assertFalse(rowOf("Sync Now").isDisabled());

        makeDeck("Verbs", new String[][] {{"to be", "ser"}}, false);
        openSync();
        tap("Decks to Sync");
        await(() -> AppDriver.describe(top()).contains("Local Only"));
        tapQuietly("Verbs");
        back();
        syncNow();
        Map<String, Object> first = switchDevice(null);
        openSync();
        tap("Sign In");
        type("Email", "dave@example.com");
        type("Password", "secret1");
        signIn("Sign In");
        Deck mine = makeDeck("Verbs", new String[][] {{"to go", "ir"}}, false);
        openSync();
        tap("Decks to Sync");
        await(() -> AppDriver.describe(top()).contains("Local Only"));
        tapQuietly("Toggle All 3");
        back();
        syncNow();
        assertFalse(mine.isImportant());
        assertEquals(0, mine.getCloudDeckId());
        assertEquals("[Verbs:to be|ser]", cloudDecks().toString());
        assertTrue(AppDriver.describe(openSync()).contains("Turning OFF deck. Deck name already exists on server: [Verbs]"));
        switchDevice(first);
    }

    /**
     * A request the server fails (HTTP 500): it is reported to /api/Log. A failed picture upload is kept as an
     * upload error (and tried again next time, when it goes up); a failed sync request stops the sync with the
     * error; five failed syncs in a row turn sync off.
     */
    private void failedRequestsAreLogged() throws Exception {
        createAccount("carl@example.com");
        Deck birds = makeDeck("Birds", new String[][] {{"owl", "buho"}}, true);
        openSync();
        tap("Decks to Sync");
        await(() -> AppDriver.describe(top()).contains("Local Only"));
        tapQuietly("Birds");
        back();
        ServerStore.current.failNext.put("/api/MediaUpload", 500);
        syncNow();
        Map log = ServerStore.current.syncLogs.get(0);
        assertEquals("/api/MediaUpload", log.get("Url"));
        assertEquals("UploadMedia", log.get("Action"));
        assertEquals(AppSettings.getInstance().accountId, log.get("UserToken"));
        assertTrue(String.valueOf(log.get("Message")), String.valueOf(log.get("Message")).startsWith("500: [Android 1] "));
        String text = SyncLog.getLogText(false, false);
        assertTrue(text, text.contains("Media files with generic upload error: 1") && text.contains("Unknown internet error: 500"));
        byte[] picture = Files.readAllBytes(new File(birds.getDeckPrefix(false) + birds.getVisibleCards().get(0).getMediaFile(0)).toPath());
        assertFalse(onServer(picture));
        assertEquals("[Birds:owl|buho]", cloudDecks().toString());

        syncNow();
        assertTrue(onServer(picture));
        assertEquals(1, ServerStore.current.syncLogs.size());

        for (int i = 1; i <= 5; i++) {
            ServerStore.current.failNext.put("/api/Decks", 500);
            birds.getVisibleCards().get(0).updateField("owl " + i, 0);
            birds.getVisibleCards().get(0).refreshData();
            syncNow();
            assertTrue(SyncLog.getSyncStatus(), SyncLog.getSyncStatus().contains("Unknown internet error: 500"));
            Map failed = ServerStore.current.syncLogs.get(i);
            assertEquals("/api/Decks", failed.get("Url"));
            assertEquals("Sync2", failed.get("Action"));
            assertTrue(String.valueOf(failed.get("Message")).startsWith("500: [Android " + i + "] "));
            assertEquals(i < 5, AppSettings.getInstance().cloudSyncOn);
        }
        assertEquals("Sync has been turned off.\n(too many errors)", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        AppDriver.answer("OK");
        assertEquals("[Birds:owl|buho]", cloudDecks().toString());
    }

    /** Settings > Training Videos: the server's videos in their order; one opens its page. */
    private void trainingVideos() throws Exception {
        ServerStore.current.addVideo("Sync", "https://app-site.example/videos/sync", "Two devices in step.");
        home();
        action(1);
        tap("Training Videos");
        await(() -> AppDriver.describe(top()).contains("02  Sync"));
        String list = AppDriver.describe(top());
        assertTrue(list, list.indexOf("01  Getting Started") < list.indexOf("02  Sync"));
        tapQuietly("02  Sync");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-site.example/videos/sync", view.getDataString());
        home();
    }

    /**
     * Export: App Server uploads a deck (its picture too) under the code given and shows it; the same device may
     * upload it again, another device may not take the code; on a fresh install, Add Private Deck downloads the deck
     * by its code, and an unknown code is refused.
     */
    private void privateDeckCodes() throws Exception {
        Deck fruit = makeDeck("Fruit", new String[][] {{"apple", "red"}}, true);
        assertEquals("Deck code: fruit42", exportToAppServer(fruit, "fruit42"));
        Card banana = Card.newEmpty(fruit);
        fruit.addCard(banana, false);
        banana.updateField("banana", 0);
        banana.updateField("yellow", 1);
        banana.refreshData();
        assertEquals("Deck code: fruit42", exportToAppServer(fruit, "fruit42"));
        ServerStore.PrivateDeck uploaded = ServerStore.current.privateDecks.get("fruit42");
        assertTrue(uploaded.text, uploaded.text.contains("banana\tyellow"));
        String pictureName = fruit.getVisibleCards().get(0).getMediaFile(0);
        byte[] picture = Files.readAllBytes(new File(fruit.getDeckPrefix(false) + pictureName).toPath());
        assertTrue(java.util.Arrays.equals(picture, uploaded.media.get(pictureName)));

        Map<String, Object> first = switchDevice(null);
        Deck other = makeDeck("Other", new String[][] {{"one", "two"}}, false);
        assertEquals("This deck code is already in use. Please choose another deck code.", exportToAppServer(other, "fruit42"));
        switchDevice(null);
        action(2);
        tap("Private Deck");
        tap("Deck Code");
        typeScreen("fruit42", 7);
        tapQuietly("Download Cards");
        await(() -> stack.size() == 1 && Deck.findByName(AppSettings.getInstance().getItems(), "Fruit") != null);
        assertEquals("[Fruit:apple|red, banana|yellow]", localDecks().toString());
        Deck copy = Deck.findByName(AppSettings.getInstance().getItems(), "Fruit");
        assertTrue(java.util.Arrays.equals(picture, Files.readAllBytes(new File(copy.getDeckPrefix(false) + pictureName).toPath())));

        action(2);
        tap("Private Deck");
        tap("Deck Code");
        typeScreen("nosuchcode", 7);
        assertEquals("Deck code not found: nosuchcode", request(() -> tapQuietly("Download Cards")));
        AppDriver.answer("OK");
        assertEquals(1, AppSettings.getInstance().getItems().size());
        home();
        switchDevice(first);
    }

    /** Edit Deck > Export / Share > App Server: the deck code typed, Export; the message that follows. */
    private String exportToAppServer(Deck deck, String code) throws Exception {
        editDeck(deck);
        tap("Export / Share");
        tap("App Server");
        tap("Deck Code");
        typeScreen(code, 7);
        String message = request(() -> tapQuietly("Export"));
        AppDriver.answer("OK");
        home();
        return message;
    }

    //-- driving the screens

    private Activity start() throws Exception {
        stack.clear();
        stack.add(controllerOf(AppDriver.start()));
        return settle();
    }

    /** Settings > (Advanced) > Sync > App Server: the app server's sync screen. */
    private Activity openSync() throws Exception {
        String screen = AppDriver.describe(top());
        if (top() instanceof Cloud2Activity && (screen.contains("My Account") || screen.contains("Create Account") && screen.contains("Sign In"))) {
            return top();
        }
        home();
        action(1);
        if (AppDriver.describe(top()).contains("Show Advanced Menu")) {
            tap("Show Advanced Menu");
        }
        tapQuietly("Sync");
        settle();
        if (!(top() instanceof Cloud2Activity)) {
            tap("App Server");
        }
        return top();
    }

    private void createAccount(String email) throws Exception {
        openSync();
        tap("Create Account");
        type("Email", email);
        type("Password", "secret1");
        type("Confirm Password", "secret1");
        signIn("Create Account");
        home();
    }

    /** Taps the button of an account screen that signs in, and waits for the signed-in sync screen. */
    private void signIn(String button) throws Exception {
        tapQuietly(button);
        await(() -> top() instanceof Cloud2Activity && AppDriver.describe(top()).contains("Sync Now"));
    }

    /** Sync Now: the app returns to the decks screen and syncs from there. */
    private void syncNow() throws Exception {
        openSync();
        tapQuietly("Sync Now");
        await(() -> stack.size() == 1 && !SyncManager.isRunning());
    }

    /** The table row `key` of the screen on top. */
    private TableRow rowOf(String key) {
        TableListView list = AppDriver.find(top().getWindow().getDecorView(), TableListView.class);
        try {
            java.lang.reflect.Field field = TableListView.class.getDeclaredField("tableDef");
            field.setAccessible(true);
            for (table.TableSection section : ((table.TableDef) field.get(list)).getSections()) {
                for (TableRow row : section.getRows()) {
                    if (key.equals(row.getKey())) {
                        return row;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no row " + key + " in\n" + AppDriver.describe(top()));
    }

    /** Whether the media host serves these bytes. */
    private static boolean onServer(byte[] file) {
        return ServerStore.current.files.values().stream().anyMatch(f -> java.util.Arrays.equals(f, file));
    }

    /** The signed-in account's decks on the server: "name:front|back, ..." by deck. */
    private static List<String> cloudDecks() {
        List<String> decks = new ArrayList<>();
        int account = ServerStore.current.accountTokens.get(AppSettings.getInstance().accountId).id;
        for (ServerStore.SyncDeck deck : ServerStore.current.syncDecks.values()) {
            if (!deck.deleted && deck.ownerId == account) {
                List<String> cards = new ArrayList<>();
                for (ServerStore.SyncCard card : deck.cards.values()) {
                    String[] sides = card.sideText.split("\t", -1);
                    cards.add(sides[0] + "|" + sides[1]);
                }
                decks.add(deck.name + ":" + String.join(", ", cards));
            }
        }
        return decks;
    }

    private static List<String> localDecks() {
        List<String> decks = new ArrayList<>();
        for (Deck deck : (ArrayList<Deck>) AppSettings.getInstance().getItems()) {
            List<String> cards = new ArrayList<>();
            for (Card card : deck.getVisibleCards()) {
                cards.add(card.getFieldText(0) + "|" + card.getFieldText(1));
            }
            decks.add(deck.getDisplayName() + ":" + String.join(", ", cards));
        }
        return decks;
    }

    /**
     * Puts the app's data folder (database, media) and settings aside and starts over on the ones given (null: empty
     * ones, a fresh install) and starts the app; returns the ones put aside. What the device's process held goes too.
     */
    private Map<String, Object> switchDevice(Map<String, Object> device) throws Exception {
        home();
        AppSettings.getInstance().getDatabase2().close();
        freshProcess();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        Map<String, Object> saved = new HashMap<>(prefs.getAll());
        File data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File aside = Files.createTempDirectory("device").toFile();
        saved.put("/data", aside);
        for (File f : data.listFiles()) {
            Files.move(f.toPath(), new File(aside, f.getName()).toPath());
        }
        SharedPreferences.Editor edit = prefs.edit().clear().putString("StandInServer", (String) saved.get("StandInServer"));
        if (device != null) {
            for (File f : ((File) device.get("/data")).listFiles()) {
                Files.move(f.toPath(), new File(data, f.getName()).toPath());
            }
            for (Map.Entry<String, Object> e : device.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) edit.putString(e.getKey(), (String) v);
                else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
                else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
                else if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
            }
        }
        edit.commit();
        start();
        return saved;
    }

    /** Drops what a process of the app keeps: statements compiled on its database, its deck screens. */
    private static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {Deck.class, app.deck.Category.class, app.deck.CardTheme.class,
                app.deck.CardThemeGroup.class, app.deck.AppTheme.class, app.deck.ThemeGroup.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == android.database.sqlite.SQLiteStatement.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        java.lang.reflect.Field deckIo = AppSettings.class.getDeclaredField("deckIo");
        deckIo.setAccessible(true);
        deckIo.set(AppSettings.getInstance(), null);
    }


    /** The system's back button. */
    private Activity back() throws Exception {
        top().onBackPressed();
        return settle();
    }

    /** Types text into the input row `key` of the screen on top, as leaving the field reports it. */
    private void type(String key, String text) {
        TableListView list = AppDriver.find(top().getWindow().getDecorView(), TableListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            EditText input = AppDriver.find(adapter.getView(i, null, list), EditText.class);
            if (input != null && input.getTag() instanceof TableRow && key.equals(((TableRow) input.getTag()).getKey())) {
                input.setText(text);
                input.getOnFocusChangeListener().onFocusChange(input, false);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no input " + key + " in:\n" + AppDriver.describe(top()));
    }

    /** Runs the app (main looper, screens) until the condition holds: requests run on threads of their own. */
    private void await(BooleanSupplier condition) throws Exception {
        AppDriver.Screens.await(1500, condition);
    }

    /** Does something that sends a request, and returns the message of the alert that follows. */
    private String request(Runnable action) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * A deck with cards, made with what the decks screen's Create Deck and the card screen call; the first card
     * gets a picture (as the card screen's picture picker saves one).
     */
    private Deck makeDeck(String name, String[][] cards, boolean picture) throws Exception {
        AppSettings state = AppSettings.getInstance();
        Deck deck = state.createDeck(name, null);
        for (String[] sides : cards) {
            Card card = Card.newEmpty(deck);
            deck.addCard(card, false);
            card.updateField(sides[0], 0);
            card.updateField(sides[1], 1);
            if (picture) {
                File file = new File(state.getApplication().getCacheDir(), name.toLowerCase() + ".png");
                Files.write(file.toPath(), ("\u0089PNG\r\n\u001a\n" + name).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                card.saveImageNamed(null, 0, file.getPath());
                picture = false;
            }
            card.refreshData();
        }
        state.saveAll();
        ((com.elrarix.flashcards.activity.DecksActivity) stack.get(0).get()).refreshDeckList();
        settle();
        return deck;
    }


    /**
     * TOCFL sync (the TOCFL edition's decks; Global Options > Tocfl Sync): a word list added from the vocabulary
     * server (Add List, GetWordLists) and a group picked in it go up with Sync Now on a new account; a fresh install
     * signed in to it gets the list (its text by GetListText) with the same group picked, into its WordList table,
     * and keeps its own three decks (no copies).
     */
    private void tocflSyncCarriesWordListsToASecondDevice() throws Exception {
        ServerStore.current.addWordList(21, 1, "Greetings", "English", 1,
                "Greetings\r\nFirst words\r\nDeck\t1\r\nVersion\t1\r\nFormat\t1\r\nG1\tBasics\r\nG2\tHello\r\n1\r\n3\r\nG2\tThanks\r\n2");
        installTocflEdition();
        tap("Vocabulary");
        tap("Manage Lists");
        tap("Add List");
        await(() -> AppDriver.describe(top()).contains("Greetings"));
        tap("Greetings");
        AppDriver.answer("OK");
        await(() -> AppDriver.deck("Vocabulary").getOrCreateWordListSync().findListById(21) != null);
        home();
        tap("Vocabulary");
        tap("Greetings");
        tap("Hello");
        openTocflSync();
        tap("Create Account");
        type("Email", "tao@example.com");
        type("Password", "secret1");
        type("Confirm Password", "secret1");
        tapQuietly("Create Account");
        await(() -> AppDriver.describe(top()).contains("Sync Now"));
        tapQuietly("Sync Now");
        await(() -> stack.size() == 1 && !SyncManager.isRunning());
        assertTrue(SyncLog.getLogText(false, false), SyncLog.getLogText(false, false).contains("\u2191 word lists"));
        assertTrue(ServerStore.current.accounts.get("tao@example.com").userWordLists.contains("\"Id\":21"));

        switchDevice(null);
        installTocflEdition();
        openTocflSync();
        tap("Sign In");
        type("Email", "tao@example.com");
        type("Password", "secret1");
        tapQuietly("Sign In");
        await(() -> stack.size() == 1 && !SyncManager.isRunning() && SyncLog.getLogText(false, false) != null);
        assertTrue(SyncLog.getLogText(false, false), SyncLog.getLogText(false, false).contains("\u2193 word lists"));
        assertEquals(3, AppSettings.getInstance().getItems().size());
        tap("Vocabulary");
        assertTrue(AppDriver.describe(top()), AppDriver.describe(top()).contains("Greetings | 2 / 3"));
        home();
    }

    /** The TOCFL edition's decks on the fresh install (AppDriver.tocflDecks); the app ends and starts again with them. */
    private void installTocflEdition() throws Exception {
        AppDriver.tocflDecks(3, 2, 1);
        home();
        AppSettings.getInstance().close();
        start();
    }

    /** Settings > (Advanced) > Tocfl Sync: the TOCFL edition's sync screen. */
    private Activity openTocflSync() throws Exception {
        home();
        action(1);
        if (AppDriver.describe(top()).contains("Show Advanced Menu")) {
            tap("Show Advanced Menu");
        }
        return tap("Tocfl Sync");
    }
}
