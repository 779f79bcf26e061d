/*
 * Shows one deck's cards as a list that can be searched and filtered, under a title bar and a
 * search line with a live count, above an edit footer and a bottom row of menu buttons. onCreate
 * reads its six positional arguments from appHelper's extra-args list and builds the views. Option
 * screens are built once into appState's shared translation map. Each show method fills a screen
 * and opens it in ScreenActivity with screenCallback, which routes values, choices and button
 * presses back to getCurrentValue, getOptions, applySetting and onScreenAction. Those handlers
 * change deck or listFilter state and set needsRefresh, which onRestart acts on when this activity
 * comes back to the front.
 */
package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.deck.AppTheme;
import app.deck.Card;
import app.deck.CardListing;
import app.deck.Category;
import app.deck.Deck;
import app.deck.DeckImporter;
import app.deck.GlobalOptions;

import app.dictionary.PinyinHelper;

import app.model.CardHolder;
import app.model.ListSettings;

import callbacks.ActionHandler;
import callbacks.FooterActionListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import app.settings.AppHelper;
import app.settings.AppSettings;

import table.OptionGroup;
import table.OptionItem;
import table.TableRow;

import app.tableview.BaseActivity;
import app.tableview.EditBar;
import app.tableview.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CardListActivity extends BaseActivity {
    /**
     * Filled in place by every listFilter.getItem call, so its card, rowType and headerText hold
     * only the row from the most recent call. Because it is static, every instance of this
     * activity shares it.
     */
    private static CardHolder cardHolder = new CardHolder();
    
    private AppHelper appHelper;
    private AppSettings appState;
    private GlobalOptions viewSettings;
    private LinearLayout rootLayout;
    private FooterView titleBar;
    private CardListView cardListView;
    private TextView countLabel;
    private EditText searchBox;
    private LinearLayout bottomBar;
    private EditBar footerBar;

    /**
     * Passed with each option screen so ScreenActivity can read values, offer choices and report
     * presses back to this activity's handlers.
     */
    private ActionHandler screenCallback;
    /**
     * The deck's own getCardStats object, so search text, filter mode and selected card set here
     * stay on the deck after this activity finishes.
     */
    private CardListing listFilter;
    private Deck deck;
    /**
     * Set in onCreate. When true, the title bar gets right button type 0 and showViewMenu adds no
     * View Category entries.
     */
    private boolean restrictedView;
    /**
     * True when the deck passed in is not appState's current deck. It changes the title, disables
     * the Statistics entry of the View menu, and turns off long press unless tapStartsStudy is
     * set.
     */
    private boolean isOtherDeck;
    /**
     * Swaps the roles of tap and long press in onCardTapped: tap opens CardActivity and long press
     * starts study, or the reverse when this is true.
     */
    private boolean tapStartsStudy;
    /**
     * The card handed to CardActivity. pendingAdd is true when addCard created it, so onRestart
     * can keep it if anything was entered or remove it if it stayed empty.
     */
    private Card pendingCard;
    private boolean pendingAdd;
    /**
     * filterIndex is the zero-based category or status chosen on a Show screen and read by the
     * Filter handler that follows. actionIndex carries a category index, status index or copy/move
     * mode from one screen to the next. statusCount is cached from getHighestCategory the first
     * time it is 0.
     */
    private int filterIndex, actionIndex, statusCount;
    private Button modeButton;
    /**
     * englishToggleOn is the label state of the E/C button. hideSideOptions turns off column mode
     * for open decks whose time limit is 3.
     */
    private boolean englishToggleOn, hideSideOptions;
    /**
     * Indexed 0 to 3 by the "Clear Stat n" toggles; read by the Clear Statistics action to decide
     * which sides to reset.
     */
    private boolean[] statsChecked = new boolean[4];
    private boolean bulkMode;
    /**
     * Recounted each time showModeMenu opens in multi-select mode; the bulk actions check it and
     * stop with an alert when it is 0.
     */
    private int selectedCount;
    /**
     * Range selection in multi-select mode: rangeStart is -1 until the first check click sets the
     * anchor, and rangeValue is the checked state copied over the whole range.
     */
    private boolean rangeSelecting, rangeValue;
    private int rangeStart;
    /**
     * Sort mode and group category saved before DeckStatsActivity opens; pendingReload tells
     * onRestart to put them back.
     */
    private int savedOrderBy, savedGroupBy;
    private boolean pendingReload;
    private String sourceLabel;
    
    /**
     * In-memory copy of the TocflIsEnglish preference. onSearchChanged uses it for
     * setIncludeHidden on root decks.
     */
    private boolean tocflEnglish;
    
    /**
     * Set by option handlers and by onRestart's own checks; consumed once in onRestart to reapply
     * the filter.
     */
    private boolean needsRefresh;
    /**
     * True from onStop until onRestart. While set, onSearchChanged returns at once, and
     * onRestart's refresh does the filtering instead.
     */
    private boolean stopped;

    protected void onRestart() {
        super.onRestart();
        stopped = false;
        // Only a newly added card that has content asks to be scrolled into view; the Reverse
        // Order check below can still cancel it.
        boolean scrollIntoView = false;
        if (pendingCard != null) {
            if (pendingAdd) {
                // A new card counts as filled if its data is initialized, any of rendered fields 0
                // to 4 is set, or its first media file or media name is set.
                if (pendingCard.isDataInitialized() || pendingCard.getRenderedFieldAt(0) != null || pendingCard.getRenderedFieldAt(1) != null
                    || pendingCard.getRenderedFieldAt(2) != null || pendingCard.getRenderedFieldAt(3) != null || pendingCard.getRenderedFieldAt(4) != null
                    || pendingCard.getMediaFile(0) != null || pendingCard.getMediaName(0) != null)
                {
                    // Saving and then selecting the new card lets the refresh below scroll to it,
                    // and lets getView draw it in the active-card text colour.
                    appState.saveAll();
                    listFilter.setSelectedCard(pendingCard); 
                    needsRefresh = true;
                    scrollIntoView = true;
                }
                else if (pendingCard.getCardOrdinal() != 0) {
                    deck.resetState();
                    deck.removeCard(pendingCard, false);
                    deck.refreshCounts(false, false);
                    needsRefresh = true;
                }
            }
            else if (pendingCard.isDataInitialized()) {
                appState.saveAll();
                needsRefresh = true;
            }
            // Cleared so that a later restart does not act on the same card twice.
            pendingCard = null;
            pendingAdd = false;
        }
        // A type 3 deck whose card list is now empty keeps no selected card.
        if (deck.getType() == 3 && deck.isCardListEmpty()) {
            listFilter.setSelectedCard(null);
            needsRefresh = true;
        }
        // A grouped list is refreshed on every return.
        if (deck.getGroupCategory() != 0) { needsRefresh = true; }
        // Coming back from Statistics: puts back the saved order and grouping, then drops any
        // search or filter so the full list shows.
        if (pendingReload) {
            deck.setSortMode(savedOrderBy); 
            deck.setGroupCategory(savedGroupBy);
            deck.refreshCards();
            listFilter.setSearchText(null);
            listFilter.setFilterMode(0);
            searchBox.setText("");
            searchBox.setHint(null);
            pendingReload = false; 
            needsRefresh = true; 
        }
        // A pending add count opens CardActivity again at once through addCard, which sets a new
        // pendingCard for the next restart.
        if (appState.getPendingAddCount() != 0) { 
            appState.setPendingAddCount(0);
            addCard(); 
            needsRefresh = true; 
        }
        // deck.fresh is consumed here, so it forces only one refresh.
        if (deck.fresh) { needsRefresh = true; deck.fresh = false; }
        if (needsRefresh) {
            needsRefresh = false;

            // Sort and group are copied from the deck because option screens change them on the
            // deck, not on listFilter.
            listFilter.setGroupBy(deck.getSortMode()); 
            listFilter.setSubGroupBy(deck.getGroupCategory());
            listFilter.applyFilter();
            // clearTapPosition also calls notifyDataSetChanged, so every row is rebuilt after the
            // filter changes.
            cardListView.clearTapPosition();
            // Reverse Order (read back through isImportant) turns off scrolling to the new card.
            if (deck.isImportant()) { scrollIntoView = false; }
            if (scrollIntoView && listFilter.getSelectedIndex() != -1) { cardListView.setSelection(listFilter.getSelectedIndex()); }
        }
        // The count is rewritten on every restart, whether or not a refresh ran.
        countLabel.setText("" + listFilter.getVisibleCount());
	}

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a low-memory restart reported by BaseActivity, none of the setup below runs, so no
        // field or view is assigned.
        if (restartedAfterLowMemory) { return; }
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        appHelper = AppHelper.getInstance();
        appState = AppSettings.getInstance();
        viewSettings = appState.getDeckDatabase();
        
        // Arguments are read by position: 0 the card to select, 1 the deck, 2 a sort-mode seed, 3
        // a label, 4 ListSettings or null, 5 whether tap starts study. Callers such as the Other
        // Deck Detail handler must pass all six in this order.
        Card initCard = (Card)appHelper.getExtraArgs().get(0);
        deck = (Deck)appHelper.getExtraArgs().get(1);
        int totalRepetitions = (Integer)appHelper.getExtraArgs().get(2);
        String label = (String)appHelper.getExtraArgs().get(3);
        ListSettings listSettings = (ListSettings)appHelper.getExtraArgs().get(4);
        tapStartsStudy = (Boolean)appHelper.getExtraArgs().get(5);
        // Clearing the list keeps these values from reaching the next activity that reads extra
        // args.
        appHelper.getExtraArgs().clear();
        // A reference comparison: a deck object equal to, but not the same as, the current deck
        // still counts as another deck.
        isOtherDeck = deck != appState.getCurrentDeck();
        listFilter = deck.getCardStats();
        sourceLabel = label;
        // Unless the deck is locked (Remember Order By), the seed sets the sort mode, and any
        // value above 5 becomes 1. For example, seed 3 gives side 3 and seed 7 gives side 1;
        // grouping is reset as well.
        if (!deck.isLocked()) { 
            deck.setSortMode(totalRepetitions > 5 ? 1 : totalRepetitions); 
            deck.setGroupCategory(0);
        }
	    // Open decks always start in card order, and a time limit of 3 also turns off columns
	    // through hideSideOptions.
	    if (deck.isOpen) { 
            deck.setSortMode(0);
            if (deck.getTimeLimit() == 3) { hideSideOptions = true; }
        }
	    // Only the first matching app-wide mode applies. In partner or encrypt mode the list shows
	    // card order without columns, with the Small font on small screens, and a package id
	    // containing "advvocab" switches to side 1 with columns.
	    if (appState.applyToAllDecks) { deck.setSortMode(0); }
        else if (appState.partnerEdition || appState.encryptResponses) { 
            deck.setSortMode(0); 
            viewSettings.setShowScore(false); 
            viewSettings.setQuizType(appHelper.isSmallScreen() ? 1 : 0);
            if (appHelper.getPackageId().contains("advvocab")) { deck.setSortMode(1); viewSettings.setShowScore(true); }
        }
        else if (appState.altGoalMode && deck.getTimeLimit() != 1) { deck.setSortMode(3); }
        listFilter.setGroupBy(deck.getSortMode());
        listFilter.setSubGroupBy(deck.getGroupCategory());
        listFilter.setSelectedCard(initCard);
        listFilter.setSearchText(null);
        listFilter.setFilterMode(0);
        // Settings passed by the caller replace the cleared filter just set above.
        if (listSettings != null) {
            listFilter.setFilterMode(listSettings.filterMode);
            listFilter.setMinValue(listSettings.minValue);
            listFilter.setMaxValue(listSettings.maxValue);
            listFilter.setFieldIndex(listSettings.fieldIndex);
            listFilter.setFilterIndex(listSettings.filterIndex);
            listFilter.setTextFilter(listSettings.textFilter);
            listFilter.setExactMatch(listSettings.exactMatch);
        }
        // Each callback method forwards to one method of this activity, so ScreenActivity can work
        // without knowing this class.
        screenCallback = new ActionHandler() {
            public String getValue(OptionItem item) { return CardListActivity.this.getCurrentValue(item); }
            public String validateValue(OptionItem item, String strValue) { return CardListActivity.this.getSettingSuffix(item, strValue); }
            public String getDeckValue(OptionItem item, Deck testDeck, Deck sourceDeck) { return CardListActivity.this.getOtherValue(item, testDeck, sourceDeck); }
            public String getAllDecksValue(OptionItem item) { return CardListActivity.this.getDefaultValue(item); }
            public void onValueChanged(OptionItem item, String newValue, Deck testDeck, Deck sourceDeck, boolean first) { CardListActivity.this.onDeckSetting(item, newValue, testDeck, sourceDeck, first); }
            public void setValue(OptionItem item, String newValue, ScreenActivity controller) { CardListActivity.this.applySetting(item, newValue, controller); }
            public ArrayList getChoices(OptionItem item) { return CardListActivity.this.getOptions(item); }
            public void onButton(OptionItem item, ScreenActivity controller) { CardListActivity.this.onScreenAction(item, controller); }
        };
        // Screens must exist before any menu opens. The filter is applied before the count label
        // is created, because the label reads getVisibleCount.
        buildMenuScreens();
        listFilter.applyFilter();

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Runs after every layout pass; updateKeyboardState uses it to notice the soft keyboard
        // appearing or going away.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            public void onGlobalLayout() { updateKeyboardState(); }
        });
        {
            // The list is restricted in animate mode with advanced display on, for open decks, and
            // for autoplay decks.
            restrictedView = (appState.animateCards && appState.getDeckDatabase().getShowAdvanced()) || deck.isOpen || deck.isAutoPlay();

            String title = !isOtherDeck ? appHelper.translate("Cards") : deck.getDisplayName();
            // Type 3 decks and restricted views get right button type 0 instead of 13; root decks
            // override both with 2.
            int rightType = deck.getType() == 3 || restrictedView ? 0 : 13;
            if (deck.isRootDeck) { rightType = 2; }
            titleBar = new FooterView(this, title, false, 11, rightType, new TabListener() {
                public void onAction(int actionType) { CardListActivity.this.onListAction(actionType); }
            });
            rootLayout.addView(titleBar, -1, -2);
            setTitle(titleBar.getTitle());
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setBackgroundColor(appState.getDeckDatabase().getSkin().getSearchBarTintColor());
            {
                // A zero-width focusable view placed before the search box gives focus somewhere
                // to land other than the search box.
                LinearLayout dummy = new LinearLayout(this);
                dummy.setFocusable(true);
                dummy.setFocusableInTouchMode(true);
                line.addView(dummy, 0, -1);
            }
            {
                searchBox = new EditText(this);
                searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, appHelper.scaleDp(26));
                searchBox.setSingleLine();
                searchBox.setTextColor(Color.WHITE);
                // Tints the search box's background drawable white so it shows against the tinted
                // search bar.
                searchBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                searchBox.setHint(appHelper.translate("Search").toLowerCase());
                searchBox.setHintTextColor(0x70ffffff);
                searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
                searchBox.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) { onSearchChanged(s); }
                    public void beforeTextChanged(CharSequence s, int i, int i2, int i3) { }
                    public void onTextChanged(CharSequence s, int i, int i2, int i3) { }
                });
                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() { public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { return onSearchAction(v, actionId, event); } });
                // The clear icon is the right compound drawable at index 2. A release within 70
                // scaled units of the right edge clears the text, and returning false lets the
                // EditText handle the touch as usual.
                searchBox.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (searchBox.getCompoundDrawables()[2] != null) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (event.getX() > searchBox.getWidth() - appHelper.scaleDp(70)) {
                                    // Setting empty text fires onSearchChanged, which also resets
                                    // the filter and count.
                                    searchBox.setText("");
                                    searchBox.setCompoundDrawables(null, null, null, null);
                                }
                            }
                        }
                        return false;
                    }
                });
                // A hint supplied by the caller describes the filter that ListSettings applied.
                if (listSettings != null) {
                    searchBox.setHint(listSettings.hintText);
                }
                // Weight 1 gives the search box all the width the count label and the optional
                // toggle do not use.
                line.addView(searchBox, appHelper.linearParamsWithMargins(LayoutParams.WRAP_CONTENT, -1, 1, 10, 0, 5, 1));
            }
            {
                countLabel = appHelper.createLabel(this, "" + listFilter.getVisibleCount(), false, 25, 
                    appState.getDeckDatabase().getSkin().getBarTitleColor(), 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, false); 
                line.addView(countLabel, appHelper.createLinearParams(100, -1, 0, 0, 20));
            }
            rootLayout.addView(line, -1, appHelper.scaleDp(68));
            // Root decks get the E/C toggle at the right end of the search line, started from the
            // saved preference.
            if (deck.isRootDeck) {
                tocflEnglish = isTocflEnglish(); englishToggleOn = tocflEnglish;
                modeButton = createEnglishToggle(englishToggleOn);
                line.addView(modeButton, appHelper.createLinearParams(40, 40, 0, 0, 15)); 
            }
    
            // Long press is enabled only when this is the current deck or tapStartsStudy is set.
            cardListView = new CardListView(this, !isOtherDeck || tapStartsStudy, new RowClickListener() {
                public void onRowClick(TableRow row, boolean longPress) { CardListActivity.this.onCardTapped(row, longPress); }
            });
            rootLayout.addView(cardListView, appHelper.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

            {
                // The edit footer and title bar are linked both ways, and the list gets both so
                // its click handlers can check edit state and update the delete count.
                footerBar = new EditBar(this, 3, titleBar, null, new FooterActionListener() {
                    public void onAction(int actionId) { CardListActivity.this.onBulkAction(actionId); }
                });
                rootLayout.addView(footerBar, -1, appHelper.scaleDp(68));
                titleBar.setFooterEditView(footerBar);
                cardListView.attachBars(titleBar, footerBar);
    
                bottomBar = new LinearLayout(this);
                bottomBar.setOrientation(LinearLayout.HORIZONTAL);
                bottomBar.setBackgroundColor(appState.getDeckDatabase().getSkin().getToolbarTintColor());
                {
                    rootLayout.addView(bottomBar, -1, appHelper.scaleDp(68));
                    // For open decks, 40-unit spacers at both ends centre the single Filter
                    // button.
                    if (deck.isOpen) {
                        View spacer = new View(this);
                        bottomBar.addView(spacer, appHelper.scaleDp(40), -1);
                    }
                    Button listButton;
                    // List, View and Mode appear only when none of partnerEdition,
                    // encryptResponses or altGoalMode is set, and View and Mode are also left out
                    // for open decks. Filter is always added, and weight-1 spacers share out the
                    // free width.
                    if (!appState.partnerEdition && !appState.encryptResponses && !appState.altGoalMode) {
                        listButton = appHelper.createButton(this, "List", true, 
                                24, appState.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
                        listButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { showListOptions(); } });
                        bottomBar.addView(listButton, appHelper.scaleDp(100), -1);
                        {
                            View spacer = new View(this);
                            bottomBar.addView(spacer, appHelper.createLinearParams(LayoutParams.WRAP_CONTENT, -1, 1, 0, 0));
                        }
                        if (!deck.isOpen) {
                            Button viewButton = appHelper.createButton(this, "View | Card List", true, 
                                    24, appState.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
                            viewButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { showViewMenu(); } });
                            bottomBar.addView(viewButton, appHelper.scaleDp(100), -1);
                            {
                                View spacer = new View(this);
                                bottomBar.addView(spacer, appHelper.createLinearParams(LayoutParams.WRAP_CONTENT, -1, 1, 0, 0));
                            }
                            // This local shadows the modeButton field, which stays the E/C toggle
                            // that updateToggleLabel changes.
                            Button modeButton = appHelper.createButton(this, "Mode", true, 
                                    24, appState.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
                            modeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { showModeMenu(); } });
                            bottomBar.addView(modeButton, appHelper.scaleDp(100), -1);
                        }
                    }
                    {
                        View spacer = new View(this);
                        bottomBar.addView(spacer, appHelper.createLinearParams(LayoutParams.WRAP_CONTENT, -1, 1, 0, 0));
                    }
                    Button filterButton = appHelper.createButton(this, "Filter", true, 
                            24, appState.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
                    filterButton.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { showFilterMenu(); } });
                    bottomBar.addView(filterButton, appHelper.scaleDp(100), -1);
                    if (deck.isOpen) {
                        View spacer = new View(this);
                        bottomBar.addView(spacer, appHelper.scaleDp(40), -1);
                    }
                }
                // In applyToAllDecks mode the bar stays hidden, because updateKeyboardState
                // returns before it could show it again.
                if (appState.applyToAllDecks) { bottomBar.setVisibility(View.GONE); }
            }
        }
        initLayout(rootLayout);
        // Scrolls to the card passed as argument 0 if it is among the visible rows.
        if (listFilter.getSelectedIndex() != -1) { cardListView.setSelection(listFilter.getSelectedIndex()); }
    }

    private void addCard() {
        // In the Lite build, a deck that already shows 6 or more cards gets an alert and no new
        // card.
        if (appState.customLite && deck.getVisibleCards().size() >= 6) {
            appHelper.showAlert(null, "Lite version has a limit of 6 cards per deck.", 1, null);
            return;
        }
        // Saving first means that removing an empty card in onRestart leaves the stored state as
        // it was before the add.
        appState.saveAll();
        Card card = Card.newEmpty(deck);
        // Root decks do not add the card here; onRestart's check on getCardOrdinal decides whether
        // it is removed later.
        if (!deck.isRootDeck) {
            deck.resetState();
            deck.addCard(card, false);
            deck.refreshCounts(false, true);
        }
        // onRestart reads these to keep or discard the card when CardActivity returns.
        pendingCard = card; 
        pendingAdd = true;
        if (card == null) { appHelper.crashWithMessage("Why card null in addAction."); }
        // CardActivity gets the card, the deck and false, the same arguments openCard passes for
        // an existing card.
        appHelper.setExtraArgs(pendingCard, deck, false);
        appHelper.openActivity(this, CardActivity.class);
    }

    /**
     * Runs after every text change. It stores the text, reapplies the filter, updates the count,
     * and shows or hides the clear icon. For root decks, hidden cards are included according to
     * the stored preference, and the E/C label follows listFilter.hasMatch, so the label can
     * differ from the stored preference until toggleEnglish sets both.
     */
    private void onSearchChanged(Editable s) {
        if (stopped) { return; }
        listFilter.setSearchText(s.toString());
        if (deck.isRootDeck) {listFilter.setIncludeHidden(tocflEnglish); }
        listFilter.applyFilter();
        cardListView.clearTapPosition();
        countLabel.setText("" + listFilter.getVisibleCount());
        if (deck.isRootDeck && listFilter.hasMatch() != englishToggleOn) {
            englishToggleOn = listFilter.hasMatch();
            updateToggleLabel();
        }
        // Open decks jump to the first row after every search change that leaves any rows.
        if (deck.isOpen && listFilter.getVisibleCount() != 0) { cardListView.setSelection(0); }
        // The icon is removed when the text is empty and created only when it is missing, so
        // typing more characters does not rebuild it.
        if (s.toString().length() == 0) {
            searchBox.setCompoundDrawables(null, null, null, null);
        }
        else if (searchBox.getCompoundDrawables()[2] == null) {
            Drawable clearIcon = getResources().getDrawable(com.elrarix.flashcards.R.drawable.general_clear);
            // setCompoundDrawables draws a drawable using its own bounds, so they must be set
            // first; 30 scaled units gives a square icon.
            clearIcon.setBounds(0, 0, appHelper.scaleDp(30), appHelper.scaleDp(30));
            searchBox.setCompoundDrawables(null, null, clearIcon, null);
        }
    }

    /**
     * Copies one media file between deck folders and returns the name to store on the copied card.
     * A null or empty name gives null. A name starting with "|" and longer than 30 characters uses
     * characters 1 to 26 as the file name on both sides and is returned unchanged. If the target
     * file exists, a numbered name is tried until one is free.
     */
    private String copyMediaFile(String srcFolder, String destFolder, String mediaName) {
        if (mediaName == null || mediaName.length() == 0) { return null; }
        // If the destination folder is missing and cannot be created, crashWithMessage is called
        // before any copy.
        if (!appHelper.fileExists(destFolder) && !appHelper.makeDirectories(destFolder)) { appHelper.crashWithMessage("Destination media directory could not be created."); }
        String fileName = appHelper.lastPathSegment(mediaName);
        if (mediaName.startsWith("|") && mediaName.length() > 30) {
            String destName = mediaName.substring(1, 27);
            appHelper.copyFile(srcFolder + destName, destFolder + destName);
            return mediaName;
        }
        if (!appHelper.fileExists(destFolder + fileName)) {
            appHelper.copyFile(srcFolder + fileName, destFolder + fileName);
            return mediaName;
        }
        Integer ordinal = 1;
        for (;;) {
            // Candidates are built as base_n.ext with n counting up from 1. If stripExtension and
            // fileExtension split dog.png into dog and png, an existing dog.png is copied as
            // dog_1.png, or as dog_2.png if that name is also taken.
            String destName = String.format(Locale.US, "%s_%d.%s", appHelper.stripExtension(fileName), ordinal, appHelper.fileExtension(fileName));
            if (!appHelper.fileExists(destFolder + destName)) {
                appHelper.copyFile(srcFolder + fileName, destFolder + destName);
                // String.replace swaps every occurrence of the old file name in mediaName for the
                // new one.
                return mediaName.replace(fileName, destName);
            }
            ordinal++;
        }
    }
    
    /**
     * Flips the label and the stored preference together, saves it as 1 or 0, and reruns the
     * search so setIncludeHidden picks up the new value.
     */
    private void toggleEnglish() {
        englishToggleOn = !englishToggleOn; tocflEnglish = englishToggleOn;
        saveTocflEnglish(tocflEnglish);
        updateToggleLabel();
        onSearchChanged(searchBox.getText());
    }

    private void showFilterMenu() {
        // This screen is built empty in buildMenuScreens and cleared here, so its whole content is
        // rebuilt on each open from the current deck and app flags.
        OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Filter w Cat 1234");
        screen.clear();
        screen.d("", null);
        // Show All is disabled only when there is no search text and filter mode is 0.
        screen.a(-1, "Show All", "Clear Filter", "Button", null).setDisabled(listFilter.getSearchText() == null && listFilter.getFilterMode() == 0);
        screen.d("", null);
        screen.a(-1, "Show Flagged", "Flagged", "Button", null);
        // Show Excluded is offered in legacy mode or for open decks.
        if (appState.getDeckDatabase().getUseLegacyMode() || deck.isOpen) { screen.a(-1, "Show Excluded", "Excluded", "Button", null); }
        screen.a(-1, "with Notes", null, "Button", null);
        // Cards to Study appears only with cloud sync or in the Chinese app; in partner edition it
        // gets its own label.
        if (appState.cloudSyncEnabled || appState.isChineseApp) { screen.a(-1, "Cards to Study", appState.partnerEdition ? "Cards to Include" : null, "Button", null); }
        if (appState.cloudSyncEnabled && !deck.isOpen) {
            screen.d("", null);
            int categoryCount = deck.getCategoryLevel();
            // One category filter per category level, each disabled for multi-source decks. A deck
            // with no levels still gets a single Category 1 entry.
            if (categoryCount != 0) {
                for (int n = 0; n < categoryCount; n++) {
                    OptionItem item = screen.a(-1, "Show Category " + (n+1), "Category " + (n+1), "Button w Arrow", null);
                    if (!isSingleSource()) { item.setDisabled(true); }
                }
            }
            else {
                screen.b(-1, "Show Category 1", "Category 1", "Button w Arrow", null, 0, null, null, null, true, 0, null);
            }
        }
        if (!appState.getDeckDatabase().getUseLegacyMode() && !deck.isOpen) {
            screen.d("", null);
            // statusCount is cached on the first use where it is 0. A count of 1, or altGoalMode,
            // gives one "Show Status" entry with no trailing digit, which onScreenAction clamps to
            // index 0.
            if (statusCount == 0) { statusCount = deck.getHighestCategory(); }
            if (statusCount == 1 || appState.altGoalMode) { screen.a(-1, "Show Status", "Status", "Button w Arrow", null); }
            else {
                for (int n = 0; n < statusCount; n++) { screen.a(-1, "Show Status " + (n+1), "Status " + (n+1), "Button w Arrow", null); }
            }
        }
        if (appState.cloudSyncEnabled && !deck.isOpen) {
            screen.d("", null);
            screen.a(-1, "Duplicates", null, "Button w Arrow", null);
        }
        // The callback travels with the screen, so presses come back to onScreenAction.
        appHelper.setExtraArgs(screen, screenCallback);
        appHelper.openActivityAnimated(this, ScreenActivity.class);
    }
    
    /**
     * Handles edit-footer actions. Action 0 clears every visible card's selection flag and shows
     * check boxes. Action 1 deletes the checked cards. Action 2 turns on tap-to-move reordering,
     * which is refused unless the list is in card order.
     */
    private void onBulkAction(int actionId) { 
        if (actionId == 0) {
            for (Card card : deck.getVisibleCards()) { card.setHidden(false); }
            cardListView.setShowChecks(true); 
            cardListView.clearTapPosition();
        }
        else if (actionId == 1) {
            // The checked cards are collected before any removeCard call, so the loop over
            // getVisibleCards is not running while cards are removed.
            ArrayList<Card> itemsToRemove = new ArrayList<Card>();
            for (Card card : deck.getVisibleCards()) { 
                if (card.getHidden()) { itemsToRemove.add(card); }
            }
            deck.resetState();
            for (Card card : itemsToRemove) { deck.removeCard(card, true); }
            // Counts are refreshed once after all removals instead of once per card.
            deck.refreshCounts(true, false);
            listFilter.applyFilter();
            cardListView.clearTapPosition();
        }
        else if (actionId == 2) {
            if (deck.getSortMode() != 0) {
                // Ends edit mode before the alert, so the user is not left in an edit state where
                // reordering does nothing.
                titleBar.cancelEdit();
                appHelper.showAlert(null, "To reorder cards, first change the list's Order By setting to \"Card Order\".  Tap \"List\" at bottom then \"Card Order\".", 1, null);
                return;
            }
            // In this mode the first tap marks a source row and a second tap on another row moves
            // it, through onCardClicked and onCardTapped.
            cardListView.setTapSelects(true);
            cardListView.clearTapPosition();
        }
    }
    
    /**
     * Type 3 decks count as single-source only when getChildDecks holds exactly one entry; every
     * other type always does.
     */
    private boolean isSingleSource() {
        return deck.getType() != 3 || deck.getChildDecks().size() == 1;
    }
    
    // When keyboard is visible, hide bottom button bars
    private void updateKeyboardState() {
        if (appState.applyToAllDecks) { return; }
        
        // The gap between the root view and this layout's content height, in pixels, is divided by
        // the pixels per 100 scaled units. For example, with scaleDp(100) at 200, a 600-pixel gap
        // gives 300, which is over 200, so both bars are hidden.
        int heightDiff = (int)((rootLayout.getRootView().getHeight() - (rootLayout.getHeight() - rootLayout.getPaddingBottom())) * (100f/appHelper.scaleDp(100)));
        if (heightDiff > 200) { // Keyboard must be active 
            bottomBar.setVisibility(View.GONE);
            footerBar.setVisibility(View.GONE);
        }
        else {
            // Posted to run after the current layout pass instead of inside the layout callback.
            // The bar shown depends on edit state: the bottom bar normally, or the edit footer in
            // edit mode.
            new Handler().post(new Runnable() {
                public void run() {
                    if (!titleBar.getInEdit()) { bottomBar.setVisibility(View.VISIBLE); }
                    else { footerBar.setVisibility(View.VISIBLE); }
                }
            });
        }
    }
    
	/**
	 * getMaxNewLevel sets how many side entries are appended: a Card Order entry plus "Side n" for
	 * each level go into section 0 of both List and Sides to Show. Sides to Show also gets a "Show
	 * Side n" toggle per level in section 1.
	 */
	private void showListOptions() {
        int levels = deck.getMaxNewLevel();
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("List");
		screen.setSection(0);
		screen.a(0, "Card Order", "Card Order | Card List", "List Item", null);
		for (int n = 0; n < levels; n++) { screen.a(0, "Side " + (n+1), null, "List Item", null); }
		// Grouping by category is disabled for combination decks with more than one source.
		screen.findItem("Group By Category").setDisabled(!isSingleSource()); 

		screen = (OptionGroup)appState.getTranslationMap().get("Sides to Show");
		screen.setSection(0);
		screen.a(0, "Card Order", "Card Order | Card List", "List Item", null);
		for (int n = 0; n < levels; n++) { screen.a(0, "Side " + (n+1), null, "List Item", null); }
		screen.setSection(1);
		// Each toggle's key ends in its one-based side digit; getCurrentValue and applySetting
		// read only that last character.
		for (int n = 0; n < levels; n++) { screen.a(1, "Show Side " + (n+1), "Side" + (n+1), "Bool", null); }
        
        screen = (OptionGroup)appState.getTranslationMap().get("List");
        // Open decks get a reduced List screen, chosen by whether the time limit is below 3.
        if (deck.isOpen) { screen = (OptionGroup)appState.getTranslationMap().get(deck.getTimeLimit() < 3 ? "List Tocfl" : "List Tocfl no sic"); }
        appHelper.setExtraArgs(screen, screenCallback);
        appHelper.openActivityAnimated(this, ScreenActivity.class);
    }
    
    private boolean useColumns() {
    	// Column layout needs the show-score flag on and hideSideOptions off; otherwise getView
    	// stacks sides whenever more than one is visible.
    	return viewSettings.getShowScore() && !hideSideOptions; 
    }

    /**
     * Receives row presses from CardListView. Outside edit mode it opens the card or starts study,
     * swapping the two between tap and long press according to tapStartsStudy. In edit mode with
     * tap-to-move on, it moves the card from the stored tap position to this row.
     */
    private void onCardTapped(TableRow row, boolean longPress) {
        Card card = (Card)row.getTag();
        if (card == null) { return; }
        if (!titleBar.getInEdit()) { 
            if (bulkMode) { appHelper.crashWithMessage("Why listViewCallback in Bulk mode."); }
            if (!longPress) {
                // Plain taps add to the CardLongPressTip counter until it reaches 5. The tap that
                // moves it from 4 to 5 shows the tip and opens nothing, and later taps skip this
                // block.
                int count = appHelper.getPrefInt("CardLongPressTip");
                if (count < 5) {
                    appHelper.putIntSave("CardLongPressTip", ++count);
                    if (count == 5) {
                        appHelper.showAlert("Tip", !appState.isNonEnglish() 
                            ? "You can long-press a card in this card listing screen to view it as a flashcard."
                            : "You can long-press a card in the card listing screen to view it as a flashcard.", 1, null);
                        return;
                    }
                }
                if (!tapStartsStudy) { openCard(card); } else { startStudy(card); }
            }
            else {
                if (!tapStartsStudy) { startStudy(card); } else { openCard(card); }
            }
        }
        else {
            if (cardListView.isTapSelects()) {
                // onCardClicked calls here before clearing its tap position, so getTapPosition
                // still returns the first tapped row.
                int fromPosition = cardListView.getTapPosition();
                int toPosition = row.getRowIndex();
                deck.moveCard(fromPosition, toPosition);
            }
        }
    }
    
    private boolean isTocflEnglish() {
        // Any nonzero stored value counts as English; saveTocflEnglish writes only 1 or 0.
        return appHelper.getPrefInt("TocflIsEnglish") != 0; 
    }
    
    private Button createEnglishToggle(boolean englishOn) {
        Button r = appHelper.createButton(this, englishOn ? "E" : "C", false, 
            24, Color.WHITE, 0, 0, 0, 0, 9);
        r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleEnglish(); } });
        return r;
    }
    
    /**
     * Builds the Mode screen for the current state. In multi-select mode, sections 2 and 3 get
     * category, status, flag, notes and statistics actions, and the selected count is recounted.
     * In normal mode, it only enables or disables Multi-Select and sets the footer.
     */
    private void showModeMenu() {
        OptionGroup screen;
        if (bulkMode) {
            screen = (OptionGroup)appState.getTranslationMap().get("Mode in Multi");
            // Category and status entries are based on getCurrentDeck, which is the first child
            // deck for type 3 decks.
            Deck currentDeck = getCurrentDeck();
            int categoryCount = currentDeck.getCategoryLevel();
            screen.setSection(2);
            if (categoryCount != 0) {
                for (int n = 0; n < categoryCount; n++) { screen.a(2, "Set Category " + (n+1), null, "Button w Arrow", null); }
            }
            else {
                screen.b(2, "Set Category 1", null, "Button w Arrow", null, 0, null, null, null, true, 0, null);
            }
            screen.setSection(3);
            if (statusCount == 0) { statusCount = currentDeck.getHighestCategory(); }
            // A single status gives "Set Status Dir 0", which onScreenAction maps to index 0. Any
            // other count gives items 1 up to at most 4; a count of 0 or 1 after the cache still
            // goes through the checks above, and a count above 4 still gives 4.
            if (statusCount == 1) { screen.a(3, "Set Status Dir 0", "Set Status", "Button w Arrow", null); }
            else {
                screen.a(3, "Set Status Dir 1", appHelper.translate("Set Status") + " 1", "Button w Arrow", null);
                if (statusCount >= 2) {
                    screen.a(3, "Set Status Dir 2", appHelper.translate("Set Status") + " 2", "Button w Arrow", null);
                }
                if (statusCount >= 3) {
                    screen.a(3, "Set Status Dir 3", appHelper.translate("Set Status") + " 3", "Button w Arrow", null);
                }
                if (statusCount >= 4) {
                    screen.a(3, "Set Status Dir 4", appHelper.translate("Set Status") + " 4", "Button w Arrow", null);
                }
            }
			screen.a(3, "Set Flag Menu", "Set Flag", "Button w Arrow", "Screen: Set Flag Menu");
            boolean hasNotes = false;
            // Clear Notes is offered only when at least one visible card has media text.
            for (Card card : deck.getVisibleCards()) { if (card.getMediaText() != null) { hasNotes = true; break; } }
            if (hasNotes) { screen.a(3, "Clear Notes Menu", "Clear Notes", "Button w Arrow", "Screen: Clear Notes Menu"); }
            screen.a(3, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
            // Autoplay decks cannot copy or move cards.
            screen.findItem("Copy Cards").setDisabled(deck.isAutoPlay());
            screen.findItem("Move Cards").setDisabled(deck.isAutoPlay());

            // This count is what the bulk actions in onScreenAction check. It changes only when
            // this menu opens, not when boxes are clicked.
            selectedCount = 0;
            for (Card card : deck.getVisibleCards()) { if (card.getHidden()) { selectedCount++; } }
            // The section title shows the count, using the singular phrase when exactly one card
            // is selected.
            screen.getSection(1).setTitle(String.format(Locale.US, "%s\n(%s)", appHelper.translate("Multi-Card Action"), 
                selectedCount == 1 ? appHelper.translate("1 card selected") : String.format(appHelper.translate("%d cards selected"), selectedCount)));
        }
        else {
            screen = (OptionGroup)appState.getTranslationMap().get("Mode in Normal");
            boolean isSingleSource = isSingleSource();
            // Multi-Select is the first item of section 0; it is disabled for multi-source decks,
            // and the footer explains why.
            screen.getItemAt(0, 0).setDisabled(!isSingleSource);
            screen.getSection(0).setFooter(
                  isSingleSource 
                ? "\n\"Multi-Select\" mode allows you to copy/move cards across decks.  It can also be used to update the category, status and flag of multiple cards at once. || Multi Select Footer"
                : "\nMulti-select mode is not available for combination decks with more than one source deck.\n\nYou can view other deck listings by tapping View : Other Deck.");
        }
       appHelper.setExtraArgs(screen, screenCallback);
       appHelper.openActivityAnimated(this, ScreenActivity.class);
    }
    
    private void openCard(Card card) {
        if (card == null) { return; }
        // pendingAdd false tells onRestart to save this card only if its data is initialized.
        pendingCard = card; pendingAdd = false;
        appHelper.setExtraArgs(card, deck, false);
        appHelper.openActivity(this, CardActivity.class);
    }
    
    /**
     * Study gets only the visible cards whose marked flag is set, in list order, with the start
     * position of the tapped card inside that list. For visible A (marked), B (not marked), C
     * (marked), tapping C gives [A, C] and position 1. A tapped card that is not marked starts
     * study at 0.
     */
    private void startStudy(Card card) {
        int deckPosition = 0;
        ArrayList<Card> newDeckCards = new ArrayList<Card>();
        for (Card listCard : listFilter.getVisibleCards()) { 
            if (listCard.marked) { 
                newDeckCards.add(listCard);
                if (listCard == card) { deckPosition = newDeckCards.size()-1; }
            }
        }
        appHelper.setExtraArgs(deck, newDeckCards, deckPosition, 0);
        appHelper.openActivity(this, StudyActivity.class);
    }
    
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // The Done key drops focus and hides the keyboard. Returning false lets the editor carry
        // out its default handling as well.
        searchBox.clearFocus();
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        return false;   
    }
    
    private void saveTocflEnglish(boolean englishOn) { appHelper.putIntSave("TocflIsEnglish", englishOn ? 1 : 0); }

    /**
     * Builds the static option screens once into appState's translation map, which outlives this
     * activity. The "View" key marks that the work is done. Dynamic entries such as sides,
     * categories, statuses and decks are added by the show methods and handlers each time a screen
     * opens.
     */
    private void buildMenuScreens() {
        HashMap<String,OptionGroup> map = appState.getTranslationMap();
        if (map.containsKey("View")) { return; }
        {
            OptionGroup screen = new OptionGroup("List", "List", "Help: List", "Modal Done", null);
            map.put(screen.f(), screen);
            screen.d("Order By", null);
            screen.d("", null);
            screen.a(1, "Set Sides to Show", null, "Button w Arrow", "Screen: Sides to Show");
            screen.d("", null);
            screen.a(2, "Group By Category", null, "Value 1", "List");
            screen.a(2, "Reverse Order", null, "Bool", null);
            screen.a(2, "Remember Order By", null, "Bool", null);
            screen.d("", null);
            
            screen.a(3, "Font Size", null, "Value 1", "List");
            screen.a(3, "Show in Columns", null, "Bool", null);

            screen = new OptionGroup("List Tocfl", "List", null, "Modal Done", null);
            map.put(screen.f(), screen);
            screen.d("", null);
            
            screen.a(0, "Font Size", null, "Value 1", "List");
            screen.a(0, "Show in Columns", null, "Bool", null);
            
            screen = new OptionGroup("List Tocfl no sic", "List", null, "Modal Done", null);
            map.put(screen.f(), screen);
            screen.d("", null);
            screen.a(0, "Font Size", null, "Value 1", "List");
            
            
            screen = new OptionGroup("Sides to Show", null, null, "Help: List", null);
            map.put(screen.f(), screen);
            screen.d("When \"Order By\" set to:", null);
            screen.d("Show the following sides:", null);
         }

        {
            OptionGroup screen = new OptionGroup("View", "View | Card List", "None", "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d("", null);
            screen.d("", null);
            screen.a(1, "Other Deck", null, "Button w Arrow", null);
            screen.a(1, "Statistics", null, "Button w Arrow", null);
        }

        {
            OptionGroup screen = new OptionGroup("Other Deck", "Select Deck", "None", "Modal Done", appHelper.translate("Select"));
            map.put(screen.f(), screen);
            screen.d(null, null);
        }
        
        {
            OptionGroup screen = new OptionGroup("Mode in Normal", "Mode", "None", "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d("", null);
            screen.a(0, "Multi-Select", null, "Button", null);
        }

        {
            OptionGroup screen = new OptionGroup("Mode in Multi", "Mode", "None", "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "Normal Mode", null, "Button", null);
            screen.a(0, "Select All", null, "Button", null);
            screen.d("Multi-Card Action", null);
            screen.a(1, "Copy Cards", null, "Button w Arrow", null);
            screen.a(1, "Move Cards", null, "Button w Arrow", null);
            screen.d("", null);
            screen.d("", null);
        }
        {
            // Filled with status choices by the "Set Status Dir" handler before each open.
            OptionGroup screen = new OptionGroup("Set Status Detail", "Set Status X", null, "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d(null, null);
        }
        {
            OptionGroup screen = new OptionGroup("Clear Statistics Menu", "Clear Statistics", null, "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d(null, null);
            screen.d("", null);
            screen.a(1, "Clear Statistics", null, "Button", null);
        }

        {
			OptionGroup screen = new OptionGroup("Set Flag Menu", "Set Flag", null, "Modal Cancel", null);
			map.put(screen.f(), screen);
			screen.d(null, null);
			screen.a(0, "Set Flag", null, "Button", null);
			screen.a(0, "Clear Flag", null, "Button", null);
		}
        {
            OptionGroup screen = new OptionGroup("Clear Notes Menu", "Clear Notes", null, "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d("", null);
            screen.a(0, "Clear Notes", null, "Button", null);
        }
        {
            // The Clear Category button shares the key "Category for Mode" with the category
            // entries; its null tag is how the handler tells it apart.
            OptionGroup screen = new OptionGroup("Set Category X", "Category X", null, "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d("Assign Cards to Category", null);
            screen.a(0, "Category Action", "Action", "Value 1", "List");
            screen.d("", null);
            screen.d("", null);
            screen.a(2, "Category for Mode", "Clear Category", "Button", null);
        }
        {
            OptionGroup screen = new OptionGroup("Choose Deck for Copy/Move", "Copy or Move", null, "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d("Select deck to copy/move cards to", null);
        }

        {
            // Left empty here; showFilterMenu clears and fills it on every open.
            OptionGroup screen = new OptionGroup("Filter w Cat 1234", "Filter", "None", "Modal Cancel", null);
            map.put(screen.f(), screen);

            screen = new OptionGroup("Filter Category", "Show Category", null, null, null);
            map.put(screen.f(), screen);
            screen.d("Filter on Category", null);
    
            // The three status filter screens give every item the key "Filter Status", so the
            // handler tells the choices apart by label.
            screen = new OptionGroup("Filter Status", "Show Status", null, null, null);
            map.put(screen.f(), screen);
            screen.d("Filter on Status", null);
            screen.a(0, "Filter Status", "Active", "Button", null);
            screen.a(0, "Filter Status", "Exclude", "Button", null);
            
            screen = new OptionGroup("Filter Status Known", "Show Status", null, null, null);
            map.put(screen.f(), screen);
            screen.d("Filter on Status", null);
            screen.a(0, "Filter Status", "Unknown", "Button", null);
            screen.a(0, "Filter Status", "Known", "Button", null);

            screen = new OptionGroup("Filter Status SR", "Show Status", null, null, null);
            map.put(screen.f(), screen);
            screen.d("Filter on Status", null);
            screen.a(0, "Filter Status", "Pending", "Button", null);
            screen.a(0, "Filter Status", "New", "Button", null);
            screen.a(0, "Filter Status", "Active", "Button", null);
            screen.a(0, "Filter Status", "Exclude", "Button", null);

            screen = new OptionGroup("Filter Duplicates", "Duplicates", null, "Modal Cancel", null);
            map.put(screen.f(), screen);
            screen.d(null, null);
        }
    }

    private void showNoCardsSelected() {
        appHelper.showAlert(null, "No cards selected.", 1, null);
    }

    /**
     * View Category entries are added only for unrestricted lists. Single-source decks get one per
     * category level plus one, capped at 4: level 2 gives 3 entries, and levels 3 and 4 both give
     * 4. Multi-source decks get a single View Category entry.
     */
    private void showViewMenu() {
        OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("View");
        screen.setSection(0);
        if (!restrictedView) {
            if (isSingleSource()) { 
                int categoryCount = getCurrentDeck().getCategoryLevel();
                if (categoryCount < 4) { categoryCount++; }
                for (int n = 0; n < categoryCount; n++) { screen.a(0, "View Category " + (n+1), null, "Button w Arrow", null); }
            }
            else {
                screen.b(0, "View Category", null, "Button w Arrow", null, 0, null, null, null, true, 0, null);
            }
        }
        // Filter modes 4 to 7 come from the statistics screens; while one is active, Statistics
        // cannot be opened again from here.
        boolean viewingStats = deck.getCardStats().getFilterMode() == 4 || deck.getCardStats().getFilterMode() == 5
            || deck.getCardStats().getFilterMode() == 6 || deck.getCardStats().getFilterMode() == 7;
        screen.getItemAt(1, 1).setDisabled(isOtherDeck || viewingStats);
        appHelper.setExtraArgs(screen, screenCallback);
        appHelper.openActivityAnimated(this, ScreenActivity.class);
    }

    private Deck getCurrentDeck() {
        // For type 3 decks, category and status work is done on the first entry of getChildDecks.
        return deck.getType() == 3 ? (Deck)deck.getChildDecks().get(0) : deck;
    }

    /**
     * Codes come from the title bar. 2 adds a card, 3 hides the bottom bar, and 4 shows it again
     * and leaves check-box and reorder modes. 23 and 22 start and stop range selection, swapping
     * the right button between those two types.
     */
    private void onListAction(int actionType) {
        if (actionType == 2) {
            addCard();
        } else if (actionType == 3) {
            bottomBar.setVisibility(View.GONE); 
        } else if (actionType == 4) {
            bottomBar.setVisibility(View.VISIBLE); 
            if (cardListView.isShowChecks() || cardListView.isTapSelects()
                ) { cardListView.setShowChecks(false); cardListView.setTapSelects(false); cardListView.clearTapPosition(); }
        } else if (actionType == 23) {
            rangeSelecting = true;
            titleBar.setRightButtonType(22);
            titleBar.refresh();
            rangeStart = -1;
        } else if (actionType == 22) {
            rangeSelecting = false;
            titleBar.setRightButtonType(23);
            titleBar.refresh();
            // Restores the toolbar colour that onCheckClicked changed when a range anchor was set.
            bottomBar.setBackgroundColor(appState.getDeckDatabase().getSkin().getToolbarTintColor());
        }
    }
    
    private void updateToggleLabel() {
        modeButton.setText(englishToggleOn ? "E" : "C");
    }

    public String getDefaultValue(OptionItem item) {
        return null;
    }

    public String getOtherValue(OptionItem item, Deck testDeck, Deck sourceDeck) {
        return null;
    }

    /**
     * Supplies choices for list-valued items. Group By Category offers Off plus one number per
     * category level of getCurrentDeck, capped at 4, so level 2 gives Off, 1, 2. Keys without
     * choices return null.
     */
    public ArrayList getOptions(OptionItem item) {
        String key = item.getKey();
        if (key.equals("Group By Category")) {
            int categoryCount = getCurrentDeck().getCategoryLevel();
            if (categoryCount == 0) { return appHelper.toArrayList("Off"); }
            if (categoryCount == 1) { return appHelper.toArrayList("Off", "1"); }
            if (categoryCount == 2) { return appHelper.toArrayList("Off", "1", "2"); }
            if (categoryCount == 3) { return appHelper.toArrayList("Off", "1", "2", "3"); }
            return appHelper.toArrayList("Off", "1", "2", "3", "4");
        }
        if (key.equals("Font Size")) { return appHelper.toArrayList("Small", "Medium"); }
        if (key.equals("Category Action")) { return appHelper.toArrayList("Replace", "Add", "Remove"); }
        return null;
    }

    /**
     * Current value text for each option item, in the same strings that applySetting parses back.
     * Sort mode 0 shows as "Card Order", and mode n as "Side n".
     */
    public String getCurrentValue(OptionItem item) {
        String key = item.getKey();
        if (key.equals("Order By") || key.equals("When \"Order By\" set to:")) {
            if (deck.getSortMode() == 0) { return "Card Order"; }
            return "Side " + deck.getSortMode();
        }
        if (key.startsWith("Show Side ")) {
            // The key's last character is the one-based side, so "Show Side 3" checks index 2
            // under the current sort mode. Each order-by setting therefore keeps its own set of
            // shown sides.
            int sideIndex = appHelper.parseIntSafe(key.substring(key.length() - 1)) - 1;
            return deck.checkFlag(deck.getSortMode(), sideIndex) ? "YES" : "NO";
        }
        if (key.equals("Group By Category")) {
            if (deck.getGroupCategory() == 0) { return "Off"; }
            return "" + deck.getGroupCategory();
        }
        // Reverse Order is read through isImportant and Remember Order By through isLocked;
        // applySetting writes them through setHidden2 and setPaused.
        if (key.equals("Reverse Order")) { return deck.isImportant() ? "YES" : "NO"; }
        if (key.equals("Remember Order By")) { return deck.isLocked() ? "YES" : "NO"; }
        if (key.equals("Font Size")) { return viewSettings.getQuizType() == 1 ? "Small" : "Medium"; }
        if (key.equals("Show in Columns")) { return viewSettings.getShowScore() ? "YES" : "NO"; }
        if (key.equals("Category Action")) {
            int action = appState.categoryAction;
            if (action == 0) { return "Replace"; }
            if (action == 1) { return "Add"; }
            return "Remove";
        }
        if (key.startsWith("Clear Stat ")) {
            // Clear Stat keys carry a zero-based side, unlike the other numbered keys here.
            int side = appHelper.parseIntSafe(key.substring(key.length() - 1));
            return statsChecked[side] ? "YES" : "NO";
        }
        return null;
    }

    /**
     * Handles button presses from every option screen. Branches that open a sub-screen or another
     * activity return early and leave the controller open. All other branches fall through to mark
     * a refresh and finish the controller, so this activity's onRestart reapplies the filter.
     */
    public void onScreenAction(OptionItem item, ScreenActivity controller) {
        String key = item.getKey();
        if (key.startsWith("View Category ")) {
            int categoryNumber = appHelper.parseIntSafe(key.substring(key.length() - 1));
            Deck currentDeck = getCurrentDeck();
            // CategoryActivity gets 2, the deck whose categories are used, null, and the one-based
            // category number.
            appHelper.setExtraArgs(2, currentDeck, null, categoryNumber);
            appHelper.openActivity(this, CategoryActivity.class);
            return;
        }
        else if (key.equals("Other Deck")) {
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Other Deck");
            screen.setSection(0);
            for (Deck otherDeck : Deck.filterCardList(appState.getItems(), true, false, true)) {
                // Each deck entry carries the deck as its tag; the current deck is passed a true
                // flag.
                screen.b(0, "Other Deck Detail", otherDeck.getDisplayName(), "Button L w Arrow", null, 0, null, null, null, otherDeck == deck, 0, otherDeck);
            }
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            return;
        }
        else if (key.equals("Other Deck Detail")) {
            Deck otherDeck = (Deck)item.getTag();
            // Opens another instance of this activity with all six arguments onCreate expects: no
            // selected card, sort seed 1, no label or settings, and taps do not start study.
            appHelper.setExtraArgs(null, otherDeck, 1, null, null, false);
            appHelper.openActivity(this, CardListActivity.class);
            return;
        }
        else if (key.equals("Statistics")) {
            appHelper.setExtraArgs(deck, false, true);
            appHelper.openActivity(this, DeckStatsActivity.class);
            // The order is saved after the activity is launched but before it can return;
            // pendingReload makes onRestart put the order back and clear any filter.
            savedOrderBy = deck.getSortMode();
            savedGroupBy = deck.getGroupCategory();
            pendingReload = true;
            return;
        }
        else if (key.equals("Normal Mode")) {
            String title = !isOtherDeck ? appHelper.translate("Cards") : deck.getDisplayName();
            titleBar.setTitle(title, false);
            titleBar.setRightButtonType(13);
            titleBar.refresh();
            bulkMode = false;
            // Leaving multi-select restores the title, the right button type 13 and the toolbar
            // colour; selection flags stay on the cards.
            bottomBar.setBackgroundColor(appState.getDeckDatabase().getSkin().getToolbarTintColor());
        }
        else if (key.equals("Multi-Select")) {
            // Entering multi-select clears every visible card's selection flag and starts with
            // range selection off.
            for (Card card : deck.getVisibleCards()) { card.setHidden(false); }
            titleBar.setTitle(appHelper.translate("Multi-Select"), true);
            bulkMode = true;
            rangeSelecting = false;
            titleBar.setRightButtonType(23);
            titleBar.refresh();
        }
        else if (key.equals("Select All")) {
            // Select All checks only cards whose marked flag is set.
            for (Card card : deck.getVisibleCards()) { if (card.marked) { card.setHidden(true); } }
        }
        else if (key.startsWith("Set Category ")) {
            // selectedCount is the value counted when the Mode menu last opened.
            if (selectedCount == 0) { showNoCardsSelected(); return; }
            int categoryNumber = appHelper.parseIntSafe(key.substring(key.length() - 1));
            int categoryIndex = categoryNumber - 1;
            Deck currentDeck = getCurrentDeck();
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Set Category X");
            screen.setTitle("Category " + categoryNumber);
            screen.setSection(1);
            for (Category category : currentDeck.getCategories(categoryIndex)) {
                screen.b(1, "Category for Mode", category.getName(), "Button", null, 0, null, null, null, false, 0, category);
            }
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            // actionIndex keeps the zero-based category for the "Category for Mode" press that
            // follows.
            actionIndex = categoryIndex;
            return;
        }
        else if (key.equals("Category for Mode")) {
            int categoryIndex = actionIndex;
            Category category = (Category)item.getTag();
            Deck currentDeck = getCurrentDeck();
            // A null tag is the Clear Category button, which is refused with Add (action 1) and
            // otherwise clears that category from every checked card.
            if (category == null) {
                if (appState.categoryAction == 1) {
                    appHelper.showAlert(null, String.format(Locale.US, "%s can only be used with \"%s\" or \"%s\"",
                        appHelper.translate("Clear Category"), appHelper.translate("Replace"), appHelper.translate("Remove")), 1, null);
                    return;
                }
                for (Card card : currentDeck.getVisibleCards()) { if (card.getHidden()) { card.clearEntries(categoryIndex); } }
            }
            else {
                for (Card card : currentDeck.getVisibleCards()) {
                    if (card.getHidden()) {
                        int action = appState.categoryAction;
                        // Replace clears the category's entries and then adds the chosen one, Add
                        // appends it, and Remove takes it off; all three act only on checked cards
                        // of getCurrentDeck.
                        if (action == 0) { card.clearEntries(categoryIndex); card.addEntry(categoryIndex, category); }
                        else if (action == 1) { card.addEntry(categoryIndex, category); }
                        else if (action == 2) { card.removeEntry(categoryIndex, category); }
                    }
                }
            }
        }
        else if (key.startsWith("Set Status Dir ")) {
            if (selectedCount == 0) { showNoCardsSelected(); return; }
            int statusNumber = appHelper.parseIntSafe(key.substring(key.length() - 1));
            // Item 0 and item 1 both map to index 0; item 0 exists only when the deck has a single
            // status.
            int statusIndex = statusNumber == 0 ? 0 : statusNumber - 1;
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Set Status Detail");
            screen.setTitle(statusNumber != 0 ? "Status " + (statusIndex + 1) : "Status");
            actionIndex = statusIndex;
            screen.setSection(0);
            // Only mode 3 offers all four values 0 to 3; other modes offer 0 and 3. Each item key
            // ends in the status value.
            if (deck.getOptions().getMode() != 3) {
                screen.a(0, "Set Status Detail 0", "Active", "Button", null);
                screen.a(0, "Set Status Detail 3", "Exclude", "Button", null);
            }
            else {
                screen.a(0, "Set Status Detail 0", "Pending", "Button", null);
                screen.a(0, "Set Status Detail 1", "New", "Button", null);
                screen.a(0, "Set Status Detail 2", "Active", "Button", null);
                screen.a(0, "Set Status Detail 3", "Exclude", "Button", null);
            }
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            return;
        }
        else if (key.startsWith("Set Status Detail")) {
            int statusIndex = actionIndex;
            // Value 3 sets the flag at the chosen index; other values set the rank and clear the
            // flag. "Set Status Detail 1" with actionIndex 2 sets rank 1 at index 2 and clears the
            // flag there.
            int status = appHelper.parseIntSafe(key.substring(key.length() - 1));
            for (Card card : deck.getVisibleCards()) {
                if (card.getHidden()) {
                    if (status != 3) {
                        card.setRankAt(status, statusIndex);
                        card.setFlagAt(false, statusIndex);
                    }
                    else { card.setFlagAt(true, statusIndex); }
                }
            }
        }
        else if (key.equals("Clear Statistics Menu")) {
            // Finds the highest side index from 0 to 3 with a nonzero ease among checked cards;
            // side 0 is always listed. Ease set on sides 0 and 2 gives toggles for sides 0, 1 and
            // 2.
            int maxSide = 0;
            for (Card card : deck.getVisibleCards()) {
                if (card.getHidden()) {
                    for (int n = 0; n < 4; n++) {
                        if (card.getEaseAt(n) != 0.0 && n > maxSide) { maxSide = n; }
                    }
                }
            }
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Clear Statistics Menu");
            screen.setSection(0);
            for (int n = 0; n <= maxSide; n++) {
                screen.a(0, "Clear Stat " + n, appHelper.translate("Statistics") + " " + (n+1), "Bool", null);
            }
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            return;
        }
        else if (key.equals("Clear Statistics")) {
            if (selectedCount == 0) { showNoCardsSelected(); return; }
            // Each side whose toggle is on gets all its review statistics set to zero on every
            // checked card.
            deck.prepareStatsReset();
            for (Card card : deck.getVisibleCards()) {
                if (card.getHidden()) {
                    for (int n = 0; n < 4; n++) {
                        if (statsChecked[n]) {
                            card.setReviewCountAt(0, n);
                            card.setCorrectAt(0, n);
                            card.setLastReviewAt(0.0, n);
                            card.setStageAt(0, n);
                            card.setLapseCount(0, n);
                            card.setLastReviewAt(0, n);
                            card.setEaseAt(0, n);
                            card.setRankAt(0, n);
                        }
                    }
                }
            }
        }
        else if (key.equals("Set Flag") || key.equals("Clear Flag")) {
            if (selectedCount == 0) { showNoCardsSelected(); return; }
            boolean flagged = key.equals("Set Flag");
            // Flagging is stored through setSuspended.
            for (Card card : deck.getVisibleCards()) { if (card.getHidden()) { card.setSuspended(flagged); } }
        }
        else if (key.equals("Clear Notes")) {
            if (selectedCount == 0) { showNoCardsSelected(); return; }
            for (Card card : deck.getVisibleCards()) { if (card.getHidden()) { card.setDisplayText(null); } }
        }
        else if (key.equals("Copy Cards") || key.equals("Move Cards")) {
            if (selectedCount == 0) { showNoCardsSelected(); return; }
            // 1 = copy, 2 = move
            int mode = key.equals("Copy Cards") ? 1 : 2;
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Choose Deck for Copy/Move");
            screen.setTitle(mode != 1 ? "Move Cards" : "Copy Cards");
            screen.getSection(0).setTitle(mode == 1 ? "Select deck to copy cards to:" : "Select deck to move cards to:");
            screen.setSection(0);
            Deck currentDeck = getCurrentDeck();
            // All decks from filterCardList are listed; when moving, the entry for the source deck
            // gets a true flag.
            for (Deck targetDeck : Deck.filterCardList(appState.getItems(), true, false, false)) {
                screen.b(0, "Deck for Copy/Move", targetDeck.getDisplayName(), "Button", null, 0, null, null, null,
                    targetDeck == currentDeck && mode == 2, 0, targetDeck);
            }
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            // actionIndex keeps the mode for the "Deck for Copy/Move" press that follows.
            actionIndex = mode;
            return;
        }
        else if (key.equals("Deck for Copy/Move")) {
            if (appState.customLite) {
                appHelper.showAlert("Lite Version", "The Lite version does not support copying or moving cards between decks.", 1, null);
                return;
            }
            int mode = actionIndex;
            Deck sourceDeck = getCurrentDeck();
            Deck targetDeck = (Deck)item.getTag();
            // The target's state is reset before adding, just as addCard resets the deck before
            // deck.addCard.
            targetDeck.resetState();
            String srcFolder = sourceDeck.getDeckPrefix(false);
            String destFolder = targetDeck.getDeckPrefix(false);
            ArrayList<Card> selectedCards = new ArrayList<Card>();
            // The checked cards are collected first, so the same list can drive both the copy and,
            // for a move, the removal.
            for (Card card : sourceDeck.getVisibleCards()) { if (card.getHidden()) { selectedCards.add(card); } }
            // All adds run between beginTransaction and endTransaction, with
            // setTransactionSuccessful called just before the end.
            appState.getDatabase().beginTransaction();
            for (Card card : selectedCards) {
                targetDeck.addCard(new Card(targetDeck, card.getRenderedFieldAt(0), card.getRenderedFieldAt(1), card.getRenderedFieldAt(2),
                    card.getRenderedFieldAt(3), card.getRenderedFieldAt(4), card.getRenderedFieldAt(5), card.getRenderedFieldAt(6),
                    card.getRenderedFieldAt(7), card.getRenderedFieldAt(8),
                    copyMediaFile(srcFolder, destFolder, card.getMediaFile(0)), copyMediaFile(srcFolder, destFolder, card.getMediaFile(1)),
                    copyMediaFile(srcFolder, destFolder, card.getMediaFile(2)), copyMediaFile(srcFolder, destFolder, card.getMediaFile(3)),
                    copyMediaFile(srcFolder, destFolder, card.getMediaFile(4)),
                    copyMediaFile(srcFolder, destFolder, card.getMediaName(0)), copyMediaFile(srcFolder, destFolder, card.getMediaName(1)),
                    copyMediaFile(srcFolder, destFolder, card.getMediaName(2)), copyMediaFile(srcFolder, destFolder, card.getMediaName(3)),
                    copyMediaFile(srcFolder, destFolder, card.getMediaName(4)),
                    card.getMediaText(), card.getFrontText(), card.getBackText(),
                    card.getRawFieldAt(0), card.getRawFieldAt(1), card.getRawFieldAt(2), card.getRawFieldAt(3),
                    card.getEntriesText(0), card.getEntriesText(1), card.getEntriesText(2), card.getEntriesText(3),
                    card.getDisplayStage(0), card.isSuspended(), 0, card.getReviewFlag(0), card.getStatusAt(0), card.getCorrectAt(0),
                    card.getRepsAt(0), card.getEaseAt(0), card.getDueTime(0), card.getFieldLevel(0),
                    card.getDisplayStage(1), 0, card.getReviewFlag(1), card.getStatusAt(1), card.getCorrectAt(1),
                    card.getRepsAt(1), card.getEaseAt(1), card.getDueTime(1), card.getFieldLevel(1),
                    card.getDisplayStage(2), 0, card.getReviewFlag(2), card.getStatusAt(2), card.getCorrectAt(2),
                    card.getRepsAt(2), card.getEaseAt(2), card.getDueTime(2), card.getFieldLevel(2),
                    card.getDisplayStage(3), 0, card.getReviewFlag(3), card.getStatusAt(3), card.getCorrectAt(3),
                    card.getRepsAt(3), card.getEaseAt(3), card.getDueTime(3), card.getFieldLevel(3),
                    0), true);
            }
            try {
                appState.getDatabase().setTransactionSuccessful();
            } finally {
                appState.getDatabase().endTransaction();
            }
            targetDeck.refreshCounts(true, true);
            // Removal uses a second transaction, which starts only after the copies have been
            // ended and the target counts refreshed.
            if (mode == 2) {
                sourceDeck.resetState();
                appState.getDatabase().beginTransaction();
                for (Card card : selectedCards) { sourceDeck.removeCard(card, true); }
                try {
                    appState.getDatabase().setTransactionSuccessful();
                } finally {
                    appState.getDatabase().endTransaction();
                }
                sourceDeck.refreshCounts(true, false);
                // The changed source deck is passed to DeckImporter.updateDeck after its counts
                // are refreshed.
                DeckImporter.updateDeck(sourceDeck, true);
            }
            appState.saveAll();
        }
        else if (key.equals("Show All")) {
            listFilter.setSearchText(null);
            listFilter.setFilterMode(0);
            // Clearing the box fires onSearchChanged unless this activity is stopped; in either
            // case onRestart's refresh shows the full list.
            searchBox.setText(null);
            searchBox.setHint(null);
        }
        else if (key.startsWith("Show Category ")) {
            // The last digit of the key becomes a zero-based category index, stored in filterIndex
            // for the Filter Category press.
            filterIndex = appHelper.parseIntSafe(key.substring(key.length() - 1)) - 1;
            ArrayList<Category> categories = getCurrentDeck().getCategories(filterIndex);
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Filter Category");
            screen.setSection(0);
            for (Category category : categories) {
                screen.b(0, "Filter Category", category.getName(), "Button", null, 0, null, null, null, false, 0, category);
            }
            // Unassigned has no tag, which Filter Category turns into operand 0.
            screen.a(0, "Filter Category", "Unassigned", "Button", null);
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            return;
        }
        else if (key.equals("Filter Category")) {
            listFilter.setFilterMode(1);
            listFilter.setFilterIndex(filterIndex);
            Category category = (Category)item.getTag();
            // Filter mode 1 matches the category id, or 0 for Unassigned; the hint shows the
            // category number and the chosen label.
            listFilter.setFilterOp(category == null ? 0 : category.getId());
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(String.format(Locale.US, "%s: %s", appHelper.translate("Category " + (filterIndex + 1)), item.getLabel()));
        }
        else if (key.startsWith("Show Status")) {
            filterIndex = appHelper.parseIntSafe(key.substring(key.length() - 1)) - 1;
            // The single "Show Status" key has no trailing digit, so any index below 0 becomes 0.
            if (filterIndex < 0) { filterIndex = 0; }
            String screenKey = "Filter Status";
            // Known mode is checked first, then mode 3; other decks get the Active/Exclude screen.
            if (deck.getOptions().isKnownMode()) { screenKey = "Filter Status Known"; }
            else if (deck.getOptions().getMode() == 3) { screenKey = "Filter Status SR"; }
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get(screenKey);
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            return;
        }
        else if (key.equals("Filter Status")) {
            String title = item.getLabel();
            listFilter.setFilterMode(2);
            // Labels map to operands: Pending 0, New 1, Exclude 3, and anything else (Active) 2.
            // Known mode replaces this with Known 3 and Unknown 0.
            listFilter.setFilterOp(title.equals("Pending") ? 0 : title.equals("New") ? 1 : title.equals("Exclude") ? 3 : 2);
            if (deck.getOptions().isKnownMode()) { listFilter.setFilterOp(title.equals("Known") ? 3 : 0); }
            listFilter.setFieldIndex(filterIndex);
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(statusCount == 1
                ? String.format(Locale.US, "%s: %s", appHelper.translate("Status"), appHelper.translate(title))
                : String.format(Locale.US, "%s %d: %s", appHelper.translate("Status"), filterIndex + 1, appHelper.translate(title)));
        }
        else if (key.equals("Show Flagged")) {
            // Each quick filter below sets one filter mode with a fixed operand, clears any search
            // and puts the filter name in the hint.
            listFilter.setFilterMode(3);
            listFilter.setFilterOp(1);
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(appHelper.translate("Flagged"));
        }
        else if (key.equals("Show Excluded")) {
            listFilter.setFilterMode(14);
            listFilter.setFilterOp(1);
            listFilter.setFieldIndex(0);
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(appHelper.translate("Excluded"));
        }
        else if (key.equals("Cards to Study")) {
            listFilter.setFilterMode(8);
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(appHelper.translate("Cards to Study"));
        }
        else if (key.equals("with Notes")) {
            listFilter.setFilterMode(9);
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(appHelper.translate("with Notes"));
        }
        else if (key.equals("Duplicates")) {
            OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Filter Duplicates");
            screen.setSection(0);
            int sideCount = deck.getSideCount();
            // One duplicate check per side, up to 5 sides.
            int maxSides = sideCount > 5 ? 5 : sideCount;
            for (int n = 1; n <= maxSides; n++) { screen.a(0, "Duplicates " + n, "Text " + n, "Button", null); }
            appHelper.setExtraArgs(screen, screenCallback);
            appHelper.openActivity(controller, ScreenActivity.class);
            return;
        }
        else if (key.startsWith("Duplicates ")) {
            int textNumber = appHelper.parseIntSafe(key.substring(key.length() - 1));
            int fieldIndex = textNumber - 1;
            // Every visible card's selection flag is cleared, then both cards of each pair whose
            // rendered field matches, ignoring case, are flagged. Filter mode 11 then lists them.
            // For "Cat", "cat" and "Dog", the first two are shown. The pair loop makes n times n
            // minus 1 comparisons for n visible cards.
            for (Card card : deck.getVisibleCards()) { card.setHidden(false); }
            for (Card card : deck.getVisibleCards()) {
                for (Card other : deck.getVisibleCards()) {
                    if (card != other && card.getRenderedFieldAt(fieldIndex) != null && other.getRenderedFieldAt(fieldIndex) != null
                        && card.getRenderedFieldAt(fieldIndex).equalsIgnoreCase(other.getRenderedFieldAt(fieldIndex))) {
                        card.setHidden(true);
                        other.setHidden(true);
                    }
                }
            }
            listFilter.setFilterMode(11);
            listFilter.setSearchText(null);
            searchBox.setText(null);
            searchBox.setHint(appHelper.translate("Duplicates") + ": " + appHelper.translate("Text " + textNumber));
        }
        // Any branch that reaches here marks a refresh and closes the option screen.
        needsRefresh = true;
        controller.finish();
    }

    public void onDeckSetting(OptionItem item, String newValue, Deck testDeck, Deck sourceDeck, boolean first) { }

    /**
     * Applies a changed value from an option screen, parsing the same strings getCurrentValue
     * produces. Every branch ends with needsRefresh set, including settings that are only stored.
     */
    public void applySetting(OptionItem item, String newValue, ScreenActivity controller) {
        String key = item.getKey();
        if (key.equals("Order By") || key.equals("When \"Order By\" set to:")) {
            // "Card Order" gives 0; otherwise the last digit is the side, so "Side 2" gives 2. The
            // cards are then refreshed in the new order.
            deck.setSortMode(!newValue.equals("Card Order") ? appHelper.parseIntSafe(newValue.substring(newValue.length() - 1)) : 0);
            deck.refreshCards();
            // From the List screen, the controller closes. From Sides to Show, it reloads so the
            // Show Side toggles show the flags of the newly chosen order.
            if (key.equals("Order By")) {
                needsRefresh = true;
                controller.finish();
            }
            else { controller.reload(); }
        }
        else if (key.startsWith("Show Side ")) {
            int side = appHelper.parseIntSafe(key.substring(key.length() - 1));
            int sideIndex = side - 1;
            boolean show = newValue.equals("YES");
            // Hiding the side the list is ordered by is refused: the screen is reloaded without
            // calling setFlag, so the toggle shows its old value again.
            if (!show && deck.getSortMode() == side) { controller.reload(); }
            else { deck.setFlag(deck.getSortMode(), sideIndex, show); }
        }
        else if (key.equals("Group By Category")) {
            // "Off" gives 0; otherwise the number is the category level to group by.
            deck.setGroupCategory(!newValue.equals("Off") ? appHelper.parseIntSafe(newValue) : 0);
            deck.refreshCards();
        }
        else if (key.equals("Reverse Order")) { deck.setHidden2(newValue.equals("YES")); }
        else if (key.equals("Remember Order By")) { deck.setPaused(newValue.equals("YES")); }
        else if (key.equals("Font Size")) { viewSettings.setQuizType(newValue.equals("Small") ? 1 : 0); }
        else if (key.equals("Show in Columns")) { viewSettings.setShowScore(newValue.equals("YES")); }
        else if (key.equals("Category Action")) {
            // Anything other than Add or Remove is stored as Replace (0).
            int action = 0;
            if (newValue.equals("Add")) { action = 1; }
            else if (newValue.equals("Remove")) { action = 2; }
            appState.categoryAction = action;
        }
        else if (key.startsWith("Clear Stat ")) {
            int side = appHelper.parseIntSafe(key.substring(key.length() - 1));
            statsChecked[side] = newValue.equals("YES");
        }
        needsRefresh = true;
    }

    public String getSettingSuffix(OptionItem item, String strValue) {
        return null;
    }

	protected void onStop() {
		super.onStop();
		stopped = true;
	}
    
    /**
     * A ListView over listFilter's rows, with header rows and card rows told apart by
     * cardHolder.rowType. It has three selection styles: check boxes (edit-footer delete or outer
     * multi-select mode), tap-to-move reordering, and plain taps and long presses sent to the
     * RowClickListener.
     */
    private class CardListView extends ListView {
        private Context context;
        private int tapPosition;
        private boolean showChecks, tapSelects;
        private RowClickListener listener;
        private View.OnClickListener checkClickListener;
        private FooterView titleBar;
        private EditBar footerBar;
        /**
         * Set in getCount from the current sort mode and side flags, then read by getView for each
         * row.
         */
        private int visibleCount;
        /**
         * Holds the sort side first, followed by the other shown sides in index order.
         */
        private int[] visiblePositions = new int[5];
    
        public CardListView(Context context, boolean longPressMode, RowClickListener listener) {
            super(context);
            this.context = context; this.listener = listener;
            // The check box's parent is the row layout, so getPositionForView on it gives the
            // row's list position.
            checkClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    ViewGroup parent = (ViewGroup)view.getParent();
                    int position = getPositionForView(parent);
                    onCheckClicked(position, parent);
                }
            };
            // -1 means no source row has been tapped for reordering.
            tapPosition = -1;
            setAdapter(new CardAdapter()); 
            setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    onCardClicked(position, (ViewGroup)view);
                }
            });  
            if (longPressMode) {
                setOnItemLongClickListener(new OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                        return onCardLongPressed(position, (ViewGroup)view);
                    }
                });
            }
            setBackgroundColor(Color.TRANSPARENT); 
            // A white cache colour hint matches the white window background while the list
            // scrolls.
            setCacheColorHint(Color.WHITE);
            setDivider(new ColorDrawable(appState.getDeckDatabase().getSkin().getActiveRowBottomColor()));
            setDividerHeight(1);
            setFastScrollEnabled(true);
        }

        /**
         * Copies the box state into the card's hidden flag, which the check boxes and all bulk
         * actions read as the selection. In edit mode it also updates the footer's delete count.
         * With range selection on, the first click sets the anchor, and the second applies the
         * anchor's state to every card row between the two positions, inclusive, in either
         * direction.
         */
        private void onCheckClicked(int index, ViewGroup layout) {
            int count = 0;
        	CheckBox box = (CheckBox)layout.getChildAt(0);
        	listFilter.getItem(index, cardHolder);
        	cardHolder.card.setHidden(box.isChecked());
            if (showChecks) {
                for (Card card : deck.getVisibleCards()) { if (card.getHidden()) { count++; } }
                footerBar.setDeleteCount(count);
            }
            if (rangeSelecting && rangeStart == -1) {
                rangeStart = index;
                rangeValue = cardHolder.card.getHidden();
                // The red toolbar tint shows that an anchor is waiting for the second click.
                bottomBar.setBackgroundColor(0xff802020);
            }
            else if (rangeSelecting) {
                // Clicking row 7 after an anchor at row 3 sets rows 3 to 7; clicking row 3 after
                // an anchor at 7 does the same. Header rows in between are skipped.
                int start = index > rangeStart ? rangeStart : index;
                int end = index > rangeStart ? index : rangeStart;
                for (int n = start; n <= end; n++) {
                    listFilter.getItem(n, cardHolder);
                    if (cardHolder.rowType == 0) {
                        cardHolder.card.setHidden(rangeValue);
                    }
                }
                // Rebuilds the rows so the boxes show the new states, then clears the anchor for
                // the next range.
                cardListView.clearTapPosition();
                bottomBar.setBackgroundColor(appState.getDeckDatabase().getSkin().getToolbarTintColor());
                rangeStart = -1;
            }
        }
        
        private void onCardClicked(int position, ViewGroup group) {
            // In check modes a tap anywhere on the row toggles its box, and then goes the same way
            // as a direct check click.
            if (showChecks || bulkMode) {
                CheckBox check = (CheckBox)group.getChildAt(0);
                check.setChecked(!check.isChecked());
                onCheckClicked(position, group);
            }
            else if (tapSelects) {
                // The first tap highlights the source row, and a tap on the same row cancels it. A
                // tap on another row reports the target to onCardTapped, which reads the source
                // from getTapPosition before this clears it.
                if (tapPosition == -1) {           
                    tapPosition = position;
                    group.setBackgroundDrawable(appHelper.createSelectorDrawable(0xfffff0c0));
                }
                else if (position == tapPosition) {
                    group.setBackgroundDrawable(appHelper.createSelectorDrawable(Color.WHITE));
                    tapPosition = -1;
                }
                else {
                    TableRow row = new TableRow(0, position, 0, null, null, null, null, false, false, cardHolder.card, null); 
                    listener.onRowClick(row, false);
                    clearTapPosition(); 
                    tapPosition = -1;
                }
            }
            else {
                listFilter.getItem(position, cardHolder);
            	// Only card rows are reported. In applyToAllDecks mode a plain tap is reported as
            	// a long press.
            	if (cardHolder.rowType == 0) {
            		TableRow row = new TableRow(0, position, 0, null, null, null, null, false, false, cardHolder.card, null); 
            		listener.onRowClick(row, appState.applyToAllDecks);
            	}
            }
        }
        
        private boolean onCardLongPressed(int position, ViewGroup group) {
            // In edit or multi-select mode the press is not consumed. Elsewhere it is consumed
            // only for card rows.
            if (titleBar.getInEdit() || bulkMode) { return false; }
            listFilter.getItem(position, cardHolder);
            if (cardHolder.rowType == 0) {
                TableRow row = new TableRow(0, position, 0, null, null, null, null, false, false, cardHolder.card, null); 
                listener.onRowClick(row, true);
                return true;
            }
            return false;
        }
        
        public boolean isShowChecks() { return showChecks; }
        public boolean isTapSelects() { return tapSelects; }
        public int getTapPosition() { return tapPosition; }
        /**
         * Every reset also rebuilds all rows, so callers use this to redraw the list after its
         * data changes.
         */
        public void clearTapPosition() { tapPosition = -1; ((BaseAdapter)getAdapter()).notifyDataSetChanged(); }

        public void setShowChecks(boolean b) { showChecks = b; }
        public void setTapSelects(boolean b) { tapSelects = b; }
        public void attachBars(FooterView titleBar, EditBar footerBar) { this.titleBar = titleBar; this.footerBar = footerBar; }
    
        private class CardAdapter extends BaseAdapter {
            /**
             * Besides the row count, this rebuilds visiblePositions on every call. A sort side n
             * (1 or more) goes first as index n minus 1, then each other side flagged for this
             * sort mode. For example, sort mode 2 with sides 0 and 1 flagged gives [1, 0], a count
             * of 2.
             */
            public int getCount() { 
            	visibleCount = 0;
            	int hidden = -1;
                if (deck.getSortMode() >= 1) { hidden = deck.getSortMode()-1; visiblePositions[visibleCount++] = hidden; }
                for (int n = 0; n < 5; n++) {
                	if (n != hidden && deck.checkFlag(deck.getSortMode(), n)) {
                		visiblePositions[visibleCount++] = n;
                	}
                }
            	return listFilter.getRowCount(); 
            }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return 0; }
            public int getViewTypeCount() { return 1; }
            public int getItemViewType(int position) { return 0; }
            /**
             * Header rows cannot be clicked; only card rows are enabled.
             */
            public boolean isEnabled(int position) {
                listFilter.getItem(position, cardHolder);
            	return cardHolder.rowType == 0;
            }
            /**
             * Builds a new row on each call, without reusing the recycled view. Header rows are 36
             * high with the section title. A card row with no card is an empty 60-high row. Card
             * rows show each visible side as text, a bitmap, or both.
             */
            public View getView(int position, View view, ViewGroup parent) {
				listFilter.getItem(position, cardHolder);
				LinearLayout layout = new LinearLayout(context); 
				layout.setOrientation(LinearLayout.HORIZONTAL);
                AppTheme skin = appState.getDeckDatabase().getSkin();
				int height = 0;
				if (cardHolder.rowType == 1) {
					height = 36;
		            TextView headerText = appHelper.createLabel(context, "", 
		                        false, 22, skin.getSectionHeaderTextColor(), 0, Gravity.CENTER_VERTICAL, true);
		            layout.addView(headerText, appHelper.createLinearParams(-1, -1, 0, 18, 0));
		            layout.setBackgroundColor(skin.getSectionHeaderColor());
		            headerText.setText(cardHolder.headerText);
				}
				else {
				    layout.setBackgroundDrawable(appHelper.createSelectorDrawable(skin.getActiveRowColor()));
				    Card card = cardHolder.card;
					if (card == null) {
						layout.setLayoutParams(new AbsListView.LayoutParams(-1, appHelper.scaleDp(60))); return layout;
					}
					height = 60;
					// Check boxes appear in either check mode, already ticked for cards whose
					// hidden flag is set.
					if (showChecks || bulkMode) { 
						CheckBox box = new CheckBox(context);
						box.setFocusable(false);
						box.setOnClickListener(checkClickListener);
						layout.addView(box, -2, -1);
						if (card.getHidden()) { box.setChecked(true); }
	                }
					// Sides stack vertically when columns are off and more than one side shows.
					// The stacked height is 15 plus the side count times (text size + 10); with
					// the medium font (29), three sides give 15 + 3 × 39 = 132.
					boolean stackedMode = !useColumns() && visibleCount != 1;
					int textSize = viewSettings.getQuizType() == 0 ? 29 : 25;
					int rowHeight = textSize + 10;
					int topPadding = 8;
					if (!stackedMode) {
						// In column mode rows are 60 high with the medium font, 50 with small, and
						// 5 more in altGoalMode.
						height = viewSettings.getQuizType() != 0 ? 50 : 60;
		                if (appState.altGoalMode) { height += 5; }
					}
					else { 
						height = 15 + visibleCount * rowHeight ; 
						topPadding = 18;
					}
                    // The selected card, such as a newly added one, is drawn in the active-card
                    // colour.
                    int textColor = card == listFilter.getSelectedCard() ? skin.getActiveCardTextColor() : skin.getActiveTextColor();
					if (!stackedMode) {
						for (int n = 0; n < visibleCount; n++) {
						    int fieldIndex = visiblePositions[n];
							// Column mode asks for bitmaps up to 500 wide and as tall as the row;
							// stacked mode below asks for at most 200 wide.
							Bitmap bitmap = card.loadBitmap(fieldIndex, 500, height);
							if (bitmap == null) {
					            TextView label = appHelper.createWrapLabel(context, "",  
					                false, textSize, textColor, 0, Gravity.CENTER_VERTICAL, false, true);
								bindText(deck, card, fieldIndex, label);
					            layout.addView(label, appHelper.createLinearParams(0, -1, 1, (n == 0) ? topPadding+10 : 10, 10));
					            // In altGoalMode, sides 0 and 1 use the Arabic typeface at 1.4
					            // times the size, unless the deck description is "Intro".
					            if (appState.altGoalMode && fieldIndex < 2 && !appHelper.nonNullString(deck.getDescription()).equals("Intro")) {
					                label.setTypeface(appState.arabicTypeface);
					                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize()*1.4f);
					            }
							}
							else {
								if (card.getRenderedFieldAt(fieldIndex) != null) {
									LinearLayout innerLayout = new LinearLayout(context);
							        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
							        layout.addView(innerLayout, appHelper.createLinearParams(0, -1, 1, (n == 0) ? topPadding+10 : 10, 10));
                                    TextView label = appHelper.createWrapLabel(context, "",  
                                        false, textSize, textColor, 0, Gravity.CENTER_VERTICAL, false, true);
                                    bindText(deck, card, fieldIndex, label);
							        innerLayout.addView(label, appHelper.linearParamsWithMargins(0, -1, 1, 0, 8, 0, 0));
						            // Text and image share the cell, with the image given a fixed
						            // width of the row height minus 10.
						            int imageWidth = height - 10;
							        ImageView image = new ImageView(context);
							        image.setImageBitmap(bitmap);
							        // A bitmap exactly 30 high gets 10 of vertical padding; any
							        // other height gets 3.
							        int pad = bitmap.getHeight() == 30 ? 10 : 3;
							        innerLayout.addView(image, appHelper.linearParamsWithMargins(imageWidth, -1, 0, 0, 0, pad, pad));
								}
								else {
									ImageView image = new ImageView(context);
							        image.setImageBitmap(bitmap);
							        int pad = bitmap.getHeight() == 30 ? 10 : 3;
							        layout.addView(image, appHelper.linearParamsWithMargins(0, -1, 1, (n == 0) ? topPadding+10 : 10, 10, pad, pad));
								}
							}
						}
		                // Root decks add a narrow label at the right end, filled by PinyinHelper
		                // from side 3.
		                if (deck.isRootDeck) {
		                    TextView label = appHelper.createWrapLabel(context, "",  
		                                        false, 16, skin.getTranslucentTextColor(), 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, false, false);
		                    PinyinHelper.setCellText(deck, card, 3, label);
		                    layout.addView(label, appHelper.createLinearParams(32, -1, 0, 0, 10));
		                }
					}
					else {
						LinearLayout innerLayout = new LinearLayout(context);
						innerLayout.setOrientation(LinearLayout.VERTICAL);
						layout.addView(innerLayout, appHelper.createLinearParams(LayoutParams.WRAP_CONTENT, -1, 1, topPadding, 10));
                        for (int n = 0; n < visibleCount; n++) {
                            int fieldIndex = visiblePositions[n];
                            Bitmap bitmap = card.loadBitmap(fieldIndex, 200, height);
                            if (bitmap == null) {
                                TextView label = appHelper.createWrapLabel(context, "",  
                                    false, textSize, textColor, 0, Gravity.CENTER_VERTICAL, false, true);
                                bindText(deck, card, fieldIndex, label);
                                innerLayout.addView(label, appHelper.linearParamsWithMargins(-1, rowHeight, 0, 0, 0, n == 0 ? 6 : 0, 0));
                            }
                            else {
                                if (card.getRenderedFieldAt(fieldIndex) != null) {
                                    LinearLayout rowLayout = new LinearLayout(context);
                                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    innerLayout.addView(rowLayout, appHelper.linearParamsWithMargins(-1, rowHeight, 0, 0, 0, n == 0 ? 6 : 0, 0));
                                    TextView label = appHelper.createWrapLabel(context, "",  
                                        false, textSize, textColor, 0, Gravity.CENTER_VERTICAL, false, true);
                                    bindText(deck, card, fieldIndex, label);
                                    rowLayout.addView(label, appHelper.linearParamsWithMargins(0, -1, 1, 0, 8, 0, 0));
                                    int imageWidth = height - 10;
                                    ImageView image = new ImageView(context);
                                    image.setImageBitmap(bitmap);
                                    int pad = bitmap.getHeight() == 30 ? 10 : 3;
                                    rowLayout.addView(image, appHelper.linearParamsWithMargins(imageWidth, -1, 0, 0, 0, pad, pad));
                                }
                                else {
                                    ImageView image = new ImageView(context);
                                    image.setImageBitmap(bitmap);
                                    int pad = bitmap.getHeight() == 30 ? 10 : 3;
                                    // An image-only side in a stacked row takes the row height
                                    // adjusted for its padding.
                                    innerLayout.addView(image, appHelper.linearParamsWithMargins(-1, rowHeight-pad+3, 0, 0, 0, pad, 1));
                                }
                            }
                        }
                        if (deck.isRootDeck) {
                            TextView label = appHelper.createWrapLabel(context, "",  
                                    false, 16, skin.getTranslucentTextColor(), 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, false, false);
                            PinyinHelper.setCellText(deck, card, 3, label);
                            layout.addView(label, appHelper.createLinearParams(32, -1, 0, 0, 10));
                        }
					}
		            // A trailing 12-unit spacer keeps the last side clear of the fast-scroll area
		            // at the right edge.
		            View space = new View(context);
		            layout.addView(space, appHelper.scaleDp(12), 0);
				}
            	// The row height in scaled units is set last, after all branches have chosen it.
            	layout.setLayoutParams(new AbsListView.LayoutParams(-1, appHelper.scaleDp(height)));
				return layout;            	
            	                
            }

            /**
             * Root decks take all cell text from PinyinHelper. Otherwise, the side named by the
             * card deck's target-side option (one-based) shows the next-card text, and other sides
             * fall back in order to text, "(picture)", "(sound)", then empty.
             */
            private void bindText(Deck deck, Card card, int fieldIndex, TextView textView) {
                if (CardListActivity.this.deck.isRootDeck) { PinyinHelper.setCellText(deck, card, fieldIndex, textView); return; }

                int sideToShow = card.getDeck().getOptions().getTargetSide();
                String text;
                if (sideToShow == fieldIndex + 1) {
                    text = card.getNextCardText();
                } else if (card.getRenderedFieldAt(fieldIndex) != null) {
                    text = card.getFieldText(fieldIndex);
                } else if (card.getMediaFile(fieldIndex) != null) {
                    text = "(picture)";
                } else if (card.getMediaName(fieldIndex) != null) {
                    text = "(sound)";
                } else {
                    text = "";
                    // In altGoalMode, an empty side 0 with no media shows side 1's text instead.
                    if (appState.altGoalMode && fieldIndex == 0 && card.getRenderedFieldAt(0) == null) {
                        text = card.getFieldText(1);
                    }
                }
                textView.setText(text);
            }
        }
    }
}
