/*
 * Drives the cloud account and sync screens: one activity class shows one of several named
 * screens, picked from the first extra argument at creation. buildTable turns the current screen
 * into a table. Row clicks go to onCellClicked, which either stores typed text in shared fields or
 * checks those fields and calls submit. startRequest sends the request to AccountService and
 * passes the returned error string to handleResult. That method shows an alert or finishes the
 * activity. Local "SyncProgress" broadcasts and the onRestart and onResume hooks redraw the main
 * screens when sync or login state changes.
 */
package com.elrarix.flashcards.features.tocfl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrarix.flashcards.features.sync.SyncManager;

import app.dictionary.PinyinHelper;
import app.sync.AccountService;
import app.sync.SyncLog;
import table.TableDef;
import table.TableRow;

import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

public class TocflActivity extends BaseActivity {
	private static final AppHelper appUtil = AppHelper.getInstance();
	private static final AppSettings settings = AppSettings.getInstance();

	private FooterView header;
	private TableListView table;
	/**
	 * Names the screen being shown. onCreate sets it from the extra arguments, and only the Sign
	 * In to Forgot Password click and onRestart change it later.
	 */
	private String screen;
	/**
	 * Holds the cloud email that was shown the last time the logged-in main screen was built.
	 * onRestart compares it with the current email to decide whether to redraw.
	 */
	private String savedToken;
	private String email;
	private String password;
	private String confirmPassword;
	/**
	 * Holds the emailed temporary password on the ForgotPassword screen and the current password
	 * on the MyAccount screen.
	 */
	private String temporaryPassword;
	/**
	 * Turns the "Msg", "Start", "Done" and "Reset" extras of a sync progress broadcast into
	 * arguments, with false for any missing flag.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String msg = intent.getStringExtra("Msg");
        	boolean start = intent.getBooleanExtra("Start", false);
        	boolean done = intent.getBooleanExtra("Done", false);
        	boolean reset = intent.getBooleanExtra("Reset", false);
        	onSyncProgress(msg, start, done, reset);
        }
    };

	// Only redraw when a sync starts or finishes
	private void onSyncProgress(String msg, boolean start, boolean done, boolean reset) {
		if((start == false) && (done == false))
			return;
		refresh();
	}

	/**
	 * Builds a new table for the current screen each time it is called, so refresh can simply swap
	 * in the result. A screen name with no matching branch gives an empty table. Row keys are the
	 * English labels that onCellClicked matches, so a renamed label here must be renamed there
	 * too.
	 */
	private TableDef buildTable() {
		TableDef tableDef = new TableDef();
		if(screen.equals("MainLoggedOut")) {
			tableDef.addSection("", null);
			tableDef.addRow(-1, 0, "Create Account", null, "", null, true, true, null);
			tableDef.addRow(-1, 0, "Sign In", null, "", null, true, true, null);
		}
		else if(screen.equals("CreateAccount")) {
			tableDef.addSection("", null);
			tableDef.addRow(-1, 35, "Email", null, "", null, false, true, null);
			tableDef.addRow(-1, 35, "Password", null, "", null, false, true, null);
			tableDef.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
			// The leading newline puts a blank line between the fields and the translated privacy
			// note in the footer.
			String footer = "\n" + appUtil.translate("We will never share your email address, and will only email you at your request for a password reset.");
			tableDef.addSection("", footer);
			tableDef.addRow(-1, 3, "Create Account", null, "", null, false, true, null);
		}
		else if(screen.equals("SignIn")) {
			tableDef.addSection("", null);
			tableDef.addRow(-1, 35, "Email", null, "", null, false, true, null);
			tableDef.addRow(-1, 35, "Password", null, "", null, false, true, null);
			tableDef.addSection("", null);
			tableDef.addRow(-1, 3, "Sign In", null, "", null, false, true, null);
			tableDef.addRow(-1, 3, "Forgot Password", null, "", null, false, true, null);
		}
		else if(screen.equals("ForgotPassword")) {
			tableDef.addSection("", null);
			tableDef.addRow(-1, 35, "Email", null, "", null, false, true, null);
			tableDef.addSection("1) " + appUtil.translate("Get Temporary Password"), null);
			tableDef.addRow(-1, 3, "Email Password Reset", null, "", null, false, true, null);
			tableDef.addSection("2) " + appUtil.translate("Create New Password"), null);
			tableDef.addRow(-1, 35, "Temporary Password", null, "", null, false, true, null);
			tableDef.addRow(-1, 35, "New Password", null, "", null, false, true, null);
			tableDef.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
			tableDef.addRow(-1, 3, "Sign In", null, "", null, false, true, null);
		}
		else if(screen.equals("MainLoggedIn")) {
			// Done as a side effect of building the table, so after any refresh onRestart sees the
			// email that is on screen now.
			savedToken = settings.cloudEmail;
			tableDef.addSection("", null);
			// While a sync runs the button becomes a disabled "Syncing..." row. While none runs,
			// it is disabled whenever cloud sync is switched off. A broadcast at sync start or end
			// rebuilds the table, which flips this row.
			if(SyncManager.isRunning() == false)
				tableDef.addRow(-1, 3, "Sync Now", null, "", null, false, true, null).setDisabled(!settings.cloudSyncOn);
			else
				tableDef.addRow(-1, 3, "Syncing...", null, "", null, false, true, null).setDisabled(true);
			// The warnings section and its Clear button appear only when the sync log returns
			// warning text.
			String warningsText = SyncLog.getWarningText();
			if(warningsText != null) {
				tableDef.addSection("Warnings", null, true);
				tableDef.addRow(-1, 1, warningsText, null, null, null, false, false, null).setStyle(23);
				tableDef.addRow(-1, 3, "Clear Warnings", null, "Clear | Verb", null, false, true, null);
			}
			// The account email is the footer of the options section.
			tableDef.addSection("", settings.cloudEmail);
			tableDef.addOption(-1, 13, "Toggle Sync", "Sync", settings.cloudSyncOn, null);
			tableDef.addOption(-1, 13, "Only Sync on Wi-Fi", "", settings.getDeckDatabase().isSyncWifiOnly(), null);
			tableDef.addRow(-1, 0, "My Account", null, "", null, true, true, null);
			tableDef.addSection("Latest Log", null, true);
			tableDef.addRow(-1, 1, SyncLog.getLogText(false, false), null, null, null, false, false, null).setStyle(23);
			tableDef.addRow(-1, 0, "Log", null, "", null, true, true, null);
		}
		else if(screen.equals("MyAccount")) {
			tableDef.addSection("", settings.cloudEmail);
			tableDef.addRow(-1, 3, "Sign Out", null, "", null, false, true, null);
			tableDef.addSection("Update Account", null, true);
			tableDef.addRow(-1, 35, "Current Password", null, "", null, false, true, null);
			tableDef.addSection("", null);
			tableDef.addRow(-1, 35, "New Email", null, "", null, false, true, null);
			tableDef.addRow(-1, 3, "Update Email", null, "", null, false, true, null);
			tableDef.addSection("", null);
			tableDef.addRow(-1, 35, "New Password", null, "", null, false, true, null);
			tableDef.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
			tableDef.addRow(-1, 3, "Update Password", null, "", null, false, true, null);
		}
		else if(screen.equals("Log")) {
			tableDef.addSection("Log", null, true);
			tableDef.addRow(-1, 1, SyncLog.getLogText(true, true), null, null, null, false, true, null).setStyle(23);
			tableDef.addSection("", "", false);
		}
		return tableDef;
	}

	private void handleResult(String action, String err) {
		// On a successful login, and only when the package id matches the app's own id and the
		// TOCFL setting is on, dev sync is turned on before any other result handling.
		if(appUtil.getPackageId().equals("com.elrarix.flashcards") && (settings.isTocfl == true) && action.equals("Login") && (err == null))
			PinyinHelper.setDevSync(true);
		// Any non-null error string stops here with an alert, and the screen stays open so the
		// user can correct the input.
		if(err != null) {
			appUtil.showAlert("Error", err, 1, null);
			return;
		}
		if(action.equals("CreateAccount")) {
			finish();
		}
		else if(action.equals("Login")) {
			// Sets a flag for the next resumed activity: onResume clears it and starts a sync
			// after the login screen closes.
			PinyinHelper.checkedForUpdate = true;
			finish();
		}
		else if(action.equals("UpdateEmail")) {
			finish();
		}
		else if(action.equals("UpdatePassword")) {
			finish();
		}
		else if(action.equals("Forgot")) {
			// A forgot-password request keeps the screen open so the user can enter the temporary
			// password in step 2 below.
			appUtil.showAlert(null, "If the email address was found in our system, an email has been sent with instructions.", 1, null);
		}
		else if(action.equals("LoginWithTemp")) {
			finish();
		}
	}

	/**
	 * Text rows and buttons share this handler. A click on a text row copies its current text into
	 * a field. A button click checks those fields in order and alerts on the first problem. Only
	 * null is treated as missing, so a field never clicked fails its check, but empty text passes.
	 */
	private void onCellClicked(final TableRow row, boolean isLongPress) {
		int tag = row.getSectionIndex();
		int cellType = row.getType();
		int layoutIdx = row.getRowIndex();
		if(screen.equals("MainLoggedOut")) {
			if(row.getKey().equals("Create Account")) {
				appUtil.openActivityWithArgs(this, TocflActivity.class, "CreateAccount");
				return;
			}
			else if(row.getKey().equals("Sign In")) {
				appUtil.openActivityWithArgs(this, TocflActivity.class, "SignIn");
				return;
			}
		}
		else if(screen.equals("CreateAccount")) {
			if(row.getKey().equals("Email")) {
				email = row.getText();
				return;
			}
			else if(row.getKey().equals("Password")) {
				password = row.getText();
				return;
			}
			else if(row.getKey().equals("Confirm Password")) {
				confirmPassword = row.getText();
				return;
			}
			else if(row.getKey().equals("Create Account")) {
				appUtil.hideKeyboard(this);
				if(email == null) {
					appUtil.showAlert(null, "Please enter an email address.", 1, null);
					return;
				}
				// Runs only after the null check above, so contains is never called on null.
				if(!email.contains("@")) {
					appUtil.showAlert(null, "Email needs a @ symbol.", 1, null);
					return;
				}
				if(password == null) {
					appUtil.showAlert(null, "Please enter a password.", 1, null);
					return;
				}
				if(confirmPassword == null) {
					appUtil.showAlert(null, "Please re-enter a password.", 1, null);
					return;
				}
				if(!password.equals(confirmPassword)) {
					appUtil.showAlert(null, "Passwords do not match.", 1, null);
					return;
				}
				submit("CreateAccount");
				return;
			}
		}
		else if(screen.equals("SignIn")) {
			if(row.getKey().equals("Email")) {
				email = row.getText();
				return;
			}
			else if(row.getKey().equals("Password")) {
				password = row.getText();
				return;
			}
			else if(row.getKey().equals("Sign In")) {
				appUtil.hideKeyboard(this);
				if(email == null) {
					appUtil.showAlert(null, "Please enter an email address.", 1, null);
					return;
				}
				if(!email.contains("@")) {
					appUtil.showAlert(null, "Email needs a @ symbol.", 1, null);
					return;
				}
				if(password == null) {
					appUtil.showAlert(null, "Please enter a password.", 1, null);
					return;
				}
				submit("Login");
				return;
			}
			else if(row.getKey().equals("Forgot Password")) {
				appUtil.hideKeyboard(this);
				// Forgot Password is redrawn inside this same activity. Create Account and Sign In
				// are instead opened as new instances. The header title is only set in onCreate,
				// so it does not change.
				screen = "ForgotPassword";
				refresh();
				return;
			}
		}
		else if(screen.equals("ForgotPassword")) {
			if(row.getKey().equals("Email")) {
				email = row.getText();
				return;
			}
			else if(row.getKey().equals("Temporary Password")) {
				temporaryPassword = row.getText();
				return;
			}
			else if(row.getKey().equals("New Password")) {
				password = row.getText();
				return;
			}
			else if(row.getKey().equals("Confirm Password")) {
				confirmPassword = row.getText();
				return;
			}
			else if(row.getKey().equals("Email Password Reset")) {
				appUtil.hideKeyboard(this);
				if(email == null) {
					appUtil.showAlert(null, "Please enter your email address.", 1, null);
					return;
				}
				submit("Forgot");
				return;
			}
			else if(row.getKey().equals("Sign In")) {
				appUtil.hideKeyboard(this);
				if(email == null) {
					appUtil.showAlert(null, "Please enter your email address.", 1, null);
					return;
				}
				if(temporaryPassword == null) {
					appUtil.showAlert(null, "Please enter your temporary password.", 1, null);
					return;
				}
				if(password == null) {
					appUtil.showAlert(null, "Please enter a new password.", 1, null);
					return;
				}
				if(confirmPassword == null) {
					appUtil.showAlert(null, "Please re-enter your new password.", 1, null);
					return;
				}
				if(!password.equals(confirmPassword)) {
					appUtil.showAlert(null, "Passwords do not match.", 1, null);
					return;
				}
				submit("LoginWithTemp");
				return;
			}
		}
		else if(screen.equals("MainLoggedIn")) {
			if(row.getKey().equals("Toggle Sync")) {
				// The sync flag follows the checkbox. Turning it on also clears the deck
				// database's disabled mark, while turning it off only changes the flag. The
				// refresh enables or disables the Sync Now row to match.
				settings.cloudSyncOn = row.isChecked();
				if(settings.cloudSyncOn == true)
					settings.getDeckDatabase().setSyncDisabled(false);
				refresh();
				return;
			}
			else if(row.getKey().equals("Sync Now")) {
				submit("Sync");
				return;
			}
			else if(row.getKey().equals("My Account")) {
				appUtil.openActivityWithArgs(this, TocflActivity.class, "MyAccount");
				return;
			}
			else if(row.getKey().equals("Only Sync on Wi-Fi")) {
				settings.getDeckDatabase().setSyncWifiOnly(row.isChecked());
				return;
			}
			else if(row.getKey().equals("Log")) {
				appUtil.openActivityWithArgs(this, TocflActivity.class, "Log");
				return;
			}
			else if(row.getKey().equals("Clear Warnings")) {
				SyncLog.resetWarnings();
				refresh();
				return;
			}
		}
		else if(screen.equals("MyAccount")) {
			if(row.getKey().equals("Sign Out")) {
				appUtil.hideKeyboard(this);
				// Clears the stored session and turns dev sync off before closing. The main screen
				// then sees the missing account id in onRestart and switches to its logged-out
				// form.
				AccountService.clearSession();
				PinyinHelper.setDevSync(false);
				finish();
				return;
			}
			else if(row.getKey().equals("Current Password")) {
				temporaryPassword = row.getText();
				return;
			}
			else if(row.getKey().equals("New Email")) {
				email = row.getText();
				return;
			}
			else if(row.getKey().equals("New Password")) {
				password = row.getText();
				return;
			}
			else if(row.getKey().equals("Confirm Password")) {
				confirmPassword = row.getText();
				return;
			}
			else if(row.getKey().equals("Update Email")) {
				appUtil.hideKeyboard(this);
				if(email == null) {
					appUtil.showAlert(null, "Please enter a new email address.", 1, null);
					return;
				}
				// On this screen the current password, stored in temporaryPassword, must be
				// present before the email's @ is checked.
				if(temporaryPassword == null) {
					appUtil.showAlert(null, "Please enter your current password.", 1, null);
					return;
				}
				if(!email.contains("@")) {
					appUtil.showAlert(null, "Email needs a @ symbol.", 1, null);
					return;
				}
				submit("UpdateEmail");
				return;
			}
			else if(row.getKey().equals("Update Password")) {
				appUtil.hideKeyboard(this);
				if(password == null) {
					appUtil.showAlert(null, "Please enter a new password.", 1, null);
					return;
				}
				if(temporaryPassword == null) {
					appUtil.showAlert(null, "Please enter your current password.", 1, null);
					return;
				}
				if(confirmPassword == null) {
					appUtil.showAlert(null, "Please re-enter new password.", 1, null);
					return;
				}
				if(!password.equals(confirmPassword)) {
					appUtil.showAlert(null, "Passwords do not match.", 1, null);
					return;
				}
				submit("UpdatePassword");
				return;
			}
		}
		else if(screen.equals("Log")) {
		}
	}

	/**
	 * Rebuilds the whole table from the current screen and field state. Text already typed
	 * survives only in the fields set by earlier clicks.
	 */
	private void refresh() {
		table.setTableDef(buildTable());
	}

	private void submit(String action) {
		startRequest(action, null);
	}

	/**
	 * Each account request gets the server URL and a callback that treats the return value as an
	 * error string, null meaning success. The callback closes the loading dialog and then calls
	 * handleResult. Sync shows no loading dialog and passes no callback, so handleResult is never
	 * called for it. Example: Login calls AccountService.login with email and password, and a null
	 * result leads to finish.
	 */
	private void startRequest(final String action, Object args) {
		if(action.equals("Sync") == false)
			appUtil.showLoadingDialogFor(this);
		Callback callback = new Callback() {
			@Override
			public void onResult(Object returnVal, Object args) {
				String err = (String)returnVal;
				appUtil.dismissDialogs();
				handleResult(action, err);
			}
		};
		if(action.equals("CreateAccount"))
			AccountService.createAccount(email, password, PinyinHelper.getServerUrl(), callback);
		else if(action.equals("Login"))
			AccountService.login(email, password, PinyinHelper.getServerUrl(), callback);
		else if(action.equals("UpdateEmail"))
			AccountService.updateEmail(temporaryPassword, email, PinyinHelper.getServerUrl(), callback);
		else if(action.equals("UpdatePassword"))
			AccountService.updatePassword(temporaryPassword, password, PinyinHelper.getServerUrl(), callback);
		else if(action.equals("Forgot"))
			AccountService.forgotPassword(email, PinyinHelper.getServerUrl(), callback);
		else if(action.equals("LoginWithTemp"))
			AccountService.loginWithTemp(email, temporaryPassword, password, PinyinHelper.getServerUrl(), callback);
		else if(action.equals("Sync")) {
			// A sync already in progress is not started again. Otherwise the app first goes to the
			// decks view, and the TOCFL sync starts in the callback after that navigation.
			if(SyncManager.isRunning() == false) {
				Callback afterNavigateCallback = new Callback() {
                    @Override
                    public void onResult(Object returnVal, Object args) {
                        PinyinHelper.syncTocfl();
                    }
                };
				appUtil.navigateToDecks(afterNavigateCallback);
			}
		}
	}

	private void onHeaderSelected(int idx) {
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When BaseActivity reports a restart after low memory, setup stops here, before any
		// screen, header or table is created.
		if(restartedAfterLowMemory)
			return;
		// Reads the screen name and then clears the shared argument list so the next activity
		// opened with arguments does not read this one.
		screen = (String) appUtil.getExtraArgs().get(0);
		appUtil.getExtraArgs().clear();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		String title = screen;
		// Create Account and Sign In share the "Sync" title with both main screens and the Log
		// screen. Other screen names are translated as they are.
		if(screen.equals("MainLoggedIn") || screen.equals("MainLoggedOut") || screen.equals("CreateAccount") || screen.equals("SignIn"))
			title = "Sync";
		else if(screen.equals("ForgotPassword"))
			title = "Forgot Password";
		else if(screen.equals("MyAccount"))
			title = "My Account";
		else if(screen.equals("Log"))
			title = "Sync";
		title = appUtil.translate(title);
		TabListener headerListener = new TabListener() {
            @Override
            public void onAction(int idx) {
            	onHeaderSelected(idx);
            }
        };
		header = new FooterView(this, title, true, 11, 0, headerListener);
		layout.addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setTitle(header.getTitle());
		RowClickListener tableListener = new RowClickListener() {
            @Override
            public void onRowClick(TableRow rowDef, boolean isLongPress) {
            	onCellClicked(rowDef, isLongPress);
            }
        };
		table = new TableListView(this, buildTable(), false, tableListener); 
		layout.addView(table, appUtil.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
		initLayout(layout);
		// Only the two main screens listen for sync progress, because only they show the sync
		// button and log.
		if(screen.equals("MainLoggedIn") || screen.equals("MainLoggedOut"))
			LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SyncProgress"));
	}

	@Override
	protected void onDestroy() {
		// Unregistering is not tied to the screen, so it runs even for screens that never
		// registered the receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	/**
	 * Runs when a child screen opened from here closes, and switches the main screen between its
	 * logged-in and logged-out forms based on the stored account id. Example: after a login in
	 * SignIn, accountId is set, so MainLoggedOut becomes MainLoggedIn and refresh stores
	 * savedToken. The third check then finds the emails equal and does not redraw again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(screen.equals("MainLoggedOut")) {
			if(settings.accountId != null) {
				screen = "MainLoggedIn";
				refresh();
			}
		}
		if(screen.equals("MainLoggedIn")) {
			if(settings.accountId == null) {
				screen = "MainLoggedOut";
				refresh();
			}
		}
		// A changed cloud email, such as after Update Email in MyAccount, makes the logged-in
		// table redraw so the footer shows the new address.
		if(screen.equals("MainLoggedIn")) {
			if((savedToken != null) && !savedToken.equals(settings.cloudEmail))
				refresh();
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		// The flag set on login is cleared first so the sync starts only once. The sync starts
		// only if an account id is still stored.
		if(PinyinHelper.checkedForUpdate == true) {
			PinyinHelper.checkedForUpdate = false;
			if(settings.accountId != null) {
				Callback afterNavigateCallback = new Callback() {
					@Override
					public void onResult(Object returnVal, Object args) {
						PinyinHelper.syncTocfl();
				    }
				};
                appUtil.navigateToDecks(afterNavigateCallback);
			}
		}
	}
}
