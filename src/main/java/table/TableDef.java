/*
 * Builds the model a table screen draws, one append at a time. A new section is numbered by its
 * place in the list, and a new row gets its section's index, its place at the end of that section
 * and a reference back to this model. Since rows store their own section and position, moveRow has
 * to renumber a section after it reorders rows. The display flags apply to the whole table:
 * header, grouping and editing start on, and the others start off or zero.
 */
package table;

import android.app.Dialog;

import java.util.ArrayList;

/**
 * The model a TableListView draws: sections of rows. Row adders take the section index first; -1 means
 * the last section.
 */
public class TableDef {
    /**
     * A section's place in this list matches the index stored in it, because sections are only
     * appended.
     */
    private final ArrayList<TableSection> sections = new ArrayList<>();
    private boolean boldText;
    private int rowHeight;
    private int labelWidth;
    private boolean showHeader = true;
    private boolean grouped = true;
    private boolean editable = true;
    private boolean formLayout;
    private Dialog dialog;

    public ArrayList<TableSection> getSections() { return sections; }

    public TableSection addSection(String header, String footer) {
        // Mode 0 is a plain section; its index is the list size before the add, so the first
        // section gets 0 and the second gets 1.
        TableSection section = new TableSection(this, sections.size(), header, footer, 0);
        sections.add(section);
        return section;
    }

    public TableSection addSection(String header, String footer, boolean large) {
        // A large section uses mode 3 and any other uses mode 0, numbered the same way as the
        // two-argument form.
        TableSection section = new TableSection(this, sections.size(), header, footer, large ? 3 : 0);
        sections.add(section);
        return section;
    }

    public TableSection addCollapsibleSection(String header, String footer, int mode) {
        TableSection section = new TableSection(this, sections.size(), header, footer, mode);
        sections.add(section);
        return section;
    }

    private TableSection section(int index) {
        // With three sections, -1 picks index 2; with no sections, -1 stays -1 and ArrayList.get
        // throws IndexOutOfBoundsException.
        return sections.get(index == -1 ? sections.size() - 1 : index);
    }

    public TableRow addRow(int sectionIndex, int type, String key, String text, String extra1, String extra2,
            boolean arrow, boolean enabled, Object data) {
        TableSection section = section(sectionIndex);
        // The position is the row count before the add, so it matches where the row lands: a
        // fourth row gets position 3.
        return section.add(new TableRow(section.getIndex(), section.getRows().size(), type, key, text, extra1, extra2,
                arrow, enabled, data, this));
    }

    public TableRow addRow(int sectionIndex, int type, String key, String text, String extra1, String extra2, int iconId,
            boolean arrow, boolean editArrow, boolean checked, boolean enabled, boolean disabled, boolean fixed, Object data) {
        TableSection section = section(sectionIndex);
        return section.add(new TableRow(section.getIndex(), section.getRows().size(), type, key, text, extra1, extra2,
                iconId, arrow, editArrow, checked, enabled, disabled, fixed, data, this));
    }

    public TableRow addButtonRow(int sectionIndex, int type, String key, String text, boolean arrow, boolean enabled, Object data) {
        // A button row is a plain row with no extra texts.
        return addRow(sectionIndex, type, key, text, null, null, arrow, enabled, data);
    }

    public TableRow addOption(int sectionIndex, int type, String key, String text, boolean checked, Object data) {
        TableSection section = section(sectionIndex);
        // An option row is numbered the same way and carries only a checked state besides its
        // text.
        return section.add(new TableRow(section.getIndex(), section.getRows().size(), type, key, text, checked, data, this));
    }

    // Moves a row within its section and renumbers the rows of that section.
    public void moveRow(int sectionIndex, int from, int to) {
        TableSection section = sections.get(sectionIndex);
        ArrayList<TableRow> rows = section.getRows();
        // The target index counts positions after the removal: rows A,B,C,D moved from 0 to 2
        // become B,C,A,D.
        rows.add(to, rows.remove(from));
        // Every row is renumbered, because all the rows between the two positions shift by one.
        for (int i = 0; i < rows.size(); i++)
            rows.get(i).setPosition(sectionIndex, i);
    }

    // Clears every delete mark, before a delete starts.
    public void reset() {
        for (TableSection section : sections)
            for (TableRow row : section.getRows())
                row.setMarkedForDelete(false);
    }

    public boolean isBoldText() { return boldText; }
    public void setBold(boolean boldText) { this.boldText = boldText; }
    // In dp; 0 means the default 68.
    public int getRowHeight() { return rowHeight; }
    public void setRowHeight(int rowHeight) { this.rowHeight = rowHeight; }
    public int getLabelWidth() { return labelWidth; }
    /**
     * This width is the one getLabelWidth returns.
     */
    public void setValueWidth(int labelWidth) { this.labelWidth = labelWidth; }
    public void setShowHeader(boolean showHeader) { this.showHeader = showHeader; }
    public void setGrouped(boolean grouped) { this.grouped = grouped; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean hasFormLayout() { return formLayout; }
    public Dialog getDialog() { return dialog; }
    public void setDialog(Dialog dialog) { this.dialog = dialog; }
}
