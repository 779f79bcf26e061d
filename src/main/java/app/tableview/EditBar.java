/*
 * Shows an edit toolbar whose content switches between three states: mode-dependent action
 * buttons, a "Delete (n)" confirm button, or a reorder hint. Delete and reorder either switch the
 * attached TableListView into that state or, with no list, report numeric codes to the
 * FooterActionListener. The codes are 0 to start delete, 1 to confirm delete, 2 to start reorder
 * and 3 for backup/restore. The inDelete and inReorder flags are exposed through getters, and show
 * and hide both clear them. The bar starts hidden, and show builds its buttons.
 */
package app.tableview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.deck.AppTheme;

import app.settings.AppHelper;

import app.settings.AppSettings;

import callbacks.FooterActionListener;

public class EditBar extends LinearLayout {
    private static final AppHelper helper = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

    private Activity activity;
    private int mode;
    private FooterView callbacks;
    private TableListView listView;
    private FooterActionListener actionListener;
    private boolean inDelete;
    private boolean inReorder;

    public EditBar(Activity activity, int mode, FooterView callbacks, TableListView listView, FooterActionListener actionListener) {
        super(activity);

        this.activity = activity;
        this.mode = mode;
        this.callbacks = callbacks;
        this.listView = listView;
        this.actionListener = actionListener;

        setOrientation(HORIZONTAL);
        setBackgroundColor(settings.getDeckDatabase().getSkin().getToolbarTintColor());
        setVisibility(GONE);
    }

    private void startBackupRestore() {
        actionListener.onAction(3);
    }

    /**
     * The listener deletes first so the reload shows the remaining rows. The FooterView is then
     * told to leave edit mode.
     */
    private void onDeleteClicked() {
        actionListener.onAction(1);

        if (listView != null) {
            listView.reloadRows();
        }

        callbacks.cancelEdit();
    }

    /**
     * The bar stays empty until setDeleteCount supplies a non-zero count.
     */
    private void startDelete() {
        clearButtons();

        inDelete = true;

        if (listView != null) {
            listView.getTableDef().reset();
            listView.setInDelete(true);
            listView.notifyRowsChanged();
        }
        else {
            actionListener.onAction(0);
        }
    }

    private void startReorder() {
        showReorderHint();

        inReorder = true;

        if (listView != null) {
            listView.setInReorder(true);
            listView.notifyRowsChanged();
        }
        else {
            actionListener.onAction(2);
        }
    }

    private void clearButtons() {
        removeAllViews();
    }

    /**
     * A count of 0 leaves the bar empty. Otherwise one 140 dp button sits between two weight-1
     * spacers, centering it. For example, n = 3 shows the translated "Delete" followed by " (3)".
     */
    private void showDeleteCount(int n) {
        removeAllViews();

        if (n == 0) {
            return;
        }

        addView(new View(activity), helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));

        View deleteButton = helper.createButton(activity, helper.translate("Delete") + " (" + n + ")", false, 21, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 3);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onDeleteClicked();
            }
        });

        addView(deleteButton, helper.linearParamsWithMargins(140, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5, 7, 6));

        addView(new View(activity), helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));
    }

    /**
     * Delete appears unless mode is 2, Backup / Restore only in mode 4, and Reorder in modes 2, 3
     * and 4. Weight-1 spacers push the groups apart. For example, mode 4 gives Delete, spacer,
     * Backup / Restore, spacer, Reorder, while mode 1 gives only Delete and a spacer.
     */
    private void buildButtons() {
        removeAllViews();

        AppTheme skin = settings.getDeckDatabase().getSkin();

        if (mode != 2) {
            View b = helper.createButton(activity, "Delete", true, 22, skin.getBarButtonColor(), 15, 15, 0, 0, 1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startDelete();
                }
            });
            addView(b, helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 0));
        }

        addView(new View(activity), helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));

        if (mode == 4) {
            View backupButton = helper.createButton(activity, "Backup / Restore", true, 22, skin.getBarButtonColor(), 15, 15, 0, 0, 1);
            backupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startBackupRestore();
                }
            });
            addView(backupButton, helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 0));

            addView(new View(activity), helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));
        }

        if ((mode == 3) || (mode == 4) || (mode == 2)) {
            View reorderButton = helper.createButton(activity, "Reorder", true, 22, skin.getBarButtonColor(), 15, 15, 0, 0, 1);
            reorderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startReorder();
                }
            });
            addView(reorderButton, helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 5));
        }
    }

    /**
     * The hint replaces all buttons, so the bar shows no way out until show or hide runs.
     */
    private void showReorderHint() {
        removeAllViews();

        TextView tv1 = helper.createLabel(activity, "1) Tap row to move\n2) Tap destination", true, 24, settings.getDeckDatabase().getSkin().getBarButtonColor(), 0, Gravity.CENTER_VERTICAL, false);
        addView(tv1, helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 20, 0));
    }

    public boolean getInDelete() {
        return inDelete;
    }

    public boolean getInReorder() {
        return inReorder;
    }

    public TableListView getListView() {
        return listView;
    }

    public void hide() {
        inDelete = false;
        inReorder = false;
        setVisibility(GONE);
    }

    public void beginReorder() {
        startReorder();
    }

    public void show() {
        inDelete = false;
        inReorder = false;
        buildButtons();
        setVisibility(VISIBLE);
    }

    /**
     * Buttons are cleared rather than rebuilt; they reappear with the new colors on the next show.
     */
    protected void updateTheme() {
        setBackgroundColor(settings.getDeckDatabase().getSkin().getToolbarTintColor());
        clearButtons();
    }

    public void setDeleteCount(int n) {
        showDeleteCount(n);
    }
}
