/*
 * Sets up a template settings screen: a title bar over a table with one "Label" row. The caller
 * supplies the starting selectedOption as an Integer extra arg, and onCreate also reads the deck
 * database from the app settings. On every create, registerTemplate adds a "Template" option group
 * to the app's shared translation map unless one is already there. The ActionHandler callbacks
 * recognise two keys, "Card Order" and "Deck Name". Only "Card Order" has a choice list, each key
 * has a fixed current value, and setting or clicking either one sets selectedOption to 1 or 2.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.deck.Deck;
import app.deck.GlobalOptions;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.ActionHandler;
import callbacks.RowClickListener;
import callbacks.TabListener;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;

//////////////////////////////////////////////////
//
// TemplateActivity - Used for editing template settings
//
//////////////////////////////////////////////////
public class TemplateActivity extends BaseActivity {
    private final AppHelper           session = AppHelper.getInstance();
    private final AppSettings         appState = AppSettings.getInstance();
    private ActionHandler             listener;
    private GlobalOptions             deck;
    /**
     * Starts as the caller's Integer; after that onValueSet and onItemClicked set it to 2 for
     * "Deck Name" or 1 for "Card Order", and other keys leave it unchanged.
     */
    private int                       selectedOption;                     // In - Option passed by the caller

    private FooterView                titleView;
    private TableListView             tableView;

    // Defines the data for the table view list
    private TableDef buildTableDef() {
        TableDef tableDef = new TableDef();
        tableDef.addSection(null, null);                              // [0] Section
        // The section index is the count minus one, here 0, so the row always goes into the
        // section just added.
        tableDef.addRow(tableDef.getSections().size() - 1, 0, "Label", null, "", null, true, true, null);

        return tableDef;
    }


    // UI Event that happens when user selects a row in the table
    private void onRowSelected(TableRow row) {
        row.clearSelection();
        int index = row.getRowIndex();
        row.clearSelection();
    }


    // Adds a "Template" option group to the translation map if it is not there yet
    private void registerTemplate() {
        // The map is shared through AppSettings, so a group added here is still there the next
        // time this screen opens; the containsKey check then returns early and keeps "Template"
        // from being added twice.
        HashMap<String, OptionGroup> translationMap = appState.getTranslationMap();
        if (translationMap.containsKey("Template")) return;
        OptionGroup group = new OptionGroup("Template", null, "Back", null, null);
        translationMap.put(group.f(), group);
        group.d(null, null);
        group.a(0, "Review Count", null, "Value 1", null);
    }




    // =====================================================================              INTERNAL INTERFACE
    // Event triggered when an item on the titlebar is selected
    private void onTitleAction(int item) {
    }
    //
    // =====================================================================              INTERNAL INTERFACE
    // =====================================================================              ACTIONHANDLER INTERFACE
    //
    public void onValueSet(OptionItem valueItem, String newValue, ScreenActivity callingActivity) {
        // getKey must not return null, because equals is called on the key; the new value itself
        // is not used.
        String key = valueItem.getKey();
        if      (key.equals("Deck Name"))   selectedOption = 2;
        else if (key.equals("Card Order"))  selectedOption = 1;
    }
    public String validateValue(OptionItem valueItem, String value) {return null;}
    public String getSummary(OptionItem dialogItem) {return null;}
    public String getDisplayText(OptionItem dialogItem, Deck layout, Deck correct) {return null;}

    public void onItemClicked(OptionItem dialogItem, ScreenActivity callingActivity) {
        String key = dialogItem.getKey();
        // Same key mapping as onValueSet, reached through the listener's onButton.
        if (key.equals("Deck Name")) selectedOption = 2;
        else if (key.equals("Card Order")) selectedOption = 1;
    }

    public void onValueChanged(OptionItem dialogItem, String newValue, Deck layout, Deck correct, boolean correctAnswerFlag) {}

    public ArrayList getChoices(OptionItem valueItem) {
        String key = valueItem.getKey();
        // Only "Card Order" offers choices, four fixed order names; any other key gets null.
        if(key.equals("Card Order")) {
            return session.toArrayList("Ordered", "Random", "Short Term Goal / Leitner", "Spaced Repetition"); }
        else return null;
    }


    public String getCurrentValue(OptionItem valueItem) {
        String key = valueItem.getKey();
        // Fixed values that do not depend on any stored setting; any key other than the two gets
        // null.
        if (key.equals("Card Order")) return "a";
        else if (key.equals("Deck Name")) return "b";
        else return null;
    }
    //
    // =====================================================================              ACTIONHANDLER INTERFACE
    // =====================================================================              OVERRIDE INTERFACE
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restartedAfterLowMemory) return;

        deck = appState.getDeckDatabase();
        // The first extra arg must be an Integer, because the cast and unboxing throw on any other
        // type or on null; it is read before the list is cleared.
        selectedOption = (Integer) session.getExtraArgs().get(0);
        session.getExtraArgs().clear();
        // Maps ActionHandler names onto this class: setValue to onValueSet, getValue to
        // getCurrentValue, onButton to onItemClicked, getAllDecksValue to getSummary and
        // getDeckValue to getDisplayText.
        listener = new ActionHandler() {
            @Override
            public void setValue(OptionItem valueItem, String newValue, ScreenActivity callingActivity) {
                TemplateActivity.this.onValueSet(valueItem, newValue, callingActivity);
            }
            @Override
            public ArrayList getChoices(OptionItem valueItem) {return TemplateActivity.this.getChoices(valueItem);}
            @Override
            public String getValue(OptionItem valueItem) {return TemplateActivity.this.getCurrentValue(valueItem);}
            @Override
            public String validateValue(OptionItem valueItem, String value) {return TemplateActivity.this.validateValue(valueItem, value);}
            @Override
            public void onButton(OptionItem dialogItem, ScreenActivity callingActivity) {
                TemplateActivity.this.onItemClicked(dialogItem, callingActivity);
            }
            @Override
            public String getAllDecksValue(OptionItem dialogItem) {return TemplateActivity.this.getSummary(dialogItem);}
            @Override
            public void onValueChanged(OptionItem dialogItem, String newValue, Deck layout, Deck correct, boolean correctAnswerFlag) {
                TemplateActivity.this.onValueChanged(dialogItem, newValue, layout, correct, correctAnswerFlag);
            }
            @Override
            public String getDeckValue(OptionItem dialogItem, Deck layout, Deck correct) {return TemplateActivity.this.getDisplayText(dialogItem, layout, correct);}
        };
        // Runs on every create, but the group is added only on the first one.
        registerTemplate();

        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);

        // Title bar actions are forwarded to onTitleAction.
        titleView = new FooterView(this, "Title", true, 11, 2, new TabListener() {
            @Override
            public void onAction(final int item) {
                TemplateActivity.this.onTitleAction(item);
            }
        });
        containerView.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setTitle(titleView.getTitle());

        tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(final TableRow row, boolean multiSelect) {
                TemplateActivity.this.onRowSelected(row);
            }
        });
        containerView.addView(tableView, session.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

        setContentView(containerView);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }
    //
    // =====================================================================              OVERRIDE INTERFACE

}
