package com.elrarix.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.tableview.DrawingView;
import app.tableview.HtmlPageView;
import app.tableview.TableListView;

import static com.elrarix.flashcards.AppDriver.Screens.*;
import static com.elrarix.flashcards.AppDriver.deck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the study card looks: each option set on its page, a deck studied, and the study
 * card read: a side's picture, Show Side First, Font / Alignment, the card theme, card links and
 * the drawing box.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyDisplayTest {
    /** A new deck with cards of (side 1, side 2), back on the decks screen. */
    static void deckOf(String name, String... sides) throws Exception {
        makeDeck(name);
        for (int i = 0; i < sides.length; i += 2) {
            addCard(sides[i], sides[i + 1]);
        }
        home();
    }

    /** The study screen's gear: the deck's options, advanced menu. */
    static void deckOptions() throws Exception {
        press("Settings");
        if (!AppDriver.describe(top()).contains("Card Links")) {
            tap("Show Advanced Menu");
        }
    }

    /** Global Options, advanced menu. */
    static void globalOptions() throws Exception {
        press("Settings");
        if (!AppDriver.describe(top()).contains("App Theme")) {
            tap("Show Advanced Menu");
        }
    }

    /** On the card screen: the side's picture row, Library, and the gallery answers with a small JPEG. */
    static void pickPicture(int side) throws Exception {
        tapAt(3, side);
        TableListView list = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TableListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            View row = list.getAdapter().getView(i, null, list);
            row.findViewsWithText(found, "Library", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) list.performItemClick(row, i, 0);
        }
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(top()).getNextStartedActivityForResult();
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/5");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(top()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** Moves the colour picker's bars (red, green, blue) to the given percents and goes back. */
    static void pickColor(int... percents) throws Exception {
        List<SeekBar> bars = new ArrayList<>();
        seekBars(top().getWindow().getDecorView(), bars);
        for (int i = 0; i < percents.length; i++) {
            bars.get(i).setProgress(percents[i]);
        }
        back();
    }

    private static void seekBars(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /**
     * A picture added to side 1 in the card screen shows in the study card's picture slot, below
     * the text; with View > Picture Above Text the page puts it above.
     */
    @Test
    public void aSidesPictureShowsBelowOrAboveItsText() throws Exception {
        start();
        makeDeck("Pets");
        action(2);
        tapAt(0, 0);
        type("cat");
        press("Done");
        pickPicture(0);
        back();
        home();
        String picture = deck("Pets").getVisibleCards().get(0).getMediaPath(0, true);
        assertNotNull(picture);
        tap("Pets");
        assertTrue(page(), page().contains("<img width=") && page().contains("src=\"file:" + picture + "\""));
        assertTrue(page(), page().indexOf(">cat<") < page().indexOf("<img"));
        assertFalse(page(), page().contains("column-reverse"));

        home();
        globalOptions();
        tap("View");
        tap("Picture Above Text");
        home();
        tap("Pets");
        assertTrue(page(), page().contains("src=\"file:" + picture + "\""));
        assertTrue(page(), page().contains("body { display: flex; flex-direction: column-reverse; justify-content: flex-end }"));
    }

    /** Show Side First at Side 2: the study card shows side 2 first, then side 1; Edit Cards still lists both sides. */
    @Test
    public void showSideFirstChoosesTheSideShownFirst() throws Exception {
        start();
        deckOf("Words", "dog", "Hund");
        tap("Words");
        assertEquals("dog", cardText());
        deckOptions();
        tap("Show Side First");
        tap("Side 2");
        home();
        tap("Words");
        assertEquals("Hund", cardText());
        tapCard();
        assertEquals("dog", cardText());
        home();
        press("Edit");
        tap("Words");
        tap("Edit Cards");
        assertEquals("dog|Hund|\n", CardsTest.cards());
    }

    /**
     * Font / Alignment for side 1: font Serif, size Large, align Right, and a custom text colour:
     * the study card shows side 1's text so; side 2 keeps the standard font, size and theme colour.
     */
    @Test
    public void fontAndAlignmentShapeTheText() throws Exception {
        start();
        deckOf("Words", "dog", "Hund");
        tap("Words");
        deckOptions();
        tap("Font / Alignment");
        for (String[] row : new String[][] {{"Font", "Serif"}, {"Font Size", "Large"}, {"Text Align", "Right"}}) {
            tap(row[0]);
            tap("Side 1");
            tap(row[1]);
            back();
            back();
        }
        tap("Text Colors");
        tap("Custom");
        tap("Text 1");
        pickColor(100, 50, 0);
        home();
        tap("Words");
        assertTrue(page(), page().contains("<div style='text-align: right'><text1><span style='font-size: 125%; font-family: serif; color: #ff8000'>dog</span></text1></div>"));
        tapCard();
        assertTrue(page(), page().contains("<div style='text-align: center'><text2><span style='font-size: 100%; font-family: inherit; color: inherit'>Hund</span></text2></div>"));
    }

    /**
     * Card Theme "Chalkboard - Clear" for all decks, then "White Background" by deck for one (By Deck
     * lists the decks by name): each deck's study card shows its theme's background colour and
     * picture, card colour and text colour.
     */
    @Test
    public void cardThemeColoursTheCard() throws Exception {
        start();
        deckOf("Words", "dog", "Hund");
        deckOf("Other", "cat", "Katze");
        globalOptions();
        tap("Card Theme");
        tap("Chalkboard");
        tap("Chalkboard - Clear");
        tap("By Deck");
        String byDeck = AppDriver.describe(top());
        assertTrue(byDeck, byDeck.contains("  Words | Chalkboard - Clear | Card Theme |\n  Other | Chalkboard - Clear"));
        tapAt(1, 1);
        tap("Basic");
        tap("White Background");
        home();
        tap("Words");
        String chalkboard = "file:///android_res/drawable/theme_chalkboard_" + (app.settings.AppHelper.getInstance().isPortrait() ? "portrait" : "landscape") + ".png";
        assertTrue(page(), page().contains("<style>body { background-image: url('" + chalkboard + "'); background-size: cover } </style>"));
        assertTrue(page(), page().contains("<body style='background-color: #2e4238;"));
        assertTrue(page(), page().contains("<div style='background: rgba(0, 0, 0, 0.000) none; background-size: cover; color: rgba(255, 255, 255, 0.900); padding: 12px'>"));
        home();
        tap("Other");
        assertTrue(page(), page().contains("<style></style>") && page().contains("<body style='background-color: #ffffff;"));
        assertTrue(page(), page().contains("<div style='background: rgba(255, 255, 255, 1.000) none; background-size: cover; color: rgba(0, 0, 0, 1.000); padding: 12px'>"));
    }

    /**
     * A card link on deck Words from its Text 2 to Text 1 of deck Names, by word: the study card's
     * side 2 shows its words as links; a tapped word shows the card of Names it names.
     */
    @Test
    public void cardLinksShowTheLinkedCard() throws Exception {
        start();
        deckOf("Names", "Rex", "a dog");
        deckOf("Words", "dog", "called Rex");
        tap("Words");
        deckOptions();
        tap("Card Links");
        press("Add");
        tap("Match Type");
        tap("Partial - Partial (by word)");
        back();
        tap("Source Field");
        tap("Text 2");
        back();
        tap("Target Deck");
        tap("Names");
        back();
        tap("Create");
        home();
        tap("Words");
        tapCard();
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a href=\"(link:[0-9/]+)\">Rex</a>").matcher(page());
        assertTrue(page(), link.find());
        WebView web = AppDriver.find(top().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        settle();
        assertEquals("Rex a dog", cardText());
    }

    /**
     * Drawing on for side 1, Pen Width Thick: side 1 gets the drawing box at the bottom of the card,
     * with Eraser and Undo; a tap on it draws a dot and turns no card, Undo and Eraser take strokes
     * away. Side 2 has no box.
     */
    @Test
    public void drawingBoxOnTheSidesTurnedOn() throws Exception {
        start();
        deckOf("Words", "dog", "Hund");
        tap("Words");
        deckOptions();
        tap("Drawing");
        tap("Side 1");
        tap("Advanced");
        tap("Pen Width");
        tap("Thick");
        home();
        tap("Words");
        DrawingView drawing = AppDriver.find(top().getWindow().getDecorView(), DrawingView.class);
        app.settings.AppHelper helper = app.settings.AppHelper.getInstance();
        assertEquals(helper.scaleDp(helper.isSmallScreen() ? 8 : 9), ((android.graphics.Paint) field(drawing, "strokePaint")).getStrokeWidth(), 0);
        android.graphics.Rect box = new android.graphics.Rect();
        drawing.getGlobalVisibleRect(box);
        android.graphics.Rect card = new android.graphics.Rect();
        AppDriver.find(top().getWindow().getDecorView(), HtmlPageView.class).getGlobalVisibleRect(card);
        assertEquals(card.bottom, box.bottom);
        List<?> strokes = (List<?>) field(drawing, "paths");
        touch(box.centerX(), box.centerY(), box.centerX(), box.centerY());
        assertEquals("dog", cardText());
        assertEquals(1, strokes.size());
        press("Undo");
        assertEquals(0, strokes.size());
        touch(box.left + 10, box.centerY(), box.right - 10, box.centerY());
        touch(box.left + 10, box.top + 10, box.right - 10, box.bottom - 10);
        assertEquals(2, strokes.size());
        press("Eraser");
        assertEquals(0, strokes.size());
        tapCard();
        assertEquals("Hund", cardText());
        assertNull(AppDriver.find(top().getWindow().getDecorView(), DrawingView.class));
    }

    private static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
