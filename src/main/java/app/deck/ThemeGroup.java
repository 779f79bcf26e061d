/*
 * Manages ordered groups of AppTheme items and mirrors them to rows of the shared Theme table that
 * carry ThemeType 3. loadGroups reads those rows in SortOrder order, has AppTheme load each
 * group's items, and seeds defaults when no rows exist. addGroup and addItem write rows
 * immediately, while the setters only set a dirty flag that save() acts on. All instances share
 * three lazily compiled statements that closeStatements() releases.
 */
package app.deck;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ThemeGroup {
    /**
     * Singletons fetched when the class loads; they give the database, the global deck list, the
     * edition flags, translation and crash reporting.
     */
    private static final AppHelper utils = AppHelper.getInstance();
    private static final AppSettings app = AppSettings.getInstance();

    /**
     * Sorts by ascending sortOrder using comparisons, not subtraction, so extreme int values
     * cannot flip the sign.
     */
    private static class SortOrderComparator implements Comparator {
        public int compareSortOrder(ThemeGroup g1, ThemeGroup g2) {
            if (g1.getSortOrder() < g2.getSortOrder()) return -1;
            if (g1.getSortOrder() > g2.getSortOrder()) return 1;
            return 0;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareSortOrder((ThemeGroup) arg0, (ThemeGroup) arg1);
        }
    }

    /**
     * Rowid of this group's Theme row; -1 for a new group until insert() assigns it.
     */
    private int themeId;
    private String name;
    /**
     * Saved in bit 0 of the first Blob1 byte; it decides whether getDisplayName translates the
     * name.
     */
    private boolean nameIsLiteral;
    private int sortOrder;
    private ArrayList items;
    /**
     * True after setName, setActive or setSortOrder change a value; cleared when insert() or
     * save() writes the row.
     */
    private boolean dirty;
    private boolean isActive;

    public ThemeGroup(int themeId, String name, boolean nameIsLiteral, boolean isActive, int sortOrder) {
        this.themeId = themeId;
        this.setName(name);
        this.nameIsLiteral = nameIsLiteral;
        this.isActive = isActive;
        this.sortOrder = sortOrder;
        // The constructor's call to setName may have set the flag, so it is cleared here and a new
        // or loaded group does not start dirty.
        dirty = false;

        items = new ArrayList();
    }

    public int getThemeId() {
        return themeId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        if (this.isActive == isActive) return;
        this.isActive = isActive;
        dirty = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String cur = this.name;
        if (cur == null) cur = "";
        String val = name;
        if (val == null) val = "";
        if (cur.equals(val)) return;
        // Commas are stripped after the equality test, so "A,B" replacing a stored "AB" still sets
        // dirty while the name stays "AB".
        this.name = val.replace(",", "");
        // A name that is empty after stripping, as from null, "" or ",", becomes null; insert and
        // save write such a name as "".
        if (this.name == null || this.name.length() == 0) this.name = null;
        dirty = true;
    }

    public ArrayList<AppTheme> getItems() {
        return items;
    }

    public AppTheme addItem(String name, String baseDefinition, boolean nameIsLiteral, int sortOrder) {
        // The new item gets id -1, and items.size() + 1 is computed before it joins the list, so
        // the first item of an empty group receives 1 there.
        AppTheme item = new AppTheme(-1, this, name, baseDefinition, null, nameIsLiteral, false, sortOrder, items.size() + 1);
        items.add(item);
        item.insert();
        return item;
    }

    public void insert() {
        // Compiled once and shared by all groups until closeStatements() nulls it.
        if (insertStatement == null) {
            try {
                insertStatement = app.getDatabase2().compileStatement("insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            } catch (SQLException e) {
                utils.crashWithMessage("Failed to prepare statement (appThemeGroup insert) with message: " + e.getLocalizedMessage());
            }
        }
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        byte b5 = 0;
        byte b6 = 0;
        byte b7 = 0;
        byte b8 = 0;
        // Flag byte: nameIsLiteral adds 1 and isActive adds 2, so a group with both set stores 3,
        // matching the masks loadGroups applies.
        byte flags = (byte) ((nameIsLiteral ? 1 : 0) + (isActive ? 2 : 0));
        byte[] blob = new byte[] {flags, b2, b3, b4, b5, b6, b7, b8};
        // ThemeID is left unbound, so SQLite treats it as NULL and assigns a fresh rowid.
        // ThemeType 3 marks the row as an app theme group, separate from the card groups' type 1
        // in the same table.
        insertStatement.bindLong(2, 0); // ParentID
        insertStatement.bindLong(3, 3); // ThemeType
        insertStatement.bindString(4, this.name == null ? "" : this.name); // Name
        insertStatement.bindString(5, ""); // BaseDef
        insertStatement.bindString(6, ""); // UserDef
        insertStatement.bindString(7, ""); // Text1
        insertStatement.bindBlob(8, blob); // Blob1
        insertStatement.bindLong(9, sortOrder); // SortOrder
        try {
            // The rowid returned by executeInsert becomes this group's id for later update and
            // delete statements.
            themeId = (int) insertStatement.executeInsert();
        } catch (SQLException e) {
            utils.crashWithMessage("Failed to execute query (appThemeGroup insert) with message: " + e.getLocalizedMessage());
        }
        // Bindings are cleared because the statement is shared by every ThemeGroup.
        insertStatement.clearBindings();
        dirty = false;
    }

    public void delete() {
        if (deleteStatement == null) {
            try {
                deleteStatement = app.getDatabase2().compileStatement("delete from Theme where ThemeID = ?");
            } catch (SQLException e) {
                utils.crashWithMessage("Failed to prepare statement (appThemeGroup delete) with message: " + e.getLocalizedMessage());
            }
        }
        // Removes just this group's row; its items and any list holding it are not changed here.
        deleteStatement.bindLong(1, themeId);
        try {
            deleteStatement.execute();
        } catch (SQLException e) {
            utils.crashWithMessage("Failed to execute query (appThemeGroup delete) with message: " + e.getLocalizedMessage());
        }
        deleteStatement.clearBindings();
    }

    public void save() {
        // The row is rewritten only if a setter changed a value, yet update() runs on every item
        // each time.
        if (dirty) {
            if (updateStatement == null) {
                try {
                    updateStatement = app.getDatabase2().compileStatement("update Theme set Name = ?, Blob1 = ?, SortOrder = ? where ThemeID = ?");
                } catch (SQLException e) {
                    utils.crashWithMessage("Failed to prepare statement (appThemeGroup update) with message: " + e.getLocalizedMessage());
                }
            }
            byte b2 = 0;
            byte b3 = 0;
            byte b4 = 0;
            byte b5 = 0;
            byte b6 = 0;
            byte b7 = 0;
            byte b8 = 0;
            byte flags = (byte) ((nameIsLiteral ? 1 : 0) + (isActive ? 2 : 0));
            byte[] blob = new byte[] {flags, b2, b3, b4, b5, b6, b7, b8};
            updateStatement.bindString(1, this.name == null ? "" : this.name); // Name
            updateStatement.bindBlob(2, blob); // Blob1
            updateStatement.bindLong(3, sortOrder); // SortOrder
            // The WHERE clause binds themeId, so the group must already have its real row id from
            // insert() or loadGroups.
            updateStatement.bindLong(4, themeId); // ThemeID
            try {
                updateStatement.execute();
            } catch (SQLException e) {
                utils.crashWithMessage("Failed to execute query (appThemeGroup update) with message: " + e.getLocalizedMessage());
            }
            updateStatement.clearBindings();
            dirty = false;
        }
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            AppTheme item = (AppTheme) iter.next();
            item.update();
        }
    }

    public AppTheme findItemByName(String name) {
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            AppTheme item = (AppTheme) iter.next();
            // The first item with an equal, non-null name is returned; a null argument finds
            // nothing.
            if (item.getName() != null && item.getName().equals(name)) return item;
        }
        return null;
    }

    public String getDisplayName() {
        // A literal name comes back unchanged, possibly null; any other name is translated.
        if (this.nameIsLiteral) return this.name;
        return utils.translate(this.name);
    }

    public boolean isNameLiteral() {
        return nameIsLiteral;
    }

    public void setSortOrder(int sortOrder) {
        if (this.sortOrder == sortOrder) return;
        this.sortOrder = sortOrder;
        dirty = true;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;
    private static SQLiteStatement deleteStatement;

    /**
     * Afterwards the next insert, save or delete compiles a new statement from app.getDatabase2().
     */
    public static void closeStatements() {
        if (insertStatement != null) insertStatement.close();
        if (updateStatement != null) updateStatement.close();
        if (deleteStatement != null) deleteStatement.close();
        insertStatement = null;
        updateStatement = null;
        deleteStatement = null;
    }

    public static ThemeGroup addGroup(String name, boolean nameIsLiteral, ArrayList groups) {
        // The sort order is taken before the add, so the new group lands after the existing ones:
        // with two groups present it gets 3.
        ThemeGroup group = new ThemeGroup(-1, name, nameIsLiteral, false, groups.size() + 1);
        groups.add(group);
        group.insert();
        return group;
    }

    public static void removeIfEmpty(ThemeGroup group, ArrayList groups) {
        // Groups whose names are translated, which include all seeded defaults, are never removed
        // here, even when empty.
        if (!group.isNameLiteral()) return;
        if (group.getItems().size() == 0) {
            group.delete();
            groups.remove(group);
            // The remaining groups are renumbered 1..n in list order; only groups whose number
            // changes are marked dirty for the next save().
            int idx = 1;
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                ThemeGroup g = (ThemeGroup) iter.next();
                g.setSortOrder(idx);
                ++idx;
            }
        }
    }

    public static void loadGroups(ArrayList groups) {
        // This query assumes the Theme table exists; CardThemeGroup.loadGroups creates it. Columns
        // are read by their position in that table: 0 ThemeID, 3 Name, 7 Blob1, 8 SortOrder.
        String query = "select * from Theme where ThemeType = 3 order by SortOrder";
        Cursor c = AppSettings.getInstance().getDatabase2().rawQuery(query, null);
        while (c.moveToNext()) {
            byte[] blob = c.getBlob(7);
            boolean nameIsLiteral = (blob[0] & 1) != 0;
            boolean isActive = (blob[0] & 2) != 0;
            // Each group is appended to the caller's list, which is not cleared, and its AppTheme
            // items are loaded straight away.
            ThemeGroup group = new ThemeGroup(c.getInt(0), c.getString(3), nameIsLiteral, isActive, c.getInt(8));
            groups.add(group);
            AppTheme.loadThemes(group);
        }
        c.close();

        // Defaults are created only when the list is empty after reading; each call writes its row
        // at once.
        if (groups.size() == 0) {
            // The first true edition flag, in this order, chooses which default groups and themes
            // are seeded.
            if (app.chalkboardEdition) {
                ThemeGroup g = ThemeGroup.addGroup("Chalkboard", false, groups);
                g.addItem("Dark", AppTheme.getDefinitionByName("Chalkboard - Dark"), false, 0);
                g.addItem("Light", AppTheme.getDefinitionByName("Chalkboard - Light"), false, 1);
            } else if (app.encryptResponses) {
                ThemeGroup g = ThemeGroup.addGroup("Theme", false, groups);
                g.addItem("Default", AppTheme.getDefinitionByName("Blue Burst"), false, 0);
            } else if (app.altGoalMode) {
                ThemeGroup g = ThemeGroup.addGroup("Theme", false, groups);
                g.addItem("Default", AppTheme.getDefinitionByName("Red Theme"), false, 0);
            } else {
                ThemeGroup g = ThemeGroup.addGroup("Basic", false, groups);
                // Explicit sort orders skip 1, so the Basic items get 0, 2, 3, 4, 5, 6.
                g.addItem("Default", AppTheme.getDefinitionByName("Default"), false, 0);
                g.addItem("Green", AppTheme.getDefinitionByName("Green"), false, 2);
                g.addItem("Marine / Tan", AppTheme.getDefinitionByName("Marine / Tan"), false, 3);
                g.addItem("Dark Blue", AppTheme.getDefinitionByName("Dark Blue"), false, 4);
                g.addItem("Sunburst", AppTheme.getDefinitionByName("Sunburst"), false, 5);
                g.addItem("White", AppTheme.getDefinitionByName("White"), false, 6);
                g = ThemeGroup.addGroup("Picture", false, groups);
                g.addItem("Blue Abstract", AppTheme.getDefinitionByName("Blue Abstract"), false, 7);
                g.addItem("Poppies", AppTheme.getDefinitionByName("Poppies"), false, 8);
                g.addItem("Space", AppTheme.getDefinitionByName("Space"), false, 9);
                g.addItem("Chalkboard", AppTheme.getDefinitionByName("Chalkboard"), false, 10);
                // Sunburst and White are locked only when their display names still equal the
                // names looked up.
                AppTheme theme = AppTheme.findByName("Sunburst");
                if (theme.getDisplayName().equals("Sunburst")) theme.setLocked(true);
                theme = AppTheme.findByName("White");
                if (theme.getDisplayName().equals("White")) theme.setLocked(true);
            }
        }
    }

    public static void sortGroups(ArrayList groups) {
        // Collections.sort is stable, so ties in sort order keep their existing relative order.
        Collections.sort(groups, new SortOrderComparator());
    }

    public static ThemeGroup findByName(String name) {
        // Searches app.getDeckList(), not a list passed in; null names never match and the first
        // equal name wins.
        ArrayList groups = app.getDeckList();
        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            ThemeGroup group = (ThemeGroup) iter.next();
            if (group.getName() != null && group.getName().equals(name)) return group;
        }
        return null;
    }

    public void removeItem(AppTheme item) {
        // Items are removed only when isPlainName() is true and they belong to this group.
        if (!item.isPlainName()) return;
        if (item.getGroup() == this) {
            item.delete();
            items.remove(item);
            // After the row is deleted and the item leaves the list, the rest are renumbered from
            // 1 by list position: 1, 2, 3 with the middle removed become 1, 2.
            int idx = 1;
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                AppTheme i = (AppTheme) iter.next();
                i.setSortOrder(idx);
                ++idx;
            }
        }
    }
}
