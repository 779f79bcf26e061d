package com.elrarix.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrarix.flashcards.activity.DecksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.deck.Card;
import app.deck.Deck;
import app.settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Import and export on this device: text and Excel files, e-mail, files from other apps, backups. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final List<String> FRUIT = Arrays.asList("apple|red|null", "banana|yellow|banana.jpg", "cherry|dark red|null");

    /** Export as .txt (with "Fruit Media/"), delete, add it back; export that as .xlsx, delete, add it back: the same cards. */
    /**
     * The jobs one after the other in one run of the app, each from the decks screen. One test method: the app keeps
     * its state in statics, which a second test method in the same JVM finds half torn down.
     */
    @Test
    public void jobs() throws Exception {
        // A user who logged in to Dropbox before (the samples and the backups go there).
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("DropboxAuthToken", "token-1").commit();
        launch();
        exportedDeckImportsBackTheSame();
        updatesDeckFromItsChangedFile();
        emailsDeckAsAttachment();
        refusesAnEmptyFile();
        createsSamplesInAnEmptyFolder();
        licenceCheckStaysUnlicensed();
        backupThenRestoreDropsLaterDeck();
        importsTextOpenedFromAnotherApp();
        importsZipOpenedFromAnotherApp();
        readsDeckText();
    }

    /** The reading rules the imports rest on: deck lines, the header row or none, blank rows, empty text. */
    private void readsDeckText() {
        ArrayList<app.model.SpellStore> cards = new ArrayList<>();
        java.util.HashMap params = new java.util.HashMap();
        assertEquals(null, app.deck.DeckImporter.parseDeckText("*\tname\tX\r\nText 2\tText 1\tID\r\n\r\na\tb\t7\r\n", cards, params));
        assertEquals("X", params.get("name"));
        assertEquals(1, cards.size());
        assertEquals("b|a|7", cards.get(0).getText(0) + "|" + cards.get(0).getText(1) + "|" + cards.get(0).getVersion());

        // A first row that names no column is the first card, its cells Text 1, Text 2, ...
        cards.clear();
        params.clear();
        assertEquals(null, app.deck.DeckImporter.parseDeckText("Front\tBack\nq\ta", cards, params));
        assertEquals(2, cards.size());
        assertEquals("Front|Back", cards.get(0).getText(0) + "|" + cards.get(0).getText(1));

        // Deck lines alone make a deck without cards; blank text is refused.
        cards.clear();
        params.clear();
        assertEquals(null, app.deck.DeckImporter.parseDeckText("*\tname\tOnly\n", cards, params));
        assertEquals(0, cards.size());
        assertEquals("The file is empty.", app.deck.DeckImporter.parseDeckText(" \r\n\n", cards, params));
    }

    /** Adding an empty .txt: the error is shown, the list stays, no deck is made. */
    private void refusesAnEmptyFile() throws Exception {
        AppSettings app = AppSettings.getInstance();
        Files.write(new File(app.getFileStore().getFolderPath(), "Empty.txt").toPath(), new byte[0]);
        int before = app.getItems().size();
        AppDriver.action(top(), 2);
        settle();
        tap("Local Storage");
        tapNth("Empty", 0);
        seen.addAll(ShadowDialog.getShownDialogs());
        press("Download");
        String error = waitForAlert();
        assertTrue(error, error.startsWith("Error|The file is empty:"));
        answer("OK");
        assertTrue(top() instanceof com.elrarix.flashcards.activity.MultiDeckIOActivity);
        assertEquals(before, app.getItems().size());
        home();
    }

    /** + > Dropbox with nothing in the app's Dropbox folder: the sample files are put there; the one with a picture imports. */
    private void createsSamplesInAnEmptyFolder() throws Exception {
        AppDriver.action(top(), 2);
        settle();
        tap("Dropbox");
        waitUntil(() -> stubs.server.DropboxHandler.paths().toString().contains("Sample with Picture.xlsx"));
        String paths = stubs.server.DropboxHandler.paths().toString();
        assertTrue(paths, paths.contains("/Sample.txt"));
        assertTrue(paths, paths.contains("/Sample with Picture.txt"));
        waitUntil(() -> AppDriver.describe(top()).contains("Sample with Picture |"));
        tapNth("Sample with Picture", 0);
        press("Download");
        waitUntil(() -> stack.size() == 1);
        Deck sample = Deck.findByName(AppSettings.getInstance().getItems(), "Sample with Picture");
        assertEquals(Arrays.asList("text on side 1|text on side 2|Pic on Side 1.jpg"), cards(sample));
        assertTrue(new File(sample.getDeckPrefix(false), "Pic on Side 1.jpg").length() > 0);
        home();
    }

    /** The decks screen's licence probe (SyncRunnable > DeckImporter.checkLicense): the licence server refuses, the app stays unlicensed. */
    private void licenceCheckStaysUnlicensed() throws Exception {
        AppSettings app = AppSettings.getInstance();
        int[] probes = new int[1];
        // The probe asks for https://google.com itself (path "/google.com", which serve's "/google.com/" does not take).
        java.lang.reflect.Field http = stubs.server.StandInServer.class.getDeclaredField("server");
        http.setAccessible(true);
        ((com.sun.net.httpserver.HttpServer) http.get(AppDriver.server)).createContext("/google.com", exchange -> {
            probes[0]++;
            stubs.server.StandInServer.readBody(exchange);
            stubs.server.StandInServer.reply(exchange, 200, "text/html", "ok".getBytes());
        });
        app.flagOpen = true;
        app.exportMsgShown = false;
        app.exportMsgShownDate = 0;
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(top());
        waitUntil(() -> probes[0] == 1 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && !(d instanceof AlertDialog)));
        Thread.sleep(500);
        settle();
        assertTrue(!app.exportMsgShown);
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("ExportMsgShown", 0));
        app.flagOpen = false;
    }

    /** Edit bar "Backup / Restore": Full Backup > Backup; a deck added after it; Restore > the backup > Restore Flashcards: that deck is gone. */
    private void backupThenRestoreDropsLaterDeck() throws Exception {
        AppSettings app = AppSettings.getInstance();
        int decks = app.getItems().size();
        editBarBackup();
        tap("Full Backup");
        seen.addAll(ShadowDialog.getShownDialogs());
        tapNth("Backup", 0);
        String done = waitForAlert();
        assertTrue(done, done.contains("Backup Finished."));
        answer("OK");
        String paths = stubs.server.DropboxHandler.paths().toString();
        assertTrue(paths, paths.matches(".*/Backups/Flashcards \\d{4}-\\d\\d-\\d\\d \\d{4}\\.sql.*"));
        home();

        makeDeck(app, "Later");
        assertEquals(decks + 1, app.getItems().size());
        editBarBackup();
        tapNth("Restore", 0);
        waitUntil(() -> AppDriver.describe(top()).contains("Select backup to restore"));
        AppDriver.tap(top(), ":");
        settle();
        tap("Restore Flashcards");
        waitUntil(() -> stack.size() == 1 && app.getItems().size() == decks);
        assertEquals(null, Deck.findByName(app.getItems(), "Later"));
        assertTrue(Deck.findByName(app.getItems(), "Fruit") != null);
        home();
    }

    /** The edit bar's "Backup / Restore" on the decks screen. */
    private Activity editBarBackup() throws Exception {
        java.lang.reflect.Method edit = app.tableview.FooterView.class.getDeclaredMethod("startEdit");
        edit.setAccessible(true);
        edit.invoke(AppDriver.find(stack.get(0).getWindow().getDecorView(), app.tableview.FooterView.class));
        settle();
        return press("Backup / Restore");
    }

    private void exportedDeckImportsBackTheSame() throws Exception {
        AppSettings app = AppSettings.getInstance();
        Deck deck = makeDeck(app, "Fruit");
        File folder = new File(app.getFileStore().getFolderPath());

        exportLocal(deck, null);
        String text = new String(Files.readAllBytes(new File(folder, "Fruit.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("*\tname\tFruit", "Text 1\tText 2\tPicture 1", "apple\tred\t", "banana\tyellow\tbanana.jpg", "cherry\tdark red\t"),
                Arrays.asList(text.split("\r?\n")));
        assertTrue(new File(folder, "Fruit Media/banana.jpg").isFile());

        deleteDeck(deck);
        Deck fromText = addLocal("Fruit", "Fruit");
        assertEquals(FRUIT, cards(fromText));
        assertTrue(new File(fromText.getDeckPrefix(false), "banana.jpg").isFile());

        exportLocal(fromText, "Excel");
        assertTrue(new File(folder, "Fruit.xlsx").isFile());
        deleteDeck(fromText);
        Deck fromExcel = addLocal("Fruit.xlsx", "Fruit");
        assertEquals(FRUIT, cards(fromExcel));
        assertEquals("S:Fruit.xlsx", fromExcel.getLabel2());
    }

    /** The deck's file changes; Edit Deck > Download / Update (its code "S:Veg") > Update replaces the cards, after a backup of the old ones. */
    private void updatesDeckFromItsChangedFile() throws Exception {
        AppSettings app = AppSettings.getInstance();
        Deck deck = makeDeck(app, "Veg");
        exportLocal(deck, "Text");
        File file = new File(app.getFileStore().getFolderPath(), "Veg.txt");
        Files.write(file.toPath(), "*\tname\tVeg\r\nText 1\tText 2\r\napple\tgreen\r\ndate\tbrown\r\n".getBytes(StandardCharsets.UTF_8));

        editDeck(deck);
        tap("Download / Update");
        press("Update");
        waitUntil(() -> !(top() instanceof com.elrarix.flashcards.activity.MultiDeckIOActivity));
        assertEquals(Arrays.asList("apple|green|null", "date|brown|null"), cards(deck));
        assertTrue(new File(app.getFileStore().getFolderPath(), "Backups/Deck Before Update/Veg.txt").isFile());
    }

    /** Edit Deck > Export / Share > Email: the deck chosen, Export hands a .txt of it to the mail app (ACTION_SEND). */
    private void emailsDeckAsAttachment() throws Exception {
        Deck deck = makeDeck(AppSettings.getInstance(), "Mail");
        editDeck(deck);
        tap("Export / Share");
        tap("Email");
        tap("Decks to Export");
        back();
        tapNth("Export", 0);
        assertEquals(1, started.size());
        Intent send = started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<android.net.Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString(), files.get(0).toString().endsWith("/Temp/Mail.txt"));
        String text = new String(Files.readAllBytes(new File(AppSettings.getInstance().getBasePath() + "Temp/Mail.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("banana\tyellow\tbanana.jpg"));
        home();
    }

    /** A .txt opened from another app (VIEW): copied to Temp/Open/, the app comes back at AppActivity and offers the import. */
    private void importsTextOpenedFromAnotherApp() throws Exception {
        openFromAnotherApp("Spanish.txt", "hola\thello\nadios\tgoodbye\n".getBytes(StandardCharsets.UTF_8));
        Deck deck = Deck.findByName(AppSettings.getInstance().getItems(), "Spanish");
        assertEquals(Arrays.asList("hola|hello|null", "adios|goodbye|null"), cards(deck));
    }

    /** A .zip opened from another app, an exported deck and its "Birds Media/" folder in it: the deck comes in with its picture. */
    private void importsZipOpenedFromAnotherApp() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("Birds.txt"));
            zip.write("*\tname\tBirds\r\nText 1\tText 2\tPicture 1\r\nrobin\tred breast\trobin.jpg\r\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("Birds Media/robin.jpg"));
            zip.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        openFromAnotherApp("Birds.zip", bytes.toByteArray());
        Deck deck = Deck.findByName(AppSettings.getInstance().getItems(), "Birds");
        assertEquals(Arrays.asList("robin|red breast|robin.jpg"), cards(deck));
        assertEquals(7, new File(deck.getDeckPrefix(false), "robin.jpg").length());
    }

    /** Opens the file in the app from another app (VIEW): it is copied to Temp/Open/, the app comes back, offers the import; OK, Done. */
    private void openFromAnotherApp(String name, byte[] content) throws Exception {
        File sent = new File(File.createTempFile("mail", "").getParentFile(), name);
        Files.write(sent.toPath(), content);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(sent), name.endsWith(".zip") ? "application/zip" : "text/plain");
        Activity open = Robolectric.buildActivity(com.elrarix.flashcards.activity2.InstallOsFileActivity.class, view).setup().get();
        String copy = AppSettings.getInstance().getBasePath() + "Temp/Open/" + name;
        assertTrue(open.isFinishing());
        assertEquals(copy, app.model.ClipboardHolder.filePath);
        assertTrue(new File(copy).isFile());
        Intent restart = shadowOf(open).getNextStartedActivity();
        assertEquals(com.elrarix.flashcards.activity.AppActivity.class.getName(), restart.getComponent().getClassName());

        stack.clear();
        stack.add(Robolectric.buildActivity(com.elrarix.flashcards.activity.AppActivity.class, restart).setup().get());
        settle();
        String offer = waitForAlert();
        assertTrue(offer, offer.contains(name));
        answer("OK");
        String done = waitForAlert();
        assertTrue(done, done.contains("Done."));
    }

    // ---- driving the screens (the back stack as DecksTest keeps it) ----

    private final List<Activity> stack = new ArrayList<>();
    private static final Set<Dialog> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private Activity launch() throws Exception {
        stack.clear();
        stack.add(AppDriver.start());
        seen.addAll(ShadowDialog.getShownDialogs());
        return settle();
    }

    /** Opens what the screens started, closes what finished and returns to the one below. */
    private Activity settle() throws Exception {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = AppDriver.nextStarted(stack);
            if (intent != null && intent.getComponent() != null) {
                Activity below = top();
                if (!below.isFinishing()) {
                    in.callActivityOnPause(below);
                    in.callActivityOnStop(below);
                }
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, intent).setup().get());
            } else if (intent != null) {
                started.add(intent);
            } else if (top().isFinishing() && stack.size() > 1) {
                stack.remove(stack.size() - 1);
                Activity a = top();
                in.callActivityOnRestart(a);
                in.callActivityOnStart(a);
                if (!a.isFinishing()) {
                    in.callActivityOnResume(a);
                }
            } else {
                return top();
            }
        }
    }

    /** Intents for other apps (no component), as the screens started them. */
    private final List<Intent> started = new ArrayList<>();

    private Activity back() throws Exception {
        top().finish();
        return settle();
    }

    private Activity tap(String row) throws Exception {
        AppDriver.tap(top(), row);
        return settle();
    }

    /** Taps the n-th (from 0) row whose text is `text`, for rows that read alike. */
    private Activity tapNth(String text, int n) throws Exception {
        AppDriver.tapLabel(top(), text, n);
        return settle();
    }

    /** Clicks the button whose text starts with `text` (the bars below tables). */
    private Activity press(String text) throws Exception {
        ArrayList<View> views = new ArrayList<>();
        top().getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (v instanceof Button && v.getVisibility() == View.VISIBLE && ((Button) v).getText().toString().startsWith(text)) {
                v.performClick();
                return settle();
            }
        }
        throw new AssertionError("no button " + text + " in\n" + AppDriver.describe(top()));
    }

    private void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on\n" + AppDriver.describe(top()));
            }
            Thread.sleep(20);
            settle();
        }
    }

    /** Waits for the next alert (AppHelper.showAlert) and returns "title|message"; no progress or loading dialogs. */
    private String waitForAlert() throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !(d.findViewById(2) instanceof android.widget.ProgressBar) && seen.add(d)) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        alert = found[0];
        TextView message = found[0].findViewById(android.R.id.message);
        return shadowOf(found[0]).getTitle() + "|" + (message == null ? "" : message.getText());
    }

    private AlertDialog alert;

    /** Answers the alert waitForAlert saw with the button that reads `button`, then follows what the app did. */
    private Activity answer(String button) throws Exception {
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = alert.getButton(which);
            if (b != null && b.getText().toString().equals(button)) {
                b.performClick();
                return settle();
            }
        }
        throw new AssertionError("no dialog button " + button);
    }

    // ---- the jobs' steps ----

    /** A deck of three cards, the second with a picture in the deck's media folder, kept as the card screens keep them. */
    private Deck makeDeck(AppSettings app, String name) throws Exception {
        Deck deck = app.createDeck(name, null);
        File media = new File(deck.getDeckPrefix(false));
        media.mkdirs();
        Files.write(new File(media, "banana.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        for (String c : FRUIT) {
            String[] side = c.split("\\|");
            Card card = Card.newEmpty(deck);
            deck.addCard(card, false);
            card.updateField(side[0], 0);
            card.updateField(side[1], 1);
            if (!side[2].equals("null")) card.setImageFile(side[2], 0);
        }
        app.saveAll();
        ((DecksActivity) stack.get(0)).refreshDeckList();
        settle();
        return deck;
    }

    /** Each card as "Text 1|Text 2|Picture 1". */
    private static List<String> cards(Deck deck) {
        List<String> out = new ArrayList<>();
        for (Card card : (ArrayList<Card>) deck.getVisibleCards()) {
            out.add(card.getRenderedFieldAt(0) + "|" + card.getRenderedFieldAt(1) + "|" + card.getMediaFile(0));
        }
        return out;
    }

    /** Decks screen: Edit, tap the deck: its "Edit Deck" screen. */
    private Activity editDeck(Deck deck) throws Exception {
        java.lang.reflect.Method edit = app.tableview.FooterView.class.getDeclaredMethod("startEdit");
        edit.setAccessible(true);
        edit.invoke(AppDriver.find(stack.get(0).getWindow().getDecorView(), app.tableview.FooterView.class));
        settle();
        return tap(deck.getDisplayName());
    }

    /** Leaves edit mode and goes back to the decks screen. */
    private Activity home() throws Exception {
        while (stack.size() > 1) {
            back();
        }
        java.lang.reflect.Method done = app.tableview.FooterView.class.getDeclaredMethod("finishEdit");
        done.setAccessible(true);
        app.tableview.FooterView bar = AppDriver.find(top().getWindow().getDecorView(), app.tableview.FooterView.class);
        if (bar.getInEdit()) {
            done.invoke(bar);
        }
        return settle();
    }

    /** Edit Deck > Export / Share > Local Storage (format: null keeps it) > Select Decks to Export > Export. */
    private void exportLocal(Deck deck, String format) throws Exception {
        editDeck(deck);
        tap("Export / Share");
        tap("Local Storage");
        if (format != null) {
            tap("Format");
            tap(format);
            back();
        }
        tap("Select Decks to Export");
        seen.addAll(ShadowDialog.getShownDialogs());
        press("Export");
        String done = waitForAlert();
        assertTrue(done, done.contains("Done."));
        answer("OK");
        home();
    }

    private void deleteDeck(Deck deck) throws Exception {
        java.lang.reflect.Method delete = DecksActivity.class.getDeclaredMethod("deleteDeck", Deck.class);
        delete.setAccessible(true);
        delete.invoke(stack.get(0), deck);
        ((DecksActivity) stack.get(0)).refreshDeckList();
        settle();
    }

    /** Decks screen: + > Local Storage, check the file's row, Download; the deck it made. */
    private Deck addLocal(String row, String name) throws Exception {
        AppDriver.action(top(), 2);
        settle();
        tap("Local Storage");
        tapNth(row, 0);
        int before = AppSettings.getInstance().getItems().size();
        press("Download");
        waitUntil(() -> stack.size() == 1);
        ArrayList<Deck> decks = AppSettings.getInstance().getItems();
        assertEquals(before + 1, decks.size());
        return Deck.findByName(decks, name);
    }
}
