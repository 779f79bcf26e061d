package com.elrarix.flashcards;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dropbox.core.android.AuthActivity;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.MultiDeckIOActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;

import stubs.server.DropboxHandler;
import stubs.server.GoogleDriveHandler;
import stubs.server.GraphHandler;

import static com.elrarix.flashcards.AppDriver.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud storage jobs: Dropbox, OneDrive and Google Drive decks, database backups, and folder sync on Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The last intent the app sent outside itself (a browser page, a share). */
    private Intent outside;

    private Activity start() throws Exception {
        stack.clear();
        Activity decks = AppDriver.start();
        stack.push(controllerOf(decks));
        return settle();
    }

    /** True while one of the app's worker threads (plain `new Thread`) still runs. */
    private static boolean workersBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().startsWith("Thread-") && t != Thread.currentThread()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the app's workers, opens the screens started and closes the finished ones; returns the top one. */
    private Activity settle() throws Exception {
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = 0; i == 0 || workersBusy() || !shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) {
                if (i == 2400) {
                    throw new AssertionError("the app's workers still run after a minute");
                }
                ShadowLooper.idleMainLooper();
                if (workersBusy()) {
                    Thread.sleep(25);
                }
            }
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (ActivityController<? extends Activity> c : stack) {
                if (intent == null) {
                    intent = shadowOf(c.get()).getNextStartedActivity();
                }
            }
            if (intent != null && intent.getComponent() == null) {
                outside = intent;
                changed = true;
            } else if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.peek().pause();
                ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
                stack.peek().stop();
                stack.push(next);
                changed = true;
            } else if (stack.size() > 1 && stack.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop().pause();
                stack.peek().restart().resume();
                done.stop().destroy();
                changed = true;
            }
        }
        return stack.peek().get();
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Taps the row whose first text is `text` (AppDriver.tap when there is none). */
    private Activity tap(String text) throws Exception {
        app.tableview.TableListView list = AppDriver.find(top().getWindow().getDecorView(), app.tableview.TableListView.class);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            texts(row, texts);
            if (texts.toString().trim().startsWith(text + " |")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return settle();
            }
        }
        AppDriver.tap(top(), text);
        return settle();
    }

    private Activity action(int code) throws Exception {
        AppDriver.action(top(), code);
        return settle();
    }

    /** Types into the text screen on top and presses its Done button (top-bar code `button`). */
    private Activity type(String text, int button) throws Exception {
        EditText edit = AppDriver.find(top().getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        return action(button);
    }

    /** Presses a button by its text, or a top-bar button by its description ("Edit", "Back", "Add"). */
    private Activity press(String text) throws Exception {
        View b = button(top().getWindow().getDecorView(), text);
        if (b == null) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            b = found.isEmpty() ? null : found.get(0);
        }
        if (b == null) {
            throw new AssertionError("no button " + text + " in\n" + AppDriver.describe(top()));
        }
        b.performClick();
        return settle();
    }

    /** The view and every view around it are visible. */
    private static boolean shown(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && shown(view) && ((Button) view).getText().toString().startsWith(text)) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = button(group.getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Taps the table row at (section, row) of the screen on top. */
    private Activity tapAt(int section, int index) throws Exception {
        AppDriver.tapAt(top(), section, index);
        return settle();
    }

    /** Presses the top bar's back arrow. */
    private Activity back() throws Exception {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        top().getWindow().getDecorView().findViewsWithText(found, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        return settle();
    }

    /** Swipes the row showing `text` to the left, as a finger would; returns the row. */
    private View swipeLeft(String text) {
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); // a frame, to lay out the rows
        app.tableview.TableListView list = AppDriver.find(top().getWindow().getDecorView(), app.tableview.TableListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            texts(row, texts);
            if (texts.toString().contains(text)) {
                float x = row.getRight() - 20, y = (row.getTop() + row.getBottom()) / 2f;
                long t = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                for (int step = 1; step <= 5; step++) {
                    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 10, android.view.MotionEvent.ACTION_MOVE, x - step * 60, y, 0));
                }
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, x - 300, y, 0));
                // On a device the list clicks the row when the finger lifts; the swipe takes that click.
                list.performItemClick(row, list.getPositionForView(row), 0);
                ShadowLooper.idleMainLooper();
                return row;
            }
        }
        throw new AssertionError("no row " + text + " laid out in\n" + AppDriver.describe(top()));
    }

    private Activity answer(String button) throws Exception {
        AppDriver.answer(button);
        return settle();
    }

    private static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        texts(d.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void texts(View view, StringBuilder s) {
        if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE) {
            s.append(((android.widget.TextView) view).getText()).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), s);
            }
        }
    }

    /**
     * Dropbox's sign-in: the app's "Login" starts the SDK's AuthActivity, which opens Dropbox's approval page in
     * the browser. Here the user approves: the page's redirect (db-<key>://1/connect with a code) comes back to
     * AuthActivity, which trades the code for a token at the stand-in's /oauth2/token and hands the credential to
     * Auth; the app reads it when its screen resumes.
     */
    private Activity dropboxApproves() throws Exception {
        ActivityController<? extends Activity> auth = stack.peek();
        Uri uri = outside.getData();
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + uri.getQueryParameter("k")
                + "://1/connect?oauth_token=oauth2code:&oauth_token_secret=code1&uid=1001&state=" + Uri.encode(uri.getQueryParameter("state")))));
        auth.pause().resume();
        for (int i = 0; i < 200 && AuthActivity.result == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return settle();
    }

    /** Edit mode on the decks screen (its first time shows a tip), then the deck's row. */
    private Activity editDeck(String name) throws Exception {
        press("Edit");
        if (dialogText() != null) {
            answer("OK");
        }
        return tap(name);
    }

    /** The device's Back key until the decks screen is on top, which leaves edit mode. */
    private Activity home() throws Exception {
        while (!(top() instanceof DecksActivity)) {
            top().onBackPressed();
            settle();
        }
        if (button(top().getWindow().getDecorView(), "Done") != null) {
            press("Done");
        }
        return top();
    }

    /**
     * A new install. The app's objects outlive one test here (the tests share a JVM), so the last test's database is
     * closed, the screens it left closing are forgotten, its settings are cleared (but the stand-in server's
     * address), its cloud links undone, and the stand-in's folders emptied.
     */
    private Activity newInstall() throws Exception {
        if (app.settings.AppSettings.getInstance() != null) {
            // the last test's database and its statements, and screens it left closing
            app.settings.AppSettings.getInstance().close();
            app.settings.AppHelper.getInstance().setPaused(false);
            app.settings.AppHelper.getInstance().setCurrentActivity(null);
            app.settings.AppHelper.getInstance().getActivityStack().clear();
            // and its settings, but the stand-in server's address
            android.content.SharedPreferences prefs = app.settings.AppContext.getInstance().application.getSharedPreferences("prefs", 0);
            String server = prefs.getString("StandInServer", null);
            prefs.edit().clear().putString("StandInServer", server).commit();
        }
        start();
        app.settings.AppSettings state = app.settings.AppSettings.getInstance();
        state.minSpeed = 0; // the database was never exported to a sync folder
        state.getAppStorage().disconnect();
        state.getDbHelper().disconnect();
        state.getAudioManager().disconnect();
        AuthActivity.result = null;
        shadowOf(AccountManager.get(app.settings.AppContext.getInstance().application)).removeAllAccounts();
        DropboxHandler.reset();
        GraphHandler.reset();
        GoogleDriveHandler.reset();
        return settle();
    }

    /** Makes a deck through the decks screen (+, Empty Deck) with one card per pair of sides. */
    private void makeDeck(String name, String... sides) throws Exception {
        action(2);
        tap("Empty Deck");
        tap("Deck Name");
        type(name, 7);
        tap("Create Deck");
        for (int i = 0; i < sides.length; i += 2) {
            action(2);
            tapAt(0, 0);
            type(sides[i], 7);
            tapAt(0, 1);
            type(sides[i + 1], 7);
            back();
        }
        home();
    }

    /** Swipes the deck's row, Delete, OK; then waits for the row's panel to slide shut. */
    private void deleteDeck(String name) throws Exception {
        swipeLeft(name);
        press("Delete");
        answer("OK");
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The sign-in the login screen on top asks for: Google needs an account on the device first. */
    private Activity link(String service) throws Exception {
        if (service.equals("Google Drive")) {
            shadowOf(AccountManager.get(app.settings.AppContext.getInstance().application))
                    .addAccount(new Account("learner@gmail.com", "com.google"));
        }
        tap("Login");
        return service.equals("Dropbox") ? dropboxApproves() : top();
    }

    private static String screen(Activity activity) {
        return AppDriver.describe(activity);
    }

    private static final String VERBS2 = "*\tname\tVerbs\n*\ttsv\ttrue\nText 1\tText 2\nhablar\tto speak\ncomer\tto eat\n";

    private static String cloudFile(String service, String path) throws Exception {
        byte[] b = service.equals("Dropbox") ? DropboxHandler.getFile(path) : service.equals("OneDrive") ? GraphHandler.getFile(path)
                : GoogleDriveHandler.getFile(path);
        return b == null ? null : new String(b, "UTF-8");
    }

    private static java.util.List<String> cloudPaths(String service) {
        return service.equals("Dropbox") ? DropboxHandler.paths() : service.equals("OneDrive") ? GraphHandler.paths() : GoogleDriveHandler.paths();
    }

    /**
     * One service's deck job: link, export a deck, delete it here, add it back from the cloud folder, change the
     * file there and update the deck (the old text is kept under Backups/Deck Before Update/).
     */
    private void deckRoundTrip(String service, String title, String path) throws Exception {
        newInstall();
        // A path without a leading "/" lies in the app's folder.
        if (!path.startsWith("/")) path = app.settings.AppSettings.getInstance().getFolderName() + path;
        makeDeck("Verbs", "hablar", "to speak");
        editDeck("Verbs");
        tap("Export / Share");
        tap(service);
        tap("Select Decks to Export");
        link(service);
        assertTrue(screen(top()), top() instanceof MultiDeckIOActivity && screen(top()).contains("Not in " + title));
        press("Export");
        assertTrue(screen(top()) + dialogText(), screen(top()).contains("Also in " + title));
        String exported = cloudFile(service, path);
        assertTrue(exported, exported.contains(service.equals("Google Drive") ? "hablar,to speak" : "hablar\tto speak"));

        home();
        deleteDeck("Verbs");
        assertFalse(screen(top()).contains("Verbs"));
        action(2);
        tap(service);
        assertTrue(screen(top()), screen(top()).contains("Not downloaded"));
        tap("Verbs");
        press("Download");
        assertTrue(screen(top()), top() instanceof DecksActivity && screen(top()).contains("Verbs | 1 |"));

        if (service.equals("Google Drive")) {
            GoogleDriveHandler.putSheet(path, VERBS2.replace("\t", ",").replace("\n", "\r\n"));
        } else if (service.equals("OneDrive")) {
            GraphHandler.putFile(path, VERBS2.getBytes("UTF-8"));
        } else {
            DropboxHandler.putFile(path, VERBS2.getBytes("UTF-8"));
        }
        editDeck("Verbs");
        tap("Download / Update");
        assertTrue(screen(top()), screen(top()).contains("Also in " + title));
        press("Update");
        assertTrue(screen(top()), top() instanceof DecksActivity && screen(top()).contains("Verbs | 2 |"));
        assertTrue(cloudPaths(service).toString(), cloudPaths(service).toString().contains("Deck Before Update/Verbs"));
    }

    @Test
    public void dropboxDeckOutAndBack() throws Exception {
        deckRoundTrip("Dropbox", "Dropbox", "/Verbs.txt");
    }

    @Test
    public void oneDriveDeckOutAndBack() throws Exception {
        deckRoundTrip("OneDrive", "OneDrive", "/Verbs.txt");
    }

    @Test
    public void googleDriveDeckOutAndBack() throws Exception {
        deckRoundTrip("Google Drive", "Google", "Verbs");
    }

    /**
     * A full backup to `service`; then Verbs is deleted and Nouns made; the restore brings back the backup: Verbs
     * and no Nouns.
     */
    private void backupAndRestore(String service) throws Exception {
        press("Edit");
        if (dialogText() != null) {
            answer("OK");
        }
        press("Backup / Restore");
        if (!screen(top()).contains("Backup Location | " + service)) {
            tap("Backup Location");
            tap(service);
            back();
        }
        tap("Full Backup");
        if (screen(top()).contains("Login")) {
            link(service);
            tap("Full Backup");
        }
        tap("Backup");
        assertTrue(dialogText(), dialogText().contains("Backup Finished."));
        answer("OK");
        assertTrue(cloudPaths(service).toString(), cloudPaths(service).toString().matches(".*Backups/Flashcards [-0-9 ]+\\.sql.*"));
        home();
        makeDeck("Nouns", "perro", "dog");
        deleteDeck("Verbs");
        assertTrue(screen(top()), screen(top()).contains("Nouns") && !screen(top()).contains("Verbs"));

        press("Edit");
        press("Backup / Restore");
        tap("Restore");
        tap("20");
        tap("Restore Flashcards");
        home();
        assertTrue(screen(top()), screen(top()).contains("Verbs") && !screen(top()).contains("Nouns"));
    }

    @Test
    public void databaseBackupAndRestore() throws Exception {
        newInstall();
        makeDeck("Verbs", "hablar", "to speak");
        // a deck deleted before the backup, which closes and reopens the database, and one after it
        makeDeck("Spare", "uno", "one");
        deleteDeck("Spare");
        backupAndRestore("Dropbox");
        backupAndRestore("OneDrive");
    }

    private Activity openSync() throws Exception {
        action(1);
        if (screen(top()).contains("Show Advanced Menu")) {
            tap("Show Advanced Menu");
        }
        tap("Sync");
        if (screen(top()).contains("Sync Location - Dropbox") || screen(top()).contains("Flashcards are synchronized using Dropbox")) {
            tap("Dropbox");
        }
        return top();
    }

    /**
     * Folder sync on Dropbox: Sync Now refuses until sync is switched on in Setup; then it puts the database and the
     * deck in _Sync/. Another device changes the deck, adds one and leaves its database; the next sync offers them
     * and downloads the ones selected.
     */
    @Test
    public void folderSyncOnDropbox() throws Exception {
        newInstall();
        makeDeck("Verbs", "hablar", "to speak");
        openSync();
        tap("Sync Now");
        assertTrue(dialogText(), dialogText().contains("Sync is not active."));
        answer("OK");
        tap("Setup");
        link("Dropbox");
        tap("Setup");
        tap("Sync");
        assertTrue(screen(top()), screen(top()).contains("Individual Decks | All |"));
        back();
        tap("Sync Now");
        String db = "/_Sync/_Sync " + android.os.Build.MODEL + ".sql";
        assertNotNull(DropboxHandler.paths().toString(), DropboxHandler.getFile(db));
        assertTrue(cloudFile("Dropbox", "/_Sync/Verbs.txt").contains("hablar\tto speak"));

        Thread.sleep(1100); // the other device's files are newer than this one's
        DropboxHandler.putFile("/_Sync/Verbs.txt", VERBS2.getBytes("UTF-8"));
        DropboxHandler.putFile("/_Sync/Nouns.txt", "*\tname\tNouns\nText 1\tText 2\nperro\tdog\n".getBytes("UTF-8"));
        DropboxHandler.putFile("/_Sync/_Sync Tablet.sql", DropboxHandler.getFile(db));
        tap("Sync Now");
        String offer = screen(top());
        assertTrue(offer, offer.contains("Tablet.sql") && offer.contains("Download & Update") && offer.contains("Verbs")
                && offer.contains("Download New") && offer.contains("Nouns"));
        tap("Download Selected Decks");
        home();
        assertTrue(screen(top()), screen(top()).contains("Verbs | 2 |") && screen(top()).contains("Nouns | 1 |"));
    }

    /**
     * Sync Setup's choices: a deck taken out of "Individual Decks" is not exported, and with "Add New Decks" off a
     * new file in _Sync/ is not offered.
     */
    @Test
    public void syncFollowsItsSetup() throws Exception {
        newInstall();
        makeDeck("Verbs", "hablar", "to speak");
        makeDeck("Nouns", "perro", "dog");
        openSync();
        tap("Setup");
        link("Dropbox");
        tap("Setup");
        tap("Sync");
        tap("Individual Decks");
        tap("Nouns");
        back();
        assertTrue(screen(top()), screen(top()).contains("Individual Decks | New + 1 |"));
        tap("Add New Decks");
        back();
        DropboxHandler.putFile("/_Sync/Colors.txt", "*\tname\tColors\nText 1\tText 2\nrojo\tred\n".getBytes("UTF-8"));
        tap("Sync Now");
        java.util.List<String> paths = DropboxHandler.paths();
        assertTrue(paths.toString(), paths.contains("/_Sync/Verbs.txt") && !paths.contains("/_Sync/Nouns.txt"));
        assertFalse(screen(top()), screen(top()).contains("Colors"));
    }

    /**
     * Unlinked: after Logout the Dropbox folder can't be listed or read (the app says so); an update of a Dropbox
     * deck asks for the sign-in first; Google Drive's sign-in with no Google account on the device says so.
     */
    @Test
    public void unlinkedAccount() throws Exception {
        newInstall();
        DropboxHandler.putFile("/Verbs.txt", VERBS2.getBytes("UTF-8"));
        action(2);
        tap("Dropbox");
        link("Dropbox");
        tap("Verbs");
        press("Download");
        assertTrue(screen(top()).contains("Verbs | 2 |"));
        action(2);
        tap("Dropbox");
        action(1);
        tap("Logout");
        press("Close");
        assertEquals("Dropbox Error | User is not logged in. | OK | ", dialogText());
        answer("OK");
        assertFalse(screen(top()), screen(top()).contains("Verbs"));
        home();
        editDeck("Verbs");
        tap("Download / Update");
        assertTrue(screen(top()), screen(top()).contains("Login  (root folder)"));

        home();
        action(2);
        tap("Google Drive");
        tap("Login");
        assertTrue(dialogText(), dialogText().startsWith("Google Error | No Google account on this device."));
    }
}
