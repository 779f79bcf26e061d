/*
 * Lets the user reset, toggle and reorder the two button lists used in standard and browse study
 * modes, both held as CardFlag lists in the deck database. buildButtonTable turns the lists into a
 * table with a reset section followed by one section per list, and each list row carries its
 * CardFlag as its tag. onTableRowAction writes clicks back to those lists. The header, table and
 * edit bar are created in onCreate and linked together, so the header's edit state decides whether
 * a row click toggles, resets or moves a button.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import app.model.CardFlag;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.BaseActivity;
import app.tableview.EditBar;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.FooterActionListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import java.util.ArrayList;

import table.TableDef;
import table.TableRow;

public class StudyButtonActivity extends BaseActivity {

	private final AppHelper config = AppHelper.getInstance();
	private final AppSettings appData = AppSettings.getInstance();
	
	private FooterView header;
	private TableListView tableView;
	private EditBar footerView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After a restart caused by low memory, no views are built here and the method stops right
		// after the base class setup.
		if (this.restartedAfterLowMemory) return;
		
        LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);

		header = new FooterView(this, "Study Buttons", true, 11, 33, new TabListener() {
			@Override
			public void onAction(int controlType) { onHeaderAction(controlType); }
		});
		mainView.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setTitle(header.getTitle());

		tableView = new TableListView(this, buildButtonTable(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean isBuiltInClick) { onTableRowAction(row); }
		});
		mainView.addView(tableView, config.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
		
		// The edit bar gets both the header and the table, and the next lines link them back to
		// it, so edit and reorder state is shared by all three controls.
		footerView = new EditBar(this, 2, header, tableView, new FooterActionListener() {
			@Override
			public void onAction(int controlType) { StudyButtonActivity.this.onFooterAction(controlType); }
		});
		mainView.addView(footerView, LayoutParams.MATCH_PARENT, config.scaleDp(68));
		header.setFooterEditView(footerView);
		tableView.bindControllers(header, footerView);
		this.initLayout(mainView);					
	}

	private void onFooterAction(int controlType) {
		// No footer actions are handled on this screen.
	}
		
	private void onHeaderAction(int controlType) {
		// Header control 3 starts reorder mode; after that, row clicks move buttons instead of
		// toggling them.
		if (controlType == 3) {
			footerView.beginReorder();
		}
	}


	/**
	 * Outside edit mode, a click in section 0 replaces the whole study list and resets the browse
	 * list, then rebuilds the table so the rows show the new flags. A click in section 1 or 2
	 * flips the flag stored on the row's tag in place, without a rebuild. In edit mode, only
	 * clicks made while reordering do anything.
	 */
	private void onTableRowAction(TableRow row) {
		int section = row.getSectionIndex();
		int index = row.getRowIndex();
		if (!header.getInEdit()) {
			if (section == 0) {
				if (index == 0) {
					appData.getDeckDatabase().setStudyButtons(CardFlag.createMenuSet());
				} else {
					appData.getDeckDatabase().setStudyButtons(CardFlag.createBrowseSet());
				}
				appData.getDeckDatabase().setBrowseButtons(CardFlag.createDefaultSet());
				tableView.setTableDef(buildButtonTable());
				return;
			}
			CardFlag cardFlag = (CardFlag)row.getTag();
			cardFlag.setEnabled(!cardFlag.isEnabled());
		} else {
			if (tableView.getInReorder()) {
				// The start row is the row first selected for the reorder and the target is the
				// row just clicked; both indexes are assumed to fall in the same section's list.
				// For example, moving from 0 to 2 in [A,B,C,D] gives [B,C,D] after the remove and
				// [B,C,A,D] after the insert.
				int from = tableView.getInitalSelectedReorderTableRow().getRowIndex();
				int to = index;
				ArrayList<CardFlag> array;
				if (section == 1) {
					array = appData.getDeckDatabase().getStudyButtons();
				} else {
					array = appData.getDeckDatabase().getBrowseButtons();
				}
				CardFlag cardFlag = array.get(from);
				array.remove(from);
				array.add(to, cardFlag);
			}
		}
	}

	/**
	 * Section order matters: onTableRowAction treats section 0 as the reset rows, section 1 as
	 * study buttons and every other section as browse buttons, and list rows follow list order so
	 * row index equals list index.
	 */
	private TableDef buildButtonTable() {
		TableDef tableDef = new TableDef();
		tableDef.addSection(config.translate("Reset to Defaults"), null);
		tableDef.addRow(0, 3, "Default Buttons", null, "", null, 0, false, false, false, true, false, false, null).setChecked(true);
		tableDef.addRow(0, 3, "Show Correct & Wrong Buttons", null, "", null, 0, false, false, false, true, false, false, null).setChecked(true);
		tableDef.addSection(config.translate("Standard Mode"), null);
		ArrayList<CardFlag> flags = appData.getDeckDatabase().getStudyButtons();
		for (CardFlag cardFlag : flags) {
			tableDef.addRow(1, 13, cardFlag.getLabel(), null, "", null, 0, false, false, cardFlag.isEnabled(), true, false, false, cardFlag);
		}
		tableDef.addSection(config.translate("Browse Mode"), null);
		flags = appData.getDeckDatabase().getBrowseButtons();
		for (CardFlag cardFlag : flags) {
			tableDef.addRow(2, 13, cardFlag.getLabel(), null, "", null, 0, false, false, cardFlag.isEnabled(), true, false, false, cardFlag);
		}
		return tableDef;
	}


}
