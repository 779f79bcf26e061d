/*
 * Shows one options screen in one of four modes, chosen from the arguments a caller leaves in the
 * shared AppHelper: a list of option sections, a single-choice list for one option, a text editor
 * for one option, or a picker of decks to scope an option to. Callers set the arguments with
 * setExtraArgs and then open the activity, and onCreate reads them and clears them. A FooterView
 * header routes its buttons to handleAction, while the body is either a TableListView rebuilt by
 * refreshTable or an EditText built by buildEditText. Taps go to onRowClicked, which either writes
 * through the ActionHandler (setValue, onValueChanged, onButton) or opens a nested ScreenActivity
 * with fresh arguments. When that nested screen closes, onRestart rebuilds the table so it shows
 * any changed values.
 */
package com.elrarix.flashcards.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callbacks.Callback;
import callbacks.DialogListener;
import callbacks.RowClickListener;
import callbacks.ActionHandler;
import callbacks.TabListener;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity2.ColorPickerActivity;
import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.features.tts.TtsManager;

import app.settings.AppSettings;
import app.settings.AppHelper;

import app.deck.Deck;
import app.deck.DeckOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import app.model.Color2;

import table.MenuSection;
import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

public class ScreenActivity extends BaseActivity {
	private final AppHelper ui = AppHelper.getInstance();
	private final AppSettings app = AppSettings.getInstance();
	private OptionItem currentItem;
	private Deck baseDeck;
	private Deck currentDeck;
	private ActionHandler actionHandler;
	private OptionGroup screenInfo;
	/**
	 * Display mode fixed in onCreate: 0 is a section list, 1 is a choice list, 2 is a text editor
	 * and 3 is a deck picker.
	 */
	private int screenMode;
	/**
	 * Scope of the value being edited. 0 uses getValue/setValue, 1 and 4 use the all-decks value,
	 * and 3 shows the deck picker. Other values use the per-deck value for currentDeck/baseDeck,
	 * and 6 is labelled New Decks. Callers pass 0, 1 or 2 from the row target suffix, 3 from By
	 * Deck rows, and 4, 5 or 6 from the picker's section index.
	 */
	private int viewMode;
	private EditText editText;
	private LinearLayout contentLayout;
	/**
	 * Choices shown in section 0 of a choice list; onRowClicked indexes it by row index, so it has
	 * to match the rows buildValueRows built.
	 */
	private ArrayList<String> sideNames;
	/**
	 * Set by the text watcher, which is added only while isSideEditing. Reset after each
	 * programmatic setText so only user edits count.
	 */
	private boolean textChanged;
	private boolean isSideEditing;
	/**
	 * Option key remembered between launching the image picker (request 2) and onActivityResult,
	 * whose result carries only the Intent.
	 */
	private String pendingImageKey;
	/**
	 * Static handle set by onCreate when the screen's group key starts with "Global Options".
	 */
	public static ScreenActivity globalInstance;
	public OptionGroup getScreenInfo(){ return screenInfo; }
	public void reload(){ refreshTable(); }
	/**
	 * Set by openAutoCorrect so onRestart knows to re-apply the editor's input type when the user
	 * comes back.
	 */
	private boolean autoCorrectOpened;
	/**
	 * Result of the Maximum Interval dialog raised by saveText. It ignores any result whose
	 * message differs from that dialog's text. Option 1 sends the starred key "Maximum Interval
	 * *", any other option sends the plain key, and the activity then closes. The typed text is
	 * parsed again here because saveText returned false without storing it.
	 */
	private void onUpdateConfirmed(String message, String title, int option){
		if(message.equals("Update Existing Cards?")){
			int value = ui.parseIntSafe(editText.getText().toString().trim().replace("\t", ""));
			OptionItem item = OptionItem.fromKey(option == 1 ? "Maximum Interval *" : "Maximum Interval");
			actionHandler.onValueChanged(item, value+"", currentDeck, baseDeck, (viewMode == 1 || viewMode == 4));
			finish();
		}
	}
	/**
	 * In editor mode with a current deck that has a layout, maps a six-character "Side N" label to
	 * a fixed field name. For example, "Side 2" gives index 1 and returns "Pinyin", while "Side 4"
	 * falls to the last branch and returns "Part of Speech". Anything else is returned unchanged.
	 */
	private String translateSideName(String value){
		if(screenMode == 2 && value != null && app.getCurrentDeck() != null){
			if(app.getCurrentDeck().hasLayout && value.startsWith("Side ") && value.length() == 6){
				int sideIndex = ui.parseIntSafe(value.substring(value.length()-1)) - 1;
				if(sideIndex == 0) return "Chinese"; else if(sideIndex == 1) return "Pinyin";
				else if(sideIndex == 2) return "Definition"; else value = "Part of Speech";
			}
		}
		return value;
	}
	/**
	 * Request 1 hands the result to the audio manager whatever the result code. Request 2, the
	 * image picker started from onRowClicked, stores the returned Intent under pendingImageKey,
	 * and only on RESULT_OK.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){ app.getAudioManager().handleIntent(data); }
		else if(requestCode == 2 && resultCode == RESULT_OK){
			OptionItem item = new OptionItem(pendingImageKey, null, null, null, 0, null, null, null, false, 0, data); actionHandler.setValue(item, null, ScreenActivity.this);
		}
	}
	/**
	 * Keyboard Done action on single-line fields: closes only if the save succeeds. Returning
	 * false leaves the event to the default handling.
	 */
	private boolean handleEditorAction(TextView view, int id, KeyEvent event){ if(trySave()){ finish(); } return false; }
	/**
	 * Reads the launch arguments, works out the mode and the header buttons, then builds either
	 * the editor or the table. Two arguments mean a section list (group and handler). Otherwise
	 * the five arguments are item, viewMode, currentDeck, baseDeck and handler.
	 */
	@SuppressWarnings("deprecation") @SuppressLint({ "InlinedApi", "NewApi" })
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a low-memory restart the shared arguments are gone, so nothing is built.
		if(restartedAfterLowMemory){ return; }
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		if(ui.getExtraArgs().size() == 2){ // list of sections
			screenInfo = (OptionGroup) ui.getExtraArgs().get(0);
			actionHandler = (ActionHandler) ui.getExtraArgs().get(1);
			// The arguments are cleared right after reading so a nested ScreenActivity opened
			// later gets its own set.
			ui.getExtraArgs().clear(); screenMode = 0;
			if(screenInfo.f().startsWith("Global Options")){ globalInstance = this; }
		} else { // value fill options
			currentItem = (OptionItem) ui.getExtraArgs().get(0);
			viewMode = (Integer) ui.getExtraArgs().get(1);
			currentDeck = (Deck) ui.getExtraArgs().get(2);
			baseDeck = (Deck) ui.getExtraArgs().get(3);
			actionHandler = (ActionHandler) ui.getExtraArgs().get(4);
			ui.getExtraArgs().clear();
			// For example, viewMode 3 gives mode 3, a target starting with "List" gives mode 1,
			// and any other target gives the text editor, mode 2.
			screenMode = (viewMode == 3 ? 3 : (currentItem.getTarget().startsWith("List") ? 1 : 2));
		}
		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		
		// *** configure buttons
		int leftButton = 0; int rightButton = 0;
		// Button names from the screen definition map to FooterView button ids: a missing left
		// name means Back (11). An unknown name crashes on purpose through crashWithMessage.
		if(screenMode == 0){ // section list - from menu
			String buttonName = screenInfo.getLeftButton();
			if(buttonName == null || buttonName.equals("Back")){ leftButton = 11; }
			else if(buttonName.equals("Cancel")){ leftButton = 5; }
			else if(buttonName.equals("Settings")){ leftButton = 1; }
			else if(buttonName.startsWith("Help: ")){ leftButton = 10; }
			else if(buttonName.equals("None")){ leftButton = 0; }
			else { ui.crashWithMessage("Unknown left button type: " + buttonName); }

			buttonName = screenInfo.getRightButton();
			// No right button name leaves rightButton at 0.
			if(buttonName == null){}
			else if(buttonName.equals("Modal Done")){ rightButton = 8; }
			else if(buttonName.equals("Modal Cancel")){ rightButton = 9; }
			else if(buttonName.equals("No Action Save")){ rightButton = 20; }
			else if(buttonName.equals("Settings")){ rightButton = 1; }
			else if(buttonName.startsWith("Help: ")){ rightButton = 10; }
			else { ui.crashWithMessage("Unknown right button type: " + buttonName); }
		} else {
			if(screenMode == 1){ // section list - from options
				leftButton = 11;
				if(currentItem.getHelp() != null){ rightButton = 10; } // allow for screen with no help item
				if(currentItem.getTag() != null && currentItem.getTag() instanceof String){
					String buttonName = (String) currentItem.getTag();
					if(buttonName.startsWith("Add Button - ")){ rightButton = 2; }
					else if(buttonName.startsWith("Add/Edit Button - ")){ rightButton = 13; }
				}
			} else if(screenMode == 2){ // edit text - from options
				// Side fields of a deck with a layout get Back (11) plus button 15 instead of
				// Cancel/Done. Back then saves quietly through action 11 when the text changed.
				if(screenMode == 2 && app.getCurrentDeck() != null && app.getCurrentDeck().hasLayout && currentItem.getKey().startsWith("Side ") && currentItem.getKey().length() == 6){
					isSideEditing = true;
				}
				if(!isSideEditing){
					if(currentItem.getKey().startsWith("Side ") && currentItem.getKey().length() == 6){ leftButton = 5; rightButton = 14; }
					else { leftButton = 5; rightButton = 7; } // cancel and done buttons
				} else { leftButton = 11; rightButton = 15; }
			} else if(screenMode == 3){ // select deck list - from options
				leftButton = 11;
			}
		}
		
		// *** configure title text
		String headerText = null;
		// The header comes from the group title in section-list mode and from the item label
		// otherwise. A leading "* " and anything after a tab are dropped; for example, "* Font\tx"
		// becomes "Font".
		if(screenInfo != null){ headerText = screenInfo.getTitle(); } else { headerText = currentItem.getLabel(); }
		if(headerText.startsWith("* ")){ headerText = headerText.substring(2); }
		if(headerText.contains("\t")){ headerText = headerText.substring(0, headerText.indexOf("\t")); }
		headerText = translateSideName(headerText);
		// "Show ..." keys get a "Show " prefix on the title. This is skipped for Show Max Cards,
		// for labels that already start with Show, and in altGoalMode.
		if(screenInfo == null && currentItem.getKey().startsWith("Show")){
			if(!currentItem.getKey().equals("Show Max Cards")){ if(!currentItem.getLabel().startsWith("Show") && !app.altGoalMode){ headerText = "Show " + headerText; } }
		}
		
		// Header button taps come back as ids into handleAction.
		deckView = new FooterView(this, headerText, true, leftButton, rightButton, new TabListener(){
			@Override public void onAction(int tabButtonID){ handleAction(tabButtonID); } });
		wrapper.addView(deckView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTitle(deckView.getTitle());
		
		// ** add content
		if(screenMode == 2){
			// Keeps the keyboard open and resizes the window so the editor and its footer stay
			// above it.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			contentLayout = new LinearLayout(this); contentLayout.setOrientation(LinearLayout.VERTICAL); wrapper.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			buildEditText();
		} else {
			// Every mode except the editor gets a full-height table whose rows are produced by
			// refreshTable.
			deckList = new TableListView(this, null, false, new RowClickListener(){
				@Override public void onRowClick(TableRow row, boolean onEdit){ onRowClicked(row, onEdit); } });
			refreshTable();
			wrapper.addView(deckList, ui.createLinearParams(-1, -2, 1, 0, 0));
		}
		initLayout(wrapper);
	}
	/**
	 * Set once Tab is pressed in a side editor. Action 18 uses it to show the keyboard-shortcut
	 * tip a single time.
	 */
	private boolean tabKeyPressed;
	/**
	 * Rebuilds the editor area from currentItem, and is called again when Tab moves to another
	 * side. It sets the input type from the item format, installs keyboard shortcuts for side
	 * fields, loads the current value for the viewMode, and adds an optional sub-table and footer
	 * under the text.
	 */
	private void buildEditText(){
		// Clears the previous field, sub-table and footer before building new ones.
		contentLayout.removeAllViews(); // cleanup old edit text
		
		editText = new EditText(this);
		editText.setGravity(Gravity.TOP);
		editText.setClickable(false);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleDp(30));
		editText.setTextColor(AppSettings.getInstance().getDeckDatabase().getSkin().getTextColor());
		
		int padding = ui.scaleDp(20); editText.setPadding(padding, ui.scaleDp(15), padding, ui.scaleDp(15));
		editText.requestFocus();
		
		// Any non-zero format is single-line with a Done key that saves and closes through
		// handleEditorAction.
		if(currentItem.getFormat() != 0){
			editText.setSingleLine();
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				@Override public boolean onEditorAction(TextView view, int id, KeyEvent event){ return handleEditorAction(view, id, event); } });
		}

		// Side fields take Tab and Shift+Tab for next and previous side, Ctrl/Alt+P for previous,
		// and Ctrl/Alt+D for done plus a new card. Only the first key-down is handled, so holding
		// a key does not repeat the jump. Returning true stops the Tab from reaching the text.
		if(currentItem.getKey().startsWith("Side ") && currentItem.getKey().length() == 6){ // handle tab and shift-tab
			editText.setOnKeyListener(new View.OnKeyListener(){ @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					if(event.getRepeatCount() == 0){
						if(keyCode == KeyEvent.KEYCODE_TAB) tabKeyPressed = true;
						if(keyCode == KeyEvent.KEYCODE_TAB && !event.isShiftPressed()){ handleAction(16); return true; }
						if(keyCode == KeyEvent.KEYCODE_TAB &&  event.isShiftPressed()){ handleAction(17); return true; }
						if(keyCode == KeyEvent.KEYCODE_P && (event.isAltPressed() || event.isCtrlPressed())){ handleAction(17); return true; }
						if(keyCode == KeyEvent.KEYCODE_D && (event.isAltPressed() || event.isCtrlPressed())){ app.pendingNewCard = 1; handleAction(18); return true; } } }
				return false; } });
		}
		
		// Format 0 is multi-line text. The autocorrect and capitalisation flags follow two deck
		// database settings: auto-advance adds AUTO_CORRECT, show-card-count adds CAP_SENTENCES,
		// and without auto-advance suggestions are turned off.
		if(currentItem.getFormat() == 0   ){ // Multi-line
			editText.setVerticalScrollBarEnabled(true);
			if(app.getDeckDatabase().getAutoAdvance() && app.getDeckDatabase().getShowCardCount()){
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT); }
			else if(app.getDeckDatabase().getAutoAdvance()){
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT); }
			else if(app.getDeckDatabase().getShowCardCount()){
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
			else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
			// setInputType without the multi-line flag makes the field single-line, so multi-line
			// is turned back on after it.
			editText.setSingleLine(false); // allow multi-line
			if(currentItem.getKey().startsWith("Side ") && currentItem.getKey().length() == 6 && app.getCurrentDeck() != null && app.getCurrentDeck().hasLayout){
				if(currentItem.getKey().equals("Side 2")){ editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); } // no suggestions for layout side 2
			}
		}
		else if(currentItem.getFormat() == 1){ editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT); }
		else if(currentItem.getFormat() == 2){ editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
		else if(currentItem.getFormat() == 3){ editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); }
		else if(currentItem.getFormat() == 4){ editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); }
		else if(currentItem.getFormat() == 5){ editText.setInputType(InputType.TYPE_CLASS_NUMBER); }
		
		// Only layout-side editing tracks changes, because its Back and Tab paths skip saving
		// unchanged text.
		if(isSideEditing){
			editText.addTextChangedListener(new TextWatcher(){
				public void beforeTextChanged(CharSequence str, int start, int count, int after) { }
				public void onTextChanged(CharSequence str, int start, int before, int count) { }
				public void afterTextChanged(Editable str) { textChanged = true; } });
		}
		// On API 16 only, a software layer is set through reflection, and any failure is ignored.
		if(app.getSdkVersion() == 16){
			try { Method m = View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class }); m.invoke(editText, View.LAYER_TYPE_SOFTWARE, new Paint()); }
			catch(Exception e){ } }
		// An empty state set matches every state, so the skin's background colour shows in every
		// state.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {}, new ColorDrawable(app.getDeckDatabase().getSkin().getBackgroundColor()));
		editText.setBackgroundDrawable(drawable);
		
		// add auto correct or help button
		if(currentItem.getKey().startsWith("Side ") && currentItem.getKey().length() == 6 && currentItem.getFormat() == 0 && app.cloudSyncEnabled && !app.getCurrentDeck().isOpen){
			RelativeLayout layout = new RelativeLayout(this); layout.addView(editText, -1, -1);
			View helpButton = ui.createImageButton(this, R.drawable.general_gear_gray_40, 10, 10, 10, 10, 0); helpButton.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v){ openAutoCorrect(); } });
			layout.addView(helpButton, ui.createRelativeParams(80, 80, 11, 0, 12, 0));
			contentLayout.addView(layout, ui.createLinearParams(-1, -2, 1, 0, 0));
		}
		else if(currentItem.getHelp() != null && app.getDeckDatabase().generalShowCollectionList()){
			RelativeLayout layout = new RelativeLayout(this); layout.addView(editText, -1, -1);
			View helpButton = ui.createImageButton(this, R.drawable.general_help_gray, 24, 24, 24, 24, 0); helpButton.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v){ onHelpClicked(); } });
			layout.addView(helpButton, ui.createRelativeParams(80, 80, 11, 0, 12, 0));
			contentLayout.addView(layout, ui.createLinearParams(-1, -2, 1, 0, 0));
		}
		else { contentLayout.addView(editText, ui.createLinearParams(-1, -2, 1, 0, 0)); }
		
		// The starting text depends on scope. "Multi" from the all-decks value means the decks
		// differ, so it shows as an empty field.
		if(viewMode == 0){ editText.setText(actionHandler.getValue(currentItem)); }
		else if(viewMode == 1 || viewMode == 4){ String value = actionHandler.getAllDecksValue(currentItem); if(value.equals("Multi")){ value = ""; } editText.setText(value); }
		else { editText.setText(actionHandler.getDeckValue(currentItem, currentDeck, baseDeck)); }
		// Puts the cursor after the loaded text.
		if(editText.getText() != null){ editText.setSelection(editText.getText().length()); }
		textChanged = false; // reset flag from value changed above
		
		String tempDecksName = null;
		// A sub-table goes under the editor for deck-scoped edits (the By Deck row) or for items
		// with a sub-type (a Bool toggle or a side button). Its taps reach onRowClicked in mode 2.
		if(viewMode == 1 || viewMode == 2 || (viewMode == 0 && currentItem.getSubType() != null)) {
			// add horizontal line
			View row = new LinearLayout(this); row.setBackgroundColor(app.getDeckDatabase().getSkin().getLastRowBottomColor());
			contentLayout.addView(row, -1, ui.scaleDp(1));
			
			TableDef def = new TableDef(); TableSection section = def.addSection(null, null);
			if(viewMode == 1 || viewMode == 2){
				if(app.getDeckDatabase().isByDeckEnabled()){
					section.addSimpleRow(3, "By Deck", null, "", null, true, true, null); } }
			else if(currentItem.getSubType().equals("Bool")){
				OptionItem subItem = (OptionItem) currentItem.getTag();
				String subValue = actionHandler.getValue(subItem);
				section.addRow(13, subItem.getLabel(), null, "", null, 0, false, false, subValue.equals("YES"), true, subItem.isDisabled(), false, subItem);
			} else if(currentItem.getSubType().equals("Button") && currentItem.getKey().startsWith("Side ")){
				section.addRow(0, (String) currentItem.getTag(), null, null, null, 0, false, false, false, true, false, false, null);
			}
			
			deckList = new TableListView(this, def, false, new RowClickListener(){
				@Override public void onRowClick(TableRow row, boolean onEdit){ onRowClicked(row, onEdit); } });
			contentLayout.addView(deckList, -1, -2);
		}
		
		// The deck whose setting is shown. It is used only for per-deck scopes and decides the
		// label: Layout for type 7, Sub-deck when it differs from currentDeck, otherwise Deck.
		Deck selectedDeck = DeckOptions.chooseFallback(currentDeck, baseDeck, currentItem.getKey());
		String hintText = ui.translate(currentItem.getFooter());
		if(viewMode != 0){
			if(viewMode == 1 || viewMode == 4){ tempDecksName = ui.translate("All Decks"); }
			else if(viewMode == 6){ tempDecksName = ui.translate("New Decks"); }
			else {
				String value = null;
				if(selectedDeck.getType() == 7){ value = ui.translate("Layout"); }
				else if(selectedDeck != currentDeck){ value = ui.translate("Sub-deck"); }
				else { value = ui.translate("Deck"); }
				tempDecksName = String.format(Locale.US, "%s: %s", value, selectedDeck.getDisplayName());
			}
		}
		// Without By Deck the scope name is dropped. Otherwise it goes above the item footer, e.g.
		// "Deck: French\n<footer>".
		if(!app.getDeckDatabase().isByDeckEnabled()){ tempDecksName = null; }
		if(tempDecksName != null){ if(hintText == null){ hintText = tempDecksName; } else { hintText = String.format(Locale.US, "%s\n%s", tempDecksName, hintText); } }
		if(hintText != null){
			// add horizontal line
			View row = new LinearLayout(this); row.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getLastRowBottomColor());
			contentLayout.addView(row, -1, ui.scaleDp(1));
			
			TextView footer = ui.createLabel(this, "", false, 23, AppSettings.getInstance().getDeckDatabase().getSkin().getHeaderTextColor(), 0, Gravity.CENTER, false);
			footer.setText(hintText);
			// The footer height is measured for the screen width minus 20dp on each side, plus
			// 20dp of padding, and set exactly so the text is not clipped.
			int calcWidth = ui.getScreenWidth() - ui.scaleDp(20) - ui.scaleDp(20);
			int height = ui.measureTextHeight(footer, calcWidth, false);
			height += ui.scaleDp(20); // padding
			contentLayout.addView(footer, ui.createLinearParamsExact(-1, height, 0, ui.scaleDp(20), ui.scaleDp(20), 0, 0));
		}
	}
	/**
	 * Handles header buttons and keyboard shortcuts. Back (11) saves quietly only for a changed
	 * layout side. Done (7) and done-plus-new-card (18) close only after a successful save. 16 and
	 * 17 step between sides.
	 */
	private void handleAction(int action){
		if(action == 1){ actionHandler.onButton(OptionItem.fromKey("_Settings_"), this); } // settings button
		else if(action == 2){ // add button
			// For a tag like "Add/Edit Button - X" this sends "Add Button - X". Action 3 below
			// sends "Edit Button - X" and takes the header out of edit state.
			OptionItem item = new OptionItem(((String) currentItem.getTag()).replace("/Edit", ""), null, null, null, null, null);
			actionHandler.onButton(item, ScreenActivity.this);
		}
		else if(action == 3){
			OptionItem item = new OptionItem(((String) currentItem.getTag()).replace("Add/", ""), null, null, null, null, null);
			actionHandler.onButton(item, ScreenActivity.this);
			deckView.cancelEdit();
		}
		else if(action == 4){}
		else if(action == 11){ if(isSideEditing && textChanged){ saveText(true); } }
		else if(action == 7){ if(trySave()){ finish(); } }
		else if(action == 20){
			OptionItem item = OptionItem.fromKey("_NoActionSave_");
			actionHandler.onButton(item, this);
		}
		else if(action == 16 || action == 17){
			// && binds tighter than ||, so the move happens when a layout side is unchanged, which
			// skips saving, or when the save succeeds.
			if(isSideEditing && !textChanged || trySave()){
				boolean hasLayout = app.getCurrentDeck().hasLayout;
				int sideID = ui.parseIntSafe(currentItem.getKey().substring(currentItem.getKey().length()-1));
				// Sides wrap around: with a layout there are 3 sides, otherwise 5. For example,
				// next from Side 3 with a layout gives 1, and previous from Side 1 without one
				// gives 5.
				int newID = (sideID >= (hasLayout ? 3 : 5) ? 1 : sideID+1);
				if(action == 17){ newID = (sideID <= 1 ? (hasLayout ? 3 : 5) : sideID-1); }
				// The new side item is created fresh. Its sub-type becomes Button only when the
				// handler returns lookup text for the zero-based side index, and that text is kept
				// as its extra.
				currentItem = new OptionItem("Side " + newID, null, null, "Edit", null, null);
				OptionItem subItem = new OptionItem("Lookup Text in Edit", null, null, null, 0, null, null, null, false, 0, (newID-1));
				String subValue = actionHandler.getValue(subItem); currentItem.setSubType((subValue != null ? "Button" : null)); currentItem.setExtra(subValue);
				buildEditText();
				deckView.setTitle(translateSideName(currentItem.getLabel()), true);
				textChanged = false;
				// Rebuilding the editor replaces the focused field, so the keyboard is asked for
				// again on the new one.
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		else if(action == 18){
			// With cloud sync on and Tab used before, the first done-plus-new-card only shows the
			// shortcut tip and returns without saving. The next press saves.
			if(app.cloudSyncEnabled && tabKeyPressed && !app.bluetoothMsgShown){
				String msg = "Shortcuts are available when editing text with bluetooth keyboards:\n\n" +
												 "tab = next side\n" + "shift+tab = previous side\n" +
												 "control/alt + p = previous side\n" +
												 "control/alt + d = done + new card.";
				ui.showAlert("Tip", msg, 1, null);
				app.bluetoothMsgShown = true; return;
			}
			if(trySave()){ finish(); }
		}
		else if(action == 10){ // help
			if(screenMode == 0){
				// Help text names follow a six-character "Help: " prefix, e.g. "Help: Sync" gives
				// "Sync". The left button is checked first, then the right.
				String value = screenInfo.getLeftButton(); if(value != null && value.startsWith("Help: ")){ value = value.substring(6); } else { value = screenInfo.getRightButton().substring(6); }
				ui.setExtraArgs(value); ui.openActivityAnimated(this, HelpActivity.class); return;
			} if(currentItem.getHelp() != null){ ui.setExtraArgs(currentItem.getHelp()); ui.openActivityAnimated(this, HelpActivity.class); return; } }
		else if(action == 8){ // modal dialog done
			if(screenMode == 0){
				// Modal Done does something only on the Definitions screen.
				if(screenInfo.f().equals("Definitions")){
					OptionItem item = new OptionItem("Define Modal Done", null, null, null, 0, null, null, null, false, 0, null);
					actionHandler.onButton(item, this);
	} } } }
	private boolean trySave(){ return saveText(false); }
	/**
	 * Saves the editor text and returns whether the caller may close. Tabs are stripped and empty
	 * text becomes null. A validation message stops the save, and quiet mode skips the alert.
	 */
	private boolean saveText(boolean quietMode){
		String value = editText.getText().toString().trim().replace("\t", "");
		if(value.equals("")){ value = null; }
		String message = actionHandler.validateValue(currentItem, value);
		if(message != null){
			if(!quietMode){ ui.showAlert(null, message, 1, null); }
			return false;
		}
		// Maximum Interval never saves directly: an unchanged per-deck value counts as saved, and
		// any other value opens a three-option dialog. That returns false, and onUpdateConfirmed
		// stores the value and closes.
		if(currentItem.getKey().equals("Maximum Interval")){
			if(viewMode == 2 && DeckOptions.chooseFallback(currentDeck, baseDeck, "Maximum Interval").getOptions().getMaximumInterval() == ui.parseIntSafe(value)){ return true; }
			DialogListener listener = new DialogListener(){
				@Override public void onDialogResult(String message, String title, int option){ onUpdateConfirmed(message, title, option); } };
			ui.showAlert("Update Existing Cards?", "Update intervals that are over the new limit?", 3, listener);
			return false;
		} else {
			// Global items use setValue; scoped items go to onValueChanged, with true for the
			// all-decks scopes 1 and 4.
			if(viewMode == 0){ actionHandler.setValue(currentItem, value, this); }
			else { actionHandler.onValueChanged(currentItem, value, currentDeck, baseDeck, (viewMode == 1 || viewMode == 4)); }
		}
		return true;
	}
	private void onHelpClicked(){ handleAction(10); }
	/**
	 * Returns the section shown at the given table index. Hidden sections get no table section.
	 */
	private MenuSection visibleSection(int index){
		// Counts only visible sections, as buildSettingsRows does. For sections [A, hidden B, C],
		// index 1 gives C, and an index past the end gives null.
		int visible = -1;
		for(MenuSection sectionInfo : (ArrayList<MenuSection>) screenInfo.getItems()){
			if(sectionInfo.isHidden()){ continue; }
			if(++visible == index){ return sectionInfo; }
		}
		return null;
	}
	/**
	 * The picked colour is stored as a CSS string under the item's key.
	 */
	private void onColorPicked(Color2 color, OptionItem item){ actionHandler.setValue(item, color.toCssString(), this); }
	/**
	 * Appends text to the editor, so it needs the editor mode. A blank current text gets no
	 * separator; otherwise one newline or a blank line separates the two parts, and the cursor
	 * moves to the end.
	 */
	public void appendText(String value, boolean singleNewline){
		if(value == null || value.length() == 0){ return; }
		value = editText.getText().toString().trim() + (editText.getText().toString().trim().length() == 0 ? "" : singleNewline ? "\n" : "\n\n") + value;
		editText.setText(String.format(Locale.US, "%s", value));
		editText.setSelection(editText.getText().length());
	}
	/**
	 * Replaces the section-list group by key from the translation map and redraws. showOptions
	 * builds those keys.
	 */
	public void showScreen(String screen){ screenInfo = (OptionGroup) app.getTranslationMap().get(screen); refreshTable(); }
	/**
	 * The row's section and row indices select the action. Each mode treats the sections its
	 * builder created differently.
	 */
	private void onRowClicked(TableRow row, boolean onEdit){ int type = row.getSectionIndex(); int id = row.getRowIndex();
		if(screenMode == 0){ // screen list
			OptionItem item = (OptionItem) row.getTag();
			String valueType = item.getType();
			String target = item.getTarget();
			Deck selectedDeck = null;
			// A "Screen: " target (8 characters) opens that group as a nested section list, e.g.
			// "Screen: Sync" looks up "Sync".
			if(target != null && target.startsWith("Screen: ")){
				OptionGroup group = (OptionGroup) app.getTranslationMap().get(target.substring(8));
				ui.setExtraArgs(group, actionHandler); ui.openActivity(this, ScreenActivity.class);
			}
			else if(valueType.equals("Bool")){
				// A plain tap stores YES/NO from the row's checked state; a tap on the edit part
				// goes to onButton.
				if(!onEdit){ actionHandler.setValue(item, (row.isChecked() ? "YES" : "NO"), this); }
				else { actionHandler.onButton(item, this); }
			}
			else if(valueType.equals("Definition")){ actionHandler.setValue(item, (row.isChecked() ? "YES" : "NO"), this); }
			else if(valueType.equals("Bool w Right Tap")){
				if(!onEdit){ actionHandler.setValue(item, (row.isChecked() ? "YES" : "NO"), this); }
				else { actionHandler.onButton(item, this); }
			}
			else if(valueType.equals("List Item")){
				// List Item values live under the section's title key. The visible section index
				// maps back to the section, and the row's key is stored with its tag as extra.
				OptionItem listItem = OptionItem.fromKey(visibleSection(type).getTitle());
				listItem.setExtra(item.getTag());
				actionHandler.setValue(listItem, item.getKey(), this);
			}
			else if(valueType.startsWith("Button") && !ui.nonNullString(target).equals("List") || target.equals("Callback")){ actionHandler.onButton(item, this); }
			else if(target.startsWith("Color Picker")){
				// Opens the colour picker with the current colour, or a default. Targets ending in
				// "w Alpha" allow transparency, and the callback stores the result through
				// onColorPicked.
				Color2 color = Color2.parseColorOrDefault(actionHandler.getValue(item), true);
				boolean withAlpha = item.getTarget().endsWith("w Alpha");
				Callback callback = new Callback(){
					@Override public void onResult(Object value, Object tag){ onColorPicked((Color2) value, (OptionItem) tag); } };
				ui.setExtraArgs(color, withAlpha, item, callback); ui.openActivity(this, ColorPickerActivity.class);
			}
			else if(target.equals("Image Picker")){
				// The key is kept in a field because the picker result arrives later in
				// onActivityResult with request code 2.
				pendingImageKey = item.getKey();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, 2);
			}
			else {
				// Other targets open a nested value screen whose viewMode is deckMode: 1 for an
				// "All Deck" suffix, 2 for "Current Deck" with the current and selected decks,
				// otherwise 0.
				Deck deck = null; int deckMode = 0;
				if(target.endsWith("All Deck")){ deckMode = 1; }
				else if(target.endsWith("Current Deck")){ deck = app.getCurrentDeck(); selectedDeck = app.getSelectedDeck(); deckMode = 2; }
				ui.setExtraArgs(item, new Integer(deckMode), deck, selectedDeck, actionHandler); ui.openActivity(this, ScreenActivity.class);
			} }
		else if(screenMode == 1){ // selection list
			// Section 0 holds the choices and the row index selects from sideNames. Card Order
			// redraws at once so the check mark moves.
			if(type == 0){
				String value = sideNames.get(id);
				if(viewMode == 0){ actionHandler.setValue(currentItem, value, this); }
				else { actionHandler.onValueChanged(currentItem, value, currentDeck, baseDeck, (viewMode == 1 || viewMode == 4)); }
				if(currentItem.getKey().equals("Card Order")){ refreshTable(); }
			} else if(type == 1 && viewMode == 0 && currentItem.getSubType() != null){
				// With viewMode 0 and a sub-type, section 1 is the Bool toggle. Otherwise it holds
				// the By Deck row, which opens the deck picker (viewMode 3).
				OptionItem subItem = (OptionItem) currentItem.getTag();
				actionHandler.setValue(subItem, (row.isChecked() ? "YES" : "NO"), this);
			} else if(type == 1){
				ui.setExtraArgs(currentItem, 3, null, null, actionHandler); ui.openActivity(this, ScreenActivity.class);
			} else if(type == 2){
				// Section 2 exists only for scoped items with a sub-type. A Value 1 sub-option
				// opens its own editor for the current deck; other sub-types are sent as buttons
				// keyed by the sub-type.
				if(currentItem.getSubType().equals("Value 1")){
					OptionItem subItem = (OptionItem) currentItem.getTag();
					ui.setExtraArgs(subItem, 2, app.getCurrentDeck(), app.getSelectedDeck(), actionHandler); ui.openActivity(this, ScreenActivity.class);
				} else {
					OptionItem subItem = OptionItem.fromKey(currentItem.getSubType());
					actionHandler.onButton(subItem, this);
				} } }
		else if(screenMode == 2){
			// Tapping a sub-row saves the typed text first, unless the field is empty. A failed
			// save ignores the tap.
			if(editText.getText().toString().length() == 0 || trySave()){
				if(viewMode == 0 && currentItem.getSubType() != null){
					if(currentItem.getSubType().equals("Bool")){
						OptionItem subItem = (OptionItem) currentItem.getTag();
						actionHandler.setValue(subItem, (row.isChecked() ? "YES" : "NO"), this);
					} else if(currentItem.getSubType().equals("Button") && currentItem.getKey().startsWith("Side ")){
						actionHandler.onButton(currentItem, this);
					}
				} else { ui.setExtraArgs(currentItem, 3, null, null, actionHandler); ui.openActivity(this, ScreenActivity.class); } } }
		else if(screenMode == 3){
			// Picker sections map to viewModes: section 0 (All Decks) gives 4, section 1 (single
			// decks) gives 5, and section 2 (New Decks) gives 6.
			int deckMode = type + 4;
			Deck deck = null;
			if(type == 1){ deck = (Deck) row.getTag(); }
			// Card Theme opens its own screen and passes whether All Decks was picked.
			if(currentItem.getKey().equals("Card Theme")){
				ui.setExtraArgs(deck, type == 0, Boolean.FALSE); ui.openActivity(this, ThemeCardActivity.class);
			} else {
				// Layout decks (type 7) take their options from the parent deck, while the picked
				// deck goes along as the base deck.
				Deck options = (deck == null ? null : (deck.getType() == 7 ? deck.getParentDeck() : deck));
				ui.setExtraArgs(currentItem, deckMode, options, deck, actionHandler); ui.openActivity(this, ScreenActivity.class); } } }
	/**
	 * Builds the choice list: one check row per choice with the current value checked. A footer
	 * names the scope, followed by optional By Deck and sub-option sections.
	 */
	private void buildValueRows(TableDef def){ // toggle a TF or pick from a section list
		// "Multi" means the decks differ, so the value becomes empty and no choice is checked.
		String tempValue = null; if(viewMode == 0){ tempValue = actionHandler.getValue(currentItem); }
		else if(viewMode == 1 || viewMode == 4){ tempValue = actionHandler.getAllDecksValue(currentItem); if(tempValue.equals("Multi")){ tempValue = ""; } }
		else { tempValue = actionHandler.getDeckValue(currentItem, currentDeck, baseDeck); }

		Deck selectedDeck = DeckOptions.chooseFallback(currentDeck, baseDeck, currentItem.getKey());
		// section heading and footer text
		String decksName = null;
		String hintText = ui.translate(currentItem.getFooter());
		if(viewMode == 0){ decksName = null; }
		else if(viewMode == 1 || viewMode == 4){ decksName = ui.translate("All Decks"); }
		else if(viewMode == 6){ decksName = ui.translate("New Decks"); }
		else {
			String value = null;
			if(selectedDeck.getType() == 7){ value = ui.translate("Layout"); }
			else if(selectedDeck != currentDeck){ value = ui.translate("Sub-deck"); }
			else { value = ui.translate("Deck"); }
			decksName = String.format(Locale.US, "%s: %s", value, selectedDeck.getDisplayName());
		}
		// As in the editor footer, the scope name is shown only with By Deck enabled and goes
		// above the item footer.
		if(!app.getDeckDatabase().isByDeckEnabled()){ decksName = null; }
		if(decksName != null){ if(hintText == null){ hintText = decksName; } else { hintText = String.format(Locale.US, "%s\n%s", decksName, hintText); } }

		TableSection section = def.addSection(null, hintText);
		
		// Kept in a field because onRowClicked maps section 0 row indices back to these strings.
		sideNames = actionHandler.getChoices(currentItem);
		for(String sideName : sideNames){
			String lookupText = sideName+" | "+currentItem.getKey();
			// For Show Side First, a side the current deck has renamed shows its own text instead
			// of the lookup key, e.g. a deck naming side 1 "Word".
			if(currentItem.getKey().equals("Show Side First")){ // show side names of the current deck
				if(sideName.equals("Side 1") && !app.getCurrentDeck().getTextAt(0).equals("Text 1")){ lookupText = app.getCurrentDeck().getTextAt(0); }
				if(sideName.equals("Side 2") && !app.getCurrentDeck().getTextAt(1).equals("Text 2")){ lookupText = app.getCurrentDeck().getTextAt(1); }
			}
			section.addRow(14, sideName, lookupText, sideName.equals(tempValue), null);
		}
		
		// Section 1 is added for scopes 1 and 2 even when By Deck is off, so the section indices
		// onRowClicked expects stay the same.
		if(viewMode == 1 || viewMode == 2){
			section = def.addSection("", null);
			if(app.getDeckDatabase().isByDeckEnabled()){
				section.addSimpleRow(3, "By Deck", null, "", null, true, true, null); }
			// Value 1 options seg 2
			if(currentItem.getSubType() != null && (app.getCurrentDeck().getOptions().getMode() == 2 || app.getCurrentDeck().getOptions().getMode() == 3 || currentItem.getKey().startsWith("Font Name "))){
				section = def.addSection("", null);
				if(currentItem.getSubType().equals("Value 1")){
					OptionItem subItem = (OptionItem) currentItem.getTag();
					String subValue = actionHandler.getDeckValue(subItem, currentDeck, baseDeck);
					section.addSimpleRow(6, subItem.getLabel(), subValue, "", "", true, true, null);
				} else {
					String subValue = actionHandler.getDeckValue(OptionItem.fromKey(currentItem.getSubType()), app.getCurrentDeck(), null);
					section.addSimpleRow(3, subValue, null, "", null, true, true, null);
				} } }
		else if(viewMode == 0 && currentItem.getSubType() != null){
			// Bool options seg 2
			section = def.addSection("", null);
			if(currentItem.getSubType().equals("Bool")){
				OptionItem subItem = (OptionItem) currentItem.getTag();
				String subValue = actionHandler.getValue(subItem);
				section.addRow(13, subItem.getLabel(), null, "", null, 0, false, false, subValue.equals("YES"), true, subItem.isDisabled(), false, subItem);
			}
		}
	}
	/**
	 * Builds the deck picker in three sections: All Decks, each deck with its value, and New
	 * Decks. Each value is shown as "value | key" so the table can look it up.
	 */
	private void buildDeckRows(TableDef def){ // - pick directly from list of decks
		// section 1
		TableSection section = def.addSection(null, null);
		section.addSimpleRow(6, "All Decks", String.format(Locale.US, "%s | %s", actionHandler.getAllDecksValue(currentItem), currentItem.getKey()), "", "", true, true, null);
		// section 2
		section = def.addSection("", null);
		// Known option keys pass 2 instead of 0 as the flatten mode.
		ArrayList<Deck> decks = Deck.flattenForReview(app.getItems(), true, false, true, (DeckOptions.isKnownOptionKey(currentItem.getKey()) ? 2 : 0), false);
		for(Deck deck : decks){
			Deck options = deck;
			// Layout decks (type 7) show the parent's value, are indented, and keep the deck
			// itself as the row tag.
			if(options.getType() == 7){ options = deck.getParentDeck(); }
			TableRow row = section.addRow(6, (deck.getType() == 7 ? "       "+deck.getDisplayName() : deck.getDisplayName()),
			String.format(Locale.US, "%s | %s", actionHandler.getDeckValue(currentItem, options, deck), currentItem.getKey()), null, "",
			0, true, false, false, true, false, false, deck);
			// For known option keys, style 1 marks regular decks on default options, layouts whose
			// parent has custom options, and dirty decks.
			if(DeckOptions.isKnownOptionKey(currentItem.getKey()) && ((deck.getType() != 7 && deck.getOptions().isDefault()) || (deck.getType() == 7 && !deck.getParentDeck().getOptions().isDefault()) || deck.isDirty())){
				row.setStyle(1);
		} }
		// New Decks is left out only when new decks are restricted, not allowed, and animateCards
		// is on.
		if(app.getDeckDatabase().hasNewDecksRestriction() && !app.getDeckDatabase().allowsNewDecks() && app.animateCards){}
		else {
			// section 3
			section = def.addSection("", null);
			section.addSimpleRow(6, "New Decks", String.format(Locale.US, "%s | %s", actionHandler.getDeckValue(currentItem, null, null), currentItem.getKey()), "", "", true, true, null);
	} }
	/**
	 * Rebuilds the table for the mode. Mode 2 (editor) gets an empty definition because it has no
	 * builder here.
	 */
	private void refreshTable(){
		TableDef def = new TableDef();
		if(screenMode == 0){ buildSettingsRows(def); }
		else if(screenMode == 1){ buildValueRows(def); }
		else if(screenMode == 3){ buildDeckRows(def); }
		deckList.setTableDef(def);
	}
	/**
	 * Builds the section list from the group definition, one table section per visible menu
	 * section. Each row type comes from the item's type string, and unknown types crash.
	 */
	private void buildSettingsRows(TableDef def){ // rows for each option section of the screen
		// Counts every section, hidden ones too, so counter 0 always means the first listed
		// section.
		int counter = -1; // section counter
		for(final MenuSection sectionInfo : (ArrayList<MenuSection>) screenInfo.getItems()){
			counter++; if(sectionInfo.isHidden()){ continue; }
			// A title ending in "_" gives a section with no header.
			String title = sectionInfo.getTitle(); if(title != null && title.endsWith("_")){ title = null; } TableSection section = def.addSection(ui.translate(title), ui.translate(sectionInfo.getFooter()));
			if(screenInfo != null && (screenInfo.f().equals("Guide Me") || screenInfo.f().equals("Quizlet Info"))){ section.setSpacing(3); }
			
			for(final OptionItem optionItem : (ArrayList<OptionItem>) sectionInfo.getItems()){
				if(optionItem.isHidden()){ continue; }
				String valueType = optionItem.getType(); // Value item types
				String value = null;
				// Value lookup order: all-decks target, current-deck target, List Item (stored
				// under the section title), then plain getValue. Button types get no value.
				if(optionItem.getTarget() != null && optionItem.getTarget().endsWith("All Deck")){
					value = actionHandler.getAllDecksValue(optionItem);
				}
				else if(optionItem.getTarget() != null && optionItem.getTarget().endsWith("Current Deck")){
					value = actionHandler.getDeckValue(optionItem, app.getCurrentDeck(), app.getSelectedDeck());
				}
				else if(optionItem.getType().equals("List Item")){ value = actionHandler.getValue(OptionItem.fromKey(sectionInfo.getTitle())); } // value is stored under the section title
				else if(!valueType.startsWith("Button")){ value = actionHandler.getValue(optionItem); }
				if(valueType.equals("Button")){
					section.addRow(3, optionItem.getLabel(), null, (optionItem.getKey().equals("Deck for Copy/Move") ? null : ""),
							null, 0, false, false, false, true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Button L")){
					section.addRow(0, optionItem.getLabel(), null, "", null, 0, false, false, false, true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Button w Arrow")){
					if(optionItem.getBadge() == 0){
						section.addRow(3, optionItem.getLabel(), null, "", null, 0, true, false, false, true, optionItem.isDisabled(), false, optionItem);
					} else {
						section.addRow(4, optionItem.getLabel(), null, "", null, optionItem.getBadge(), true, false, false, true, optionItem.isDisabled(), false, optionItem);
				} }
				else if(valueType.equals("Button L w Arrow")){
					section.addRow(0, optionItem.getLabel(), null, "", null, 0, true, false, false, true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Button w Subtext") || valueType.equals("Button w Subtext L")){
					TableRow row = section.addRow(5, optionItem.getLabel(), null, null, null, 0, false, false, false, true, optionItem.isDisabled(), false, optionItem);
					if(valueType.equals("Button w Subtext L")){ row.setStyle(1); }
				}
				else if(valueType.equals("Definition")){
					section.addRow(32, optionItem.getLabel(), null, null, null, 0, false, false, false, true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Value 1")){
					// Display-only rewrites, e.g. "0" becomes "All" for card counts, Quiz Time
					// Limit "5" becomes "5 min", and TTS Pause "0.0" becomes "Off".
					if(value != null && value.equals("Short Term Goal / Leitner")){ value = "Short Term Goal"; } // shorter wording
					if(value != null && value.equals("Short-Term Goal / Leitner")){ value = "Short-Term Goal"; }
					if(optionItem.getKey().equals("Show Side First")){ // show side names of the current deck
						if(value.equals("Side 1") && !app.getCurrentDeck().getTextAt(0).equals("Text 1")){ value = ui.translate(app.getCurrentDeck().getTextAt(0)); }
						if(value.equals("Side 2") && !app.getCurrentDeck().getTextAt(1).equals("Text 2")){ value = ui.translate(app.getCurrentDeck().getTextAt(1)); }
					}
					// A Voice key ending in a digit shows that slot's label, e.g. "Voice 2" asks
					// for slot index 1.
					if(optionItem.getKey().startsWith("Voice ") && value.equals("Android TTS")){
						int voiceID = ui.parseIntSafe(optionItem.getKey().substring(optionItem.getKey().length()-1));
						value = TtsManager.getSlotLabel(app.getCurrentDeck(), voiceID-1);
					}
					if(optionItem.getKey().equals("Show Max Cards") && value.equals("0")){ value = "All"; }
					if(optionItem.getKey().equals("Quiz Card Count") && value.equals("0")){ value = "All"; }
					if(optionItem.getKey().equals("Quiz Time Limit")){ if(value.equals("0")){ value = "Off"; } else { value += " " + ui.translate("min"); } }
					if(optionItem.getKey().equals("Game Speed")){ value += " " + ui.translate("sec"); }
					if(optionItem.getKey().startsWith("TTS Pause")){ if(value.equals("0.0")){ value = "Off"; } else { value += " " + ui.translate("sec"); } }
					String lookupText = value+" | "+optionItem.getKey(); // append section name
					// Items whose target is Edit get no lookup subtext.
					String subtext = (optionItem.getTarget() != null && optionItem.getTarget().equals("Edit") ? null : lookupText);
					section.addRow(6, optionItem.getLabel(), value, "", subtext, 0, true, false, false, true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Value 1 No Edit")){
					section.addSimpleRow(6, optionItem.getLabel(), value, "", null, false, false, optionItem);
				}
				else if(valueType.equals("Value 1 w Subtext")){
					section.addSimpleRow(12, optionItem.getLabel(), value, null, value+" | "+optionItem.getKey(), true, true, optionItem);
				}
				else if(valueType.equals("Value 2") || valueType.equals("Value 2 No Bold")){
					boolean doGroupFix = false;
					if(screenInfo != null && screenInfo.f().equals("Lib2 Join Group") && optionItem.isDisabled()){ doGroupFix = true; }
					// Passwords are shown as one bullet per character: a string of NULs as long as
					// the value is turned into bullets.
					if(optionItem.getKey().contains("Password") && value != null){ value = new String(new char[value.length()]).replace("\0", "\u2022"); }
					section.addRow(7, optionItem.getLabel(), value, "", null, 0, !optionItem.isDisabled(), false, false, !optionItem.isDisabled(), doGroupFix, false, optionItem);
					// Bold and value width are set on the whole table, not the row, so one such
					// item affects every row.
					if(valueType.equals("Value 2 No Bold")){ def.setBold(false); }
					if(screenInfo.getValueWidth() != 0){ def.setValueWidth(screenInfo.getValueWidth()); }
				}
				else if(valueType.equals("Value 2 No Edit") || valueType.equals("Value 2 Lib") || valueType.equals("Value 2 Comment")){
					boolean isComment = valueType.equals("Value 2 Comment");
					section.addSimpleRow((valueType.equals("Value 2 No Edit") ? 7 : 8), optionItem.getLabel(), value, "", null, isComment, isComment, optionItem);
					def.setBold(false);
					if(screenInfo.getValueWidth() != 0){ def.setValueWidth(screenInfo.getValueWidth()); }
				}
				else if(valueType.startsWith("Text")){
					section.addSimpleRow(1, value, null, null, null, false, false, null); int rowFontSize;
					// A non-zero format is used as the font size; otherwise small screens get 21
					// and others 24.
					if(optionItem.getFormat() != 0){ rowFontSize = optionItem.getFormat(); } else { rowFontSize = (ui.isSmallScreen() ? 21 : 24); }
					((TableRow) section.getRows().get(section.getRows().size()-1)).setFontSize(rowFontSize);
					def.setBold(false);
				}
				else if(valueType.equals("Bool")){
					// Select Cat Toggle rows in the first section get null right text instead of
					// an empty string.
					boolean showRight = true; if(optionItem.getKey().startsWith("Select Cat Toggle ") && counter == 0){ showRight = false; }
					section.addRow(13, optionItem.getLabel(), null, (showRight ? "" : null), null, 0, false, false, value.equals("YES"), true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Bool w Right Tap")){
					section.addRow(30, optionItem.getLabel(), null, "", null, 0, false, false, value.equals("YES"), true, optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("List Item")){
					// A List Item is checked when its key equals the value stored under the
					// section title. Disabled items cannot be selected.
					section.addRow(14, optionItem.getLabel(), null, "", null, 0, false, false, (optionItem.getKey().equals(value)), !optionItem.isDisabled(), optionItem.isDisabled(), false, optionItem);
				}
				else if(valueType.equals("Value 1 Color")){
					section.addSimpleRow(11, optionItem.getLabel(), value, "", null, true, true, optionItem);
				}
				else {
					// Crashes on purpose so a new type string cannot be shown silently with no
					// row.
					ui.crashWithMessage("Unknown screen view 1: " + valueType); } } }
	}
	/**
	 * Picks one of four screens, e.g. global and basic give "Global Options - Basic".
	 */
	public void showOptions(boolean global, boolean basicMode){
		String key = "Deck Options - ";
		if(global){ key = "Global Options - "; }
		if(basicMode){ key += "Basic"; } else { key += "Adv"; }
		showScreen(key);
	}
    /**
     * Sets the flag first so onRestart re-applies the input type after the Auto Correct screen
     * closes.
     */
    public void openAutoCorrect(){ autoCorrectOpened = true;
		OptionGroup savedGroup = (OptionGroup) app.getTranslationMap().get("Auto Correct");
		ui.openActivityAnimatedWithArgs(this, ScreenActivity.class, savedGroup, app.getDataStore());
	}
	/**
	 * Runs when a nested screen closes. It refreshes the table with any changed values, opens the
	 * Sync Log when the count is 6 and restores the editor after Auto Correct.
	 */
	@Override protected void onRestart(){ super.onRestart();
		// These two layout screens drop the selected deck when the user comes back to them.
		if(screenInfo != null && (screenInfo.f().equals("Deck Options - SubLayout Top") || screenInfo.f().equals("Deck Options - ComboType2 Top"))){ app.setSelectedDeck(null); }
		if(screenMode != 2){ refreshTable(); }
		
		// A count of 6 resets the sort order and opens the Sync Log screen.
		if(app.getSomeCount() != 0 && app.getSomeCount() == 6){
			int savedSyncCount = app.getSomeCount();
			app.setSortOrder(0);
			if(savedSyncCount == 6){
				OptionGroup savedGroup = (OptionGroup) app.getTranslationMap().get("Sync Log");
				ui.setExtraArgs(savedGroup, app.getDataStore()); ui.openActivity(this, ScreenActivity.class);
		} }
		// Repeats the multi-line input setup from buildEditText, because Auto Correct may have
		// changed the settings it reads.
		if(autoCorrectOpened){ autoCorrectOpened = false;
			if(app.getDeckDatabase().getAutoAdvance() && app.getDeckDatabase().getShowCardCount()){
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT); }
			else if(app.getDeckDatabase().getAutoAdvance()){
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT); }
			else if(app.getDeckDatabase().getShowCardCount()){
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
			else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
			editText.setSingleLine(false); // allow multi-line
			if(editText.getText() != null){ editText.setSelection(editText.getText().length()); }
		}
	}
	/**
	 * A login started earlier finishes when the activity returns. The flag is cleared before
	 * handling so a later resume does not handle it again.
	 */
	@Override protected void onResume(){ super.onResume();
		if(app.getAppStorage().loginStarted){ app.getAppStorage().loginStarted = false;
			app.getAppStorage().handleResult(null);
	} }
	@Override protected void onStart(){ super.onStart(); }
}
