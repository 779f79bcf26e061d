/*
 * Shows the shared-library account screens: create account, sign in, forgot password, my account
 * and delete account, chosen by screenName. Each screen is its own instance of this activity,
 * opened with just its name. onCreate builds a working User filled in from library.currentUser.
 * Input rows copy their text into that User, or into confirmPassword, as they report it. Action
 * rows check those values in a fixed order, show the first problem found, and only then call
 * submitRequest. That sends an action string with the User to library.updateAccount and decides
 * whether to alert, show a message, refresh or reload.
 */
package com.elrarix.flashcards.features.library;

import android.os.Bundle;

import base.BaseActivity;
import app.library.LibraryManager;
import app.library.User;
import app.settings.AppHelper;
import app.tableview.TableListView;
import app.util.App;

import java.util.Locale;

import table.FormContext;
import table.TableDef;
import table.TableRow;
import table.TableSection;

public class LibUserActivity extends BaseActivity {
	
	private static final LibraryManager library = LibraryManager.getInstance();
	
	/**
	 * A separate object from library.currentUser; onCreate copies only the username, public name
	 * and email into it.
	 */
	private User user;
	/**
	 * Kept only on this screen and compared with user.password before sending; it is never put
	 * into the User.
	 */
	private String confirmPassword;
	
	/**
	 * Only the screen name is passed; onCreate reads it as the first extra arg.
	 */
	private void openScreen(String screenName, boolean animated) {
		helper.openActivityWithArgs(this, LibUserActivity.class, screenName);
		animateTransition = animated;
	}
	/**
	 * The dialog is dismissed before any branch runs. "Forgot" shows a message and leaves the
	 * screen as it is. Other successes reload, except for the public-name case below.
	 */
	private void submitRequest(final String action) {
		helper.showLoadingDialog(this);
		library.updateAccount(action, this.user, new App.CompletionCallback() {
			@Override public void onComplete(final String errorMessage) {
				helper.dismissDialog();
				if (errorMessage != null) {
					helper.showAlert("Error", errorMessage, 1, null);
				}
				else if (action.equals("Forgot")) {
					showMessage("If the email address was found in our system, an email has been sent with instructions.");
				}
				else if (action.equals("UpdateUser") && !user.publicName.equals(library.currentUser.publicName)) {
					showMessage("Your public name has been changed.");
					user.publicName = library.currentUser.publicName;
					refresh();
				}
				else {
					reload();
				}
			}
		});
	}
	
	@Override protected void onScreenEvent(TableListView.TableEvent event, FormContext formContext) {
		String screen = this.screenName;
		// On LA_CreateTableDef the table being built comes from the context; on other events it is
		// taken from the pressed row, or is null when there is no row.
		TableDef tableDef = event == TableListView.TableEvent.LA_CreateTableDef ? formContext.tableDef : (formContext.row == null ? null : formContext.row.getTableDef());
		TableRow rowDef = formContext.row;
		
		if (screen.equals("Create Account")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				TableSection sect = tableDef.addSection(null, null);
				sect.addInputRow(38, "Username", null, "", 192);
				sect.addInputRow(38, "Password", null, "", 0);
				sect.addInputRow(38, "Confirm Password", null, "", 0);
				// The footer starts with a newline, which separates the translated privacy note
				// from the rows above.
				sect = tableDef.addSection("Optional", String.format(Locale.US, "\n%s", helper.translate("We will never share your email address, and will only email you at your request for a password reset.")), true);
				sect.addInputRow(38, "Public Name", null, "", 192);
				sect.addInputRow(38, "Email", null, "", 0);
				sect = tableDef.addSection(null, null);
				sect.addRow(3, "Create Account", "", false, null);
			}
			if (event == TableListView.TableEvent.LA_RowPressed) {
				if (rowDef.getKey().equals("Username")) {
					// Fields are stored as each row reports its text, so the Create Account row
					// checks the last values reported.
					user.username = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Password")) {
					user.password = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Confirm Password")) {
					confirmPassword = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Public Name")) {
					user.publicName = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Email")) {
					user.email = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Create Account")) {
					hideKeyboard(this);
					// Checks run in order: username, email format (only if an email was given),
					// password, confirmation, then match. The first failure shows its message and
					// nothing is sent. For example, the email "bob" gives "Email needs a @
					// symbol."
					if (user.username == null) {
						showMessage("Please enter a username.");
					}
					else if (user.email != null && !user.email.contains("@")) {
						showMessage("Email needs a @ symbol.");
					}
					else if (user.password == null) {
						showMessage("Please enter a password.");
					}
					else if (confirmPassword == null) {
						showMessage("Please re-enter a password.");
					}
					else if (!user.password.equals(confirmPassword)) {
						showMessage("Passwords do not match.");
					}
					else {
						submitRequest("AddUser");
					}
				}
			}
		}
		else if (screen.equals("Sign In")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				TableSection sect = tableDef.addSection(null, null);
				// The placeholder says username or email, so user.username may hold either one
				// when "Login" is sent.
				sect.addInputRow(38, "Username", null, String.format(Locale.US, "%s %s %s", helper.translate("Username"), helper.translate("or"), helper.translate("Email")), 192);
				sect.addInputRow(38, "Password", null, "", 0);
				sect = tableDef.addSection(null, null);
				sect.addRow(3, "Sign In", "", false, null);
				sect.addRow(3, "Forgot Password", "", false, null);
			}
			if (event == TableListView.TableEvent.LA_RowPressed) {
				if (rowDef.getKey().equals("Username")) {
					user.username = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Password")) {
					user.password = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Sign In")) {
					hideKeyboard(this);
					if (user.username == null) {
						showMessage("Please enter a username.");
					}
					else if (user.password == null) {
						showMessage("Please enter a password.");
					}
					else {
						submitRequest("Login");
					}
				}
				else if (rowDef.getKey().equals("Forgot Password")) {
					hideKeyboard(this);
					pushScreen("Forgot Password");
				}
			}
		}
		else if (screen.equals("Forgot Password")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				TableSection sect = tableDef.addSection(null, null);
				sect.addInputRow(37, "Email", null, "", 0);
				// The "1)" and "2)" headers split the reset into requesting a temporary password
				// and then using it.
				sect = tableDef.addSection(String.format(Locale.US, "1) %s", helper.translate("Get Temporary Password")), null);
				sect.addRow(3, "Email Password Reset", "", false, null);
	
				sect = tableDef.addSection(String.format(Locale.US, "2) %s", helper.translate("Create New Password")), null);
				sect.addInputRow(37, "Temporary Password", null, "", 0);
				sect.addInputRow(37, "New Password", null, "", 0);
				sect.addInputRow(37, "Confirm Password", null, "", 0);
				sect.addRow(3, "Sign In", "", false, null);
			}
			if (event == TableListView.TableEvent.LA_RowPressed) {
				if (rowDef.getKey().equals("Email")) {
					user.email = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Temporary Password")) {
					// The temporary password goes into currentPassword, so "LoginWithTemp" sends
					// it in that field along with the new password.
					user.currentPassword = rowDef.getText();
				}
				else if (rowDef.getKey().equals("New Password")) {
					user.password = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Confirm Password")) {
					confirmPassword = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Email Password Reset")) {
					hideKeyboard(this);
					if (user.email == null) {
						showMessage("Please enter your email address.");
					}
					else {
						// Requesting the reset email needs only the email address.
						submitRequest("Forgot");
					}
				}
				else if (rowDef.getKey().equals("Sign In")) {
					hideKeyboard(this);
					// Checks email, temporary password, new password and confirmation in that
					// order before "LoginWithTemp".
					if (user.email == null) {
						showMessage("Please enter your email address.");
					}
					else if (user.currentPassword == null) {
						showMessage("Please enter your temporary password.");
					}
					else if (user.password == null) {
						showMessage("Please enter a new password.");
					}
					else if (confirmPassword == null) {
						showMessage("Please re-enter your new password.");
					}
					else if (!user.password.equals(confirmPassword)) {
						showMessage("New passwords do not match.");
					}
					else {
						submitRequest("LoginWithTemp");
					}
				}
			}
		}
		else if (screen.equals("My Account")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				TableSection sect;
				
				// The username is shown as the footer. Sign Out is always listed, but the update
				// sections appear only when library.currentUser is not null.
				sect = tableDef.addSection(null, library.username);
				sect.addRow(3, "Sign Out", "", false, null);
				
				if (library.currentUser != null) {
					sect = tableDef.addSection("Update Account", null, true);
					sect.addInputRow(37, "Current Password", null, "", 0);
					sect = tableDef.addSection(null, null);
					// Filled in from the working user, which onCreate copied from
					// library.currentUser.
					sect.addInputRow(38, "Username", user.username, "", 192);
					sect.addInputRow(38, "Public Name", user.publicName, "", 192);
					sect.addInputRow(38, "Email", user.email, "", 0);
					sect.addRow(3, "Update", "", false, null);
					
					sect = tableDef.addSection(null, null);
					sect.addInputRow(37, "New Password", null, "", 0);
					sect.addInputRow(37, "Confirm Password", null, "", 0);
					sect.addRow(3, "Update Password", "", false, null);
					
					sect = tableDef.addSection(null, null);
					sect.addRow(0, "Delete Account", "", true, null);
				}
			}
			if (event == TableListView.TableEvent.LA_RowPressed) {
				if (rowDef.getKey().equals("Sign Out")) {
					hideKeyboard(this);
					// The screen is rebuilt after logout so the sections match the new account
					// state.
					library.logout();
					reload();
				}
				else if (rowDef.getKey().equals("Current Password")) {
					user.currentPassword = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Username")) {
					user.username = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Public Name")) {
					user.publicName = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Email")) {
					user.email = rowDef.getText();
				}
				else if (rowDef.getKey().equals("New Password")) {
					user.password = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Confirm Password")) {
					confirmPassword = rowDef.getText();
				}
				else if (rowDef.getKey().equals("Update")) {
					hideKeyboard(this);
					// Update needs the current password, a username and a public name. The email
					// may stay null, but a given email must contain "@".
					if (user.currentPassword == null) {
						showMessage("Please enter your current password.");
					}
					else if (user.username == null) {
						showMessage("Please enter a username.");
					}
					else if (user.publicName == null) {
						showMessage("Please enter a public name.");
					}
					else if (user.email != null && !user.email.contains("@")) {
						showMessage("Email needs a @ symbol.");
					}
					else {
						submitRequest("UpdateUser");
					}
				}
				else if (rowDef.getKey().equals("Update Password")) {
					hideKeyboard(this);
					// This order checks the new password before the current one, so the messages
					// appear in that order.
					if (user.password == null) {
						showMessage("Please enter a new password.");
					}
					else if (user.currentPassword == null) {
						showMessage("Please enter your current password.");
					}
					else if (confirmPassword == null) {
						showMessage("Please re-enter new password.");
					}
					else if (!user.password.equals(confirmPassword)) {
						showMessage("Passwords do not match.");
					}
					else {
						submitRequest("UpdatePassword");
					}
				}
				else if (rowDef.getKey().equals("Delete Account")) {
					// Opens the delete screen without animation.
					openScreen("Delete Account", false);
				}
			}
		}
		else if (screen.equals("Delete Account")) {
			if (event == TableListView.TableEvent.LA_CreateTableDef) {
				// Two translated paragraphs form the header; the signed-in username is the footer.
				TableSection sect = tableDef.addSection(String.format(Locale.US,
						"%s\n\n%s\n",
						helper.translate("This will delete your Flashcards Deluxe Shared Library account including associated data and flashcards."),
						helper.translate("Deleting your flashcards in the Shared Library won't affect any flashcards you have installed on your device.")), library.username);
				sect.addRow(3, "Delete Account", "", false, null);
			}
			if (event == TableListView.TableEvent.LA_RowPressed) {
				// The only action row sends "DeleteAccount" at once; on success submitRequest
				// falls through to reload().
				if (rowDef.getKey().equals("Delete Account"))
					submitRequest("DeleteAccount");
			}
		}
	}
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a low-memory restart, setup stops before the screen name or User exist.
		if (restartedAfterLowMemory) { return; }
		
		AppHelper ah = helper;
		this.screenName = (String)ah.getExtraArgs().get(0);
		// Cleared after the name is read, so later reads don't see it.
		ah.getExtraArgs().clear();
		// A new User for each instance, with password fields never copied in, so every password
		// must be typed again on each screen.
		user = new User();
		if (library.currentUser != null) {
			user.username = library.currentUser.username;
			user.publicName = library.currentUser.publicName;
			user.email = library.currentUser.email;
		}
		
		super.setupScreen(11, 0, true);
	}
	@Override protected void onRestart() {
		super.onRestart();
	}
}
