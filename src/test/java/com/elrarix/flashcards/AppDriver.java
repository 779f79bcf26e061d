package com.elrarix.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elrarix.flashcards.activity.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.tableview.FooterView;
import app.tableview.TableListView;
import stubs.server.StandInServer;
import stubs.server.StandIns;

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
}
