package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import app.deck.Card;
import app.deck.Category;
import app.deck.Deck;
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

import java.util.ArrayList;
import java.util.Locale;

import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

/**
 * The categories of one level (1-4) of a deck. Extra args are (mode, deck, card, level): mode 1
 * checks the card's categories, and they are saved with the card; mode 2 adds, renames, reorders
 * and deletes the deck's categories.
 */
public class CategoryActivity extends BaseActivity {
	private final AppHelper helper = AppHelper.getInstance();
	private final AppSettings appState = AppSettings.getInstance();
	private ActionHandler editListener;
	private int mode;
	private int level;
	private Deck deck;
	private Card card;
	// The category being renamed, or null while a new one is named.
	private Category editedCategory;

	private FooterView titleView;
	private TableListView tableView;
	private EditBar footerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (restartedAfterLowMemory) return;

		mode = (Integer) helper.getExtraArgs().get(0);
		deck = (Deck) helper.getExtraArgs().get(1);
		card = (Card) helper.getExtraArgs().get(2);
		// Levels come 1-based; the deck and the card keep them 0-based.
		level = (Integer) helper.getExtraArgs().get(3) - 1;
		helper.getExtraArgs().clear();
		if (mode == 1) {
			deck = card.getDeck();
		}
		editListener = new ActionHandler() {
			public void setValue(OptionItem item, String value, ScreenActivity screen) { CategoryActivity.this.onNameSet(value); }
			public ArrayList getChoices(OptionItem item) { return null; }
			public String getValue(OptionItem item) { return editedCategory == null ? null : editedCategory.getName(); }
			public String validateValue(OptionItem item, String value) { return null; }
			public void onButton(OptionItem item, ScreenActivity screen) {}
			public String getAllDecksValue(OptionItem item) { return null; }
			public void onValueChanged(OptionItem item, String value, Deck deck, Deck baseDeck, boolean allDecks) {}
			public String getDeckValue(OptionItem item, Deck deck, Deck baseDeck) { return null; }
		};

		LinearLayout containerView = new LinearLayout(this);
		containerView.setOrientation(LinearLayout.VERTICAL);

		titleView = new FooterView(this, String.format(Locale.US, "%s %d", helper.translate("Category"), level + 1), true, 11, mode == 2 ? 13 : 0, new TabListener() {
			@Override
			public void onAction(int item) { onTitleAction(item); }
		});
		containerView.addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setTitle(titleView.getTitle());

		tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean multiSelect) { onRowSelected(row); }
		});
		containerView.addView(tableView, helper.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

		if (mode == 2) {
			footerView = new EditBar(this, 3, titleView, tableView, new FooterActionListener() {
				@Override
				public void onAction(int item) { onFooterAction(item); }
			});
			containerView.addView(footerView, LayoutParams.MATCH_PARENT, helper.scaleDp(68));
			titleView.setFooterEditView(footerView);
			tableView.bindControllers(titleView, footerView);
		}
		initLayout(containerView);
	}

	// One row per category of the level, in the deck's order, so a row index is a list position.
	private TableDef buildTableDef() {
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		for (Category category : (ArrayList<Category>) deck.getCardsOfLevel(level)) {
			if (mode == 1)
				tableDef.addRow(0, 13, category.getName(), null, "", null, 0, false, false, card.hasEntry(level, category), true, false, false, category);
			else
				tableDef.addRow(0, 0, category.getName(), null, null, null, 0, true, false, false, true, false, false, category);
		}
		return tableDef;
	}

	private void onRowSelected(TableRow row) {
		Category category = (Category) row.getTag();
		// The table has already flipped the checkbox.
		if (mode == 1) {
			if (row.isChecked())
				card.addEntry(level, category);
			else
				card.removeEntry(level, category);
			return;
		}
		if (tableView.getInReorder()) {
			deck.moveCategory(level, tableView.getInitalSelectedReorderTableRow().getRowIndex(), row.getRowIndex());
			return;
		}
		if (titleView.getInEdit()) return;
		editedCategory = category;
		openNameEditor();
	}

	private void onTitleAction(int item) {
		if (item == 2) {
			// Deck.addCategory stops the app at 500 categories in a level.
			if (deck.getCardsOfLevel(level).size() >= 500) {
				helper.showAlert("", "A maximum of 500 categories are allowed.", 1, null);
				return;
			}
			editedCategory = null;
			openNameEditor();
		}
	}

	// EditBar action 1 confirms the delete of the marked rows.
	private void onFooterAction(int item) {
		if (item == 1) {
			TableSection section = (TableSection) tableView.getTableDef().getSections().get(0);
			for (TableRow row : (ArrayList<TableRow>) section.getRows()) {
				if (row.isMarkedForDelete()) deck.removeCategory((Category) row.getTag());
			}
			tableView.setTableDef(buildTableDef());
		}
	}

	private void openNameEditor() {
		OptionItem optionItem = new OptionItem("Category Name", null, null, "Edit", 1, null, null, null, false, 0, null);
		helper.setExtraArgs(optionItem, 0, null, null, editListener);
		helper.openActivity(this, ScreenActivity.class);
	}

	// An empty name (null) changes nothing.
	private void onNameSet(String value) {
		if (value == null) return;
		if (editedCategory == null) {
			deck.addCategory(new Category(-1, deck, level + 1, value, deck.getCardsOfLevel(level).size(), 0), false);
		} else {
			editedCategory.setName(value);
			editedCategory.saveIfDirty();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		tableView.setTableDef(buildTableDef());
	}

	// The new sort orders of mode 2 are written with the deck.
	@Override
	protected void onPause() {
		super.onPause();
		if (mode == 2 && !restartedAfterLowMemory) appState.saveAll();
	}
}
