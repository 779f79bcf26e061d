/*
 * Runs the deck download, update, export, login and full-database backup and restore screens. It
 * builds the option screens once into the shared translation map and answers their value, choice
 * and button requests through navCallback. Most requests become a parameter map handed to
 * DeckImporter or DeckExporter. Long network and file work runs on plain threads, and each result
 * is posted back through helper.getHandler() into an on… handler that updates appState and shows
 * alerts. Controller fields carry state between calls, for example quizletId is set when the
 * Quizlet export screen opens and is later used by its Export button.
 */
package app.deck;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.MultiDeckIOActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.FELoginActivity;
import com.elrarix.flashcards.activity2.QuizletLoginActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.sync.SyncManager;

import app.model.DocumentInfo;
import app.model.FileEntry;
import app.model.SpellStore;

import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.DialogListener;

import app.settings.AppHelper;
import app.settings.AppSettings;

import table.MenuSection;
import table.OptionGroup;
import table.OptionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DeckSyncController {
    /**
     * Shared singletons read by every method. settings is fetched once from
     * appState.getDeckDatabase() when the class loads. Its getters and setters hold the option
     * values of these screens under the method names used in getValueFor and setValueFor, for
     * example Export Media is kept with setShowReading and getShowReading.
     */
    private static final AppHelper helper = AppHelper.getInstance();
    private static final AppSettings appState = AppSettings.getInstance();
    private static final GlobalOptions settings = appState.getDeckDatabase();

    /**
     * Screen that later background results report to. It is set by startUpdate and by the Quizlet
     * and Cram export and login buttons, then used by the completion handlers to reload or switch
     * screens.
     */
    private ScreenActivity currentScreen;
    public int importMode;
    public int fileNumber;
    public boolean encryptExport;

    /**
     * Deck code for the App Server export screen. It is suggested from the current deck's label
     * when that screen opens, can be edited there, and is checked for emptiness before
     * exportToAppServer runs.
     */
    private String exportDeckCode;
    /**
     * Remote set ids for the current export, where 0 means none. getValueFor shows 0 as an empty
     * field, and the export buttons then read Create New instead of Replace Existing.
     */
    private int quizletId;
    private int cramId;
    private int libraryId;

    /**
     * Set true by the cloud login and logout buttons and cleared by openScreen. hasPendingChanges
     * reports it to the caller.
     */
    private boolean loginPending;
    /**
     * Counts that are only zeroed here, by importLocalDeck and updateFromStorage when needsReset
     * is true; any other change comes through the public setters.
     */
    private int pendingDeckCount;
    private int pendingCardCount;

    /**
     * Building in the constructor lets any instance open the screens. buildDeckScreens returns at
     * once when the shared map already holds them.
     */
    public DeckSyncController() {
        buildDeckScreens();
    }

    /**
     * One listener for every confirmation alert shown here. onConfirm picks the action by the
     * alert title, so each title passed to showAlert must match one of its string comparisons
     * exactly.
     */
    private DialogListener confirmCallback = new DialogListener() {
        @Override
        public void onDialogResult(String title, String msg, int whichButton) {
            onConfirm(title, msg, whichButton);
        }
    };

    /**
     * Receives DeckImporter.importDeckAsync results as a HashMap in the first argument; the second
     * argument is ignored.
     */
    private Callback downloadCallback = new Callback() {
        @Override
        public void onResult(Object param1, Object param2) {
            HashMap info = (HashMap)param1;
            onDownloadResult(info);
        }
    };

    /**
     * Receives DeckExporter.startExport results; onExportResult reads the ErrorMsg and ExportTo
     * keys from the map.
     */
    private Callback exportCallback = new Callback() {
        @Override
        public void onResult(Object param1, Object param2) {
            HashMap info = (HashMap)param1;
            onExportResult(info);
        }
    };

    /**
     * Adapter handed to ScreenActivity together with an OptionGroup. Every screen built here calls
     * back through it, so one controller instance serves all of them. Each method forwards to a
     * public method below that branches on the item's key string.
     */
    private ActionHandler navCallback = new ActionHandler() {
        @Override
        public void setValue(OptionItem item, String newValue, ScreenActivity activity) {
            setValueFor(item, newValue, activity);
        }

        @Override
        public ArrayList getChoices(OptionItem item) {
            return getOptionsFor(item);
        }

        @Override
        public String getValue(OptionItem item) {
            return getValueFor(item);
        }

        @Override
        public String validateValue(OptionItem item, String value) {
            return DeckSyncController.this.getEditHint(item, value);
        }

        @Override
        public void onButton(OptionItem item, ScreenActivity activity) {
            DeckSyncController.this.handleAction(item, activity);
        }

        @Override
        public String getAllDecksValue(OptionItem item) {
            return DeckSyncController.this.getFooterText(item);
        }

        @Override
        public void onValueChanged(OptionItem item, String type, Deck deck1, Deck deck2, boolean flag) {
            DeckSyncController.this.onDeckChanged(item, type, deck1, deck2, flag);
        }

        @Override
        public String getDeckValue(OptionItem item, Deck deck, Deck deck2) {
            return DeckSyncController.this.getHeaderText(item, deck, deck2);
        }
    };

    /**
     * Opens a prebuilt screen by its map key with navCallback attached. Clearing loginPending
     * first means hasPendingChanges only reflects logins and logouts started from this opening on.
     */
    public void openScreen(String screenKey, Activity host) {
        loginPending = false;
        OptionGroup screen = (OptionGroup)appState.getTranslationMap().get(screenKey);
        helper.setExtraArgs(screen, navCallback);
        helper.openActivityAnimated(host, ScreenActivity.class);
    }

    /**
     * Chooses the update path from the current deck's label prefix, checked in order; the first
     * match returns. D:, G:, O: and S: labels open the multi-deck I/O activity with a mode string.
     * Q:, C: and L: labels ask to re-download. Any other label opens the Replace and Append
     * download screen.
     */
    public void startUpdate(ScreenActivity screen) {
        Deck deck = appState.getCurrentDeck();
        currentScreen = screen;
        if (deck.getLabel2().startsWith("D:")) {
            helper.setExtraArgs("Dropbox Update", null);
            helper.openActivity(screen, MultiDeckIOActivity.class);
            return;
        }
        if (deck.getLabel2().startsWith("G:")) {
            helper.setExtraArgs("Google Update", null);
            helper.openActivity(screen, MultiDeckIOActivity.class);
            return;
        }
        if (deck.getLabel2().startsWith("O:")) {
            helper.setExtraArgs("OneDrive Update", null);
            helper.openActivity(screen, MultiDeckIOActivity.class);
            return;
        }
        if (deck.getLabel2().startsWith("S:")) {
            helper.setExtraArgs("Local Update", null);
            helper.openActivity(screen, MultiDeckIOActivity.class);
            return;
        }
        // All three re-download prompts use button style 2 and confirmCallback. onConfirm starts
        // the matching redownload only when button 1 is chosen.
        if (deck.getLabel2().startsWith("Q:")) {
            helper.showAlert("Re-download Quizlet Deck?", "Your existing cards will be replaced.\n(Card streaks will be maintained.) || Update Quizlet Confirm", 2, confirmCallback);
            return;
        }
        if (deck.getLabel2().startsWith("C:")) {
            helper.showAlert("Re-download Cram Deck?", "Your existing cards will be replaced.\n(Card streaks will be maintained.) || Update Quizlet Confirm", 2, confirmCallback);
            return;
        }
        if (deck.getLabel2().startsWith("L:")) {
            helper.showAlert("Re-download Library Deck?", "Your existing cards will be replaced.\n(Card streaks will be maintained.) || Update Quizlet Confirm", 2, confirmCallback);
            return;
        }
        // Labels with none of the prefixes above, such as plain deck codes or web addresses, reach
        // the Replace and Append screen. Its buttons are handled in handleAction.
        OptionGroup group = (OptionGroup)appState.getTranslationMap().get("Download Existing Deck");
        helper.setExtraArgs(group, navCallback);
        helper.openActivity(screen, ScreenActivity.class);
    }

    public void onDeckChanged(OptionItem item, String value, Deck deck1, Deck deck2, boolean flag) {
    }

    public String getFooterText(OptionItem item) {
        return null;
    }

    public String getHeaderText(OptionItem item, Deck deck1, Deck deck2) {
        return null;
    }

    /**
     * Handles DeckExporter results. An error ending in "canceled." is treated as a user cancel and
     * gives no alert. The Library target dismisses its dialog whether or not there was an error.
     * On success App Server shows the deck code from the result, Quizlet shows a plain notice, and
     * other targets show nothing.
     */
    private void onExportResult(HashMap result) {
        String error = (String)result.get("ErrorMsg");
        String target = (String)result.get("ExportTo");
        if (error != null) {
            if (!error.endsWith("canceled.")) {
                helper.showAlert("Export Error", error, 1, null);
            }
            if (target.equals("Library")) {
                helper.dismissDialog();
            }
        } else {
            if (target.equals("App Server")) {
                String code = (String)result.get("ExportDeckCode");
                // For a result code of spanish101 the message reads "Deck Code: spanish101" once
                // the label is translated.
                helper.showAlert("Export Finished", String.format(Locale.US, "%s: %s", new Object[]{helper.translate("Deck code || Deck Code"), code}), 1, null);
                return;
            }
            if (target.equals("Library")) {
                helper.dismissDialog();
            } else if (target.equals("Quizlet")) {
                helper.showAlert(null, "Export Finished", 1, null);
            }

        }
    }

    /**
     * Runs on the handler after CramUploadTask. On success the export button label is rebuilt from
     * cramId and the screen reloaded so the label shows. cramId itself is not changed here.
     */
    private void onCramExportDone(String error) {
        helper.dismissProgress();
        if (error == null) {
            updateCramExportButton();
            currentScreen.reload();
            helper.showAlert(null, "Done.", 1, null);
        } else {
            helper.showAlert("Cram Error", error, 1, null);
        }
    }

    private void onQuizletExportDone(String error) {
        boolean isQuizletDeck;
        Deck deck;
        helper.dismissProgress();
        if (error == null) {
            isQuizletDeck = appState.getCurrentDeck().getLabel2().startsWith("Q:");
            deck = appState.getCurrentDeck();
            // Remembers the uploaded set so that a second export replaces it. The label "Q:12345"
            // gives 12345 once the two-character prefix is dropped; any other label falls back to
            // deck.getLimit2().
            quizletId = isQuizletDeck ? helper.parseIntSafe(deck.getLabel2().substring(2)) : deck.getLimit2();
            updateQuizletExportButton();
            currentScreen.reload();
            helper.showAlert(null, "Done.", 1, null);
        } else {
            helper.showAlert("Quizlet Error", error, 1, null);
        }
    }

    /**
     * Completes the Quizlet login after QuizletImportTask has exchanged the code. A non-null
     * info.path carries error text, shown with info.mimeType as the alert title. Otherwise the
     * token and user id are copied from info.attributes into appState, and the current screen
     * switches in place to the export screen. taskRunning is cleared in both cases because
     * startQuizletDownload set it.
     */
    private void onQuizletLoginDone(final DocumentInfo info) {
        helper.dismissDialog();
        appState.taskRunning = false;
        if (info.path != null) {
            helper.showAlert(info.mimeType, info.path, 1, null);
        } else {
            HashMap map = info.attributes;
            appState.quizletTokenString = helper.toStringValue(map.get("access_token"));
            appState.quizletUser = helper.toStringValue(map.get("user_id"));
            appState.quizletCanWrite = true;
            currentScreen.showScreen("Export Deck - Quizlet");
        }
    }

    /**
     * Same shape as onQuizletLoginDone, for Cram. It also stores the user name, the refresh token
     * and an expiry.
     */
    private void onCramLoginDone(final DocumentInfo info) {
        helper.dismissDialog();
        appState.taskRunning = false;
        if (info.path != null) {
            helper.showAlert(info.mimeType, info.path, 1, null);
        } else {
            HashMap map = info.attributes;
            appState.feUser = helper.toStringValue(map.get("user_name"));
            appState.feTokenString = helper.toStringValue(map.get("access_token"));
            appState.feRefreshTokenString = helper.toStringValue(map.get("refresh_token"));
            int expiresIn = helper.toIntValue(map.get("expires_in"));
            // The expiry is expires_in added to helper.nowSeconds(), so expires_in 3600 stores a
            // value 3600 above the current reading.
            appState.feTokenExpires = helper.nowSeconds() + expiresIn;
            appState.cramCanWrite = true;
            currentScreen.showScreen("Export Deck - Cram");
        }
    }

    /**
     * Shows the backup list returned by RestoreTask. If path holds an error it is shown instead,
     * and any message containing 404 becomes a no-backups notice. Otherwise each visible .sql
     * entry becomes a DocumentInfo: path is the real file name and title a display name. The list
     * is sorted and each entry is added to the Restore Select screen with the file name as its
     * tag, which handleAction later passes on to Restore Confirmation.
     */
    private void showRestoreSelect(final DocumentInfo libResult, ScreenActivity host) {
        helper.dismissDialog();
        appState.taskRunning = false;
        if (libResult.path != null) {
            if (libResult.path.indexOf("404") != -1) {
                libResult.path = "No backups found.";
            }
            helper.showAlert("Error", libResult.path, 1, null);
            return;
        }
        ArrayList<DocumentInfo> filteredFiles = new ArrayList<>();
        for (FileEntry entry : (ArrayList<FileEntry>) libResult.links) {
            if (!entry.hidden && entry.name.endsWith(".sql")) {
                String name;
                // Names made by backupDatabase are "Flashcards " (11 characters), the 15-character
                // yyyy-MM-dd HHmm stamp and ".sql": 30 in all. Characters 11 to 23 are the date
                // and hour and 24 to 25 the minutes, so the title becomes yyyy-MM-dd HH:mm. Any
                // other length shows the raw file name.
                if (entry.name.length() == 30) {
                    name = String.format(Locale.US, "%s:%s", entry.name.substring(11, 24), entry.name.substring(24, 26));
                } else {
                    name = entry.name;
                }
                DocumentInfo doc = new DocumentInfo();
                doc.path = entry.name;
                doc.title = name;
                filteredFiles.add(doc);
            }
        }
        // DateComparator sorts titles in descending string order. Stamped titles start with the
        // year, so the newest backup comes first.
        Collections.sort(filteredFiles, new DateComparator());
        OptionGroup section = (OptionGroup)appState.getTranslationMap().get("Restore Select");
        section.setSection(0);
        for (DocumentInfo item : filteredFiles) {
            section.b(0, "Restore Select", item.title, "Button L w Arrow", null, 0, null, null, null, false, 0, item.path);
        }
        helper.setExtraArgs(section, navCallback);
        helper.openActivity(host, ScreenActivity.class);
    }

    /**
     * Routes every alert answered through confirmCallback by its exact title. Button 1 confirms
     * the re-download prompts, Replace and Append. The keep-media question acts on either answer.
     * downloadFromUrl negates its keepExistingFiles argument before storing it as
     * KeepExistingFiles.
     */
    private void onConfirm(String title, String msg, int whichButton) {
        Deck deck = appState.getCurrentDeck();
        if (title.equals("Re-download Library Deck?") && whichButton == 1) {
            redownloadLibrary(deck);
        } else {
            if (title.equals("Re-download Quizlet Deck?") && whichButton == 1) {
                redownloadQuizlet(deck);
                return;
            }
            if (title.equals("Re-download Cram Deck?") && whichButton == 1) {
                redownloadFE(deck);
                return;
            }
            if (title.equals("Replace Cards?") && whichButton == 1) {
                // The keep-media question is asked only when the path from
                // deck.getDeckPrefix(false) exists. When it does not, the download starts at once
                // with keepExistingFiles true, which downloadFromUrl turns into KeepExistingFiles
                // false.
                if (helper.fileExists(deck.getDeckPrefix(false))) {
                    helper.showAlert("Keep existing picture/sound files to speed up download? || Keep Media Q Title", "If a picture or sound file is to be downloaded and the file name already exists on your device, do you want to use the existing version?  If no, files will be re-downloaded / replaced. || Keep Media Q Msg", 3, confirmCallback);
                } else {
                    downloadFromUrl(deck, true, false);
                }
            } else {
                if (title.equals("Append Cards?") && whichButton == 1) {
                    downloadFromUrl(deck, false, true);
                    return;
                }
                // Button 1 gives downloadFromUrl(deck, false, false), so KeepExistingFiles is
                // true. Any other button gives true for keepExistingFiles, so KeepExistingFiles is
                // false.
                if (title.equals("Keep existing picture/sound files to speed up download? || Keep Media Q Title")) {
                    downloadFromUrl(deck, whichButton != 1, false);
                    return;
                }
                // Answer to the question from onDownloadResult. Button 1 makes the decks activity
                // current, pauses it and finishes the current activity.
                if (title.equals("Download Finished") && whichButton == 1) {
                    helper.setCurrentActivity(appState.getDecksActivity());
                    helper.setPaused(true);
                    appState.getActivity().finish();
                    return;
                }
            }
        }
    }

    /**
     * Shows a loading dialog, sets appState.taskRunning and lists the Backups/ folder on a new
     * thread. showRestoreSelect clears the flag when the list arrives.
     */
    private void startRestore(ScreenActivity host) {
        helper.showLoadingDialog(host);
        appState.taskRunning = true;
        new Thread(new RestoreTask(host)).start();
    }

    /**
     * Called from the callback set up in startQuizletLogin: the first value is treated as an error
     * and the second as the code to exchange. The login activity is finished and currentScreen
     * becomes appState's activity again before either branch, so the alert or loading dialog that
     * follows attaches to that screen.
     */
    private void onQuizletLoginResult(String error, String userId) {
        appState.getActivity().finish();
        appState.setActivity(currentScreen);
        if (error != null) {
            helper.showAlert(null, error, 1, null);
        } else {
            startQuizletDownload(userId);
        }
    }

    /**
     * Creates the option screens this controller serves and puts each OptionGroup into the shared
     * translation map. openScreen, startUpdate and handleAction fetch them there by string keys
     * such as "Export Deck - Dropbox". The group objects are shared, so later code changes their
     * footers, titles, enabled states and labels in place instead of building new ones.
     */
    private void buildDeckScreens() {
        OptionGroup group;
        OptionGroup screen, group1, group3;
        HashMap map = appState.getTranslationMap();
        // The map outlives any one controller, so this key check stops a second instance from
        // building the screens again.
        if (map.containsKey("Add Private Deck")) {
            return;
        }
        screen = new OptionGroup("Add Private Deck", "Private Deck", null, "Help: Private Deck", null);
        map.put(screen.f(), screen);
        appState.isNonEnglish();
        screen.d("Download Private Deck", null);
        screen.b(0, "Deck Code", null, "Value 2", "Edit", 2, null, null, null, false, 0, null);
        screen.a(0, "Add Private Deck", "Download Cards", "Button", null);
        group1 = new OptionGroup("Add Dropbox Options", "Dropbox Options", "Help: Dropbox", "Modal Done", "Back");
        map.put(group1.f(), group1);
        group1.d("", null);
        group1.a(0, "Dropbox Logout", "Logout", "Button", null);
        group1.d("", null);
        group1.c(1, "Text Format", null, "Value 1", "List", null, null);
        String dropboxPath = "";
        // The Dropbox path shown in the footer depends on appState.getFolderPath(). A
        // one-character value selects one of two app-folder paths, chosen by customLite; any other
        // value selects the root-folder path.
        if (appState.getFolderPath().length() == 1) {
            if (appState.customLite) {
                dropboxPath = "/Dropbox/Apps/Flashcards Deluxe Lite/";
            } else {
                dropboxPath = "/Dropbox/Apps/Flashcards Deluxe/";
            }
        } else {
            dropboxPath = "/Dropbox/Flashcards Deluxe/";
        }
        group1.d("", dropboxPath);
        group = new OptionGroup("Add Google Options", "Google Options", "Help: Google Drive", "Modal Done", "Back");
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "Google Logout", "Logout", "Button", null);
        group.d("", null);
        group.a(1, "Sort by Date", null, "Bool", null);
        group3 = new OptionGroup("Add OneDrive Options", "OneDrive Options", "Help: OneDrive", "Modal Done", "Back");
        map.put(group3.f(), group3);
        group3.d("", null);
        group3.a(0, "OneDrive Logout", "Logout", "Button", null);
        group3.d("", null);
        group3.c(1, "Text Format", null, "Value 1", "List", null, null);
        group3.d("", "/OneDrive/Apps/Flashcards Deluxe/");
        group = new OptionGroup("Download Existing Deck", "Download", null, "Help: Download / Update", "Deck");
        map.put(group.f(), group);
        group.d("\n", "All cards will be replaced, but card statistics will be maintained if text matches.\n\n || Replace All Cards Footer");
        group.a(0, "Replace", "Replace All Cards", "Button", null);
        group.d("", "Downloaded cards will be appended\nto the end of this deck. || Append Footer");
        group.a(1, "Append", null, "Button", null);
        group = new OptionGroup("Update Dropbox Options", "Dropbox Options", "Help: Dropbox", "Modal Done", "Back");
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "Dropbox Logout", "Logout", "Button", null);
        group.d("", null);
        group.a(1, "Append", null, "Bool", null);
        group.c(1, "Text Format", null, "Value 1", "List", null, null);
        group = new OptionGroup("Update Google Options", "Google Options", "Help: Google Drive", "Modal Done", "Back");
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "Append", null, "Bool", null);
        group = new OptionGroup("Update OneDrive Options", "OneDrive Options", "Help: OneDrive", "Modal Done", "Back");
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "Append", null, "Bool", null);
        group = screen = new OptionGroup("Export Deck - Main", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Export", null);
        group.a(0, "Export: App Server", "App Server", "Button w Arrow", null);
        group.a(0, "Export: Email", "Email", "Button w Arrow", null);
        group.b(0, "Export: Dropbox", "Dropbox", "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_dropbox, null);
        // The Google Drive export button is left out when appState.isKindle is set.
        if (!appState.isKindle) {
            group.b(0, "Export: Google Drive", "Google Drive", "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_google, null);
        }
        group.b(0, "Export: OneDrive", "OneDrive", "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_onedrive, null);
        group.b(0, "Export: Local Storage", "Local Storage", "Button w Arrow", null, 0, null, null, null, false, 0, null);
        group.d("Export / Share", null);
        group.b(1, "Export: Shared Library", "Shared Library", "Button w Arrow", null, 0, null, null, null, false, R.drawable.general_fcd_library, null);

        group = new OptionGroup("Export Deck - Server", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(group.f(), group);
        group.d("App Server", null);
        group.b(0, "Export Deck Code", "Deck Code", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        group.a(0, "Export Media", "Export Media Files", "Bool", null);
        group.a(0, "Export TTS", "Export TTS", "Bool", null);
        group.a(0, "Export Stats", "Export Statistics", "Bool", null);
        group.d("", null);
        group.a(1, "Export Deck", "Export", "Button", null);


        group = screen = new OptionGroup("Export Deck - Email", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Email", null);
        screen.c(0, "Decks to Export", null, "Value 1", "Callback", null, null);
        screen.d("", null);
        screen.a(1, "Export Stats", "Export Statistics", "Bool", null);
        screen.c(1, "Export Format Email", "Format", "Value 1", "List", null, null);
        screen.d("", String.format(Locale.US, "\n\n%s", helper.translate("Pictures and sounds are not exported by email.")));
        screen.a(2, "Export Deck", "Export", "Button", null);

        group = screen = new OptionGroup("Export Deck - Dropbox", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Dropbox", null);
        screen.a(0, "Export Media", "Export Media Files", "Bool", null);
        screen.a(0, "Export TTS", "Export TTS", "Bool", null);
        screen.a(0, "Export Stats", "Export Statistics", "Bool", null);
        screen.c(0, "Export Format", "Format", "Value 1", "List", null, "Export Format");
        screen.d("", null);
        screen.a(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);
        screen.d(" ", null);
        // Enabled at build time. handleAction enables or disables it from
        // appState.enableEncryptedExport each time the Dropbox or OneDrive export screen opens.
        screen.a(-1, "Encrypt Export", "Encrypt", "Bool", null).setEnabled(true);

        group = screen = new OptionGroup("Export Deck - OneDrive", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("OneDrive", null);
        screen.a(0, "Export Media", "Export Media Files", "Bool", null);
        screen.a(0, "Export TTS", "Export TTS", "Bool", null);
        screen.a(0, "Export Stats", "Export Statistics", "Bool", null);
        screen.c(0, "Export Format", "Format", "Value 1", "List", null, "Export Format");
        screen.d("", null);
        screen.a(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);
        screen.d(" ", null);
        screen.a(-1, "Encrypt Export", "Encrypt", "Bool", null).setEnabled(true);

        group = screen = new OptionGroup("Export Deck - Google", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Google Drive", null);
        screen.a(0, "Export Media", "Export Media Files", "Bool", null);
        screen.a(0, "Export TTS", "Export TTS", "Bool", null);
        screen.a(0, "Export Stats", "Export Statistics", "Bool", null);
        screen.d("", null);
        screen.a(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);

        group = screen = new OptionGroup("Export Deck - Local Storage", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Local Storage", null);
        screen.a(0, "Export Media", "Export Media Files", "Bool", null);
        screen.a(0, "Export TTS", "Export TTS", "Bool", null);
        screen.a(0, "Export Stats", "Export Statistics", "Bool", null);
        screen.c(0, "Export Format", "Format", "Value 1", "List", null, "Export Format");
        screen.d("", null);
        screen.a(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);

        group = screen = new OptionGroup("Export Deck - Quizlet", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Quizlet", null);
        screen.a(0, "Export to Quizlet", "Export", "Button", null);
        screen.d("", null);
        screen.b(1, "Deck Name", null, "Value 2 No Bold", "Edit", 1, null, null, null, false, 0, null);
        screen.b(1, "Description", String.format(Locale.US, "* %s", new Object[]{helper.translate("Description")}), "Value 2 No Bold", "Edit", 0, null, null, null, false, 0, null);
        screen.b(1, "Subjects", String.format(Locale.US, "* %s", new Object[]{helper.translate("Subjects")}), "Value 2 No Bold", "Edit", 2, "example: history, spanish, english", null, null, false, 0, null);
        screen.a(1, "Quizlet Export Public", "Public", "Bool", null);
        screen.d("", null);
        screen.a(2, "Quizlet Logout", "Logout", "Button", null);
        screen.a(2, "Quizlet User", "Username", "Value 2 No Edit", null);
        screen.d("", String.format(Locale.US, "\n* %s", helper.translate("optional")));
        screen.b(3, "Export Quizlet ID", "Quizlet ID", "Value 2 No Bold", "Edit", 4, null, null, null, false, 0, null);

        // Built once and used as the footer text of both the Cram export screen and the Cram login
        // screen.
        String cramClosing = String.format(Locale.US, "\n! ! ! ! ! ! !\n\n%s %s", helper.translate("Cram.com users: You will no longer be able to download sets from Cram.com beginning 5/1/2015.  They are shutting down our access. || Cram Closing 1"), helper.translate("This only affects Cram.com users, and does not affect already downloaded sets. || Cram Closing 2"));
        group = screen = new OptionGroup("Export Deck - Cram", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(screen.f(), screen);
        screen.d("Cram", cramClosing);
        screen.a(0, "Export to Cram", "Export", "Button", null);
        screen.d("", null);
        screen.b(1, "Deck Name", null, "Value 2 No Bold", "Edit", 1, null, null, null, false, 0, null);
        screen.b(1, "Description", String.format(Locale.US, "* %s", new Object[]{helper.translate("Description")}), "Value 2 No Bold", "Edit", 0, null, null, null, false, 0, null);
        screen.b(1, "Subjects", String.format(Locale.US, "* %s", new Object[]{helper.translate("Subjects")}), "Value 2 No Bold", "Edit", 2, "example: history, spanish, english", null, null, false, 0, null);
        screen.a(1, "Quizlet Export Public", "Public", "Bool", null);
        screen.d("", null);
        screen.a(2, "Cram Logout", "Logout", "Button", null);
        screen.a(2, "Cram User", "Username", "Value 2 No Edit", null);

        group = new OptionGroup("Export Deck - Quizlet Login", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(group.f(), group);
        group.d("Quizlet", null);
        group.a(0, "Quizlet Login", "Login", "Button", null);

        group = new OptionGroup("Export Deck - Cram Login", "Export Deck", null, "Help: Export / Share", "Back");
        map.put(group.f(), group);
        group.d("Cram", cramClosing);
        group.a(0, "Cram Login", "Login", "Button", null);

        group = new OptionGroup("Dropbox Login", "Dropbox", "Help: Dropbox", "Modal Done", null);
        map.put(group.f(), group);
        // The Dropbox login screen offers two logins. handleAction passes true to login only for
        // the key ending in "app", and false for the root-folder key.
        String loginPath = String.format(Locale.US, "/Dropbox/Apps%s", new Object[]{appState.customLite ? "/Flashcards Deluxe Lite/" : "/Flashcards Deluxe/"});
        group.d("", loginPath);
        group.a(0, "Dropbox Login app", "Login", "Button", null);
        group.d("", "/Dropbox/Flashcards Deluxe/");
        group.a(1, "Dropbox Login", "Login  (root folder)", "Button", null);
        String loginMessage = String.format(Locale.US, "\n%s\n\n%s", new Object[]{helper.translate("You can use either login option.  Each stores your data in a different location."), helper.translate("If you want to share a folder inside /Flashcards Deluxe/ then you need to use the 2nd login option (root folder).")});
        group.d("", loginMessage);

        group = new OptionGroup("Dropbox Logout", "Dropbox", "Help: Dropbox", "Modal Done", null);
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "Dropbox Logout", "Logout", "Button", null);

        group = new OptionGroup("Google Login", "Google", "Help: Google Drive", "Modal Done", null);
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "Google Login", "Login", "Button", null);
        group.d(String.format(Locale.US, "\n\nNote: This app does not read your email address or any of your personal Google account information.\n\n\nIf you get an error logging in, please try again a few times.\nSupport: support@decks.example"), null);
        group = new OptionGroup("Google Logout", "Google", "Help: Google", "Modal Done", null);
        map.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Google Logout", "Logout", "Button", null);

        group = new OptionGroup("OneDrive Login", "OneDrive", "Help: OneDrive", "Modal Done", null);
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "OneDrive Login", "Login", "Button", null);

        group = new OptionGroup("OneDrive Logout", "OneDrive", "Help: OneDrive", "Modal Done", null);
        map.put(group.f(), group);
        group.d("", null);
        group.a(0, "OneDrive Logout", "Logout", "Button", null);

        screen = new OptionGroup("Backup / Restore", null, null, "Help: Backup Full Database", "Back");
        map.put(screen.f(), screen);
        screen.d("", null);
        screen.a(0, "Full Backup", null, "Button L w Arrow", null);
        screen.a(0, "Restore", null, "Button L w Arrow", null);
        screen.d("", null);
        screen.a(1, "Backup Location", null, "Value 1", "List");

        screen = new OptionGroup("Backup Full", "Backup", null, "Settings", null);
        map.put(screen.f(), screen);
        screen.d("", null);
        screen.a(0, "Backup Media", null, "Bool", null);
        screen.a(0, "Backup TTS", null, "Bool", null);
        screen.d("\n", "\nBackups are stored in the\n\"Flashcards Deluxe/Backups\"\nfolder.");
        screen.a(1, "Backup Now", "Backup", "Button", null);

        // Starts with only a heading. showRestoreSelect adds one button per backup file each time
        // the backup list is loaded.
        screen = new OptionGroup("Restore Select", "Restore", null, null, null);
        map.put(screen.f(), screen);
        screen.d(helper.translate("Select backup to restore"), null);

        screen = new OptionGroup("Restore Confirmation", "Restore", null, null, null);
        map.put(screen.f(), screen);
        screen.d("This will delete all flashcards in this app and restore using the backup file you selected.\n\n", null);

        // Download Media offers If Missing, Yes and No, stored in appState.restoreMedia as 0, 1
        // and 2. The value 2 skips the media pass in onRestoreDownloaded.
        screen.a(0, "Download Media", null, "Value 1", "List");
        String warningMsg = String.format(Locale.US, "\n%s", helper.translate("ARE YOU SURE?"));
        screen.d(warningMsg, null);
        screen.a(1, "Restore Flashcards", null, "Button", null);

        screen = new OptionGroup("Backup / Restore Pub", "Backup / Restore", null, "Help: Backup / Restore", "Back");
        map.put(screen.f(), screen);
        screen.d("Statistics", null);
        screen.a(0, "Pub Backup", "Backup", "Button", null);
        screen.a(0, "Pub Restore", "Restore", "Button", null);
    }

    /**
     * Shows a loading dialog on currentScreen, sets taskRunning and exchanges the code on a new
     * thread. onQuizletLoginDone clears the flag.
     */
    private void startQuizletDownload(String deckCode) {
        helper.showLoadingDialog(currentScreen);
        appState.taskRunning = true;
        new Thread(new QuizletImportTask(deckCode)).start();
    }

    /**
     * Cram counterpart of startQuizletDownload; onCramLoginDone clears the flag.
     */
    private void startCramDownload(String deckCode) {
        helper.showLoadingDialog(currentScreen);
        appState.taskRunning = true;
        new Thread(new CramImportTask(deckCode)).start();
    }

    /**
     * Rebuilds the Cram export button label from cramId. 0 gives "Export  (Create New)" and any
     * other id gives "Export  (Replace Existing)", with two spaces before the parenthesis.
     */
    private void updateCramExportButton() {
        OptionGroup group = (OptionGroup)appState.getTranslationMap().get("Export Deck - Cram");
        String label = "Export to Cram";
        OptionItem item = group.findItem(label);
        label = "Export";
        label = cramId != 0 ? (label + "  (Replace Existing)") : (label + "  (Create New)");
        item.setLabel(label);
    }

    /**
     * Cram counterpart of onQuizletLoginResult: the login activity closes, currentScreen is
     * restored, and then either the error is shown or the code is exchanged.
     */
    private void onCramLoginResult(String error, String userName) {
        appState.getActivity().finish();
        appState.setActivity(currentScreen);
        if (error != null) {
            helper.showAlert(null, error, 1, null);
        } else {
            startCramDownload(userName);
        }
    }

    /**
     * Installs a downloaded backup. On error only an alert is shown and the current database file
     * is untouched. Otherwise the database is closed before its file is replaced. Flashcards.sql
     * is deleted, FlashcardsRestore.sql copied over it and the temporary file deleted, and then
     * appState.setup(null) runs.
     */
    private void onRestoreDownloaded(String error) {
        if (error != null) {
            helper.showAlert(null, error, 1, null);
            return;
        }
        appState.close();
        String basePath = appState.getBasePath();
        String oldPath = basePath + "Flashcards.sql";
        String tempPath = basePath + "FlashcardsRestore.sql";
        helper.deleteFile(oldPath);
        helper.copyFile(tempPath, oldPath);
        helper.deleteFile(tempPath);
        appState.setDebugMode(true);
        appState.setup(null);
        // Unless Download Media is No (restoreMedia 2), media for every deck is fetched on a new
        // thread with flag 128 set, which is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
        // finishRestore clears that flag on both paths.
        if (appState.restoreMedia != 2) {
            appState.getActivity().getWindow().addFlags(128);
            new Thread(new MediaDownloadTask()).start();
        } else {
            finishRestore();
        }
    }

    /**
     * Ends an async download; an error is shown and nothing else changes. Since && binds tighter
     * than ||, the condition reads: the source is none of Library, Quizlet, FE or Paid, or an
     * ExistingDeck was given. When it holds, control returns straight to the decks activity. Only
     * a new deck from one of those four sources gets the Download Finished question. For example a
     * fresh Library download asks, while a Url download or any update of an existing deck returns
     * at once.
     */
    private void onDownloadResult(HashMap info) {
        String error = (String)info.get("ErrorMsg");
        if (error != null) {
            helper.showAlert("Download Error", error, 1, null);
            return;
        }
        String sourceType = (String)info.get("SourceType");
        boolean hasExisting = info.get("ExistingDeck") != null;
        boolean promptNeeded = !sourceType.equals("Library") && !sourceType.equals("Quizlet") && !sourceType.equals("FE") && !sourceType.equals("Paid") || hasExisting;
        if (promptNeeded) {
            helper.setCurrentActivity(appState.getDecksActivity());
            helper.setPaused(true);
            appState.getActivity().finish();
        } else {
            helper.showAlert("Download Finished", "Would you like to return to the main screen?", 3, confirmCallback);
        }
    }

    /**
     * Quizlet counterpart of updateCramExportButton, driven by quizletId.
     */
    private void updateQuizletExportButton() {
        OptionGroup group = (OptionGroup)appState.getTranslationMap().get("Export Deck - Quizlet");
        String label = "Export to Quizlet";
        OptionItem item = group.findItem(label);
        label = "Export";
        label = quizletId != 0 ? (label + "  (Replace Existing)") : (label + "  (Create New)");
        item.setLabel(label);
    }

    public String getEditHint(OptionItem item, String fallback) {
        return null;
    }

    public ActionHandler getNavCallback() {
        return navCallback;
    }

    /**
     * Choice lists for the List-style items. Each string is a value that getValueFor returns or
     * setValueFor compares against, so renaming one means changing all three methods. Keys without
     * a list get null.
     */
    public ArrayList getOptionsFor(OptionItem item) {
        String name = item.getKey();
        if (name.equals("Text Format")) {
            return helper.toArrayList("TSV", "Basic TSV");
        } else if (name.equals("Export Format")) {
            return helper.toArrayList("Text", "Basic Text", "Excel");
        } else if (name.equals("Export Format Email")) {
            return helper.toArrayList("Text", "Excel");
        } else if (name.equals("Download Media")) {
            return helper.toArrayList("If Missing", "Yes", "No");
        } else if (name.equals("Backup Location")) {
            return helper.toArrayList("Dropbox", "OneDrive");
        }
        return null;
    }

    public int getPendingCardCount() {
        return pendingCardCount;
    }
    public int getPendingDeckCount() {
        return pendingDeckCount;
    }

    /**
     * Supplies the text shown for each item by key. Stored flags become YES or NO and numeric
     * modes become list labels; setValueFor does the reverse for the same keys. Unknown keys
     * return null.
     */
    public String getValueFor(OptionItem item) {
        String name = item.getKey();
        Deck deck = appState.getCurrentDeck();
        String value;
        if (name.equals("Deck Code")) {
            // An existing label is shown as the code. Only a deck of type 0 with no label falls
            // back to appState.recentUrlDir.
            if (deck.getType() != 0 || deck.getLabel2() != null) {
                return deck.getLabel2();
            } else {
                return appState.recentUrlDir;
            }
        } else if (name.equals("Export Deck Code")) {
            return exportDeckCode;
        } else if (name.equals("Export Quizlet ID")) {
            if (quizletId == 0) {
                value = "";
            } else {
                value = "" + quizletId;
            }
            return value;
        } else if (name.equals("Export Cram ID")) {
            if (cramId == 0) {
                value = "";
            } else {
                value = "" + cramId;
            }
            return value;
        } else if (name.equals("Export Library ID")) {
            if (libraryId == 0) {
                value = "";
            } else {
                value = "" + libraryId;
            }
            return value;
        } else if (name.equals("Export Media")) {
            if (settings.getShowReading()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Backup Media")) {
            if (settings.getShowEnglish()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Export TTS")) {
            if (settings.getShowTranslation()) {
                value = "YES";
                return value;
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Backup TTS")) {
            if (settings.getShowTranslation()) {
                value = "YES";
                return value;
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Export Stats")) {
            if (settings.getShowStroke()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Shrink Pictures")) {
            if (settings.getShowTone()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Redownload Media")) {
            if (settings.getShowHanzi()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Append")) {
            if (settings.getShowPinyinLabel()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Text Format")) {
            if (settings.getAudioMode() != 1) {
                value = "TSV";
            } else {
                value = "Basic TSV";
            }
            return value;
        } else if (name.equals("Export Format")) {
            if (settings.getAudioMode() == 1) {
                value = "Basic Text";
            } else if (settings.getAudioMode() == 2) {
                value = "Excel";
            } else {
                value = "Text";
            }
            return value;
        } else if (name.equals("Export Format Email")) {
            if (settings.getAudioMode() == 2) {
                value = "Excel";
            } else {
                value = "Text";
            }
            return value;
        } else if (name.equals("Encrypt Export")) {
            if (encryptExport) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Decks to Export")) {
            if (appState.getPendingList2().size() != 1) {
                value = String.format(Locale.US, "%d Decks", appState.getPendingList2().size());
            } else if (deck == appState.getPendingList2().get(0)) {
                value = "Current Deck";
            } else {
                value = "1 Deck";
            }
            return value;
        } else if (name.equals("Dropbox Email")) {
            return settings.getDropboxEmail();
        } else if (name.equals("Google Email")) {
            return settings.getGoogleEmail();
        } else if (name.equals("Sort by Date")) {
            if (settings.getUseDarkTheme()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Quizlet User")) {
            return appState.quizletUser;
        } else if (name.equals("Quizlet Export Public")) {
            // Public is stored inverted in the ShowHeader setting: false means public, and
            // setValueFor stores true only when NO is chosen.
            if (!settings.getShowHeader()) {
                value = "YES";
            } else {
                value = "NO";
            }
            return value;
        } else if (name.equals("Cram User")) {
            return appState.feUser;
        } else if (name.equals("Deck Name")) {
            return deck.getDisplayName();
        } else if (name.equals("Description")) {
            return deck.getDeckDescription();
        } else if (name.equals("Subjects")) {
            return deck.getDescription();
        } else if (name.equals("Backup Location")) {
            // Backup Location 0 is Dropbox and anything else is OneDrive. Wherever a backup store
            // is needed, the same number chooses appState.getAppStorage() or getDbHelper().
            if (appState.backupLocation == 0) {
                value = "Dropbox";
            } else {
                value = "OneDrive";
            }
            return value;
        } else if (name.equals("Download Media")) {
            if (appState.restoreMedia == 0) {
                value = "If Missing";
            } else if (appState.restoreMedia == 1) {
                value = "Yes";
            } else {
                value = "No";
            }
            return value;
        }
        return null;
    }

    /**
     * Reacts to a button press by item key, forwarded by ScreenActivity through navCallback.
     * Branches open another prebuilt screen, start a background task or download, or change login
     * state. Keys not listed fall through with no effect.
     */
    public void handleAction(OptionItem item, ScreenActivity activity) {
        String name = item.getKey();
        OptionGroup exportGroup;
        Deck deck = appState.getCurrentDeck();

        if (name.equals("Add Private Deck")) {
            // The private-deck code typed under Deck Code is kept in the current deck's label, so
            // the label is what gets checked and downloaded.
            if (deck.getLabel2() == null) {
                helper.showAlert("", "Please enter a deck code.", 1, null);
                return;
            } else if (deck.getLabel2().endsWith(".ttf") || deck.getLabel2().endsWith(".otf")) {
                // font file codes are not downloaded as decks
                return;
            } else if (deck.getLabel2().equals("unlockquizlet")) {
                // The special code unlockquizlet is not downloaded. Instead the UnlockQuizlet
                // preference is saved as Y, the typed code is cleared and the screen is closed.
                helper.saveString("UnlockQuizlet", "Y");
                deck.setSubtitle(null);
                activity.finish();
                return;
            } else {
                downloadFromAppServer(deck.getLabel2());
                return;
            }
        } else if (name.equals("Replace")) {
            // Labels starting with the Dropbox web address skip the Replace question and download
            // with keepExistingFiles false, which means KeepExistingFiles true. Every other label,
            // a missing one included, is confirmed first through onConfirm.
            if (deck.getLabel2() == null || !deck.getLabel2().startsWith("https://www.dropbox.com/")) {
                helper.showAlert("Replace Cards?", helper.translate("Source deck code") + ": " + deck.getLabel2(), 2, confirmCallback);
            } else {
                downloadFromUrl(deck, false, false);
            }
            return;
        } else if (name.equals("Append")) {
            helper.showAlert("Append Cards?", helper.translate("Source deck code") + ": " + deck.getLabel2(), 2, confirmCallback);
            return;
        } else {
            // Each Export: button records a destination number with settings.setColorScheme: App
            // Server 0, Email 1, Dropbox 2, Google Drive 3, Local Storage and Quizlet 4, OneDrive
            // and Cram 5. It then prepares the shared screen for that destination and opens it.
            // Shared Library opens LibraryActivity instead and returns.
            if (name.startsWith("Export: ")) {
                if (name.equals("Export: App Server")) {
                    settings.setColorScheme(0);
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Server");
                    String msg = "\n\n" + helper.translate("Exporting to \"App Server\" will upload / backup the deck to deckserver.example.\nAfterwards, you can download to your own computer by going to deckserver.example and clicking the Export link at the top. || Export App Server Footer");
                    exportGroup.getSection(1).setFooter(msg);
                    // Export TTS can be turned on only while Export Media is off; setValueFor
                    // keeps this in step when Export Media changes.
                    exportGroup.findItem("Export TTS").setEnabled(!settings.getShowReading());
                    // The suggested code is empty for an unlabelled deck and for labels with a
                    // colon at index 1, such as D:name or Q:123. A plain label without a dot is
                    // used as it is. A label with a dot is passed through helper.lastPathSegment
                    // and then helper.stripExtension.
                    if (deck.getLabel2() == null || deck.getLabel2().indexOf(":") == 1) {
                        exportDeckCode = null;
                    } else {
                        if (deck.getLabel2().indexOf(".") == -1) {
                            exportDeckCode = deck.getLabel2();
                        } else {
                            exportDeckCode = helper.stripExtension(helper.lastPathSegment(deck.getLabel2()));
                        }
                    }
                } else if (name.equals("Export: Email")) {
                    settings.setColorScheme(1);
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Email");
                } else if (name.equals("Export: Dropbox")) {
                    settings.setColorScheme(2);
                    // A deck whose label ends in .xlsx switches the stored format to audio mode 2
                    // before the screen opens, so the format list starts on Excel.
                    if (deck.getLabel2() != null && deck.getLabel2().endsWith(".xlsx")) {
                        settings.setAudioMode(2);
                    }
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Dropbox");
                    exportGroup.findItem("Export TTS").setEnabled(!settings.getShowReading());
                    exportGroup.findItem("Encrypt Export").setEnabled(appState.enableEncryptedExport);
                } else if (name.equals("Export: OneDrive")) {
                    settings.setColorScheme(5);
                    if (deck.getLabel2() != null && deck.getLabel2().endsWith(".xlsx")) {
                        settings.setAudioMode(2);
                    }
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - OneDrive");
                    exportGroup.findItem("Export TTS").setEnabled(!settings.getShowReading());
                    exportGroup.findItem("Encrypt Export").setEnabled(appState.enableEncryptedExport);
                } else if (name.equals("Export: Google Drive")) {
                    settings.setColorScheme(3);
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Google");
                } else if (name.equals("Export: Local Storage")) {
                    settings.setColorScheme(4);
                    if (deck.getLabel2() != null && deck.getLabel2().endsWith(".xlsx")) {
                        settings.setAudioMode(2);
                    }
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Local Storage");
                    exportGroup.findItem("Export TTS").setEnabled(!settings.getShowReading());
                } else if (name.equals("Export: Quizlet")) {
                    settings.setColorScheme(4);
                    // With no stored Quizlet user or no write permission, the login screen opens
                    // instead. onQuizletLoginDone later switches that screen to the export screen.
                    if (appState.quizletUser == null || !appState.quizletCanWrite) {
                        exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Quizlet Login");
                    } else {
                        exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Quizlet");
                    }
                    // helper.nonNullString lets a null label reach the getLimit2() fallback
                    // instead of failing on startsWith.
                    if (helper.nonNullString(deck.getLabel2()).startsWith("Q:")) {
                        quizletId = helper.parseIntSafe(deck.getLabel2().substring(2));
                    } else {
                        quizletId = deck.getLimit2();
                    }
                    updateQuizletExportButton();
                } else if (name.equals("Export: Cram")) {
                    settings.setColorScheme(5);
                    if (appState.feUser == null || !appState.cramCanWrite) {
                        exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Cram Login");
                    } else {
                        exportGroup = (OptionGroup)appState.getTranslationMap().get("Export Deck - Cram");
                    }
                    // cramId is not taken from the deck here, so the label shows whatever cramId
                    // was last set to.
                    updateCramExportButton();
                } else if (name.equals("Export: Shared Library")) {
                    helper.openActivityWithArgs(activity, LibraryActivity.class,"Main Export", appState.getCurrentDeck());
                    return;
                } else {
                   exportGroup = null;
                }
                helper.setExtraArgs(exportGroup, navCallback);
                helper.openActivity(activity, ScreenActivity.class);
                return;
            } else if (name.equals("Decks to Export")) {
                // An encrypted export is refused while Export TTS or Export Statistics is on, and
                // this check only runs for destination numbers 2 and 5, the values that pick the
                // Dropbox and OneDrive modes below. The screen reloads before the alert.
                if ((settings.getPendingCount() == 2 || settings.getPendingCount() == 5) && encryptExport) {
                    if (settings.getShowTranslation()) {
                        activity.reload();
                        helper.showAlert(null, "Export TTS must be off for encrypted exports.", 1, null);
                        return;
                    } else if (settings.getShowStroke()) {
                        activity.reload();
                        helper.showAlert(null, "Export Statistics must be off for encrypted exports.", 1, null);
                        return;
                    }
                }
                // getPendingCount picks the MultiDeckIOActivity mode: 1 email, 2 Dropbox, 3
                // Google, 4 local, 5 OneDrive. Any other value opens the activity without setting
                // extra arguments here.
                if (settings.getPendingCount() == 1) {
                    helper.setExtraArgs("Email Export", null);
                } else if (settings.getPendingCount() == 2) {
                    helper.setExtraArgs("Dropbox Export", null);
                } else if (settings.getPendingCount() == 3) {
                    helper.setExtraArgs("Google Export", null);
                } else if (settings.getPendingCount() == 4) {
                    helper.setExtraArgs("Local Export", null);
                } else if (settings.getPendingCount() == 5) {
                    helper.setExtraArgs("OneDrive Export", null);
                }
                helper.openActivity(activity, MultiDeckIOActivity.class);
                return;
            } else if (name.equals("Export Deck")) {
                // Export Deck acts only for two values. Value 0 uploads under exportDeckCode after
                // checking it is not empty. Value 1 shares the queued decks by email. Other values
                // do nothing.
                if (settings.getPendingCount() == 0) {
                    if (exportDeckCode == null || exportDeckCode.length() == 0) {
                        helper.showAlert("", helper.translate("Please enter a deck code.\nThis should be a unique name to identify your deck on the server. || Please enter a deck code."), 1, null);
                        return;
                    } else {
                        exportToAppServer(deck, exportDeckCode);
                        return;
                    }
                } else if (settings.getPendingCount() == 1) {
                    if (appState.getPendingList2().size() == 0) {
                        helper.showAlert("", "No decks were selected.", 1, null);
                        return;
                    } else {
                        // The statistics flag comes from Export Statistics, and audio mode 2
                        // selects Excel files.
                        new DeckExporter().shareExportFiles(appState.getPendingList2(), settings.getShowStroke(), appState.getDeckDatabase().getAudioMode() == 2, activity);
                    }
                }
                return;
            } else if (name.equals("Export to Quizlet")) {
                currentScreen = activity;
                uploadToQuizlet(deck, quizletId);
                return;
            } else if (name.equals("Export to Cram")) {
                currentScreen = activity;
                uploadToCram(deck, cramId);
                return;
            } else {
                String importFormat;
                // Each cloud login shows a loading dialog, sets loginPending and gives the store a
                // callback whose first argument is an error message. Success is judged by the
                // store's isLoggedIn when the callback runs, not by the error value.
                if (name.equals("Dropbox Login") || name.equals("Dropbox Login app")) {
                    loginPending = true;
                    helper.showLoadingDialog(activity);
                    Callback importCallback = new Callback() {

                        @Override
                        public void onResult(Object param1, Object param2) {
                            String error = (String)param1;
                            helper.dismissDialog();
                            // On success, the login screen is closed; the screen below reloads on
                            // return (hasPendingChanges).
                            // When the store is still not logged in and there is no error, which
                            // is the case on cancel, the screen simply stays open.
                            if (appState.getAppStorage().isLoggedIn()) {
                                activity.finish();
                                return;
                            } else if (error != null) {
                                helper.showAlert("Dropbox Error", error, 1, null);
                                return;
                            }
                        }
                    };

                    // The second argument is true only for the "Dropbox Login app" key.
                    appState.getAppStorage().login(activity, name.endsWith("app"), importCallback);
                    return;
                } else if (name.equals("Dropbox Logout")) {
                    // Logging out swaps the current screen in place to the matching login screen
                    // and sets loginPending, which hasPendingChanges reports.
                    appState.getAppStorage().disconnect();
                    activity.showScreen("Dropbox Login");
                    loginPending = true;
                    return;
                } else if (name.equals("Google Login")) {
                    // Same pattern as the Dropbox login, using the store from
                    // appState.getAudioManager(). The OneDrive login below uses
                    // appState.getDbHelper().
                    loginPending = true;
                    helper.showLoadingDialog(activity);
                    Callback importCallback = new Callback() {
                        @Override
                        public void onResult(Object param1, Object param2) {
                            String error = (String)param1;
                            helper.dismissDialog();
                            if (appState.getAudioManager().isLoggedIn()) {
                                activity.finish();
                                return;
                            } else if (error != null) {
                                helper.showAlert("Google Error", error, 1, null);
                                return;
                            }
                        }
                    };
                    appState.getAudioManager().login(activity, false, importCallback);
                    return;
                } else if (name.equals("Google Create")) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://accounts.google.com/SignUpWithoutGmail")));
                    return;
                } else if (name.equals("Google Logout")) {
                    appState.getAudioManager().disconnect();
                    activity.showScreen("Google Login");
                    loginPending = true;
                    return;
                } else if (name.equals("OneDrive Login")) {
                    loginPending = true;
                    helper.showLoadingDialog(activity);
                    Callback importCallback = new Callback() {
                        @Override
                        public void onResult(Object param1, Object param2) {
                            String error = (String)param1;
                            helper.dismissDialog();
                            if (appState.getDbHelper().isLoggedIn()) {
                                activity.finish();
                                return;
                            } else if (error != null) {
                                helper.showAlert("Error", error, 1, null);
                                return;
                            }
                        }
                    };
                    appState.getDbHelper().login(activity, false, importCallback);
                    return;
                } else if (name.equals("OneDrive Logout")) {
                    appState.getDbHelper().disconnect();
                    activity.showScreen("OneDrive Login");
                    loginPending = true;
                    return;
                } else if (name.equals("Quizlet Login")) {
                    currentScreen = activity;
                    startQuizletLogin(activity);
                    return;
                } else if (name.equals("Quizlet Logout")) {
                    appState.quizletUser = null;
                    appState.quizletTokenString = null;
                    appState.quizletCanWrite = false;
                    activity.showScreen("Export Deck - Quizlet Login");
                    return;
                } else if (name.equals("Cram Login")) {
                    currentScreen = activity;
                    startCramLogin(activity);
                    return;
                } else if (name.equals("Cram Logout")) {
                    appState.feUser = null;
                    appState.feTokenString = null;
                    appState.feRefreshTokenString = null;
                    appState.cramCanWrite = false;
                    activity.showScreen("Export Deck - Cram Login");
                    return;
                } else if (name.equals("Full Backup")) {
                    CloudStore backupLocation;
                    if (appState.backupLocation == 0) {
                        backupLocation = appState.getAppStorage();
                    } else {
                        backupLocation = appState.getDbHelper();
                    }
                    if (!backupLocation.isLoggedIn()) {
                        openScreen(appState.backupLocation == 0 ? "Dropbox Login" : "OneDrive Login", activity);
                        return;
                    }

                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Backup Full");
                    ((MenuSection)exportGroup.getItems().get(0)).setTitle(appState.backupLocation == 0 ? "Backup to Dropbox" : "Backup to OneDrive");
                    exportGroup.findItem("Backup TTS").setEnabled(!settings.getShowEnglish());
                    helper.openActivityAnimatedWithArgs(activity, ScreenActivity.class, appState.getTranslationMap().get("Backup Full"), navCallback);
                    return;
                } else if (name.equals("Backup Now")) {
                    CloudStore backupLocation;
                    if (appState.backupLocation == 0) {
                        backupLocation = appState.getAppStorage();
                    } else {
                        backupLocation = appState.getDbHelper();
                    }
                    if (!backupLocation.isLoggedIn()) {
                        helper.showAlert(null, "Please login using the gear icon above.", 1, null);
                        return;
                    } else {
                        helper.updateProgressDialog(activity, "Backing up...", 0);
                        // The screen is kept on with FLAG_KEEP_SCREEN_ON while BackupTask runs on
                        // its own thread. Its result handler dismisses the progress dialog and
                        // clears the flag.
                        activity.getWindow().addFlags(128);
                        new Thread(new BackupTask()).start();
                        return;
                    }
                } else if (name.equals("Restore")) {
                    CloudStore backupLocation;
                    if (appState.backupLocation == 0) {
                        backupLocation = appState.getAppStorage();
                    } else {
                        backupLocation = appState.getDbHelper();
                    }
                    if (!backupLocation.isLoggedIn()) {
                        openScreen(appState.backupLocation == 0 ? "Dropbox Login" : "OneDrive Login", activity);
                        return;
                    } else {
                        startRestore(activity);
                        return;
                    }
                } else if (name.equals("Restore Select")) {
                    exportGroup = (OptionGroup)appState.getTranslationMap().get("Restore Confirmation");
                    exportGroup.getSection(1).setFooter("\n " + item.getLabel());
                    exportGroup.findItem("Restore Flashcards").setExtra(item.getTag());
                    helper.setExtraArgs(exportGroup, navCallback);
                    helper.openActivity(activity, ScreenActivity.class);
                    return;
                } else if (name.equals("Restore Flashcards")) {
                    downloadDatabase((String)item.getTag(), activity);
                    return;
                } else if (name.equals("_Settings_")) {
                    importFormat = appState.backupLocation == 0 ? "Dropbox " : "OneDrive ";
                    if (appState.backupLocation == 0) {
                        importFormat = importFormat + (appState.getAppStorage().isLoggedIn() ? "Logout" : "Login");
                    } else {
                        importFormat = importFormat + (appState.getDbHelper().isLoggedIn() ? "Logout" : "Login");
                    }
                    openScreen(importFormat, activity);
                }

            }
        }
    }

    /**
     * True once a cloud login or logout has been started since the last openScreen.
     */
    public boolean hasPendingChanges() {
        return loginPending;
    }

    public void setSilent(boolean loginPending) {
        this.loginPending = loginPending;
    }

    /**
     * Applies statistics text to existing decks; lines end in CRLF and columns are split on tabs.
     * A "*" row with three columns either selects a deck by id, loading its visible cards as the
     * match list, or stores a deck-stats value into a slot of the selected deck. A six-column row
     * with a non-zero card id updates that card's four statistics slots and its display text. Rows
     * for unknown decks or cards are skipped.
     */
    public void importDeckText(String text) {
        ArrayList<Card> cards = new ArrayList();
        DeckImporter importer = new DeckImporter();
        Deck deck = null;
        SpellStore stats = new SpellStore();
        // The -1 limit keeps trailing empty strings. A row ending in empty columns still has six
        // columns, and the empty line after a final CRLF is skipped by the column count check.
        String[] lines = text.split("\r\n", -1);
        for (String line : lines) {
            String[] cols = line.split("\t", -1);
            if (line.startsWith("*\t") && cols.length == 3) {
                if (cols[1].equals("deck-id")) {
                    cards.clear();
                    // The match list is cleared before the lookup, so card rows after an unknown
                    // deck id match nothing and are ignored.
                    deck = Deck.findByTag(appState.getItems(), helper.parseIntSafe(cols[2]), true);
                    if (deck == null) continue;
                    deck.refreshCards();
                    cards.addAll(deck.getVisibleCards());
                    continue;
                }
                if (!cols[1].startsWith("deck-stats-")) continue;
                // Only the last character of the key is parsed, so deck-stats-3 fills slot 2. A
                // stats row that comes before any known deck is skipped.
                int index = helper.parseIntSafe(cols[1].substring(cols[1].length() - 1)) - 1;
                if (deck == null) continue;
                deck.getStats().setSlot(cols[2], index);
                continue;
            }
            if (cols.length != 6) continue;
            int cardId = helper.parseIntSafe(cols[0]);
            if (cardId == 0) continue;
            Card card = null;
            // A matched card is removed from the list, so a repeated card id later in the text
            // matches nothing and is ignored.
            for (Card c : cards) {
                if (c.getCardId() != cardId) continue;
                card = c;
                cards.remove(card);
                break;
            }
            if (card != null) {
                // Columns 1 to 4 hold slots 0 to 3, and an empty column leaves that slot as it is.
                // One SpellStore is reused for every card: parseStatistics is called with slot j,
                // and the getters are then read for slot j.
                for (int j = 0; j < 4; ++j) {
                    if (cols[j + 1].length() == 0) continue;
                    importer.parseStatistics(cols[j + 1], j, stats);
                    // Only slot 0's column sets the suspended state, from stats.isVisible(0).
                    if (j == 0) {
                        card.setSuspended(stats.isVisible(0));
                    }
                    card.setRankAt(stats.getType(j), j);
                    card.setFlagAt(stats.isFlipped(j), j);
                    card.setReviewCountAt(stats.getIndex(j), j);
                    card.setCorrectAt(stats.getLevel(j), j);
                    card.setLapseCount(stats.getOrder(j), j);
                    card.setStageAt(stats.getPosition(j), j);
                    card.setLastReviewAt(stats.getDuration(j), j);
                    card.setEaseAt(stats.getDelay(j), j);
                }
                // Column 5 is the display text, with "|" standing for a line break. An empty
                // column keeps the current text.
                if (cols[5].length() == 0) continue;
                card.setDisplayText(cols[5].replace("|", "\n"));
            }
        }
    }

    public void setPendingCardCount(int pendingCardCount) {
        this.pendingCardCount = pendingCardCount;
    }

    public void setPendingDeckCount(int pendingDeckCount) {
        this.pendingDeckCount = pendingDeckCount;
    }

    /**
     * Stores an edited value by item key. The string comparisons must match what getOptionsFor
     * offers and getValueFor returns. Unknown keys are ignored.
     */
    public void setValueFor(OptionItem item, String newValue, ScreenActivity activity) {
        String name = item.getKey();
        Deck deck = appState.getCurrentDeck();
        if (name.equals("Deck Code")) {
            deck.setSubtitle(newValue);
            return;
        } else if (name.equals("Export Deck Code")) {
            exportDeckCode = newValue;
            return;
        } else if (name.equals("Export Quizlet ID")) {
            quizletId = helper.parseIntSafe(newValue);
            updateQuizletExportButton();
            return;
        } else if (name.equals("Export Cram ID")) {
            cramId = helper.parseIntSafe(newValue);
            updateCramExportButton();
            return;
        } else if (name.equals("Export Library ID")) {
            libraryId = helper.parseIntSafe(newValue);
            return;
        } else if (name.equals("Export Media")) {
            settings.setShowReading(newValue.equals("YES"));
            // Export TTS is enabled only while Export Media is off, and the screen reloads so the
            // change shows.
            activity.getScreenInfo().findItem("Export TTS").setEnabled(!settings.getShowReading());
            activity.reload();
            return;
        } else if (name.equals("Backup Media")) {
            settings.setShowEnglish(newValue.equals("YES"));
            activity.getScreenInfo().findItem("Backup TTS").setEnabled(!settings.getShowEnglish());
            activity.reload();
            return;
        } else if (name.equals("Export TTS")) {
            settings.setShowTranslation(newValue.equals("YES"));
            return;
        } else if (name.equals("Backup TTS")) {
            settings.setShowTranslation(newValue.equals("YES"));
            return;
        } else if (name.equals("Export Stats")) {
            settings.setShowStroke(newValue.equals("YES"));
            return;
        } else if (name.equals("Shrink Pictures")) {
            settings.setShowTone(newValue.equals("YES"));
            return;
        } else if (name.equals("Redownload Media")) {
            settings.setShowHanzi(newValue.equals("YES"));
            return;
        } else if (name.equals("Append")) {
            settings.setShowPinyinLabel(newValue.equals("YES"));
            return;
        } else if (name.equals("Text Format")) {
            // Any choice other than TSV is stored as mode 1, Basic TSV.
            settings.setAudioMode(newValue.equals("TSV") ? 0 : 1);
            return;
        } else if (name.equals("Export Format")) {
            // Basic Text gives 1, Excel gives 2 and anything else gives 0.
            settings.setAudioMode(newValue.equals("Basic Text") ? 1 : (newValue.equals("Excel") ? 2 : 0));
            return;
        } else if (name.equals("Export Format Email")) {
            settings.setAudioMode(newValue.equals("Excel") ? 2 : 0);
            return;
        } else if (name.equals("Encrypt Export")) {
            encryptExport = newValue.equals("YES");
            return;
        } else if (name.equals("Sort by Date")) {
            settings.setUseDarkTheme(newValue.equals("YES"));
            return;
        } else if (name.equals("Quizlet Export Public")) {
            settings.setShowHeader(newValue.equals("NO"));
            return;
        } else if (name.equals("Deck Name")) {
            if (newValue != null) {
                // A name over 50 characters is cut to 50 and trimmed, so a 60-character name keeps
                // at most its first 50. A null value leaves the name unchanged.
                if (newValue.length() > 50) {
                    newValue = newValue.substring(0, 50).trim();
                }
                deck.setName(newValue);
            }
            return;
        } else if (name.equals("Description")) {
            // Description and Subjects are cut to 150 characters and trimmed. Unlike the name, a
            // null value is still stored.
            if (newValue != null && newValue.length() > 150) {
                newValue = newValue.substring(0, 150).trim();
            }
            deck.setDeckDescription(newValue);
            return;
        } else if (name.equals("Subjects")) {
            if (newValue != null && newValue.length() > 150) {
                newValue = newValue.substring(0, 150).trim();
            }
            deck.setPath2(newValue);
            return;
        } else if (name.equals("Backup Location")) {
            // Only OneDrive maps to 1; any other string, Dropbox included, maps to 0.
            appState.backupLocation = newValue.equals("OneDrive") ? 1 : 0;
            return;
        } else if (name.equals("Download Media")) {
            // If Missing gives 0, Yes gives 1 and anything else gives 2.
            appState.restoreMedia = newValue.equals("If Missing") ? 0 : (newValue.equals("Yes") ? 1 : 2);
            return;
        }
    }

    /**
     * Queues only the current deck before opening the export menu, so the email and multi-deck
     * screens start with Current Deck.
     */
    public void openMainExport(ScreenActivity host) {
        appState.getPendingList2().clear();
        appState.getPendingList2().add(appState.getCurrentDeck());
        OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Export Deck - Main");
        helper.setExtraArgs(screen, navCallback);
        helper.openActivity(host, ScreenActivity.class);
    }

    /**
     * Uploads one deck asynchronously. The result reaches onExportResult through exportCallback
     * with ExportTo App Server, which is where the deck code is shown.
     */
    public void exportToAppServer(Deck deck, String deckCode) {
        HashMap map = new HashMap<>();
        map.put("ExportTo", "App Server");
        map.put("Deck", deck);
        map.put("ExportDeckCode", deckCode);
        map.put("WithStats", settings.getShowStroke());
        map.put("ExportMedia", settings.getShowReading());
        map.put("ExportTTS", settings.getShowTranslation());
        (new DeckExporter()).startExport(map, exportCallback);
    }

    /**
     * Exports one deck to a cloud store synchronously and returns DeckExporter.runExport's result.
     * backupMode and syncMode force statistics on, and textOnlyMode, sent as MediaOnly, forces
     * media on. A plain export takes statistics, media and TTS from the settings. For example,
     * backupDatabase passes backup and textOnly as true, which gives WithStats true, ExportMedia
     * true and ExportTTS from the setting.
     */
    public String exportCloudDeck(CloudStore cloudDrive, Deck deck, String relativeDir, boolean backupMode, boolean textOnlyMode, boolean syncMode, boolean exportStats, FileEntry existingFile) {
        String linkValue = deck.getLabel2();
        // A plain export of an unlabelled deck or a Q: deck gives it a label for this store: the
        // type code, a colon and the store's file name, with .xlsx added when the format is Excel
        // and the store type is not 2.
        if ((linkValue == null || linkValue.startsWith("Q:")) && (!syncMode && !backupMode)) {
            deck.setSubtitle(cloudDrive.getTypeCode() + ":" + cloudDrive.getFileName(deck, 1, null) + (cloudDrive.getType() != 2 && appState.getDeckDatabase().getAudioMode() == 2 ? ".xlsx" : ""));
        }

        // Encryption applies only to store types 1 and 3 with Encrypt Export on, and it turns off
        // Excel output below.
        boolean encrypt = (cloudDrive.getType() == 1 || cloudDrive.getType() == 3) && encryptExport;
        // A plain export of a deck labelled for another cloud store relabels it by swapping the
        // first character for this store's type code. For example, D:Spanish exported through a
        // store coded O becomes O:Spanish. The test uses the label read before the step above.
        if (!syncMode && !backupMode && !textOnlyMode && linkValue != null && (linkValue.startsWith("D:") || linkValue.startsWith("G:") || linkValue.startsWith("O:")) && !linkValue.startsWith(cloudDrive.getTypeCode())) {
            deck.setSubtitle(cloudDrive.getTypeCode() + deck.getLabel2().substring(1));
        }

        HashMap params = new HashMap();
        params.put("Deck", deck);
        params.put("RelativeDir", relativeDir);
        params.put("WithStats", backupMode || syncMode ? true : settings.getShowStroke());
        // Media is always on for the media-only pass and always off for a backup without it. A
        // sync turns it on, and a plain export follows the Export Media setting.
        boolean exportMedia = textOnlyMode ? true : (backupMode ? false : (!syncMode ? settings.getShowReading() : true));
        params.put("ExportMedia", exportMedia);
        boolean exportTTS = (!backupMode && !textOnlyMode && !syncMode) || (backupMode && textOnlyMode) ? settings.getShowTranslation() : false;
        params.put("ExportTTS", exportTTS);
        params.put("MediaOnly", textOnlyMode);
        params.put("Sync", syncMode);
        params.put("Backup", backupMode);

        // Type 2 stores get no ExcelFormat key at all. Other stores get Excel only in a plain,
        // unencrypted export with audio mode 2.
        if (cloudDrive.getType() != 2) {
            boolean excelFormat = appState.getDeckDatabase().getAudioMode() == 2 && !backupMode && !syncMode && !encrypt;
            params.put("ExcelFormat", excelFormat);
        }

        // Type 1 maps to Dropbox, 2 to Google and any other type to OneDrive, the same mapping
        // used by downloadFromStorage and updateFromStorage.
        String exportLabel = cloudDrive.getType() == 1 ? "Dropbox" : (cloudDrive.getType() == 2 ? "Google" : "OneDrive");
        params.put("ExportTo", exportLabel);

        if (exportStats) {
            params.put("MultiDeck", Boolean.TRUE);
        }

        // existingFile is passed as ExistingDoc only for type 2 stores; it is ignored for other
        // types.
        if (cloudDrive.getType() == 2 && existingFile != null) {
            params.put("ExistingDoc", existingFile);
        }

        if (encrypt) {
            params.put("Encrypt", Boolean.TRUE);
        }

        params.put("CloudDrive", cloudDrive);
        DeckExporter deckExporter = new DeckExporter();
        return deckExporter.runExport(params);
    }

    /**
     * A deck name is required. The upload then runs on a new thread with a progress dialog on
     * appState's activity, and onQuizletExportDone reports the result on the handler.
     */
    public void uploadToQuizlet(Deck deck, int quizletId) {
        if (deck.getDisplayName() == null) {
            helper.showAlert(null, "Please enter a deck name.", 1, null);
        } else {
            helper.updateProgressDialog(appState.getActivity(), "Uploading to Quizlet...", 0);
            new Thread(new QuizletUploadTask(deck, quizletId)).start();
        }
    }

    public void uploadToCram(Deck deck, int cramId) {
        if (deck.getDisplayName() == null) {
            helper.showAlert(null, "Please enter a deck name.", 1, null);
        } else {
            helper.updateProgressDialog(appState.getActivity(), "Uploading to Cram...", 0);
            new Thread(new CramUploadTask(deck, cramId)).start();
        }
    }

    /**
     * The library id comes from an L: label, so L:42 gives 42; other labels use deck.getRank().
     * Statistics are never sent, and the result returns through exportCallback with ExportTo
     * Library.
     */
    public void exportToLibrary(Deck deck) {
        int libID = helper.nonNullString(deck.getLabel2()).startsWith("L:") ? helper.parseIntSafe(deck.getLabel2().substring(2)) : deck.getRank();
        HashMap map = new HashMap<>();
        map.put("ExportTo", "Library");
        map.put("Deck", deck);
        map.put("ExportID", libID);
        map.put("WithStats", false);
        DeckExporter deckExporter = new DeckExporter();
        deckExporter.startExport(map, exportCallback);
    }

    /**
     * Exports to local storage synchronously. An unlabelled deck first gets an S: label from the
     * file store's name, with .xlsx added when the format is Excel. plainTextOnly turns off both
     * media and Excel output.
     */
    public String exportLocalDeck(Deck deck, String relativeDir, boolean plainTextOnly, boolean isMultiDeck) {
        if (deck.getLabel2() == null) {
            deck.setSubtitle("S:" + appState.getFileStore().buildFileName(deck, 1, null) + (appState.getDeckDatabase().getAudioMode() == 2 ? ".xlsx" : ""));
        }
        HashMap params = new HashMap();
        params.put("Deck", deck);
        params.put("RelativeDir", relativeDir);
        params.put("WithStats", settings.getShowStroke());
        params.put("ExportMedia", plainTextOnly ? false : settings.getShowReading());
        params.put("ExportTTS", settings.getShowTranslation());
        params.put("ExcelFormat", appState.getDeckDatabase().getAudioMode() != 2 || plainTextOnly ? false : true);
        params.put("ExportTo", "LocalStorage");
        if (isMultiDeck) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        DeckExporter deckExporter = new DeckExporter();
        return deckExporter.runExport(params);
    }

    /**
     * Re-imports a local file into an existing deck, replacing its cards without keeping existing
     * files. needsReset zeroes both pending counters first.
     */
    public String importLocalDeck(Deck existingDeck, FileEntry file, boolean isMultiDeck, boolean needsReset) {
        if (needsReset) {
            pendingDeckCount = 0;
            pendingCardCount = 0;
        }
        HashMap params = new HashMap();
        params.put("SourceType", "LocalStorage");
        params.put("SourceID", file.name);
        if (isMultiDeck) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        params.put("ExistingDeck", existingDeck);
        params.put("KeepExistingFiles", Boolean.FALSE);
        params.put("Append", Boolean.FALSE);
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * Imports a local file as a new deck with code S: plus the file's base name. path holds
     * importDeck's return value, and source is read from the NewDeck entry of the same map after
     * the call.
     */
    public DocumentInfo importLocalStorage(FileEntry file, boolean isMultiDeck) {
        HashMap params = new HashMap();
        params.put("SourceType", "LocalStorage");
        params.put("SourceID", file.name);
        params.put("DeckCode", String.format(Locale.US, "S:%s", file.getBaseName()));
        if (isMultiDeck) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        DeckImporter deckImporter = new DeckImporter();
        DocumentInfo doc = new DocumentInfo();
        doc.path = deckImporter.importDeck(params);
        doc.source = (Deck)params.get("NewDeck");
        return doc;
    }

    /**
     * Fetches only the media of an existing deck. KeepExistingFiles is true only when Download
     * Media is If Missing (restoreMedia 0), and dontReplace adds the Sync flag. Store type 1 is
     * named Dropbox and every other type OneDrive.
     */
    public String downloadMediaFor(CloudStore cloudDrive, Deck deck, boolean dontReplace) {
        HashMap params = new HashMap();
        params.put("SourceType", cloudDrive.getType() == 1 ? "Dropbox" : "OneDrive");
        params.put("MultiDeck", Boolean.TRUE);
        params.put("ExistingDeck", deck);
        params.put("MediaOnly", Boolean.TRUE);
        params.put("KeepExistingFiles", appState.restoreMedia == 0);
        if (dontReplace) {
            params.put("Sync", Boolean.TRUE);
        }
        params.put("CloudDrive", cloudDrive);
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * Updates an existing deck from a paid-deck URL, keeping existing files and replacing cards;
     * isPreOrder adds MultiDeck.
     */
    public String downloadPaidDeck(Deck existingDeck, String deckUrl, int existingDeckId, int targetRank, boolean isPreOrder) {
        HashMap params = new HashMap();
        params.put("SourceType", "Paid");
        params.put("Url", deckUrl);
        if (isPreOrder) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        params.put("ExistingDeck", existingDeck);
        params.put("KeepExistingFiles", Boolean.TRUE);
        params.put("Append", Boolean.FALSE);
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * Loads a file into the selected deck, replacing its cards while keeping existing files.
     */
    public String importFileDeck(Deck selectedDeck, String filePath) {
        HashMap params = new HashMap();
        params.put("SourceType", "File");
        params.put("SourceID", filePath);
        params.put("MultiDeck", Boolean.TRUE);
        params.put("ExistingDeck", selectedDeck);
        params.put("KeepExistingFiles", Boolean.TRUE);
        params.put("Append", Boolean.FALSE);
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * Imports a paid deck as a new deck. The numeric id and version are sent as strings, the
     * author goes under Notes, and keepMedia sets MultiDeck.
     */
    public String importPaidDeck(String deckTitle, String deckUrl, int pubDeckID, int version, String description, String authorName, Deck folderDeck, boolean keepMedia) {
        HashMap params = new HashMap();
        params.put("SourceType", "Paid");
        params.put("DeckCode", deckTitle);
        params.put("Url", deckUrl);
        params.put("PubDeckID", "" + pubDeckID);
        params.put("VersionNumber", "" + version);
        params.put("DeckDescription", description);
        params.put("Notes", authorName);
        if (folderDeck != null) {
            params.put("FolderDeck", folderDeck);
        }
        if (keepMedia) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * Ends a restore. It clears the keep-screen-on flag, resets combinedFlag set by
     * downloadDatabase, dismisses progress and returns to the decks activity by finishing the
     * current one.
     */
    public void finishRestore() {
        appState.getActivity().getWindow().clearFlags(128);
        appState.combinedFlag = false;
        helper.dismissProgress();
        helper.setCurrentActivity(appState.getDecksActivity());
        helper.setPaused(true);
        appState.getActivity().finish();
    }

    /**
     * Opens the Cram login activity with a callback. The callback passes its first value to
     * onCramLoginResult as an error and its second as the code for startCramDownload.
     */
    public void startCramLogin(ScreenActivity host) {
        Callback callback = new Callback() {
            @Override
            public void onResult(Object param1, Object param2) {
                String userName = (String)param1;
                String token = (String)param2;
                onCramLoginResult(userName, token);
            }
        };
        helper.setExtraArgs(true, callback);
        helper.openActivity(host, FELoginActivity.class);
    }

    /**
     * Quizlet counterpart of startCramLogin, reporting to onQuizletLoginResult.
     */
    public void startQuizletLogin(ScreenActivity host) {
        Callback callback = new Callback() {
            @Override
            public void onResult(Object param1, Object param2) {
                String userName = (String)param1;
                String token = (String)param2;
                onQuizletLoginResult(userName, token);
            }
        };
        helper.setExtraArgs(true, callback);
        helper.openActivity(host, QuizletLoginActivity.class);
    }

    /**
     * Imports a cloud file as a new deck. It returns the importer's result in path and the new
     * deck, read from the NewDeck entry of the map, in source. The file's folder (file.extra) is
     * put before the name for SourceID, and before the base name in the deck code unless the
     * folder is _Sync/.
     */
    public DocumentInfo downloadFromStorage(CloudStore cloudDrive, FileEntry file, boolean isMultiDeck) {
        HashMap params = new HashMap();
        String sourceType = cloudDrive.getType() == 1 ? "Dropbox" : (cloudDrive.getType() == 2 ? "Google" : "OneDrive");
        params.put("SourceType", sourceType);
        String folderPath = file.extra != null ? file.extra : "";
        params.put("SourceID", folderPath + file.name);
        // Unlike updateFromStorage, this treats "_Sync/" as sync on every drive type.
        boolean isSync = helper.nonNullString(file.extra).equals("_Sync/");
        // With type code D, folder Lang/ and base name Verbs, the code is D:Lang/Verbs. A _Sync/
        // file named "Lang ~~ Verbs" also gives D:Lang/Verbs: the folder is dropped and " ~~ "
        // becomes "/".
        String deckCode = isSync ? String.format(Locale.US, "%s:%s", cloudDrive.getTypeCode(), file.getBaseName().replace(" ~~ ", "/")) : String.format(Locale.US, "%s:%s%s", cloudDrive.getTypeCode(), folderPath, file.getBaseName());
        params.put("DeckCode", deckCode);
        if (isMultiDeck) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        if (isSync) {
            params.put("Sync", Boolean.TRUE);
        }
        if (cloudDrive.getType() == 2) {
            params.put("SourceDoc", file);
        }
        params.put("CloudDrive", cloudDrive);
        DeckImporter deckImporter = new DeckImporter();
        DocumentInfo doc = new DocumentInfo();
        doc.path = deckImporter.importDeck(params);
        doc.source = (Deck)params.get("NewDeck");
        return doc;
    }

    public String importFile(String filePath, Deck selectedDeck) {
        HashMap params = new HashMap();
        params.put("SourceType", "File");
        params.put("SourceID", filePath);
        params.put("MultiDeck", Boolean.TRUE);
        if (selectedDeck != null) {
            params.put("FolderDeck", selectedDeck);
        }
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * Refreshes an existing deck from a cloud file and never keeps existing files. Only type 1
     * stores treat the _Sync/ folder as a sync. Otherwise Append follows the Append toggle, which
     * is kept in the ShowPinyinLabel setting.
     */
    public String updateFromStorage(CloudStore cloudDrive, Deck existingDeck, FileEntry file, boolean isMultiDeck, boolean needsReset) {
        if (needsReset) {
            pendingDeckCount = 0;
            pendingCardCount = 0;
        }
        HashMap params = new HashMap();
        String sourceType = cloudDrive.getType() == 1 ? "Dropbox" : (cloudDrive.getType() == 2 ? "Google" : "OneDrive");
        params.put("SourceType", sourceType);
        String folderPath = file.extra != null ? file.extra : "";
        params.put("SourceID", folderPath + file.name);
        if (isMultiDeck) {
            params.put("MultiDeck", Boolean.TRUE);
        }
        params.put("ExistingDeck", existingDeck);
        boolean isSync = cloudDrive.getType() == 1 && helper.nonNullString(file.extra).equals("_Sync/");
        if (isSync) {
            params.put("KeepExistingFiles", Boolean.FALSE);
            params.put("Append", Boolean.FALSE);
            params.put("Sync", Boolean.TRUE);
        } else {
            params.put("KeepExistingFiles", Boolean.FALSE);
            params.put("Append", settings.getShowPinyinLabel());
        }
        if (cloudDrive.getType() == 2) {
            params.put("SourceDoc", file);
        }
        params.put("CloudDrive", cloudDrive);
        DeckImporter deckImporter = new DeckImporter();
        return deckImporter.importDeck(params);
    }

    /**
     * The async downloads from here to redownloadQuizlet all report to onDownloadResult through
     * downloadCallback. The re-download methods pass the deck as ExistingDeck and drop the
     * two-character label prefix, so L:42 sends SourceID 42.
     */
    public void downloadLibrary(app.library.Deck libDeck) {
        HashMap params = new HashMap();
        params.put("SourceType", "Library");
        params.put("SourceID", "" + libDeck.id);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    public void downloadFE(String urlPath) {
        HashMap params = new HashMap();
        params.put("SourceType", "FE");
        params.put("SourceID", urlPath);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    public void downloadQuizlet(String setId) {
        HashMap params = new HashMap();
        params.put("SourceType", "Quizlet");
        params.put("SourceID", setId);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    /**
     * A label with no "/" is treated as an app-server code, and one with "/" as a URL.
     */
    public void downloadFromUrl(Deck existingDeck, boolean keepExistingFiles, boolean isAppend) {
        HashMap params = new HashMap();
        boolean isLocalUrl = existingDeck.getLabel2().indexOf("/") == -1;
        String sourceType = isLocalUrl ? "AppServer" : "Url";
        params.put("SourceType", sourceType);
        params.put("SourceID", existingDeck.getLabel2());
        params.put("ExistingDeck", existingDeck);
        // The argument is negated, so passing true stores KeepExistingFiles false.
        params.put("KeepExistingFiles", !keepExistingFiles);
        params.put("Append", isAppend);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    /**
     * The same slash test as downloadFromUrl, applied to the typed code instead of a deck label,
     * with no existing deck.
     */
    public void downloadFromAppServer(String deckCode) {
        HashMap params = new HashMap();
        boolean isLocalFolder = deckCode.indexOf("/") == -1;
        String sourceType = isLocalFolder ? "AppServer" : "Url";
        params.put("SourceType", sourceType);
        params.put("SourceID", deckCode);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    public void redownloadLibrary(Deck deck) {
        HashMap params = new HashMap();
        params.put("SourceType", "Library");
        params.put("SourceID", deck.getLabel2().substring(2));
        params.put("ExistingDeck", deck);
        params.put("KeepExistingFiles", Boolean.FALSE);
        params.put("Append", Boolean.FALSE);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    public void redownloadFE(Deck deck) {
        HashMap params = new HashMap();
        params.put("SourceType", "FE");
        params.put("SourceID", deck.getLabel2().substring(2));
        params.put("ExistingDeck", deck);
        params.put("KeepExistingFiles", Boolean.FALSE);
        params.put("Append", Boolean.FALSE);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    public void redownloadQuizlet(Deck deck) {
        HashMap params = new HashMap();
        params.put("SourceType", "Quizlet");
        params.put("SourceID", deck.getLabel2().substring(2));
        params.put("ExistingDeck", deck);
        params.put("KeepExistingFiles", Boolean.FALSE);
        params.put("Append", Boolean.FALSE);
        DeckImporter deckImporter = new DeckImporter();
        deckImporter.importDeckAsync(params, downloadCallback);
    }

    /**
     * Refuses while SyncManager reports a running sync. It then sets combinedFlag, which
     * finishRestore clears, and downloads the chosen file from Backups/ on a new thread.
     */
    public void downloadDatabase(String restoreFileName, ScreenActivity activity) {
        if (SyncManager.isRunning()) {
            helper.showAlert(null, "Please wait until sync finishes.", 1, null);
            return;
        }
        appState.combinedFlag = true;
        helper.updateProgressDialog(activity, "Downloading Database...", 0);
        new Thread(new DownloadRestoreTask(restoreFileName)).start();
    }

    /**
     * Runs on BackupTask's thread and uploads the database file to Backups/ under a time-stamped
     * name. If the upload succeeded and Backup Media is on, it exports media for each deck whose
     * prefix path exists, through exportCloudDeck in backup media-only mode. Returns the first
     * error, or null.
     */
    public String backupDatabase() {
        // This stamp pattern gives the 30-character names that showRestoreSelect slices into
        // titles. A different pattern changes that length and breaks the slicing there.
        String timestamp = (new SimpleDateFormat("yyyy-MM-dd HHmm")).format(new Date());
        String tappDatabaseName = String.format(Locale.US, "Flashcards %s.sql", timestamp);
        // The database is closed around the upload and reopened straight after it, whether the
        // upload failed or not.
        appState.close();
        String tappDatabasePath = appState.getBasePath() + "Flashcards.sql";
        CloudStore cloudDrive;
        if (appState.backupLocation == 0) {
            cloudDrive = appState.getAppStorage();
        } else {
            cloudDrive = appState.getDbHelper();
        }
        String fileName = "Backups/" + tappDatabaseName;
        String error = cloudDrive.writeFile(tappDatabasePath, fileName, null);
        appState.openDatabase();
        if (error == null && settings.getShowEnglish()) {
            final ArrayList<Deck> mediaDecks = new ArrayList<>();
            for (final Deck deck : (ArrayList<Deck>) Deck.filterCardList(appState.getItems(), true, false, false)) {
                String prefix = deck.getDeckPrefix(false);
                if (!helper.fileExists(prefix)) continue;
                mediaDecks.add(deck);
            }
            // Progress shows only when more than one deck has media. The percentage is posted to
            // the handler before each deck, so with 4 decks it reads 0, 25, 50 and 75. The first
            // failing deck stops the loop and its error is returned.
            boolean showProgress = mediaDecks.size() > 1;
            int i = 0;
            for (final Deck deck : mediaDecks) {
                if (showProgress) {
                    final int progress = i;
                    helper.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            helper.updateProgressDialog(appState.getActivity(), "Exporting Media...", 100 * progress / mediaDecks.size());
                        }
                    });
                }

                // do the media backup
                error = appState.getRandom().exportCloudDeck(cloudDrive, deck, "Backups/", true, true, false, showProgress, null);
                if (error != null) {
                    break;
                } else {
                    ++i;
                }
            }

        }
        return error;
    }

    /**
     * Compares DocumentInfo titles in reverse string order. It is a raw Comparator, so it must
     * only be given DocumentInfo items.
     */
    private static class DateComparator implements Comparator {
        public int compareInfo(DocumentInfo item1, DocumentInfo item2) {
            return item2.title.compareTo(item1.title);
        }

        @Override
        public int compare(Object item1, Object item2) {
            return compareInfo((DocumentInfo) item1, (DocumentInfo) item2);
        }
    }

    /**
     * Runs backupDatabase on a worker thread and reports on the handler, clearing the
     * keep-screen-on flag set by Backup Now.
     */
    private class BackupTask implements Runnable {
        public BackupTask() {
        }

        @Override
        public void run() {
            final String error = backupDatabase();

            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    helper.dismissProgress();
                    Activity activity = appState.getActivity();
                    activity.getWindow().clearFlags(128);
                    if (error != null) {
                        helper.showAlert("Error", error, 1, null);
                        return;
                    }
                    helper.showAlert(null, "Backup Finished.", 1, null);
                }
            });
        }
    }

    /**
     * Exchanges a Cram login code on a worker thread and hands the DocumentInfo to onCramLoginDone
     * on the handler.
     */
    private class CramImportTask implements Runnable {
        String code;

        public CramImportTask(String authCode) {
            this.code = authCode;
        }

        @Override
        public void run() {
            final DocumentInfo info = CramApi.exchangeAuthCode(code);
            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onCramLoginDone(info);
                }
            });
        }
    }

    private class QuizletImportTask implements Runnable {
        String code;

        public QuizletImportTask(String authCode) {
            this.code = authCode;
        }

        @Override
        public void run() {
            final DocumentInfo info = QuizletApi.exchangeAuthCode(code);

            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onQuizletLoginDone(info);
                }
            });
        }
    }

    /**
     * Downloads media for every deck after a restore, posting progress before each deck, and then
     * calls finishRestore on the handler. The store is chosen from backupLocation on every pass.
     */
    private class MediaDownloadTask implements Runnable {
        @Override
        public void run() {
            final ArrayList<Deck> decks = (ArrayList<Deck>) Deck.filterCardList(appState.getItems(), true, false, false);
            int i = 0;
            for (final Deck deck : decks) {
                int progress = i;
                helper.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        helper.updateProgressDialog(appState.getActivity(), "Downloading Media...", 100 * progress / decks.size());
                    }
                });
                CloudStore cloudDrive;
                if (appState.backupLocation == 0) {
                    cloudDrive = appState.getAppStorage();
                } else {
                    cloudDrive = appState.getDbHelper();
                }


                downloadMediaFor(cloudDrive, deck, false);
                ++i;
            }

            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    finishRestore();
                }
            });
        }
    }

    /**
     * Downloads Backups/ plus the chosen name to FlashcardsRestore.sql under the base path;
     * onRestoreDownloaded then swaps it in.
     */
    private class DownloadRestoreTask implements Runnable {
        String path;

        public DownloadRestoreTask(String selectedFile) {
            this.path = selectedFile;
        }

        @Override
        public void run() {
            CloudStore cloudDrive;
            if (appState.backupLocation == 0) {
                cloudDrive = appState.getAppStorage();
            } else {
                cloudDrive = appState.getDbHelper();
            }
            final String error = cloudDrive.downloadFile("Backups/" + path, null, appState.getBasePath() + "FlashcardsRestore.sql");
            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onRestoreDownloaded(error);
                }
            });
        }
    }

    /**
     * Lists the Backups/ folder of the chosen store and hands the DocumentInfo to
     * showRestoreSelect, with an error in path or the entries in links.
     */
    private class RestoreTask implements Runnable {
        ScreenActivity activity;

        public RestoreTask(ScreenActivity host) {
            this.activity = host;
        }

        @Override
        public void run() {
            CloudStore cloudDrive;
            if (appState.backupLocation == 0) {
                cloudDrive = appState.getAppStorage();
            } else {
                cloudDrive = appState.getDbHelper();
            }

            final DocumentInfo info = cloudDrive.readText("Backups/");

            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showRestoreSelect(info, activity);
                }
            });
        }
    }

    /**
     * Uploads one deck to Cram on a worker thread, passing cramId to uploadCardSet as given;
     * onCramExportDone reports on the handler.
     */
    private class CramUploadTask implements Runnable {
        Deck deck;
        int cramId;

        public CramUploadTask(Deck deck, int cramId) {
            this.deck = deck;
            this.cramId = cramId;
        }

        @Override
        public void run() {
            final String error = (new DeckExporter()).uploadCardSet(deck, cramId);
            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onCramExportDone(error);
                }
            });
        }
    }

    /**
     * Quizlet counterpart of CramUploadTask: uploadTermSet runs on a worker thread and
     * onQuizletExportDone reports on the handler.
     */
    private class QuizletUploadTask implements Runnable {
        Deck deck;
        int quizletId;

        public QuizletUploadTask(Deck deck, int quizletId) {
            this.deck = deck;
            this.quizletId = quizletId;
        }

        @Override
        public void run() {
            final String error = (new DeckExporter()).uploadTermSet(deck, quizletId);
            helper.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onQuizletExportDone(error);
                }
            });
        }
    }
}
