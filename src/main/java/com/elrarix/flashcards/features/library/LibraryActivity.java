/*
 * Runs every shared-library screen of the flashcard app in one activity class: onCreate reads a
 * screen name and up to six positional launch arguments into fields, and onScreenEvent answers the
 * table view's events for that screen (load view, nav bar button, build table, row pressed). To
 * move to another screen, a new instance is opened through helper.openActivityWithArgs with a new
 * screen name and the objects it should show or edit, in the same argument order that onCreate
 * reads back. Server work goes through the static LibraryManager, whose callbacks dismiss the
 * loading dialog, show any error and then call refresh() or reload(). Many table builds take two
 * passes: the first starts a load and adds no rows, and the rows are added after the callback's
 * refresh(). Join codes can also be exported to a spreadsheet and shared by email.
 */
package com.elrarix.flashcards.features.library;

import android.os.Bundle;

import base.BaseActivity;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.activity2.Lib2DeckActivity;
import com.elrarix.flashcards.activity2.Lib2DecksActivity;
import app.deck.Deck;
import app.deck.XlsxWriter;
import app.library.Group;
import app.library.LibraryManager;
import app.library.PromoCode;
import app.settings.AppHelper;
import app.settings.AppSettings;
import table.FormContext;
import table.TableDef;
import table.TableRow;
import table.TableSection;
import app.tableview.TableListView.TableEvent;
import app.util.DateFormatter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Hosts every shared-library screen in one activity. Each instance shows the screen named by
 * screenName, and onScreenEvent branches on that name and then on the table event. Screens pass
 * state to each other through the helper's positional extra arguments, which onCreate reads
 * back.
 */
public class LibraryActivity extends BaseActivity {
    /**
     * Static, so every instance reads the same login token, user, groups, decks, pending updates
     * and members, and a value one screen sets, such as currentGroup, is seen by the next screen.
     */
    private static final LibraryManager manager = LibraryManager.getInstance();
	/**
	 * originalDeckKey holds the deck's group-id string, taken before a group screen is opened, so
	 * a later table build can tell whether the groups changed meanwhile. The three join fields
	 * keep typed input until Join is pressed. quizGroup comes from launch argument 6.
	 */
	String originalDeckKey, joinCodeText, joinPassword, joinGroupName, quizGroup;
	/**
	 * Set to 2 by a row press on a logged-out Main or Main Export screen, and read and reset to 0
	 * by the next logged-in table build.
	 */
	int navState;
	/**
	 * True only between the read of navState and the start of the library load; a 2 in navState
	 * lets that load run even when online is false.
	 */
	boolean needsLogin;
	/**
	 * The deck from launch argument 1. Main Export reads its rank, name and description, and Quiz
	 * [Start] reads its display name.
	 */
	Deck deck;
	/**
	 * sharedDeck is the manager's library deck, or null if none matches yet. editedDeck is the
	 * working copy that name, description, groups and advanced screens change until it is sent or
	 * saved.
	 */
	app.library.Deck sharedDeck, editedDeck;
	/**
	 * group is the group passed to this screen. editedGroup is the copy that the Add or Edit Group
	 * form fills in, and it is handed to the text-editor screens as their group.
	 */
	Group group, editedGroup;
	/**
	 * joinCode is the code passed in argument 5, and editedCode is the copy that the Create Codes
	 * and Edit Code forms change.
	 */
	PromoCode joinCode, editedCode;

	// **********************************************************************************************
	private void exportJoinCodes(Group group) {
		// One tab-separated header line, then one line for each PromoCode in group.decks; the
		// workbook writer gets them all as a single string.
		ArrayList<String> lines = new ArrayList<>();
		lines.add(String.format(Locale.US, "#\tCreated\tCode\tUsed\tMax\tNotes"));
		// The # column is status + 1, so a code with status 0 is listed as 1. A null note is
		// written as an empty cell, because String.format would otherwise print the word null.
		for (PromoCode code : group.decks)
			lines.add(String.format(Locale.US, "%d\t%s\t%s\t%d\t%d\t%s", code.status + 1, code.createDateStr, code.formattedCode(),
				code.useCount, code.useLimit, code.notes == null ? "" : code.notes));

		// Lines are joined with CRLF, with no line break after the last code.
		String tabText = app.text.join(lines, "\r\n");
		// The date has no time part. The next line replaces its slashes with dashes so the date
		// cannot put path separators into the file name.
		String date = app.dates.formatDate(null, DateFormatter.DateStyle.UtilDateStyleNoTime);
		// The file name is the translated title, the group name after sanitizeFileName, and the
		// dashed date.
		String fileName = String.format("%s - %s %s.xlsx", helper.translate("Join Codes"), app.text.sanitizeFileName(group.name), date.replace("/", "-"));
		String filePath = AppSettings.getInstance().getBasePath() + fileName;

		XlsxWriter xlsxWriter = new XlsxWriter();
		// createWorkbook returns null on success or an error message. That choice decides between
		// the error alert and the email; the email branch runs only after the file has been
		// written.
		String errorMessage = xlsxWriter.createWorkbook(tabText, filePath);
		if (errorMessage != null)
			helper.showAlert(null, String.format(Locale.US, "Error creating report: %s", errorMessage), 1, null);
		else {
			String subject = String.format(Locale.US, "Flashcards Deluxe %s - %s", helper.translate("Join Codes"), group.name);
			String message = helper.translate("Attached are your codes.");
			// The written workbook path goes to shareByEmail as the attachment.
			AppHelper.getInstance().shareByEmail(subject, message, filePath, this);
		}
	}

	// **********************************************************************************************
	private void openLibraryScreen(String screenName, boolean backNeedsRefresh) {
		// Only the screen name is passed, so onCreate in the new instance leaves every other
		// argument field null. reloadOnReturn is set after the launch, from the caller's flag.
		helper.openActivityWithArgs(this, LibraryActivity.class, screenName);
		reloadOnReturn = backNeedsRefresh;
	}

	// **********************************************************************************************
	private void openCodeScreen(String screenName, Group group, PromoCode code, boolean backNeedsRefresh) {
		// The three nulls fill argument slots 1–3 (deck, sharedDeck, editedDeck), so group reaches
		// slot 4 and code reaches slot 5, where onCreate reads them.
		helper.openActivityWithArgs(this, LibraryActivity.class, screenName, null, null, null, group, code);
		reloadOnReturn = backNeedsRefresh;
	}

	// **********************************************************************************************
	private void openDeckScreen(String screenName, app.library.Deck sharedDeck, app.library.Deck editedDeck, boolean backNeedsRefresh) {
		// The null fills the deck slot, putting sharedDeck at slot 2 and editedDeck at slot 3.
		helper.openActivityWithArgs(this, LibraryActivity.class, screenName, null, sharedDeck, editedDeck);
		reloadOnReturn = backNeedsRefresh;
	}

	// **********************************************************************************************
	private void openGroupScreen(String screenName, Group group, boolean backNeedsRefresh) {
		// Three nulls put the group at slot 4, so the child screen sees it as its own group field.
		helper.openActivityWithArgs(this, LibraryActivity.class, screenName, null, null, null, group);
		reloadOnReturn = backNeedsRefresh;
	}

	// **********************************************************************************************
	private void openUserScreen(String screenName, boolean backNeedsRefresh) {
		// Account screens are handled by LibUserActivity, which gets only the screen name.
		helper.openActivityWithArgs(this, LibUserActivity.class, screenName);
		reloadOnReturn = backNeedsRefresh;
	}

	// **********************************************************************************************
	@Override
	protected void onScreenEvent(TableEvent event, FormContext ctx) {
		// For LA_CreateTableDef the table comes from the context. Other events take it from the
		// pressed row, so tdef is null for load-view and nav-bar events, and only table-build
		// branches use it.
		TableDef tdef = event == TableEvent.LA_CreateTableDef ? ctx.tableDef : (ctx.row == null ? null : ctx.row.getTableDef());
		TableRow row = ctx.row;

		// Sign/Create/Account -------------------------------------------------------------------
		if (screenName.equals("Main")) {
			// With no user token the user is treated as logged out, and this screen offers
			// browsing, joined groups, joining and sign-in.
			if (manager.userToken == null) {
				// Not logged in
				if (event == TableEvent.LA_LoadView) {
					ctx.title = "Library";
					// Each screen that sets right button type 10 also handles a Help nav item by
					// opening the Shared Library help page.
					deckView.setRightButtonType(10);
				} else if (event == TableEvent.LA_NavBarItemPressed) {
					if (ctx.navItem.equals("Help"))
						helper.openActivityWithArgs(this, HelpActivity.class, "Shared Library");
				} else if (event == TableEvent.LA_CreateTableDef) {
					// When online is set, this pass adds no rows. It loads the groups joined by
					// code, and the callback calls refresh() whether or not the load failed.
					if (online) {
						helper.showLoadingDialog(this);
						manager.loadSharedGroups(err -> {
							helper.dismissDialog();
							if (err != null)
								helper.showAlert("Error", err, 1, null);
							refresh();
						});
					} else {
						TableSection section = tdef.addSection("Flashcards Deluxe Library", null, true);
						section.addRow(3, "Featured", "", true, null);
						section.addRow(3, "Search", "", true, null);
						// Updates is enabled only when the pending list exists and is not empty.
						// For example, 3 pending decks give the label "Updates (3)", and an empty
						// or null list gives a plain, disabled "Updates" row.
						boolean updates = manager.pendingDecks != null && manager.pendingDecks.size() != 0;
						TableRow trow = section.addRow(3, "Updates", updates ? String.format(Locale.US, "%s (%d)",
								helper.translate("Updates"), manager.pendingDecks.size()) : "Updates", true, null);
						if (!updates)
							trow.setDisabled(true);
						// With no joined groups the header is null, so the Join Group row appears
						// under no title.
						section = tdef.addSection(manager.sharedGroups.size() == 0 ? null : "Joined Groups", null, true);
						for (Group group : manager.sharedGroups)
							section.addRow(0, group.name, null, true, group);
						section.addRow(3, "Join Group", "", true, null);
						section = tdef.addSection(null, null);
						section.addRow(3, "Create Account", "", true, null);
						section.addRow(3, "Sign In", "", true, null);
					}
				} else if (event == TableEvent.LA_RowPressed) {
					// navState 2 makes the next logged-in table build load the user library after
					// Create Account or Sign In returns. Any key not matched below belongs to a
					// group row, whose tag is the Group.
					navState = 2;
					// Cleared so that no group stays selected in the manager; Group Decks Add sets
					// it again when its view loads.
					manager.currentGroup = null;
					if (row.getKey().equals("Featured"))
						helper.openActivityWithArgs(this, Lib2DecksActivity.class, 1, null);
					else if (row.getKey().equals("Search"))
						helper.openActivityWithArgs(this, Lib2DecksActivity.class, 2, null);
					else if (row.getKey().equals("Updates")) {
						// This launch does not go through an open...Screen helper, so
						// reloadOnReturn is set here directly.
						helper.openActivityWithArgs(this, Lib2DecksActivity.class, 7, null);
						reloadOnReturn = true;
					} else if (row.getKey().equals("Create Account"))
						openUserScreen("Create Account", true);
					else if (row.getKey().equals("Sign In"))
						openUserScreen("Sign In", true);
					else if (row.getKey().equals("Join Group"))
						openLibraryScreen("Join Group [logged out]", true);
					else
						openGroupScreen("Group Decks Add", (Group) row.getTag(), true);
				}
			} else if (event == TableEvent.LA_LoadView) {
				// Logged in
				ctx.title = "Library";
				deckView.setRightButtonType(10);
				// The manager's cache is cleared each time the logged-in view loads.
				manager.clearCache();
			} else if (event == TableEvent.LA_NavBarItemPressed) {
				if (ctx.navItem.equals("Help"))
					helper.openActivityWithArgs(this, HelpActivity.class, "Shared Library");
			} else if (event == TableEvent.LA_CreateTableDef) {
				// needsLogin captures whether the previous action came from the logged-out screen,
				// and navState is reset so that only this one build sees it.
				needsLogin = navState == 2;
				navState = 0;
				// The user library is loaded only when no user is held yet and either online is
				// set or a sign-in has just happened. Otherwise the rows are built from what the
				// manager already holds.
				if (manager.currentUser == null && (online || needsLogin)) {
					needsLogin = false;
					helper.showLoadingDialog(this);
					manager.loadUserLibrary(err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						refresh();
					});
				} else {
					TableSection section = tdef.addSection("Flashcards Deluxe Library", null, true);
					section.addRow(3, "Featured", "", true, null);
					section.addRow(3, "Search", "", true, null);
					boolean updates = manager.pendingDecks != null && manager.pendingDecks.size() != 0;
					TableRow trow = section.addRow(3, "Updates", updates ? String.format(Locale.US, "%s (%d)",
							helper.translate("Updates"), manager.pendingDecks.size()) : "Updates", true, null);
					if (!updates)
						trow.setDisabled(true);
					// If the load left no current user, only My Account is offered below the
					// browse rows.
					if (manager.currentUser == null) {
						section = tdef.addSection(null, null);
						section.addRow(0, "My Account", "", true, null);
					} else {
						// My Shared Decks appears here only when the manager's readOnly flag is
						// set.
						if (manager.readOnly)
							section.addRow(3, "My Shared Decks", "", true, null);
						// updates is reused to mean "owns at least one group", so the My Groups
						// section is added only when there is an owned group to list.
						updates = false;
						for (Group group : manager.groups)
							if (group.owned)
								updates = true;
						if (updates) {
							section = tdef.addSection("My Groups", null, true);
							for (Group group : manager.groups)
								if (group.owned)
									section.addRow(0, group.name, null, true, group);
						}
						// Joined Groups lists both the groups the account belongs to and the
						// groups in sharedGroups, and then the Join Group row.
						section = tdef.addSection("Joined Groups", null, true);
						for (Group group : manager.groups)
							if (group.belongs)
								section.addRow(0, group.name, null, true, group);
						for (Group group : manager.sharedGroups)
							section.addRow(0, group.name, null, true, group);
						section.addRow(3, "Join Group", "", true, null);

						section = tdef.addSection(null, null);
						section.addRow(0, "My Account", "", true, null);
					}
				}
			} else if (event == TableEvent.LA_RowPressed) {
				// Pressing any row here resets navState to 0, so returning does not force another
				// library load.
				navState = 0;
				manager.currentGroup = null;
				if (row.getKey().equals("Featured"))
					helper.openActivityWithArgs(this, Lib2DecksActivity.class, 1, null);
				else if (row.getKey().equals("Search"))
					helper.openActivityWithArgs(this, Lib2DecksActivity.class, 2, null);
				else if (row.getKey().equals("My Shared Decks"))
					openLibraryScreen("My Shared Decks [Add]", true);
				else if (row.getKey().equals("Updates")) {
					helper.openActivityWithArgs(this, Lib2DecksActivity.class, 7, null);
					reloadOnReturn = true;
				} else if (row.getKey().equals("My Account"))
					openUserScreen("My Account", true);
				else if (row.getKey().equals("Join Group"))
					openLibraryScreen("Join Group", true);
				else
					openGroupScreen("Group Decks Add", (Group) row.getTag(), true);
			}
		} else if (screenName.equals("Main Export")) {
			// When logged out, sharing only offers Create Account and Sign In, since a deck cannot
			// be sent without an account.
			if (manager.userToken == null) {
				// Not logged in
				if (event == TableEvent.LA_LoadView) {
					ctx.title = "Share Deck";
					deckView.setRightButtonType(10);
				} else if (event == TableEvent.LA_NavBarItemPressed) {
					if (ctx.navItem.equals("Help"))
						helper.openActivityWithArgs(this, HelpActivity.class, "Shared Library");
				} else if (event == TableEvent.LA_CreateTableDef) {
					TableSection section = tdef.addSection("Flashcards Deluxe Library", null, true);
					section.addRow(3, "Create Account", "", true, null);
					section.addRow(3, "Sign In", "", true, null);
				} else if (event == TableEvent.LA_RowPressed) {
					// Same role as on Main: after signing in, the next table build loads the
					// library even offline.
					navState = 2;
					if (row.getKey().equals("Create Account"))
						openUserScreen("Create Account", true);
					else if (row.getKey().equals("Sign In"))
						openUserScreen("Sign In", true);
				}
			} else if (event == TableEvent.LA_LoadView) {
				// Logged in
				ctx.title = "Share Deck";
				deckView.setRightButtonType(10);
				manager.clearCache();
			} else if (event == TableEvent.LA_NavBarItemPressed) {
				if (ctx.navItem.equals("Help"))
					helper.openActivityWithArgs(this, HelpActivity.class, "Shared Library");
			} else if (event == TableEvent.LA_CreateTableDef) {
				needsLogin = navState == 2;
				navState = 0;
				// Same two-pass rule as Main, but loadLibrary is called here. If no user is held
				// after that, only My Account is shown.
				if (manager.currentUser == null && (online || needsLogin)) {
					needsLogin = false;
					helper.showLoadingDialog(this);
					manager.loadLibrary(err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						refresh();
					});
				} else if (manager.currentUser == null) {
					TableSection section = tdef.addSection(null, null);
					section.addRow(0, "My Account", "", true, null);
				} else {
					// editedDeck is null only on the first build for this instance. The library
					// deck is found by matching its id to the local deck's rank, and the loop
					// stops at the first match.
					if (editedDeck == null) {	// first time?
						for (app.library.Deck tempDeck : manager.decks)
							if (tempDeck.id == deck.getRank()) {
								sharedDeck = tempDeck;
								break;
							}
						// The working copy starts as a copy of the library deck when one exists.
						// Otherwise it takes the id, name and description from the local deck.
						editedDeck = new app.library.Deck();
						if (sharedDeck != null)
							editedDeck.copyFrom(sharedDeck);
						else {
							editedDeck.id = deck.getRank();
							editedDeck.name = deck.getDisplayName();
							editedDeck.description = deck.getDeckDescription();
						}
					}
					// originalDeckKey is set only when sharedDeck is non-null. If the group ids
					// differ after returning from My Shared Decks or My Groups, the working copy's
					// groups are replaced with the library deck's groups, and the key is cleared
					// so this runs once.
					if (originalDeckKey != null) {
						if (!originalDeckKey.equals(sharedDeck.groupIdsString())) {
							editedDeck.groups.clear();
							editedDeck.groups.addAll(sharedDeck.groups);
						}
						originalDeckKey = null;
					}
					// changed is set by a successful save on Edit Library Deck. The working copy
					// is then copied again from the saved deck, and the flag is cleared so later
					// builds keep local edits.
					if (sharedDeck != null && sharedDeck.changed) {
						editedDeck.copyFrom(sharedDeck);
						sharedDeck.changed = false;
					}
					ArrayList<String> groupNames = new ArrayList<>();
					for (Group group : editedDeck.groups)
						groupNames.add(group.name);
					// Group names are joined with ", ", so two groups named A and B show as "A,
					// B", and no groups shows the translated "No Group".
					String groups = groupNames.size() == 0 ? helper.translate("No Group") : app.text.join(groupNames, ", ");

					TableSection section = tdef.addSection("Shared Library", null, true);
					section.addField(41, "Deck Name", editedDeck.name, "", null, true, null);
					section.addField(41, "Description", editedDeck.description, String.format(Locale.US, "* %s",
						helper.translate("Description")), null, true, null);
					section = tdef.addSection(null, null);
					// The check state of In Public Search comes from editedDeck.isPublic, and
					// pressing the row writes the new state back.
					section.addRow(13, "In Public Search", "", editedDeck.isPublic, null);
					section.addField(6, "Groups", groups, "", null, true, null);
						section.addField(6, "Advanced", String.format(Locale.US, "%s: %s", helper.translate("Protect"),
							helper.translate(editedDeck.protect ? "Yes" : "No")), "", null, true, null);


					// The "* optional" footer explains the star in the Description placeholder.
					section = tdef.addSection(null, String.format(Locale.US, "* %s", helper.translate("optional")), false);
					section.addRow(3, "Send to Library", "", false, null);
					section = tdef.addSection(null, null);
					section.addRow(0, "My Account", "", true, null);
					section.addRow(0, "My Shared Decks", "", true, null);
					section.addRow(0, "My Groups", "", true, null);
				}
			} else if (event == TableEvent.LA_RowPressed) {
				navState = 0;
				if (row.getKey().equals("Deck Name"))
					openDeckScreen("Deck Name SaveCancel", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("Description"))
					openDeckScreen("Description [Deck] SaveCancel", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("In Public Search"))
					editedDeck.isPublic = row.isChecked();
				else if (row.getKey().equals("Groups"))
					openDeckScreen("Deck Select Groups", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("Advanced"))
					openDeckScreen("Advanced [Deck]", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("My Account"))
					openUserScreen("My Account", true);
				else if (row.getKey().equals("My Shared Decks")) {
					// The group-id string is taken before leaving so the next table build can
					// detect group changes made on the other screen. changed is cleared so that
					// only a save made during that visit copies over the working copy.
					originalDeckKey = sharedDeck == null ? null : sharedDeck.groupIdsString();
					if (sharedDeck != null)
						sharedDeck.changed = false;
					openLibraryScreen("My Shared Decks [Export]", true);
				} else if (row.getKey().equals("My Groups")) {
					originalDeckKey = sharedDeck == null ? null : sharedDeck.groupIdsString();
					openLibraryScreen("My Groups", true);
				} else if (row.getKey().equals("Send to Library")) {
					// A deck needs a name before it can be sent. Only a null name is rejected
					// here.
					if (editedDeck.name == null)
						helper.showAlert(null, "Please enter a deck name.", 1, null);
					else {
						helper.showLoadingDialog(this);
						// linkDeck runs first. softReplace decides whether the user is asked to
						// upload a new deck or to replace the existing one.
						manager.linkDeck(deck, (err, softReplace) -> {
							helper.dismissDialog();
							if (err != null)
								helper.showAlert("Error", err, 1, null);
							else {
								String title = !softReplace ? "Upload?" : "Replace?";
								String message = !softReplace ? "Create a new shared library deck?" : "Your existing shared deck will be replaced/updated.  Ok?";
								helper.showAlert(title, message, 2, new DialogListener() {
									@Override
									public void onDialogResult(String buttonLabel, String text, int buttonId) {
										// Button id 1 is the confirming button of the two-button
										// alert. Any other choice does nothing.
										if (buttonId == 1) {
											helper.showLoadingDialog(LibraryActivity.this);
											manager.uploadDeckToLibrary(deck, editedDeck, sharedDeck, err -> {
												// Both the progress display and the loading dialog
												// are dismissed when the upload ends, whether or not
												// it failed.
												helper.dismissProgress();
												helper.dismissDialog();
												if (err != null)
													helper.showAlert("Error", err, 1, null);
											}, (prompt, progress) -> {
												// progress is scaled by 100 and truncated, so 0.5
												// shows as 50 and 0.999 shows as 99.
												helper.updateProgressDialog(LibraryActivity.this, prompt, (int) (progress * 100));
											});
										}
									}
								});
							}
						});
					}
				}
			}
		} else if (screenName.equals("Edit Library Deck")) {
			if (event == TableEvent.LA_LoadView) {
				deckView.setLeftButtonType(5);
				// A fresh copy is made on every view load, so leaving without Save Changes drops
				// the edits and the library deck stays as it was.
				editedDeck = new app.library.Deck();
				editedDeck.copyFrom(sharedDeck);
			} else if (event == TableEvent.LA_CreateTableDef) {
				ArrayList<String> groupNames = new ArrayList<>();
				for (Group group : editedDeck.groups)
					groupNames.add(group.name);
				String groups = groupNames.size() == 0 ? helper.translate("No Group") : app.text.join(groupNames, ", ");

				TableSection section = tdef.addSection("Shared Library", null, true);
				section.addField(41, "Deck Name", editedDeck.name, "", null, true, null);
				section.addField(41, "Description", editedDeck.description, String.format(Locale.US, "* %s",
						helper.translate("Description")), null, true, null);
				section = tdef.addSection(null, null);
				section.addRow(13, "In Public Search", "", editedDeck.isPublic, null);
				section.addField(6, "Groups", groups, "", null, true, null);
				section.addField(6, "Advanced", String.format(Locale.US, "%s: %s", helper.translate("Protect"),
						helper.translate(editedDeck.protect ? "Yes" : "No")), "", null, true, null);
				section = tdef.addSection(null, String.format(Locale.US, "* %s", helper.translate("optional")), false);
				section.addRow(3, "Save Changes", "", false, null);
				section = tdef.addSection(null, null);
				section.addRow(3, "Remove from Library", "", false, null);
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("Deck Name"))
					openDeckScreen("Deck Name SaveCancel", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("Description"))
					openDeckScreen("Description [Deck] SaveCancel", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("In Public Search"))
					editedDeck.isPublic = row.isChecked();
				else if (row.getKey().equals("Groups"))
					openDeckScreen("Deck Select Groups", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("Advanced"))
					openDeckScreen("Advanced [Deck]", sharedDeck, editedDeck, true);
				else if (row.getKey().equals("Save Changes")) {
					if (editedDeck.name == null)
						helper.showAlert(null, "Please enter a deck name.", 1, null);
					else {
						helper.showLoadingDialog(this);
						manager.publishDeck(editedDeck, sharedDeck, err -> {
							helper.dismissDialog();
							if (err != null)
								helper.showAlert("Error", err, 1, null);
							else {
								// changed tells the Main Export screen to copy the saved values
								// into its own working copy on its next table build.
								sharedDeck.changed = true;
								reload();
							}
						});
					}
				} else if (row.getKey().equals("Remove from Library")) {
					helper.showAlert("Remove from Library", "Do you want to remove this deck from the shared library?",
							2, new DialogListener() {
								@Override
								public void onDialogResult(String buttonLabel, String text, int buttonId) {
									if (buttonId == 1) {
										helper.showLoadingDialog(LibraryActivity.this);
										// Deletion runs only after the user confirms, and reload()
										// follows only when there is no error.
										manager.deleteDeck(sharedDeck, err -> {
											helper.dismissDialog();
											if (err != null)
												helper.showAlert("Error", err, 1, null);
											else
												reload();
										});
									}
								}
							});
				}
			}
		} else if (screenName.equals("Deck Name SaveCancel")) {
			// The text-editor screens show the current field of the deck passed in slot 3.
			// Pressing save writes the text into that object and calls reload().
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, editedDeck.name, 0);
			else if (event == TableEvent.LA_RowPressed) {
				editedDeck.name = row.getText();
				reload();
			}
		} else if (screenName.equals("Description [Deck] SaveCancel")) {
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, editedDeck.description, 1);
			else if (event == TableEvent.LA_RowPressed) {
				editedDeck.description = row.getText();
				reload();
			}
		} else if (screenName.equals("Advanced [Deck]")) {
			if (event == TableEvent.LA_CreateTableDef) {
				TableSection section = tdef.addSection(null, null);
				section.addRow(13, "Protect", "", editedDeck.protect, null);
				// extendedOptions is kept as an int, where any non-zero value checks the row and
				// pressing the row stores 1 or 0.
				section.addRow(13, "Export Additional Deck Options", "", editedDeck.extendedOptions != 0, null);
				section = tdef.addSection(null, "If set, users will be able to \"Send Feedback\" to you about card corrections.", true);
				// The feedback email is stored from each row event, so there is no separate save
				// step on this screen.
				section.addInputRow(38, "Feedback Email", editedDeck.feedbackEmail, "", 8);
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("Protect"))
					editedDeck.protect = row.isChecked();
				else if (row.getKey().equals("Export Additional Deck Options"))
					editedDeck.extendedOptions = row.isChecked() ? 1 : 0;
				else if (row.getKey().equals("Enable Quiz Upload"))
					editedDeck.allowQuizUpload = row.isChecked();
				else if (row.getKey().equals("Quiz Only"))
					editedDeck.quizOnly = row.isChecked();
				else if (row.getKey().equals("Feedback Email"))
					editedDeck.feedbackEmail = row.getText();
			}
		} else if (screenName.equals("Deck Select Groups")) {
			// Right button type 13 supplies the Add and Edit nav items handled below.
			if (event == TableEvent.LA_LoadView) {
				ctx.title = "Select Groups";
				deckView.setRightButtonType(13);
			} else if (event == TableEvent.LA_NavBarItemPressed) {
				// The deck's group ids are recorded before a group screen opens, so that creating
				// or editing groups there can be detected on return.
				originalDeckKey = sharedDeck == null ? null : sharedDeck.groupIdsString();
				if (ctx.navItem.equals("Add"))
					openLibraryScreen("Add Group", true);
				else if (ctx.navItem.equals("Edit")) {
					// Editing is cancelled on this list before the full group list opens, so this
					// screen is not left in edit mode.
					deckView.setRightButtonType(13);
					deckView.cancelEdit();
					openLibraryScreen("My Groups [no add]", true);
				}
			} else if (event == TableEvent.LA_CreateTableDef) {
				// Same resync as on Main Export: if the library deck's groups changed while away,
				// the working selection is replaced with them and the key is cleared.
				if (originalDeckKey != null) {
					if (!originalDeckKey.equals(sharedDeck.groupIdsString())) {
						editedDeck.groups.clear();
						editedDeck.groups.addAll(sharedDeck.groups);
					}
					originalDeckKey = null;
				}
				// Each of the three loops adds its section header only when its first matching
				// group appears, so empty categories get no section. section stays null until then
				// and is used only after a header has been added.
				boolean first;
				TableSection section = null;
				first = true;
				for (Group group : manager.groups) {
					if (group.owned) {
						if (first)
							section = tdef.addSection("My Groups", null, true);
						first = false;
						section.addRow(13, group.name, null, editedDeck.groups.contains(group), group);
					}
				}
				first = true;
				for (Group group : manager.groups) {
					// Joined groups are offered only when members may upload to them.
					if (group.belongs && group.membersCanUpload) {
						if (first)
							section = tdef.addSection("Joined Groups", null, true);
						first = false;
						section.addRow(13, group.name, null, editedDeck.groups.contains(group), group);
					}
				}
				first = true;
				for (Group group : manager.groups) {
					// Groups already attached to the deck that the user neither owns nor belongs
					// to still get a row, so they can be unchecked.
					if (!group.owned && !group.belongs && editedDeck.groups.contains(group)) {
						if (first)
							section = tdef.addSection("Other", null, true);
						first = false;
						section.addRow(13, group.name, null, editedDeck.groups.contains(group), group);
					}
				}
			} else if (event == TableEvent.LA_RowPressed) {
				// Checking a row adds the group only if it is not already there, which prevents
				// duplicates. Unchecking removes it.
				Group group = (Group) row.getTag();
				if (row.isChecked() && !editedDeck.groups.contains(group))
					editedDeck.groups.add(group);
				else if (!row.isChecked())
					editedDeck.groups.remove(group);
			}
		} else if (screenName.equals("Add Group") || screenName.equals("Edit Group")) {
			// One handler serves both screens. add is true for Add Group, which starts from an
			// empty Group, while Edit Group starts from a copy of the passed group.
			boolean add = screenName.equals("Add Group");
			if (event == TableEvent.LA_LoadView) {
				ctx.title = add ? "Create Group" : "Edit Group";
				deckView.setRightButtonType(10);
				if (!add)
					deckView.setLeftButtonType(5);
				if (add) {
					editedGroup = new Group();
				} else {
					editedGroup = new Group();
					editedGroup.copyFrom(group);
				}
			} else if (event == TableEvent.LA_NavBarItemPressed) {
				if (ctx.navItem.equals("Help"))
					helper.openActivityWithArgs(this, HelpActivity.class, "Shared Library");
			} else if (event == TableEvent.LA_CreateTableDef) {
				// On the edit screen the footer says a blank password keeps the current one.
				TableSection section = tdef.addSection(null, add ? null : "Leave password blank to keep as is.", true);
				section.addField(6, "Group Name", editedGroup.name, "", null, true, null);
				section.addField(6, "Alternate Name", editedGroup.altName, String.format(Locale.US, "%s *", helper.translate("Alternate Name")), null, true, null);
				section.addField(6, "Description", editedGroup.description, String.format(Locale.US, "%s *", helper.translate("Description")), null, true, null);
				// When the group has a password whose text is null, the placeholder "------" is
				// passed to maskPassword, so the row shows that a password is set without its
				// text.
				section.addInputRow(6, "Password", maskPassword(editedGroup.hasPassword && editedGroup.password == null ? "------" : editedGroup.password),
					String.format(Locale.US, "%s *", helper.translate("Password")), 0);
				if (!add)
					section.addRow(13, "Clear Password", "", editedGroup.clearPassword, null);
				section = tdef.addSection(null, null);
				// The Decks row shows only the count of decks in deckIdList; pressing it opens the
				// deck picker for editedGroup.
				section.addField(6, "Decks", "" + editedGroup.deckIdList.size(), "", null, true, null);
				section.addField(6, "Join Codes", "", "", null, true, null);
				section = tdef.addSection(null, null);
				section.addRow(13, "Members Can Upload", "", editedGroup.membersCanUpload, null);
				section.addRow(13, "Protect", "", editedGroup.protect, null);
				section.addField(6, "Default Folder", editedGroup.defaultFolder,
					String.format(Locale.US, "%s *", helper.translate("Default Folder")), null, true, null);
				section = tdef.addSection(null, String.format(Locale.US, "* %s", helper.translate("optional")), false);
				if (add)
					section.addRow(3, "Create Group", "", false, null);
				else {
					section.addRow(3, "Save Changes", "", false, null);
					section = tdef.addSection(null, null);
					section.addRow(3, "Group Members", "", false, null);
					section = tdef.addSection(null, " ");
					section.addRow(3, "Delete Group", "", false, null);
				}
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("Group Name"))
					openGroupScreen("Group Name SaveCancel", editedGroup, true);
				else if (row.getKey().equals("Alternate Name"))
					openGroupScreen("Alternate Name SaveCancel", editedGroup, true);
				else if (row.getKey().equals("Description"))
					openGroupScreen("Description [Group] SaveCancel", editedGroup, true);
				else if (row.getKey().equals("Password"))
					openGroupScreen("Password [Group] SaveCancel", editedGroup, true);
				else if (row.getKey().equals("Clear Password"))
					editedGroup.clearPassword = row.isChecked();
				else if (row.getKey().equals("Decks"))
					openGroupScreen("Group Select Decks", editedGroup, true);
				else if (row.getKey().equals("Join Codes"))
					openGroupScreen(add ? "Join Codes [Add]" : "Join Codes [Edit]", group, true);
				else if (row.getKey().equals("Members Can Upload"))
					editedGroup.membersCanUpload = row.isChecked();
				else if (row.getKey().equals("Protect"))
					editedGroup.protect = row.isChecked();
				else if (row.getKey().equals("Enable Quiz Upload"))
					editedGroup.allowQuizUpload = row.isChecked();
				else if (row.getKey().equals("Default Folder"))
					openGroupScreen("Default Folder SaveCancel", editedGroup, true);
				else if (row.getKey().equals("Create Group")) {
					// Create Group requires a name. On success reload() is called; on error the
					// form stays as it is.
					if (editedGroup.name == null)
						helper.showAlert(null, "Please enter a group name.", 1, null);
					else {
						helper.showLoadingDialog(this);
						manager.createGroup(editedGroup, err -> {
							helper.dismissDialog();
							if (err != null)
								helper.showAlert("Error", err, 1, null);
							else
								reload();
						});
					}
				} else if (row.getKey().equals("Save Changes")) {
					// Saving is refused when Clear Password is checked and a new password is also
					// set, because the two conflict.
					if (editedGroup.name == null)
						helper.showAlert(null, "Please enter a group name.", 1, null);
					else if (editedGroup.clearPassword && editedGroup.password != null)
						helper.showAlert("Error", String.format(Locale.US, "You have %s set with a %s.",
							helper.translate("Clear Password"), helper.translate("Password")), 1, null);
					else {
						helper.showLoadingDialog(this);
						// The edited copy is sent together with the original group.
						manager.updateGroup(editedGroup, group, err -> {
							helper.dismissDialog();
							if (err != null)
								helper.showAlert("Error", err, 1, null);
							else
								reload();
						});
					}
				} else if (row.getKey().equals("Delete Group")) {
					helper.showAlert(null, "Delete Group?", 2, new DialogListener() {
						@Override
						public void onDialogResult(String buttonLabel, String text, int buttonId) {
							if (buttonId == 1) {
								helper.showLoadingDialog(LibraryActivity.this);
								// Deletion uses the DeleteGroup action on the original group, and
								// only after the user confirms.
								manager.groupAction("DeleteGroup", group, err -> {
									helper.dismissDialog();
									if (err != null)
										helper.showAlert("Error", err, 1, null);
									else
										reload();
								});
							}
						}
					});
				} else if (row.getKey().equals("Group Members")) {
					// backNeedsRefresh is false here, since the members list changes nothing on
					// this form.
					openGroupScreen("Group Members", group, false);
				}
			}
		} else if (screenName.equals("Group Name SaveCancel")) {
			// In the group text-editor screens, group is the object passed in slot 4, which is the
			// caller's editedGroup. Saving writes into it and reloads, and the change reaches the
			// server only when the form is saved.
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, group.name, 0);
			else if (event == TableEvent.LA_RowPressed) {
				group.name = row.getText();
				reload();
			}
		} else if (screenName.equals("Alternate Name SaveCancel")) {
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, group.altName, 192);
			else if (event == TableEvent.LA_RowPressed) {
				group.altName = row.getText();
				reload();
			}
		} else if (screenName.equals("Description [Group] SaveCancel")) {
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, group.description, 1);
			else if (event == TableEvent.LA_RowPressed) {
				group.description = row.getText();
				reload();
			}
		} else if (screenName.equals("Password [Group] SaveCancel")) {
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, group.password, 192);
			else if (event == TableEvent.LA_RowPressed) {
				group.password = row.getText();
				reload();
			}
		} else if (screenName.equals("Default Folder SaveCancel")) {
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, group.defaultFolder, 0);
			else if (event == TableEvent.LA_RowPressed) {
				group.defaultFolder = row.getText();
				reload();
			}
		} else if (screenName.equals("My Groups") || screenName.equals("My Groups [no add]")) {
			// Only the plain My Groups screen gets the right button that supplies the Add item.
			// The [no add] variant opened from the group picker has none.
			if (event == TableEvent.LA_LoadView){
				if (screenName.equals("My Groups"))
					deckView.setRightButtonType(2);
			} else if (event == TableEvent.LA_CreateTableDef) {
				TableSection section = tdef.addSection(null, null);
				// Only owned groups are listed, and pressing one opens Edit Group on that group.
				for (Group group : manager.groups)
					if (group.owned)
						section.addRow(0, group.name, null, true, group);
			} else if (event == TableEvent.LA_NavBarItemPressed) {
				if (ctx.navItem.equals("Add"))
					openLibraryScreen("Add Group", true);
			} else if (event == TableEvent.LA_RowPressed)
				openGroupScreen("Edit Group", (Group) row.getTag(), true);
		} else if (screenName.equals("Group Select Decks")) {
			// Toggles change group.deckIdList, which here is the editedGroup of the calling screen,
			// until that screen saves.
			if (event == TableEvent.LA_LoadView)
				ctx.title = "Select Decks";
			else if (event == TableEvent.LA_CreateTableDef) {
				TableSection section;
				// The My Shared Decks header is always added, even when the user owns no decks.
				section = tdef.addSection("My Shared Decks", null, true);
				for (app.library.Deck deck : manager.decks)
					if (deck.isOwner)
						section.addRow(13, deck.name, null, group.deckIdList.contains(deck), deck);
				boolean first = true;
				for (app.library.Deck deck : manager.decks) {
					// Decks in the group that the user does not own are listed under Other and
					// start checked, so they can be removed.
					if (!deck.isOwner && group.deckIdList.contains(deck)) {
						if (first)
							section = tdef.addSection("Other", null, true);
						first = false;
						section.addRow(13, deck.name, null, true, deck);
					}
				}
			} else if (event == TableEvent.LA_RowPressed) {
				app.library.Deck deck = (app.library.Deck) row.getTag();
				// Same toggle rule as the group picker: add the deck once when checked, remove it
				// when unchecked.
				if (row.isChecked() && !group.deckIdList.contains(deck))
					group.deckIdList.add(deck);
				else if (!row.isChecked())
					group.deckIdList.remove(deck);
			}
		} else if (screenName.equals("Join Codes [Add]")) {
			if (event == TableEvent.LA_CreateTableDef) {
				tdef.addSection("You must first create the group before creating Join Codes.", null, true);
				tdef.addSection("Join Codes are used to allow people to join your group without them having to " +
					"create a Shared Library account.", null, true);
			}
		} else if (screenName.equals("Join Codes [Edit]")) {
			if (event == TableEvent.LA_CreateTableDef) {
				// Codes are loaded at most once per group. codesLoaded is set only after a load
				// without error, so a failed load is tried again on the next build.
				if (online && !group.codesLoaded) {
					helper.showLoadingDialog(this);
					manager.loadGroupCards(group, err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						else {
							group.codesLoaded = true;
							refresh();
						}
					});
				} else {
					TableSection section;
					section = tdef.addSection(null, null);
					section.addRow(3, "Create New Codes", "", true, null);
					// The View Codes label shows the number of codes held in group.decks.
					section.addRow(3, "View Codes", String.format(Locale.US, "%s (%d)",
						helper.translate("View Codes"), group.decks.size()), true, null);
					section.addRow(3, "Email Codes", "", false, null);
					tdef.addSection("Join Codes are used to allow people to join your group without them having to " +
						"create a Shared Library account.", null, true);
				}
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("Create New Codes"))
					openGroupScreen("Create Codes", group, true);
				else if (row.getKey().equals("View Codes"))
					openGroupScreen("View Codes", group, true);
				else if (row.getKey().equals("Email Codes"))
					exportJoinCodes(group);
			}
		} else if (screenName.equals("Group Members")) {
			if (event == TableEvent.LA_CreateTableDef) {
				// When online, the members are fetched and refresh() follows. Otherwise the names
				// in manager.groupMembers are listed as rows that cannot be selected.
				if (online) {
					helper.showLoadingDialog(this);
					manager.groupAction("GetGroupMembers", group, err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						else
							refresh();
					});
				} else {
					TableSection section = tdef.addSection(null, null);
					for (String name : manager.groupMembers)
						section.addRow(0, name, null, false, null).setSelectable(false);
				}
			}
		} else if (screenName.equals("Group Decks Add")) {
			if (event == TableEvent.LA_LoadView) {
				ctx.title = group.name;
				// The group opened here becomes the manager's current group.
				manager.currentGroup = group;
			} else if (event == TableEvent.LA_CreateTableDef) {
				// Decks are loaded once per group, and decksLoaded is set only after a load
				// without error.
				if (online && !group.decksLoaded) {
					helper.showLoadingDialog(this);
					manager.loadGroupDecks(group, err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						else {
							group.decksLoaded = true;
							refresh();
						}
					});
				} else {
					// For a group the user does not own, the header adds the author, for example
					// "Name  (Author)". A Leave Group row follows.
					TableSection section = tdef.addSection(group.owned ? group.name : String.format(Locale.US, "%s  (%s)", group.name,
						group.author), null, false);
					// Deck rows are added with a null key, which is why the row-press handler
					// checks the key for null before comparing it.
					for (app.library.Deck deck : group.deckIdList)
						section.addField(19, null, null, null, null, true, deck);
					if (!group.owned) {
						section = tdef.addSection(null, null);
						section.addRow(3, "Leave Group", "", false, null);
					}
				}
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey() != null && row.getKey().equals("Leave Group")) {
					helper.showAlert(null, "Leave Group?", 2, new DialogListener() {
						@Override
						public void onDialogResult(String buttonLabel, String text, int buttonId) {
							if (buttonId == 1) {
								helper.showLoadingDialog(LibraryActivity.this);
								// Groups with hasPicture set are left through removeSharedGroup.
								// All others use the LeaveGroup action.
								if (!group.hasPicture)
									manager.groupAction("LeaveGroup", group, err -> {
										helper.dismissDialog();
										if (err != null)
											helper.showAlert("Error", err, 1, null);
										else
											reload();
									});
								else
									manager.removeSharedGroup(group, err -> {
										helper.dismissDialog();
										if (err != null)
											helper.showAlert("Error", err, 1, null);
										else
											reload();
									});
							}
						}
					});
				} else
					helper.openActivityWithArgs(this, Lib2DeckActivity.class, row.getTag(), Boolean.FALSE, group.hasPicture);
			}
		} else if (screenName.equals("Create Codes")) {
			if (event == TableEvent.LA_LoadView) {
				editedCode = new PromoCode();
				// New codes start with a count of 1. The row labels use codeCount and useLimit,
				// and a limit of 0 is labelled Unlimited.
				editedCode.codeCount = 1;
			} else if (event == TableEvent.LA_CreateTableDef) {
				// Codes need a group password. Without one, only the notice is added and the
				// method returns before the form is built.
				if (!group.hasPassword) {
					tdef.addSection("You must add a password to this group before creating codes.", null, true);
					return;
				}
				TableSection section = tdef.addSection(group.name, null, false);
				section.addField(6, "# of Codes to Create", "" + editedCode.codeCount, "", null, true, null);
				section.addField(6, "# of Uses per Code", editedCode.useLimit == 0 ? helper.translate("Unlimited") : "" + editedCode.useLimit,
					"", null, true, null);
				section.addField(6, "Notes", editedCode.notes, "", null, true, null);
				section = tdef.addSection(null, null);
				section.addRow(3, "Create Codes", "", false, null);
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("# of Codes to Create"))
					openCodeScreen("# of Codes to Create SaveCancel", group, editedCode, true);
				else if (row.getKey().equals("# of Uses per Code"))
					openCodeScreen("# of Uses per Code SaveCancel", group, editedCode, true);
				else if (row.getKey().equals("Notes"))
					openCodeScreen("Notes [Code] SaveCancel", group, editedCode, true);
				else if (row.getKey().equals("Create Codes")) {
					helper.showLoadingDialog(this);
					// One request creates codeCount codes with the limit and notes from
					// editedCode.
					manager.addCardToGroup(group, editedCode, editedCode.codeCount, err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						else
							reload();
					});
				}
			}
		} else if (screenName.equals("Edit Code")) {
			if (event == TableEvent.LA_LoadView) {
				deckView.setLeftButtonType(5);
				editedCode = new PromoCode();
				// A fresh copy is made on each view load, so edits are lost unless Save Changes
				// succeeds.
				editedCode.copyFrom(joinCode);
			} else if (event == TableEvent.LA_CreateTableDef) {
				TableSection section = tdef.addSection(group.name, null, false);
				// The use count is shown disabled and is never edited here.
				section.addField(6, "Used", "" + editedCode.useCount, "", null, false, null).setDisabled(true);
				section.addField(6, "# of Uses per Code", editedCode.useLimit == 0 ? helper.translate("Unlimited") : "" + editedCode.useLimit,
					"", null, true, null);
				section.addField(6, "Notes", editedCode.notes, "", null, true, null);
				section = tdef.addSection(null, null);
				section.addRow(3, "Save Changes", "", false, null);
				section = tdef.addSection(null, null);
				section.addRow(3, "Delete Code", "", false, null);
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("# of Uses per Code"))
					openCodeScreen("# of Uses per Code SaveCancel", group, editedCode, true);
				else if (row.getKey().equals("Notes"))
					openCodeScreen("Notes [Code] SaveCancel", group, editedCode, true);
				else if (row.getKey().equals("Save Changes")) {
					// The edited copy is sent together with the original code, and reload()
					// follows only when there is no error.
					manager.addCardToDeck(editedCode, joinCode, err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						else
							reload();
					});
				} else if (row.getKey().equals("Delete Code")) {
					helper.showAlert(null, "Delete Code?", 2, new DialogListener() {
						@Override
						public void onDialogResult(String buttonLabel, String text, int buttonId) {
							if (buttonId == 1) {
								helper.showLoadingDialog(LibraryActivity.this);
								manager.removeCardFromGroup(group, joinCode, err -> {
									helper.dismissDialog();
									if (err != null)
										helper.showAlert("Error", err, 1, null);
									else
										reload();
								});
							}
						}
					});
				}
			}
		} else if (screenName.equals("# of Codes to Create SaveCancel")) {
			// The accepted range is 1 to 10 codes. joinCode here is the caller's editedCode,
			// passed in slot 5.
			String message = String.format(Locale.US, "%s 1 - 10", helper.translate("Valid values:"));
			if (event == TableEvent.LA_CreateTableDef)
				addTextEditSection(tdef, null, "" + joinCode.codeCount, 2, null, message, false);
			else if (event == TableEvent.LA_RowPressed) {
				// For example, "5" is stored and the screen reloads, while "12", "0" or text that
				// parses to 0 shows the range message and keeps the old value.
				int i = app.text.parseIntOrZero(row.getText());
				if (i > 0 && i <= 10) {
					joinCode.codeCount = app.text.parseIntOrZero(row.getText());
					reload();
				} else
					helper.showAlert(null, message, 1, null);
			}
		} else if (screenName.equals("# of Uses per Code SaveCancel")) {
			// The accepted range is 0 to 1000, where 0 means unlimited; "1000" is stored and
			// "1001" brings up the message.
			String message = String.format(Locale.US, "%s 0 - 1000\n0 = %s", helper.translate("Valid values:"),
				helper.translate("Unlimited"));
			if (event == TableEvent.LA_CreateTableDef)
				addTextEditSection(tdef, null, "" + joinCode.useLimit, 2, null, message, false);
			else if (event == TableEvent.LA_RowPressed) {
				int i = app.text.parseIntOrZero(row.getText());
				if (i >= 0 && i <= 1000) {
					joinCode.useLimit = app.text.parseIntOrZero(row.getText());
					reload();
				} else
					helper.showAlert(null, message, 1, null);
			}
		} else if (screenName.equals("Notes [Code] SaveCancel")) {
			// Notes are saved without checks; an empty edit is stored as the row's text.
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, joinCode.notes, 1);
			else if (event == TableEvent.LA_RowPressed) {
				joinCode.notes = row.getText();
				reload();
			}
		} else if (screenName.equals("View Codes")) {
			if (event == TableEvent.LA_CreateTableDef) {
				// Each code's detail reads status+1, the creation date, and uses over the limit,
				// with notes on the second line. For example, status 0 with 2 uses and limit 0
				// shows "1 … Used: 2 / Unlimited". Pressing a code opens Edit Code on it.
				TableSection section = tdef.addSection(group.name, null, false);
				for (PromoCode joinCode : group.decks) {
					section.addField(2, joinCode.formattedCode(), String.format(Locale.US, "%d   %s   %s: %d / %s\n%s",
						joinCode.status + 1, joinCode.createDateStr, helper.translate("Used"), joinCode.useCount, joinCode.useLimit == 0 ?
						helper.translate("Unlimited") : "" + joinCode.useLimit, joinCode.notes == null ? "" : joinCode.singleLineNotes()),
						null, null, true, joinCode);
				}
			} else if (event == TableEvent.LA_RowPressed)
				openCodeScreen("Edit Code", group, (PromoCode) row.getTag(), true);
		} else if (screenName.equals("Quiz [Start]")) {
			if (event == TableEvent.LA_LoadView) {
				deckView.setRightButtonType(9);
				deckView.setLeftButtonType(0);
			} else if (event == TableEvent.LA_CreateTableDef) {
				TableSection section = tdef.addSection(null, null);
				// Deck and group are shown for information only and cannot be selected.
				section.addField(6, "Deck Name", deck.getDisplayName(), null, null, false, null).setSelectable(false);
				section.addField(6, "Group", quizGroup, null, null, false, null).setSelectable(false);
				section = tdef.addSection(null, null);
				// The user name is read from and written to AppSettings.quizUser, so it is shared
				// with every other screen that reads that setting.
				section.addField(6, "User Name", AppSettings.getInstance().quizUser, "", null, true, null);
				section = tdef.addSection(null, null);
				section.addRow(3, "Start Quiz", "", false, null);
			} else if (event == TableEvent.LA_RowPressed) {
				if (row.getKey().equals("User Name"))
					openLibraryScreen("User Name SaveCancel", true);
				else if (row.getKey().equals("Start Quiz")) {
				}
			}
		} else if (screenName.equals("User Name SaveCancel")) {
			if (event == TableEvent.LA_CreateTableDef)
				showTextEditor(tdef, null, AppSettings.getInstance().quizUser, 0);
			else if (event == TableEvent.LA_RowPressed) {
				AppSettings.getInstance().quizUser = row.getText();
				reload();
			}
		} else if (screenName.equals("My Shared Decks [Add]") || screenName.equals("My Shared Decks [Export]")) {
			// The Add variant loads the user's decks once when online and sharedDecksLoaded is not
			// set. The Export variant always builds from the manager's current deck list.
			boolean add = screenName.equals("My Shared Decks [Add]");
			if (event == TableEvent.LA_CreateTableDef) {
				if (online && add && !manager.sharedDecksLoaded) {
					helper.showLoadingDialog(this);
					manager.loadDecks(err -> {
						helper.dismissDialog();
						if (err != null)
							helper.showAlert("Error", err, 1, null);
						else {
							manager.sharedDecksLoaded = true;
							refresh();
						}
					});
				} else {
					// Two flags record whether the user owns any public and any private decks, so
					// each section is added only when it has rows.
					boolean isPublic = false;
					boolean isPrivate = false;
					for (app.library.Deck deck : manager.decks) {
						if (deck.isOwner && deck.isPublic)
							isPublic = true;
						if (deck.isOwner && !deck.isPublic)
							isPrivate = true;
					}
					if (isPublic) {
						TableSection section = tdef.addSection("In Public Search", null, true);
						for (app.library.Deck deck : manager.decks)
							if (deck.isOwner && deck.isPublic)
								section.addField(19, null, null, null, null, true, deck);
					}
					if (isPrivate) {
						TableSection section = tdef.addSection("Private", null, true);
						for (app.library.Deck deck : manager.decks)
							if (deck.isOwner && !deck.isPublic)
								section.addField(19, null, null, null, null, true, deck);
					}
				}
			} else if (event == TableEvent.LA_RowPressed) {
				app.library.Deck deck = (app.library.Deck) row.getTag();
				// Add opens the deck's library page. Export opens Edit Library Deck with a null
				// editedDeck, which that screen replaces with a fresh copy on load.
				if (add)
					helper.openActivityWithArgs(this, Lib2DeckActivity.class, deck, false, false);
				else
					openDeckScreen("Edit Library Deck", deck, null, true);
			}
		} else if (screenName.equals("Join Group") || screenName.equals("Join Group [logged out]")) {
			// The Join Group variant (logged in) offers group name and password or a join code.
			// The logged-out variant shows only the join code, so joinGroupName stays null there.
			boolean orLibrary = screenName.equals("Join Group");
			if (event == TableEvent.LA_LoadView)
				deckView.setRightButtonType(10);
			else if (event == TableEvent.LA_NavBarItemPressed) {
				if (ctx.navItem.equals("Help"))
					helper.openActivityWithArgs(this, HelpActivity.class, "Shared Library");
			} else if (event == TableEvent.LA_CreateTableDef) {
				TableSection section;
				if (orLibrary) {
					section = tdef.addSection(null, null);
					section.addInputRow(38, "Group", joinGroupName, "", 192);
					section.addInputRow(38, "Password", joinPassword, "", 0);
				}
				section = tdef.addSection(orLibrary ? "or" : null, null, true);
				section.addInputRow(38, "Join Code", joinCodeText, "", 192);
				section = tdef.addSection(null, null);
				section.addRow(3, "Join", "", false, null);
			} else if (event == TableEvent.LA_RowPressed) {
				// Each input row reports its text through a row event, and the text is kept in
				// fields until Join is pressed.
				if (row.getKey().equals("Group"))
					joinGroupName = row.getText();
				else if (row.getKey().equals("Password"))
					joinPassword = row.getText();
				else if (row.getKey().equals("Join Code"))
					joinCodeText = row.getText();
				else if (row.getKey().equals("Join")) {
					hideKeyboard(this);
					// At least a group name or a join code is needed. A name typed in the Group
					// row takes precedence over a code.
					if (joinGroupName == null && joinCodeText == null)
						helper.showAlert(null, orLibrary ? "Please enter a group name or join code." : "Please enter a join code.", 1, null);
					else {
						helper.showLoadingDialog(this);
						// The name path sends a temporary Group holding the name and password. The
						// code path removes spaces first, so "AB CD" is sent as "ABCD".
						if (joinGroupName != null) {
							Group group = new Group();
							group.name = joinGroupName;
							group.password = joinPassword;
							manager.groupAction("JoinGroup", group, err -> {
								helper.dismissDialog();
								if (err != null)
									helper.showAlert("Error", err, 1, null);
								else
									reload();
							});
						} else
							manager.addSharedGroup(joinCodeText.replace(" ", ""), err -> {
								helper.dismissDialog();
								if (err != null)
									helper.showAlert("Error", err, 1, null);
								else
									reload();
							});
						}
				}
			}
		}
	}

	// **********************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a restart caused by low memory, the launch arguments are not read and the screen
		// is not set up.
		if (restartedAfterLowMemory)
			return;

		// Arguments are positional: 0 screen name, 1 local deck, 2 library deck, 3 edited deck, 4
		// group, 5 join code, 6 quiz group. Slots past the list's end leave their fields null.
		screenName = (String) helper.getExtraArgs().get(0);
		if (helper.getExtraArgs().size() > 1)
			deck = (Deck) helper.getExtraArgs().get(1);
		if (helper.getExtraArgs().size() > 2)
			sharedDeck = (app.library.Deck) helper.getExtraArgs().get(2);
		if (helper.getExtraArgs().size() > 3)
			editedDeck = (app.library.Deck) helper.getExtraArgs().get(3);
		if (helper.getExtraArgs().size() > 4)
			group = (Group) helper.getExtraArgs().get(4);
		if (helper.getExtraArgs().size() > 5)
			joinCode = (PromoCode) helper.getExtraArgs().get(5);
		if (helper.getExtraArgs().size() > 6)
			quizGroup = (String) helper.getExtraArgs().get(6);
		// The argument list is cleared after reading, so the next screen opened starts from an
		// empty list.
		helper.getExtraArgs().clear();
		setupScreen(11, 0, true);
	}

	// **********************************************************************************************
	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
