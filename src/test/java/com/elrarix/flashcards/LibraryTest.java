/*
 * Drives the app's shared-library screens end to end under Robolectric, then checks the results in
 * the in-memory ServerStore that the app's library calls reach, in the app's preferences and in
 * the local deck list. Every test begins with begin(), which points external files at one temp
 * folder, starts the app, reads ServerStore.current into the static store, signs out and clears
 * the library cache. From there the helpers walk the screens: press taps a list row by its visible
 * text, type fills an input found by its hint, tapOpen presses and returns the screen that opened,
 * and back replays the lifecycle callbacks on the screen underneath. A settle call follows each
 * step that may start background work, so the assertions only read finished state.
 */
package com.elrarix.flashcards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elrarix.flashcards.activity2.QuizResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.deck.Deck;
import app.deck.DeckImporter;
import app.library.LibraryManager;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.TableListView;
import stubs.server.ServerStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared Library, library account, card feedback and quiz-result upload. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Reassigned by every begin() from ServerStore.current, and read by all seeding and lookup
     * helpers, so none of them may run before begin() in a test.
     */
    private static ServerStore store;

    /** Create an account, sign out and in (once with a wrong password), reset the password, update, delete. */
    @Test
    public void libraryAccount() throws Exception {
        Activity decks = begin();
        Activity main = openLibrary(decks);
        // signUp returns to the library main screen through back(main), so the same activity is
        // used afterwards.
        signUp(main, "ann");
        ServerStore.Account ann = store.libUsers.get("ann");
        assertNotNull(ann);
        // The saved token must map, in the store's token table, to the very Account object that
        // signUp created, which shows the app stored the token the server issued.
        assertEquals(ann, store.libTokens.get(pref("LibUserToken")));
        // describe(main) is passed as the failure message so a failed check prints the whole
        // screen.
        assertTrue(describe(main), describe(main).contains("My Account"));

        // Kept after a restart: the token the manager reads when it is made.
        main = openLibrary(AppDriver.start());
        assertTrue(describe(main), describe(main).contains("My Account"));
        // A fresh LibraryManager reads the saved token when it is constructed, so this checks that
        // the token survived the restart through preferences and not only in memory.
        assertEquals(ann, store.libTokens.get(new LibraryManager().userToken));

        signOut(main);
        // Signing out must also drop the stored token, not just change the screen.
        assertNull(pref("LibUserToken"));
        Activity signIn = tapOpen(main, "Sign In");
        type(signIn, "Username", "ann");
        type(signIn, "Password", "wrong");
        press(signIn, "Sign In");
        assertEquals("The username or password is incorrect.", alert());
        // A refused sign-in keeps the screen open and stores no token, so the retry below types
        // into the same screen.
        assertFalse(signIn.isFinishing());
        assertNull(pref("LibUserToken"));
        type(signIn, "Password", "pw-ann");
        press(signIn, "Sign In");
        // A successful sign-in closes its screen by itself.
        assertTrue(signIn.isFinishing());
        assertEquals(ann, store.libTokens.get(pref("LibUserToken")));
        back(main);

        // Forgotten password: a temporary one comes by mail and signs in with a new password.
        signOut(main);
        signIn = tapOpen(main, "Sign In");
        Activity forgot = tapOpen(signIn, "Forgot Password");
        type(forgot, "Email", "ann@example.com");
        press(forgot, "Email Password Reset");
        assertEquals("If the email address was found in our system, an email has been sent with instructions.", alert());
        // The newest outbox entry is the reset mail; as used here, index 0 holds the recipient and
        // index 2 holds the body.
        String[] mail = store.outbox.get(store.outbox.size() - 1);
        assertEquals("ann@example.com", mail[0]);
        // The temporary password is the body text after the prefix "Temporary password: ", which
        // is 20 characters long, trimmed.
        type(forgot, "Temporary Password", mail[2].substring(mail[2].indexOf("Temporary password: ") + 20).trim());
        type(forgot, "New Password", "pw2");
        type(forgot, "Confirm Password", "pw2");
        press(forgot, "Sign In");
        assertTrue(forgot.isFinishing());
        // The store changes its Account objects in place, so the reference fetched at the start
        // sees the new password.
        assertEquals("pw2", ann.password);
        assertEquals(ann, store.libTokens.get(pref("LibUserToken")));
        // The sign-in screen under the reset screen stays open, so it is closed here before
        // returning to the main screen.
        signIn.finish();
        back(main);

        Activity account = tapOpen(main, "My Account");
        type(account, "Current Password", "pw2");
        type(account, "Public Name", "Ann A.");
        type(account, "Email", "ann.a@example.com");
        press(account, "Update");
        // A null alert means the update went through without any message to the user.
        assertNull(alert());
        assertEquals("Ann A.", ann.publicName);
        assertEquals("ann.a@example.com", ann.email);
        // The account screen is opened afresh for each separate update.
        account = tapOpen(main, "My Account");
        type(account, "Current Password", "pw2");
        type(account, "New Password", "pw3");
        type(account, "Confirm Password", "pw3");
        press(account, "Update Password");
        assertEquals("pw3", ann.password);
        // Changing the password keeps the current token valid.
        assertEquals(ann, store.libTokens.get(pref("LibUserToken")));

        account = tapOpen(main, "My Account");
        Activity delete = tapOpen(account, "Delete Account");
        press(delete, "Delete Account");
        assertNull(alert());
        // Deleting removes the account from the store and also clears the saved token.
        assertNull(store.libUsers.get("ann"));
        assertNull(pref("LibUserToken"));
    }

    /** Share a deck into a new group, change it and send it again, edit it, codes for the group, remove it. */
    @Test
    public void shareDeckIntoGroup() throws Exception {
        Activity decks = begin();
        signUp(openLibrary(decks), "bea");
        // Each line of the text is one card, with front and back separated by a tab.
        importDeck("Verbs", "ir\tto go\nser\tto be\n");
        // After a restart, as the export screens are built again then.
        decks = AppDriver.start();
        // local is the app's own Deck object; the later checks read the library link fields the
        // upload writes into it.
        Deck local = Deck.findByName(AppSettings.getInstance().getItems(), "Verbs");
        Activity share = openShare(decks, "Verbs");
        Activity select = tapOpen(share, "Groups");
        // Action code 2 on the group-selection screen must open another screen, since
        // opened(select) asserts that something opened.
        AppDriver.action(select, 2);
        Activity addGroup = opened(select);
        edit(addGroup, "Group Name", "Class B");
        edit(addGroup, "Password", "secret");
        edit(addGroup, "Default Folder", "School");
        press(addGroup, "Create Group");
        assertTrue(addGroup.isFinishing());
        back(select);
        // Pressing the new group's row selects it as the share target.
        press(select, "Class B");
        back(share);
        Activity advanced = tapOpen(share, "Advanced");
        type(advanced, "Feedback Email", "bea@example.com");
        back(share);
        press(share, "Send to Library");
        // alertTitle leaves the dialog open, so AppDriver.answer can press its OK button.
        assertEquals("Upload?: Create a new shared library deck?", alertTitle());
        AppDriver.answer("OK");
        // The upload runs in the background; without settle the store would still be empty here.
        settle();
        assertNull(alert());
        ServerStore.LibGroup group = groupNamed("Class B");
        assertEquals("secret", group.password);
        assertEquals("School", group.fields.get("defaultFolder"));
        ServerStore.LibDeck shared = deckNamed("Verbs");
        assertEquals(1, shared.version);
        // The new deck is filed under exactly the group created above.
        assertEquals(group.id, (int) shared.groupIds.get(0));
        assertTrue(String.valueOf(shared.fields.get("text")).contains("ser\tto be"));
        assertEquals("bea@example.com", shared.fields.get("feedbackEmail"));
        // The local deck records its library link: label2 is "L:" plus the shared id, rank is the
        // shared id, and depthLimit holds the uploaded version.
        assertEquals("L:" + shared.id, local.getLabel2());
        assertEquals(shared.id, local.getRank());
        assertEquals(1, local.getDepthLimit());

        // Changed and sent again: the shared deck is replaced by a new version.
        importInto(local, "estar\tto be (state)\n");
        press(share, "Send to Library");
        assertEquals("Replace?: Your existing shared deck will be replaced/updated.  Ok?", alertTitle());
        AppDriver.answer("OK");
        settle();
        // count skips deleted library decks, so 1 means the old entry was replaced and no second
        // deck was added.
        assertEquals(1, count(store.libDecks.values(), "Verbs"));
        assertEquals(2, shared.version);
        assertTrue(String.valueOf(shared.fields.get("text")).contains("estar"));
        // The local deck's depthLimit follows the server version, from 1 to 2.
        assertEquals(2, local.getDepthLimit());

        // Edited on the server without new cards: public now.
        Activity mine = tapOpen(share, "My Shared Decks");
        Activity editDeck = tapOpen(mine, "Verbs");
        press(editDeck, "In Public Search");
        press(editDeck, "Save Changes");
        assertTrue(editDeck.isFinishing());
        assertEquals(Boolean.TRUE, shared.fields.get("isPublic"));
        // Editing settings alone leaves the version unchanged, unlike sending new cards.
        assertEquals(2, shared.version);

        // The group: description, members, join codes (create, change, delete, e-mail as .xlsx).
        Activity groups = tapOpen(share, "My Groups");
        Activity editGroup = tapOpen(groups, "Class B");
        edit(editGroup, "Description", "Spanish verbs");
        press(editGroup, "Save Changes");
        assertEquals("Spanish verbs", group.fields.get("description"));
        // Saving the description leaves the group password unchanged.
        assertEquals("secret", group.password);
        editGroup = tapOpen(groups, "Class B");
        Activity members = tapOpen(editGroup, "Group Members");
        assertNotNull(members);
        Activity codes = tapOpen(editGroup, "Join Codes");
        Activity create = tapOpen(codes, "Create New Codes");
        edit(create, "# of Codes to Create", "2");
        edit(create, "# of Uses per Code", "1");
        press(create, "Create Codes");
        back(codes);
        // codesOf filters the store's codes by group id, so two means both new codes belong to
        // this group.
        assertEquals(2, codesOf(group).size());
        assertEquals(1, codesOf(group).get(0).useLimit);
        Activity view = tapOpen(codes, "View Codes");
        ServerStore.LibCode first = codesOf(group).get(0);
        // Code rows show the code in groups of three, so "123456789" appears as "123 456 789".
        Activity code = tapOpen(view, formatted(first.code));
        edit(code, "Notes", "for Tom");
        press(code, "Save Changes");
        assertEquals("for Tom", first.notes);
        code = tapOpen(view, formatted(first.code));
        press(code, "Delete Code");
        // Deleting a code needs confirmation before the server call runs.
        AppDriver.answer("OK");
        settle();
        assertEquals(1, codesOf(group).size());
        press(codes, "Email Codes");
        // E-mailing the codes starts a chooser intent, which Robolectric records rather than
        // shows.
        assertEquals("android.intent.action.CHOOSER", shadowOf(codes).getNextStartedActivity().getAction());
        // Exactly one spreadsheet file named after the group must exist in the app's base folder.
        assertEquals(1, new File(AppSettings.getInstance().getBasePath()).listFiles((d, n) -> n.startsWith("Join Codes - Class B") && n.endsWith(".xlsx")).length);

        // Removed from the library.
        mine = tapOpen(share, "My Shared Decks");
        editDeck = tapOpen(mine, "Verbs");
        press(editDeck, "Remove from Library");
        AppDriver.answer("OK");
        settle();
        // Removal marks the library deck deleted instead of dropping it from the store's map, so
        // the old reference can still be checked.
        assertTrue(shared.deleted);
    }

    /** Featured, search, a deck's cards, download into a folder, updates, joined groups and their decks. */
    @Test
    public void browseAndDownload() throws Exception {
        Activity decks = begin();
        // The library is seeded directly in the store, as if another user had uploaded it.
        ServerStore.Account carl = account("carl");
        ServerStore.LibDeck animals = libDeck(carl, "Animals", "gato\tcat\nperro\tdog\n", true);
        animals.featured = true;
        ServerStore.LibGroup club = libGroup(carl, "Chess Club", "knight", "Club Decks");
        ServerStore.LibDeck openings = libDeck(carl, "Openings", "e4\tKing pawn\nd4\tQueen pawn\n", false);
        openings.groupIds.add(club.id);
        // A join code added by hand; no use limit is set here, so its default applies.
        ServerStore.LibCode code = new ServerStore.LibCode();
        code.id = store.nextId();
        code.groupId = club.id;
        code.code = "123456789";
        store.libCodes.put(code.id, code);

        Activity main = openLibrary(decks);
        Activity featured = tapOpen(main, "Featured");
        Activity detail = tapOpen(featured, "Animals");
        // Card rows read "front | back", as rowText joins a row's texts.
        assertTrue(describe(detail), describe(detail).contains("perro | dog"));
        assertTrue(describe(detail).contains("Author | carl"));
        press(detail, "Download");
        assertEquals("Download Finished: Would you like to return to the main screen?", alertTitle());
        // Answering No stays in the library instead of going back to the deck list.
        AppDriver.answer("No");
        Deck local = Deck.findByName(AppSettings.getInstance().getItems(), "Animals");
        assertEquals("L:" + animals.id, local.getLabel2());
        assertEquals(animals.id, local.getRank());
        assertEquals(2, local.getVisibleCards().size());
        // The deck note comes from the "notes" line of the library deck's headerText, which
        // libDeck sets to "by " plus the owner's username.
        assertEquals("by carl", local.getDeckNote());

        Activity search = tapOpen(main, "Search");
        search(search, "perro");
        assertTrue(describe(search), describe(search).contains("Animals"));
        search(search, "pawn");
        // Openings was seeded as not public, so a search for its card text must not list it.
        assertFalse(describe(search), describe(search).contains("Openings"));

        // A group joined with a code: its deck goes into the group's folder.
        Activity join = tapOpen(main, "Join Group");
        // The code is typed with spaces, yet it matches the stored nine-digit code.
        type(join, "Join Code", "123 456 789");
        press(join, "Join");
        assertTrue(join.isFinishing());
        back(main);
        Activity clubDecks = tapOpen(main, "Chess Club");
        detail = tapOpen(clubDecks, "Openings");
        press(detail, "Download");
        // This prompt has no title, so alertTitle yields an empty title before the colon.
        assertEquals(": Add to folder:", alertTitle());
        AppDriver.answer("OK");
        settle();
        // A second prompt follows the download and is answered No, as with the first download
        // above.
        AppDriver.answer("No");
        Deck folder = Deck.findByName(AppSettings.getInstance().getItems(), "Club Decks");
        // The folder takes its name from the group's default folder field seeded by libGroup.
        assertEquals(4, folder.getType());
        Deck downloaded = Deck.findByName(folder.getChildDecks(), "Openings");
        // The downloaded deck stores the group id in limit2, and a preference keyed by that group
        // id holds the deck's id.
        assertEquals(club.id, downloaded.getLimit2());
        assertEquals(downloaded.getDeckId(), AppHelper.getInstance().getPrefInt("DeckIdFromLibWithGroupId_" + club.id));

        // The author changes a deck: after a restart the update is listed and downloaded into the same deck.
        animals.fields.put("text", "gato\tcat\nperro\tdog\npez\tfish");
        // Raising the version is what makes the deck show up under Updates after the restart.
        animals.version = 2;
        decks = AppDriver.start();
        main = openLibrary(decks);
        Activity updates = tapOpen(main, "Updates");
        detail = tapOpen(updates, "Animals");
        press(detail, "Download");
        assertTrue(alertTitle().startsWith("Re-download Library Deck?"));
        AppDriver.answer("OK");
        settle();
        assertNull(alert());
        assertTrue(detail.isFinishing());
        back(decks);
        local = Deck.findByName(AppSettings.getInstance().getItems(), "Animals");
        assertEquals(3, local.getVisibleCards().size());
        assertEquals(2, local.getDepthLimit());
        // One Animals deck in the top-level list means the update overwrote the earlier download
        // instead of adding a copy.
        assertEquals(1, count(AppSettings.getInstance().getItems(), "Animals"));

        // With an account: join by name and password, see the group's decks and members, leave.
        signUp(main, "dan");
        join = tapOpen(main, "Join Group");
        type(join, "Group", "Chess Club");
        type(join, "Password", "knight");
        press(join, "Join");
        assertTrue(join.isFinishing());
        // Joining by name and password adds the signed-in user's id to the group's member list.
        assertTrue(club.members.contains(store.libUsers.get("dan").id));
        back(main);
        clubDecks = tapOpen(main, "Chess Club");
        assertTrue(describe(clubDecks), describe(clubDecks).contains("Openings"));
        press(clubDecks, "Leave Group");
        // Leaving needs a confirmation before the server call runs.
        AppDriver.answer("OK");
        settle();
        assertFalse(club.members.contains(store.libUsers.get("dan").id));
    }

    /** "Send Feedback" on a card of a library deck: the author gets the comment, the e-mail is kept. */
    @Test
    public void cardFeedback() throws Exception {
        Activity decks = begin();
        ServerStore.LibDeck colors = libDeck(account("erin"), "Colors", "rojo\tred\nazul\tblue\n", true);
        // The feedback mail for this deck's cards goes to this address.
        colors.fields.put("feedbackEmail", "erin@example.com");
        Activity main = openLibrary(decks);
        Activity search = tapOpen(main, "Search");
        search(search, "rojo");
        Activity detail = tapOpen(search, "Colors");
        press(detail, "Download");
        // Answering Yes goes back to the deck list, so back(decks) replays its lifecycle.
        AppDriver.answer("Yes");
        settle();
        back(decks);

        button(decks, "Edit");
        // Any alert the Edit button raises is dismissed; its text is ignored.
        alert();
        Activity deckEdit = tapOpen(decks, "Colors");
        Activity list = tapOpen(deckEdit, "Edit Cards");
        Activity card = tapOpen(list, "rojo");
        Activity feedback = tapOpen(card, "Send Feedback");
        press(feedback, "Send");
        // An empty comment is refused before anything is sent, and the screen stays open.
        assertEquals("Please enter a comment.", alert());
        edit(feedback, "Comment", "azul is blue");
        edit(feedback, "Email", "me@example.com");
        press(feedback, "Send");
        assertNull(alert());
        assertTrue(feedback.isFinishing());
        // The newest feedback record holds what the app sent, under the keys checked below.
        Map sent = store.feedback.get(store.feedback.size() - 1);
        assertEquals("erin@example.com", sent.get("AuthorEmail"));
        assertEquals("azul is blue", sent.get("Comment"));
        assertEquals("me@example.com", sent.get("UserEmail"));
        assertEquals("Colors", sent.get("DeckName"));
        assertEquals("erin@example.com", store.outbox.get(store.outbox.size() - 1)[0]);
        // The user's e-mail is kept in preferences, so the feedback screen fills it in the next
        // time it opens.
        assertEquals("me@example.com", pref("FeedbackUserEmail"));
        feedback = tapOpen(card, "Send Feedback");
        assertTrue(describe(feedback), describe(feedback).contains("me@example.com"));
    }

    /** A quiz on a library deck of a group that takes results: "Submit Results" sends them. */
    @Test
    public void quizResultUpload() throws Exception {
        Activity decks = begin();
        ServerStore.Account fay = account("fay");
        ServerStore.LibGroup group = libGroup(fay, "Quiz Group", "pw", null);
        ServerStore.LibDeck numbers = libDeck(fay, "Numbers", "uno\tone\ndos\ttwo\n", false);
        // allowQuizUpload on the library deck is what offers the results for upload.
        numbers.fields.put("allowQuizUpload", true);
        numbers.groupIds.add(group.id);
        ServerStore.LibCode code = new ServerStore.LibCode();
        code.id = store.nextId();
        code.groupId = group.id;
        code.code = "555444333";
        store.libCodes.put(code.id, code);

        Activity main = openLibrary(decks);
        Activity join = tapOpen(main, "Join Group");
        type(join, "Join Code", "555444333");
        press(join, "Join");
        back(main);
        Activity detail = tapOpen(tapOpen(main, "Quiz Group"), "Numbers");
        press(detail, "Download");
        AppDriver.answer("Yes");
        settle();
        back(decks);
        Deck deck = Deck.findByName(AppSettings.getInstance().getItems(), "Numbers");
        // The deck is set to multiple choice before the result screen is built from it.
        deck.getOptions().setMultipleChoice(true);

        // The end of a quiz as StudyActivity.endRun opens it: 1 of 2 correct in 30 seconds.
        AppHelper.getInstance().setExtraArgs(deck, 1, 2, 0, 30);
        // The result screen is built straight from Robolectric's activity controller, reading the
        // arguments set just above.
        Activity result = Robolectric.buildActivity(QuizResultActivity.class).setup().get();
        settle();
        // The count before the press lets the check read only the entry this upload added.
        int before = store.quizResults.size();
        press(result, "Submit Results");
        assertEquals("Done.", alert());
        assertEquals(before + 1, store.quizResults.size());
        Map sent = store.quizResults.get(before);
        assertEquals(numbers.id, ((Number) sent.get("deckId")).intValue());
        assertEquals(group.id, ((Number) sent.get("groupId")).intValue());
        assertEquals(2, ((Number) sent.get("questionCount")).intValue());
        // The counts come from the arguments passed to setExtraArgs: 2 questions, 1 correct.
        assertEquals(1, ((Number) sent.get("correctCount")).intValue());
    }

    /** The checks and server refusals the screens pass on, each leaving the screen open. */
    @Test
    public void refusals() throws Exception {
        Activity decks = begin();
        ServerStore.Account gus = account("gus");
        ServerStore.LibGroup group = libGroup(gus, "Closed Club", "right", null);
        // The code's use count already equals its limit of 1, so joining with it must be refused.
        ServerStore.LibCode used = new ServerStore.LibCode();
        used.id = store.nextId();
        used.groupId = group.id;
        used.code = "987654321";
        used.useLimit = 1;
        used.useCount = 1;
        store.libCodes.put(used.id, used);

        Activity main = openLibrary(decks);
        Activity create = tapOpen(main, "Create Account");
        type(create, "Username", "hal");
        type(create, "Password", "a");
        type(create, "Confirm Password", "b");
        press(create, "Create Account");
        // The mismatch is caught on the device before any request is made.
        assertEquals("Passwords do not match.", alert());
        // The password stays "a" and only the confirmation changes to match it, so this press gets
        // past the match check and reaches the server's username check.
        type(create, "Username", "gus");
        type(create, "Confirm Password", "a");
        press(create, "Create Account");
        assertEquals("This username is already taken.", alert());
        assertFalse(create.isFinishing());
        // Refusals leave the screen open, so it is closed by hand before the next screen opens.
        create.finish();

        Activity join = tapOpen(main, "Join Group");
        press(join, "Join");
        assertEquals("Please enter a join code.", alert());
        type(join, "Join Code", "987654321");
        press(join, "Join");
        assertEquals("This code has already been used the maximum number of times.", alert());
        assertFalse(join.isFinishing());
        join.finish();

        signUp(main, "hal");
        join = tapOpen(main, "Join Group");
        type(join, "Group", "Closed Club");
        type(join, "Password", "wrong");
        press(join, "Join");
        assertEquals("The group name or password is incorrect.", alert());
        // A wrong group password adds no member.
        assertFalse(group.members.contains(store.libUsers.get("hal").id));
        join.finish();

        importDeck("Empty Share", "a\tb\n");
        back(decks);
        Activity share = openShare(decks, "Empty Share");
        Activity select = tapOpen(share, "Groups");
        AppDriver.action(select, 2);
        Activity addGroup = opened(select);
        press(addGroup, "Create Group");
        assertEquals("Please enter a group name.", alert());
        edit(addGroup, "Group Name", "closed club");
        press(addGroup, "Create Group");
        // The existing group is named "Closed Club", so the duplicate check matches names that
        // differ only in case.
        assertEquals("A group with this name already exists.", alert());
        // This group gets no password, which the join-code screen then refuses to make codes for.
        edit(addGroup, "Group Name", "No Password");
        press(addGroup, "Create Group");
        back(select);
        Activity groups = tapOpen(share, "My Groups");
        Activity codes = tapOpen(tapOpen(groups, "No Password"), "Join Codes");
        Activity createCodes = tapOpen(codes, "Create New Codes");
        // The refusal appears as text on the screen, not as an alert.
        assertTrue(describe(createCodes), describe(createCodes).contains("You must add a password to this group before creating codes."));
    }

    // -- the way in

    private static java.nio.file.Path files;

    /** Starts the app on the stand-in server, signed out of the library. */
    static Activity begin() throws Exception {
        // One files folder for all the tests: the app's database statements, once prepared, stay with its first file.
        if (files == null) files = java.nio.file.Files.createTempDirectory("library-test");
        // Sets Robolectric's private static external files folder by reflection before the app
        // starts, so the app and the file checks use the same folder.
        Field dir = org.robolectric.shadows.ShadowEnvironment.class.getDeclaredField("EXTERNAL_FILES_DIR");
        dir.setAccessible(true);
        dir.set(null, files);
        Activity decks = AppDriver.start();
        // Read only after AppDriver.start, since ServerStore.current is taken from the app that
        // was just started.
        store = ServerStore.current;
        // Signing out and clearing the cache keeps a test from seeing a sign-in or cached lists
        // left by an earlier test; settle waits for any work these start.
        LibraryManager.getInstance().logout();
        LibraryManager.getInstance().clearCache();
        settle();
        return decks;
    }

    /**
     * Action code 2 on the deck list opens an add screen, whose "Shared Library" row leads to the
     * library main screen that is returned.
     */
    static Activity openLibrary(Activity decks) throws Exception {
        AppDriver.action(decks, 2);
        Activity add = AppDriver.next(decks);
        press(add, "Shared Library");
        return opened(add);
    }

    /** The Share Deck screen of a deck: Edit, the deck, Export / Share, Shared Library. */
    static Activity openShare(Activity decks, String deck) throws Exception {
        // The top-bar Edit button switches the deck list so that tapping a deck opens its edit
        // screen; the alert it may raise is dismissed.
        button(decks, "Edit");
        alert();
        Activity edit = tapOpen(decks, deck);
        Activity export = tapOpen(edit, "Export / Share");
        return tapOpen(export, "Shared Library");
    }

    /**
     * The password "pw-" plus the name matches what account() gives seeded users; no alert means
     * the account was created.
     */
    static void signUp(Activity main, String user) throws Exception {
        Activity create = tapOpen(main, "Create Account");
        type(create, "Username", user);
        type(create, "Password", "pw-" + user);
        type(create, "Confirm Password", "pw-" + user);
        type(create, "Email", user + "@example.com");
        press(create, "Create Account");
        assertNull(alert());
        back(main);
    }

    /**
     * Signs out from the account screen and refreshes the main screen so it shows signed-out rows
     * again.
     */
    static void signOut(Activity main) throws Exception {
        Activity account = tapOpen(main, "My Account");
        press(account, "Sign Out");
        back(main);
    }

    /** A deck with cards, as the app's import makes it from a text file. */
    static Deck importDeck(String name, String text) throws Exception {
        // Returns the "NewDeck" entry the importer puts into the parameter map.
        HashMap p = importFile(name, text);
        return (Deck) p.get("NewDeck");
    }

    /** More cards for a deck, through the import's Append. */
    static void importInto(Deck deck, String text) throws Exception {
        // These map keys send the cards into the existing deck as an append; the file gets a
        // different name from the deck's first import file.
        HashMap p = new HashMap();
        p.put("ExistingDeck", deck);
        p.put("Append", true);
        p.put("KeepExistingFiles", true);
        importFile(deck.getDisplayName() + " more", text, p);
    }

    private static HashMap importFile(String name, String text) throws Exception {
        return importFile(name, text, new HashMap());
    }

    private static HashMap importFile(String name, String text, HashMap p) throws Exception {
        // Writes the text as UTF-8 into the app's base folder as name.txt, which the importer
        // reads through the SourceID path.
        File file = new File(AppSettings.getInstance().getBasePath(), name + ".txt");
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        p.put("SourceType", "File");
        p.put("SourceID", file.getPath());
        // importDeck returns an error text or null, and fills p with its results, which is why p
        // is returned.
        String error = new DeckImporter().importDeck(p);
        // settle comes before the error check so work the import starts has finished before
        // callers read its results.
        settle();
        assertNull(error);
        return p;
    }

    // -- the stand-in's library, filled as another user would have filled it

    static ServerStore.Account account(String name) {
        // Users are filed under ServerStore.key(name), and lookups elsewhere use the plain name;
        // signUp uses the same password convention.
        ServerStore.Account account = new ServerStore.Account();
        account.id = store.nextId();
        account.username = name;
        account.publicName = name;
        account.password = "pw-" + name;
        account.email = name + "@example.com";
        store.libUsers.put(ServerStore.key(name), account);
        return account;
    }

    /**
     * cardCount is the number of lines: "gato\tcat\nperro\tdog\n" splits into 2, because
     * String.split drops the trailing empty part.
     */
    static ServerStore.LibDeck libDeck(ServerStore.Account owner, String name, String text, boolean isPublic) {
        ServerStore.LibDeck deck = new ServerStore.LibDeck();
        deck.id = store.nextId();
        deck.ownerId = owner.id;
        deck.version = 1;
        deck.updatedSec = System.currentTimeMillis() / 1000;
        deck.fields.put("name", name);
        deck.fields.put("description", name + " deck");
        deck.fields.put("isPublic", isPublic);
        deck.fields.put("cardCount", text.split("\n").length);
        // headerText holds a name line and a notes line, each a tab-separated row starting with
        // "*".
        deck.fields.put("headerText", "*\tname\t" + name + "\n*\tnotes\tby " + owner.username);
        deck.fields.put("text", text);
        deck.fields.put("sampleText", text);
        store.libDecks.put(deck.id, deck);
        return deck;
    }

    /**
     * The default folder field is set only when one is given; a null folder leaves it out.
     */
    static ServerStore.LibGroup libGroup(ServerStore.Account owner, String name, String password, String folder) {
        ServerStore.LibGroup group = new ServerStore.LibGroup();
        group.id = store.nextId();
        group.ownerId = owner.id;
        group.password = password;
        group.fields.put("name", name);
        if (folder != null) group.fields.put("defaultFolder", folder);
        store.libGroups.put(group.id, group);
        return group;
    }

    static ServerStore.LibGroup groupNamed(String name) {
        // Returns the first group in the map's iteration order whose name matches, and fails the
        // test when none does.
        for (ServerStore.LibGroup g : store.libGroups.values()) if (name.equals(g.fields.get("name"))) return g;
        throw new AssertionError("no group " + name);
    }

    static ServerStore.LibDeck deckNamed(String name) {
        // Deleted decks are searched too, unlike count.
        for (ServerStore.LibDeck d : store.libDecks.values()) if (name.equals(d.fields.get("name"))) return d;
        throw new AssertionError("no library deck " + name);
    }

    /**
     * Codes come in the store map's iteration order, which the tests rely on when they take the
     * first one.
     */
    static java.util.List<ServerStore.LibCode> codesOf(ServerStore.LibGroup group) {
        java.util.List<ServerStore.LibCode> codes = new java.util.ArrayList<>();
        for (ServerStore.LibCode c : store.libCodes.values()) if (c.groupId == group.id) codes.add(c);
        return codes;
    }

    /**
     * Mixed lists are allowed: library decks count only when not deleted, and local decks by
     * display name.
     */
    static int count(Iterable<?> items, String name) {
        int n = 0;
        for (Object o : items) {
            if (o instanceof ServerStore.LibDeck && !((ServerStore.LibDeck) o).deleted && name.equals(((ServerStore.LibDeck) o).fields.get("name"))) n++;
            if (o instanceof Deck && name.equals(((Deck) o).getDisplayName())) n++;
        }
        return n;
    }

    static String formatted(String code) {
        // Splits the code into groups of three, as the code rows show it; "123456789" becomes "123
        // 456 789".
        return code.substring(0, 3) + " " + code.substring(3, 6) + " " + code.substring(6);
    }

    static String pref(String key) {
        return AppHelper.getInstance().getPrefString(key);
    }

    // -- screens, rows and dialogs

    static String describe(Activity a) {
        return AppDriver.describe(a);
    }

    /** The screen `a` opened, once its loading has finished. */
    static Activity opened(Activity a) throws Exception {
        // Settling before looking lets the pressed row's work start the next screen, and settling
        // after lets that screen finish loading.
        settle();
        Activity next = AppDriver.next(a);
        assertNotNull("nothing opened from\n" + describe(a), next);
        settle();
        return next;
    }

    static Activity tapOpen(Activity a, String row) throws Exception {
        press(a, row);
        return opened(a);
    }

    /** Opens the row's editor screen, types the text and saves; back on `a` after. */
    static void edit(Activity a, String row, String text) throws Exception {
        // When the editor has no text field among its table rows, the row name is used as the hint
        // for type; otherwise the text is set and editor action code 7 is run to save it.
        Activity editor = tapOpen(a, row);
        EditText field = editorField(editor);
        if (field == null) {
            type(editor, row, text);
        } else {
            field.setText(text);
            AppDriver.action(editor, 7);
        }
        settle();
        back(a);
    }

    private static EditText editorField(Activity a) {
        // Returns the first EditText found in the table's rows, built through the adapter in row
        // order.
        TableListView list = AppDriver.find(a.getWindow().getDecorView(), TableListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            EditText edit = AppDriver.find(adapter.getView(i, null, list), EditText.class);
            if (edit != null) return edit;
        }
        return null;
    }

    /** Taps the row whose first text is exactly `text`. */
    static void press(Activity a, String text) throws Exception {
        // A row matches when its text equals the label or begins with the label plus " | ", so
        // "perro" matches a row "perro | dog"; only the first match is clicked.
        android.widget.ListView list = AppDriver.find(a.getWindow().getDecorView(), android.widget.ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String shown = rowText(row);
            if (shown.equals(text) || shown.startsWith(text + " | ")) {
                list.performItemClick(row, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in:\n" + describe(a));
    }

    /**
     * "Sign In" collects as "Sign In | ", trims to "Sign In |", and loses the trailing " |" to
     * give "Sign In".
     */
    private static String rowText(View view) {
        StringBuilder b = new StringBuilder();
        texts(view, b);
        String t = b.toString().trim();
        return t.endsWith(" |") ? t.substring(0, t.length() - 2) : t;
    }

    /**
     * Walks the view tree depth first; EditText fields are skipped so typed values never change a
     * row's label, and hidden or empty texts are left out.
     */
    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && !(view instanceof EditText) && view.getVisibility() == View.VISIBLE) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) row.append(t).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), row);
        }
    }

    /** Types text into the input row whose hint is `key`, and leaves it, as a user does. */
    static void type(Activity a, String key, String text) throws Exception {
        // Only the hint has to match, and exactly; the focus-loss call passes the typed text on
        // the way a user leaving the field does, which setText alone does not.
        TableListView list = AppDriver.find(a.getWindow().getDecorView(), TableListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            EditText edit = AppDriver.find(adapter.getView(i, null, list), EditText.class);
            if (edit != null && edit.getHint() != null && edit.getHint().toString().equals(key)) {
                edit.setText(text);
                edit.getOnFocusChangeListener().onFocusChange(edit, false);
                settle();
                return;
            }
        }
        throw new AssertionError("no input " + key + " in:\n" + describe(a));
    }

    /** Types a query into the library's search bar and runs it. */
    static void search(Activity a, String text) throws Exception {
        // Uses the first EditText in the window, which on the search screen is the search bar; the
        // Done action starts the search.
        EditText field = AppDriver.find(a.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** Clicks the on-screen button that reads `label` (top-bar Edit, ...). */
    static void button(Activity a, String label) throws Exception {
        // Fails the test when no button reads the label exactly.
        android.widget.Button b = findButton(a.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, b);
        b.performClick();
        settle();
    }

    /**
     * Depth-first search that returns the first Button whose text equals the label.
     */
    private static android.widget.Button findButton(View v, String label) {
        if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(label)) return (android.widget.Button) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.Button b = findButton(((android.view.ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The message of the alert on screen (null if none), which is then closed. */
    static String alert() {
        // Only a showing AlertDialog counts, and it is dismissed, so a second call returns null
        // until a new alert appears.
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        String text = String.valueOf(shadowOf((AlertDialog) d).getMessage());
        d.dismiss();
        return text;
    }

    /** "title: message" of the alert on screen, left open. */
    static String alertTitle() {
        // The dialog stays open for AppDriver.answer; a missing title gives an empty string, so a
        // titleless prompt reads ": message".
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        CharSequence title = shadowOf((AlertDialog) d).getTitle();
        return (title == null ? "" : title) + ": " + shadowOf((AlertDialog) d).getMessage();
    }

    /** Comes back to `a` after the screen above it closed. */
    static void back(Activity a) throws Exception {
        // Each callback is looked up from the activity's class upward until some class declares
        // it, then run by reflection in the order restart, start, resume.
        for (String step : new String[] {"onRestart", "onStart", "onResume"}) {
            Method method = null;
            for (Class<?> c = a.getClass(); method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(step);
                } catch (NoSuchMethodException e) {
                    method = null;
                }
            }
            method.setAccessible(true);
            method.invoke(a);
        }
        settle();
    }

    /** Waits until no app work runs off the main thread and no loading dialog shows. */
    static void settle() throws Exception {
        // progressDialog is read by reflection; a non-null value means a loading dialog is still
        // up.
        Field dialog = AppHelper.class.getDeclaredField("progressDialog");
        dialog.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Three quiet checks in a row, 20 ms apart, count as settled; any busy check resets the
        // count, and after 20 seconds it stops waiting anyway.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            quiet = busy() || dialog.get(AppHelper.getInstance()) != null ? 0 : quiet + 1;
        }
        // A last idle runs main-thread tasks posted during the final quiet check.
        ShadowLooper.idleMainLooper();
    }

    private static boolean busy() {
        // The current thread is skipped because it runs this test, whose own frames are in
        // com.elrarix classes and would always count as busy.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) {
                // Any frame from an app or com.elrarix class marks the thread busy, wherever that
                // frame sits in the stack.
                if (f.getClassName().startsWith("app.") || f.getClassName().startsWith("com.elrarix.")) return true;
            }
        }
        return false;
    }
}
