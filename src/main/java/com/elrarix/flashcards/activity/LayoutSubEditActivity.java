/*
 * Edits the list of sub-decks, the merged list, of a parent Deck passed in through the session's
 * extra args. Each merged-list entry becomes one table row, tagged with its Deck, and row i always
 * stands for list index i. Title action 2 starts a new entry, capped at 20. A row tap opens
 * ScreenActivity to rename that entry, a drag while reordering moves it, and footer action 1
 * deletes every row marked for delete. The shared field editedLayout ties the rename round trip
 * together: it is set before ScreenActivity opens, renamed through editListener's setValue, and
 * settled and cleared in onRestart when this screen comes back.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.deck.Deck;
import app.deck.TemplateSet;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.EditBar;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.ActionHandler;
import callbacks.FooterActionListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

//////////////////////////////////////////////////
//
// LayoutSubEditActivity - Card layout editor
//
//////////////////////////////////////////////////
public class LayoutSubEditActivity extends BaseActivity {
    private final AppHelper           session = AppHelper.getInstance();
    private final AppSettings         appState = AppSettings.getInstance();
    private ActionHandler             editListener;
    /**
     * Read from the first extra arg in onCreate; its merged list supplies the rows and is looked
     * up by row index, so table and list must be rebuilt together after any change.
     */
    private Deck                      parentLayout;
    /**
     * Non-null only from opening ScreenActivity until the next onRestart; it holds either an
     * existing merged-list Deck or a fresh Deck that is not yet in the list.
     */
    private Deck                      editedLayout;

    private FooterView                titleView;
    private TableListView             tableView;
    private EditBar                   footerView;

    // Defines the data for the table view list
    private TableDef buildTableDef() {
        TableDef tableDef = new TableDef();
        tableDef.addSection(null, null);                              // [0] Section
        // One row per merged-list entry, in list order, so a row's index is its Deck's list index,
        // as onRowSelected assumes.
        for (int i = 0; i < parentLayout.getMergedList().size(); i++) {
            Deck layout = (Deck) parentLayout.getMergedList().get(i);
            // The final argument attaches the Deck to the row as its tag, and onFooterAction
            // deletes through that tag.
            tableDef.addRow(0, 0, layout.getDisplayName(), null, null, null, 0, true, false, false, true, false, false, layout);
        }
        return tableDef;
    }


    // UI Event that happens when the delete button on the footerview is selected
    private void onFooterAction(int item) {
        // If they pressed Delete button...
        if (item == 1) {
            // The table has only section 0, built by buildTableDef.
            TableSection section = (TableSection) tableView.getTableDef().getSections().get(0);
            for (TableRow row : (ArrayList<TableRow>) section.getRows()) {
                // Deletes by the row's Deck tag, not by index, so removing one entry never changes
                // which Deck a later marked row refers to during this loop.
                if (row.isMarkedForDelete()) parentLayout.deleteSubDeck((Deck) row.getTag());
            }
            // Rebuilding from the updated list brings row indices back in line with merged-list
            // indices.
            tableView.setTableDef(buildTableDef());
            // fillSublayoutOptions is called after every add, move, delete and rename in this
            // class, keeping the app's sub-layout options in step with parentLayout.
            appState.fillSublayoutOptions(parentLayout);
        }
    }


    // UI Event that happens when user selects a row in the table
    private void onRowSelected(TableRow row) {
        int index = row.getRowIndex();
        // Looked up before the reorder check; while reordering, index is the drop position rather
        // than the Deck to edit.
        Deck layout = (Deck) parentLayout.getMergedList().get(index);

        // If user is reordering items then just move selected row where ever it was dropped...
        if (tableView.getInReorder()) {
            int first = tableView.getInitalSelectedReorderTableRow().getRowIndex();
            // Moves the entry from the row where the drag began to the drop row; for example,
            // dragging row 0 onto row 3 calls moveSubDeck(0, 3).
            parentLayout.moveSubDeck(first, index);
            appState.fillSublayoutOptions(parentLayout);
            return;
        }

        // If the title bar is in edit mode then do nothing...
        if (titleView.getInEdit()) return;

        // Open a screen to edit selected layout
        editedLayout = layout;
        OptionItem optionItem = new OptionItem("Layout Name", null, null, "Edit", 1, null, null, null, false, 0, null);
        // editListener travels with the option item, so ScreenActivity reads the name through
        // getValue, which is getCurrentValue, and writes it through setValue, which is onValueSet.
        session.setExtraArgs(optionItem, 0, null, null, editListener);
        session.openActivity(this, ScreenActivity.class);
    }


    // =====================================================================              INTERNAL INTERFACE
    //
    private void initListeners() {
    }


    // Event triggered when an item on the titlebar is selected
    private void onTitleAction(int item) {
        if (item == 2) {
            // At 20 entries an alert shows and no editor opens; at 19 one more can still be added.
            if (parentLayout.getMergedList().size() >= 20) {
                session.showAlert("", "A maximum of 20 layouts are allowed.", 1, null);
                return;
            }
            // onRestart tells this fresh object apart from an existing entry by getDeckId() ==
            // -1.
            editedLayout = new Deck();
            OptionItem optionItem = new OptionItem("Layout Name", null, null, "Edit", 1, null, null, null, false, 0, null);
            session.setExtraArgs(optionItem, 0, null, null, editListener);
            session.openActivity(this, ScreenActivity.class);
        }
    }
    //
    // =====================================================================              INTERNAL INTERFACE
    // =====================================================================              ACTIONHANDLER INTERFACE
    //
    public String getSummary(OptionItem dialogItem) {return null;}
    public String getDisplayText(OptionItem dialogItem, Deck layout, Deck correct) {return null;}
    public ArrayList getChoices(OptionItem valueItem) {return null;}
    /**
     * Needs editedLayout to be non-null, which holds while the ScreenActivity opened by this class
     * is showing.
     */
    public String getCurrentValue(OptionItem valueItem) {return editedLayout.getDisplayName();}
    public void onItemClicked(OptionItem dialogItem, ScreenActivity callingActivity) {}
    public void onValueChanged(OptionItem dialogItem, String newValue, Deck layout, Deck correct, boolean correctAnswerFlag) {}

    public void onValueSet(OptionItem valueItem, String newValue, ScreenActivity callingActivity) {
        // A null value leaves both the name and the sub-layout options untouched.
        if (newValue == null) return;
        // For a fresh Deck this renames only the temporary object, which is not yet in
        // parentLayout.
        editedLayout.setName(newValue);
        appState.fillSublayoutOptions(parentLayout);
    }
    public String validateValue(OptionItem valueItem, String value) {return null;}
    //
    // =====================================================================              ACTIONHANDLER INTERFACE
    // =====================================================================              OVERRIDE INTERFACE
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restartedAfterLowMemory) return;

        // The first extra arg must be the parent Deck; the list is cleared straight after it is
        // read.
        parentLayout = (Deck) session.getExtraArgs().get(0);
        session.getExtraArgs().clear();
        // Same adapter mapping as in the other screens: setValue to onValueSet, getValue to
        // getCurrentValue, onButton to onItemClicked, getAllDecksValue to getSummary and
        // getDeckValue to getDisplayText.
        editListener = new ActionHandler() {
            @Override
            public void setValue(OptionItem valueItem, String newValue, ScreenActivity callingActivity) {
                LayoutSubEditActivity.this.onValueSet(valueItem, newValue, callingActivity);
            }
            @Override
            public ArrayList getChoices(OptionItem valueItem) {return LayoutSubEditActivity.this.getChoices(valueItem);}
            @Override
            public String getValue(OptionItem valueItem) {return LayoutSubEditActivity.this.getCurrentValue(valueItem);}
            @Override
            public String validateValue(OptionItem valueItem, String value) {return LayoutSubEditActivity.this.validateValue(valueItem, value);}
            @Override
            public void onButton(OptionItem dialogItem, ScreenActivity callingActivity) {
                LayoutSubEditActivity.this.onItemClicked(dialogItem, callingActivity);
            }
            @Override
            public String getAllDecksValue(OptionItem dialogItem) {return LayoutSubEditActivity.this.getSummary(dialogItem);}
            @Override
            public void onValueChanged(OptionItem dialogItem, String newValue, Deck layout, Deck correct, boolean correctAnswerFlag) {
                LayoutSubEditActivity.this.onValueChanged(dialogItem, newValue, layout, correct, correctAnswerFlag);
            }
            @Override
            public String getDeckValue(OptionItem dialogItem, Deck layout, Deck correct) {return LayoutSubEditActivity.this.getDisplayText(dialogItem, layout, correct);}
        };
        initListeners();

        LinearLayout containerView = new LinearLayout(this);
        containerView.setOrientation(LinearLayout.VERTICAL);

        // Title bar actions go to onTitleAction, where item 2 adds a layout.
        titleView = new FooterView(this, "Edit Layouts", true, 11, 13, new TabListener() {
            @Override
            public void onAction(final int item) {
                LayoutSubEditActivity.this.onTitleAction(item);
            }
        });
        containerView.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setTitle(titleView.getTitle());

        tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(final TableRow row, boolean multiSelect) {
                LayoutSubEditActivity.this.onRowSelected(row);
            }
        });
        containerView.addView(tableView, session.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));


        // Footer actions go to onFooterAction, where item 1 deletes the marked rows.
        footerView = new EditBar(this, 3, titleView, tableView, new FooterActionListener() {
            @Override
            public void onAction(final int item) {
                LayoutSubEditActivity.this.onFooterAction(item);
            }
        });
        // Fixed footer height of 68 scaled through scaleDp.
        containerView.addView(footerView, LayoutParams.MATCH_PARENT, session.scaleDp(68));
        // The title bar, table and footer are linked to each other here, after all three exist.
        titleView.setFooterEditView(footerView);
        tableView.bindControllers(titleView, footerView);

        initLayout(containerView);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // If user added or changed a layout then update the UI
        if (editedLayout != null) {
            // A fresh Deck's name is turned into a new sub-deck with the basic preset template,
            // and the temporary Deck itself is not added; an empty display name adds nothing.
            if (editedLayout.getDeckId() == -1) {
                if (!session.nonNullString(editedLayout.getDisplayName()).equals("")) {
                    parentLayout.createSubDeck(editedLayout.getDisplayName(), true, TemplateSet.presetBasic(), null, 0);
                    tableView.setTableDef(buildTableDef());
                    // Moves the list to its last row after the rebuild.
                    tableView.setSelection(tableView.getCount() - 1);
                    appState.fillSublayoutOptions(parentLayout);
                }
            }
            else if (editedLayout.isDirty()) {
                // An existing entry was renamed, so the rows are rebuilt to show the new name and
                // all settings are saved.
                tableView.setTableDef(buildTableDef());
                appState.saveAll();
            }
            // Cleared so a later restart for any other reason does not act on the same Deck again.
            editedLayout = null;
        }
    }
    //
    // =====================================================================              OVERRIDE INTERFACE

}
