/*
 * Robolectric tests that work the flashcard app's card screens the way a user would, by tapping
 * rows, pressing buttons and typing. Each test then checks two things: what the card list shows,
 * and the Card objects the deck holds. Many tests back out with leaveToDecks and call start()
 * again, so the second half reads the data back as it was saved. The private helpers at the end
 * turn each list row into text with texts, find a row by its leading text, tick checkboxes after a
 * forced layout, and answer the gallery and camera with generated JPEGs. Every helper works on
 * top(), the activity at the head of the shared screen stack.
 */
package com.elrarix.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrarix.flashcards.activity.CardActivity;
import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.CategoryActivity;
import com.elrarix.flashcards.activity2.CardPictureActivity;
import com.elrarix.flashcards.activity2.ImageWebActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import app.deck.Card;
import app.deck.Category;
import app.settings.AppSettings;
import app.tableview.AudioRecorderView;
import app.tableview.TableListView;
import stubs.server.ServerStore;

import static com.elrarix.flashcards.AppDriver.Screens.*;
import static com.elrarix.flashcards.AppDriver.deck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cards jobs, run through the screens: a deck's card list (CardListActivity), one card
 * (CardActivity), categories (CategoryActivity), pictures (CardPictureActivity, ImageWebActivity2)
 * and sounds (CardSoundActivity). Card rows of CardActivity are tapped by (section, row): 0 texts,
 * 1 categories, 2 status, 3 pictures, 4 sounds, 5 notes, then lookup and Delete Card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    // ---- jobs

    /** Job 1: cards added with sides 1-5, flag, notes and status are saved and listed, also after a restart. */
    @Test
    public void addAndEditCards() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        // On the card list, top-bar action 2 opens a new card. Its section 0 rows are the card's
        // sides, so row 0 is side 1.
        action(2);
        tapAt(0, 0);
        // Each Next moves on to the following side, so these five words fill sides 1 to 5. Done
        // then closes the text screen after the fifth.
        for (String side : new String[] {"bird", "Vogel", "oiseau", "pajaro", "uccello"}) {
            type(side);
            press("Next");
        }
        press("Done");
        // Row 2 of the status section sets the flag that isFlaggedAt(0) checks after the restart.
        tapAt(2, 2);
        // The notes row (section 5) opens a text screen. Its saved text comes back from
        // getMediaText.
        tapAt(5, 0);
        type("flies");
        press("Save");
        // Row 0 of the status section opens the status choice. Exclude is what makes isSuspended()
        // true later.
        tapAt(2, 0);
        tap("Exclude");
        // Two backs are needed: one closes the status screen and one closes the card, returning to
        // the list.
        back();
        back();
        // Each list row shows only side 1 and side 2, so sides 3 to 5, the notes and the status
        // leave the expected text untouched.
        assertEquals("dog|Hund|\ncat|Katze|\nbird|Vogel|\n", cards());
        // Backing out to the decks screen and calling start() again means the checks below read
        // what was stored, not the screens' state.
        leaveToDecks();

        start();
        openCards("Words");
        assertEquals("dog|Hund|\ncat|Katze|\nbird|Vogel|\n", cards());
        Card bird = card("Words", "bird");
        // Field indexes are zero-based, so index 4 is side 5.
        assertEquals("uccello", bird.getRenderedFieldAt(4));
        assertTrue(bird.isSuspended());
        assertEquals("flies", bird.getMediaText());
        assertTrue(bird.isFlaggedAt(0));
        assertFalse(card("Words", "dog").isSuspended());
        tapCard("bird");
        String shown = AppDriver.describe(top());
        assertTrue(shown, shown.contains("Text 1-5") && shown.contains("uccello") && shown.contains("Notes | flies") && shown.contains("Status | Exclude"));
    }

    /** Job 1: sides 6-9, shown on a card once they hold text (here from a deck file with nine sides), are edited and saved. */
    @Test
    public void editSidesSixToNine() throws Exception {
        start();
        // The deck file goes into the file store's folder. Its format is tab-separated: a
        // "*\tname\t" header line naming the deck, a line of nine side titles, then one card.
        File file = new File(AppSettings.getInstance().getFileStore().getFolderPath(), "Nine.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "*\tname\tNine\r\nText 1\tText 2\tText 3\tText 4\tText 5\tText 6\tText 7\tText 8\tText 9\r\none\ttwo\tthree\tfour\tfive\tsix\tseven\teight\tnine\r\n".getBytes("UTF-8"));
        action(2);
        tap("Local Storage");
        tap("Nine");
        // The button label has two spaces before the count of selected files.
        press("Download  1");
        // Polls for up to 600 × 20 ms, about 12 seconds, until the download screens have closed
        // and only the decks screen is left.
        for (int i = 0; i < 600 && stack.size() > 1; i++) {
            Thread.sleep(20);
            settle();
        }
        openCards("Nine");
        tapCard("one");
        // The card screen offers sides up to 9 only because this card holds text in them.
        assertTrue(AppDriver.describe(top()).contains("Text 1-9"));
        // Row 6 of section 0 is side 7, which is read back below as getRenderedFieldAt(6).
        tapAt(0, 6);
        type("sette");
        press("Done");
        // Emptying side 9 stores it as null, not "", as the last assert shows; side 8 stays
        // untouched.
        tapAt(0, 8);
        type("");
        press("Done");
        back();
        leaveToDecks();

        start();
        Card card = card("Nine", "one");
        assertEquals("sette", card.getRenderedFieldAt(6));
        assertEquals("eight", card.getRenderedFieldAt(7));
        assertNull(card.getRenderedFieldAt(8));
    }

    /** Job 2: a card deleted from its own screen and one deleted from the list's edit bar stay deleted. */
    @Test
    public void deleteCards() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        addCard("bird", "Vogel");
        tapCard("cat");
        // Delete Card asks for confirmation; after OK, settle lets the card screen close and the
        // list comes back on top.
        tap("Delete Card");
        AppDriver.answer("OK");
        settle();
        assertTrue(top() instanceof CardListActivity);
        assertEquals("dog|Hund|\nbird|Vogel|\n", cards());
        // Edit and then Delete put the list into delete mode with checkboxes. The button's label
        // counts the marked rows, which is why it reads "Delete (1)" here.
        press("Edit");
        press("Delete");
        check("dog");
        press("Delete (1)");
        assertEquals("bird|Vogel|\n", cards());
        // A brand-new card that has only side 1 typed is deleted at once; the list must stay as it
        // was.
        action(2);
        tapAt(0, 0);
        type("gnu");
        press("Done");
        tap("Delete Card");
        AppDriver.answer("OK");
        settle();
        assertEquals("a new card deleted at once", "bird|Vogel|\n", cards());
        leaveToDecks();

        start();
        openCards("Words");
        assertEquals("bird|Vogel|\n", cards());
        // After the restart the deck holds one visible card, so both deletions reached storage.
        assertEquals(1, deck("Words").getVisibleCards().size());
    }

    /**
     * Job 3: the list is searched, ordered by a side, reversed, grouped by category and filtered;
     * a Statistics card list leaves the list's order as it was, and Sides to Show hides a side.
     */
    @Test
    public void searchSortGroupAndFilter() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        addCard("ant", "Ameise");
        // The search matches any side: "atz" appears only in Katze, so only cat's row is left.
        search("atz");
        assertEquals("cat|Katze|\n", cards());
        search("");
        press("List");
        // Ordering by side 2 inserts a header row for each initial letter. Each card row then
        // shows side 2 before side 1, e.g. "Ameise|ant|".
        tap("Side 2");
        assertEquals("A|\nAmeise|ant|\nH|\nHund|dog|\nK|\nKatze|cat|\n", cards());
        // The Statistics card list has its own order, filter and Card Order choice. Once it is
        // closed, the card list must still be ordered by side 2.
        press("View");
        tap("Statistics");
        tapQuietly("by Streak");
        settle();
        tapQuietly("Unanswered");
        settle();
        press("List");
        tap("Card Order");
        back();
        back();
        // The statistics screen is closed with finish() directly; settle then pops it and resumes
        // the screen underneath.
        top().finish();
        settle();
        press("Close");
        assertEquals("A|\nAmeise|ant|\nH|\nHund|dog|\nK|\nKatze|cat|\n", cards());
        press("List");
        tap("Card Order");
        press("List");
        // The cards were added as dog, cat, ant, so reversing Card Order gives ant, cat, dog.
        tap("Reverse Order");
        press("Close");
        assertEquals("ant|Ameise|\ncat|Katze|\ndog|Hund|\n", cards());

        tapCard("cat");
        // cat is given a flag and notes, so that the Flagged and with Notes filters each keep only
        // cat.
        tapAt(2, 2);
        tapAt(5, 0);
        type("a pet");
        press("Save");
        back();
        press("Filter");
        tap("Flagged");
        assertEquals("cat|Katze|\n", cards());
        press("Filter");
        tap("Clear Filter");
        press("Filter");
        tap("with Notes");
        assertEquals("cat|Katze|\n", cards());
        press("Filter");
        tap("Clear Filter");
        // After Clear Filter, the deck's stats count all three cards as visible again.
        assertEquals(3, deck("Words").getCardStats().getVisibleCount());

        addCategories("Pets");
        tapCard("dog");
        tapAt(1, 0);
        tap("Pets");
        back();
        back();
        press("Filter");
        // The filter by Category 1, set to Pets, leaves dog, the only card in Pets.
        tap("Category 1");
        tap("Pets");
        press("Close");
        assertEquals("dog|Hund|\n", cards());
        press("Filter");
        tap("Clear Filter");
        press("List");
        // The row "1" picks Category 1 for grouping. Each category gets a header row, and cards
        // without a category fall under "(no category)".
        tap("Group By Category");
        tap("1");
        back();
        press("Close");
        assertEquals("Pets|\ndog|Hund|\n(no category)|\ncat|Katze|\nant|Ameise|\n", cards());
        tapCard("cat");
        tapAt(1, 0);
        // Adding Pets to cat moves it out of "(no category)" and into the Pets group.
        tap("Pets");
        back();
        back();
        assertEquals("Pets|\ndog|Hund|\ncat|Katze|\n(no category)|\nant|Ameise|\n", cards());
        press("List");
        tap("Sides to Show");
        // Unticking Side2 drops side 2 from every card row; the header rows are unchanged.
        tap("Side2");
        back();
        press("Close");
        assertEquals("Pets|\ndog|\ncat|\n(no category)|\nant|\n", cards());
    }

    /** Job 4: categories are added, renamed and deleted in CategoryActivity and set on cards, also after a restart. */
    @Test
    public void categories() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("ant", "Ameise");
        addCategories("Animals", "Pets", "Insects");
        press("View");
        tap("Category 1");
        // Tapping an existing category opens its name for editing, so Pets is renamed to House
        // pets.
        tap("Pets");
        type("House pets");
        press("Save");
        press("Edit");
        press("Delete");
        tap("Animals");
        press("Delete (1)");
        // describe prints the screen title in brackets, then one line for each row, each row
        // ending in " |".
        assertEquals("[Category 1]\n  \n  House pets |\n  Insects |\n", AppDriver.describe(top()));
        press("Edit");
        press("Reorder");
        // In reorder mode, tapping Insects and then House pets leaves Insects first, as the next
        // assert shows.
        tap("Insects");
        tap("House pets");
        press("Done");
        assertEquals("[Category 1]\n  \n  Insects |\n  House pets |\n", AppDriver.describe(top()));
        back();
        press("Close");
        tapCard("dog");
        // On a card, section 1 row 0 opens CategoryActivity to choose the card's entries for
        // Category 1.
        tapAt(1, 0);
        assertTrue(top() instanceof CategoryActivity);
        tap("House pets");
        back();
        assertTrue(AppDriver.describe(top()).contains("Category 1 | House pets |"));
        back();
        tapCard("ant");
        tapAt(1, 0);
        tap("Insects");
        // ant gets both categories. getEntriesText joins them with "; ", while the card screen
        // joins them with ", ".
        tap("House pets");
        back();
        back();
        leaveToDecks();

        start();
        openCards("Words");
        ArrayList<String> names = new ArrayList<>();
        // After the restart, getCategories(0) keeps the order set by the reorder.
        for (Category category : deck("Words").getCategories(0)) names.add(category.getName());
        assertEquals("[Insects, House pets]", names.toString());
        assertEquals("House pets", card("Words", "dog").getEntriesText(0));
        assertEquals("Insects; House pets", card("Words", "ant").getEntriesText(0));
        tapCard("ant");
        assertTrue(AppDriver.describe(top()).contains("Category 1 | Insects, House pets |"));
    }

    /** Job 5: marked cards get a category, status and flag, and are copied and moved with their media to another deck. */
    @Test
    public void multiSelect() throws Exception {
        start();
        makeDeck("Other");
        // Backing out of Other's card list returns to the decks screen, so the next makeDeck
        // starts from there.
        back();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        addCard("bird", "Vogel");
        addCategories("Pets");
        tapCard("cat");
        pickFromGallery(0);
        back();
        // The original picture path is kept so the test can check, after the move, that the file
        // left with the card.
        String catPicture = card("Words", "cat").getMediaPath(0, true);
        press("Mode");
        tap("Multi-Select");
        check("dog");
        check("cat");
        press("Mode");
        tap("Set Category 1");
        tap("Pets");
        press("Close");
        press("Mode");
        tap("Set Status");
        tap("Exclude");
        press("Close");
        press("Mode");
        tap("Set Flag");
        // Set Flag is tapped twice: first the row of the Mode menu, then the row of the screen
        // that row opens.
        tap("Set Flag");
        press("Close");
        for (String word : new String[] {"dog", "cat"}) {
            Card card = card("Words", word);
            assertEquals("Pets", card.getEntriesText(0));
            assertTrue(card.isFlaggedAt(0));
            assertTrue(word, card.isSuspended());
        }
        // bird was never marked, so the Exclude status must not have reached it.
        assertFalse(card("Words", "bird").isSuspended());

        press("Mode");
        tap("Copy Cards");
        tap("Other");
        press("Close");
        // The marks stay after the copy. Ticking dog again clears its mark, so only cat is moved,
        // and Words keeps dog and bird.
        check("dog");
        press("Mode");
        tap("Move Cards");
        tap("Other");
        press("Close");
        assertEquals("dog|Hund|\nbird|Vogel|\n", cards());
        leaveToDecks();

        start();
        openCards("Words");
        assertEquals("dog|Hund|\nbird|Vogel|\n", cards());
        // Other ends with three cards: the copies of dog and cat, and the moved cat.
        assertEquals(3, deck("Other").getVisibleCards().size());
        ArrayList<String> pictures = new ArrayList<>();
        for (Card card : deck("Other").getVisibleCards()) {
            if (card.getRenderedFieldAt(0).equals("cat")) {
                assertTrue(card.isSuspended());
                pictures.add(card.getMediaPath(0, true));
            }
        }
        // The copy and the moved card each have the picture in the other deck's folder; the original left with the move.
        assertEquals(2, pictures.size());
        assertNotNull(pictures.get(0));
        assertNotNull(pictures.get(1));
        assertFalse(pictures.get(0).equals(pictures.get(1)));
        assertFalse(pictures.get(0).equals(catPicture));
        assertFalse(new File(catPicture).exists());
        assertEquals("dog", card("Other", "dog").getRenderedFieldAt(0));
    }

    /** Job 6: pictures from the gallery, the camera and a web image search; viewed, saved to the photo library, deleted. */
    @Test
    public void pictures() throws Exception {
        start();
        makeDeck("Words");
        addCard("cat", "Katze");
        tapCard("cat");
        pickFromGallery(0);

        // With the camera feature switched on, the picture dialog offers a Camera row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        tapAt(3, 1);
        tapInDialog("Camera");
        // The camera intent is caught instead of being run. The test writes the photo itself and
        // then answers RESULT_OK with no data.
        ShadowActivity.IntentForResult shot = shadowOf(top()).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera app writes the photo where EXTRA_OUTPUT points (the FileProvider's Temp/Camera.jpg).
        jpeg(new File(AppSettings.getInstance().getBasePath() + "Temp/Camera.jpg"));
        shadowOf(top()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        settle();

        ServerStore.current.files.put("/media/kitten.jpg", Files.readAllBytes(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "kitten.jpg")).toPath()));
        tapAt(3, 2);
        tapInDialog("Online Search");
        assertTrue(top() instanceof ImageWebActivity2);
        android.webkit.WebView web = AppDriver.find(top().getWindow().getDecorView(), android.webkit.WebView.class);
        // A long-press on an image of the page: the system asks the screen for its context menu.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, "https://media-store.example/media/kitten.jpg"));
        // The menu and menu info are passed as null. The screen reads the image URL from the
        // WebView's hit-test result.
        top().onCreateContextMenu(null, web, null);
        // Polls for up to 100 × 50 ms, because the download runs off the main thread until the web
        // screen finishes.
        for (int i = 0; i < 100 && !top().isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        settle();
        assertTrue(top() instanceof CardActivity);
        Card cat = card("Words", "cat");
        // Sides 1 to 3 now hold pictures from the gallery, the camera and the web.
        for (int side = 0; side < 3; side++) {
            assertNotNull("picture " + side, cat.getMediaPath(side, true));
        }

        tapAt(3, 1);
        assertTrue(top() instanceof CardPictureActivity);
        press("Action");
        // Action saves the picture to the photo library, which shows up as exactly one insert
        // through the content resolver.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
        String side2 = cat.getMediaPath(1, true);
        press("Delete");
        // Delete is a two-step action. visibleButton finds the confirming button once it is shown.
        visibleButton("Delete").performClick();
        settle();
        assertTrue(top() instanceof CardActivity);
        assertNull(cat.getMediaFile(1));
        // Deleting removes the picture from the card and also removes its file from disk.
        assertFalse(new File(side2).exists());
        back();
        leaveToDecks();

        start();
        assertNotNull(card("Words", "cat").getMediaPath(0, true));
        assertNull(card("Words", "cat").getMediaFile(1));
        assertNotNull(card("Words", "cat").getMediaPath(2, true));
    }

    /** Job 7: a sound is recorded, played and deleted. */
    @Test
    public void sounds() throws Exception {
        start();
        makeDeck("Words");
        addCard("cat", "Katze");
        tapCard("cat");
        recordSound(0);
        Card cat = card("Words", "cat");
        String sound = cat.getMediaUri(0, true);
        assertNotNull(sound);
        // A 500 ms media info is registered for the recording's source, so that the shadow
        // MediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        ViewGroup recorder = AppDriver.find(top().getWindow().getDecorView(), AudioRecorderView.class);
        // Child 3 of the recorder is play. While the sound plays, child 4, the stop button, is
        // shown instead.
        recorder.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("playing: stop shown", View.VISIBLE, recorder.getChildAt(4).getVisibility());
        // Advancing one second runs past the 500 ms sound, so playback completes.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("played to the end: play shown again", View.VISIBLE, recorder.getChildAt(3).getVisibility());
        back();
        back();
        leaveToDecks();

        start();
        openCards("Words");
        tapCard("cat");
        assertNotNull(card("Words", "cat").getMediaUri(0, true));
        // Section 4 row 0 is side 1's sound row. Deleting there takes the same two steps as
        // deleting a picture.
        tapAt(4, 0);
        press("Delete");
        visibleButton("Delete").performClick();
        ShadowLooper.idleMainLooper();
        assertNull(card("Words", "cat").getMediaName(0));
        assertFalse(new File(sound).exists());
    }

    // ---- rules and error paths the jobs rest on

    /** A new card left with every side empty is dropped; an emptied side of a kept card is saved as empty. */
    @Test
    public void emptyCardsAreNotKept() throws Exception {
        start();
        makeDeck("Words");
        // A new card opened and left at once is not kept.
        action(2);
        back();
        assertEquals(0, deck("Words").getVisibleCards().size());
        action(2);
        tapAt(0, 0);
        // Text of spaces only counts as an empty side.
        type("   ");
        press("Done");
        tapAt(0, 1);
        type("");
        press("Done");
        back();
        assertEquals(0, deck("Words").getVisibleCards().size());
        assertEquals("", cards());
        addCard("dog", "Hund");
        tapCard("dog");
        tapAt(0, 1);
        type("");
        press("Done");
        back();
        // An emptied side 2 of a kept card shows as an empty text between the separators.
        assertEquals("dog||\n", cards());
        leaveToDecks();
        start();
        openCards("Words");
        // After the restart, the empty side reads back as null.
        assertNull(card("Words", "dog").getRenderedFieldAt(1));
    }

    /** Multi-select refusals: nothing marked, Clear Category with "Add"; a move offers no way into the same deck. */
    @Test
    public void multiSelectRefusals() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCategories("Pets");
        press("Mode");
        tap("Multi-Select");
        press("Mode");
        // With nothing marked, the flag action stops with an alert instead of changing cards.
        tap("Set Flag");
        tap("Set Flag");
        assertEquals("No cards selected.", alertText());
        AppDriver.answer("OK");
        press("Close");
        check("dog");
        press("Mode");
        tap("Set Category 1");
        tap("Action");
        // With "Add" chosen as the action, Clear Category is refused; picking Pets afterwards
        // still adds it.
        tap("Add");
        back();
        tap("Clear Category");
        assertEquals("Clear Category can only be used with \"Replace\" or \"Remove\"", alertText());
        AppDriver.answer("OK");
        tap("Pets");
        press("Close");
        assertEquals("Pets", card("Words", "dog").getEntriesText(0));
        press("Mode");
        tap("Move Cards");
        // Tapping the card's own deck as the target does nothing: the screen stays and the card
        // count is unchanged.
        tap("Words");
        assertTrue("the deck's own row does nothing", top() instanceof com.elrarix.flashcards.activity.ScreenActivity);
        assertEquals(1, deck("Words").getVisibleCards().size());
    }

    /** Reordering needs Card Order; a category name left empty adds nothing. */
    @Test
    public void listAndCategoryRefusals() throws Exception {
        start();
        makeDeck("Words");
        addCard("dog", "Hund");
        addCard("cat", "Katze");
        press("List");
        // Because the list is ordered by side 1, Reorder must refuse and explain what to change.
        tap("Side 1");
        press("Edit");
        press("Reorder");
        assertTrue(alertText().startsWith("To reorder cards, first change the list's Order By setting"));
        AppDriver.answer("OK");
        press("View");
        tap("Category 1");
        action(2);
        // Saving an empty name adds no category; the screen and the deck both stay empty.
        type("");
        press("Save");
        assertEquals("[Category 1]\n  \n", AppDriver.describe(top()));
        assertEquals(0, deck("Words").getCategories(0).size());
    }

    // ---- driver

    /** The visible button that reads `text` (the second Delete of a two-step delete). */
    private View visibleButton(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text without regard to case, so several views can match. Only
        // one that is VISIBLE with all its ancestors visible (isShown) is taken.
        top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.getVisibility() == View.VISIBLE && view.isShown()) return view;
        throw new AssertionError("no visible " + text);
    }

    /** Backs out to the decks screen, as a user leaving the app does. */
    private void leaveToDecks() throws Exception {
        while (stack.size() > 1) back();
    }

    private static String alertText() {
        // This assumes the latest dialog is an AlertDialog. String.valueOf turns a null message
        // into the text "null".
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage());
    }

    /** The card list's rows as text, one line per row. */
    static String cards() {
        // Each row is built fresh with getView(i, null, list). Rows that are off screen are
        // included, and no layout is needed.
        ListView list = AppDriver.find(top().getWindow().getDecorView(), ListView.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(texts(list.getAdapter().getView(i, null, list), new StringBuilder())).append("\n");
        }
        return text.toString();
    }

    /**
     * Walks depth-first and appends each non-Button TextView's text followed by "|". A card row
     * gives, for example, "dog|Hund|" and a header row gives "A|".
     */
    private static StringBuilder texts(View view, StringBuilder row) {
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            row.append(((TextView) view).getText()).append("|");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
        return row;
    }

    private Activity tapCard(String text) throws Exception {
        ListView list = AppDriver.find(top().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matching on the prefix text + "|" means "cat" finds only a row whose first text is
            // exactly cat, not one whose first text is "catfish".
            if (texts(row, new StringBuilder()).toString().startsWith(text + "|")) {
                list.performItemClick(row, i, 0);
                settle();
                if (top() instanceof CardListActivity && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    // The fifth tap shows the long-press tip instead of the card: OK, and tap again.
                    AppDriver.answer("OK");
                    list.performItemClick(row, i, 0);
                }
                return settle();
            }
        }
        throw new AssertionError("no card " + text + " in\n" + cards());
    }

    /** Ticks the box of the card row that shows `text` (multi-select, delete). */
    private void check(String text) {
        ListView list = AppDriver.find(top().getWindow().getDecorView(), ListView.class);
        // The list is measured and laid out at 480 × 2000 px so that its own child views exist.
        // The checkbox must be clicked on those children, not on fresh adapter views, and only
        // rows that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new StringBuilder()).toString().startsWith(text + "|")) {
                AppDriver.find(list.getChildAt(i), CheckBox.class).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no card " + text + " in\n" + cards());
    }

    /** Types into the card list's search box. */
    private void search(String text) {
        // The first EditText in the window is taken as the search box, so this fits only screens
        // with a single text field.
        AppDriver.find(top().getWindow().getDecorView(), EditText.class).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row that shows `text` in the table dialog on screen. */
    private Activity tapInDialog(String text) throws Exception {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TableListView list = AppDriver.find(dialog.getWindow().getDecorView(), TableListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Unlike tapCard, a row matches if its text contains the given text anywhere.
            if (texts(row, new StringBuilder()).toString().contains(text)) {
                list.performItemClick(row, i, 0);
                return settle();
            }
        }
        throw new AssertionError("no row " + text + " in dialog");
    }

    /** Decks screen: Edit, the deck, Edit Cards. */
    private void openCards(String deck) throws Exception {
        press("Edit");
        tap(deck);
        tap("Edit Cards");
    }

    /** On the card list: View, Category 1, and + for each name. */
    private void addCategories(String... names) throws Exception {
        press("View");
        tap("Category 1");
        for (String name : names) {
            press("Add");
            type(name);
            press("Save");
        }
        back();
        press("Close");
    }

    /** On a card: picture row, Library, and the gallery answers with a JPEG. */
    private void pickFromGallery(int side) throws Exception {
        tapAt(3, side);
        tapInDialog("Library");
        ShadowActivity.IntentForResult pick = shadowOf(top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The content URI gets a JPEG stream registered for it, and the result intent carries that
        // URI, so the app reads the picture through the content resolver.
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
        File jpg = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(jpg));
        shadowOf(top()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** On a card: sound row, record, (the microphone fills the recorder's file), stop. Stays on the sound screen. */
    private void recordSound(int side) throws Exception {
        // The microphone permission is granted first, so Record starts without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tapAt(4, side);
        ViewGroup recorder = AppDriver.find(top().getWindow().getDecorView(), AudioRecorderView.class);
        recorder.getChildAt(0).performClick();
        // Child 0 starts recording and child 1 stops it. Between the two clicks, the file the
        // recorder records into is given some bytes.
        Files.write(Paths.get(AppSettings.getInstance().getBasePath() + "TempRecording.mp4"), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        recorder.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static File jpeg(File file) throws Exception {
        // Makes the parent folders, writes a 40 × 30 bitmap as a JPEG at quality 90, and returns
        // the same file so calls can be chained.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Card card(String deck, String side1) {
        for (Card card : deck(deck).getVisibleCards()) {
            // Returns the first visible card whose side 1 matches. Calling equals on side1 means a
            // card with a null side 1 is skipped instead of failing.
            if (side1.equals(card.getRenderedFieldAt(0))) return card;
        }
        throw new AssertionError("no card " + side1 + " in " + deck);
    }
}
