/*
 * Keeps a named, ordered group of CardTheme items in memory and mirrors it to rows of the shared
 * Theme SQLite table that carry ThemeType 1. loadGroups builds groups from those rows, has
 * CardTheme load each group's items, and seeds default groups and items when no rows come back.
 * addGroup and addItem write their rows at once, while the setters only mark a group dirty, and
 * save() later writes a dirty group row and calls update() on every item. All instances share
 * three prepared statements, compiled on first use and released by closeStatements().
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

public class CardThemeGroup {
    /**
     * Both singletons are fetched once, when the class loads. utils supplies crash reporting,
     * translation and preferences; app supplies the database, the global group list and the
     * edition flags.
     */
    private static final AppHelper utils = AppHelper.getInstance();
    private static final AppSettings app = AppSettings.getInstance();

    /**
     * Orders groups by ascending sortOrder. Comparing with < and > rather than subtracting keeps
     * the sign right even for sort orders near the int limits.
     */
    private static class SortOrderComparator implements Comparator {
        public int compareSortOrder(CardThemeGroup g1, CardThemeGroup g2) {
            if (g1.getSortOrder() < g2.getSortOrder()) return -1;
            if (g1.getSortOrder() > g2.getSortOrder()) return 1;
            return 0;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareSortOrder((CardThemeGroup) arg0, (CardThemeGroup) arg1);
        }
    }

    /**
     * Row id in the Theme table. A group made by addGroup holds -1 until insert() stores the id
     * that executeInsert returns.
     */
    private int themeId;
    private String name;
    /**
     * Decides whether getDisplayName returns the stored name as is or passes it to translate. It
     * is saved as bit 0 of the first Blob1 byte and has no setter, so it is fixed once the group
     * is constructed.
     */
    private boolean nameIsLiteral;
    private int sortOrder;
    /**
     * Holds CardTheme objects in the order they were added or loaded; removeItem renumbers their
     * sort orders by position in this list.
     */
    private ArrayList items;
    /**
     * Set when the name, active state or sort order changes. insert() and save() clear it once the
     * row is written; delete() leaves it as it is.
     */
    private boolean dirty;
    private boolean isActive;

    public CardThemeGroup(int themeId, String name, boolean nameIsLiteral, boolean isActive, int sortOrder) {
        this.themeId = themeId;
        this.setName(name);
        this.nameIsLiteral = nameIsLiteral;
        this.isActive = isActive;
        this.sortOrder = sortOrder;
        // setName above marks the group dirty whenever the name is non-empty, so the flag is reset
        // here and a freshly built group does not count as changed.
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
        // Returning early on an unchanged value keeps save() from rewriting the row when nothing
        // changed.
        if (this.isActive == isActive) return;
        this.isActive = isActive;
        dirty = true;
    }

    public String getName() {
        return name;
    }

    /**
     * The incoming value is compared with the current one before commas are stripped. Setting
     * "Red, Blue" over a stored "Red Blue" therefore still marks the group dirty, although the
     * name stays "Red Blue".
     */
    public void setName(String name) {
        String cur = this.name;
        if (cur == null) cur = "";
        String val = name;
        if (val == null) val = "";
        if (cur.equals(val)) return;
        this.name = val.replace(",", "");
        // An empty result is stored as null. That covers "" or null input and a name made only of
        // commas, such as ",,". insert and save then write "" because the Name column is NOT NULL.
        if (this.name == null || this.name.length() == 0) this.name = null;
        dirty = true;
    }

    public ArrayList<CardTheme> getItems() {
        return items;
    }

    public CardTheme addItem(String name, String baseDefinition, boolean nameIsLiteral, int sortOrder) {
        // The id -1 is passed because no row exists yet. items.size() + 1 is read before the add
        // below, so for an empty group that argument is 1.
        CardTheme item = new CardTheme(-1, this, name, baseDefinition, null, nameIsLiteral, false, sortOrder, items.size() + 1);
        items.add(item);
        item.insert();
        return item;
    }

    public void insert() {
        // The static statement is compiled on first use and then reused by every group until
        // closeStatements() clears it.
        if (insertStatement == null) {
            try {
                insertStatement = app.getDatabase2().compileStatement("insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            } catch (SQLException e) {
                utils.crashWithMessage("Failed to prepare statement (cardThemeGroup insert) with message: " + e.getLocalizedMessage());
            }
        }
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        byte b5 = 0;
        byte b6 = 0;
        byte b7 = 0;
        byte b8 = 0;
        // Bit 0 holds nameIsLiteral and bit 1 holds isActive. A literal, inactive group gives 1, a
        // translated, active one gives 2, and both set give 3; loadGroups reads the same bits
        // back.
        byte flags = (byte) ((nameIsLiteral ? 1 : 0) + (isActive ? 2 : 0));
        // Blob1 is written as eight bytes, and only the first carries data.
        byte[] blob = new byte[] {flags, b2, b3, b4, b5, b6, b7, b8};
        // Parameter 1, ThemeID, is left unbound and so is NULL, which makes SQLite assign a new
        // rowid to the INTEGER PRIMARY KEY column. Group rows get ParentID 0 and ThemeType 1, the
        // type that loadGroups selects.
        insertStatement.bindLong(2, 0); // ParentID
        insertStatement.bindLong(3, 1); // ThemeType
        insertStatement.bindString(4, this.name == null ? "" : this.name); // Name
        insertStatement.bindString(5, ""); // BaseDef
        insertStatement.bindString(6, ""); // UserDef
        insertStatement.bindString(7, ""); // Text1
        insertStatement.bindBlob(8, blob); // Blob1
        insertStatement.bindLong(9, sortOrder); // SortOrder
        try {
            // executeInsert returns the new rowid as a long; it is narrowed here to the int id
            // that delete() and save() bind.
            themeId = (int) insertStatement.executeInsert();
        } catch (SQLException e) {
            utils.crashWithMessage("Failed to execute query (cardThemeGroup insert) with message: " + e.getLocalizedMessage());
        }
        // Clearing the bindings keeps this group's values off the shared statement before the next
        // insert.
        insertStatement.clearBindings();
        // The row now matches the fields, so save() has nothing pending for this group.
        dirty = false;
    }

    public void delete() {
        if (deleteStatement == null) {
            try {
                deleteStatement = app.getDatabase2().compileStatement("delete from Theme where ThemeID = ?");
            } catch (SQLException e) {
                utils.crashWithMessage("Failed to prepare statement (cardThemeGroup delete) with message: " + e.getLocalizedMessage());
            }
        }
        // Only this group's row is deleted. Its items and its entry in any list are untouched, so
        // callers such as removeIfEmpty remove it from the list themselves.
        deleteStatement.bindLong(1, themeId);
        try {
            deleteStatement.execute();
        } catch (SQLException e) {
            utils.crashWithMessage("Failed to execute query (cardThemeGroup delete) with message: " + e.getLocalizedMessage());
        }
        deleteStatement.clearBindings();
    }

    public void save() {
        // The group row is written only when a setter changed something, but the loop below calls
        // update() on every item on each save().
        if (dirty) {
            if (updateStatement == null) {
                try {
                    updateStatement = app.getDatabase2().compileStatement("update Theme set Name = ?, Blob1 = ?, SortOrder = ? where ThemeID = ?");
                } catch (SQLException e) {
                    utils.crashWithMessage("Failed to prepare statement (cardThemeGroup update) with message: " + e.getLocalizedMessage());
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
            // themeId fills the WHERE clause, so save() needs insert() or loadGroups to have set
            // the real row id first.
            updateStatement.bindLong(4, themeId); // ThemeID
            try {
                updateStatement.execute();
            } catch (SQLException e) {
                utils.crashWithMessage("Failed to execute query (cardThemeGroup update) with message: " + e.getLocalizedMessage());
            }
            updateStatement.clearBindings();
            dirty = false;
        }
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            CardTheme item = (CardTheme) iter.next();
            item.update();
        }
    }

    public CardTheme findItemByName(String name) {
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            CardTheme item = (CardTheme) iter.next();
            // Items with a null name never match, a null argument matches nothing, and the first
            // match in list order is returned.
            if (item.getName() != null && item.getName().equals(name)) return item;
        }
        return null;
    }

    public String getDisplayName() {
        // Literal names are returned as stored, which may be null; every other name goes through
        // utils.translate.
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
     * Closes and nulls all three shared statements, so the next insert, save or delete compiles
     * fresh ones from app.getDatabase2().
     */
    public static void closeStatements() {
        if (insertStatement != null) insertStatement.close();
        if (updateStatement != null) updateStatement.close();
        if (deleteStatement != null) deleteStatement.close();
        insertStatement = null;
        updateStatement = null;
        deleteStatement = null;
    }

    public static CardThemeGroup addGroup(String name, boolean nameIsLiteral, ArrayList groups) {
        // The new group goes last: with three groups already in the list it gets sort order 4. It
        // starts inactive and keeps id -1 until insert() runs on the next line.
        CardThemeGroup group = new CardThemeGroup(-1, name, nameIsLiteral, false, groups.size() + 1);
        groups.add(group);
        group.insert();
        return group;
    }

    public static void removeIfEmpty(CardThemeGroup group, ArrayList groups) {
        // Only groups with literal names are ever removed here. Translated groups stay even when
        // empty, including the seeded defaults, which are added with nameIsLiteral false.
        if (!group.isNameLiteral()) return;
        if (group.getItems().size() == 0) {
            group.delete();
            groups.remove(group);
            // Renumbering from 1 closes the gap: orders 1, 2, 3 with the second removed become 1,
            // 2. setSortOrder marks only the groups whose number changed, for the next save().
            int idx = 1;
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                CardThemeGroup g = (CardThemeGroup) iter.next();
                g.setSortOrder(idx);
                ++idx;
            }
        }
    }

    public static void loadGroups(ArrayList groups) {
        // Creates the shared Theme table if it is absent. select * returns columns in this
        // declared order, which is why the reads below use index 0 for ThemeID, 3 for Name, 7 for
        // Blob1 and 8 for SortOrder.
        AppSettings.getInstance().getDatabase2().execSQL("create table if not exists Theme (ThemeID INTEGER PRIMARY KEY, ParentID INTEGER NOT NULL, ThemeType INTEGER NOT NULL, Name TEXT NOT NULL, BaseDef TEXT NOT NULL, UserDef TEXT NOT NULL, Text1 TEXT NOT NULL, Blob1 BLOB NOT NULL, SortOrder INTEGER NOT NULL)");

        // Only card theme group rows (ThemeType 1) are read, already sorted by SortOrder, so
        // groups are appended in display order.
        String query = "select * from Theme where ThemeType = 1 order by SortOrder";
        Cursor c = AppSettings.getInstance().getDatabase2().rawQuery(query, null);
        while (c.moveToNext()) {
            byte[] blob = c.getBlob(7);
            boolean nameIsLiteral = (blob[0] & 1) != 0;
            boolean isActive = (blob[0] & 2) != 0;
            // Groups are appended to the caller's list, which is not cleared first, and each
            // group's items are loaded right after it.
            CardThemeGroup group = new CardThemeGroup(c.getInt(0), c.getString(3), nameIsLiteral, isActive, c.getInt(8));
            groups.add(group);
            CardTheme.loadThemes(group);
        }
        c.close();

        // Seeding runs only when the list is still empty after the read; each addGroup and addItem
        // call writes its row immediately.
        if (groups.size() == 0) {
            // The edition flags are tested in this order, so when several are set the first true
            // one picks the defaults.
            if (app.chalkboardEdition) {
                CardThemeGroup g = CardThemeGroup.addGroup("Chalkboard", false, groups);
                g.addItem("Dark", CardTheme.getDefinitionByName("Chalkboard - Dark"), false, 0);
                g.addItem("Light", CardTheme.getDefinitionByName("Chalkboard - Light"), false, 1);
            } else if (app.encryptResponses) {
                CardThemeGroup g = CardThemeGroup.addGroup("Franklin", false, groups);
                g.addItem("Orange", CardTheme.getDefinitionByName("Franklin - Orange"), false, 0);
            } else if (app.altGoalMode) {
                CardThemeGroup g = CardThemeGroup.addGroup("Basic", false, groups);
                g.addItem("Light", CardTheme.getDefinitionByName("Light"), false, 0);
                g.addItem("Dark", CardTheme.getDefinitionByName("Dark"), false, 1);
            } else {
                CardThemeGroup g = CardThemeGroup.addGroup("Basic", false, groups);
                g.addItem("Black Background", CardTheme.getDefinitionByName("Black Background"), false, 0);
                g.addItem("White Background", CardTheme.getDefinitionByName("White Background"), false, 1);
                g.addItem("Custom", CardTheme.getDefinitionByName("Custom"), false, 2);
                g = CardThemeGroup.addGroup("Paper", false, groups);
                g.addItem("Clear", CardTheme.getDefinitionByName("Paper - Clear"), false, 3);
                g.addItem("Rounded", CardTheme.getDefinitionByName("Paper - Rounded"), false, 4);
                g.addItem("Square", CardTheme.getDefinitionByName("Paper - Square"), false, 5);
                // The explicit item sort orders do not follow the call order: in Sky, Dark is
                // added fourth but gets 6, ahead of Clear at 7.
                g = CardThemeGroup.addGroup("Sky", false, groups);
                g.addItem("Clear", CardTheme.getDefinitionByName("Sky - Clear"), false, 7);
                g.addItem("Rounded", CardTheme.getDefinitionByName("Sky - Rounded"), false, 8);
                g.addItem("Square", CardTheme.getDefinitionByName("Sky - Square"), false, 9);
                g.addItem("Dark", CardTheme.getDefinitionByName("Sky - Dark"), false, 6);
                g.addItem("Fuzzy", CardTheme.getDefinitionByName("Sky - Fuzzy"), false, 10);
                g = CardThemeGroup.addGroup("Wood", false, groups);
                g.addItem("Clear", CardTheme.getDefinitionByName("Wood - Clear"), false, 12);
                g.addItem("Rounded", CardTheme.getDefinitionByName("Wood - Rounded"), false, 13);
                g.addItem("Square", CardTheme.getDefinitionByName("Wood - Square"), false, 14);
                g.addItem("Dark", CardTheme.getDefinitionByName("Wood - Dark"), false, 11);
                g.addItem("Fuzzy", CardTheme.getDefinitionByName("Wood - Fuzzy"), false, 15);
                g = CardThemeGroup.addGroup("Chalkboard", false, groups);
                g.addItem("Clear", CardTheme.getDefinitionByName("Chalkboard - Clear"), false, 23);
                g.addItem("Clear 2", CardTheme.getDefinitionByName("Chalkboard - Clear 2"), false, 24);
                g = CardThemeGroup.addGroup("Leaf", false, groups);
                g.addItem("Rounded", CardTheme.getDefinitionByName("Leaf - Rounded"), false, 16);
                g.addItem("Square", CardTheme.getDefinitionByName("Leaf - Square"), false, 17);
                g.addItem("Fuzzy", CardTheme.getDefinitionByName("Leaf - Fuzzy"), false, 18);
                g = CardThemeGroup.addGroup("Other", false, groups);
                g.addItem("Pastels", CardTheme.getDefinitionByName("Pastels"), false, 21);
                g.addItem("Deep Blue", CardTheme.getDefinitionByName("Deep Blue"), false, 22);
                // A non-empty "Theme2" preference is loaded into the Custom theme, but only while
                // that theme's display name is still "Custom".
                String defString = utils.getPrefString("Theme2");
                if (defString != null && defString.length() != 0) {
                    CardTheme custom = CardTheme.findByName("Custom");
                    if (custom.getDisplayName().equals("Custom")) custom.loadFromDefinition(defString);
                }
                // Each of the three Leaf themes is locked only if its display name equals the name
                // it was looked up by.
                CardTheme pic = CardTheme.findByName("Leaf - Rounded");
                if (pic.getDisplayName().equals("Leaf - Rounded")) pic.setLocked(true);
                pic = CardTheme.findByName("Leaf - Square");
                if (pic.getDisplayName().equals("Leaf - Square")) pic.setLocked(true);
                pic = CardTheme.findByName("Leaf - Fuzzy");
                if (pic.getDisplayName().equals("Leaf - Fuzzy")) pic.setLocked(true);
            }
        }
    }

    public static void sortGroups(ArrayList groups) {
        // Collections.sort is stable, so groups with equal sort orders keep their current relative
        // order.
        Collections.sort(groups, new SortOrderComparator());
    }

    /**
     * Searches app.getCardList() rather than a list passed in. Null names never match, and the
     * first equal name wins.
     */
    public static CardThemeGroup findByName(String name) {
        ArrayList groups = app.getCardList();
        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            CardThemeGroup group = (CardThemeGroup) iter.next();
            if (group.getName() != null && group.getName().equals(name)) return group;
        }
        return null;
    }

    /**
     * The item is removed only when isUserTheme() is true and it belongs to this group. The
     * remaining items are renumbered from 1 and written on save().
     */
    public void removeItem(CardTheme item) {
        if (!item.isUserTheme()) return;
        if (item.getGroup() == this) {
            // The row is deleted before the item leaves the list, and the remaining list order
            // sets each new number: items at 1, 2, 3 with the first removed become 1, 2.
            item.delete();
            items.remove(item);
            int idx = 1;
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                CardTheme i = (CardTheme) iter.next();
                i.setSortOrder(idx);
                ++idx;
            }
        }
    }
}
