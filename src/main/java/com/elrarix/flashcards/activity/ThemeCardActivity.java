/*
 * Shows the app's card themes as a list of groups with their themes, lets the user pick the theme
 * applied to one deck, to all decks or to new decks, and opens sub-screens to edit, add, delete,
 * reorder, export and import themes, groups and theme pictures. onCreate reads the target from the
 * shared extra args, works out selectedTheme, then fills rows through rebuildRows, which
 * buildTableDef turns into the table shown. Each sub-screen is a ScreenActivity that calls back
 * through itemHandler into getOptions, getValue, setValue, validateValue and onItemTapped. Those
 * callbacks share the fields editingTheme, editingGroup, the add* fields and the picture bitmaps,
 * so each field must be set before its screen opens. Export, import and the import scan run on
 * worker threads and post their results back to finish on the handler.
 */
package com.elrarix.flashcards.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.deck.CardTheme;
import app.deck.CardThemeGroup;
import app.deck.Deck;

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

import callbacks.ActionHandler;
import callbacks.Callback;
import callbacks.DialogListener;
import callbacks.FooterActionListener;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.activity2.ColorPickerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;

/**
 * Every sub-screen opened from here is a ScreenActivity that receives its OptionGroup and
 * itemHandler through utils.setExtraArgs just before utils.openActivity. The fields below carry
 * state between the tap that opens a screen and the later callbacks from that screen.
 */
public class ThemeCardActivity extends BaseActivity {

    private final AppHelper utils = AppHelper.getInstance();
    private final AppSettings appData = AppSettings.getInstance();
    /**
     * Backing list for section 0 of the table, in display order, so the row index ti of a tapped
     * section-0 row is also its index here. A group entry keeps its group in value and null in
     * extra; a theme entry keeps null in value and its theme in extra.
     */
    ArrayList<ItemEntry> rows;
    /**
     * When true, buildEditScreen builds the reduced editor with only the name rows and the color
     * rows. It is set to true only when a plain tap selects a theme whose getThemeIndex() is 2;
     * every other route into the editor sets it to false.
     */
    private boolean cardEditOnly;
    /**
     * Theme currently applied to the target decks. It is null when allDecks is set and the deck
     * mode reads "Combination". It decides which group is expanded, which rows are bold and which
     * row is checked.
     */
    private CardTheme selectedTheme;
    /**
     * Theme that every edit-screen getValue and setValue call reads or writes, and that reset,
     * delete, export and import act on. It is cleared only after a delete.
     */
    private CardTheme editingTheme;
    /**
     * Group that the group edit screens read and change through the "Edit Group - Name" and "Group
     * Hidden" keys.
     */
    private CardThemeGroup editingGroup;
    /**
     * State of the "Add Card Theme" screen: the theme whose settings are copied, the group that
     * receives the copy, and the proposed name. onCardAction fills all three before that screen
     * opens.
     */
    private CardTheme addSourceTheme;
    private CardThemeGroup addTargetGroup;
    private String newThemeName;
    /**
     * State of the "Card Theme Add Picture" screen. All three are reset when that screen opens,
     * and the bitmaps are filled by setValue from the image picker results.
     */
    private String pictureName;
    private Bitmap portraitBitmap;
    private Bitmap landscapeBitmap;
    /**
     * Names found by ScanImportsTask. The worker thread fills the list, and showImportList reads
     * it on the posted callback, which runs after the filling is done.
     */
    ArrayList<String> importFiles;
    /**
     * ScreenActivity saved before an alert or a background task starts, so that the later callback
     * can reload it, finish it or anchor the loading dialog on it.
     */
    private ScreenActivity screen;
    /**
     * Target of the theme choice, read from extra args in onCreate: a single deck, all decks, or,
     * when deck is null and allDecks is false, the database-wide deck options.
     */
    private Deck deck;
    private boolean showByDeck;
    private boolean allDecks;
    /**
     * Header view whose getInEdit() switches the list between normal selection and edit mode. The
     * table building and the row handling both read it.
     */
    private FooterView cardTable;
    private ActionHandler itemHandler;
    private TableListView tableView;
    private EditBar footerView;

    /**
     * Footer actions from the EditBar land here and have no effect.
     */
    private void onFooterTapped(int index) {
    }

    /**
     * Handles taps on the table. Section 0 holds the group and theme rows built from rows. Section
     * 2 holds the single "By Deck" row, which buildTableDef adds only outside edit mode and only
     * when showByDeck and cloudSyncEnabled are both set.
     */
    private void onRowClicked(TableRow row, boolean longPress) {
        int section = row.getSectionIndex();
        int ti = row.getRowIndex();
        if (section == 0) {
            ItemEntry entry = (ItemEntry) rows.get(ti);
            CardThemeGroup eGroup = (CardThemeGroup) entry.value;
            CardTheme theme = (CardTheme) entry.extra;
            int rank = entry.rank;
            // A long press opens the full editor only for a theme row and only outside edit mode;
            // long presses on group rows do nothing.
            if (longPress) {
                if (rank == 2 && !cardTable.getInEdit()) {
                    editingTheme = theme;
                    cardEditOnly = false;
                    buildEditScreen();
                    OptionGroup screen = (OptionGroup) appData.getTranslationMap().get("Edit Card Theme");
                    utils.setExtraArgs(screen, itemHandler);
                    utils.openActivity(this, ScreenActivity.class);
                }
            } else {
                if (cardTable.getInEdit()) {
                    // In reorder mode the tapped row is the drop target. The source row is the one
                    // recorded when the reorder began.
                    if (tableView.getInReorder()) {
                        reorderRows(tableView.getInitalSelectedReorderTableRow().getRowIndex(), ti);
                        return;
                    } else if (eGroup != null) {
                        editingGroup = eGroup;
                        OptionGroup screen;
                        if (editingGroup.isNameLiteral()) {
                            screen = (OptionGroup) appData.getTranslationMap().get("Edit User Card Theme Group");
                        } else {
                            screen = (OptionGroup) appData.getTranslationMap().get("Edit Card Theme Group");
                        }
                        utils.setExtraArgs(screen, itemHandler);
                        utils.openActivity(this, ScreenActivity.class);
                    } else {
                        editingTheme = theme;
                        cardEditOnly = false;
                        buildEditScreen();
                        OptionGroup screen = (OptionGroup) appData.getTranslationMap().get("Edit Card Theme");
                        utils.setExtraArgs(screen, itemHandler);
                        utils.openActivity(this, ScreenActivity.class);
                    }
                } else {
                    // Outside edit mode the rank decides the new selection. A tap on an expanded
                    // group header (rank 1) keeps the current theme. A theme row (rank 2) selects
                    // that theme. A collapsed group header (rank 0) selects the first theme of
                    // that group, and the group then expands, because expansion follows the group
                    // of selectedTheme.
                    CardTheme selTheme = selectedTheme;
                    switch (rank) {
                        case 1:
                            selTheme = selectedTheme;
                            break;
                        case 2:
                            selTheme = theme;
                            break;
                        case 0:
                            selTheme = eGroup.getItems().get(0);
                            break;
                    }
                    // The option is written and the list rebuilt only when the selection actually
                    // changed. The theme value is passed as a string to the deck, or to all decks,
                    // and the rebuild moves the expansion, the bold rows and the check mark to the
                    // new choice.
                    if (selTheme != selectedTheme) {
                        selectedTheme = selTheme;
                        appData.applyOption(OptionItem.fromKey("Card Theme"), "" + selectedTheme.getValue(),
                                deck, null, allDecks);
                        rebuildRows();
                        tableView.setTableDef(buildTableDef());
                    }
                    // A theme row whose theme has getThemeIndex() 2 also opens the reduced editor
                    // at once, even when it was already selected, with cardEditOnly set to true.
                    if (rank == 2 && selectedTheme.getThemeIndex() == 2) {
                        editingTheme = selectedTheme;
                        cardEditOnly = true;
                        buildEditScreen();
                        OptionGroup screen = (OptionGroup) appData.getTranslationMap().get("Edit Card Theme");
                        utils.setExtraArgs(screen, itemHandler);
                        utils.openActivity(this, ScreenActivity.class);
                    }
                }
            }
        } else if (section == 2) {
            // The "By Deck" row opens a generic option screen for the "Card Theme" key, with the
            // app data store passed as the last extra argument.
            OptionItem cardTheme = new OptionItem("Card Theme", null, "Value 1", "List All Deck", null, null);
            utils.setExtraArgs(cardTheme, 3, null, null, appData.getDataStore());
            utils.openActivity(this, ScreenActivity.class);
        }
    }

    /**
     * One handler serves three confirmation alerts, told apart by their text: the title "Reset?",
     * the message "Delete theme?" (that alert has a null title), and the title "Export?". Button 1
     * is the confirming button in each case.
     */
    private void onDialogResult(String alertTitle, String alertMessage, int button) {
        if (alertTitle != null && alertTitle.equals("Reset?")) {
            if (button == 1) { // OK
                // The theme is reloaded only if it has changed settings. A user theme goes back to
                // its own base settings, and a built-in theme goes back to the defaults for its
                // theme index. The screen is reloaded either way so its rows show the current
                // values.
                if (editingTheme.getChangedSettings() != null || editingTheme.isChanged()) {
                    String rt;
                    if (editingTheme.isUserTheme()) {
                        rt = editingTheme.getBaseSettings();
                    } else {
                        rt = CardTheme.defaultSettings(editingTheme.getThemeIndex());
                    }
                    editingTheme.loadFromDefinition(rt);
                    editingTheme.update();
                }
                screen.reload();
                utils.showAlert(null, "Done.", 1, null);
            }
        } else if (alertMessage != null && alertMessage.equals("Delete theme?")) {
            if (button == 1) { // OK
                // Before the theme is removed, every deck whose card theme equals the deleted
                // theme's value, and the database-wide default options as well, are pointed at the
                // theme found under the empty name. This has to happen while editingTheme is still
                // set, because its value is needed for the comparison.
                CardTheme noTheme = CardTheme.findByName("");
                ArrayList<Deck> allDecks = Deck.filterCardList(appData.getItems(), true, false, true);
                for (Deck deck : allDecks) {
                    if (deck.getOptions().getCardTheme() == editingTheme.getValue()) {
                        deck.getOptions().setCardTheme(noTheme.getValue());
                    }
                }
                if (appData.getDeckDatabase().getDeckOptions().getCardTheme() == editingTheme.getValue()) {
                    appData.getDeckDatabase().getDeckOptions().setCardTheme(noTheme.getValue());
                }
                // The theme is removed from its own group, and the edit screen saved in the screen
                // field is closed.
                editingTheme.getGroup().removeItem(editingTheme);
                editingTheme = null;
                screen.finish();
            }
        } else if (alertTitle.equals("Export?")) {
            if (button == 1) { // OK
                exportTheme();
            }
        }

    }

    /**
     * Moves one section-0 entry and renumbers sort orders from 1, then re-sorts and rebuilds. If a
     * group moved, every group entry is numbered in its new list order. If a theme moved, only the
     * themes of that same group are numbered, and entries of other groups are skipped. Example:
     * rows [G1, T1, T2, G2] with T2 moved from index 2 to index 1 gives [G1, T2, T1, G2], so T2
     * gets 1 and T1 gets 2. A theme dropped among another group's rows stays in its own group.
     */
    private void reorderRows(int fromIndex, int toIndex) {
        // Dropping a row on itself returns early, which avoids a needless re-sort and table
        // rebuild.
        if (fromIndex == toIndex) {
            return;
        }
        ItemEntry entry = rows.get(fromIndex);
        CardThemeGroup eGroup = (CardThemeGroup) entry.value;
        CardTheme theme = (CardTheme) entry.extra;
        rows.remove(fromIndex);
        rows.add(toIndex, entry);
        // i counts only entries of the kind being renumbered, so the numbers stay consecutive even
        // though other entries are skipped.
        int i = 1;
        if (eGroup != null) {
            for (ItemEntry entr2 : rows) {
                eGroup = (CardThemeGroup) entr2.value;
                if (eGroup != null) {
                    eGroup.setSortOrder(i);
                    i++;
                }
            }
            // After the new sort orders are set, the app-wide group list is sorted so that
            // rebuildRows walks the groups in the new order.
            CardThemeGroup.sortGroups(appData.getCardList());
        } else {
            CardThemeGroup group = theme.getGroup();
            for (ItemEntry entr2 : rows) {
                theme = (CardTheme) entr2.extra;
                if (theme != null && theme.getGroup() == group) {
                    theme.setSortOrder(i);
                    i++;
                }
            }
            // Only the moved theme's own group is re-sorted, because no other group's themes were
            // renumbered.
            CardTheme.sortThemes(group.getItems());
        }
        rebuildRows();
        tableView.setTableDef(buildTableDef());
    }

    /**
     * Builds the fixed sub-screens once and stores them in the shared translation map. The rest of
     * the class fetches them by names such as "Edit Card Theme" and casts them to OptionGroup.
     */
    private void buildScreens() {
        HashMap<String, Object> translation = appData.getTranslationMap();
        // The check on "Edit Card Theme" keeps a later onCreate from building and storing a second
        // copy of every screen.
        if (!translation.containsKey("Edit Card Theme")) {
            OptionGroup screen;

            // Registered here with no rows; buildEditScreen clears and refills it every time
            // before the editor opens.
            screen = new OptionGroup("Edit Card Theme", "Edit Card Theme", null, null, "Back");
            translation.put(screen.f(), screen);

            screen = new OptionGroup("Theme Background", "Background", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.b(0, "Background Picture",
                    "Picture", "Value 1", "List", 0, null, null, null, false, 0, "Add/Edit Button - BG Picture");
            screen.a(0, "Background Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(0, "Background Effect",
                    "Effect", "Value 1", "List");
            screen.b(0, "Background Effect Strength",
                    "Effect Strength", "Value 1", "Edit", 5, null, null, null, false, 0, null);
            screen.d("", null);
            screen.a(1, "Top Icon Color",
                    null, "Value 1", "List");
            screen.b(1, "Top Icon Opacity",
                    null, "Value 1", "Edit", 5, null, null, null, false, 0, null);


            screen.a(1, "Bottom Icon Color",
                    null, "Value 1", "List");
            screen.b(1, "Bottom Icon Opacity",
                    null, "Value 1", "Edit", 5, null, null, null, false, 0, null);
            screen.a(1, "Bottom Text Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Bottom Text Background",
                    null, "Value 1 Color", "Color Picker w Alpha");

            // Full card color screen: side colors with alpha, plus card picture, effect and shadow
            // rows. Its name matches the "Screen: Theme Card Colors" row that the full editor
            // adds.
            screen = new OptionGroup("Theme Card Colors", "Card Colors", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "All Card Color",
                    null, "Button L w Arrow", null);
            screen.d("", null);
            screen.a(1, "Side 1 Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 2 Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 3 Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 4 Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 5 Color",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.d("", null);
            screen.b(2, "Card Picture",
                    "Picture", "Value 1", "List", 0, null, null, null, false, 0, "Add/Edit Button - Card Picture");
            screen.a(2, "Card Effect",
                    "Effect", "Value 1", "List");
            screen.b(2, "Card Effect Strength",
                    "Effect Strength", "Value 1", "Edit", 5, null, null, null, false, 0, null);
            screen.d("", null);
            screen.b(3, "Shadow Strength",
                    null, "Value 1", "Edit", 5, null, null, null, false, 0, null);

            // The Simple variants use "Color Picker" in place of "Color Picker w Alpha" and have
            // only the all-sides button and the five sides. Their names match the rows that the
            // reduced editor adds.
            screen = new OptionGroup("Theme Card Colors Simple", "Card Colors", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "All Card Color",
                    null, "Button L w Arrow", null);
            screen.d("", null);
            screen.a(1, "Side 1 Color",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 2 Color",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 3 Color",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 4 Color",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 5 Color",
                    null, "Value 1 Color", "Color Picker");
            screen = new OptionGroup("Theme Text Colors", "Text Colors", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "All Text Color",
                    null, "Button L w Arrow", null);
            screen.d("", null);
            screen.a(1, "Side 1 Text",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 2 Text",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 3 Text",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 4 Text",
                    null, "Value 1 Color", "Color Picker w Alpha");
            screen.a(1, "Side 5 Text",
                    null, "Value 1 Color", "Color Picker w Alpha");

            screen = new OptionGroup("Theme Text Colors Simple", "Text Colors", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "All Text Color",
                    null, "Button L w Arrow", null);
            screen.d("", null);
            screen.a(1, "Side 1 Text",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 2 Text",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 3 Text",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 4 Text",
                    null, "Value 1 Color", "Color Picker");
            screen.a(1, "Side 5 Text",
                    null, "Value 1 Color", "Color Picker");

            // Values for this screen come from addSourceTheme, addTargetGroup and newThemeName.
            // onItemTapped handles the "Add Button - Group" key and the "Add Create" key.
            screen = new OptionGroup("Add Card Theme", null, null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "Add Source",
                    "Source", "Value 1", "List");
            screen.d("", null);
            screen.b(1, "Add Target Group",
                    "Group", "Value 1", "List", 0, null, null, null, false, 0, "Add Button - Group");
            screen.b(1, "Add Name",
                    "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
            screen.d("", null);
            screen.a(2, "Add Create",
                    "Create", "Button", null);

            // Built-in groups get a read-only name and no Delete row. The user version below makes
            // the name editable and adds Delete.
            screen = new OptionGroup("Edit Card Theme Group", "Group", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.a(0, "Edit Group - Name",
                    "Name", "Value 1 No Edit", null);
            screen.d("", "\n");
            screen.a(1, "Group Hidden",
                    "Hidden", "Bool", null);

            screen = new OptionGroup("Edit User Card Theme Group", "Group", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, null);
            screen.b(0, "Edit Group - Name",
                    "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
            screen.d("", "\n");
            screen.a(1, "Group Hidden",
                    "Hidden", "Bool", null);
            screen.a(1, "Edit Group - Delete",
                    "Delete", "Button", null);

            // At least one of the two image pickers must be filled, and the "Add Picture - Add"
            // branch of onItemTapped enforces this.
            screen = new OptionGroup("Card Theme Add Picture", "Add Picture", null, null, "Back");
            translation.put(screen.f(), screen);
            screen.d(null, "At least one required.");
            screen.a(0, "Portrait",
                    null, "Value 1", "Image Picker");
            screen.a(0, "Landscape",
                    null, "Value 1", "Image Picker");
            screen.d("", null);
            screen.b(1, "Add Picture - Name",
                    "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
            screen.d("", null);
            screen.a(2, "Add Picture - Add",
                    "Add", "Button", null);

            // This screen and the import screen below start empty. onItemTapped and showImportList
            // clear and refill them right before each use.
            screen = new OptionGroup("Card Theme Delete Picture", "Delete Picture", null, null, "Back");
            translation.put(screen.f(), screen);

            screen = new OptionGroup("Card Theme Import", "Import Card Theme", null, null, "Back");
            translation.put(screen.f(), screen);
        }
    }

    /**
     * Handles actions from the header view. Index 2 prepares the Add Card Theme screen. Indexes 3
     * and 4 only rebuild the list, so a new getInEdit() state is picked up by both rebuildRows and
     * buildTableDef.
     */
    private void onCardAction(int index) {
        if (index == 2) { // add
            addSourceTheme = selectedTheme;
            // With a "Combination" selection there is no current theme, so the default theme
            // becomes the source of the copy.
            if (addSourceTheme == null) {
                addSourceTheme = CardTheme.getDefaultTheme();
            }
            addTargetGroup = addSourceTheme.getGroup();
            String baseText, srcText = addSourceTheme.getName() == null ? "" : addSourceTheme.getName();
            // A trailing digit greater than 0 is dropped before a number is added. Example: "Blue
            // 3" becomes the base "Blue", and the first free name among "Blue 2", "Blue 3", … is
            // proposed. "Blue 10" ends in 0, so its base stays "Blue 10" and the first try is
            // "Blue 10 2". An empty name gives the base "" and the first try " 2".
            if (srcText.length() > 0 && utils.parseIntSafe(srcText.substring(srcText.length() - 1)) > 0) {
                baseText = srcText.substring(0, srcText.length() - 1).trim();
            } else {
                baseText = srcText;
            }
            // Counts up from 2 with no upper bound and stops at the first name the target group
            // does not yet hold.
            for (int index2 = 2; ; index2++) {
                String name = baseText + " " + index2;
                if (addTargetGroup.findItemByName(name) == null) {
                    newThemeName = name;
                    break;
                }
            }
            OptionGroup screen = (OptionGroup) appData.getTranslationMap().get("Add Card Theme");
            utils.setExtraArgs(screen, itemHandler);
            utils.openActivity(this, ScreenActivity.class);
        } else if (index == 3 || index == 4) {
            rebuildRows();
            tableView.setTableDef(buildTableDef());
        }

    }

    /**
     * Rebuilds the shared "Edit Card Theme" group in place from editingTheme and cardEditOnly. It
     * must run before every opening of the editor, and again after a Card Style change, because
     * some rows depend on the theme.
     */
    private void buildEditScreen() {
        CardTheme theme = editingTheme;
        OptionGroup screen = (OptionGroup) appData.getTranslationMap().get("Edit Card Theme");
        screen.clear();
        screen.d(null, null);

        // index is read from the item count after each section call, so the rows added next go
        // with the newest entry of getItems().
        int index = screen.getItems().size() - 1;
        // Built-in themes show their full name read-only. User themes show their group read-only
        // and an editable "Name" row, which setValue handles.
        if (theme.isUserTheme() == false) {
            screen.a(index, "Full Name",
                    "Name", "Value 1 No Edit", null);
        } else {
            screen.a(index, "Group",
                    null, "Value 1 No Edit", null);
            screen.b(index, "Name",
                    null, "Value 1", "Edit", 1, null, null, null, false, 0, null);
        }

        if (cardEditOnly == false) {
            screen.d("", null);
            index = screen.getItems().size() - 1;
            screen.a(index, "Card Style",
                    null, "Value 1", "List");
            screen.a(index, "Background",
                    null, "Value 1 Color", "Screen: Theme Background");
            // The "Card Colors" row is added only when the card style is not 0 ("Clear"). setValue
            // calls this method again after a style change so the row appears or disappears.
            if (theme.getCardStyle() != 0) {
                screen.a(index, "Card Colors",
                        null, "Value 1 Color", "Screen: Theme Card Colors");
            }
            screen.a(index, "Text Colors",
                    null, "Value 1 Color", "Screen: Theme Text Colors");

        } else {
            // The reduced editor sets the background color with a plain picker and links to the
            // Simple color screens. It has no reset, export, import, Hidden or Delete rows.
            screen.d("", "\n");
            index = screen.getItems().size() - 1;
            screen.a(index, "Background Color",
                    null, "Value 1 Color", "Color Picker");
            screen.a(index, "Card Colors",
                    null, "Value 1 Color", "Screen: Theme Card Colors Simple");
            screen.a(index, "Text Colors",
                    null, "Value 1 Color", "Screen: Theme Text Colors Simple");
        }

        if (cardEditOnly == false) {
            screen.d("", null);
            index = screen.getItems().size() - 1;
            screen.a(index, "Reset to Default",
                    null, "Button", null);

            screen.d("", null);
            index = screen.getItems().size() - 1;
            screen.a(index, "Export to Dropbox",
                    null, "Button", null);
            screen.a(index, "Import from Dropbox",
                    null, "Button", null);

            screen.d("", null);
            index = screen.getItems().size() - 1;
            screen.a(index, "Hidden",
                    null, "Bool", null);
            // Only user themes get a Delete row, and onItemTapped checks isUserTheme() again
            // before it asks for confirmation.
            if (theme.isUserTheme()) {
                screen.a(index, "Edit Theme - Delete",
                        "Delete", "Button", null);
            }
        }
    }

    /**
     * Called back from ColorPickerActivity. The tapped option's key decides whether the chosen
     * color goes to the text colors or the card colors, and it is written to all five sides,
     * indexes 0 to 4, which match the "Side 1" to "Side 5" rows.
     */
    private void applyColorToAll(Color2 color, OptionItem optionItem) {
        String key = optionItem.getKey();
        if (key.equals("All Text Color")) {
            for (int index = 0; index < 5; index++) {
                editingTheme.setTextColor(color, index);
            }
        }
        if (key.equals("All Card Color")) {
            for (int index = 0; index < 5; index++) {
                editingTheme.setCardColor(color, index);
            }

        }
    }

    /**
     * Wired into itemHandler as getAllDecksValue, and always returns null.
     */
    public String getFooterText(OptionItem optionItem) {
        return null;
    }

    /**
     * Builds the table from rows. Section 0 holds the theme list, and its footer names the target
     * ("All Decks", "Deck: <name>" or "New Decks"). Outside edit mode, section 1 carries an
     * optional screenshot footer and section 2 an optional "By Deck" row. In edit mode only
     * section 0 exists and it has no footer.
     */
    private TableDef buildTableDef() {
        int section = 0;
        TableDef td = new TableDef();
        String rs = null;
        if (cardTable.getInEdit() == false) {
            if (allDecks) {
                rs = utils.translate("All Decks");
            } else if (deck != null) {
                rs = String.format(Locale.US, "%s: %s", utils.translate("Deck"), deck.getDisplayName());
            } else {
                rs = utils.translate("New Decks");
            }
        }
        td.addSection(null, rs);
        for (ItemEntry entry : rows) {
            CardThemeGroup eGroup = (CardThemeGroup) entry.value;
            CardTheme theme = (CardTheme) entry.extra;
            int rank = entry.rank;
            if (rank == 2) {
                // Themes are indented both by leading spaces and by the row's indented flag. rowType
                // is 14 for themes and 27 for group headers.
                rs = String.format(Locale.US, "       %s", theme.getDisplayName());
            } else {
                rs = eGroup.getDisplayName();
            }
            // Outside edit mode, the expanded header of the group holding the selected theme and
            // the selected theme's own row are shown in bold. Only the selected theme's row gets
            // the check mark.
            boolean bold = (rank == 1 && eGroup != null && selectedTheme != null && (eGroup == selectedTheme.getGroup()))
                    || (rank == 2 && (theme == selectedTheme));
            int rowType = rank == 2 ? 14 : 27;
            boolean check = (rank == 2 && (theme == selectedTheme));
            boolean active = true;

            // Only section 0 exists inside this loop, so every row goes there.
            section = td.getSections().size() - 1;
            TableRow row = td.addRow(section, rowType, rs, null, null, null, 0, false, true, check, active, false, false, null);
            if (bold) {
                row.setStyle(1); // FONT_BOLD
            }
            if (rank == 2) {
                row.indented = true;
            }
        }
        if (cardTable.getInEdit() == false) {
            int resId = 0;
            if (selectedTheme != null) {
                // The screenshot is the drawable resource named "x_theme" plus the selected
                // theme's index; for example, index 4 looks up "x_theme4". getIdentifier returns 0
                // when no such drawable exists, and the footer is then left null.
                String rt = "x_theme" + selectedTheme.getThemeIndex();
                resId = appData.getApplication().getResources().getIdentifier(rt, "drawable", appData.getApplication().getApplicationInfo().packageName);
            }
            rs = null;
            if (resId != 0) {
                rs = "screenshot:" + resId;
            }
            td.addSection(null, rs);

            // The "By Deck" row lands in section 2, which is the index onRowClicked checks for it.
            if (showByDeck) {
                if (appData.cloudSyncEnabled) {
                    td.addSection("", utils.translate("Long-press a theme to edit."));

                    section = td.getSections().size() - 1;
                    td.addRow(section, 0, "By Deck", null, "", null, true, true, null);
                }
            }
        }
        return td;
    }

    /**
     * Wired into itemHandler as getDeckValue, and always returns null.
     */
    public String getExtraText(OptionItem option, Deck deck, Deck deck2) {
        return null;
    }

    /**
     * Needs a logged-in remote storage account. The flag and the loading dialog, anchored on the
     * saved screen, are set up before the worker starts, and onExportDone clears both.
     */
    private void exportTheme() {
        if (appData.getAppStorage().isLoggedIn() == false) {
            utils.showAlert(null, "User is not logged in.", 1, null);
            return;
        }
        appData.taskRunning = true;
        utils.showLoadingDialog(screen);
        new Thread(new ExportThemeTask()).start();
    }

    /**
     * Runs on a worker thread. It uploads editingTheme's export text as "_Themes/Card Theme
     * <sanitized display name>.txt", then, if either picture name starts with "* ", uploads that
     * theme's picture files. Its outcome is posted back to onExportDone.
     */
    private class ExportThemeTask implements Runnable {
        @Override
        public void run() {
            final String fileName = String.format(Locale.US, "Card Theme %s.txt", utils.sanitizeFileName(editingTheme.getDisplayName()));
            // Despite its name, filePath holds the theme's export text, which is passed as the
            // first argument of exportFile.
            final String filePath = editingTheme.getExportText();

            String errorStr = appData.getAppStorage().exportFile(filePath, "_Themes/" + fileName, null, false);
            // Pictures are uploaded only if the theme text upload succeeded and at least one of
            // the two picture names starts with "* ".
            if (errorStr == null && ((editingTheme.getBackgroundPicture() != null && editingTheme.getBackgroundPicture().startsWith("* ")) || (editingTheme.getCardPicture() != null && editingTheme.getCardPicture().startsWith("* ")))) {
                DocumentInfo info = appData.getAppStorage().readText("_Themes/");
                ArrayList<String> picts = editingTheme.getPictureFiles();
                for (String ct : picts) {
                    String localPath = CardTheme.getPictureFolder() + ct;
                    // Only files whose local length is greater than 0 are considered.
                    int localLength = utils.fileLength(localPath);
                    if (localLength > 0) {
                        FileEntry entry = null;
                        if (info.links != null) {
                            for (FileEntry entr2 : (ArrayList<FileEntry>) info.links) {
                                // There is no break, so if the listing holds the same name twice,
                                // the last match is the one compared.
                                if (entr2.name.equals(ct)) {
                                    entry = entr2;
                                }
                            }
                        }
                        // A picture is uploaded only when the remote listing lacks it or its size
                        // differs. Example: a local length of 2048 against a listed size of 2048
                        // is skipped, and against 1000 it is uploaded. After the first error, no
                        // further uploads are tried.
                        if ((entry == null || entry.size != localLength) && errorStr == null) {
                            errorStr = appData.getAppStorage().writeFile(localPath, "_Themes/" + ct, null);
                        }
                    }
                }
            }
            // A final copy is needed because the anonymous Runnable below can only capture
            // effectively final locals.
            final String errorStr2 = errorStr;

            // The result goes through utils.getHandler() instead of touching dialogs from this
            // worker thread.
            utils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onExportDone(fileName, errorStr2);
                }
            });
        }
    }

    /**
     * Always dismisses the loading dialog and clears taskRunning before reporting. On success it
     * shows the remote folder path followed by the file name.
     */
    private void onExportDone(String fileName, String errorStr) {
        utils.dismissDialog();
        appData.taskRunning = false;
        if (errorStr == null) {
            utils.showAlert(null, "Export done:\n" + appData.getFolderPath() + "_Themes/\n" + fileName, 1, null);
        } else {
            utils.showAlert("Export Error", errorStr, 1, null);
        }
    }

    /**
     * fileName is the bare name shown in the import list. ImportThemeTask adds the prefix and
     * suffix back.
     */
    private void startImport(String fileName) {
        appData.taskRunning = true;
        utils.showLoadingDialog(screen);
        new Thread(new ImportThemeTask(fileName)).start();
    }

    /**
     * Runs on a worker thread. It rebuilds the remote path from the chosen name, for example
     * "Ocean" becomes "_Themes/Card Theme Ocean.txt", which reverses the trimming in
     * ScanImportsTask. It then loads the settings into editingTheme and fetches the theme's
     * pictures.
     */
    private class ImportThemeTask implements Runnable {
        String fileName;

        public ImportThemeTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            final String filePath = "_Themes/Card Theme " + fileName + ".txt";
            DocumentInfo info = appData.getAppStorage().readDeckFile(filePath, null);
            // In the DocumentInfo returned by readDeckFile, path holds the error text and title
            // holds the downloaded theme text.
            final String errorStr = info.path;
            if (errorStr == null) {
                editingTheme.importSettings(info.title);
                // The imported settings are saved only for user themes. A built-in theme changes
                // only in memory.
                if (editingTheme.isUserTheme()) {
                    editingTheme.saveUserSettings();
                }
                DocumentInfo folder = appData.getAppStorage().readText("_Themes/");
                ArrayList<String> picts = editingTheme.getPictureFiles();
                for (String ct : picts) {
                    String localPath = CardTheme.getPictureFolder() + ct;
                    int localLength = utils.fileLength(localPath);
                    FileEntry entry = null;
                    if (folder.links != null) {
                        for (FileEntry entr2 : (ArrayList<FileEntry>) folder.links) {
                            if (entr2.name.equals(ct)) {
                                entry = entr2;
                            }
                        }
                    }
                    // A picture is downloaded when the remote listing lacks its name or the listed
                    // size differs from the local length. Only the error from reading the theme
                    // file is passed on to onImportDone.
                    if (entry == null || entry.size != localLength) {
                        appData.getAppStorage().downloadFile("_Themes/" + ct, null, localPath);
                    }
                }
            }
            utils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onImportDone(errorStr);
                }
            });
        }
    }

    /**
     * On success, closes the screen that was saved when the import file was tapped, which is the
     * import list.
     */
    private void onImportDone(String errorStr) {
        utils.dismissDialog();
        appData.taskRunning = false;
        if (errorStr != null) {
            utils.showAlert("Import Error", errorStr, 1, null);
        } else {
            screen.finish();
        }
    }

    /**
     * Runs on the handler after ScanImportsTask, so importFiles has already been created and
     * filled. It clears the busy state first, then either reports an empty result or opens the
     * import list.
     */
    private void showImportList() {
        utils.dismissDialog();
        appData.taskRunning = false;

        if (importFiles.size() == 0) {
            utils.showAlert(null, "Nothing found to import.", 1, null);
            return;
        }

        OptionGroup menu = (OptionGroup) appData.getTranslationMap().get("Card Theme Import");
        menu.clear();
        menu.d(null, null);
        // Each name becomes a button keyed "Import File Selected" that carries the name as its
        // tag, and onItemTapped reads that tag to start the import.
        for (String fileName : importFiles) {
            menu.b(0, "Import File Selected",
                    fileName, "Button L", null, 0, null, null, null, false, 0, fileName);
        }

        utils.setExtraArgs(menu, itemHandler);
        utils.openActivity(this, ScreenActivity.class);
    }

    /**
     * Same login check and busy-state setup as exportTheme. Here the worker only lists the remote
     * folder.
     */
    private void scanImportFiles() {
        if (appData.getAppStorage().isLoggedIn() == false) {
            utils.showAlert(null, "User is not logged in.", 1, null);
            return;
        }
        appData.taskRunning = true;
        utils.showLoadingDialog(screen);
        new Thread(new ScanImportsTask()).start();
    }

    /**
     * Reuses one list across scans, clearing it instead of replacing it. The list is filled only
     * when the folder read returns a null path.
     */
    private class ScanImportsTask implements Runnable {
        @Override
        public void run() {
            if (importFiles == null) {
                importFiles = new ArrayList<>();
            } else {
                importFiles.clear();
            }
            DocumentInfo folder = appData.getAppStorage().readText("_Themes/");
            if (folder.path == null) {
                for (FileEntry entry : (ArrayList<FileEntry>) folder.links) {
                    // Only "Card Theme *.txt" files are listed. Pictures uploaded into the same
                    // folder are skipped because they lack that prefix or the ".txt" suffix.
                    // Example: "Card Theme Ocean.txt" loses its last 4 characters (".txt") and
                    // then its first 11 ("Card Theme "), which leaves "Ocean".
                    if (entry.name.startsWith("Card Theme ")) {
                        int pos, iPos = 11;
                        if (entry.name.endsWith(".txt")) {
                            pos = 4;
                            importFiles.add(entry.name.substring(0, entry.name.length() - pos).substring(iPos));
                        }
                    }
                }
            }
            utils.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showImportList();
                }
            });
        }
    }

    // rank: 0 = collapsed group, 1 = expanded group, 2 = theme
    private void rebuildRows() {
        // Clears and refills the same list object, so tableView and reorderRows keep working on
        // the current rows.
        rows.clear();
        // In edit mode every group and every theme is listed, hidden ones included.
        boolean showAll = cardTable.getInEdit();

        for (CardThemeGroup group : appData.getCardList()) {
            boolean show = false;
            // Outside edit mode, a group whose isActive() is true is listed only if it holds the
            // selected theme. Any other group is listed when at least one of its themes is not
            // hidden.
            if (group.isActive() == false) {
                for (CardTheme theme : group.getItems()) {
                    if (theme.isHidden() == false) {
                        show = true;
                    }
                }
            }
            // Only the selected theme's group is expanded, or every group in edit mode. Example:
            // with the selection in group A, group A shows its header as rank 1 followed by its
            // visible themes, while a group B with visible themes shows only a rank-0 header.
            boolean expand = (selectedTheme != null && group == selectedTheme.getGroup()) || showAll;
            if (showAll || show || (selectedTheme != null && group == selectedTheme.getGroup())) {
                ItemEntry entry = new ItemEntry(group.getName(), group, null, expand ? 1 : 0, 0);
                // In altGoalMode the group headers are left out, but the themes of expanded groups
                // are still added.
                if (appData.altGoalMode == false) {
                    rows.add(entry);
                }
                if (expand) {
                    for (CardTheme theme : group.getItems()) {
                        // Hidden themes appear only in edit mode, or when one of them is the
                        // selected theme, so the current choice always stays visible.
                        if (theme.isHidden() == false || showAll || (theme == selectedTheme)) {
                            entry = new ItemEntry(theme.getName(), null, theme, 2, 0);
                            rows.add(entry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the choice lists for the list-type rows. The strings must match the ones getValue
     * returns and setValue parses. For example, the Card Style positions 0 to 5 match the style
     * numbers that setValue stores.
     */
    public ArrayList getOptions(OptionItem option) {
        String key = option.getKey();
        if (key.equals("Card Style")) {
            return utils.toArrayList(
                    "Clear",
                    "Clear (Square)",
                    "Rounded",
                    "Square",
                    "Fuzzy",
                    "Full");
        } else if (key.equals("Top Icon Color")) {
            return utils.toArrayList(
                    "White",
                    "Black",
                    "White with Shadow",
                    "Black with Shadow");
        } else if (key.equals("Bottom Icon Color")) {
            return utils.toArrayList(
                    "White",
                    "Black",
                    "White with Shadow",
                    "Black with Shadow");
        } else if (key.equals("Bottom Text Color")) {
            return utils.toArrayList(
                    "White",
                    "Black",
                    "White with Shadow",
                    "Black with Shadow");
        } else if (key.endsWith("Picture")) {
            ArrayList list = new ArrayList();
            list.addAll(utils.toArrayList(
                    "None",
                    "Paper",
                    "Sky",
                    "Sky 2",
                    "Wood",
                    "Chalkboard",
                    "Green Leaf"));
            list.addAll(CardTheme.listPictures(true));
            return list;
        } else if (key.endsWith("Effect")) {
            return utils.toArrayList(
                    "None",
                    "Linear Black to Clear",
                    "Radial White to Clear");
        } else if (key.equals("Add Source")) {
            ArrayList<String> list = new ArrayList<>();
            for (CardThemeGroup group : appData.getCardList()) {
                for (CardTheme theme : group.getItems()) {
                    list.add(theme.getDisplayName());
                }
            }
            return list;
        } else if (key.equals("Add Target Group")) {
            ArrayList<String> list = new ArrayList<>();
            for (CardThemeGroup group : appData.getCardList()) {
                list.add(group.getName());
            }
            return list;
        }
        return null;
    }

    /**
     * Turns the editing state into the display string for each key, and returns null for keys it
     * does not know. Colors come back as CSS strings, and stored numbers are mapped back to the
     * names used by getOptions.
     */
    public String getValue(OptionItem option) {
        String key = option.getKey();
        if (key.equals("Full Name")) {
            return editingTheme.getFullName();
        } else if (key.equals("Name")) {
            return editingTheme.getName();
        } else if (key.equals("Group")) {
            return editingTheme.getGroup().getName();
        } else if (key.equals("Card Style")) {
            // Style numbers 1 to 5 have their own names, and any other value, including 0, is
            // shown as "Clear".
            if (editingTheme.getCardStyle() == 1) {
                return "Clear (Square)";
            }
            if (editingTheme.getCardStyle() == 2) {
                return "Rounded";
            }
            if (editingTheme.getCardStyle() == 3) {
                return "Square";
            }
            if (editingTheme.getCardStyle() == 4) {
                return "Fuzzy";
            }
            if (editingTheme.getCardStyle() == 5) {
                return "Full";
            }
            return "Clear";
        } else if (key.equals("Top Icon Color")) {
            return CardTheme.iconColorName(editingTheme.getTopIconColor());
        } else if (key.equals("Top Icon Opacity")) {
            return "" + editingTheme.getTopIconOpacity();
        } else if (key.equals("Bottom Icon Color")) {
            return CardTheme.iconColorName(editingTheme.getBottomIconColor());
        } else if (key.equals("Bottom Icon Opacity")) {
            return "" + editingTheme.getBottomIconOpacity();
        } else if (key.equals("Background Picture")) {
            if (editingTheme.getBackgroundPicture() == null) {
                return "None";
            }
            return editingTheme.getBackgroundPicture();
        } else if (key.equals("Background Effect")) {
            if (editingTheme.getBackgroundEffect() == 1) {
                return "Linear Black to Clear";
            } else if (editingTheme.getBackgroundEffect() == 2) {
                return "Radial White to Clear";
            } else {
                return "None";
            }
        } else if (key.equals("Background Effect Strength")) {
            return "" + editingTheme.getBackgroundEffectStrength();
        } else if (key.equals("Card Picture")) {
            if (editingTheme.getCardPicture() == null) {
                return "None";
            }
            return editingTheme.getCardPicture();
        } else if (key.equals("Card Effect")) {
            if (editingTheme.getCardEffect() == 1) {
                return "Linear Black to Clear";
            } else if (editingTheme.getCardEffect() == 2) {
                return "Radial White to Clear";
            } else {
                return "None";
            }
        } else if (key.equals("Card Effect Strength")) {
            return "" + editingTheme.getCardEffectStrength();
        } else if (key.equals("Shadow Strength")) {
            return "" + editingTheme.getShadowStrength();
        } else if (key.equals("Add Source")) {
            return addSourceTheme.getDisplayName();
        } else if (key.equals("Add Target Group")) {
            return addTargetGroup.getName();
        } else if (key.equals("Add Name")) {
            return newThemeName;
        } else if (key.equals("Add Group Name")) {
            return "";
        } else if (key.equals("Edit Group - Name")) {
            return editingGroup.getName();
        } else if (key.equals("Add Picture - Name")) {
            return pictureName;
        } else if (key.equals("Hidden")) {
            if (editingTheme.isHidden()) {
                return "YES";
            } else {
                return "NO";
            }
        } else if (key.equals("Group Hidden")) {
            // The group shows "YES" when isActive() is true, and setValue stores isActive as
            // value.equals("YES"), so the two stay consistent.
            if (editingGroup.isActive()) {
                return "YES";
            } else {
                return "NO";
            }
        } else if (key.equals("Background")) {
            return editingTheme.getBackgroundColor().toCssString();
        } else if (key.equals("Background Color")) {
            return editingTheme.getBackgroundColor().toCssString();
        } else if (key.equals("Bottom Text Color")) {
            return editingTheme.getBottomTextColor().toCssString();
        } else if (key.equals("Bottom Text Background")) {
            return editingTheme.getBottomTextBackground().toCssString();
        } else if (key.equals("Text Colors")) {
            // The summary rows for all text colors and all card colors show the color of side 1
            // (index 0).
            return editingTheme.getTextColor(0).toCssString();
        } else if (key.equals("Card Colors")) {
            return editingTheme.getCardColor(0).toCssString();
        } else if (key.equals("Card Color")) {
            return editingTheme.getCardColor(0).toCssString();
        } else if (key.startsWith("Side ")) {
            // The side number is the sixth character of the key. Example: "Side 3 Text" gives "3",
            // which reads text color index 2; "Side 3 Color" reads card color index 2.
            int side = utils.parseIntSafe(key.substring(5, 6));
            if (key.endsWith("Text")) {
                return editingTheme.getTextColor(side - 1).toCssString();
            } else {
                return editingTheme.getCardColor(side - 1).toCssString();
            }
        } else if (key.equals("Portrait")) {
            // Shows "(picture)" once setValue has loaded a bitmap for that orientation, and an
            // empty string before that.
            return (portraitBitmap == null) ? "" : "(picture)";
        } else if (key.equals("Landscape")) {
            return (landscapeBitmap == null) ? "" : "(picture)";
        }
        return null;
    }

    /**
     * Handles button rows from every sub-screen. The branches that wait for an alert or a
     * background task first save the calling screen in the screen field, so the later callback can
     * reload or finish it.
     */
    public void onItemTapped(OptionItem item, ScreenActivity screen) {
        String key = item.getKey();
        if (key.equals("All Text Color")) {
            // The picker opens on side 1's color. The tapped item is passed with the extra args
            // and comes back as the extra of the callback, and that is how applyColorToAll tells
            // text colors from card colors.
            Color2 thc = editingTheme.getTextColor(0);
            Callback daca = new Callback() {
                @Override
                public void onResult(Object source, Object extra) {
                    applyColorToAll((Color2) source, (OptionItem) extra);
                }
            };
            utils.setExtraArgs(thc, true, item, daca);
            utils.openActivity(this, ColorPickerActivity.class);
        } else if (key.equals("All Card Color")) {
            Color2 thc = editingTheme.getCardColor(0);
            Callback daca = new Callback() {
                @Override
                public void onResult(Object source, Object extra) {
                    applyColorToAll((Color2) source, (OptionItem) extra);
                }
            };
            utils.setExtraArgs(thc, true, item, daca);
            utils.openActivity(this, ColorPickerActivity.class);
        } else if (key.equals("Reset to Default")) {
            DialogListener listener = new DialogListener() {
                @Override
                public void onDialogResult(String alertTitle, String alertMessage, int button) {
                    ThemeCardActivity.this.onDialogResult(alertTitle, alertMessage, button);
                }
            };
            this.screen = screen;
            utils.showAlert("Reset?", "Reset this theme to default settings?", 2, listener);
        } else if (key.equals("Add Create")) {
            // A new theme needs a name that its target group does not already hold. It copies the
            // source theme's settings, becomes the selected theme, is applied to the target decks
            // at once, and the add screen closes.
            if (newThemeName == null) {
                utils.showAlert(null, "Please enter a theme name.", 1, null);
                return;
            }
            if (addTargetGroup.findItemByName(newThemeName) != null) {
                utils.showAlert(null, "Name already exists.", 1, null);
                return;
            }
            selectedTheme = addTargetGroup.addItem(newThemeName, addSourceTheme.getSettings(), true, -1);
            appData.applyOption(OptionItem.fromKey("Card Theme"), "" + selectedTheme.getValue(),
                    deck, null, allDecks);
            screen.finish();
        } else if (key.equals("Edit Group - Delete")) {
            // Only user groups, those with isNameLiteral() true, that hold no themes can be
            // deleted. The other cases get an alert and the group stays.
            if (editingGroup.isNameLiteral() == false) {
                utils.showAlert(null, "Can't delete system group.", 1, null);
            } else if (editingGroup.getItems().size() != 0) {
                utils.showAlert(null, "Can't delete a non-empty group.", 1, null);
            } else {
                CardThemeGroup.removeIfEmpty(editingGroup, appData.getCardList());
                editingGroup = null;
                screen.finish();
            }
        } else if (key.equals("Edit Theme - Delete")) {
            if (editingTheme.isUserTheme() == false) {
                utils.showAlert(null, "Can't delete system theme.", 1, null);
            } else {
                DialogListener listener = new DialogListener() {
                    @Override
                    public void onDialogResult(String alertTitle, String alertMessage, int button) {
                        ThemeCardActivity.this.onDialogResult(alertTitle, alertMessage, button);
                    }
                };
                this.screen = screen;
                utils.showAlert(null, "Delete theme?", 2, listener);
            }
        } else if (key.equals("Add Button - Group")) {
            // Opens a single edit field keyed "Add Group Name". validateValue rejects a name that
            // already exists, and setValue creates the group.
            OptionItem item2 = new OptionItem("Add Group Name",
                    "Group Name", null,
                    "Edit", 1, null, null, null, false, 0, null);
            utils.setExtraArgs(item2, 0, null, null, itemHandler);
            utils.openActivity(this, ScreenActivity.class);
        } else if (key.equals("Add Button - BG Picture") || key.equals("Add Button - Card Picture")) {
            // Clears any name and bitmaps from an earlier add attempt before the add-picture
            // screen opens.
            pictureName = "";
            portraitBitmap = null;
            landscapeBitmap = null;
            OptionGroup cmenu = (OptionGroup) appData.getTranslationMap().get("Card Theme Add Picture");
            utils.setExtraArgs(cmenu, itemHandler);
            utils.openActivity(this, ScreenActivity.class);
        } else if (key.equals("Edit Button - BG Picture") || key.equals("Edit Button - Card Picture")) {
            OptionGroup cmenu = (OptionGroup) appData.getTranslationMap().get("Card Theme Delete Picture");
            cmenu.clear();
            cmenu.d(null, null);
            // Lists every stored picture as a button that carries the picture name as its tag.
            for (String fileName : (ArrayList<String>) CardTheme.listPictures(true)) {
                cmenu.b(0, "Delete Picture Selected",
                        fileName, "Button L", null, 0, null, null, null, false, 0, fileName);
            }
            utils.setExtraArgs(cmenu, itemHandler);
            utils.openActivity(this, ScreenActivity.class);
        } else if (key.equals("Delete Picture Selected")) {
            // Deletes both files derived from the tag name, the one for true and the one for
            // false, which match the two files that savePicture writes when a picture is added.
            String fileName = (String) item.getTag();
            fileName = CardTheme.getPictureFile(fileName, true);
            utils.deleteFile(CardTheme.getPictureFolder() + fileName);
            fileName = (String) item.getTag();
            fileName = CardTheme.getPictureFile(fileName, false);
            utils.deleteFile(CardTheme.getPictureFolder() + fileName);
            screen.finish();
        } else if (key.equals("Add Picture - Add")) {
            // Needs at least one bitmap and a non-empty name. The picture folder is created if it
            // is missing.
            if (portraitBitmap == null && landscapeBitmap == null) {
                utils.showAlert(null, "Please select at least one picture.", 1, null);
                return;
            }
            if (pictureName == null || pictureName.length() == 0) {
                utils.showAlert(null, "Please enter a picture name.", 1, null);
                return;
            }
            String dir = CardTheme.getPictureFolder();
            if (utils.fileExists(dir) == false) {
                utils.makeDirectories(dir);
            }
            // The first file is taken from the portrait bitmap, or the landscape one if there is
            // no portrait, and scaled to exactly getPictureSize() as x by y. The second file comes
            // from the landscape bitmap, or the portrait one, scaled to the swapped size y by x.
            // Example: a size of 600×900 gives files of 600×900 and 900×600. When only one bitmap
            // was picked, it is stretched to both shapes without keeping its aspect ratio.
            Point dim1 = CardTheme.getPictureSize();
            Bitmap bp = portraitBitmap;
            if (bp == null) {
                bp = landscapeBitmap;
            }
            if (bp.getWidth() != dim1.x || bp.getHeight() != dim1.y) {
                bp = Bitmap.createScaledBitmap(bp, dim1.x, dim1.y, false);
            }
            // A failed save stops at once and leaves the add screen open. If the first file was
            // saved, it stays in place.
            if (!CardTheme.savePicture(bp, pictureName, true)) {
                utils.showAlert(null, "Could not save the picture.", 1, null);
                return;
            }
            bp = landscapeBitmap;
            if (bp == null) {
                bp = portraitBitmap;
            }
            if (bp.getWidth() != dim1.y || bp.getHeight() != dim1.x) {
                bp = Bitmap.createScaledBitmap(bp, dim1.y, dim1.x, false);
            }
            if (!CardTheme.savePicture(bp, pictureName, false)) {
                utils.showAlert(null, "Could not save the picture.", 1, null);
                return;
            }
            screen.finish();
        } else if (key.equals("Export to Dropbox")) {
            DialogListener listener = new DialogListener() {
                @Override
                public void onDialogResult(String alertTitle, String alertMessage, int button) {
                    ThemeCardActivity.this.onDialogResult(alertTitle, alertMessage, button);
                }
            };
            this.screen = screen;
            utils.showAlert("Export?", "Export card theme settings to Dropbox?", 2, listener);
        } else if (key.equals("Import from Dropbox")) {
            // Starts the remote folder scan, and showImportList opens the list when the scan is
            // done.
            this.screen = screen;
            scanImportFiles();
        } else if (key.equals("Import File Selected")) {
            this.screen = screen;
            // The tag holds the bare name that ScanImportsTask extracted.
            String fileName = (String) item.getTag();
            startImport(fileName);
        }
    }

    public void onItemDetail(OptionItem optionItem, String key, Deck deck, Deck deck2, boolean longPress) {

    }

    /**
     * Writes an edited string back into the editing state for each key. The list values use the
     * exact strings from getOptions, and the numeric fields go through parseIntSafe after
     * validateValue has checked them.
     */
    public void setValue(OptionItem item, String value, ScreenActivity screen) {
        String key = item.getKey();
        if (key.equals("Name")) {
            if (value != null) {
                editingTheme.setName(value);
            }
        } else if (key.equals("Card Style")) {
            // Any string not matched below is stored as style 0 ("Clear"). buildEditScreen then
            // refills the open edit screen, because the Card Colors row depends on the style.
            int style = 0;
            if (value.equals("Clear (Square)")) {
                style = 1;
            } else if (value.equals("Rounded")) {
                style = 2;
            } else if (value.equals("Square")) {
                style = 3;
            } else if (value.equals("Fuzzy")) {
                style = 4;
            } else if (value.equals("Full")) {
                style = 5;
            }
            editingTheme.setCardStyle(style);
            buildEditScreen();
        } else if (key.equals("Top Icon Color")) {
            editingTheme.setTopIconColor(CardTheme.iconColorValue(value));
        } else if (key.equals("Top Icon Opacity")) {
            editingTheme.setTopIconOpacity(utils.parseIntSafe(value));
        } else if (key.equals("Bottom Icon Color")) {
            editingTheme.setBottomIconColor(CardTheme.iconColorValue(value));
        } else if (key.equals("Bottom Icon Opacity")) {
            editingTheme.setBottomIconOpacity(utils.parseIntSafe(value));
        } else if (key.equals("Background Picture")) {
            // The "None" choice is stored as null, which getValue turns back into "None".
            if (value.equals("None")) {
                value = null;
            }
            editingTheme.setBackgroundPicture(value);
        } else if (key.equals("Background Effect")) {
            int idx = 0;
            if (value.equals("Linear Black to Clear")) {
                idx = 1;
            } else if (value.equals("Radial White to Clear")) {
                idx = 2;
            }
            editingTheme.setBackgroundEffect(idx);
        } else if (key.equals("Background Effect Strength")) {
            editingTheme.setBackgroundEffectStrength(utils.parseIntSafe(value));
        } else if (key.equals("Card Picture")) {
            if (value.equals("None")) {
                value = null;
            }
            editingTheme.setCardPicture(value);
        } else if (key.equals("Card Effect")) {
            int idx = 0;
            if (value.equals("Linear Black to Clear")) {
                idx = 1;
            } else if (value.equals("Radial White to Clear")) {
                idx = 2;
            }
            editingTheme.setCardEffect(idx);
        } else if (key.equals("Card Effect Strength")) {
            editingTheme.setCardEffectStrength(utils.parseIntSafe(value));
        } else if (key.equals("Shadow Strength")) {
            editingTheme.setShadowStrength(utils.parseIntSafe(value));
        } else if (key.equals("Add Source")) {
            addSourceTheme = CardTheme.findByName(value);
        } else if (key.equals("Add Target Group")) {
            addTargetGroup = CardThemeGroup.findByName(value);
        } else if (key.equals("Add Name")) {
            if (value != null) {
                newThemeName = value;
            }
        } else if (key.equals("Add Group Name")) {
            // The group is created only if no group of that name exists yet, repeating the check
            // in validateValue.
            if (value != null && CardThemeGroup.findByName(value) == null) {
                CardThemeGroup.addGroup(value, true, appData.getCardList());
            }
        } else if (key.equals("Edit Group - Name")) {
            if (value != null) {
                editingGroup.setName(value);
            }
        } else if (key.equals("Add Picture - Name")) {
            if (value != null) {
                pictureName = value;
            }
        } else if (key.equals("Hidden")) {
            editingTheme.setHidden(value.equals("YES"));
        } else if (key.equals("Group Hidden")) {
            editingGroup.setActive(value.equals("YES"));
        } else if (key.equals("Background Color")) {
            editingTheme.setBackgroundColor(Color2.parseColor(value));
        } else if (key.equals("Bottom Text Background")) {
            editingTheme.setBottomTextBackground(Color2.parseColor(value));
        } else if (key.equals("Bottom Text Color")) {
            editingTheme.setBottomTextColor(Color2.parseColor(value));
        } else if (key.startsWith("Side ")) {
            // Same side parsing as getValue: "Side 5 Color" sets card color index 4.
            int side = utils.parseIntSafe(key.substring(5, 6));
            if (key.endsWith("Text")) {
                editingTheme.setTextColor(Color2.parseColor(value), side - 1);
            } else {
                editingTheme.setCardColor(Color2.parseColor(value), side - 1);
            }
        } else if (key.equals("Portrait") || key.equals("Landscape")) {
            // For the image pickers, the item tag holds the picker's result Intent. The image is
            // loaded within a square of the larger picture dimension, and the earlier bitmap is
            // kept if the URI is null or the load returns null.
            Intent intent = (Intent) item.getTag();
            Bitmap bp = null;
            Point dim = CardTheme.getPictureSize();
            int maxDim = utils.maxOf(dim.x, dim.y);
            Uri cpath = intent.getData();
            if (cpath != null) {
                bp = utils.loadUriBitmap(getContentResolver(), cpath, maxDim, maxDim);
                if (bp != null) {
                    if (key.equals("Portrait")) {
                        portraitBitmap = bp;
                    } else {
                        landscapeBitmap = bp;
                    }
                }
            }
        }
    }

    /**
     * Returns an error message for a value outside its range, or null to accept it. Example: "150"
     * for "Top Icon Opacity" gives the 0–100 message. Keys not matched here are always accepted.
     */
    public String validateValue(OptionItem option, String value) {
        String key = option.getKey();
        if (key.endsWith(" Opacity") || key.endsWith(" Strength")) {
            int iVal = utils.parseIntSafe(value);
            if (iVal < 0 || iVal > 100) {
                return "Please enter a number between 0 and 100.";
            }
        } else if (key.equals("Shadow Strength")) {
            int iVal = utils.parseIntSafe(value);
            if (iVal < 0 || iVal > 100) {
                return "Please enter a number between 0 and 100.";
            }
        } else if (key.endsWith(" Offset")) {
            int iVal = utils.parseIntSafe(value);
            if (iVal < -50 || iVal > 50) {
                return "Please enter a number between -50 and 50.";
            }
        } else if (key.endsWith(" Margin")) {
            int iVal = utils.parseIntSafe(value);
            if (iVal < 0 || iVal > 100) {
                return "Please enter a number between 0 and 100.";
            }
        } else if (key.equals("Add Group Name")) {
            if (value != null && CardThemeGroup.findByName(value) != null) {
                return "A group with this name already exists.";
            }
        }
        return null;
    }

    /**
     * Reads the three extra args by position and then clears the shared list. It works out the
     * selected theme, wires itemHandler, builds the fixed screens and lays out the header, the
     * table and the footer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restart caused by low memory, the activity returns before any setup, so none of
        // the fields below are set.
        if (restartedAfterLowMemory) {
            return;
        }

        deck = (Deck) utils.getExtraArgs().get(0);
        allDecks = (boolean) utils.getExtraArgs().get(1);
        showByDeck = (boolean) utils.getExtraArgs().get(2);
        // The shared extra args list is cleared once read, so these values do not reach the next
        // activity opened through utils.
        utils.getExtraArgs().clear();

        rows = new ArrayList<>();

        // For all decks with the deck mode "Combination" there is no single current theme.
        // Otherwise the theme comes from the database-wide options when targeting all decks or new
        // decks, or from the deck's own options.
        if (allDecks) {
            String ds = (appData.getDeckMode(OptionItem.fromKey("Card Theme")));
            if (ds.equals("Combination")) {
                selectedTheme = null;
            } else {
                selectedTheme = CardTheme.findById(appData.getDeckDatabase().getDeckOptions().getCardTheme());
            }
        } else if (deck == null) {
            selectedTheme = CardTheme.findById(appData.getDeckDatabase().getDeckOptions().getCardTheme());
        } else {
            selectedTheme = CardTheme.findById(deck.getOptions().getCardTheme());
        }

        // Adapts the generic ActionHandler callbacks that ScreenActivity calls to this class's
        // methods. getChoices maps to getOptions, onButton to onItemTapped, getAllDecksValue to
        // getFooterText, onValueChanged to onItemDetail, and getDeckValue to getExtraText.
        itemHandler = new ActionHandler() {
            @Override
            public void setValue(OptionItem optionItem, String value, ScreenActivity screen) {
                ThemeCardActivity.this.setValue(optionItem, value, screen);
            }

            @Override
            public ArrayList getChoices(OptionItem optionItem) {
                return ThemeCardActivity.this.getOptions(optionItem);
            }

            @Override
            public String getValue(OptionItem optionItem) {
                return ThemeCardActivity.this.getValue(optionItem);
            }

            @Override
            public String validateValue(OptionItem optionItem, String value) {
                return ThemeCardActivity.this.validateValue(optionItem, value);
            }

            @Override
            public void onButton(OptionItem optionItem, ScreenActivity screen) {
                ThemeCardActivity.this.onItemTapped(optionItem, screen);
            }

            @Override
            public String getAllDecksValue(OptionItem optionItem) {
                return ThemeCardActivity.this.getFooterText(optionItem);
            }

            @Override
            public void onValueChanged(OptionItem optionItem, String key, Deck deck, Deck deck2, boolean longPress) {
                ThemeCardActivity.this.onItemDetail(optionItem, key, deck, deck2, longPress);
            }

            @Override
            public String getDeckValue(OptionItem optionItem, Deck deck, Deck deck2) {
                return ThemeCardActivity.this.getExtraText(optionItem, deck, deck2);
            }
        };

        // The screens must be in the translation map before any tap handler fetches them and casts
        // them to OptionGroup.
        buildScreens();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        int pairMode = 0;
        if (appData.cloudSyncEnabled) {
            pairMode = 13;
        }

        // cardTable is created before rebuildRows and buildTableDef run, because both read its
        // getInEdit(). Its title reads "Card Color" in altGoalMode and "Card Theme" otherwise.
        cardTable = new FooterView(this, appData.altGoalMode ? "Card Color" : "Card Theme", true, 11, pairMode, new TabListener() {
            @Override
            public void onAction(int index) {
                ThemeCardActivity.this.onCardAction(index);
            }
        });
        layout.addView(cardTable, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setTitle(cardTable.getTitle());

        // rows must be filled before buildTableDef reads them to create the table view.
        rebuildRows();
        tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean longTap) {
                ThemeCardActivity.this.onRowClicked(row, longTap);
            }
        });
        tableView.attachLongClickListener();
        layout.addView(tableView, utils.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));

        footerView = new EditBar(this, 2,
                cardTable, tableView, new FooterActionListener() {
            @Override
            public void onAction(int index) {
                ThemeCardActivity.this.onFooterTapped(index);
            }
        });
        // The footer height is 48 + 20 dp, converted by scaleDp.
        layout.addView(footerView, ViewGroup.LayoutParams.MATCH_PARENT, utils.scaleDp(48 + 20));
        cardTable.setFooterEditView(footerView);
        tableView.bindControllers(cardTable, footerView);
        initLayout(layout);

    }

    /**
     * Sub-screens may have changed or deleted themes, applied a new one or changed groups, so the
     * selection is worked out again in the same way as in onCreate, and the rows and table are
     * rebuilt.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (allDecks) {
            String ds = (appData.getDeckMode(OptionItem.fromKey("Card Theme")));
            if (ds.equals("Combination")) {
                selectedTheme = null;
            } else {
                selectedTheme = CardTheme.findById(appData.getDeckDatabase().getDeckOptions().getCardTheme());
            }
        } else if (deck == null) {
            selectedTheme = CardTheme.findById(appData.getDeckDatabase().getDeckOptions().getCardTheme());
        } else {
            selectedTheme = CardTheme.findById(deck.getOptions().getCardTheme());
        }

        rebuildRows();
        tableView.setTableDef(buildTableDef());
    }

}
