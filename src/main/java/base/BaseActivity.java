package base;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.settings.AppHelper;
import app.tableview.FooterView;
import app.tableview.TableListView;
import app.util.App;

import callbacks.RowClickListener;
import callbacks.TabListener;

import table.FormContext;
import table.TableDef;
import table.TableRow;
import table.TableSection;

/**
 * Base of the form screens (shared library, library account, card feedback). One activity class
 * serves several screens, picked by screenName, and each instance shows one of them: the title bar
 * (deckView) on top of a table (deckList). The subclass answers the table events in onScreenEvent:
 * LA_LoadView once before the table is built (it may set the title and the bar buttons),
 * LA_CreateTableDef whenever the table is built (it fills formContext.tableDef), LA_RowPressed for a
 * tapped row or an input row that took its text (formContext.row) and LA_NavBarItemPressed for a bar
 * button (formContext.navItem: "Add", "Edit", "Done", "Help").
 * A screen whose name ends in " SaveCancel" is a text editor: it gets Cancel and Save buttons, and
 * Save raises LA_RowPressed for the editor row that addTextEditSection added.
 */
public abstract class BaseActivity extends app.tableview.BaseActivity {
    protected final App app = App.getInstance();
    protected final AppHelper helper = AppHelper.getInstance();

    protected String screenName;
    /**
     * Set right after this screen opens another one: false shows the other screen without a
     * transition animation.
     */
    protected boolean animateTransition = true;
    /**
     * Set right after this screen opens another one: true rebuilds this screen's table when it is
     * shown again.
     */
    protected boolean reloadOnReturn;
    /**
     * True while the table is built when the screen opens, when a screen starts its server load and
     * adds no rows; false once refresh() rebuilds it from what was loaded.
     */
    protected boolean online = true;

    private TableRow editRow;
    private boolean editCommitted;

    protected abstract void onScreenEvent(TableListView.TableEvent event, FormContext formContext);

    /**
     * Builds the screen. The button types are FooterView's; an editor screen (" SaveCancel") always
     * gets Cancel (5) and Save (7).
     */
    protected void setupScreen(int leftButton, int rightButton, boolean boldTitle) {
        if (screenName.endsWith(" SaveCancel")) {
            leftButton = 5;
            rightButton = 7;
        }
        deckView = new FooterView(this, "", boldTitle, leftButton, rightButton, new TabListener() {
            @Override
            public void onAction(int action) {
                onBarAction(action);
            }
        });

        FormContext formContext = new FormContext();
        onScreenEvent(TableListView.TableEvent.LA_LoadView, formContext);
        // Without a title from the screen, the screen name is the title, less " SaveCancel" and any
        // " [...]" variant tag: "Description [Deck] SaveCancel" shows "Description".
        String title = formContext.title;
        if (title == null) {
            title = screenName.replace(" SaveCancel", "").replaceAll(" \\[[^\\]]*\\]", "");
        }
        deckView.setTitle(title, true);
        // LoadView may have changed the button types; they show once the bar is rebuilt.
        deckView.refresh();
        setTitle(deckView.getTitle());

        deckList = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean longPress) {
                onRowPressed(row);
            }
        });
        deckList.bindControllers(deckView, null);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(deckView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(deckList, helper.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));
        initLayout(layout);
    }

    private TableDef buildTableDef() {
        FormContext formContext = new FormContext();
        formContext.tableDef = new TableDef();
        editRow = null;
        editCommitted = false;
        onScreenEvent(TableListView.TableEvent.LA_CreateTableDef, formContext);
        return formContext.tableDef;
    }

    private void onRowPressed(TableRow row) {
        // The editor row reports its text when it loses focus or on "done"; that is a Save.
        if (row == editRow) {
            commitEdit();
            return;
        }
        FormContext formContext = new FormContext();
        formContext.row = row;
        onScreenEvent(TableListView.TableEvent.LA_RowPressed, formContext);
    }

    /**
     * Hands the editor's text to the screen once: trimmed, tabs made spaces, and null when empty,
     * as TableListView stores an input row's text.
     */
    private void commitEdit() {
        if (editCommitted) return;
        editCommitted = true;
        String text = editRow.getText();
        if (text != null) {
            text = text.trim();
            if (text.contains("\t")) text = text.replace("\t", " ").trim();
            editRow.setValue(text.length() == 0 ? null : text);
        }
        FormContext formContext = new FormContext();
        formContext.row = editRow;
        onScreenEvent(TableListView.TableEvent.LA_RowPressed, formContext);
    }

    /**
     * FooterView's action codes. Back (11), Cancel (5) and Close (8) finish the screen in
     * FooterView itself.
     */
    private void onBarAction(int action) {
        String navItem;
        switch (action) {
            case 7:
                if (editRow != null) {
                    hideKeyboard(this);
                    commitEdit();
                    return;
                }
                navItem = "Save";
                break;
            case 5:
                // A cancelled editor must not save when its row loses focus while closing.
                editCommitted = true;
                return;
            case 2:
                navItem = "Add";
                break;
            case 3:
                navItem = "Edit";
                break;
            case 4:
                navItem = "Done";
                break;
            case 10:
                navItem = "Help";
                break;
            default:
                return;
        }
        FormContext formContext = new FormContext();
        formContext.navItem = navItem;
        onScreenEvent(TableListView.TableEvent.LA_NavBarItemPressed, formContext);
    }

    /**
     * Adds a section holding one text editor for an editor screen. Flag 1 makes it a multi-line
     * notes editor; the other flags are the input row's (2 number, 8 email, 0x40/0x80 no number or
     * decimal keyboard, ...). With translateFooter the footer is translated first.
     */
    protected void addTextEditSection(TableDef tableDef, String header, String text, int flags, String hint, String footer, boolean translateFooter) {
        TableSection section = tableDef.addSection(header, (footer != null && translateFooter) ? helper.translate(footer) : footer);
        if ((flags & 1) != 0) {
            editRow = section.addInputRow(40, hint, text, hint, flags & ~1);
        } else {
            editRow = section.addInputRow(37, hint, text, hint, flags);
        }
        editCommitted = false;
    }

    protected void showTextEditor(TableDef tableDef, String header, String text, int flags) {
        addTextEditSection(tableDef, header, text, flags, null, null, false);
    }

    /* Opens another screen of this activity class */
    protected void pushScreen(String name) {
        helper.openActivityWithArgs(this, getClass(), name);
    }

    /* Leaves this screen; the screen below rebuilds if it asked to (reloadOnReturn) */
    protected void reload() {
        finish();
    }

    /* Rebuilds this screen's table */
    protected void refresh() {
        online = false;
        deckList.setTableDef(buildTableDef());
    }

    protected void showMessage(String message) {
        helper.showAlert(null, message, 1, null);
    }

    protected void hideKeyboard(Activity activity) {
        helper.hideKeyboard(activity);
    }

    /* A password as shown in a form row: one '*' per character; null stays null */
    protected String maskPassword(String password) {
        if (password == null) return null;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < password.length(); i++) masked.append('*');
        return masked.toString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A screen opened with animateTransition false appears without the transition.
        if (!animateTransition) {
            overridePendingTransition(0, 0);
            animateTransition = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (reloadOnReturn) {
            reloadOnReturn = false;
            refresh();
        }
    }
}
