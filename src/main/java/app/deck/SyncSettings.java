/*
 * Builds the sync option screens once into the shared translation map and answers the callbacks
 * those screens make through one ActionHandler. The constructor registers three groups;
 * showSetupScreen opens the setup group or a login screen, and continueSync refills the download
 * group from the sync manager's four lists before opening it. Each open hands the group to
 * setExtraArgs together with listener, which forwards value reads, choice lists, button clicks and
 * edits to the methods here. Those methods read and write deck database flags and per-deck or
 * per-file selection fields. Besides the listener, the only per-instance state is the file
 * awaiting download confirmation.
 */
package app.deck;

import android.app.Activity;

import app.model.FileEntry;
import app.settings.AppHelper;
import app.settings.AppSettings;
import callbacks.ActionHandler;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.ScreenActivity;
import table.OptionGroup;
import table.OptionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SyncSettings {
    /**
     * Both singletons are static, so every instance works on the same settings, sync manager and
     * screen map.
     */
    private static final AppHelper ui = AppHelper.getInstance();
    private static final AppSettings app = AppSettings.getInstance();
    /**
     * Set by a click on a DL Sql row and read only when the confirmation dialog answers; a second
     * click before answering replaces it, so confirmation acts on the latest file clicked.
     */
    private FileEntry pendingDownload;

    /**
     * Screens are built at construction so that continueSync and showSetupScreen, which fetch
     * groups from the map by literal key, can find them.
     */
    public SyncSettings() {
        buildScreens();
    }

    /**
     * Runs from the dialog opened for a DL Sql click. It acts only when the title matches that
     * alert's title exactly and choice is 1, and then hands the file held in pendingDownload to
     * requestDownload. Any other choice leaves pendingDownload set but unused.
     */
    private void onDownloadConfirmed(String title, String value, int choice) {
        if (title.equals("Download database?") && choice == 1) {
            app.requestDownload(this.pendingDownload);
        }
    }

    /**
     * Everything is guarded by the literal key Sync Setup, so the groups are added only while the
     * map has no entry under that key. Each group is stored under whatever its f() returns, while
     * later lookups use the literal keys Sync Setup, Sync Export Decks and Sync Download.
     */
    private void buildScreens() {
        HashMap map = app.getTranslationMap();
        if (!map.containsKey("Sync Setup")) {
            OptionGroup screen = new OptionGroup("Sync Setup", null, null, "Help: Sync", null);
            map.put(screen.f(), screen);
            screen.d("", null);
            // The first argument of each a call follows the number of d calls made before it: 0
            // after the first d, 1 after the second, and so on.
            screen.a(0, "Sync Master On", "Sync", "Bool", null);
            screen.a(0, "Show Reminder", null, "Bool", null);
            screen.a(0, "Sync Wifi Only", "Sync Over Wi-Fi Only", "Bool", null);
            screen.d("When app closes, export:", "(when needed)");
            screen.a(1, "Export Database", "Database", "Bool", null);
            // Unlike the other setup rows, this one leads to a further screen: onItemClick fills
            // and opens the export group for this key, and getValueText summarises the export
            // selection for it.
            screen.a(1, "Export Individual Decks", "Individual Decks", "Value 1", "Callback");
            screen.d("During sync", null);
            screen.a(2, "Add New Decks", null, "Bool", null);
            screen.d("\n", null);
            screen.a(3, "Dropbox Logout", "Logout", "Button", null);
            OptionGroup exportScreen = new OptionGroup("Sync Export Decks", "Export Decks", null, null, null);
            map.put(exportScreen.f(), exportScreen);
            exportScreen.d("", null);
            exportScreen.a(0, "Export Toggle All", "Toggle All", "Button", null);
            exportScreen.d("", null);
            exportScreen.a(1, "Export New Decks", null, "Bool", null);
            // The third d call is left with no rows of its own; onItemClick appends the deck rows
            // under index 2 each time the export screen is opened.
            exportScreen.d("", null);
            // Left without items here, because continueSync rebuilds its contents from the
            // sync manager lists.
            OptionGroup downloadScreen = new OptionGroup("Sync Download", null, null, "Help: Sync", null);
            map.put(downloadScreen.f(), downloadScreen);
        }
    }

    /**
     * The download group is cleared first, so each call rebuilds it from the current contents of
     * syncSqlFiles, conflictDecks, pendingUploads and unusedTxtFiles. The index passed to each a
     * and b call is recomputed from getItems().size() just before the call, so it changes as the
     * group grows. With all four lists empty the group opens with no rows.
     */
    public void continueSync(Activity activity) {
        AppSettings app = this.app;
        OptionGroup downloadScreen = (OptionGroup) app.getTranslationMap().get("Sync Download");
        downloadScreen.getItems().clear();
        if (app.getSyncManager().syncSqlFiles.size() > 0) {
            downloadScreen.d("Download Full Database", null);
            for (FileEntry fileEntry : (ArrayList<FileEntry>) app.getSyncManager().syncSqlFiles) {
                // The label is the name without its first six characters, a tab, then lastAccessed
                // formatted as a time; names must be at least six characters long, because
                // substring(6) throws otherwise. The file is kept as the row's tag for the DL Sql
                // click.
                String lastModifiedStr = ui.formatSeconds(fileEntry.lastAccessed, 0);
                downloadScreen.b(downloadScreen.getItems().size() - 1, "DL Sql", String.format(Locale.US, "%s\t%s", fileEntry.name.substring(6), lastModifiedStr), "Button w Subtext", null, 0, null, null, null, fileEntry.checked, 0, fileEntry);
            }
        }
        AppSettings app2 = this.app;
        // This whole block, including the Download Selected Decks button, is skipped when only
        // database files are offered. Its header reads or when a database section comes before it,
        // and is empty otherwise.
        if (app2.getSyncManager().pendingUploads.size() > 0 || app2.getSyncManager().conflictDecks.size() > 0 || app2.getSyncManager().unusedTxtFiles.size() > 0) {
            downloadScreen.d(app2.getSyncManager().syncSqlFiles.size() > 0 ? "or" : "", this.ui.translate("Select decks below:") + "\n\n");
            downloadScreen.a(downloadScreen.getItems().size() - 1, "Download Selected Decks", null, "Button", null);
            if (app2.getSyncManager().conflictDecks.size() > 0) {
                downloadScreen.d("Conflicts", null);
                downloadScreen.a(downloadScreen.getItems().size() - 1, "Conflict Set All", "Set All", "Button w Arrow", "List");
                // For each conflict, getTotalWeight() is shown as the local time and averageEase
                // as the remote time. The remote label follows getSyncProvider(): 1 gives Google
                // and any other value gives Dropbox.
                for (Deck deck : (ArrayList<Deck>) app2.getSyncManager().conflictDecks) {
                    String localLine = String.format(Locale.US, "%s: %s", this.ui.translate("Local"), this.ui.formatSeconds(deck.getTotalWeight(), 0));
                    String remoteLine = String.format(Locale.US, "%s: %s", this.ui.translate(this.app.getDeckDatabase().getSyncProvider() == 1 ? "Google" : "Dropbox"), this.ui.formatSeconds(deck.averageEase, 0));
                    // the newer of the two versions is listed first
                    String conflictText = String.format(Locale.US, "%s\t%s\t%s", deck.getDisplayName(), deck.getTotalWeight() > deck.averageEase ? localLine : remoteLine, deck.getTotalWeight() > deck.averageEase ? remoteLine : localLine);
                    // Worked case: local 200 and remote 150 give the name, then the Local line,
                    // then the remote line. With both at 150 the comparison fails and the remote
                    // line comes first. The deck is the row's tag, so value reads and edits for
                    // Sync Conflict use its cardTotalSaved.
                    downloadScreen.b(downloadScreen.getItems().size() - 1, "Sync Conflict", conflictText, "Value 1 w Subtext", "List", 0, null, null, null, false, 0, deck);
                }
            }
            AppSettings app3 = this.app;
            if (app3.getSyncManager().pendingUploads.size() > 0) {
                downloadScreen.d("Download & Update", null);
                downloadScreen.a(downloadScreen.getItems().size() - 1, "DL Toggle All", "Toggle All", "Button", null);
                // setHidden(true) is called on every deck in this list on each rebuild, whatever
                // was set before.
                for (Deck deck : (ArrayList<Deck>) app3.getSyncManager().pendingUploads) {
                    deck.setHidden(true);
                    downloadScreen.b(downloadScreen.getItems().size() - 1, "DL Selected", deck.getDisplayName(), "Bool", null, 0, null, null, null, false, 0, deck);
                }
            }
            AppSettings app4 = this.app;
            if (app4.getSyncManager().unusedTxtFiles.size() > 0) {
                downloadScreen.d("Download New", null);
                downloadScreen.a(downloadScreen.getItems().size() - 1, "DL New Toggle All", "Toggle All", "Button", null);
                // Every new file is marked checked on each rebuild, so each one shows YES and
                // counts as selected until it is unticked. The label turns each " ~~ " in the base
                // name into a slash.
                for (FileEntry fileEntry : (ArrayList<FileEntry>) app4.getSyncManager().unusedTxtFiles) {
                    fileEntry.checked = true;
                    downloadScreen.b(downloadScreen.getItems().size() - 1, "DL New Selected", fileEntry.getBaseName().replace(" ~~ ", "/"), "Bool", null, 0, null, null, null, false, 0, fileEntry);
                }
            }
        }
        // The group and this instance's listener go through setExtraArgs before ScreenActivity is
        // started, the same order used by showSetupScreen and the export screen.
        this.ui.setExtraArgs(downloadScreen, this.listener);
        this.ui.openActivity(activity, ScreenActivity.class);
    }

    public void showSetupScreen(Activity activity) {
        AppSettings app = this.app;

        // getAppStorage() is asked for the login state unless the provider is 1, in which case
        // getAudioManager() is asked. When not logged in, the Dropbox Login screen opens whichever
        // provider is set, and the setup group is not shown.
        if (!(app.getDeckDatabase().getSyncProvider() != 1 ? app.getAppStorage() : app.getAudioManager()).isLoggedIn()) {
            app.getRandom().openScreen("Dropbox Login", activity);
        } else {
            OptionGroup setupScreen = (OptionGroup) app.getTranslationMap().get("Sync Setup");
            this.ui.setExtraArgs(setupScreen, this.listener);
            this.ui.openActivity(activity, ScreenActivity.class);
        }
    }

    /**
     * The three choices line up with the values onValueChanged stores in cardTotalSaved: Keep
     * Local becomes 1, the provider entry 2, and (no action) 0. Every other key gets null.
     */
    public ArrayList getChoices(OptionItem item) {
        String key = item.getKey();
        if (key.equals("Sync Conflict") || key.equals("Conflict Set All")) {
            return this.ui.toArrayList("Keep Local", this.app.getDeckDatabase().getSyncProvider() == 1 ? "Use Google" : "Use Dropbox", "(no action)");
        } else {
            return null;
        }
    }

    /**
     * Boolean settings are returned as the strings YES and NO, the same strings onValueChanged
     * compares with equals, so a value shown here and written back sets the same flag. Keys
     * without a case return null.
     */
    public String getValueText(OptionItem item) {
        String key = item.getKey();
        if (key.equals("Sync Master On")) {
            return this.app.getDeckDatabase().isSyncMasterOn() ? "YES" : "NO";
        } else if (key.equals("Show Reminder")) {
            return this.app.getDeckDatabase().isShowReminder() ? "YES" : "NO";
        } else if (key.equals("Sync Wifi Only")) {
            return this.app.getDeckDatabase().isSyncWifiOnly() ? "YES" : "NO";
        } else if (key.equals("Export Database")) {
            return this.app.getDeckDatabase().isExportDatabase() ? "YES" : "NO";
        } else if (key.equals("Export Individual Decks")) {
            // totalCount counts only decks whose isAutoPlay() is false, while hiddenCount counts
            // every hidden deck in the filtered list. Worked case with export of new decks on: 5
            // such decks with 2 hidden gives New + 2, 5 hidden gives All, none gives New. With it
            // off: 0 hidden gives an empty string, 1 gives 1 Deck, 3 gives 3 Decks.
            int hiddenCount = 0;
            int totalCount = 0;
            for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(this.app.getItems(), true, false, false)) {
                if (!deck.isAutoPlay()) {
                    totalCount++;
                }
                if (deck.isHidden()) {
                    hiddenCount++;
                }
            }
            boolean exportNewDecks = this.app.getDeckDatabase().isExportNewDecks();
            // Case order matters: with no qualifying decks at all, 0 equals 0 and All wins over
            // New.
            if (exportNewDecks && hiddenCount == totalCount) {
                return "All";
            } else if (exportNewDecks && hiddenCount == 0) {
                return "New";
            } else if (exportNewDecks) {
                return String.format(Locale.US, "%s + %d", this.ui.translate("New"), hiddenCount);
            } else if (hiddenCount == 0) {
                return "";
            } else if (hiddenCount == 1) {
                return this.ui.translate("1 Deck");
            } else {
                // This translated pattern is formatted with the default locale, unlike the
                // Locale.US used elsewhere.
                return String.format(this.ui.translate("%d Decks"), hiddenCount);
            }
        } else if (key.equals("Export New Decks")) {
            return this.app.getDeckDatabase().isExportNewDecks() ? "YES" : "NO";
        } else if (key.equals("Export Deck")) {
            // Export Deck rows carry their Deck as tag, added in onItemClick, and show its
            // isHidden() state.
            return ((Deck) item.getTag()).isHidden() ? "YES" : "NO";
        } else if (key.equals("Add New Decks")) {
            return this.app.getDeckDatabase().isAddNewDecks() ? "YES" : "NO";
        } else if (key.equals("Sync Conflict")) {
            // 1 = keep local, 2 = use remote, anything else = no action
            int replaceSetting = ((Deck) item.getTag()).cardTotalSaved;
            if (replaceSetting == 1) {
                return "Keep Local";
            } else if (replaceSetting == 2) {
                return this.app.getDeckDatabase().getSyncProvider() == 1 ? "Use Google" : "Use Dropbox";
            } else {
                return "(no action)";
            }
        } else if (key.equals("Conflict Set All")) {
            // The Set All row shows no value of its own; picking a choice on it applies to every
            // conflict in onValueChanged.
            return "";
        } else if (key.equals("DL Selected")) {
            // Both download selection rows read the object kept as the row's tag: isFlagged() for
            // a deck to update, checked for a new file.
            return ((Deck) item.getTag()).isFlagged() ? "YES" : "NO";
        } else if (key.equals("DL New Selected")) {
            return ((FileEntry) item.getTag()).checked ? "YES" : "NO";
        } else {
            return null;
        }
    }

    /**
     * Button presses arrive here through the listener's onButton; keys not handled below are
     * ignored.
     */
    public void onItemClick(OptionItem item, ScreenActivity activity) {
        String key = item.getKey();
        if (key.equals("Export Individual Decks")) {
            AppSettings app = this.app;
            OptionGroup exportScreen = (OptionGroup) app.getTranslationMap().get("Sync Export Decks");
            // setSection(2) is called on the export group before the deck rows are appended under
            // index 2, and the rows are added again from the current deck list on every click.
            exportScreen.setSection(2);
            ArrayList<Deck> itemList = Deck.filterCardList(app.getItems(), true, false, false);
            for (Deck deck : itemList) {
                if (!deck.isAutoPlay()) {
                    exportScreen.b(2, "Export Deck", deck.getDisplayName(), "Bool", null, 0, null, null, null, false, 0, deck);
                }
            }
            this.ui.setExtraArgs(exportScreen, this.listener);
            this.ui.openActivity(activity, ScreenActivity.class);
        } else if (key.equals("Export Toggle All")) {
            AppSettings app = this.app;
            ArrayList<Deck> itemList = Deck.filterCardList(app.getItems(), true, false, false);
            // An empty list skips the toggle, but the screen is still reloaded. The first deck of
            // the filtered list, auto-play or not, sets the direction: its isHidden() is negated
            // and written to the export-new-decks flag and, through setReverse, to every deck that
            // is not auto-play.
            if (itemList.size() != 0) {
                boolean hidden = itemList.get(0).isHidden();
                app.getDeckDatabase().setExportNewDecks(!hidden);
                for (Deck deck : itemList) {
                    if (!deck.isAutoPlay()) {
                        deck.setReverse(!hidden);
                    }
                }
            }
            activity.reload();
        } else if (key.equals("Download Selected Decks")) {
            // The count covers conflicts with a non-zero cardTotalSaved, decks to update whose
            // isFlagged() is true, and checked new files; database files are not counted. Worked
            // case: two conflicts at (no action) and one checked file give 1, so requestSync runs;
            // a total of zero shows the alert instead.
            int checkedCount = 0;
            for (Deck deck : (ArrayList<Deck>) this.app.getSyncManager().conflictDecks) {
                if (deck.cardTotalSaved != 0) {
                    checkedCount++;
                }
            }
            for (Deck deck : (ArrayList<Deck>) this.app.getSyncManager().pendingUploads) {
                if (deck.isFlagged()) {
                    checkedCount++;
                }
            }
            for (FileEntry fileEntry : (ArrayList<FileEntry>) this.app.getSyncManager().unusedTxtFiles) {
                if (fileEntry.checked) {
                    checkedCount++;
                }
            }
            if (checkedCount == 0) {
                this.ui.showAlert(null, "No decks have been selected.", 1, null);
            } else {
                this.app.requestSync();
            }
        } else if (key.equals("DL Sql")) {
            // The file is stored on the instance because the dialog callback goes through
            // onDownloadConfirmed, which reads pendingDownload. The alert repeats the name without
            // its first six characters.
            this.pendingDownload = (FileEntry) item.getTag();
            DialogListener listener = new DialogListener() {
                @Override
                public void onDialogResult(String title, String value, int choice) {
                    SyncSettings.this.onDownloadConfirmed(title, value, choice);
                }
            };
            this.ui.showAlert("Download database?", this.pendingDownload.name.substring(6), 2, listener);
        } else if (key.equals("DL Toggle All")) {
            AppSettings app = this.app;
            // This row is only added when pendingUploads was non-empty while the screen was built, so
            // get(0) relies on the list not shrinking before the click. The toggle target is the
            // opposite of the first deck's state.
            boolean checked = ((Deck) app.getSyncManager().pendingUploads.get(0)).isFlagged();
            for (Deck deck : (ArrayList<Deck>) app.getSyncManager().pendingUploads) {
                deck.setHidden(!checked);
            }
            activity.reload();
        } else if (key.equals("DL New Toggle All")) {
            AppSettings app = this.app;
            // As with the update toggle, this row exists only when unusedTxtFiles was non-empty at build
            // time. The first file's checked state decides the value given to all of them.
            boolean checked = ((FileEntry) app.getSyncManager().unusedTxtFiles.get(0)).checked;
            for (FileEntry fileEntry : (ArrayList<FileEntry>) app.getSyncManager().unusedTxtFiles) {
                fileEntry.checked = !checked;
            }
            activity.reload();
        } else if (key.equals("Dropbox Logout")) {
            // Logout disconnects getAppStorage() whatever the provider, turns the sync master flag
            // off and closes the screen.
            AppSettings app = this.app;
            app.getAppStorage().disconnect();
            app.getDeckDatabase().setSyncMasterOn(false);
            activity.finish();
        }
    }

    /**
     * These four handlers do nothing or return null for every item, yet the listener still routes
     * its onValueChanged, getAllDecksValue, validateValue and getDeckValue calls to them.
     */
    public void onItemChanged(OptionItem item, String selectedValue, Deck deck1, Deck deck2, boolean isEase) {
    }

    public String getDefaultText(OptionItem item) {
        return null;
    }

    public String getHint(OptionItem item, String value) {
        return null;
    }

    public String getConflictText(OptionItem item, Deck deck1, Deck deck2) {
        return null;
    }

    /**
     * Edits arrive through the listener's setValue. Each boolean row stores
     * newValue.equals("YES"), so any other string counts as false.
     */
    public void onValueChanged(OptionItem item, String newValue, ScreenActivity activity) {
        String key = item.getKey();
        if (key.equals("Sync Master On")) {
            AppSettings app = this.app;
            app.getDeckDatabase().setSyncMasterOn(newValue.equals("YES"));
            // first time sync is switched on with nothing selected: turn on the defaults
            if (app.getDeckDatabase().isSyncMasterOn() && !app.getDeckDatabase().isExportDatabase() && !app.getDeckDatabase().isExportNewDecks() && !app.getDeckDatabase().isAddNewDecks()) {
                // The defaults apply only when no deck in the filtered list reports isHidden().
                // Then all three flags go on, every deck that is not auto-play gets
                // setReverse(true), and the screen reloads to show them. In every other case only
                // the master flag changes, with no reload.
                ArrayList<Deck> itemList = Deck.filterCardList(app.getItems(), true, false, false);
                int hiddenCount = 0;
                for (Deck deck : itemList) {
                    if (deck.isHidden()) {
                        hiddenCount++;
                    }
                }
                if (hiddenCount == 0) {
                    app.getDeckDatabase().setExportDatabase(true);
                    app.getDeckDatabase().setExportNewDecks(true);
                    app.getDeckDatabase().setAddNewDecks(true);
                    for (Deck deck : itemList) {
                        if (!deck.isAutoPlay()) {
                            deck.setReverse(true);
                        }
                    }
                    activity.reload();
                }
            }
        } else if (key.equals("Show Reminder")) {
            this.app.getDeckDatabase().setShowReminder(newValue.equals("YES"));
        } else if (key.equals("Sync Wifi Only")) {
            this.app.getDeckDatabase().setSyncWifiOnly(newValue.equals("YES"));
        } else if (key.equals("Export Database")) {
            this.app.getDeckDatabase().setExportDatabase(newValue.equals("YES"));
        } else if (key.equals("Add New Decks")) {
            this.app.getDeckDatabase().setAddNewDecks(newValue.equals("YES"));
        } else if (key.equals("Export New Decks")) {
            this.app.getDeckDatabase().setExportNewDecks(newValue.equals("YES"));
        } else if (key.equals("Export Deck")) {
            ((Deck) item.getTag()).setReverse(newValue.equals("YES"));
        } else if (key.equals("Sync Conflict")) {
            Deck deck = (Deck) item.getTag();
            // Matching is on the strings from getChoices, so Use Google and Use Dropbox both give
            // 2 whatever the current provider is, and (no action) or any unknown string gives 0.
            if (newValue.equals("Keep Local")) {
                deck.cardTotalSaved = 1;
            } else if (newValue.equals("Use Dropbox") || newValue.equals("Use Google")) {
                deck.cardTotalSaved = 2;
            } else {
                deck.cardTotalSaved = 0;
            }
        } else if (key.equals("Conflict Set All")) {
            // This is the same string mapping as for a single conflict, applied to every deck in
            // conflictDecks; the activity is then finished rather than reloaded.
            int newSetting = 0;
            if (newValue.equals("Keep Local")) {
                newSetting = 1;
            } else if (newValue.equals("Use Dropbox") || newValue.equals("Use Google")) {
                newSetting = 2;
            }
            for (Deck deck : (ArrayList<Deck>) this.app.getSyncManager().conflictDecks) {
                deck.cardTotalSaved = newSetting;
            }
            activity.finish();
        } else if (key.equals("DL Selected")) {
            ((Deck) item.getTag()).setHidden(newValue.equals("YES"));
        } else if (key.equals("DL New Selected")) {
            ((FileEntry) item.getTag()).checked = newValue.equals("YES");
        }
    }

    /**
     * One handler per instance, passed with each opened group. Each callback forwards to a method
     * of this class under a different name, for example setValue to onValueChanged, getValue to
     * getValueText, onButton to onItemClick and validateValue to getHint. As a field initializer
     * it is set before the constructor body runs.
     */
    private ActionHandler listener = new ActionHandler() {
        @Override
        public void setValue(OptionItem item, String value, ScreenActivity activity) {
            SyncSettings.this.onValueChanged(item, value, activity);
        }

        @Override
        public ArrayList getChoices(OptionItem item) {
            return SyncSettings.this.getChoices(item);
        }

        @Override
        public String getValue(OptionItem item) {
            return SyncSettings.this.getValueText(item);
        }

        @Override
        public String validateValue(OptionItem item, String value) {
            return SyncSettings.this.getHint(item, value);
        }

        @Override
        public void onButton(OptionItem item, ScreenActivity activity) {
            SyncSettings.this.onItemClick(item, activity);
        }

        @Override
        public String getAllDecksValue(OptionItem item) {
            return SyncSettings.this.getDefaultText(item);
        }

        @Override
        public void onValueChanged(OptionItem item, String valueString, Deck deck, Deck card, boolean isChecked) {
            SyncSettings.this.onItemChanged(item, valueString, deck, card, isChecked);
        }

        @Override
        public String getDeckValue(OptionItem item, Deck deck, Deck card) {
            return SyncSettings.this.getConflictText(item, deck, card);
        }
    };
}
