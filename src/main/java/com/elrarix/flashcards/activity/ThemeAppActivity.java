/*
 * Shows the app's themes grouped into collapsible groups, lets the user pick the active theme, and
 * edits themes, groups and background pictures through option screens. The rows list holds one
 * ItemEntry per visible table row, so a row index is also a rows index. Edit screens are
 * OptionGroups kept in the shared translation map. Each one is opened in a ScreenActivity, which
 * calls back through screenListener into getValue, setValue, getChoices, validateValue and
 * onButtonClick. Those read and write editTheme and the add-theme or add-picture staging fields.
 * Cloud import and export run on worker threads, set taskRunning and a loading dialog, and post
 * their results back through the helper's handler.
 */
package com.elrarix.flashcards.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.deck.AppTheme;
import app.deck.CardTheme;
import app.deck.Deck;
import app.deck.ThemeGroup;

import app.model.Color2;
import app.model.DocumentInfo;
import app.model.FileEntry;
import app.model.ItemEntry;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.EditBar;
import app.tableview.FooterView;
import app.tableview.TableListView;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;

import callbacks.ActionHandler;
import callbacks.DialogListener;
import callbacks.FooterActionListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

//-----------------------------------------------------------------------------
public class ThemeAppActivity extends BaseActivity {

	/**
	 * Shared helper singleton, used for dialogs, opening activities, parsing, file access and the
	 * main-thread handler.
	 */
	private final AppHelper services;
	/**
	 * Shared settings singleton that holds the theme group list, the deck database, cloud storage
	 * and the translation map where the edit screens live.
	 */
	private final AppSettings appState;
	/**
	 * ItemEntry objects in table order, filled by rebuildRows. A group entry has value set and
	 * rank 0 (collapsed) or 1 (opened). A theme entry has extra set and rank 2.
	 */
	ArrayList rows;
	
	/**
	 * Theme currently in use as the skin; its id is written to the deck database each time it
	 * changes.
	 */
	private AppTheme selectedTheme;
	/**
	 * Theme that the edit screens, getValue, setValue, import and export act on, set by a long
	 * press or by a tap in edit mode.
	 */
	private AppTheme editTheme;
	/**
	 * Group that the two group edit screens and the "Group Hidden" and "Edit Group" keys act on.
	 */
	private ThemeGroup editGroup;
	/**
	 * ScreenActivity that started the current confirmation dialog or background task, so later
	 * callbacks can reload it, finish it or show the loading dialog over it.
	 */
	private ScreenActivity screen;
	/**
	 * Pictures chosen on the add-picture screen; they are cleared when that screen opens and
	 * written to disk by "Add Picture - Add".
	 */
	private Bitmap portraitBitmap;
	private Bitmap landscapeBitmap;
	/**
	 * Name, source theme and target group staged for the "Add App Theme" screen until "Add Create"
	 * is pressed.
	 */
	private String newThemeName;
	private AppTheme addSourceTheme;
	private ThemeGroup targetGroup;
	private String newPictureName;
	/**
	 * Adapter created in onCreate and passed with every opened screen, so that each ScreenActivity
	 * reports back to this activity.
	 */
	private ActionHandler screenListener;
	/**
	 * Theme names found in the cloud "_Themes/" folder, with the file-name prefix and suffix
	 * removed; ListImportFilesTask refills it.
	 */
	ArrayList importFileNames;
	
	//-----------------------------------------------------------------------------
	public ThemeAppActivity() {
		// Both singletons are fetched once at construction, before onCreate runs.
		services = AppHelper.getInstance();
		appState = AppSettings.getInstance();
	}
	
	//------------------------------------------------------------------------------
	private class ListImportFilesTask implements Runnable {
		
		/**
		 * Runs on a worker thread started by startImportList and builds the list of importable
		 * theme names.
		 */
		@Override
		public void run() {

			// The list is reused and cleared, so an earlier import attempt leaves no stale names.
			if (importFileNames == null)
				importFileNames = new ArrayList();
			else
				importFileNames.clear();
			// Links are scanned only when path is null. Otherwise the list stays empty and
			// showImportFileList reports that nothing was found.
			DocumentInfo lsInfo = appState.getAppStorage().readText("_Themes/");
			if (lsInfo.path == null) {
				// Only files named "App Theme <name>.txt" are kept, which is the same pattern
				// ExportThemeTask writes. For example, "App Theme Ocean.txt" loses its last 4
				// characters, giving "App Theme Ocean", then its first 10, giving "Ocean".
				for (FileEntry link : (ArrayList<FileEntry>)lsInfo.links) {
					if (link.name.startsWith("App Theme ") && link.name.endsWith(".txt"))
						importFileNames.add(link.name.substring(0, link.name.length() - 4).substring(10));
				}
			}

			// UI work must run on the main thread, so the result is handed to showImportFileList
			// through the handler.
			services.getHandler().post(new Runnable() {
				@Override
				public void run() {
					showImportFileList();
				}
			});
		}
	}
	
	//------------------------------------------------------------------------------
	private class ImportThemeTask implements Runnable {
		
		/**
		 * Bare theme name chosen from the import list; the file path is rebuilt from it in run.
		 */
		String themeName;

		public ImportThemeTask(String themeName) {
			this.themeName = themeName;
		}
			
		/**
		 * Downloads one theme file off the main thread, then applies it to editTheme on the main
		 * thread.
		 */
		@Override
		public void run() {

			// path carries the error text and title carries the downloaded file content. The
			// parsed text is loaded into editTheme on the main thread after the post.
			DocumentInfo txInfo = appState.getAppStorage().readDeckFile("_Themes/App Theme " + themeName + ".txt", null);
			final String error = txInfo.path;
			final String text = txInfo.title;
			
			services.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// The imported text replaces the settings of editTheme, the theme currently
					// being edited, rather than creating a new theme. For a plain-named theme it
					// also becomes the base definition, so "Reset to Default" later goes back to
					// the imported settings.
					if (error == null) {
						editTheme.loadFromTabText(text);
						if (editTheme.isPlainName())
							editTheme.saveAsBaseDef();
					}
					// Called on success and on error alike, so the loading dialog and taskRunning
					// are always released.
					finishImport(error);
				}
			});
		}
	}
	
	//------------------------------------------------------------------------------
	private void startThemeImport(String themeName) {
		// taskRunning is set before the thread starts and cleared in finishImport. The loading
		// dialog is shown over the screen saved by the "Import File Selected" handler.
		appState.taskRunning = true;
		services.showLoadingDialog(screen);
		new Thread(new ImportThemeTask(themeName)).start();
	}
	
	//------------------------------------------------------------------------------
	private void finishImport(String error) {
		// Ends the import started in startThemeImport and undoes its dialog and flag first, on
		// either outcome.
		services.dismissDialog();
		appState.taskRunning = false;
		if (error != null)
			services.showAlert("Import Error", error, 1, null);
		else {
			// On success the views are redrawn with the new theme values and the import list
			// screen in this.screen is closed.
			refreshScreen();
			screen.finish();
		}
	}
	
	//------------------------------------------------------------------------------
	private void showImportFileList() {
		// Ends the task started by startImportList.
		services.dismissDialog();
		appState.taskRunning = false;
		if (importFileNames.size() == 0) {
			services.showAlert(null, "Nothing found to import.", 1, null);
			return;
		}
		// The local variable screen hides the field of the same name and refers to the shared "App
		// Theme Import" group, which is cleared and refilled on each call.
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("App Theme Import");
		screen.clear();
		screen.d(null, null);
		for (String fileName : (ArrayList<String>)importFileNames)
			screen.b(0, "Import File Selected", fileName, "Button L", null, 0, null, null, null, false, 0, fileName);
		services.setExtraArgs(screen, screenListener);
		services.openActivity(this, ScreenActivity.class);
	}
	
	//------------------------------------------------------------------------------
	private void startImportList() {
		// The cloud listing needs a logged-in storage account; without one no thread starts and
		// taskRunning stays unchanged.
		if (!appState.getAppStorage().isLoggedIn()) {
			services.showAlert(null, "User is not logged in.", 1, null);
			return;
		}
		
		appState.taskRunning = true;
		services.showLoadingDialog(screen);
		new Thread(new ListImportFilesTask()).start();
	}
	
	//-----------------------------------------------------------------------------
	private void rebuildRows() {
		// Rebuilds the rows from the group list each time. Outside edit mode, hidden groups,
		// groups whose themes are all hidden and hidden themes are left out, but the selected
		// theme and its group always stay. For example, with the selected theme a2 in group A
		// (where a1 is hidden) and a visible group B, rows become [A rank 1, a2 rank 2, B rank 0].
		rows.clear();
		boolean inEdit = deckView.getInEdit();
		for (ThemeGroup group : (ArrayList<ThemeGroup>)appState.getDeckList()) {
			int groupUnlocked = 0;
			// groupUnlocked becomes 1 only for a group that is not marked hidden ("Group Hidden"
			// maps to isActive) and has at least one theme that is not locked.
			if (!group.isActive()) {
				for (AppTheme theme : (ArrayList<AppTheme>)group.getItems())
					if (!theme.isLocked())
						groupUnlocked = 1;
			}
			// The selected theme's group is opened, and in edit mode every group is opened, so
			// every theme can be reached.
			int groupOpened = (selectedTheme != null && group == selectedTheme.getGroup() || inEdit) ? 1 : 0; 
			if (!inEdit)
				if (groupUnlocked == 0 && (selectedTheme == null || group != selectedTheme.getGroup()))
					continue;
			// The group rank is 0 or 1 to match groupOpened; onRowClick and buildTableDefinition
			// use that rank to tell collapsed groups from opened ones.
			ItemEntry entry = new ItemEntry(group.getName(), group, null, groupOpened, 0);
			rows.add(entry);
			if (groupOpened == 1) {
				for (AppTheme theme : (ArrayList<AppTheme>)group.getItems()) {
					if (theme.isLocked() && !inEdit && theme != selectedTheme)
						continue;
					entry = new ItemEntry(theme.getName(), null, theme, 2, 0);
					rows.add(entry);
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------
	private void onFooterClick(int buttonIndex) {
	}
	
	//-----------------------------------------------------------------------------
	private void onRowClick(TableRow clickedRow, boolean longClick) {
		// The row index is read right away because rows and the table are rebuilt below, which
		// would make it stale.
		clickedRow.clearSelection();
		int rowIndex = clickedRow.getRowIndex();
		
		ItemEntry entry = (ItemEntry)rows.get(rowIndex);
		ThemeGroup group = (ThemeGroup)entry.value;
		AppTheme theme = (AppTheme)entry.extra;
		int rank = entry.rank;
		
		// A long press on a theme outside edit mode opens that theme's editor. A long press on
		// anything else does nothing.
		if (longClick) {
			if (rank == 2 && !deckView.getInEdit()) {
				editTheme = theme;
				// The "Edit App Theme" group is filled from editTheme before it opens, so
				// editTheme must be set first.
				buildThemeScreen();

				OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme");
				services.setExtraArgs(screen, screenListener);
				services.openActivity(this, ScreenActivity.class);
			}
			return;
		}

		if (deckView.getInEdit()) {
			// In reorder mode a tap is the drop target. The row picked up first and the tapped row
			// go to moveRow.
			if (deckList.getInReorder()) {
				int fromRowIndex = deckList.getInitalSelectedReorderTableRow().getRowIndex();
				int toRowIndex = rowIndex;
				moveRow(fromRowIndex, toRowIndex);
				return;
			}

			if (group != null) {
				editGroup = group;
				// User-named groups get the screen with an editable name and a Delete button;
				// other groups get the read-only screen.
				OptionGroup screen = (OptionGroup)appState.getTranslationMap().get(editGroup.isNameLiteral() ? "Edit User App Theme Group" : "Edit App Theme Group");
				services.setExtraArgs(screen, screenListener);
				services.openActivity(this, ScreenActivity.class);
				return;
			}

			editTheme = theme;
			buildThemeScreen();

			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
			return;
		}
		// Outside edit mode, a tap on a collapsed group selects that group's first theme and a tap
		// on a theme selects it. A tap on an opened group (rank 1) leaves the selection unchanged.
		AppTheme newSelected = selectedTheme;
		switch (rank) {
		case 0:  // Collapsed group
			newSelected = (AppTheme)group.getItems().get(0);
			break;
		case 2:  // Theme
			newSelected = theme;
			break;
		}
		// Only a real change writes the skin id, redraws with the new theme and rebuilds the list,
		// which opens the newly selected theme's group.
		if (newSelected != selectedTheme) {
			selectedTheme = newSelected;
			appState.getDeckDatabase().setSkinId(selectedTheme.getThemeId());
			refreshScreen();
			rebuildRows();
			deckList.setTableDef(buildTableDefinition());
		}
	}
	
	//------------------------------------------------------------------------------
	private void onDialogResult(String desc, String btnText, int buttonIndex) {
		// Dialog callbacks pass the alert's title as desc and its message as btnText. The reset,
		// export and copy alerts are matched by title, and the delete alert, which has no title,
		// is matched by its message. Button index 1 is the confirming button of these two-button
		// alerts.
		if (desc != null && desc.equals((Object)"Reset?") && buttonIndex == 1) {
			// A theme without a user definition and without changes is already at its defaults, so
			// it is not reloaded; the screen is still reloaded and "Done." is still shown.
			if (editTheme.getUserDef() != null || editTheme.isModified()) {
				String themeDef;
				// Plain-named themes reset to the base definition saved by import; other themes
				// reset to the built-in definition chosen by their theme type.
				if (editTheme.isPlainName())
					themeDef = editTheme.getBaseDef();
				else
					themeDef = AppTheme.getDefinitionByIndex(editTheme.getThemeType());
				editTheme.loadFromDefinition(themeDef);
				editTheme.clearUserDef();
				refreshScreen();
			}
			screen.reload();
			services.showAlert(null, "Done.", 1, null);
		}
		else if (btnText != null && btnText.equals((Object)"Delete theme?") && buttonIndex == 1) {
			// If the theme being deleted is in use, the skin is switched to AppTheme.findFirst
			// before the theme is removed from its group.
			if (selectedTheme == editTheme) {
				selectedTheme = AppTheme.findFirst();
				appState.getDeckDatabase().setSkinId(selectedTheme.getThemeId());
				refreshScreen();
			}
			ThemeGroup group = editTheme.getGroup();
			group.removeItem(editTheme);
			editTheme = null;
			// Closes the edit screen whose Delete button started the dialog, because editTheme is
			// now null.
			screen.finish();
		}
		else if (desc != null && desc.equals((Object)"Export?") && buttonIndex == 1) {
			startExport();
		}
		else if (desc != null && desc.equals((Object)"Copy?") && buttonIndex == 1) {
			copyDeckColors();
		}
	}
	
	//------------------------------------------------------------------------------
	private void moveRow(int fromRowIndex, int toRowIndex) {
		// A drop on the same row changes nothing, so the early return avoids renumbering.
		if (fromRowIndex == toRowIndex)
			return;

		ItemEntry entry = (ItemEntry)rows.get(fromRowIndex);
		ThemeGroup group = (ThemeGroup)entry.value;
		AppTheme theme = (AppTheme)entry.extra;
		
		// Moves the entry in the local rows list first, so that the loops below read the new
		// order.
		rows.remove(fromRowIndex);
		rows.add(toRowIndex, entry);

		int sortOrder = 1;
		// A moved group renumbers every group row 1, 2, 3 … in the new row order, then re-sorts
		// the shared group list by that order.
		if (group != null) {
			for (ItemEntry rowEntry : (ArrayList<ItemEntry>)rows) {
				group = (ThemeGroup)rowEntry.value;
				if (group != null) {
					group.setSortOrder(sortOrder++);
				}
			}
			ThemeGroup.sortGroups(appState.getDeckList());				
		}
		else {
			// A moved theme renumbers only the themes of its own group, in row order. Dropping it
			// among another group's rows changes its position in that ordering but does not move
			// it to the other group.
			group = theme.getGroup();
			for (ItemEntry rowEntry : (ArrayList<ItemEntry>)rows) {
				theme = (AppTheme)rowEntry.extra;
				if (theme != null && theme.getGroup() == group) {
					theme.setSortOrder(sortOrder++);
				}
			}
			AppTheme.sortBySortOrder(group.getItems());				
		}

		// The rows are rebuilt from the re-sorted model, not from the edited list, so the table
		// matches the stored order.
		rebuildRows();
		deckList.setTableDef(buildTableDefinition());
	}

	//-----------------------------------------------------------------------------
	public void onSelectionChanged(OptionItem item, String selectedText, Deck deck, Deck deck2, boolean longClick) {
	}
	
	//------------------------------------------------------------------------------
	private void initEditScreens() {
		// The edit screens are kept in the shared translation map, so they are created only once,
		// and "Edit App Theme" marks that they are already present. Other code looks screens up by
		// the first string passed to each OptionGroup here, so those strings must stay in step
		// with the lookups.
		HashMap translationMap = appState.getTranslationMap();		
		OptionGroup screen;
		if (translationMap.containsKey((Object)"Edit App Theme"))
			return;

		// The theme, background, bars, deck-list and card-list screens are left empty here;
		// buildThemeScreen and the other build methods fill them from editTheme before each
		// opening.
		screen = new OptionGroup("Edit App Theme", "Edit App Theme", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen = new OptionGroup("Edit App Theme Background", "Background", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen = new OptionGroup("Edit App Theme Bars", "Top/Bottom Bars", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen = new OptionGroup("Edit App Theme Deck list", "Deck List", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen = new OptionGroup("Edit App Theme Card list", "Card List / Options", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		// The add-theme screen's items are fixed; their values come from the staging fields
		// through getValue.
		screen = new OptionGroup("Add App Theme", null, null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen.d(null, null);
		screen.a(0, "Add Source", "Source", "Value 1", "List");		
		
		screen.d("", null);
		// The last argument is the key of a side button; onButtonClick handles "Add Button -
		// Group" by opening a name editor for a new group.
		screen.b(1, "Add Target Group", "Group", "Value 1", "List", 0, null, null, null, false, 0, "Add Button - Group");		
		screen.b(1, "Add Name", "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
		
		screen.d("", null);
		screen.a(2, "Add Create", "Create", "Button", null);		
		
		screen = new OptionGroup("Edit App Theme Group", "Group", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen.d(null, null);
		screen.a(0, "Edit Group - Name", "Name", "Value 1 No Edit", null);		
		
		// The "Edit App Theme Group" screen shows the group name read-only. The "Edit User App
		// Theme Group" screen below makes it editable and adds Delete.
		screen.d("", "\n");
		screen.a(1, "Group Hidden", "Hidden", "Bool", null);
		
		screen = new OptionGroup("Edit User App Theme Group", "Group", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen.d(null, null);
		screen.b(0, "Edit Group - Name", "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
		
		screen.d("", "\n");
		screen.a(1, "Group Hidden", "Hidden", "Bool", null);
		
		screen.a(1, "Edit Group - Delete", "Delete", "Button", null);		
		
		screen = new OptionGroup("App Theme Add Picture", "Add Picture", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		// The screen note asks for at least one picture; "Add Picture - Add" enforces this and
		// copies one orientation to fill the other.
		screen.d(null, "At least one required.");
		screen.a(0, "Portrait", null, "Value 1", "Image Picker");		
		screen.a(0, "Landscape", null, "Value 1", "Image Picker");		
		
		screen.d("", null);
		screen.b(1, "Add Picture - Name", "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);		
		
		screen.d("", null);
		screen.a(2, "Add Picture - Add", "Add", "Button", null);		
		
		// The delete-picture and import screens start empty; onButtonClick and showImportFileList
		// fill them with one button per picture or file each time they open.
		screen = new OptionGroup("App Theme Delete Picture", "Delete Picture", null, null, "Back");
		translationMap.put(screen.f(), screen);
		
		screen = new OptionGroup("App Theme Import", "Import App Theme", null, null, "Back");
		translationMap.put(screen.f(), screen);
	}	

	//-----------------------------------------------------------------------------
	private void refreshScreen() {
		refreshViews();
	}
	
	//------------------------------------------------------------------------------
	private void onSectionAction(int actionCode) {
		// Codes 0 and 1 are ignored. Code 2 opens the add-theme screen with the selected theme as
		// source, and codes 3 and 4 rebuild the list.
		switch(actionCode) {
		case 0:
			break;
		case 1:
			break;
		case 2:  // Add
			// The add screen is prefilled to copy the selected theme into its own group.
			// addSourceTheme is dereferenced here, so a theme must be selected.
			addSourceTheme = selectedTheme;
			targetGroup = addSourceTheme.getGroup();
			String themeName = addSourceTheme.getName();
			// A trailing digit that parses above zero is dropped from the base name. Numbering
			// then starts at 2 and counts up until the group has no theme of that name. For
			// example, "Ocean 2" gives the base "Ocean"; if "Ocean 2" exists the proposal is
			// "Ocean 3". Plain "Ocean" proposes "Ocean 2".
			int count = services.parseIntSafe(themeName.substring(themeName.length() - 1));
			if (count > 0)
				themeName = themeName.substring(0, themeName.length() - 1).trim();
			count = 1;
			while (true) {
				String test = themeName + " " + (1 + count);
				if (targetGroup.findItemByName(test) == null) {
					newThemeName = test;
					break;
				}
				count++;
			}
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Add App Theme");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
			break;
		case 3:
		case 4:
			rebuildRows();
			deckList.setTableDef(buildTableDefinition());
			break;
		}
	}
	
	//------------------------------------------------------------------------------
	private void buildBackgroundScreen() {
		// Fills "Edit App Theme Background" from editTheme. It is rebuilt whenever Picture or "T2
		// Pic Use T1" changes, because the items shown depend on both.
		AppTheme theme = editTheme;
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Background");
		screen.clear();
		screen.d(null, null);
		
		screen.b(0, "Picture", "Picture", "Value 1", "List", 0, null, null, null, false, 0, "Add/Edit Button - Picture");		
		// With no picture, plain background colors are offered. With a picture, tint colors with
		// an alpha channel are offered instead, and both read and write the same background color
		// fields (see getValue and setValue).
		if (theme.getPictureName() == null) {
			screen.d("Deck List", null);
			screen.a(screen.getItems().size() - 1, "T1 Background Color", "Background Color", "Value 1 Color", "Color Picker");		

			screen.d("Other Screens", null);
			// The section index is taken from the size of the item list right after the d call, so
			// the items below go into the last entry of that list.
			int sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Pic Use T1", "Use Above Settings", "Bool", null);		
			// The second-screen color item is shown only while "Use Above Settings" is off.
			if (!theme.isBackground2UseMaster()) {
				screen.a(sectionIndex, "T2 Background Color", "Background Color", "Value 1 Color", "Color Picker");		
			}
		}
		else {
			screen.d("Deck List", null);
			screen.a(screen.getItems().size() - 1, "T1 Picture Tint", "Picture Tint", "Value 1 Color", "Color Picker w Alpha");		

			screen.d("Other Screens (except Study)", null);
			int sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Pic Use T1", "Use Above Settings", "Bool", null);		
			if (!theme.isBackground2UseMaster()) {
				screen.a(sectionIndex, "T2 Picture Tint", "Picture Tint", "Value 1 Color", "Color Picker w Alpha");		
			}
		}
	}

	//------------------------------------------------------------------------------
	private void buildCardListScreen() {
		// With "T2 List Use T1" on, only the toggle is shown. Otherwise the copy button and all
		// second-list colors are listed.
		AppTheme theme = editTheme;
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Card list");
		screen.clear();
		screen.d(null, null);
		
		int sectionIndex = screen.getItems().size() - 1;
		screen.a(sectionIndex, "T2 List Use T1", "Use Deck List Settings", "Bool", null);		
		if (!theme.isList2UseMaster()) {
			screen.a(sectionIndex, "T2 List Copy T1", "Copy Deck List Settings", "Button", null);		
			
			screen.d("", null);
			sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Row Color", "Row Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "T2 Row Bottom Color", "Row Bottom Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "T2 Last Row Bottom Color", "Last Row Bottom Color", "Value 1 Color", "Color Picker w Alpha");		
			
			screen.d("", null);
			screen.a(screen.getItems().size() - 1, "T2 Text Color", "Text Color", "Value 1 Color", "Color Picker w Alpha");		
			
			screen.d("", null);
			sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Section Header Color", "Section Header Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "T2 Section Header Text Color", "Section Header Text Color", "Value 1 Color", "Color Picker w Alpha");		
			
			screen.d("Options Screen Specific", null);
			sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Active Text Color", "Active Text Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "T2 Group Header Text Color", "Header Text Color", "Value 1 Color", "Color Picker w Alpha");		
		}
	}

	//------------------------------------------------------------------------------
	private void buildDeckListScreen() {
		// Lists the first-list colors. While the card list follows them, the second-list header
		// and options colors also appear here, so each of those four keys shows on exactly one of
		// the two list screens.
		AppTheme theme = editTheme;
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Deck list");
		screen.clear();
		screen.d(null, null);
		
		int sectionIndex = screen.getItems().size() - 1;
		screen.a(sectionIndex, "T1 Row Color", "Row Color", "Value 1 Color", "Color Picker w Alpha");		
		screen.a(sectionIndex, "T1 Row Bottom Color", "Row Bottom Color", "Value 1 Color", "Color Picker w Alpha");		
		screen.a(sectionIndex, "T1 Last Row Bottom Color", "Last Row Bottom Color", "Value 1 Color", "Color Picker w Alpha");		
		
		screen.d("", null);
		screen.a(screen.getItems().size() - 1, "T1 Row Highlight Color", "Row Highlight Color", "Value 1 Color", "Color Picker w Alpha");		
		
		screen.d("", null);
		sectionIndex = screen.getItems().size() - 1;
		screen.a(sectionIndex, "T1 Text Color", "Text Color", "Value 1 Color", "Color Picker w Alpha");		
		screen.a(sectionIndex, "T1 Right Info Text Color", "Right Info Text Color", "Value 1 Color", "Color Picker w Alpha");		
		screen.a(sectionIndex, "T1 Stat Icon Color", "Statistics Icon Color", "Value 1 Color", "Color Picker w Alpha");		
		
		if (theme.isList2UseMaster()) {
			screen.d("Card List Specific", null);
			sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Section Header Color", "Section Header Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "T2 Section Header Text Color", "Section Header Text Color", "Value 1 Color", "Color Picker w Alpha");		
			
			screen.d("Options Screen Specific", null);
			sectionIndex = screen.getItems().size() - 1;
			screen.a(sectionIndex, "T2 Active Text Color", "Active Text Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "T2 Group Header Text Color", "Header Text Color", "Value 1 Color", "Color Picker w Alpha");		
		}
	}

	//------------------------------------------------------------------------------
	private void buildThemeScreen() {
		// Plain-named themes show their group and an editable name and can be deleted; other
		// themes show only a read-only full name and cannot be deleted.
		AppTheme theme = editTheme;
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme");
		screen.clear();
		screen.d(null, null);
	
		int sectionIndex = screen.getItems().size() - 1;
		if (!theme.isPlainName()) {
			screen.a(sectionIndex, "Full Name", "Name", "Value 1 No Edit", null);
		}
		else {
			screen.a(sectionIndex, "Group", null, "Value 1 No Edit", null);		
			screen.b(sectionIndex, "Name", null, "Value 1", "Edit", 1, null, null, null, false, 0, null);
		}

		screen.d("", null);
		sectionIndex = screen.getItems().size() - 1;
		screen.a(sectionIndex, "Background", null, "Button L w Arrow", null);		
		screen.a(sectionIndex, "Top and Bottom Bars", null, "Button L w Arrow", null);		
		screen.a(sectionIndex, "Deck List", null, "Button L w Arrow", null);		
		screen.a(sectionIndex, "Card List / Options", null, "Button L w Arrow", null);
		
		screen.d("", null);
		screen.a(screen.getItems().size() - 1, "Reset to Default", null, "Button", null);		
		
		screen.d("", null);
		sectionIndex = screen.getItems().size() - 1;
		screen.a(sectionIndex, "Export to Dropbox", null, "Button", null);		
		screen.a(sectionIndex, "Import from Dropbox", null, "Button", null);		
		
		screen.d("", null);
		sectionIndex = screen.getItems().size() - 1;
		screen.a(sectionIndex, "Hidden", null, "Bool", null);		

		if (theme.isPlainName())
			screen.a(sectionIndex, "Edit Theme - Delete", "Delete", "Button", null);
	}

	//------------------------------------------------------------------------------
	private void buildBarsScreen() {
		// With a picture background, the bar colors get alpha pickers and the bar line item is
		// left out; the title color stays opaque in both cases.
		AppTheme theme = editTheme;
		OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Bars");
		screen.clear();
		screen.d(null, null);
		
		int sectionIndex = screen.getItems().size() - 1;
		if (theme.getPictureName() == null) {
			screen.a(sectionIndex, "Tint Color", "Top Bar Color", "Value 1 Color", "Color Picker");		
			screen.a(sectionIndex, "Search Bar Tint Color", "Search Bar Color", "Value 1 Color", "Color Picker");		
			screen.a(sectionIndex, "Toolbar Tint Color", "Bottom Bar Color", "Value 1 Color", "Color Picker");		
			screen.a(sectionIndex, "Bar Title Color", null, "Value 1 Color", "Color Picker");		
			screen.a(sectionIndex, "Bar Button Color", null, "Value 1 Color", "Color Picker");		
			screen.a(sectionIndex, "Bar Line Color", "Bar Bottom Line Color", "Value 1 Color", "Color Picker");
		}
		else {
			screen.a(sectionIndex, "Tint Color", "Top Bar Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "Search Bar Tint Color", "Search Bar Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "Toolbar Tint Color", "Bottom Bar Color", "Value 1 Color", "Color Picker w Alpha");		
			screen.a(sectionIndex, "Bar Title Color", null, "Value 1 Color", "Color Picker");		
			screen.a(sectionIndex, "Bar Button Color", null, "Value 1 Color", "Color Picker w Alpha");		
		}
	}
	
	//-----------------------------------------------------------------------------
	private String colorToHex(int color) {
		// Converts a packed int color to the text form used by the color picker items; hexToColor
		// below is the reverse step used by setValue.
		return(new Color2(color).toCssString());
	}
	
	//-----------------------------------------------------------------------------
	private int hexToColor(String hex) {
		return(Color2.parseColor(hex).toArgb());
	}

	//-----------------------------------------------------------------------------
	private void copyDeckColors() {
		// Copies seven first-list colors into their second-list fields, then reloads the screen
		// saved in this.screen by the "T2 List Copy T1" button so that the new values show.
		AppTheme theme = editTheme;
		theme.setRowColor2(theme.getRowColor());
		theme.setRowTopColor2(theme.getRowTopColor());
		theme.setRowBottomColor2(theme.getRowBottomColor());
		theme.setLastRowBottomColor2(theme.getLastRowBottomColor());
		theme.setRowHighlightColor2(theme.getRowHighlightColor());
		theme.setRowSelectedColor2(theme.getRowSelectedColor());
		theme.setTextColor2(theme.getTextColor());
		
		screen.reload();
	}
	
	//-----------------------------------------------------------------------------
	private TableDef buildTableDefinition() {
        // Builds the table from the rows list, which must already be up to date; row i of the
        // table is rows element i.
        TableDef tableDef = new TableDef();
        String subtitle = null;
        if (appState.cloudSyncEnabled && !deckView.getInEdit())
            subtitle = services.translate("Long-press a theme to edit.");
        tableDef.addSection(null, subtitle);

        for (ItemEntry entry : (ArrayList<ItemEntry>)rows) {
        	ThemeGroup group = (ThemeGroup)entry.value;
        	AppTheme theme = (AppTheme)entry.extra;
        	int rank = entry.rank;
			// Themes are indented with seven spaces under their group; rank 2 rows use type 14 and
			// group rows use type 27.
			String name = (rank == 2) ? String.format(Locale.US, "       %s", theme.getFormattedName()) : group.getDisplayName();
			boolean hasSettings = false;
			switch (rank) {
			case 1:
				// An opened group that holds the selected theme, and the selected theme itself,
				// get style 1. This reads selectedTheme's group, so a selected theme is needed
				// whenever an opened group row exists.
				hasSettings = (group != null && group == selectedTheme.getGroup());
				break;
			case 2:
				hasSettings = (theme == selectedTheme);
				break;
			}
			int type = (rank == 2) ? 14 : 27;
			boolean selected = (rank == 2) && (theme == selectedTheme);
			TableRow row = tableDef.addRow(tableDef.getSections().size() - 1, type, name, null, null, null, 0, false, true, selected, true, false, false, null);
			if (hasSettings)
				row.setStyle(1);
			// Only theme rows are marked selectable.
			if (rank == 2)
				row.selectable = true;
		}
		return(tableDef);
	}

	//------------------------------------------------------------------------------
	private class ExportThemeTask implements Runnable {
		
		@Override
		public void run() {
			// The file name has the same "App Theme <name>.txt" form that ListImportFilesTask
			// filters for, so exported themes show up in the import list.
			final String fileName = String.format(Locale.US, "App Theme %s.txt", services.sanitizeFileName(editTheme.getDisplayName()));
			final String content = editTheme.toTabText();
			final String error = appState.getAppStorage().exportFile(content,
					"_Themes/" + fileName, null, false);
				
			services.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// The result goes back to the main thread; error is null on success.
					onExportDone(fileName, error);
				}
			});
		}
	}
	
	//------------------------------------------------------------------------------
	private void startExport() {
		// Requires a logged-in account, like the import path. The loading dialog appears over the
		// screen saved when the export alert was confirmed.
		if (!appState.getAppStorage().isLoggedIn()) {
			services.showAlert(null, "User is not logged in.", 1, null);
			return;
		}
		
		appState.taskRunning = true;
		services.showLoadingDialog(screen);
		new Thread(new ExportThemeTask()).start();
	}
	
	//------------------------------------------------------------------------------
	private void onExportDone(String fileName, String error) {
		// Releases the dialog and taskRunning before the result alert, on either outcome.
		services.dismissDialog();
		appState.taskRunning = false;
		if (error == null)
			services.showAlert(null, "Export done:\n" + appState.getFolderPath() + "_Themes/\n" + fileName, 1, null);
		else
			services.showAlert("Export Error", error, 1, null);
	}
	
	//-----------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a low-memory restart none of the setup below runs, so rows and the views stay
		// unset.
		if (restartedAfterLowMemory)
			return;

		rows = new ArrayList();
		
		// Starts with the skin stored in the deck database as the selected theme.
		selectedTheme = appState.getDeckDatabase().getSkin();
        
        // Routes ScreenActivity callbacks to this activity's methods. getAllDecksValue goes to
        // getHelpText and getDeckValue goes to getSummary, both of which return null.
        screenListener = new ActionHandler() {

			@Override
			public void setValue(OptionItem item, String value, ScreenActivity screen) {
				ThemeAppActivity.this.setValue(item, value, screen);
			}

			@Override
			public ArrayList getChoices(OptionItem item) {
				return(ThemeAppActivity.this.getChoices(item));
			}

			@Override
			public String getValue(OptionItem item) {
				return(ThemeAppActivity.this.getValue(item));
			}

			@Override
			public String validateValue(OptionItem selectedItem, String newValue) {
				return(ThemeAppActivity.this.validateValue(selectedItem, newValue));
			}

			@Override
			public void onButton(OptionItem item, ScreenActivity screen) {
				ThemeAppActivity.this.onButtonClick(item, screen);
			}

			@Override
			public String getAllDecksValue(OptionItem item) {
				return(ThemeAppActivity.this.getHelpText(item));
			}

			@Override
			public void onValueChanged(OptionItem item, String choice, Deck deck, Deck deck2, boolean longClick) {
				ThemeAppActivity.this.onSelectionChanged(item, choice, deck, deck2, longClick);
			}

			@Override
			public String getDeckValue(OptionItem item, Deck deck, Deck deck2) {
				return(ThemeAppActivity.this.getSummary(item, deck, deck2));
			}
		};
        
		// Registers the edit screens before any of them can be opened from the list.
		initEditScreens();
		
        LinearLayout llayout = new LinearLayout(this);
        // Orientation 1 is LinearLayout.VERTICAL. The size arguments -1 and -2 are MATCH_PARENT
        // and WRAP_CONTENT.
        llayout.setOrientation(1);
        
		deckView = new FooterView(this, "App Theme", true, 11, (appState.cloudSyncEnabled ? 13 : 0), new TabListener() {
		
			@Override
			public void onAction(int actionCode) {
				ThemeAppActivity.this.onSectionAction(actionCode);
			}
		});
        llayout.addView(deckView, -1, -2);

		setTitle(deckView.getTitle());
		
		// rows must be filled before buildTableDefinition runs for the new TableListView.
		rebuildRows();
        
        deckList = new TableListView(this, buildTableDefinition(), false, new RowClickListener() {

			@Override
			public void onRowClick(TableRow clickedRow, boolean longClick) {
				ThemeAppActivity.this.onRowClick(clickedRow, longClick);
			}
		});
        deckList.attachLongClickListener();

        llayout.addView(deckList, services.createLinearParams(-1, -2, 1, 0, 0));
        
		// The edit bar is linked to both the header view and the list, and its height is scaled
		// from 68 dp.
		editBar = new EditBar(this, 2, deckView, deckList, new FooterActionListener() {
			
			@Override
			public void onAction(int buttonIndex) {
				ThemeAppActivity.this.onFooterClick(buttonIndex);
			}
		});
        llayout.addView(editBar, -1, services.scaleDp(68));
        deckView.setFooterEditView(editBar);
        
        deckList.bindControllers(deckView, editBar);
        
        initLayout(llayout);
	}

	//------------------------------------------------------------------------------
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Sub-screens may have renamed, hidden, added, deleted or reordered themes and groups, so
		// the list is rebuilt when the activity comes back to the front.
		rebuildRows();
		deckList.setTableDef(buildTableDefinition());
	}

	//-----------------------------------------------------------------------------
	public String getSummary(OptionItem item, Deck deck, Deck deck2) {
		return(null);
	}
	
	//------------------------------------------------------------------------------
	public String validateValue(OptionItem item, String newValue) {
		// Returns an error message to reject the value, or null to accept it.
		String key = item.getKey();
		// Any key ending in "Strength" must parse to 0 through 100; for example, "150" is
		// rejected.
		if (key.endsWith("Strength")) {
			int strength = services.parseIntSafe(newValue);
			if (strength < 0 || strength > 100)
				return "Please enter a number between 0 and 100.";
		}
		else if (key.equals((Object)"Add Group Name")) {
			// A new group name must not match an existing group. setValue checks this again before
			// adding the group.
			if (newValue != null && ThemeGroup.findByName(newValue) != null)
				return "A group with this name already exists.";
		}
		return(null);
	}
	
	//------------------------------------------------------------------------------
	public String getValue(OptionItem item) {
		String key = item.getKey();
		AppTheme theme = editTheme;
		// Maps each item key to the text shown for it, reading editTheme or the staging fields.
		// Keys not listed return null.
		if (key.equals((Object)"Full Name"))
			return(theme.getTitle());
		if (key.equals((Object)"Name"))
			return(theme.getName());
		if (key.equals((Object)"Group"))
			return(theme.getGroup().getName());
		// "T1 Effect" and "T1 Blur Type" both read getEffect, and their strength and radius keys
		// both read getEffectStrength; the T2 keys share the second-screen fields the same way.
		if (key.equals((Object)"T1 Effect")) {
			if (theme.getEffect() == 1)
				return "Dark Edges";
			return "Stripes";
		}
		if (key.equals((Object)"T1 Effect Strength"))
			return(theme.getEffectStrength() + "");
		if (key.equals((Object)"T2 Effect")) {
			if (theme.getEffect2() == 1)
				return "Dark Edges";
			return "Stripes";
		}
		if (key.equals((Object)"T2 Effect Strength"))
			return(theme.getEffectStrength2() + "");
		if (key.equals((Object)"Picture")) {
			if (theme.getPictureName() == null)
				return "None";
			return(theme.getPictureName());
		}
		if (key.equals((Object)"T1 Blur Type")) {
			if (theme.getEffect() == 1)
				return "Table";
			if (theme.getEffect() == 2)
				return "Table, Footer";
			if (theme.getEffect() == 3)
				return "Table, Header, Footer";
			return "Full Screen";
		}
		if (key.equals((Object)"T1 Blur Radius"))
			return(theme.getEffectStrength() + "");
		if (key.equals((Object)"T2 Pic Use T1"))
			return(theme.isBackground2UseMaster() ? "YES" : "NO");
		if (key.equals((Object)"T2 Blur Type")) {
			if (theme.getEffect2() == 1)
				return "Table";
			if (theme.getEffect2() == 2)
				return "Table, Footer";
			if (theme.getEffect2() == 3)
				return "Table, Header, Footer";
			return "Full Screen";
		}
		if (key.equals((Object)"T2 Blur Radius"))
			return(theme.getEffectStrength2() + "");
		if (key.equals((Object)"T2 List Use T1"))
			return(theme.isList2UseMaster() ? "YES" : "NO");
		if (key.equals((Object)"Add Source"))
			return(addSourceTheme.getDisplayName());
		if (key.equals((Object)"Add Target Group"))
			return(targetGroup.getName());
		if (key.equals((Object)"Add Name"))
			return(newThemeName);
		if (key.equals((Object)"Add Group Name"))
			return("");
		if (key.equals((Object)"Edit Group - Name"))
			return(editGroup.getName());
		if (key.equals((Object)"Add Picture - Name"))
			return(newPictureName);
		if (key.equals((Object)"Hidden"))
			return(theme.isLocked() ? "YES" : "NO");
		if (key.equals((Object)"Group Hidden"))
			return(editGroup.isActive() ? "YES" : "NO");
		if (key.equals("Tint Color"))
			return(colorToHex(theme.getTintColor()));
		if (key.equals("Search Bar Tint Color"))
			return(colorToHex(theme.getSearchBarTintColor()));
		if (key.equals("Toolbar Tint Color"))
			return(colorToHex(theme.getToolbarTintColor()));
		if (key.equals("Bar Title Color"))
			return(colorToHex(theme.getBarTitleColor()));
		if (key.equals("Bar Button Color"))
			return(colorToHex(theme.getBarButtonColor()));
		if (key.equals("Bar Line Color"))
			return(colorToHex(theme.getBarLineColor()));
		if (key.equals("T1 Background Color") || key.equals("T1 Picture Tint"))
			return(colorToHex(theme.getBackgroundColor()));
		if (key.equals("T2 Background Color") || key.equals("T2 Picture Tint"))
			return(colorToHex(theme.getBackgroundColor2()));
		if (key.equals("T1 Row Color"))
			return(colorToHex(theme.getRowColor()));
		if (key.equals("T1 Row Top Color"))
			return(colorToHex(theme.getRowTopColor()));
		if (key.equals("T1 Row Bottom Color"))
			return(colorToHex(theme.getRowBottomColor()));
		if (key.equals("T1 Last Row Bottom Color"))
			return(colorToHex(theme.getLastRowBottomColor()));
		if (key.equals("T1 Row Highlight Color"))
			return(colorToHex(theme.getRowHighlightColor()));
		if (key.equals("T1 Row Selected Color"))
			return(colorToHex(theme.getRowSelectedColor()));
		if (key.equals("T1 Text Color"))
			return(colorToHex(theme.getTextColor()));
		if (key.equals("T1 Right Info Text Color"))
			return(colorToHex(theme.getRightInfoTextColor()));
		if (key.equals("T1 Stat Icon Color"))
			return(colorToHex(theme.getStatIconColor()));
		if (key.equals("T2 Row Color"))
			return(colorToHex(theme.getRowColor2()));
		if (key.equals("T2 Row Top Color"))
			return(colorToHex(theme.getRowTopColor2()));
		if (key.equals("T2 Row Bottom Color"))
			return(colorToHex(theme.getRowBottomColor2()));
		if (key.equals("T2 Last Row Bottom Color"))
			return(colorToHex(theme.getLastRowBottomColor2()));
		if (key.equals("T2 Row Highlight Color"))
			return(colorToHex(theme.getRowHighlightColor2()));
		if (key.equals("T2 Row Alternate Color"))
			return(colorToHex(theme.getRowAlternateColor()));
		if (key.equals("T2 Row Selected Color"))
			return(colorToHex(theme.getRowSelectedColor2()));
		if (key.equals("T2 Text Color"))
			return(colorToHex(theme.getTextColor2()));
		if (key.equals("T2 Active Text Color"))
			return(colorToHex(theme.getActiveCardTextColor()));
		if (key.equals("T2 Section Header Color"))
			return(colorToHex(theme.getSectionHeaderColor()));
		if (key.equals("T2 Section Header Text Color"))
			return(colorToHex(theme.getSectionHeaderTextColor()));
		if (key.equals("T2 Group Header Text Color"))
			return(colorToHex(theme.getHeaderTextColor()));
		if (key.equals("T2 Group Header Text Shadow Color"))
			return(colorToHex(theme.getHeaderTextShadowColor()));
		if (key.equals("Portrait"))
			return(portraitBitmap == null ? "" : "(picture)");
		if (key.equals("Landscape"))
			return(landscapeBitmap == null ? "" : "(picture)");
		return(null);
	}
	
	//------------------------------------------------------------------------------
	public ArrayList getChoices(OptionItem item) {
		String key = item.getKey();
		// Any key ending in "Picture" gets the built-in picture names, "None" first, followed by
		// the pictures returned by CardTheme.listPictures.
		if (key.endsWith("Picture")) {
			ArrayList list = new ArrayList();
			list.addAll(services.toArrayList("None", "Blue Abstract", "Poppy", "Space Blur", "Chalkboard"));
			list.addAll(CardTheme.listPictures(true));
			return(list);
		}
		if (key.endsWith("Effect"))
			return(services.toArrayList("Stripes", "Dark Edges"));
		if (key.endsWith("Blur Type"))
			return(services.toArrayList("Full Screen", "Table", "Table, Footer", "Table, Header, Footer", null));
		// Offers every theme in every group as a source, by display name; setValue looks the
		// chosen name up again with AppTheme.findByName.
		if (key.equals((Object)"Add Source")) {
			ArrayList list = new ArrayList();
			for (ThemeGroup group : (ArrayList<ThemeGroup>)appState.getDeckList()) {
				for (AppTheme theme : (ArrayList<AppTheme>)group.getItems())
					list.add(theme.getDisplayName());
			}
			return(list);
		}
		if (key.equals((Object)"Add Target Group")) {
			ArrayList list = new ArrayList();
			for (ThemeGroup group : (ArrayList<ThemeGroup>)appState.getDeckList())
				list.add(group.getName());
			return(list);
		}
		return(null);
	}
	
	//------------------------------------------------------------------------------
	public void setValue(OptionItem item, String value, ScreenActivity screen) {
		String key = item.getKey();
		AppTheme theme = editTheme;
		// Writes an edited value back to editTheme or to the staging fields. An empty name is
		// ignored, so the old name is kept.
		if (key.equals((Object)"Name")) {
			if (value.length() != 0) {
				theme.setName(value);
			}
			return;
		}
		if (key.equals((Object)"T1 Effect")) {
			// Only "Dark Edges" maps to 1; every other value is stored as 0.
			theme.setEffect((value.equals((Object)"Dark Edges")) ? 1 : 0);
			return;
		}
		if (key.equals((Object)"T1 Effect Strength")) {
			theme.setEffectStrength(services.parseIntSafe(value));
			return;
		}
		if (key.equals((Object)"T2 Effect")) {
			theme.setEffect2((value.equals((Object)"Dark Edges")) ? 1 : 0);
			return;
		}
		if (key.equals((Object)"T2 Effect Strength")) {
			theme.setEffectStrength2(services.parseIntSafe(value));
			return;
		}
		// "None" clears the picture. The background screen is rebuilt because its items depend on
		// whether a picture is set, and the views redraw with the new background.
		if (key.equals((Object)"Picture")) {
			theme.setPictureName(value.equals((Object)"None") ? null : value);
			buildBackgroundScreen();
			refreshScreen();
			return;
		}
		if (key.equals((Object)"T1 Blur Type")) {
			// Blur types map Full Screen to 0, Table to 1, "Table, Footer" to 2 and "Table,
			// Header, Footer" to 3; unknown text falls back to 0. These are stored in the same
			// field as the effect.
			int blurType = value.equals((Object)"Full Screen") ? 0 : (value.equals((Object)"Table") ? 1 : (value.equals((Object)"Table, Footer") ? 2 : (value.equals((Object)"Table, Header, Footer") ? 3 : 0)));
			theme.setEffect(blurType);
			return;
		}
		if (key.equals((Object)"T1 Blur Radius")) {
			theme.setEffectStrength(services.parseIntSafe(value));
			return;
		}
		// Toggling this adds or removes the second-screen color item, so the background screen is
		// rebuilt and the open screen reloaded.
		if (key.equals((Object)"T2 Pic Use T1")) {
			theme.setBackground2UseMaster(value.equals((Object)"YES"));
			buildBackgroundScreen();
			screen.reload();
			return;
		}
		if (key.equals((Object)"T2 Blur Type")) {
			int blurType = value.equals((Object)"Full Screen") ? 0 : (value.equals((Object)"Table") ? 1 : (value.equals((Object)"Table, Footer") ? 2 : (value.equals((Object)"Table, Header, Footer") ? 3 : 0)));
			theme.setEffect2(blurType);
			return;
		}
		if (key.equals((Object)"T2 Blur Radius")) {
			theme.setEffectStrength2(services.parseIntSafe(value));
			return;
		}
		if (key.equals((Object)"T2 List Use T1")) {
			theme.setList2UseMaster(value.equals((Object)"YES"));
			buildCardListScreen();
			screen.reload();
			return;
		}
		if (key.equals((Object)"Add Source")) {
			addSourceTheme = AppTheme.findByName(value);
			return;
		}
		if (key.equals((Object)"Add Target Group")) {
			targetGroup = ThemeGroup.findByName(value);
			return;
		}
		if (key.equals((Object)"Add Name")) {
			if (value.length() != 0)
				newThemeName = value;
			return;
		}
		// Creates the group at once, using the true flag passed to ThemeGroup.addGroup, if the
		// name is not empty and not already in use.
		if (key.equals((Object)"Add Group Name")) {
			if (value.length() == 0 || ThemeGroup.findByName(value) != null)
				return;
			ThemeGroup.addGroup(value, true, appState.getDeckList());
			return;
		}
		if (key.equals((Object)"Edit Group - Name")) {
			if (value.length() != 0) {
				editGroup.setName(value);
			}
			return;
		}
		if (key.equals((Object)"Add Picture - Name")) {
			if (value.length() != 0)
				newPictureName = value;
			return;
		}
		if (key.equals((Object)"Hidden")) {
			theme.setLocked(value.equals((Object)"YES"));
			return;
		}
		if (key.equals((Object)"Group Hidden")) {
			editGroup.setActive(value.equals((Object)"YES"));
			return;
		}
		// The color keys below convert the picker's text form back to an int through hexToColor.
		if (key.equals((Object)"Tint Color")) {
			theme.setTintColor(hexToColor(value));
			return;
		}
		if (key.equals((Object)"Search Bar Tint Color")) {
			theme.setSearchBarTintColor(hexToColor(value));
		}
		if (key.equals((Object)"Toolbar Tint Color")) {
			theme.setToolbarTintColor(hexToColor(value));
		}
		if (key.equals((Object)"Bar Title Color")) {
			theme.setBarTitleColor(hexToColor(value));
		}
		if (key.equals((Object)"Bar Button Color")) {
			theme.setBarButtonColor(hexToColor(value));
		}
		if (key.equals((Object)"Bar Line Color")) {
			theme.setBarLineColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Background Color") || key.equals((Object)"T1 Picture Tint")) {
			theme.setBackgroundColor(hexToColor(value));
		}
		if (key.equals((Object)"T2 Background Color") || key.equals((Object)"T2 Picture Tint")) {
			theme.setBackgroundColor2(hexToColor(value));
		}
		if (key.equals((Object)"T1 Row Color")) {
			theme.setRowColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Row Top Color")) {
			theme.setRowTopColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Row Bottom Color")) {
			theme.setRowBottomColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Row Highlight Color")) {
			theme.setRowHighlightColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Last Row Bottom Color")) {
			theme.setLastRowBottomColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Text Color")) {
			theme.setTextColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Right Info Text Color")) {
			theme.setRightInfoTextColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Row Selected Color")) {
			theme.setRowSelectedColor(hexToColor(value));
		}
		if (key.equals((Object)"T1 Stat Icon Color")) {
			theme.setStatIconColor(hexToColor(value));
		}
		if (key.equals((Object)"T2 Row Color")) {
			theme.setRowColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Row Top Color")) {
			theme.setRowTopColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Row Bottom Color")) {
			theme.setRowBottomColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Row Alternate Color")) {
			theme.setRowAlternateColor(hexToColor(value));
		}
		if (key.equals((Object)"T2 Row Highlight Color")) {
			theme.setRowHighlightColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Last Row Bottom Color")) {
			theme.setLastRowBottomColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Text Color")) {
			theme.setTextColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Active Text Color")) {
			theme.setActiveCardTextColor(hexToColor(value));
		}
		if (key.equals((Object)"T2 Section Header Color")) {
			theme.setSectionHeaderColor(hexToColor(value));
		}
		if (key.equals((Object)"T2 Section Header Text Color")) {
			theme.setSectionHeaderTextColor(hexToColor(value));
		}
		if (key.equals((Object)"T2 Row Selected Color")) {
			theme.setRowSelectedColor2(hexToColor(value));
		}
		if (key.equals((Object)"T2 Group Header Text Color")) {
			theme.setHeaderTextColor(hexToColor(value));
		}
		if (key.equals("T2 Group Header Text Shadow Color")) {
			theme.setHeaderTextShadowColor(hexToColor(value));
		}
		// For the picture items the item's tag holds the picker result Intent. The image is loaded
		// with both sides limited to the larger picture dimension; if nothing loads, the picture
		// staged earlier is kept.
		if (key.equals("Portrait") || key.equals("Landscape")) {
			Intent data = (Intent)item.getTag();
			Point size = CardTheme.getPictureSize();
			int maxSize = services.maxOf(size.x, size.y);
			Bitmap bmp = null;
			Uri uri = data.getData();
			if (uri != null)
				bmp = services.loadUriBitmap(getContentResolver(), uri, maxSize, maxSize);
			if (bmp != null) {
				if (key.equals((Object)"Portrait"))
					portraitBitmap = bmp;
				else
					landscapeBitmap = bmp;
			}
		}
	}
	
	//------------------------------------------------------------------------------
	public void onButtonClick(OptionItem item, ScreenActivity activity) {
		// Handles buttons on every screen opened with screenListener. Confirmations and background
		// tasks first store the calling screen in this.screen for their later callbacks.
		String key = item.getKey();
		if (key.equals("Reset to Default")) {
			DialogListener listener = new DialogListener() {
        		public void onDialogResult(String title, String desc, int buttonIndex) {
        			ThemeAppActivity.this.onDialogResult(title, desc, buttonIndex);
        		}
        	};
			this.screen = activity;
			services.showAlert("Reset?", "Reset this theme to default settings?", 2, listener);
		}
		else if (key.equals((Object)"Add Create")) {
			// The new theme is built from the source theme's definition string and becomes the
			// selected skin, and the add screen closes.
			if (newThemeName == null)
				services.showAlert(null, "Please enter a theme name.", 1, null);
			else if (targetGroup.findItemByName(newThemeName) != null)
				services.showAlert(null, "Name already exists.", 1, null);
			else {
				selectedTheme = targetGroup.addItem(newThemeName, addSourceTheme.toDefinitionString(), true, -1);
				appState.getDeckDatabase().setSkinId(selectedTheme.getThemeId());
				refreshScreen();
				activity.finish();
			}
		}
		else if (key.equals((Object)"Edit Group - Delete")) {
			// Only empty, user-named groups can be deleted; system groups and groups that still
			// hold themes get an alert.
			if (!editGroup.isNameLiteral())
				services.showAlert(null, "Can't delete system group.", 1, null);
			else if (editGroup.getItems().size() != 0)
				services.showAlert(null, "Can't delete a non-empty group.", 1, null);
			else {
				ThemeGroup.removeIfEmpty(editGroup, appState.getDeckList());
				editGroup = null;
				activity.finish();
			}
		}
		else if (key.equals((Object)"Edit Theme - Delete")) {
			// Only plain-named themes can be deleted; the actual removal happens in onDialogResult
			// after the user confirms.
			if (!editTheme.isPlainName())
				services.showAlert(null, "Can't delete system theme.", 1, null);
			else {
				DialogListener listener = new DialogListener() {
	        		public void onDialogResult(String title, String desc, int buttonIndex) {
	        			ThemeAppActivity.this.onDialogResult(title, desc, buttonIndex);
	        		}
	        	};
				this.screen = activity;
				services.showAlert(null, "Delete theme?", 2, listener);
			}
		}
		else if (key.equals((Object)"Add Button - Group")) {
			// Opens a one-field editor for a new group name. validateValue and setValue handle the
			// "Add Group Name" key, and setValue creates the group.
			OptionItem addItem = new OptionItem("Add Group Name", "Group Name", null, "Edit", 1, null, null, null, false, 0, null);
			services.setExtraArgs(addItem, 0, null, null, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		else if (key.equals((Object)"Add Button - Picture")) {
			// Staging is reset so that an earlier, unfinished add does not carry over into the new
			// picture screen.
			newPictureName = "";
			portraitBitmap = null;
			landscapeBitmap = null;
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("App Theme Add Picture");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		else if (key.equals((Object)"Edit Button - Picture")) {
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("App Theme Delete Picture");
			screen.clear();
			screen.d(null, null);
			// Lists the pictures from CardTheme.listPictures as buttons tagged with their names;
			// "Delete Picture Selected" below deletes both the portrait and the landscape file for
			// a name.
			for (String pictureName : (ArrayList<String>)CardTheme.listPictures(true))
				screen.b(0, "Delete Picture Selected", pictureName, "Button L", null, 0, null, null, null, false, 0, pictureName);
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		else if (key.equals((Object)"Delete Picture Selected")) {
			String fileName = CardTheme.getPictureFile((String)item.getTag(), true);
			services.deleteFile(CardTheme.getPictureFolder() + fileName);
			fileName = CardTheme.getPictureFile((String)item.getTag(), false);
			services.deleteFile(CardTheme.getPictureFolder() + fileName);
			activity.finish();
		}
		else if (key.equals((Object)"Add Picture - Add")) {
			// At least one picture and a non-empty name are required before anything is written.
			if (portraitBitmap == null && landscapeBitmap == null) {
				services.showAlert(null, "Please select at least one picture.", 1, null);
				return;
			}
			if (newPictureName == null || newPictureName.length() == 0) {
				services.showAlert(null, "Please enter a picture name.", 1, null);
				return;
			}
			
			String path = CardTheme.getPictureFolder();
			if (!services.fileExists(path))
				services.makeDirectories(path);
			
			Point pictureSize = CardTheme.getPictureSize();
			// The portrait file uses the portrait picture, or the landscape one if no portrait was
			// chosen, scaled to the size returned by getPictureSize. For a size of (w, h), the
			// portrait file is w by h.
			Bitmap bmp = portraitBitmap;
			if (bmp == null)
				bmp = landscapeBitmap;
			if (bmp.getWidth() != pictureSize.x || bmp.getHeight() != pictureSize.y)
				bmp = Bitmap.createScaledBitmap(bmp, pictureSize.x, pictureSize.y, false);
			// Saved pictures get the name prefix "* ". Each file is written as JPEG at quality 70.
			String fileName = path + CardTheme.getPictureFile("* " + newPictureName, true);
			try {
				FileOutputStream outS = new FileOutputStream(fileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, outS);			 
				outS.close();
			}
			catch (Exception e) {
				services.showAlert(null, "Could not save the picture.", 1, null);
				return;
			}
			
			// The landscape file uses the swapped size (h by w) and falls back to the portrait
			// picture, so one chosen picture still produces both files.
			bmp = landscapeBitmap;
			if (bmp == null)
				bmp = portraitBitmap;
			if (bmp.getWidth() != pictureSize.y || bmp.getHeight() != pictureSize.x)
				bmp = Bitmap.createScaledBitmap(bmp, pictureSize.y, pictureSize.x, false);
			fileName = path + CardTheme.getPictureFile("* " + newPictureName, false);
			try {
				FileOutputStream outS = new FileOutputStream(fileName);
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, outS);			 
				outS.close();
			}
			catch (Exception e) {
				services.showAlert(null, "Could not save the picture.", 1, null);
				return;
			}
			activity.finish();
		}
		else if (key.equals("Export to Dropbox")) {
			DialogListener listener = new DialogListener() {
        		public void onDialogResult(String title, String desc, int buttonIndex) {
        			ThemeAppActivity.this.onDialogResult(title, desc, buttonIndex);
        		}
        	};
			this.screen = activity;
			services.showAlert("Export?", "Export app theme settings to Dropbox?", 2, listener);
		}
		else if (key.equals("Import from Dropbox")) {
			this.screen = activity;
			startImportList();
		}
		else if (key.equals("Import File Selected")) {
			this.screen = activity;
			startThemeImport((String)item.getTag());
		}
		// These navigation keys are checked outside the else-if chain. Each one fills its screen
		// from editTheme just before opening it, so the values shown are current.
		if (key.equals("Background")) {
			buildBackgroundScreen();
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Background");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		if (key.equals("Top and Bottom Bars")) {
			buildBarsScreen();
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Bars");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		if (key.equals("Deck List")) {
			buildDeckListScreen();
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Deck list");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		if (key.equals("Card List / Options")) {
			buildCardListScreen();
			OptionGroup screen = (OptionGroup)appState.getTranslationMap().get("Edit App Theme Card list");
			services.setExtraArgs(screen, screenListener);
			services.openActivity(this, ScreenActivity.class);
		}
		if (key.equals("T2 List Copy T1")) {
			DialogListener listener = new DialogListener() {
        		public void onDialogResult(String title, String desc, int buttonIndex) {
        			ThemeAppActivity.this.onDialogResult(title, desc, buttonIndex);
        		}
        	};
			this.screen = activity;
			services.showAlert("Copy?", "Copy from deck colors?", 2, listener);
        }
	}

	//------------------------------------------------------------------------------
	public String getHelpText(OptionItem item) {
		return(null);
	}

}
