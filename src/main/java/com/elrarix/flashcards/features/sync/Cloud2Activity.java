/*
 * Runs the cloud sync screens: account sign-up, sign-in and password reset, sync settings, the
 * sync log, and choosing or deleting cloud decks, all inside one activity class whose screen is
 * set by a mode string taken from the first extra argument. buildTableDef turns the current mode
 * into rows. Each row tap goes to onCellEdited, which either copies typed text into the shared
 * form fields, checks those fields and starts a server action, or opens a new instance of this
 * activity in another mode. sendRequest runs an action with a callback that dismisses the loading
 * dialog and passes the reply to onServerResult, which either shows an error or finishes or
 * redraws the screen. The two Main modes listen for sync progress broadcasts, and onRestart checks
 * the sign-in state again when a child screen closes.
 */
package com.elrarix.flashcards.features.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;
import app.sync.AccountService;
import app.sync.SyncLog;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.HelpActivity;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.deck.Deck;
import table.OptionGroup;
import table.TableDef;
import table.TableRow;
import table.TableSection;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import java.util.ArrayList;
import java.util.Locale;

public class Cloud2Activity extends BaseActivity {
    /**
     * Shared helper used for translation, alerts, keyboard hiding and opening screens. It is
     * static, so every instance and mode uses the same object.
     */
    private static final AppHelper appUtil = AppHelper.getInstance();
    /**
     * Shared settings singleton that gives access to the deck database, app storage, account id
     * and cloud email.
     */
    private static final AppSettings settings = AppSettings.getInstance();

    /**
     * Screen selector that buildTableDef, onCellEdited and onCreate all branch on. It is set once
     * in onCreate and changed in place only for SignIn to ForgotPassword and in onRestart between
     * MainLoggedOut and MainLoggedIn.
     */
    private String mode;
    /**
     * Set just before opening a child screen whose changes show up in this table (Store Media On,
     * Dropbox Login). onRestart clears it after redrawing.
     */
    private boolean pendingRefresh;
    /**
     * The form fields stay null until their text row is edited, and the action rows check for null
     * before sending anything. In MyAccount mode this field holds the new email address.
     */
    private String email;
    private String password;
    private String confirmPassword;
    /**
     * Holds the current password in MyAccount mode and the temporary password in ForgotPassword
     * mode. sendRequest passes it to updateEmail, updatePassword and loginWithTemp.
     */
    private String currentPassword;
    /**
     * Cloud email captured each time the MainLoggedIn table is built. onRestart compares it with
     * settings.cloudEmail to detect an email change made on a child screen.
     */
    private String savedFooter;

    private FooterView titleBar;
    private TableListView tableView;

    /**
     * Listens for local "SyncProgress" broadcasts. Any flag the sender leaves out counts as false.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("Msg");
            boolean start = intent.getBooleanExtra("Start", false);
            boolean done = intent.getBooleanExtra("Done", false);
            boolean reset = intent.getBooleanExtra("Reset", false);

            Cloud2Activity.this.handleSyncProgress(msg, start, done, reset);
        }
    };

    /**
     * Redraws only when a sync starts or finishes. This swaps the enabled "Sync Now" row for the
     * disabled "Syncing..." row and back again.
     */
    private void handleSyncProgress(String msg, boolean start, boolean done, boolean reset) {
        if (start || done) {
            refreshTable();
        }
    }

    /**
     * Builds a new table for the current mode on every call. The third argument of each row is the
     * key that onCellEdited matches, so renaming a row means changing its branch there too. Rows
     * with type 35 are the ones whose getText() is read, type 3 rows start actions, and type 13
     * and 14 options report isChecked(). SyncLocation mode, and any mode not listed, produce an
     * empty table.
     */
    private TableDef buildTableDef() {
        TableDef table = new TableDef();

        if (mode.equals("MainLoggedOut")) {

            table.addSection("", null);
            // Both rows open a new instance of this activity in the matching mode, so signing in
            // returns here through onRestart.
            table.addRow(-1, 0, "Create Account", null, "", null, true, true, null);
            table.addRow(-1, 0, "Sign In", null, "", null, true, true, null);

        } else if (mode.equals("CreateAccount")) {

            table.addSection("", null);
            table.addRow(-1, 35, "Email", null, "", null, false, true, null);
            table.addRow(-1, 35, "Password", null, "", null, false, true, null);
            table.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
            // The footer text is translated, while the row titles are passed as keys and used
            // untranslated for matching.
            table.addSection("", "\n" + appUtil.translate("We will never share your email address, and will only email you at your request for a password reset."));
            table.addRow(-1, 3, "Create Account", null, "", null, false, true, null);

        } else if (mode.equals("SignIn")) {

            table.addSection("", null);
            table.addRow(-1, 35, "Email", null, "", null, false, true, null);
            table.addRow(-1, 35, "Password", null, "", null, false, true, null);
            table.addSection("", null);
            table.addRow(-1, 3, "Sign In", null, "", null, false, true, null);
            table.addRow(-1, 3, "Forgot Password", null, "", null, false, true, null);

        } else if (mode.equals("ForgotPassword")) {

            table.addSection("", null);
            table.addRow(-1, 35, "Email", null, "", null, false, true, null);
            // One screen covers two steps: asking for a reset email, then signing in with the
            // temporary password. The email row is shared by both.
            table.addSection("1) " + appUtil.translate("Get Temporary Password"), null);
            table.addRow(-1, 3, "Email Password Reset", null, "", null, false, true, null);
            table.addSection("2) " + appUtil.translate("Create New Password"), null);
            table.addRow(-1, 35, "Temporary Password", null, "", null, false, true, null);
            table.addRow(-1, 35, "New Password", null, "", null, false, true, null);
            table.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
            table.addRow(-1, 3, "Sign In", null, "", null, false, true, null);

        } else if (mode.equals("MainLoggedIn")) {

            // Recorded here so onRestart can tell whether the email changed while a child screen
            // was open.
            savedFooter = globalState.settings.cloudEmail;
            table.addSection("", null);
            // While a sync runs, the row key becomes "Syncing...". onCellEdited has no branch for
            // that key, so tapping it does nothing. Otherwise "Sync Now" is enabled only when
            // cloudSyncOn is true.
            if (!SyncManager.isRunning())
                table.addRow(-1, 3, "Sync Now", null, "", null, false, true, null).setDisabled(!globalState.settings.cloudSyncOn);
            else
                table.addRow(-1, 3, "Syncing...", null, "", null, false, true, null).setDisabled(true);

            // The Warnings section appears only when getWarningText() returns non-null. "Clear
            // Warnings" resets them and redraws, which removes the section.
            String warningText = SyncLog.getWarningText();
            if (warningText != null) {
                table.addSection("Warnings", null, true);
                table.addRow(-1, 1, warningText, null, null, null, false, false, null).setStyle(23);
                table.addRow(-1, 3, "Clear Warnings", null, "Clear | Verb", null, false, true, null);
            }

            table.addSection("", globalState.settings.cloudEmail);
            table.addOption(-1, 13, "Toggle Sync", "Sync", globalState.settings.cloudSyncOn, null);
            table.addRow(-1, 0, "Decks to Sync", null, "", null, true, true, null);
            table.addRow(-1, 0, "Delete Decks in Cloud", null, "Delete", null, true, true, null);
            table.addRow(-1, 0, "My Account", null, "", null, true, true, null);
            table.addSection("", null, true);

            // Unlike most rows here, this one reads globalState.settings rather than the static
            // settings field.
            table.addOption(-1, 13, "Only Sync on Wi-Fi", "", globalState.settings.getDeckDatabase().isSyncWifiOnly(), null);

            table.addRow(-1, 6, "Sync Location", "App Server", "", "", true, true, null);
            // A value of 0 is shown as App Server and any other value as Dropbox. The login row
            // below needs exactly 1 and no app storage login.
            table.addRow(-1, 6, "Store Media On", (settings.getDeckDatabase().getStoreMediaOn() == 0 ? "App Server" : "Dropbox"), "", "", true, true, null);
            if (settings.getDeckDatabase().getStoreMediaOn() == 1 && (!settings.getAppStorage().isLoggedIn()))
                table.addRow(-1, 3, "Dropbox Login", null, String.format(Locale.US, "%s: %s", appUtil.translate("Dropbox"), appUtil.translate("Sign In")), null, true, true, null);

            table.addSection("Latest Log", "", true);
            table.addRow(-1, 1, SyncLog.getLogText(false, false), null, null, null, false, false, null).setStyle(23);
            table.addRow(-1, 0, "Log", null, "", null, true, true, null);

        } else if (mode.equals("SyncLocation")) {

        } else if (mode.equals("StoreMediaOn")) {

            table.addSection("", null);
            // Each option's tag is the Integer value that onCellEdited writes back through
            // setStoreMediaOn.
            table.addOption(-1, 14, "App Server", "", settings.getDeckDatabase().getStoreMediaOn() == 0, 0);
            table.addOption(-1, 14, "Dropbox", "", settings.getDeckDatabase().getStoreMediaOn() == 1, 1);

        } else if (mode.equals("MyAccount")) {

            table.addSection("", globalState.settings.cloudEmail);
            table.addRow(-1, 3, "Sign Out", null, "", null, false, true, null);
            table.addSection("Update Account", null, true);
            table.addRow(-1, 35, "Current Password", null, "", null, false, true, null);
            table.addSection("", null);
            table.addRow(-1, 35, "New Email", null, "", null, false, true, null);
            table.addRow(-1, 3, "Update Email", null, "", null, false, true, null);
            table.addSection("", null);
            table.addRow(-1, 35, "New Password", null, "", null, false, true, null);
            table.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
            table.addRow(-1, 3, "Update Password", null, "", null, false, true, null);
            table.addSection("", null);
            table.addRow(-1, 0, "Delete Account", null, "", null, true, true, null);

        } else if (mode.equals("DeleteAccount")) {

            // The two warning sentences are translated separately and joined with blank lines,
            // with Locale.US formatting.
            String warningText = String.format(Locale.US, "%s\n\n%s\n", appUtil.translate("This will delete your Flashcards Deluxe Sync account including associated data and flashcards."), appUtil.translate("Deleting your sync account won't affect any flashcards you have installed on your device."));
            table.addSection(warningText, globalState.settings.cloudEmail);
            table.addRow(-1, 3, "Delete Account", null, "", null, false, true, null);

        } else if (mode.equals("Log")) {

            table.addSection("Log", null, true);
            table.addRow(-1, 1, SyncLog.getLogText(true, true), null, null, null, false, false, null).setStyle(23);
            table.addSection("", "", false);
            table.addRow(-1, 3, "Email Log", null, "", null, false, true, null);

        } else if (mode.equals("DecksToSync")) {

            // Deck infos are null until the GetServerDeckInfo request started in onCreate returns.
            // onServerResult then redraws, so the first table built here is empty.
            if (VideoSync.getDeckInfos() == null)
                return table;

            table.addSection("", null);
            table.addOption(-1, 13, "Sync New Decks", "", globalState.settings.getDeckDatabase().getSyncNewDecks(), null);

            if (VideoSync.getDeckInfos().size() != 0) {
                // Counts the cloud-only infos (those with no local deck). For example, 5 infos
                // with 2 null decks give a Cloud Only section of 2 rows, and since 5 > 2 a Cloud +
                // Local section of the other 3.
                int sectionCount = 0;
                for (VideoSync.DeckInfo deckInfo : VideoSync.getDeckInfos()) {
                    if (deckInfo.deck == null)
                        sectionCount++;
                }
                if (sectionCount != 0) {
                    table.addSection("Cloud Only", null, true);
                    table.addRow(-1, 3, "Toggle All 1", null, "Toggle All", null, false, true, null);
                    for (VideoSync.DeckInfo deckInfo : VideoSync.getDeckInfos()) {
                        if (deckInfo.deck == null)
                            table.addOption(-1, 13, deckInfo.name, null, deckInfo.checked, deckInfo);
                    }
                }
                if (VideoSync.getDeckInfos().size() > sectionCount) {
                    table.addSection("Cloud + Local", null, true);
                    table.addRow(-1, 3, "Toggle All 2", null, "Toggle All", null, false, true, null);
                    for (VideoSync.DeckInfo deckInfo : VideoSync.getDeckInfos()) {
                        if (deckInfo.deck != null)
                            table.addOption(-1, 13, deckInfo.name, null, deckInfo.deck.isImportant(), deckInfo);
                    }
                }
            }

            // Local Only rows are the filtered decks that match no cloud info and are not
            // isAutoPlay() decks.
            ArrayList<Deck> decks = Deck.filterCardList(globalState.settings.getItems(), true, false, true);
            ArrayList<Deck> localDecks = new ArrayList<>();
            for (Deck deck : decks) {
                boolean foundInCloud = false;
                // A local deck is matched to a cloud deck when its getCloudDeckId() equals the
                // cloud id. Every info is scanned for every deck, so the cost grows with decks
                // times infos.
                for (VideoSync.DeckInfo deckInfo : VideoSync.getDeckInfos()) {
                    if (deckInfo.deckId == deck.getCloudDeckId())
                        foundInCloud = true;
                }
                if (!foundInCloud) {
                    if (!deck.isAutoPlay())
                        localDecks.add(deck);
                }
            }
            // These rows are tagged with the Deck itself rather than a DeckInfo, and onCellEdited
            // branches on the tag's type.
            if (localDecks.size() != 0) {
                table.addSection("Local Only", null, true);
                // The three toggle keys differ only in their suffix. onCellEdited matches them
                // with startsWith("Toggle All") and flips only the section of the tapped row.
                table.addRow(-1, 3, "Toggle All 3", null, "Toggle All", null, false, true, null);
                for (Deck deck : localDecks)
                    table.addOption(-1, 13, deck.getDisplayName(), null, deck.isImportant(), deck);
            }

        } else if (mode.equals("DeleteDecks")) {

            if (VideoSync.getDeckInfos() == null)
                return table;

            table.addSection("", appUtil.translate("Local decks will not be deleted") + "\n");
            // The action row sits in section 0 and the deck list in section 1. The delete handler
            // reads the marked decks from index 1.
            table.addRow(-1, 3, "Delete Decks", null, "Delete Selected Decks (in Cloud)", null, false, true, null);
            if (VideoSync.getDeckInfos().size() != 0) {
                table.addSection("Decks in Cloud", null, true);
                table.addRow(-1, 3, "Toggle All", null, "Toggle All", null, false, true, null);
                for (VideoSync.DeckInfo deckInfo : VideoSync.getDeckInfos())
                    table.addOption(-1, 13, deckInfo.name, null, deckInfo.markedForDelete, deckInfo);
            }

        }

        return table;
    }

    /**
     * A non-null responseText is an error message, shown as an alert with no other effect. Null
     * means success: most account actions finish so the calling screen can redraw in onRestart,
     * Forgot stays open, DeleteAccount leaves for the deck list, and the deck actions redraw with
     * the new infos.
     */
    private void onServerResult(final String action, String responseText) {
        if (responseText != null) {
            appUtil.showAlert("Error", responseText, 1, null);
            return;
        }

        if (action.equals("CreateAccount")) {
            finish();
        } else if (action.equals("Login")) {
            finish();
        } else if (action.equals("UpdateEmail")) {
            finish();
        } else if (action.equals("UpdatePassword")) {
            finish();
        } else if (action.equals("Forgot")) {
            // The screen stays open so the temporary password can be entered in the second part of
            // the same form.
            appUtil.showAlert(null, "If the email address was found in our system, an email has been sent with instructions.", 1, null);
        } else if (action.equals("LoginWithTemp")) {
            finish();
        } else if (action.equals("DeleteAccount")) {
            // The navigation callback does nothing. Clearing the session before leaving is the
            // only extra step after account deletion.
            AccountService.clearSession();
            Callback callback = new Callback() {
                @Override
                public void onResult(Object item, Object param2) {

                }
            };
            globalState.helper.navigateToDecks(callback);
        } else if (action.equals("GetServerDeckInfo")) {
            refreshTable();
        } else if (action.equals("DeleteDecks")) {
            refreshTable();
        }
    }

    /**
     * The checked argument (forceSelected) is not read here. Option rows are read through
     * cell.isChecked(), and text rows through cell.getText(). Text edits only store values, and
     * checks happen when the action row is tapped, so a field still holds its last text even after
     * the row is changed elsewhere.
     */
    private void onCellEdited(TableRow cell, boolean checked) {
        int sectionPos = cell.getSectionIndex();
        cell.clearSelection();

        // Taken from the tapped cell so the toggle and delete branches can walk its sections by
        // index.
        TableDef table = cell.getTableDef();

        if (mode.equals("MainLoggedOut")) {

            if (cell.getKey().equals("Create Account")) {
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "CreateAccount");
            } else if (cell.getKey().equals("Sign In")) {
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "SignIn");
            }

        } else if (mode.equals("CreateAccount")) {

            if (cell.getKey().equals("Email")) {
                email = cell.getText();
            } else if (cell.getKey().equals("Password")) {
                password = cell.getText();
            } else if (cell.getKey().equals("Confirm Password")) {
                confirmPassword = cell.getText();
            } else if (cell.getKey().equals("Create Account")) {
                // Checks run in order: email null, no "@", password null, confirm null, mismatch.
                // The first failure shows an alert and no request is sent.
                appUtil.hideKeyboard(this);

                if (email == null) {
                    appUtil.showAlert(null, "Please enter an email address.", 1, null);
                } else if (!email.contains("@")) {
                    // Only the presence of "@" is checked, so "a@" passes.
                    appUtil.showAlert(null, "Email needs a @ symbol.", 1, null);
                } else if (password == null) {
                    appUtil.showAlert(null, "Please enter a password.", 1, null);
                } else if (confirmPassword == null) {
                    appUtil.showAlert(null, "Please re-enter a password.", 1, null);
                } else if (!password.equals(confirmPassword)) {
                    appUtil.showAlert(null, "Passwords do not match.", 1, null);
                } else {
                    startRequest("CreateAccount");
                }
            }

        } else if (mode.equals("SignIn")) {

            if (cell.getKey().equals("Email")) {
                email = cell.getText();
            } else if (cell.getKey().equals("Password")) {
                password = cell.getText();
            } else if (cell.getKey().equals("Sign In")) {
                appUtil.hideKeyboard(this);
                if (email == null) {
                    appUtil.showAlert(null, "Please enter an email address.", 1, null);
                } else if (!email.contains("@")) {
                    appUtil.showAlert(null, "Email needs a @ symbol.", 1, null);
                } else if (password == null) {
                    appUtil.showAlert(null, "Please enter a password.", 1, null);
                } else {
                    startRequest("Login");
                }
            } else if (cell.getKey().equals("Forgot Password")) {
                appUtil.hideKeyboard(this);
                // Changes mode in place instead of opening a new screen. The form fields are not
                // cleared, so an email typed on SignIn is still used here.
                mode = "ForgotPassword";
                refreshTable();
            }

        } else if (mode.equals("ForgotPassword")) {

            if (cell.getKey().equals("Email")) {
                email = cell.getText();
            } else if (cell.getKey().equals("Temporary Password")) {
                // The temporary password goes into currentPassword, which sendRequest passes to
                // loginWithTemp together with the new password.
                currentPassword = cell.getText();
            } else if (cell.getKey().equals("New Password")) {
                password = cell.getText();
            } else if (cell.getKey().equals("Confirm Password")) {
                confirmPassword = cell.getText();
            } else if (cell.getKey().equals("Email Password Reset")) {
                appUtil.hideKeyboard(this);
                if (email == null) {
                    appUtil.showAlert(null, "Please enter your email address.", 1, null);
                } else {
                    startRequest("Forgot");
                }
            } else if (cell.getKey().equals("Sign In")) {
                // Login with temp
                appUtil.hideKeyboard(this);
                if (email == null) {
                    appUtil.showAlert(null, "Please enter your email address.", 1, null);
                } else if (currentPassword == null) {
                    appUtil.showAlert(null, "Please enter your temporary password.", 1, null);
                } else if (password == null) {
                    appUtil.showAlert(null, "Please enter a new password.", 1, null);
                } else if (confirmPassword == null) {
                    appUtil.showAlert(null, "Please re-enter your new password.", 1, null);
                } else if (!password.equals(confirmPassword)) {
                    appUtil.showAlert(null, "Passwords do not match.", 1, null);
                } else {
                    startRequest("LoginWithTemp");
                }
            }

        } else if (mode.equals("MainLoggedIn")) {

            if (cell.getKey().equals("Toggle Sync")) {

                // Enabling sync also calls setSyncDone(true). The redraw updates the enabled state
                // of the Sync Now row.
                globalState.settings.cloudSyncOn = cell.isChecked();
                if (globalState.settings.cloudSyncOn) {
                    globalState.settings.getDeckDatabase().setSyncDone(true);
                }

                refreshTable();

            } else if (cell.getKey().equals("Sync Now")) {
                // Sync is the only action sendRequest runs without a loading dialog.
                startRequest("Sync");
            } else if (cell.getKey().equals("My Account")) {
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "MyAccount");
            } else if (cell.getKey().equals("Only Sync on Wi-Fi")) {
                globalState.settings.getDeckDatabase().setSyncWifiOnly(cell.isChecked());
            } else if (cell.getKey().equals("Log")) {
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "Log");
            } else if (cell.getKey().equals("Clear Warnings")) {
                SyncLog.resetWarnings();
                refreshTable();
            } else if (cell.getKey().equals("Decks to Sync")) {
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "DecksToSync");
            } else if (cell.getKey().equals("Delete Decks in Cloud")) {
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "DeleteDecks");
            } else if (cell.getKey().equals("Sync Location")) {
                // Looks up the option group stored under "Sync Change Location" and opens it in
                // ScreenActivity against the data store.
                OptionGroup optionGroup = (OptionGroup) globalState.settings.getTranslationMap().get("Sync Change Location");
                appUtil.openActivityWithArgs(this, ScreenActivity.class, optionGroup, globalState.settings.getDataStore());
            } else if (cell.getKey().equals("Store Media On")) {
                // Set before opening so onRestart redraws with the new media location or Dropbox
                // login state.
                pendingRefresh = true;
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "StoreMediaOn");
            } else if (cell.getKey().equals("Dropbox Login")) {
                pendingRefresh = true;
                globalState.settings.getRandom().openScreen("Dropbox Login", this);
            }

        } else if (mode.equals("SyncLocation")) {

        } else if (mode.equals("StoreMediaOn")) {

            // The tag is the Integer 0 or 1 from buildTableDef. This screen stays open, and the
            // parent redraws later through pendingRefresh.
            settings.getDeckDatabase().setStoreMediaOn((Integer) cell.getTag());

        } else if (mode.equals("MyAccount")) {

            if (cell.getKey().equals("Sign Out")) {
                appUtil.hideKeyboard(this);
                // The session is cleared and the screen closes. The Main screen's onRestart then
                // switches to MainLoggedOut if settings.accountId is null.
                AccountService.clearSession();
                finish();
            } else if (cell.getKey().equals("Current Password")) {
                currentPassword = cell.getText();
            } else if (cell.getKey().equals("New Email")) {
                email = cell.getText();
            } else if (cell.getKey().equals("New Password")) {
                password = cell.getText();
            } else if (cell.getKey().equals("Confirm Password")) {
                confirmPassword = cell.getText();
            } else if (cell.getKey().equals("Update Email")) {
                appUtil.hideKeyboard(this);
                // The new email is checked for null before the current password, and for "@" last.
                if (email == null) {
                    appUtil.showAlert(null, "Please enter a new email address.", 1, null);
                } else if (currentPassword == null) {
                    appUtil.showAlert(null, "Please enter your current password.", 1, null);
                } else if (!email.contains("@")) {
                    appUtil.showAlert(null, "Email needs a @ symbol.", 1, null);
                } else {
                    startRequest("UpdateEmail");
                }
            } else if (cell.getKey().equals("Update Password")) {
                appUtil.hideKeyboard(this);
                // Checks run in order: new password, current password, confirm, mismatch.
                if (password == null) {
                    appUtil.showAlert(null, "Please enter a new password.", 1, null);
                } else if (currentPassword == null) {
                    appUtil.showAlert(null, "Please enter your current password.", 1, null);
                } else if (confirmPassword == null) {
                    appUtil.showAlert(null, "Please re-enter new password.", 1, null);
                } else if (!password.equals(confirmPassword)) {
                    appUtil.showAlert(null, "Passwords do not match.", 1, null);
                } else {
                    startRequest("UpdatePassword");
                }
            } else if (cell.getKey().equals("Delete Account")) {
                // Opens a separate confirmation screen. Only its single Delete Account row sends
                // the request.
                appUtil.openActivityWithArgs(this, Cloud2Activity.class, "DeleteAccount");
            }

        } else if (mode.equals("DeleteAccount")) {

            if (cell.getKey().equals("Delete Account")) {
                startRequest("DeleteAccount");
            }

        } else if (mode.equals("Log")) {

            if (cell.getKey().equals("Email Log")) {
                // Sends the full log text, the same call used on the Log table, through the
                // helper's email sharing.
                String logText = SyncLog.getLogText(true, true);
                appUtil.shareByEmail("Flashcards Deluxe - " + appUtil.translate("Sync Log"), logText, null, this);
            }

        } else if (mode.equals("DecksToSync")) {

            if (cell.getKey().equals("Sync New Decks")) {

                globalState.settings.getDeckDatabase().setSyncNewDecks(cell.isChecked());

            } else if (cell.getKey().startsWith("Toggle All")) {

                // Flips every row in the tapped row's section. The toggle row itself has a null
                // tag and is skipped. A DeckInfo with a local deck is flipped through
                // setHidden2(!isImportant()), a cloud-only DeckInfo flips its checked flag, and
                // any other tag is treated as a Deck.
                TableSection section = table.getSections().get(sectionPos);
                ArrayList<TableRow> cellGroup = section.getRows();
                for (TableRow cell2 : cellGroup) {
                    if (cell2.getTag() != null) {
                        if (cell2.getTag() instanceof VideoSync.DeckInfo) {
                            VideoSync.DeckInfo deckInfo = (VideoSync.DeckInfo) cell2.getTag();
                            if (deckInfo.deck != null)
                                deckInfo.deck.setHidden2(!deckInfo.deck.isImportant());
                            else
                                deckInfo.checked = !deckInfo.checked;
                        } else {
                            Deck deck = (Deck) cell2.getTag();
                            deck.setHidden2(!deck.isImportant());
                        }
                    }
                }
                // Called after every deck selection change, as Toggle Sync does when sync is
                // enabled.
                globalState.settings.getDeckDatabase().setSyncDone(true);

                refreshTable();

            } else {

                // A single row sets the new state from cell.isChecked() rather than inverting it,
                // so the stored value follows the checkbox.
                if (cell.getTag() instanceof VideoSync.DeckInfo) {
                    VideoSync.DeckInfo deckInfo = (VideoSync.DeckInfo) cell.getTag();
                    if (deckInfo.deck != null)
                        deckInfo.deck.setHidden2(cell.isChecked());
                    else
                        deckInfo.checked = cell.isChecked();
                } else {
                    Deck deck = (Deck) cell.getTag();
                    deck.setHidden2(cell.isChecked());
                }
                globalState.settings.getDeckDatabase().setSyncDone(true);
            }

        } else if (mode.equals("DeleteDecks")) {

            if (cell.getKey().equals("Delete Decks")) {

                // Collects the deckId of every DeckInfo marked for deletion in section 1. With no
                // cloud decks only section 0 exists, so the method returns. If nothing is marked,
                // no request is sent.
                ArrayList<Integer> repeatCounts = new ArrayList<Integer>();
                if (table.getSections().size() < 2)
                    return;
                TableSection section = table.getSections().get(1);
                ArrayList<TableRow> cellGroup = section.getRows();
                for (TableRow cell2 : cellGroup) {
                    if (cell2.getTag() != null) {
                        VideoSync.DeckInfo deckInfo = (VideoSync.DeckInfo) cell2.getTag();
                        if (deckInfo.markedForDelete)
                            repeatCounts.add(deckInfo.deckId);
                    }
                }

                if (repeatCounts.size() != 0) {
                    // On success onServerResult redraws, showing the infos as they are after the
                    // request.
                    sendRequest("DeleteDecks", repeatCounts);
                }

            } else if (cell.getKey().equals("Toggle All")) {

                // Flips markedForDelete for every tagged row in this section. The toggle row's
                // null tag is skipped.
                TableSection section = table.getSections().get(sectionPos);
                ArrayList<TableRow> cellGroup = section.getRows();
                for (TableRow cell2 : cellGroup) {
                    VideoSync.DeckInfo deckInfo = (VideoSync.DeckInfo) cell2.getTag();
                    if (deckInfo != null)
                        deckInfo.markedForDelete = !deckInfo.markedForDelete;
                }

                refreshTable();

            } else {

                // Records the checkbox state on the info so the Delete Decks branch can find it
                // later.
                VideoSync.DeckInfo deckInfo = (VideoSync.DeckInfo) cell.getTag();
                deckInfo.markedForDelete = cell.isChecked();

            }
        }
    }

    /**
     * Replaces the whole table with a fresh build for the current mode. Any change to rows, mode
     * or fetched infos needs this call to become visible.
     */
    private void refreshTable() {
        tableView.setTableDef(buildTableDef());
    }

    /**
     * Used for actions that need no parameter. Only DeleteDecks passes one, through sendRequest.
     */
    private void startRequest(final String action) {
        sendRequest(action, null);
    }

    /**
     * Every action except Sync shows a loading dialog first. The shared callback casts the reply
     * to a String, where null means success, dismisses dialogs and hands the reply to
     * onServerResult. For Sync, the callback is replaced so that it goes to the deck list and then
     * starts VideoSync. onServerResult is never called for Sync, and nothing happens if a sync is
     * already running.
     */
    private void sendRequest(final String action, Object param) {
        if (!action.equals("Sync"))
            globalState.helper.showLoadingDialogFor(this);
        Callback callback = new Callback() {
            @Override
            public void onResult(Object item, Object param2) {
                String responseText = (String)item;
                globalState.helper.dismissDialogs();
                onServerResult(action, responseText);
            }
        };

        if (action.equals("CreateAccount")) {
            AccountService.createAccount(email, password, appUtil.getServerUrl(), callback);
        } else if (action.equals("Login")) {
            AccountService.login(email, password, appUtil.getServerUrl(), callback);
        } else if (action.equals("UpdateEmail")) {
            AccountService.updateEmail(currentPassword, email, appUtil.getServerUrl(), callback);
        } else if (action.equals("UpdatePassword")) {
            AccountService.updatePassword(currentPassword, password, appUtil.getServerUrl(), callback);
        } else if (action.equals("Forgot")) {
            AccountService.forgotPassword(email, appUtil.getServerUrl(), callback);
        } else if (action.equals("LoginWithTemp")) {
            AccountService.loginWithTemp(email, currentPassword, password, appUtil.getServerUrl(), callback);
        } else if (action.equals("DeleteAccount")) {
            // Only the server URL is passed. No credentials from this screen's fields are sent.
            AccountService.deleteAccount(appUtil.getServerUrl(), callback);
        } else if (action.equals("GetServerDeckInfo")) {
            VideoSync.fetchDeckInfo(callback);
        } else if (action.equals("DeleteDecks")) {
            VideoSync.deleteDecks((ArrayList<Integer>)param, callback);
        } else if (action.equals("Sync")) {
            if (!SyncManager.isRunning()) {
                callback = new Callback() {
                    @Override
                    public void onResult(Object item, Object param2) {
                        VideoSync.startSync();
                    }
                };
                globalState.helper.navigateToDecks(callback);
            }
        }
    }

    /**
     * Only tab 10, which onCreate assigns to the Main modes, opens a help page.
     */
    private void showHelpFor(int tab) {
        if (tab == 10 /* Sync (App Server) */)
            appUtil.openActivityAnimatedWithArgs(this, HelpActivity.class, "Sync (App Server)");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the base class reports a restart after low memory.
        if (restartedAfterLowMemory)
            return;

        // Arguments
        mode = (String)appUtil.getExtraArgs().get(0);
        // The shared argument list is cleared after reading, so the next screen opened starts with
        // an empty list.
        appUtil.getExtraArgs().clear();

        // Content view
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);

        // Title chosen by mode and then translated. Unlisted modes, such as SyncLocation, use the
        // mode string itself.
        String caption;
        if (mode.equals("MainLoggedIn") || mode.equals("MainLoggedOut"))
            caption = "Sync";
        else if (mode.equals("CreateAccount"))
            caption = "Sync";
        else if (mode.equals("SignIn"))
            caption = "Sync";
        else if (mode.equals("ForgotPassword"))
            caption = "Forgot Password";
        else if (mode.equals("MyAccount"))
            caption = "My Account";
        else if (mode.equals("DeleteAccount"))
            caption = "Sync";
        else if (mode.equals("Log"))
            caption = "Sync";
        else if (mode.equals("DecksToSync"))
            caption = "Decks to Sync";
        else if (mode.equals("DeleteDecks"))
            caption = "Delete Decks in Cloud";
        else if (mode.equals("StoreMediaOn"))
            caption = "Store Media On";
        else
            caption = mode;
        caption = appUtil.translate(caption);
        // Main modes get tab 10, which the title bar reports back through onAction to showHelpFor.
        int tab = 0;
        if (mode.startsWith("Main"))
            tab = 10; // Sync (App Server)
        titleBar = new FooterView(this, caption, true, 11, tab, new TabListener() {
            @Override
            public void onAction(int tab) {
                showHelpFor(tab);
            }
        });
        frame.addView(titleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setTitle(titleBar.getTitle());

        // The table is built once here and later replaced by refreshTable. Row taps are passed to
        // onCellEdited along with the forceSelected flag.
        tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow cell, boolean forceSelected) {
                Cloud2Activity.this.onCellEdited(cell, forceSelected);
            }
        });
        frame.addView(tableView, appUtil.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

        // Activity setup
        initLayout(frame);

        // Notifications for sync
        if (mode.equals("MainLoggedIn") || mode.equals("MainLoggedOut")) {
            // Only the Main screens show the sync state, so only they register for progress
            // broadcasts.
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SyncProgress"));
        }

        if (mode.equals("DecksToSync") || mode.equals("DeleteDecks")) {
            // The deck screens fetch server deck infos when they open. Until the reply arrives,
            // buildTableDef returns an empty table.
            startRequest("GetServerDeckInfo");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base class tears down, for every mode.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when a child screen closes. Only the first matching case applies: signed in, signed
        // out, email changed, or a pending refresh. If an earlier case matches, pendingRefresh
        // stays set and is used on a later restart.
        if ((mode.equals("MainLoggedOut")) && (settings.accountId != null)) {
            // Signed in
            mode = "MainLoggedIn";
            refreshTable();
        } else if ((mode.equals("MainLoggedIn")) && (settings.accountId == null)) {
            // Signed out
            mode = "MainLoggedOut";
            refreshTable();
        } else if ((mode.equals("MainLoggedIn")) && (savedFooter != null) && !savedFooter.equals(settings.cloudEmail)) {
            // Email updated?
            refreshTable();
        } else if (pendingRefresh) {
            refreshTable();
            pendingRefresh = false;
        }
    }
}
