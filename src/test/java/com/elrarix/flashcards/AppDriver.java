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
import org.robolectric.shadows.ShadowLooper;

import app.tableview.FooterView;
import app.tableview.TableListView;
import stubs.server.StandInServer;
import stubs.server.StandIns;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: starts it from its launcher and follows the screens it opens. */
public class AppDriver {
    public static StandInServer server;

    /** Starts the stand-in server, points the app at it, and launches AppActivity; returns the screen it lands on. */
    public static Activity start() throws Exception {
        if (server == null) {
            server = StandIns.start(0);
            String url = server.start();
            RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                    .putString("StandInServer", url).commit();
        }
        Activity launcher = Robolectric.buildActivity(AppActivity.class).setup().get();
        return next(launcher);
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
