/*
 * Lists the card links of one deck, each a MatchRule kept in the deck's options, and lets the user
 * add, edit, delete and reorder them. Adding a link or tapping a row sets currentLink and opens
 * the shared ScreenActivity with an option group registered in registerScreens. That screen calls
 * back through the ActionHandler built in onCreate, whose methods read and write fields of
 * currentLink. Changes to the link list mark the deck options as changed, and the table is rebuilt
 * from the list on restart and after a delete.
 */
package com.elrarix.flashcards.features.cardlink;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import app.deck.Deck;
import app.deck.GlobalOptions;
import app.search.MatchRule;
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

import com.elrarix.flashcards.activity.ScreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

//goes to ScreenActivity
public class CardLinkActivity extends BaseActivity {

	private static final AppHelper config = AppHelper.getInstance();
	private static final AppSettings appData = AppSettings.getInstance();
	private static final GlobalOptions cardStore = appData.getDeckDatabase();
	
	private FooterView header;
	private TableListView tableView;
	/**
	 * Handed to ScreenActivity together with an option group; each method forwards to the matching
	 * method of this activity.
	 */
	private ActionHandler callbacks;

	private Deck deckModel;
	/**
	 * When editing, this is the same object held in the deck's link list, so setters change the
	 * list entry directly. When adding, it is a fresh rule that only joins the list when Create
	 * Card Link is pressed.
	 */
	private MatchRule currentLink;
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (this.restartedAfterLowMemory) return;
		
		// The deck arrives as the first shared extra argument, and the list is cleared right after
		// reading it so later screens do not see it.
		this.deckModel = (Deck)config.getExtraArgs().get(0);
		config.getExtraArgs().clear();
		
        LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);

        String title = config.translate("Card Links");
        
		header = new FooterView(this, title, true, 11, 13, new TabListener() {
			@Override
			public void onAction(int controlType) { onAddAction(controlType); }
		});
		mainView.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setTitle(header.getTitle());

		tableView = new TableListView(this, buildLinkTable(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean isBuiltInClick) { onLinkRowClicked(row); }
		});
		mainView.addView(tableView, config.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
		
		EditBar footerView = new EditBar(this, 3, header, tableView, new FooterActionListener() {
			@Override
			public void onAction(int controlType) { onDeleteAction(controlType); }
		});
		this.editBar = footerView;
		mainView.addView(footerView, LayoutParams.MATCH_PARENT, config.scaleDp(68));
		header.setFooterEditView(this.editBar);
		tableView.bindControllers(header, this.editBar);
		this.initLayout(mainView);					

		// The handler is created before any option screen can open, since the screens only start
		// from row clicks and header actions.
		callbacks = new ActionHandler() {
		
			@Override
			public void setValue(OptionItem item, String value, ScreenActivity editingWindow) {
				CardLinkActivity.this.onValueChanged(item, value, editingWindow);
			}
		
			@Override
			public ArrayList getChoices(OptionItem item) {
				return CardLinkActivity.this.getListItems(item);
			}

			@Override
			public String getValue(OptionItem item) {
				return CardLinkActivity.this.getFieldValue(item);
			}

			@Override
			public String validateValue(OptionItem item, String data) {
				return CardLinkActivity.this.getValueText(item, data);
			}
		
			@Override
			public void onButton(OptionItem item, ScreenActivity editingWindow) {
				CardLinkActivity.this.onButtonClicked(item, editingWindow);
			}
		
			@Override
			public String getAllDecksValue(OptionItem item) {
				return CardLinkActivity.this.getCallbackText(item);
			}
		
			@Override
			public void onValueChanged(OptionItem item, String compareType, Deck showPage, Deck toPage, boolean isCopy) {
				CardLinkActivity.this.onLinkChanged(item, compareType, showPage, toPage, isCopy);
			}
		
			@Override
		    public String getDeckValue(OptionItem item, Deck sourcePage, Deck destPage) {
		        return CardLinkActivity.this.getCompareText(item, sourcePage, destPage);
		    }
		    	
		};
				
		// The option groups live in the shared translation map, so they are added on the first
		// visit and reused after that.
		this.registerScreens();
	}

	/**
	 * Runs when returning from ScreenActivity, so links added or edited there show in the rebuilt
	 * table.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		this.refreshTable();
	}

	private void onLinkRowClicked(TableRow row) {
		if (!header.getInEdit()) {
			// The table has one section whose rows follow list order, so the row index is the list
			// index. The deck is marked changed as soon as the edit screen opens.
			this.currentLink = (MatchRule)deckModel.getOptions().getLinks().get(row.getRowIndex());
			deckModel.getOptions().setChanged(true);
			this.updateFlags(currentLink);
			OptionGroup group = (OptionGroup)appData.getTranslationMap().get("Card Link Edit");
			config.setExtraArgs(group, callbacks);
			config.openActivity(this, ScreenActivity.class);
		} else {
			if (tableView.getInReorder()) {
				// Moves one rule inside the link list; for example, moving from 3 to 0 removes the
				// fourth rule and inserts it first. The table is not rebuilt here.
				int from = tableView.getInitalSelectedReorderTableRow().getRowIndex();
				int to = row.getRowIndex();
				MatchRule matchRule = (MatchRule)deckModel.getOptions().getLinks().get(from);
				deckModel.getOptions().getLinks().remove(from);
				deckModel.getOptions().getLinks().add(to, matchRule);
				deckModel.getOptions().setChanged(true);
			}
		}		
	}
	
	private void refreshTable() {
		tableView.setTableDef(buildLinkTable());
	}

	public void updateFlags(MatchRule rule) {
		// Types 3 and 4, the two "Partial - Partial" modes in onValueChanged, check the Match
		// Whole Words box in both the add and edit groups, so either screen opens showing the same
		// state.
		boolean isWholeWord = (rule.getType() == 3 || rule.getType() == 4);
		OptionGroup group = (OptionGroup)appData.getTranslationMap().get("Card Link Add");
		group.findItem("Match Whole Words").setChecked(isWholeWord);
		group = (OptionGroup)appData.getTranslationMap().get("Card Link Edit");
		group.findItem("Match Whole Words").setChecked(isWholeWord);
	}

	private void onDeleteAction(int controlType) {
		if (controlType == 1) {
			// Rules are removed by object, taken from each marked row's tag, rather than by index,
			// so removing one does not shift which rule the remaining marked rows point to.
			TableSection section = (TableSection)tableView.getTableDef().getSections().get(0);
			for (TableRow row : (ArrayList<TableRow>)section.getRows()) {
				if (row.isMarkedForDelete()) {
					MatchRule link = (MatchRule)row.getTag();
					deckModel.getOptions().getLinks().remove(link);
					deckModel.getOptions().setChanged(true);
				}
			}
			this.refreshTable();
		}
	}

	private void onAddAction(int controlType) {
		if (controlType == 2) {
			// Header control 2 starts a new link; it is only appended to the list when Create Card
			// Link is pressed in onButtonClicked.
			this.currentLink = new MatchRule(1, 0, 0, 0, false);
			this.updateFlags(currentLink);
			OptionGroup group = (OptionGroup)appData.getTranslationMap().get("Card Link Add");
			config.setExtraArgs(group, callbacks);
			config.openActivity(this, ScreenActivity.class);
		}
	}

	/**
	 * All rules go into a single untitled section, and each row keeps its rule as its tag for the
	 * delete step.
	 */
	private TableDef buildLinkTable() {
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		ArrayList<MatchRule> rules = deckModel.getOptions().getLinks();
		for (MatchRule rule : rules) {
			tableDef.addRow(tableDef.getSections().size() - 1, 34, null, null, null, null, false, true, rule);
		}
		return tableDef;
	}

	private void registerScreens() {
		HashMap<String, OptionGroup> defs = appData.getTranslationMap();
        // The presence of the add group shows that all three groups were registered earlier, so
        // the method stops at that point.
        if (defs.containsKey("Card Link Add")) return;

        // The add and edit groups list the same five options; only the add group also receives the
        // Create Card Link button.
        OptionGroup addGroup = new OptionGroup("Card Link Add", "Card Link", null, "Help: Card Links", null);
        defs.put(addGroup.f(), addGroup);
        addGroup.d(null, null);
		addGroup.a(0, "Match Type", null, "Value 1", "List");
		addGroup.a(0, "Source Field", null, "Value 1", "List");
		addGroup.a(0, "Target Deck", null, "Value 1", "Callback");
		addGroup.a(0, "Target Field", null, "Value 1", "List");
		addGroup.a(0, "Match Whole Words", null, "Bool", null);
 
		addGroup.d("", null);
		addGroup.a(1, "Create Card Link", "Create", "Button", null);
		
        OptionGroup editGroup = new OptionGroup("Card Link Edit", "Card Link", null, "Help: Card Links", null);
        defs.put(editGroup.f(), editGroup);
        editGroup.d(null, null);
		editGroup.a(0, "Match Type", null, "Value 1", "List");
		editGroup.a(0, "Source Field", null, "Value 1", "List");
		editGroup.a(0, "Target Deck", null, "Value 1", "Callback");
		editGroup.a(0, "Target Field", null, "Value 1", "List");
		editGroup.a(0, "Match Whole Words", null, "Bool", null); 

		// The target deck group is registered with no deck entries; onButtonClicked fills it each
		// time the picker opens.
		OptionGroup targetGroup = new OptionGroup("Card Link Target Deck", "Target Deck", null, null, null);
        defs.put(targetGroup.f(), targetGroup);
        targetGroup.d("Target Deck_", null);	

	}

	public String getFieldValue(OptionItem item) {
	    String key = item.getKey();
	    if (key.equals("Match Type")) {
	        return currentLink.getModeName();
    	} else 
	    	if (key.equals("Source Field")) {
	        // Field indexes are stored zero-based and shown one-based, so a page index of 0 is
	        // shown as "Text 1".
	        return String.format (Locale.US, "Text %d", currentLink.getPageIndex() + 1);
		} else
		    if (key.equals("Target Field")) {
		    return String.format (Locale.US,  "Text %d", currentLink.getTextIndex() + 1);
	    	} else
		    	if (key.equals("Target Deck") || key.equals("Target Deck_")) {
	    	if (currentLink.getPage() == null) {
	            return "Current";
	        } else {
	            return currentLink.getPage().getDisplayName();
	        }
	    } else
	        if (key.equals("Match Whole Words")) {
	    	if (currentLink.isWholeWord()) {
	            return "YES";
	        } else {
	            return "NO";
	        }
	    }
	    return null;
	}

	public ArrayList getListItems(OptionItem item) {
		if (item.getKey().equals("Match Type")) {
	        // The order of these labels matches the types 1 to 4 that onValueChanged assigns to
	        // them.
	        return config.toArrayList("Full - Partial","Partial - Full","Partial - Partial (by word)","Partial - Partial (by character)");
	    } else 
	        if (item.getKey().equals("Source Field")) {
	    	return config.toArrayList("Text 1","Text 2","Text 3","Text 4","Text 5","Text 6","Text 7","Text 8","Text 9");
	    } else
	        if (item.getKey().equals("Target Field")) {
	    	return config.toArrayList("Text 1","Text 2","Text 3","Text 4","Text 5","Text 6","Text 7","Text 8","Text 9");
		}
		return null;
	}

	public void onButtonClicked(OptionItem item, ScreenActivity editingWindow) {
	    String key = item.getKey();
		if (key.equals("Target Deck")) {
	    	OptionGroup group = (OptionGroup)appData.getTranslationMap().get("Card Link Target Deck");
	        // The picker offers "Current" and then one entry per deck from flattenForReview, with
	        // each deck entry tagged with its Deck so onValueChanged can read its ID.
	        group.setSection(0);
	        group.a(0, "Current", null, "List Item", null);
	        ArrayList<Deck> decks = Deck.flattenForReview(appData.getItems(), true, false, true, 0, false);
	        for (Deck page : decks) {
	            group.b(0, page.getDisplayName(), null, "List Item", null, 0, null, null, null, false, 0, page);
	        }	
	        config.setExtraArgs(group, callbacks);
	        config.openActivity(this, ScreenActivity.class);
	    } else 
		    if (key.equals("Create Card Link")) {
	    	// The finished rule is appended, currentLink is released, and the form closes;
	    	// onRestart then rebuilds the table with the new row.
	    	deckModel.getOptions().getLinks().add(currentLink);
	        deckModel.getOptions().setChanged(true);
	        this.currentLink = null;
	        editingWindow.finish();
		}
	}
	
	public String getValueText(OptionItem item, String data) {
		return null;	
	}
	
	public void onValueChanged(OptionItem item, String s, ScreenActivity editingWindow) {
		String key = item.getKey();
	    // A label that matches none of the four choices leaves the type unchanged; updateFlags
	    // then syncs the whole-word checkbox with the type.
	    if (key.equals("Match Type")) {
	        if (s.equals("Full - Partial")) {
	            currentLink.setType(1);
	        }
	        if (s.equals("Partial - Full")) {
	            currentLink.setType(2);
	        }
	        if (s.equals("Partial - Partial (by word)")) {
	            currentLink.setType(3);
	        }
	        if (s.equals("Partial - Partial (by character)")) {
	            currentLink.setType(4);
	        }
	        this.updateFlags(currentLink);
	    } else 
	    	if (key.equals("Source Field")) {
	        // Only the last character is parsed, which works because the lists go no higher than
	        // "Text 9"; for example, "Text 9" gives 9 and is stored as index 8.
	        currentLink.setPageIndex(config.parseIntSafe(s.substring(s.length() - 1)) - 1);
	    } else 
	    	if (key.equals("Target Field")) {
	        currentLink.setTextIndex(config.parseIntSafe(s.substring(s.length() - 1)) - 1);
	    } else 
	    	if (key.equals("Target Deck") || key.equals("Target Deck_")) {
	        // A picked item with no deck tag stores page ID 0; getFieldValue shows a link whose
	        // page is null as "Current".
	        currentLink.setPageId((item.getTag() == null)?0:((Deck)item.getTag()).getDeckId());
	    } else 
	        if (key.equals("Match Whole Words")) {
	        currentLink.setWholeWord(s.equals("YES"));
	    }	
	}

	public void onLinkChanged(OptionItem item, String compareType, Deck showPage, Deck toPage, boolean isCopy) {

	}

	public String getCallbackText(OptionItem item) {
		return null;
	}
	
	public String getCompareText(OptionItem item, Deck sourcePage, Deck destPage) {
	    return null;
	}
	
}
