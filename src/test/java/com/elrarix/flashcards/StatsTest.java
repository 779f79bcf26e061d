package com.elrarix.flashcards;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;

import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.DeckStatsActivity;
import com.elrarix.flashcards.activity.DecksActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.deck.Deck;
import app.settings.AppSettings;
import app.tableview.TableListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Deck statistics: the list of decks, one deck's or all decks' details, and the cards behind a statistic. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private final StudyTest app = new StudyTest();

    @After
    public void end() {
        app.end();
    }

    /** The statistics screen's rows as text. */
    private List<String> rows() {
        TableListView list = AppDriver.find(app.top().getWindow().getDecorView(), TableListView.class);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE
                && ((android.widget.TextView) view).getText().length() > 0) {
            row.append(row.length() == 0 ? "" : " | ").append(((android.widget.TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    /** Taps the row whose text is exactly `text` (a section header or a statistic). */
    private Activity tapRow(String text) throws Exception {
        TableListView list = AppDriver.find(app.top().getWindow().getDecorView(), TableListView.class);
        List<String> rows = rows();
        int i = rows.indexOf(text);
        if (i < 0) {
            for (int j = 0; j < rows.size() && i < 0; j++) {
                if (rows.get(j).startsWith(text + " | ")) {
                    i = j;
                }
            }
        }
        assertTrue("no row " + text + " in " + rows, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        return app.settle();
    }

    /**
     * After a run of an ordered deck answered two right and two wrong (and a restart), the
     * decks screen's Statistics button lists All Decks and the deck; the deck's details, their
     * sections opened by tapping the headers, give 4 reviews today and 50% (2 of 4) correct; the
     * streak-0 row opens the card list with exactly the two wrong cards. A tapped header closes
     * its section again; All Decks sums the same answers.
     */
    @Test
    public void statisticsMatchTheAnswersAndListTheWrongCards() throws Exception {
        app.launch();
        StudyTest.makeDeck("Colors", StudyTest.COLORS);
        StudyTest.makeDeck("Empty");
        app.showCorrectAndWrongButtons();
        app.tap("Colors");
        app.studyRun();
        app.launch();

        app.press("Statistics");
        assertTrue(app.top() instanceof DeckStatsActivity);
        assertEquals(Arrays.asList("", "All Decks", "", "Colors", "Empty"), rows());

        app.tap("Colors");
        assertEquals("Correct %", rows().get(4));
        tapRow("Correct %");
        assertTrue(rows().toString(), rows().contains("This week | 50% (2 of 4)"));
        assertTrue(rows().toString(), rows().contains("All Time | 50% (2 of 4)"));
        tapRow("Card Reviews (reps)");
        assertTrue(rows().toString(), rows().contains("Today | 4 reps"));
        tapRow("Time Studied");
        assertTrue(rows().toString(), rows().contains("Last 30 Days | 0 min/day (1d)"));
        tapRow("Correct %");
        assertFalse(rows().toString(), rows().contains("This week | 50% (2 of 4)"));

        tapRow("by Streak");
        assertTrue(rows().toString(), rows().contains("0 | 2 cards"));
        assertTrue(rows().toString(), rows().contains("1-2 | 2 cards"));
        tapRow("0");
        assertTrue(app.top() instanceof CardListActivity);
        List<String> cards = app.listed();
        assertEquals(cards.toString(), 2, cards.size());
        assertTrue(cards.toString(), cards.containsAll(Arrays.asList("green|vert", "black|noir")));

        app.back();
        app.back();
        app.tap("All Decks");
        assertTrue(rows().toString(), rows().contains("Today | 4 reps"));
        assertFalse("a closed section stays closed", rows().contains("This week | 50% (2 of 4)"));
    }
}
