/*
 * Groups the rows of one TableDef section under a header and footer. Each add method builds a
 * TableRow with this section's index, and uses the current row count as the row index. All of them
 * append through add, so rows added only through these methods are numbered 0, 1, 2 in the order
 * they are added.
 */
package table;

import java.util.ArrayList;

/**
 * A section of a TableDef. A null header or footer draws no item; a footer "screenshot:<id>" is drawn as
 * an image. Mode: 0 normal, 1 translucent bar, 2 tappable collapsible header, 3 large header.
 */
public class TableSection {
    private final TableDef tableDef;
    private final int index;
    private String header;
    private String footer;
    private int mode;
    private int spacing;
    /**
     * The row list is filled only by add, but getRows returns this same list, so changes made
     * through it skip the numbering done here.
     */
    private final ArrayList<TableRow> rows = new ArrayList<>();
    public String colorName;

    TableSection(TableDef tableDef, int index, String header, String footer, int mode) {
        this.tableDef = tableDef;
        this.index = index;
        this.header = header;
        this.footer = footer;
        this.mode = mode;
    }

    public String getHeader() { return header; }
    public void setTitle(String header) { this.header = header; }
    public String getFooter() { return footer; }
    public int getMode() { return mode; }
    public int getIndex() { return index; }
    public ArrayList<TableRow> getRows() { return rows; }
    public void setSpacing(int spacing) { this.spacing = spacing; }

    public TableRow addRow(int type, String key, String text, boolean checked, Object data) {
        // The index is read before the append: with 2 rows already present, the new row gets
        // rowIndex 2.
        return add(new TableRow(index, rows.size(), type, key, text, checked, data, tableDef));
    }

    public TableRow addRow(int type, String key, String text, String extra1, String extra2, int iconId, boolean arrow,
            boolean editArrow, boolean checked, boolean enabled, boolean disabled, boolean fixed, Object data) {
        return add(new TableRow(index, rows.size(), type, key, text, extra1, extra2, iconId, arrow, editArrow, checked,
                enabled, disabled, fixed, data, tableDef));
    }

    public TableRow addSimpleRow(int type, String key, String text, String extra1, String extra2, boolean arrow,
            boolean enabled, Object data) {
        return add(new TableRow(index, rows.size(), type, key, text, extra1, extra2, arrow, enabled, data, tableDef));
    }

    public TableRow addField(int type, String key, String text, String extra1, String extra2, boolean enabled, Object data) {
        // enabled is passed twice, so the row shows an arrow exactly when it is enabled.
        return add(new TableRow(index, rows.size(), type, key, text, extra1, extra2, enabled, enabled, data, tableDef));
    }

    // An edit row: the key is its caption and hint, the value its text, flags its input flags.
    public TableRow addInputRow(int type, String key, String value, String hint, int flags) {
        // The row is enabled, has no arrow and no data, and the hint goes in the extra1 slot.
        TableRow row = add(new TableRow(index, rows.size(), type, key, value, hint, null, false, true, null, tableDef));
        // flags is a public field with no constructor parameter, so it is set after the row is
        // built.
        row.flags = flags;
        return row;
    }

    /**
     * Returns the row it was given, so the add methods can return the stored row to their callers.
     */
    TableRow add(TableRow row) {
        rows.add(row);
        return row;
    }
}
