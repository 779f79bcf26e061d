/*
 * Shows the card layouts a deck can use, grouped into table sections, and lets the user pick one
 * or, in edit mode, open a chain of option screens to edit one. The editing position is held in
 * shared fields: a layout row is chosen first, then a direction button sets direction, a side row
 * sets sideIndex, and an element row sets elementIndex. Every getter and setter on the
 * ActionHandler reads these fields, so they must be set in that order before an element screen
 * reads or writes values. Option groups are stored once in the shared translation map and reused,
 * while the text lists are rebuilt for each deck.
 */
package com.elrarix.flashcards.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.deck.Deck;
import app.deck.TemplateSet;
import app.model.Color2;
import app.model.ItemEntry;
import app.settings.AppHelper;
import app.settings.AppSettings;
import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.ActionHandler;
import callbacks.DialogListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CardLayoutActivity extends BaseActivity {

	private final AppHelper helper = AppHelper.getInstance();
	private final AppSettings settings = AppSettings.getInstance();
	/**
	 * Set only when Reset or Clear is pressed, so that onDialogConfirm can reload the screen that
	 * raised the alert.
	 */
	ScreenActivity screen;
	private Deck deck;
	/**
	 * Ordered section keys ("Standard", "Deck", "Add", "Global"). The position of a key equals its
	 * table section index, because buildTableDef adds exactly one section per key.
	 */
	private ArrayList sections;
	/**
	 * Layout number being edited, in the numbering produced by layoutIndexFor; onDialogConfirm
	 * uses it to pick the preset for a reset.
	 */
	private int layoutType;
	private TemplateSet layout;
	/**
	 * Row inside the TemplateSet given by TemplateSet.mapIndex(layoutType); all reads and writes
	 * on layout use it.
	 */
	private int layoutIndex;
	private int direction; // 1 or 2
	private int sideIndex;    // 1 - 5
	private int elementIndex;  // 1 - 8
	private ActionHandler cellListener;
	private DialogListener confirmListener;
	private TableListView layoutTable;
	private FooterView titleBar;

	/**
	 * Starts with the option checked and unchecks it when the deck's options hold a nonzero layout
	 * value for the current cell's type. Returns true only if the checked state changed, so
	 * callers can skip a needless reload. If getLayouts() is null the option stays checked.
	 */
	private boolean refreshColorOption(OptionGroup group) {
		OptionItem colorOption = group.findItem("Color Chinese");
		boolean oldChecked = colorOption.isChecked();
		colorOption.setChecked(true);
		Deck d = deck;
		// A deck of type 7 reads its parent's options instead of its own.
		if (d.getType() == 7)
			d = d.getParentDeck();
		if(d.getOptions().getLayouts() != null) {
			int cellType = layout.getCellType(layoutIndex, direction, sideIndex, elementIndex);
			boolean hasChinese = d.getOptions().getLayoutValue(cellType) != 0;
			if (hasChinese)
				colorOption.setChecked(false);
		}
		return colorOption.isChecked() != oldChecked;
	}

	/**
	 * Builds the whole table from sections; called again whenever the row count or labels may have
	 * changed.
	 */
	private TableDef buildTableDef() {
		TableDef tableDef = new TableDef();
		for (String key: (ArrayList<String>)sections) {
			String heading = key.equals("Deck") ? "Deck Specific Layouts" :
				key.equals("Add") ? "" :
				key.equals("Global") ? "Global Layouts" :
				null;
				// In shared layout mode the Deck section loses its heading.
				if (settings.sharedLayoutMode && key.equals("Deck"))
					heading = null;
			tableDef.addSection(helper.translate(heading), null);
			if (key.equals("Add")) {
				// The Add section always has exactly two rows, "–" at row 0 and "+" at row 1;
				// onCellClick relies on these positions.
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "–", null, null, null, false, true, null);
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "+", null, null, null, false, true, null);
				continue;
			}
			// Standard has one row, Deck one row per renderer label, and Global five rows.
			int count = key.equals("Standard") ? 1 :
				key.equals("Deck") ? deck.getRenderer().getLabelCount() : 5;
			for (int i = 0; i < count; i++) {
				int section = tableDef.getSections().size() - 1;
				// Because sections and table sections line up one to one, the table section index
				// can be passed straight to layoutIndexFor.
				int directSubDeckIndex = layoutIndexFor(section, i);
				TemplateSet setto = TemplateSet.selectFor(directSubDeckIndex, deck);
				final int sTIndex = TemplateSet.mapIndex(directSubDeckIndex);
				// A row is drawn selected when its layout number equals the deck's current kind.
				boolean selected = deck.getKind() == directSubDeckIndex;
				tableDef.addRow(tableDef.getSections().size() - 1, 13, setto.getLabel(sTIndex), null, "", null, 0, false, section != 0, selected, true, false, false, null);
			}
		}
		return tableDef;
	}

	/**
	 * Maps a row to a layout number: Standard gives 0; Deck rows 0 and 1 give 1 and 2, and later
	 * rows give row + 6 (row 3 gives 9); Global rows 0 to 4 give 3 to 7. Any other key, such as
	 * Add, gives 0.
	 */
	private int layoutIndexFor(int section, int row) {
		String key = (String) sections.get(section);
		if (key.equals("Standard")) {
			return 0;
		} else if (key.equals("Deck")) {
			if (row < 2)
				return row + 1;
			return row + 6;
		} else if (key.equals("Global")) {
			int subDeckIndex = row + 3;
			return subDeckIndex;
		}
		return 0;
	}

	/**
	 * Linear search of sections; returns -1 when the key is absent.
	 */
	private int sectionIndexOf(String key) {
		int index = 0;
		for (String c: (ArrayList<String>)sections) {
			if (c.equals(key))
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * Inverse of layoutIndexFor, giving (section, row) for a layout number. For example, 9 gives
	 * (deckIndex, 3) and 5 gives (globalIndex, 2).
	 */
	private Point pointForIndex(int i) {
		int deckIndex = sectionIndexOf("Deck");
		int globalIndex = sectionIndexOf("Global");
		// (0, 0) is the first row of whichever section comes first, which is Deck when Standard is
		// left out in shared mode.
		if (i == 0)
			// Standard
			return new Point(0, 0);
		if (i >= 1 && i <= 2)
			// Deck, first two rows
			return new Point(deckIndex, i - 1);
		// With no Global section, numbers 3 to 7 fail this test and also miss the i >= 8 test, so
		// they fall through to (0, 0).
		if (i >= 3 && i <= 7 && globalIndex != -1)
			// Global
			return new Point(globalIndex, i - 3);
		if (i >= 8)
			// Deck, remaining rows
			return new Point(deckIndex, i - 6);
		return new Point(0, 0);
	}

	private void onCellClick(TableRow row) {
		int section = row.getSectionIndex();
		int rowIndex = row.getRowIndex();
		TableDef tableDef = row.getTableDef();
		String sectionKey = (String) sections.get(section);

		// "–" keeps at least two Deck rows and "+" allows at most ten.
		if (sectionKey.equals("Add")) {
			if (rowIndex == 0 && deck.getRenderer().getLabelCount() > 2) {
				deck.getRenderer().setLabelCount(deck.getRenderer().getLabelCount() - 1);
				// Deck rows reach layout number labelCount + 5. If the deck's kind now lies past
				// that, its row is gone and the deck falls back to layout 1. For example, dropping
				// from 4 to 3 rows leaves 8 as the highest number, so a kind of 9 is reset.
				if (deck.getKind() > deck.getRenderer().getLabelCount() + 5)
					deck.setSubDeckIndex(1);
			} else if (rowIndex == 1 && deck.getRenderer().getLabelCount() < 10) {
				deck.getRenderer().setLabelCount(deck.getRenderer().getLabelCount() + 1);
			}
			// The row count changed, so the table definition is rebuilt rather than just
			// refreshed.
			layoutTable.setTableDef(buildTableDef());
		} else {
			int directSubDeckIndex = layoutIndexFor(section, rowIndex);
			// Outside edit mode a tap selects the layout: the old row is found through
			// pointForIndex of the current kind and deselected before the new row is selected.
			if (!titleBar.getInEdit()) {
				Point p = pointForIndex(deck.getKind());
				((TableRow)((TableSection)tableDef.getSections().get(p.x)).getRows().get(p.y)).setSelected(false);
				((TableRow)((TableSection)tableDef.getSections().get(section)).getRows().get(rowIndex)).setSelected(true);
				deck.setSubDeckIndex(directSubDeckIndex);
				layoutTable.notifyRowsChanged();
				// In shared mode the choice is also copied to every flattened deck whose options
				// are not customized.
				if (settings.sharedLayoutMode) {
					ArrayList<Deck> decks = Deck.flattenForReview(settings.getItems(), true, false, true, 0, false);
					for (Deck d: decks)
						if (!d.getOptions().isCustomized())
							d.setSubDeckIndex(directSubDeckIndex);
				}
			} else {
				// The Standard row cannot be edited. Any other row sets the layout fields and
				// opens the "Layout Dir" screen, titled with the row key, with cellListener as its
				// handler.
				if (!sectionKey.equals("Standard")) {
					layoutType = directSubDeckIndex;
					layout = TemplateSet.selectFor(directSubDeckIndex, deck);
					layoutIndex = TemplateSet.mapIndex(layoutType);
					HashMap<String, Object> m = settings.getTranslationMap();
					OptionGroup group = (OptionGroup) m.get("Layout Dir");
					group.setTitle(row.getKey());
					helper.setExtraArgs(group, cellListener);
					helper.openActivity(this, ScreenActivity.class);
				}
			}
		}
	}

	/**
	 * Matches the alert by its message text; resultIndex 1 is the confirming button of the
	 * two-button alerts shown in onItemClicked.
	 */
	private void onDialogConfirm(String tag, String text, int resultIndex) {
		if (text.equals("Reset this layout to default values?") && resultIndex == 1) {
			// Layouts 3, 4 and 5 are reset to a named preset. Any other layout gets the label
			// "Custom n", where n is its layoutIndex, and resetLabel.
			if (layoutType == 3) {
				layout.setLabel(layoutIndex, "Add Front on Back");
				layout.parseSlotText(layoutIndex, TemplateSet.presetNoted());
			} else if (layoutType == 4) {
				layout.setLabel(layoutIndex, "Side 3 on Back");
				layout.parseSlotText(layoutIndex, TemplateSet.presetBasic());
			} else if (layoutType == 5) {
				layout.setLabel(layoutIndex, "Side 3 on Front");
				layout.parseSlotText(layoutIndex, TemplateSet.presetShuffled());
			} else {
				layout.setLabel(layoutIndex, "Custom " + layoutIndex);
				layout.resetLabel(layoutIndex);
			}
			screen.reload();
		} else if (text.equals("Clear this layout?") && resultIndex == 1) {
			// Clearing affects only the direction currently being edited.
			layout.resetRow(layoutIndex, direction);
			screen.reload();
		}
	}

	/**
	 * The translation map comes from the settings singleton and outlives this activity, so the
	 * early return stops the groups from being built twice. The item keys set here ("FB3 n", "TMB
	 * n", "Size", "Padding" and others) are the strings that onItemClicked, getDisplayValue and
	 * applyValue branch on.
	 */
	private void registerDialogs() {
		HashMap<String, Object> m = settings.getTranslationMap();
		if (m.containsKey("Layout Dir"))
			return;
		OptionGroup optionGroup = new OptionGroup("Layout Dir", null, null, "Help: Card Layout", "Back");
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d(null, null);
		optionGroup.b(0, "Layout Name", "Name", "Value 1", "Edit",  1, null, null, null, false, 0, null);
		optionGroup.d("", null);
		// The direction labels are built from the translated word "Side", while the item keys stay
		// untranslated for matching.
		optionGroup.a(1, "Side 1 → 2", String.format(Locale.US, "%s 1 → 2", helper.translate("Side")), "Button L w Arrow", null);
		optionGroup.a(1, "Side 2 → 1", String.format(Locale.US, "%s 2 → 1", helper.translate("Side")), "Button L w Arrow", null);
		optionGroup.d("\n\n", null);
		optionGroup.a(2, "Reset to Defaults", null, "Button", null);
		// Side screen: keys "FB3 1" to "FB3 5" have their last character parsed as sideIndex.
		optionGroup = new OptionGroup("Layout FB3", null, null, null, "Back");
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d("", null);
		optionGroup.a(0, "FB3 1", "Side 1", "Value 1", "Callback");
		optionGroup.a(0, "FB3 2", "Side 2", "Value 1", "Callback");
		optionGroup.a(0, "FB3 3", "Side 3", "Value 1", "Callback");
		optionGroup.a(0, "FB3 4", "Side 4", "Value 1", "Callback");
		optionGroup.a(0, "FB3 5", "Side 5", "Value 1", "Callback");
		optionGroup.d("\n\n", null);
		optionGroup.a(1, "Clear Layout", null, "Button", null);
		optionGroup.a(1, "Import Layout", "Import", "Button", null);
		// Element screen: "TMB 1" to "TMB 5" are text slots from top to bottom, 6 is picture, 7 is
		// sound and 8 is pasteboard. Background Color has no number and is stored for each side.
		optionGroup = new OptionGroup("Layout TMB", null, null, null, "Back");
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d(null, null);
		optionGroup.a(0, "TMB 1", String.format(Locale.US, "(1) %s", helper.translate("Card Top")), "Value 1", "Callback");
		optionGroup.a(0, "TMB 2", "(2)", "Value 1", "Callback");
		optionGroup.a(0, "TMB 3", "(3)", "Value 1", "Callback");
		optionGroup.a(0, "TMB 4", "(4)", "Value 1", "Callback");
		optionGroup.a(0, "TMB 5", String.format(Locale.US, "(5) %s", helper.translate("Bottom")), "Value 1", "Callback");
		optionGroup.d("", null);
		optionGroup.a(1, "TMB 6", "Picture", "Value 1", "Callback");
		optionGroup.a(1, "TMB 7", "Sound", "Value 1", "Callback");
		optionGroup.a(1, "Background Color", null, "Value 1 Color", "Color Picker w Alpha");
		optionGroup.a(1, "TMB 8", "Pasteboard", "Value 1", "Callback");
		optionGroup = new OptionGroup("Layout Select Text", null, null, null, "Back");
		m.put(optionGroup.f(), optionGroup);
		// getDisplayValue and applyValue branch on the key "TextPicSnd_", the same string passed
		// here for each select list.
		optionGroup.d("TextPicSnd_", null);
		optionGroup.a(0, "None", null, "List Item", null);
		optionGroup.a(0, "Text 1", null, "List Item", null);
		optionGroup.a(0, "Text 2", null, "List Item", null);
		optionGroup.a(0, "Text 3", null, "List Item", null);
		optionGroup.a(0, "Text 4", null, "List Item", null);
		optionGroup.a(0, "Text 5", null, "List Item", null);
		optionGroup.d("", null);
		optionGroup.b(1, "Size", null, "Value 1", "Edit", 4, "A multiplier of the standard size.  (0.8 = 80%; 2 = double size)  Or, if over 5, the font size (e.g. 40 point font). || Size Footer", null, null, false, 0, null);
		optionGroup.b(1, "Padding", "Padding Below", "Value 1", "Edit", 4, "The space between sections (in pixels). || Padding Below Footer", null, null, false, 0, null);
		optionGroup.a(1, "Transparent", null, "Bool", null);
		optionGroup.a(1, "Color Chinese", null, "Bool", null);
		optionGroup = new OptionGroup("Layout Select Picture", null, null, null, "Back");
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d("TextPicSnd_", null);
		optionGroup.a(0, "None", null, "List Item", null);
		optionGroup.a(0, "Picture 1", null, "List Item", null);
		optionGroup.a(0, "Picture 2", null, "List Item", null);
		optionGroup.a(0, "Picture 3", null, "List Item", null);
		optionGroup.a(0, "Picture 4", null, "List Item", null);
		optionGroup.a(0, "Picture 5", null, "List Item", null);
		optionGroup.d("", null);
		optionGroup.b(1, "Size", null, "Value 1", "Edit", 4, "A multiplier of the standard size.  (0.8 = 80%; 2 = double size)",  null, null, false, 0, null);
		optionGroup = new OptionGroup("Layout Select Sound", null, null, null, "Back");
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d("TextPicSnd_", null);
		optionGroup.a(0, "None", null, "List Item", null);
		optionGroup.a(0, "Sound 1", null, "List Item", null);
		optionGroup.a(0, "Sound 2", null, "List Item", null);
		optionGroup.a(0, "Sound 3", null, "List Item", null);
		optionGroup.a(0, "Sound 4", null, "List Item", null);
		optionGroup.a(0, "Sound 5", null, "List Item", null);
		optionGroup = new OptionGroup("Layout Select Pasteboard", null, null, null, "Back");
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d("TextPicSnd_", null);
		optionGroup.a(0, "Default", null, "List Item", null);
		optionGroup.a(0, "Text 1", null, "List Item", null);
		optionGroup.a(0, "Text 2", null, "List Item", null);
		optionGroup.a(0, "Text 3", null, "List Item", null);
		optionGroup.a(0, "Text 4", null, "List Item", null);
		optionGroup.a(0, "Text 5", null, "List Item", null);
		// Only the header of the import group is set here; onItemClicked adds its entries each
		// time the group is opened.
		optionGroup = new OptionGroup("Import Layout", "Import Card Layout", null, "Modal Cancel", null);
		m.put(optionGroup.f(), optionGroup);
		optionGroup.d(null, "Duplicates and sample decks hidden.");
	}

	/**
	 * The count is raised to at least 5 and forced to 9 for a root deck. For example, a highest
	 * level of 3 gives "None" plus Text 1 to Text 5. The Picture and Sound lists always keep five
	 * entries.
	 */
	private void fillTextLists(int cardLabelCount) {
		if (cardLabelCount < 5)
			cardLabelCount = 5;
		if (deck.isRootDeck)
			cardLabelCount = 9;
		HashMap<String, Object> m = settings.getTranslationMap();
        // Section 0 of the Text and Pasteboard groups is filled again for the current deck, after
        // setSection(0).
        OptionGroup optionGroup = (OptionGroup) m.get("Layout Select Text");
        optionGroup.setSection(0);
        optionGroup.a(0, "None", null, "List Item", null);
        for (int i = 1; i <= cardLabelCount; i++)
            optionGroup.a(0, "Text " + i, null, "List Item", null);
        optionGroup = (OptionGroup) m.get("Layout Select Pasteboard");
        optionGroup.setSection(0);
        optionGroup.a(0, "Default", null, "List Item", null);
        for (int i = 1; i <= cardLabelCount; i++)
            optionGroup.a(0, "Text " + i, null, "List Item", null);
	}

	/**
	 * Tab changes refresh the rows only for tab indexes 3 and 4.
	 */
	private void refreshLayoutTable(int selectedIndex) {
		if (selectedIndex != 3 && selectedIndex != 4)
			return;
		layoutTable.notifyRowsChanged();
	}

	/**
	 * Prepares editing of the given deck's layout 1, direction 1, without building this activity's
	 * table. Returns the handler for a caller to pass to a ScreenActivity. The text lists are
	 * sized from the parent deck's highest card level.
	 */
	public ActionHandler createCellListener(Deck selectedDeck) {
		deck = selectedDeck;
		layoutType = 1;
		layout = TemplateSet.selectFor(layoutType, deck);
		layoutIndex = TemplateSet.mapIndex(layoutType);
		direction = 1;
		confirmListener = new DialogListener() {
			@Override
			public void onDialogResult(String tag, String text, int resultIndex) {
				CardLayoutActivity.this.onDialogConfirm(tag, text, resultIndex);
			}
		};
		cellListener = new ActionHandler() {
			@Override
			public void setValue(OptionItem optionItem, String value, ScreenActivity screen) {
				CardLayoutActivity.this.applyValue(optionItem, value, screen);
			}

			@Override
			public ArrayList getChoices(OptionItem optionItem) {
				return CardLayoutActivity.this.getOptions(optionItem);
			}

			@Override
			public String getValue(OptionItem optionItem) {
				return CardLayoutActivity.this.getDisplayValue(optionItem);
			}

			@Override
			public String validateValue(OptionItem optionItem, String value) {
				return CardLayoutActivity.this.validateValue(optionItem, value);
			}

			@Override
			public void onButton(OptionItem optionItem, ScreenActivity screen) {
				CardLayoutActivity.this.onItemClicked(optionItem, screen);
			}

			@Override
			public String getAllDecksValue(OptionItem optionItem) {
				return CardLayoutActivity.this.getFooter(optionItem);
			}

			@Override
			public void onValueChanged(OptionItem optionItem, String key, Deck deck, Deck parentDeck, boolean inSetup) {
				CardLayoutActivity.this.onItemChanged(optionItem, key, deck, parentDeck, inSetup);
			}

			@Override
			public String getDeckValue(OptionItem optionItem, Deck deck, Deck deck2) {
				return CardLayoutActivity.this.getItemLabel(optionItem, deck, deck2);
			}
		};
		registerDialogs();
		fillTextLists(deck.getParentDeck().getHighestCardLevel());
		return cellListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a low memory restart the extra args are no longer available, so setup stops here.
		if (restartedAfterLowMemory)
			return;

		// The deck is passed at index 0 of the helper's extra args, which are cleared at once so
		// that the next screen opened starts from an empty list.
		deck = (Deck) helper.getExtraArgs().get(0);
		helper.getExtraArgs().clear();
		confirmListener = new DialogListener() {
			@Override
			public void onDialogResult(String tag, String text, int resultIndex) {
				CardLayoutActivity.this.onDialogConfirm(tag, text, resultIndex);
			}
		};
		cellListener = new ActionHandler() {
			@Override
			public void setValue(OptionItem optionItem, String value, ScreenActivity screen) {
				CardLayoutActivity.this.applyValue(optionItem, value, screen);
			}

			@Override
			public ArrayList getChoices(OptionItem optionItem) {
				return CardLayoutActivity.this.getOptions(optionItem);
			}

			@Override
			public String getValue(OptionItem optionItem) {
				return CardLayoutActivity.this.getDisplayValue(optionItem);
			}

			@Override
			public String validateValue(OptionItem optionItem, String value) {
				return CardLayoutActivity.this.validateValue(optionItem, value);
			}

			@Override
			public void onButton(OptionItem optionItem, ScreenActivity screen) {
				CardLayoutActivity.this.onItemClicked(optionItem, screen);
			}

			@Override
			public String getAllDecksValue(OptionItem optionItem) {
				return CardLayoutActivity.this.getFooter(optionItem);
			}

			@Override
			public void onValueChanged(OptionItem optionItem, String key, Deck deck, Deck parentDeck, boolean inSetup) {
				CardLayoutActivity.this.onItemChanged(optionItem, key, deck, parentDeck, inSetup);
			}

			@Override
			public String getDeckValue(OptionItem optionItem, Deck deck, Deck deck2) {
				return CardLayoutActivity.this.getItemLabel(optionItem, deck, deck2);
			}
		};
		registerDialogs();

		this.sections = new ArrayList();
        if (!settings.sharedLayoutMode)
        	sections.add("Standard");
		sections.add("Deck");
		// For example, shared mode on with animation off gives Deck, Add and Global. With both on
		// it gives only Deck. With neither theme nor shared mode, Standard, Deck and Global are
		// always shown.
		if ((settings.useJapaneseTheme || settings.sharedLayoutMode) && !settings.animateCards)
			sections.add("Add");
		if ((!settings.useJapaneseTheme && !settings.sharedLayoutMode) || !settings.animateCards)
			sections.add("Global");

		fillTextLists(deck.getHighestCardLevel());

		// This local LinearLayout hides the TemplateSet field named layout within onCreate.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		titleBar = new FooterView(this, "Card Layout", true, 11,
				settings.sharedLayoutMode ? 0 : 3,
				new TabListener() {
					@Override
					public void onAction(int index) {
						CardLayoutActivity.this.refreshLayoutTable(index);
					}
				});
		layout.addView(titleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(titleBar.getTitle());

		layoutTable = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean stillDown) {
				CardLayoutActivity.this.onCellClick(row);
			}
		});
		// In Android, -1 and -2 equal MATCH_PARENT and WRAP_CONTENT.
		layout.addView(layoutTable, helper.createLinearParams(-1, -2, 1, 0, 0));
		layoutTable.bindControllers(titleBar, null);

		initLayout(layout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilt when the activity returns from an edit screen, so that changed names and row
		// counts show.
		layoutTable.setTableDef(buildTableDef());
	}

	/**
	 * Handler callback for choice lists; gives null for every item.
	 */
	public ArrayList getOptions(OptionItem optionItem) {
		return null;
	}

	public String getDisplayValue(OptionItem optionItem) {
		String key = optionItem.getKey();
		if (key.equals("Layout Name"))
			return layout.getLabel(layoutIndex);
		if (key.startsWith("FB3 ")) {
			// Only the final character is parsed, so keys are limited to single-digit indexes such
			// as "FB3 5".
			int patternIndex = helper.parseIntSafe(key.substring(key.length() - 1));
			return layout.formatRow(layoutIndex, direction, patternIndex, 1);
		} else if (key.startsWith("TMB ")) {
			int patternIndex = helper.parseIntSafe(key.substring(key.length() - 1));
			return layout.formatCellText(layoutIndex, direction, sideIndex, patternIndex);
		} else if (key.equals("TextPicSnd_")) {
			int type = layout.getCellType(layoutIndex, direction, sideIndex, elementIndex);
			if (type == 0)
				return "None";
			return TemplateSet.formatItemLabel(elementIndex, type);
		} else if (key.equals("Size")) {
			return TemplateSet.formatNumber(layout.getScale(layoutIndex, direction, sideIndex, elementIndex));
		} else if (key.equals("Padding")) {
			return "" + layout.getValue(layoutIndex, direction, sideIndex, elementIndex);
		} else if (key.equals("Transparent")) {
			if (layout.isFlagOne(layoutIndex, direction, sideIndex, elementIndex))
				return "YES";
			return "NO";
		} else if (key.equals("Color Chinese")) {
			// The stored flag is the inverse of the shown value
			if (layout.isFlagTwo(layoutIndex, direction, sideIndex, elementIndex))
				return "NO";
			return "YES";
		} else if (key.equals("Background Color")) {
			// The per-side background colour is stored as an ARGB int through getLineWeight and
			// shown as a CSS colour string.
			int argb = layout.getLineWeight(layoutIndex, direction, sideIndex);
			Color2 color = new Color2(argb);
			return color.toCssString();
		}
		return null;
	}

	public void onItemClicked(OptionItem optionItem, ScreenActivity screen) {
		String key = optionItem.getKey();
		// Each step down the chain records its index before opening the next screen, which is why
		// direction is set before the side screen opens and sideIndex before the element screen.
		if (key.equals("Side 1 → 2") || key.equals("Side 2 → 1")) {
			direction = key.startsWith("Side 1") ? 1 : 2;
			HashMap<String, Object> m = settings.getTranslationMap();
			OptionGroup group = (OptionGroup) m.get("Layout FB3");
			group.setTitle(optionItem.getLabel());
			helper.setExtraArgs(group, cellListener);
			helper.openActivity(screen, ScreenActivity.class);
		} else if (key.startsWith("FB3 ")) {
			int index = helper.parseIntSafe(key.substring(key.length() - 1));
			sideIndex = index;
			HashMap<String, Object> m = settings.getTranslationMap();
			OptionGroup group = (OptionGroup) m.get("Layout TMB");
			// For example, direction 1 and the "Side 3" row give the title "1→2  Side 3".
			group.setTitle(String.format(Locale.US, "%s  %s", direction==1?"1→2":"2→1", helper.translate(optionItem.getLabel())));
			helper.setExtraArgs(group, cellListener);
			helper.openActivity(screen, ScreenActivity.class);
		} else if (key.startsWith("TMB ")) {
			int index = helper.parseIntSafe(key.substring(key.length() - 1));
			elementIndex = index;
			HashMap<String, Object> m = settings.getTranslationMap();
			// Elements 6, 7 and 8 each have their own list; 1 to 5 share the text list.
			String name = index == 6 ? "Layout Select Picture" :
				index == 7 ? "Layout Select Sound" :
				index == 8 ? "Layout Select Pasteboard" :
				"Layout Select Text";
			OptionGroup group = (OptionGroup) m.get(name);
			String title = helper.translate("Side " + sideIndex);
			// Elements 1 and 5 are titled Top and Bottom, elements 2 to 4 Middle, and 6 to 8 use
			// their row label. For example, side 2, element 3 gives "Side 2  Middle".
			group.setTitle(String.format(Locale.US, "%s  %s", title, helper.translate(index <= 5 ? (index==1?"Top":index==5?"Bottom":"Middle") : optionItem.getLabel())));
			// Sets the colour checkbox before the text list opens, so that it matches the deck's
			// current options.
			if (group.f().equals("Layout Select Text"))
				refreshColorOption(group);
			helper.setExtraArgs(group, cellListener);
			helper.openActivity(screen, ScreenActivity.class);
		} else if (key.equals("Reset to Defaults")) {
			this.screen = screen;
			helper.showAlert(null, "Reset this layout to default values?", 2, confirmListener);
		} else if (key.equals("Clear Layout")) {
			this.screen = screen;
			helper.showAlert(null, "Clear this layout?", 2, confirmListener);
		} else if (key.equals("Import Layout")) {
			// Collects the layout strings already offered, so that the same layout from several
			// decks is listed only once.
			ArrayList usedHashes = new ArrayList();
			String basicPreset = TemplateSet.presetBasic();
			String shortPreset = TemplateSet.presetShort();
			HashMap<String, Object> m = settings.getTranslationMap();
			OptionGroup group = (OptionGroup) m.get("Import Layout");
			group.setSection(0);
			boolean headerAdded = false;
			// When the flattened list is empty, no import entries are added.
			ArrayList<Deck> decks = Deck.flattenForReview(settings.getItems(), true, false, true, 0, true);
			for (Deck d: decks) {
				// Runs once, on the first deck: two Default entries from that deck's renderer,
				// then the global set's rows and directions whose strings are not among the preset
				// layouts.
				if (!headerAdded) {
					ItemEntry data = new ItemEntry(null, d.getRenderer(), null, 0, 1);
					group.b(0, "Import Layout Item", String.format(Locale.US, "%s\t%s", helper.translate("Default"), "1 → 2"), "Button w Subtext L", null, 0, null, null, null, false, 0, data);
					data = new ItemEntry(null, d.getRenderer(), null, 0, 2);
					group.b(0, "Import Layout Item", String.format(Locale.US, "%s\t%s", helper.translate("Default"), "2 → 1"), "Button w Subtext L", null, 0, null, null, null, false, 0, data);
					ArrayList<String> exceptions = new ArrayList<String>();
					exceptions.add(basicPreset);
					exceptions.add(shortPreset);
					exceptions.add(TemplateSet.presetNoted());
					exceptions.add(TemplateSet.presetReversed());
					exceptions.add(TemplateSet.presetMixedA());
					exceptions.add(TemplateSet.presetMixedB());
					exceptions.add(TemplateSet.presetMixedC());
					for (int i = 1; i <= 5; i++) {
						for (int j = 1; j <= 2; j++) {
							String hash = settings.currentCardSet.formatRowSet(i, j);
							if (!exceptions.contains(hash)) {
								String title = helper.translate("Global Layouts");
								// If the translation returns the key unchanged, the shorter word
								// "Global" is used.
								if (title.equals("Global Layouts"))
									title = "Global";
								group.b(0, "Import Layout Item", String.format(Locale.US, "%s\t%s:  %s", title, settings.currentCardSet.getLabel(i), j == 1 ? "1 → 2" : "2 → 1"), "Button w Subtext L", null, 0, null, null, null, false, 0, new ItemEntry(null, settings.currentCardSet, null, i, j));
							}
						}
					}
					headerAdded = true;
				}
				// Decks are scanned when cloud sync is off, or when their time limit is under
				// 5000.
				if (!settings.cloudSyncEnabled || d.getTimeLimit() < 5000) {
					// Every label row of the deck is offered in both directions, skipping the
					// basic and short presets and any duplicates.
					for (int i = 1; i < d.getRenderer().getLabelCount() + 1; i++) {
						for (int j = 1; j <= 2; j++) {
							TemplateSet set = d.getRenderer();
							String hash = set.formatRowSet(i, j);
							if (!hash.equals(basicPreset) && !hash.equals(shortPreset) && !usedHashes.contains(hash)) {
								usedHashes.add(hash);
								group.b(0, "Import Layout Item", String.format(Locale.US, "%s\t%s:  %s", d.getDisplayName(), set.getLabel(i), j == 1 ? "1 → 2" : "2 → 1"), "Button w Subtext L", null, 0, null, null, null, false, 0, new ItemEntry(null, set, null, i, j));
							}
						}
					}
					// Each merged sub-deck offers only row 1, direction 1.
					if (!d.isUngrouped()) {
						for (Deck sd: (ArrayList<Deck>)d.getMergedList()) {
							TemplateSet set = sd.getRenderer();
							String hash = set.formatRowSet(1, 1);
							if (!hash.equals(basicPreset) && !hash.equals(shortPreset) && !usedHashes.contains(hash)) {
								usedHashes.add(hash);
								group.b(0, "Import Layout Item", String.format(Locale.US, "%s\t        %s", d.getDisplayName(), sd.getDisplayName()), "Button w Subtext L", null, 0, null, null, null, false, 0, new ItemEntry(null, set, null, 1, 1));
							}
						}
					}
				}
			}
			helper.setExtraArgs(group, cellListener);
			helper.openActivityAnimated(screen, ScreenActivity.class);
		} else if (key.equals("Import Layout Item")) {
			// The source set, layout row and direction are read back from the entry's value, rank
			// and size.
			ItemEntry data = (ItemEntry) optionItem.getTag();
			TemplateSet set = (TemplateSet) data.value;
			int rankIndex = data.rank;
			int dirIndex = data.size;
			// Copies elements 1 to 7 of all five sides, along with each side's line weight, into
			// the row and direction being edited, then closes the import screen.
			for (int i = 1; i <= 5; i++) {
				for (int j = 1; j <= 7; j++) {
					int type = set.getCellType(rankIndex, dirIndex, i, j);
					float scale = set.getScale(rankIndex, dirIndex, i, j);
					int repeat = set.getValue(rankIndex, dirIndex, i, j);
					int flag = set.getCellFlags(rankIndex, dirIndex, i, j);
					layout.setCellType(layoutIndex, direction, i, j, type);
					layout.setCellScale(layoutIndex, direction, i, j, scale);
					layout.setCellRepeat(layoutIndex, direction, i, j, repeat);
					layout.setCellFlags(layoutIndex, direction, i, j, flag);
				}
				int lineWeight = set.getLineWeight(rankIndex, dirIndex, i);
				layout.setLineWeight(layoutIndex, direction, i, lineWeight);
			}
			screen.finish();
		}
	}

	/**
	 * Handler callback for value changes; it does nothing.
	 */
	public void onItemChanged(OptionItem optionItem, String key, Deck deck, Deck parentDeck, boolean inSetup) {
	}

	public void applyValue(OptionItem optionItem, String value, ScreenActivity screen) {
		String key = optionItem.getKey();
		if (key.equals("Layout Name"))
			layout.setLabel(layoutIndex, value);
		else if (key.equals("TextPicSnd_")) {
			// "None" and "Default" store type 0; any other choice stores its last digit, so "Text
			// 3" stores 3.
			int type = (value.equals("None") || value.equals("Default")) ? 0 : helper.parseIntSafe(value.substring(value.length() - 1));
			layout.setCellType(layoutIndex, direction, sideIndex, elementIndex, type);
			// Only the text list has the colour option. The screen is reloaded only when the new
			// type changed that checkbox.
			if (screen.getScreenInfo().f().equals("Layout Select Text"))
				if (refreshColorOption(screen.getScreenInfo()))
					screen.reload();
		} else if (key.equals("Size")) {
			// Commas are turned into points so that "0,8" parses as 0.8; a null value stores -1.
			float size = value == null ? -1 : helper.parseFloatSafe(value.replace(",", "."));
			layout.setCellScale(layoutIndex, direction, sideIndex, elementIndex, size);
		} else if (key.equals("Padding")) {
			// A null padding value stores -1.
			int padding = value == null ? -1 : helper.parseIntSafe(value);
			layout.setCellRepeat(layoutIndex, direction, sideIndex, elementIndex, padding);
		} else if (key.equals("Transparent")) {
			boolean checked = value.equals("YES");
			// The YES or NO answer is passed to clearFlag as a boolean.
			layout.clearFlag(layoutIndex, direction, sideIndex, elementIndex, checked);
		} else if (key.equals("Color Chinese")) {
			// The stored flag is the inverse of the shown value
			boolean checked = value.equals("NO");
			layout.setFlag(layoutIndex, direction, sideIndex, elementIndex, checked);
		} else if (key.equals("Background Color")) {
			// The colour string is parsed and stored as an ARGB int through setLineWeight, the
			// same store that getDisplayValue reads.
			Color2 color = Color2.parseColor(value);
			layout.setLineWeight(layoutIndex, direction, sideIndex, color.toArgb());
		}
	}

	/**
	 * Returns an error message or null. Only a non-null Layout Name is checked: it may be at most
	 * 30 characters long and may contain neither ":" nor "|".
	 */
	public String validateValue(OptionItem optionItem, String value) {
		if (optionItem.getKey().equals("Layout Name") && value != null) {
			if (value.length() > 30)
				return "Layout name cannot be more than 30 characters.";
			if (value.indexOf(":") != -1)
				return "Layout name cannot contain a :";
			if (value.indexOf("|") != -1)
				return "Layout name cannot contain a |";
		}
		return null;
	}

	/**
	 * Handler callback for the all-decks value; gives null for every item.
	 */
	public String getFooter(OptionItem optionItem) {
		return null;
	}

	/**
	 * Handler callback for a deck's value; gives null for every item.
	 */
	public String getItemLabel(OptionItem optionItem, Deck deck, Deck parentDeck) {
		return null;
	}
}
