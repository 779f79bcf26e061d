/*
 * One activity class serves three screens, chosen by the first extra argument. "Main" shows the
 * current language and the translator ID, "LanguageSelect" lists the languages, and
 * "LanguageConfirm" applies or downloads the language passed as the second extra. Each screen's
 * rows come from buildTable, and taps in onRowClick open another instance of this activity with
 * new extras, or an edit screen. Language lists and translations come from LanguageStore; this
 * class fetches fresh copies from the server, writes them to disk and reloads them. Applying a
 * language blocks the app and finishes the screen.
 */
package com.elrarix.flashcards.features.translate;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.elrarix.flashcards.activity.ScreenActivity;

import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.deck.Deck;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import java.util.ArrayList;

public class TranslateActivity extends BaseActivity {
    private static final AppHelper app = AppHelper.getInstance();
    private static final AppSettings config = AppSettings.getInstance();

    private FooterView titleView;
    private TableListView table;
    private ActionHandler tableListener;

    /**
     * Selects which table layout and which click behaviour apply.
     */
    private String screenName;
    /**
     * True after creation. On the select screen it requests one server fetch, and it is cleared
     * once a fetch starts or when the cached list may be reused.
     */
    private boolean loadPending;
    /**
     * Set when the edit screen opens, so the table shows the new translator ID on return.
     */
    private boolean refreshOnRestart;
    /**
     * The language to confirm, where null means the default; read only on the LanguageConfirm
     * screen.
     */
    private LanguageStore.Language language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restartedAfterLowMemory is set, the extras and layout are not built here.
        if (this.restartedAfterLowMemory) return;
        screenName = (String) app.getExtraArgs().get(0);
        language = (LanguageStore.Language) app.getExtraArgs().get(1);
        // Cleared right after reading, so the next activity opened does not see these values.
        app.getExtraArgs().clear();
        this.loadPending = true;
        // Passed to the edit screen. Every method forwards to this activity, but only setValue and
        // getValue act, and only for the "Translator ID" row.
        this.tableListener = new ActionHandler() {
            @Override public void setValue(OptionItem row, String value, ScreenActivity screen) { saveTranslatorId(row, value, screen); }
            @Override public ArrayList getChoices(OptionItem row) { return TranslateActivity.this.getRowOptions(row); }
            @Override public String getValue(OptionItem row) { return TranslateActivity.this.getRowEditValue(row); }
            @Override public String validateValue(OptionItem row, String input) { return TranslateActivity.this.validateRowInput(row, input); }
            @Override public void onButton(OptionItem row, ScreenActivity screen) { TranslateActivity.this.onRowOpened(row, screen); }
            @Override public String getAllDecksValue(OptionItem row) { return TranslateActivity.this.getRowDetail(row); }
            @Override public void onValueChanged(OptionItem row, String value, Deck viewDeck, Deck selectedDeck, boolean forward) { TranslateActivity.this.onRowChanged(row, value, viewDeck, selectedDeck, forward); }
            @Override public String getDeckValue(OptionItem row, Deck viewDeck, Deck selectedDeck) { return TranslateActivity.this.getRowSummary(row, viewDeck, selectedDeck); }
        };

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // The confirm screen shows the chosen language or "Default", and the other screens show
        // "App Language"; the title is translated before display.
        String titleText = screenName.equals("LanguageConfirm")
                ? (language == null ? "Default" : language.getDisplayName())
                : "App Language";
        titleText = app.translate(titleText);
        titleView = new FooterView(this, titleText, true, 11, 8, new TabListener() {
            @Override
            public void onAction(int index) { TranslateActivity.this.onTabSelected(index); }
        });
        // -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT sizes.
        mainLayout.addView(titleView, -1, -2);
        this.setTitle(titleView.getTitle());

        table = new TableListView(this, buildTable(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean isLongClick) { TranslateActivity.this.onRowClick(row); }
        });
        mainLayout.addView(table, app.createLinearParams(-1, -2, 1, 0, 0));

        initLayout(mainLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds once on return from the edit screen, then clears the flag so later restarts
        // skip it.
        if (refreshOnRestart) {
            refreshTable();
            refreshOnRestart = false;
        }
    }

    private void onTabSelected(int index) {
    }

    /**
     * On LanguageSelect this may start a fetch and return an empty table. The callback calls
     * refreshTable, which runs this again with loadPending false and so builds the list.
     */
    private TableDef buildTable() {
        TableDef t = new TableDef();
        if (screenName.equals("Main")) {
            t.addSection("", null);
            t.addRow(-1, 6, "Language", LanguageStore.getCurrentLanguage() != null ? LanguageStore.getCurrentLanguage().getDisplayName() : "Default", "", "", true, true, null);
            t.addSection("", "These are translations provided by other users of Flashcards Deluxe.");
            t.addSection("", null);
            t.addRow(-1, 6, "Translator ID", LanguageStore.getTranslatorId(), "", null, true, true, null);
            t.addSection("", "If you would like to help translate the app into another language, contact Sam at sam@mail.example.");
        }
        else if (screenName.equals("LanguageSelect")) {
            if (loadPending) {
                // 10 * 60.0 = 600 for ordinary users versus 30 for translators, so translators may
                // recheck twenty times as often.
                double interval = LanguageStore.getTranslatorId() == null ? 10 * 60.0 : 30.0;
                boolean overLimit = globalState.helper.checkRateLimit("TranslateLangCheck", interval);
                // The fetch is skipped only when a list is already in memory and the rate check
                // allows it; an empty list always triggers a fetch.
                if (LanguageStore.languages.size() != 0 && !overLimit) loadPending = false;
            }
            if (loadPending) {
                // Cleared before the request, so the refresh from the callback builds rows instead
                // of fetching again.
                loadPending = false;
                app.showLoadingDialog(this);
                LanguageStore.fetchLanguages(new Callback() {
                    @Override
                    public void onResult(Object errorObj, Object resultObj) {
                        String error = (String)errorObj;
                        ArrayList result = (ArrayList)resultObj;
                        app.dismissDialog();
                        if (error != null) {
                            app.showAlert("Error", error, 1, null);
                            // loadPending is already false, so the rebuilt table falls back to the
                            // list from memory or disk.
                            TranslateActivity.this.refreshTable();
                        }
                        else {
                            LanguageStore.languages.clear();
                            LanguageStore.languages.addAll(result);
                            LanguageStore.saveLanguageList();
                            // The current language still points into the old list. Swapping in the
                            // new entry with the same code keeps the reference checks below
                            // matching and gives hasUpdates the new dates.
                            if (LanguageStore.getCurrentLanguage() != null) {
                                LanguageStore.Language found = LanguageStore.findLanguageByCode(LanguageStore.getCurrentLanguage().code);
                                if (found != null) LanguageStore.setCurrentLanguageQuietly(found);
                            }
                            TranslateActivity.this.refreshTable();
                        }
                    }
                });
            }
            else {
                // Falls back to the disk copy when nothing is in memory.
                if (LanguageStore.languages.size() == 0) LanguageStore.loadLanguageList();
                if (LanguageStore.hasUpdates()) {
                    t.addSection("", null);
                    t.addRow(t.getSections().size() - 1, 3, "Download Updates", null, "", null, false, true, null);
                }
                t.addSection("", null);
                // The Default option is checked when no language is current and carries a null
                // tag. Language options are checked by reference and tagged with their Language.
                t.addOption(t.getSections().size() - 1, 14, "Default", "", LanguageStore.getCurrentLanguage() == null, null);
                t.addSection("", null);
                for (LanguageStore.Language lang : (ArrayList<LanguageStore.Language>) LanguageStore.languages) {
                    t.addOption(t.getSections().size() - 1, 14, lang.getDisplayName(), "", LanguageStore.getCurrentLanguage() == lang, lang);
                }
                // Shown only when a language is chosen and up to date.
                if (LanguageStore.getCurrentLanguage() != null && !LanguageStore.hasUpdates()) {
                    t.addSection("", "No updates available for selected language.");
                }
            }
        }
        else if (screenName.equals("LanguageConfirm")) {
            if (language == null) {
                t.addSection(String.format("%s: %s", app.translate("Language"), app.translate("Default")), null);
                t.addRow(t.getSections().size() - 1, 3, "Apply", null, "", null, false, true, null);
            }
            else {
                t.addSection(String.format("%s: %s", app.translate("Language"), language.getDisplayName()), null);
                // The text depends on whether a local file exists. The row is tagged with the
                // language so the click handler takes the apply path.
                t.addRow(t.getSections().size() - 1, 3, LanguageStore.hasTranslationFile(language.code) ? "Apply" : "Download and Apply", null, "", null, false, true, language);
                t.addSection(String.format("\n%s:\n%s", app.translate("Translators"), language.translators), null);
            }
        }
        return t;
    }

    private void refreshTable() {
        table.setTableDef(buildTable());
    }

    public String getRowDetail(OptionItem row) {
        return null;
    }

    public String getRowSummary(OptionItem row, Deck viewDeck, Deck selectedDeck) {
        return null;
    }

    public ArrayList getRowOptions(OptionItem row) {
        return null;
    }

    /**
     * Only the translator ID row has an edit value.
     */
    public String getRowEditValue(OptionItem row) {
        if (row.getKey().equals("Translator ID")) {
            return LanguageStore.getTranslatorId();
        }
        return null;
    }

    public String validateRowInput(OptionItem row, String value) {
        return null;
    }

    public void onRowOpened(OptionItem row, ScreenActivity screen) {
    }

    public void onRowChanged(OptionItem row, String value, Deck viewDeck, Deck selectedDeck, boolean forward) {
    }

    /**
     * Empty input is stored as null. Setting a non-null ID zeroes the saved "TranslateLangCheck"
     * value used by the rate check.
     */
    public void saveTranslatorId(OptionItem row, String value, ScreenActivity screen) {
        if (row.getKey().equals("Translator ID")) {
            LanguageStore.setTranslatorId((value == null || value.length() == 0) ? null : value);
            if (LanguageStore.getTranslatorId() != null) {
                app.putLongSave("TranslateLangCheck", 0);
            }
        }
    }

    private void onRowClick(TableRow row) {
        row.clearSelection();
        row.clearSelection();
        row.clearSelection();

        if (screenName.equals("Main")) {
            if (row.getKey().equals("Language")) {
                // Opens this activity again as the select screen, with no language.
                app.setExtraArgs("LanguageSelect", null);
                app.openActivity(this, TranslateActivity.class);
            }
            else if (row.getKey().equals("Translator ID")) {
                OptionItem optionItem = new OptionItem("Translator ID", null, null, "Edit", 2,
                        "Contact Sam to receive a Translator ID.\nAs a translator, you'll be able to upload your translations to our website and immediate see them in your version of the app.",
                        null, null, false, 0, null);
                app.setExtraArgs(optionItem, 0, null, null, tableListener);
                app.openActivity(this, ScreenActivity.class);
                // Set after opening, so onRestart rebuilds the table on return.
                refreshOnRestart = true;
            }
        }
        else if (screenName.equals("LanguageSelect")) {
            if (row.getKey().equals("Download Updates")) {
                // finishAnyway is false, so a failed download shows an alert and keeps the screen
                // open.
                downloadLanguage(LanguageStore.getCurrentLanguage(), false);
            }
            else if (row.getTag() != LanguageStore.getCurrentLanguage()) {
                this.refreshTable();
                app.setExtraArgs("LanguageConfirm", row.getTag());
                app.openActivity(this, TranslateActivity.class);
            }
        }
        else if (screenName.equals("LanguageConfirm")) {
            // Default: clears the language, blocks the app and closes.
            if (language == null) {
                LanguageStore.setCurrentLanguage(null);
                app.setBlocked(true);
                finish();
            }
            else if (row.getTag() != null) {
                // The language is set and its local file loaded first, so hasUpdates compares
                // against that file's date. Example: file date 100 and prodModDate 120 trigger a
                // download with finishAnyway true, so even a failed download keeps the local file
                // applied and closes.
                LanguageStore.setCurrentLanguage(language);
                LanguageStore.loadTranslations(language.code);
                if (LanguageStore.hasUpdates()) {
                    downloadLanguage(LanguageStore.getCurrentLanguage(), true);
                }
                else {
                    app.setBlocked(true);
                    finish();
                }
            }
            else {
                downloadLanguage(language, false);
            }
        }
    }

    private void downloadLanguage(final LanguageStore.Language language, final boolean finishAnyway) {
        app.showLoadingDialog(this);
        Callback callback = new Callback() {
            @Override
            public void onResult(Object errorObj, Object resultObj) {
                String error = (String)errorObj;
                ArrayList result = (ArrayList)resultObj;
                app.dismissDialog();
                // An empty or missing list counts as a failure, just like an error.
                if (error != null || result == null || result.size() == 0) {
                    if (finishAnyway) {
                        app.setBlocked(true);
                        finish();
                    }
                    else {
                        app.showAlert("Error", error == null ? "No translations returned." : error, 1, null);
                    }
                }
                else {
                    // Example: prodModDate 200 and pendModDate 250 save 250 for a translator and
                    // 200 otherwise, matching what hasUpdates checks, so it reports false
                    // afterwards.
                    long modDate;
                    if (LanguageStore.getTranslatorId() == null) {
                        modDate = language.prodModDate;
                    }
                    else {
                        // Translators also get pending translations, so keep the newer date
                        modDate = language.prodModDate > language.pendModDate ? language.prodModDate : language.pendModDate;
                    }
                    // Set before saving; loadTranslations then fills the shared map from the file
                    // just written.
                    LanguageStore.setCurrentLanguage(language);
                    LanguageStore.saveTranslations(language.code, result, modDate);
                    LanguageStore.loadTranslations(language.code);
                    app.setBlocked(true);
                    finish();
                }
            }
        };
        LanguageStore.fetchTranslations(language.id, callback);
    }
}
