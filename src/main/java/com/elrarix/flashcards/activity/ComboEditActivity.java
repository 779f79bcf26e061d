/*
 * Shows one Deck, handed over through the session's extra args, as an edit screen. The screen is a
 * title bar carrying the deck's display name above a one-section table with a "Deck Name" row and
 * a "Clear Statistics" button row. onCreate must read the Deck before anything builds the table or
 * the title, because both use its display name. Row taps go to onRowSelected and title bar actions
 * go to onTitleAction. An anonymous ActionHandler maps that interface's callback names onto this
 * class's public methods of the same roles.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import app.deck.Deck;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.ActionHandler;
import callbacks.RowClickListener;
import callbacks.TabListener;

import table.OptionItem;
import table.TableDef;
import table.TableRow;

import java.util.ArrayList;

//////////////////////////////////////////////////
//
// ComboEditActivity - Used for editing a deck
//
//////////////////////////////////////////////////
public class ComboEditActivity extends BaseActivity {
    /**
     * Shared singleton through which screens pass arguments to each other; it also builds the
     * layout params for the table.
     */
    private final AppHelper           session = AppHelper.getInstance();
    private final AppSettings         appState = AppSettings.getInstance();
    private ActionHandler             listener;
    /**
     * Set only in onCreate from the first extra arg; buildTableDef and the title bar both read it,
     * so it must be set before either runs.
     */
    private Deck                      layout;                               // In - Deck object being edited

    private FooterView                titleView;
    private TableListView             tableView;

    // Defines the data for the table view list
    private TableDef buildTableDef() {
        TableDef tableDef = new TableDef();
        // The section must exist before the rows, because addRow and addButtonRow name their
        // section by index 0.
        tableDef.addSection(null, null);                              // [0] Section
        tableDef.addRow(0, 7, "Deck Name", layout.getDisplayName(), "", null, true, true, null);
        tableDef.addButtonRow(0, 3, "Clear Statistics", "", true, true, null);

        return tableDef;
    }


    // UI Event that happens when user selects a row in the table
    private void onRowSelected(TableRow row) {
        int index = row.getRowIndex();
    }


    // =====================================================================              INTERNAL INTERFACE
    //
    private void initListeners() {
    }


    // Event triggered when an item on the titlebar is selected
    private void onTitleAction(int item) {
    }
    //
    // =====================================================================              INTERNAL INTERFACE
    // =====================================================================              ACTIONHANDLER INTERFACE
    //
    public void onValueSet(OptionItem valueItem, String newValue, ScreenActivity callingActivity) {}
    public String validateValue(OptionItem valueItem, String value) {return null;}
    public String getSummary(OptionItem dialogItem) {return null;}
    public String getDisplayText(OptionItem dialogItem, Deck layout, Deck correct) {return null;}
    public void onItemClicked(OptionItem dialogItem, ScreenActivity callingActivity) {}
    public void onValueChanged(OptionItem dialogItem, String newValue, Deck layout, Deck correct, boolean correctAnswerFlag) {}
    public ArrayList getChoices(OptionItem valueItem) {return null;}
    public String getCurrentValue(OptionItem valueItem) {return null;}
    //
    // =====================================================================              ACTIONHANDLER INTERFACE
    // =====================================================================              OVERRIDE INTERFACE
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a low-memory restart setup stops here, so layout, listener and both views stay
        // null for this instance.
        if (restartedAfterLowMemory) return;

        // The first extra arg must be a Deck or the cast throws; clearing the list right after
        // means the next screen that reads the extra args does not receive this Deck.
        layout = (Deck) session.getExtraArgs().get(0);
        session.getExtraArgs().clear();
        // Adapter from ActionHandler names to this class: setValue goes to onValueSet, getValue to
        // getCurrentValue, onButton to onItemClicked, getAllDecksValue to getSummary and
        // getDeckValue to getDisplayText; the rest keep their names.
        listener = new ActionHandler() {
            @Override
            public void setValue(OptionItem valueItem, String newValue, ScreenActivity callingActivity) {
                ComboEditActivity.this.onValueSet(valueItem, newValue, callingActivity);
            }
            @Override
            public ArrayList getChoices(OptionItem valueItem) {return ComboEditActivity.this.getChoices(valueItem);}
            @Override
            public String getValue(OptionItem valueItem) {return ComboEditActivity.this.getCurrentValue(valueItem);}
            @Override
            public String validateValue(OptionItem valueItem, String value) {return ComboEditActivity.this.validateValue(valueItem, value);}
            @Override
            public void onButton(OptionItem dialogItem, ScreenActivity callingActivity) {
                ComboEditActivity.this.onItemClicked(dialogItem, callingActivity);
            }
            @Override
            public String getAllDecksValue(OptionItem dialogItem) {return ComboEditActivity.this.getSummary(dialogItem);}
            @Override
            public void onValueChanged(OptionItem dialogItem, String newValue, Deck layout, Deck correct, boolean correctAnswerFlag) {
                ComboEditActivity.this.onValueChanged(dialogItem, newValue, layout, correct, correctAnswerFlag);
            }
            @Override
            public String getDeckValue(OptionItem dialogItem, Deck layout, Deck correct) {return ComboEditActivity.this.getDisplayText(dialogItem, layout, correct);}
        };
        initListeners();

        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);

        // The title text is the deck's display name, read once here, and every title bar action
        // index is forwarded to onTitleAction.
        titleView = new FooterView(this, layout.getDisplayName(), false, 11, 10, new TabListener() {
            @Override
            public void onAction(final int item) {
                ComboEditActivity.this.onTitleAction(item);
            }
        });
        containerView.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The activity title is taken from the title bar so both show the same text.
        setTitle(titleView.getTitle());

        tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(final TableRow row, boolean multiSelect) {
                ComboEditActivity.this.onRowSelected(row);
            }
        });
        containerView.addView(tableView, session.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

        // Called last, after the title bar and table are both added to containerView.
        initLayout(containerView);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }
    //
    // =====================================================================              OVERRIDE INTERFACE
}
