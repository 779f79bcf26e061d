/*
 * Shows one of several deck lists chosen by an integer mode read from the shared extra arguments:
 * recent decks, library search, the user's own decks, pending updates, a group's decks, or groups
 * to join. onCreate builds the title bar, an optional search bar, the table and an optional sort
 * bar, then fills the table from buildRows. buildRows and loadSearchResults read lists held by the
 * LibraryManager singleton; when a list is not loaded yet, an async load runs and its callback
 * fills the table again. Row taps go to onItemClicked, which opens a deck screen or records a
 * group choice and finishes. The sort modal reaches this activity through the sortCallbacks
 * adapter, and onRestart re-runs the search when the sort order changed.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.deck.GlobalOptions;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.ScreenActivity;

import app.model.LibraryGroup;

import java.util.ArrayList;
import java.util.HashMap;

import app.library.Deck;
import app.library.Group;
import app.library.LibraryManager;

import app.util.App;

import callbacks.ActionHandler;
import callbacks.DialogListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import app.settings.AppHelper;
import app.settings.AppSettings;

public class Lib2DecksActivity extends BaseActivity {
    private static final App dialogHelper = App.getInstance();
    private static final LibraryManager libraryManager = LibraryManager.getInstance();

    private final AppHelper appUtil = AppHelper.getInstance();
    private final AppSettings session = AppSettings.getInstance();

    private LinearLayout rootLayout;
    private GlobalOptions appSettings;

    /**
     * Chosen list kind, taken from index 0 of the extra arguments; most branches in this class
     * switch on it.
     */
    int mode;
    private FooterView titleBar;
    private TableListView listView;
    private EditText searchField;
    private TextView resultCount;
    private LinearLayout sortBar;
    private ActionHandler sortCallbacks;
    /**
     * Set by the group-deck load callback even when that load fails, so buildRows asks for mode 5
     * group decks at most once per activity.
     */
    private boolean groupLoaded;

    Group group;
    /**
     * Set when the sort screen opens; onRestart reads it to decide whether to search again, then
     * clears it.
     */
    private boolean reloadOnResume;
    /**
     * Order code in effect when the sort screen opened, compared with the current code on return.
     */
    private int sortAtOpen;

    private void onItemClicked(TableRow item) {
        int itemId = item.getSectionIndex();
        item.getRowIndex();
        item.getKey();
        // Taps are ignored while the search field has focus, so a tap that only dismisses typing
        // does not open a row.
        if ((searchField != null) && searchField.hasFocus())
            return;

        if (mode == 5) {
            // In mode 5, decks sit in section 0 and the "Leave Group" row is alone in section 1,
            // which buildRows adds only for groups the user does not own.
            if (itemId == 1) {
                DialogListener dialogFinished = new DialogListener() {
                    @Override
                    public void onDialogResult(String text, String edit2, int result) {
                        // Alert result 1 is the confirming choice; any other result leaves the
                        // group as is.
                        if (result == 1)
                            leaveGroup();
                    }
                };
                appUtil.showAlert(null,"Leave group?", 2, dialogFinished);
                return;
            }
        }

        if (mode != 6) {
            // The row tag, the Deck that buildRows stored, is handed to the deck screen together
            // with a flag that is true only for mode 7 rows.
            appUtil.setExtraArgs(item.getTag(),mode == 7, false);
            appUtil.openActivity(this, Lib2DeckActivity.class);
        }
        else {
            LibraryGroup groupInfo = (LibraryGroup) item.getTag();
            session.getStudyStore().setJoinGroup(groupInfo);
            // A group without a password gets its stored password cleared, so no earlier value is
            // sent with the join.
            if (!groupInfo.hasPassword)
                session.getStudyStore().getJoinGroup().password = null;

            OptionGroup sectionLib2Join = (OptionGroup) session.getTranslationMap().get("Lib2 Join Group");
            OptionItem rowPassword = sectionLib2Join.findItem("Join Group Password");

            // Shows the password row of the shared join form only when this group needs one;
            // finish() then returns to the screen that owns that form.
            rowPassword.setHidden(!groupInfo.hasPassword);
            finish();
        }
    }

    /**
     * Builds the "Library Sort" option group once and keeps it in the shared translation map,
     * where openSortScreen finds it by the same key.
     */
    private void registerSortModal() {
        HashMap translationMap = session.getTranslationMap();
        // The key check keeps a second visit to this screen from registering a duplicate group.
        if (translationMap.containsKey("Library Sort"))
            return;

        OptionGroup sectionSort = new OptionGroup("Library Sort", "Library", "None", "Modal Done", null);
        translationMap.put(sectionSort.f(), sectionSort);

        sectionSort.d("Sort By", null);
        // These three labels must match the strings that applySortOption and getSortLabel map to
        // order codes 0, 1 and 2.
        sectionSort.a(0, "Name", null, "List Item", null);
        sectionSort.a(0, "Popularity", null, "List Item", null);
        sectionSort.a(0, "Card Count", null, "List Item", null);
    }

    /**
     * Records the current order before the modal opens. For example, with order 0 at open, picking
     * "Card Count" sets order 2, and on return onRestart sees 2 != 0 and searches again.
     */
    private void openSortScreen() {
        reloadOnResume = true;
        sortAtOpen = libraryManager.getOrderBy();
        OptionGroup sectionSort = (OptionGroup) session.getTranslationMap().get("Library Sort");
        appUtil.setExtraArgs(sectionSort, sortCallbacks);
        appUtil.openActivityAnimated(this, ScreenActivity.class);
    }

    /**
     * The count label and the table are cleared first, so a failed search leaves an empty list
     * with no stale results.
     */
    private void loadSearchResults()
    {
        resultCount.setText("");
        listView.setTableDef(new TableDef());

        appUtil.showLoadingDialog(this);
        // The search uses the field text and the current order code, so one query gives different
        // row orders after a sort change.
        libraryManager.searchDecks(searchField.getText().toString(), libraryManager.getOrderBy(), new App.CompletionCallback() { @Override
            public void onComplete(String error) {
            appUtil.dismissDialog();
            if (error != null) {
                appUtil.showAlert("Error", error, 1, null);
                return;
            }

            TableDef tableDef = new TableDef();
            // Results go into one untitled section; each row text is the deck name, a tab, and the
            // description, with the card count as detail.
            tableDef.addSection(null, null);

            for (Deck deck : (ArrayList<Deck>) libraryManager.searchResults) {
                tableDef.addRow(tableDef.getSections().size() - 1, 19,
                        deck.name + "\t" + appUtil.nonNullString(deck.description),
                        "" + deck.cardCount, null, null, true, true, deck);
            }
            // The count comes from the same results list the rows were built from, so it matches
            // the number of rows.
            resultCount.setText("" + libraryManager.searchResults.size());
            listView.setTableDef(tableDef);
        }});
    }

    private void onSearchOther() {
    }

    private void onBackKey(int keyCode)
    {
        // 27 is the cancel code that onCreate gives the title bar only in mode 2 on Kindle. The
        // result label serves only as a view in this window, whose token hides the keyboard.
        if (keyCode == 27)
            onSearchAction(resultCount,0,null);
    }

    /**
     * Clears focus and hides the keyboard, then searches only when the text is not empty; mode 2
     * searches the library and other modes go to onSearchOther.
     */
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent event) {
        searchField.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        if (!searchField.getText().toString().equals("")) {
            if (mode == 2)
                loadSearchResults();
            else
                onSearchOther();
        }
        // Returning false tells Android the editor action was not consumed, so the default
        // handling of the done action still runs.
        return false;
    }


    private void updateClearIcon(Editable s) {
        if (s.toString().length() == 0)
            searchField.setCompoundDrawables(null, null, null, null);
        else {
            // Index 2 is the right-hand compound drawable. The clear icon is made only when none
            // is set, so typing more characters does not reload it.
            if (searchField.getCompoundDrawables()[2] == null) {
                Drawable drawableClear = getResources().getDrawable(R.drawable.general_clear);
                drawableClear.setBounds(0, 0, appUtil.scaleDp(30), appUtil.scaleDp(30));
                searchField.setCompoundDrawables(null, null, drawableClear, null);
            }
        }
    }

    /**
     * Builds the table for the current mode from LibraryManager lists. When a needed list is not
     * loaded, it starts a load and returns an empty table; the load callback then calls buildRows
     * again, which now finds the list and fills the table.
     */
    private TableDef buildRows() {
        TableDef tableDef = new TableDef();

        if (mode == 1) {
            if (libraryManager.recentDecks == null) {
                appUtil.showLoadingDialog(this);
                libraryManager.loadRecentDecks(new App.CompletionCallback() {
                    @Override
                    public void onComplete(String error) {
                        appUtil.dismissDialog();
                        if (error != null) {
                            appUtil.showAlert("Error", error, 1, null);
                            return;
                        }
                        listView.setTableDef(buildRows());
                    }
                });
                // The empty table shows while the load runs; on a load error the alert appears and
                // the table stays empty.
                return tableDef;
            }
            tableDef.addSection(null, null);
            for (Deck deck : (ArrayList<Deck>) libraryManager.recentDecks) {
                tableDef.addRow(tableDef.getSections().size() - 1, 19,
                        deck.name + "\t" + appUtil.nonNullString(deck.description),
                        "" + deck.cardCount, null, null, true, true, deck);
            }
        }
        else if ((mode == 3) || (mode == 4)) {
            if (libraryManager.decks == null) {
                appUtil.showLoadingDialog(this);
                libraryManager.loadDecks(new App.CompletionCallback() {
                    @Override
                    public void onComplete(String error) {
                        appUtil.dismissDialog();
                        if (error != null) {
                            appUtil.showAlert("Error", error, 1, null);
                            return;
                        }
                        listView.setTableDef(buildRows());
                    }
                });
                return tableDef;
            }

            // A first pass only checks which sections will have rows, so no empty header is shown.
            // Decks the user does not own are left out of both sections.
            boolean publicDecks = false, privateDecks = false;
            for (Deck deck : (ArrayList<Deck>) libraryManager.decks) {
                if ((deck.isOwner) && (deck.isPublic))
                    publicDecks = true;
                if ((deck.isOwner) && (!deck.isPublic))
                    privateDecks = true;
            }
            // Example: decks A (owned, public), B (owned, private) and C (not owned) give "In
            // Public Search" holding A, then "Private" holding B.
            if (publicDecks) {
                tableDef.addSection("In Public Search", null);
                for (Deck deck : (ArrayList<Deck>) libraryManager.decks) {
                    if ((deck.isOwner) && (deck.isPublic)) {
                        tableDef.addRow(tableDef.getSections().size() - 1, 19,
                                deck.name + "\t" + appUtil.nonNullString(deck.description),
                                "" + deck.cardCount, null, null, true, true, deck);
                    }
                }
            }
            if (privateDecks) {
                tableDef.addSection("Private", null);
                for (Deck deck : (ArrayList<Deck>) libraryManager.decks) {
                    if ((deck.isOwner) && (!deck.isPublic)) {
                        tableDef.addRow(tableDef.getSections().size() - 1, 19,
                                deck.name + "\t" + appUtil.nonNullString(deck.description),
                                "" + deck.cardCount, null, null, true, true, deck);
                    }
                }
            }
        }
        else if (mode == 7) {
            tableDef.addSection(null, null);
            for (Deck deck : (ArrayList<Deck>) libraryManager.pendingDecks) {
                tableDef.addRow(tableDef.getSections().size() - 1, 19,
                        deck.name + "\t" + appUtil.nonNullString(deck.description),
                        "" + deck.cardCount, null, null, true, true, deck);
            }
        }
        else if (mode == 5) {
            // Group decks are read from group.deckIdList after loadGroupDecks finishes, and not
            // from a LibraryManager list.
            if (!groupLoaded) {
                appUtil.showLoadingDialog(this);
                libraryManager.loadGroupDecks(group, new App.CompletionCallback() {
                    @Override
                    public void onComplete(String error) {
                        appUtil.dismissDialog();
                        groupLoaded = true;
                        if (error != null) {
                            appUtil.showAlert("Error", error, 1, null);
                            return;
                        }
                        listView.setTableDef(buildRows());
                    }
                });
                return tableDef;
            }
            tableDef.addSection(null, null);
            for (Deck deck : (ArrayList<Deck>) group.deckIdList) {
                tableDef.addRow(tableDef.getSections().size() - 1, 19,
                        deck.name + "\t" + appUtil.nonNullString(deck.description),
                        "" + deck.cardCount, null, null, true, true, deck);
            }

            if (!group.owned) {
                tableDef.addSection("", null);
                // Row type 3 with no tag; onItemClicked finds it by its section index.
                tableDef.addRow(tableDef.getSections().size() - 1, 3, "Leave Group", null, "", null, false, true, null);
            }
        }
        return tableDef;
    }

    /**
     * Runs on each global layout in mode 2. It compares the root view height with this layout's
     * height minus bottom padding and converts the gap to dp through scaleDp(100).
     */
    private void adjustSortBarVisibility() {
        if (mode != 2)
            return;
        final int heightDifference = rootLayout.getRootView().getHeight() - (rootLayout.getHeight() - rootLayout.getPaddingBottom());
        // Example: if scaleDp(100) is 200, a 600 px gap gives 600 * 100 / 200 = 300 dp, above 200,
        // so the bar hides; a 100 px gap gives 50 dp and the bar shows.
        final int heightDifferenceDp = (int)(heightDifference * (100f / appUtil.scaleDp(100)));
        // a large difference means the soft keyboard is showing
        if (heightDifferenceDp > 200) {
            sortBar.setVisibility(View.GONE);
        }
        else {
            // Showing the bar is posted to the next loop pass, outside the layout callback that is
            // running now.
            new Handler().post(new Runnable() { @Override
                public void run() {
                sortBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void leaveGroup() {
    }

    public String getRowLabel(OptionItem optionItem) {
        return null;
    }

    public String getOrderLabel(OptionItem optionItem, app.deck.Deck deck1, app.deck.Deck deck2) {
        return null;
    }

    public ArrayList getChildItems(OptionItem optionItemParent) {
        return null;
    }

    /**
     * Maps the stored order code back to a label: 1 is "Popularity", 2 is "Card Count", and any
     * other code shows as "Name".
     */
    public String getSortLabel(OptionItem optionItem) {
        if (optionItem.getKey().equals("Sort By")) {
            if (libraryManager.getOrderBy() == 1)
                return "Popularity";
            else if (libraryManager.getOrderBy() == 2)
                return "Card Count";
            return "Name";
        }
        return null;
    }

    public void onItemOpened(OptionItem optionItem, ScreenActivity screenActivity) {
    }

    public void onValueChanged(OptionItem optionItem, String newValue, app.deck.Deck deck1, app.deck.Deck deck2, boolean boolValue) {
    }

    /**
     * Any label other than the two named ones, "Name" included, stores order code 0.
     */
    public void applySortOption(OptionItem optionItem, String optionKey, ScreenActivity screenActivity) {
        if (optionItem.getKey().equals("Sort By")) {
            if (optionKey.equals("Popularity"))
                libraryManager.setOrderBy(1);
            else if (optionKey.equals("Card Count"))
                libraryManager.setOrderBy(2);
            else
                libraryManager.setOrderBy(0);
        }
    }

    public String getValueLabel(OptionItem item, String value) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a low-memory restart the rest of setup is skipped, so no field set below is filled
        // in.
        if (restartedAfterLowMemory)
            return;

        appSettings = session.getDeckDatabase();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ArrayList extraArgs = appUtil.getExtraArgs();
        // Index 0 holds the mode and index 1 the group, which may be null outside group mode.
        mode = (int)extraArgs.get(0);
        group = (Group)extraArgs.get(1);
        // The shared arguments are cleared after reading, so the next screen opened does not see
        // these values.
        appUtil.getExtraArgs().clear();

        // Adapter passed to the sort modal. Each ActionHandler call is forwarded to the method of
        // this activity with the matching role; only getValue and setValue carry sort logic.
        sortCallbacks = new ActionHandler() {
            @Override
            public String getAllDecksValue(OptionItem optionItem) {
                return getRowLabel(optionItem);
            }
            @Override
            public void onValueChanged(OptionItem optionItem, String newValue, app.deck.Deck deck1, app.deck.Deck deck2, boolean boolValue) {
                Lib2DecksActivity.this.onValueChanged(optionItem, newValue, deck1, deck2, boolValue);
            }
            @Override
            public String getDeckValue(OptionItem optionItem, app.deck.Deck deck1, app.deck.Deck deck2) {
                return getOrderLabel(optionItem, deck1, deck2);
            }
            @Override
            public ArrayList getChoices(OptionItem optionItemParent) {
                return Lib2DecksActivity.this.getChildItems(optionItemParent);
            }
            @Override
            public String getValue(OptionItem optionItem) {
                return getSortLabel(optionItem);
            }
            @Override
            public void onButton(OptionItem optionItem, ScreenActivity screenActivity) {
                onItemOpened(optionItem, screenActivity);
            }
            @Override
            public void setValue(OptionItem optionItem, String optionKey, ScreenActivity screenActivity) {
                applySortOption(optionItem, optionKey, screenActivity);
            }
            @Override
            public String validateValue(OptionItem optionItem, String key) {
                return getValueLabel(optionItem, key);
            }
        };

        registerSortModal();

        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        rootLayout = view;

        // Only mode 2 has a sort bar, so the keyboard watch is set up only there.
        if (mode == 2) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adjustSortBarVisibility();
                }
            });
        }

        String title;
        if (mode == 1) {
            title = appUtil.translate("Featured");
        }
        else if (mode == 2) {
            title = appUtil.translate("Library");
        }
        else if ((mode == 3) || (mode == 4)) {
            title = appUtil.translate("My Shared Decks");
        }
        else if (mode == 7) {
            title = appUtil.translate("Updates");
        }
        else if (mode == 6) {
            title = appUtil.translate("Groups");
        }
        else if (group != null) {
            title = group.name;
        }
        else {
            title = appUtil.translate("Private");
        }

        int searchCancelResponseCommands = 11;
        int searchResponseCancel = 0;
        if ((mode == 2) && (session.isKindle))
            searchResponseCancel = 27;

        titleBar = new FooterView(this, title, true,searchCancelResponseCommands,searchResponseCancel,new TabListener() { @Override
            public void onAction(int keyCode) {
            onBackKey(keyCode);
        }});
        view.addView(titleBar,-1, -2);
        setTitle(titleBar.getTitle());


        if ((mode == 2) || (mode == 6)) {
            LinearLayout searchBar = new LinearLayout(this);
            searchBar.setOrientation(LinearLayout.HORIZONTAL);
            searchBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getSearchBarTintColor());

            // A zero-width focusable view, so the search bar has a focusable child other than the
            // search field.
            LinearLayout emptyView = new LinearLayout(this);
            emptyView.setFocusable(true);
            emptyView.setFocusableInTouchMode(true);
            searchBar.addView(emptyView,0,-1);

            searchField = new EditText(this);
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, appUtil.scaleDp(26));
            searchField.setSingleLine();
            searchField.setTextColor(Color.WHITE);
            searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            searchField.setHint(appUtil.translate("Search").toLowerCase());
            // Translucent white, so the hint shows lighter than typed text on the tinted bar.
            searchField.setHintTextColor(0x70FFFFFF);
            searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    updateClearIcon(s);
                }
            });
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() { @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    return onSearchAction(textView, actionId, event);
                }
            });
            // An ACTION_UP within the rightmost 70 scaled units, while the clear icon is shown,
            // empties the field. Returning false lets the EditText handle the touch as usual.
            searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (searchField.getCompoundDrawables()[2] != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (event.getX() > (searchField.getWidth() - appUtil.scaleDp(70))) {
                                searchField.setText("");
                                searchField.setCompoundDrawables(null, null, null, null);
                            }
                        }
                    }
                    return false;
                }
            });
            // The search field takes weight 1 of the bar, and the count label keeps a fixed scaled
            // width of 100 to its right.
            searchBar.addView(searchField, appUtil.linearParamsWithMargins(-2, -1, 1, 10, 0, 5, 1));

            resultCount = appUtil.createLabel(this, "", false, 25, Color.WHITE, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);
            LinearLayout.LayoutParams paramsResultCount = appUtil.createLinearParams(100, -1, 0, 0, 10);
            searchBar.addView(resultCount, paramsResultCount);

            view.addView(searchBar,-1, appUtil.scaleDp(68));
            // The search field gets focus when the screen is built, so typing can start at once.
            searchField.requestFocus();
        }

        // buildRows may start a load here and return an empty table, which its callback replaces
        // later.
        listView = new TableListView(this, buildRows(),false,new RowClickListener() { @Override
            public void onRowClick(TableRow item, boolean longClick) {
            onItemClicked(item);
        }});
        view.addView(listView, appUtil.createLinearParams(-1, -2, 1, 0, 0));
        if (mode == 2) {
            sortBar = new LinearLayout(this);
            sortBar.setOrientation(LinearLayout.HORIZONTAL);
            sortBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getToolbarTintColor());
            view.addView(sortBar, -1, appUtil.scaleDp(68));

            View buttonSortBy = appUtil.createButton(this, "Sort By", true, 23,
                    AppSettings.getInstance().getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
            buttonSortBy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSortScreen();
                }
            });

            View spaceView = new View(this);
            // The spacer with weight 1 takes the free width, pushing the "Sort By" button to the
            // right end.
            sortBar.addView(spaceView, appUtil.createLinearParams(LinearLayout.LayoutParams.WRAP_CONTENT, -1, 1, 0, 0));
            sortBar.addView(buttonSortBy, appUtil.createLinearParams(130, -1, 0, 8, 8));
        }

        initLayout(view);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Mode 7 rows are rebuilt from libraryManager.pendingDecks each time the activity comes
        // back.
        if (mode == 7)
            listView.setTableDef(buildRows());

        if (mode == 2) {
            if (reloadOnResume) {
                // Searches again only when the sort screen was opened and the order code differs
                // from the one stored at opening.
                if (libraryManager.getOrderBy() != sortAtOpen)
                    loadSearchResults();
            }
        }
        // Cleared on every restart, so a later return from another screen does not trigger a
        // search.
        reloadOnResume = false;
    }
}
