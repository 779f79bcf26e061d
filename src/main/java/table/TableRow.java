/*
 * Holds one table row's label, value, data object and display flags, set once through one of three
 * constructors and changed later through setters. TableSection creates rows with their section and
 * row index. setPosition lets package code renumber a row after rows move.
 */
package table;

import android.graphics.Bitmap;

/**
 * One row of a TableDef. TableListView draws it by its type: the label (getKey), the detail or edited
 * value (getText), the data object (getTag, also the bitmap of image rows) and the flags below.
 */
public class TableRow {
    /**
     * Together with rowIndex, gives the row's place in its TableDef. It is set at construction and
     * changed only by setPosition.
     */
    private int sectionIndex;
    private int rowIndex;
    private int type;
    private String key;
    private String text;
    private int iconId;
    private boolean arrow;
    private boolean editArrow;
    private boolean checked;
    private boolean enabled;
    /**
     * Kept apart from enabled: each has its own setter, and no setter changes the other.
     */
    private boolean disabled;
    private boolean fixed;
    /**
     * Holds the caller's data object. setImage replaces it with a bitmap, so getTag then returns
     * that bitmap.
     */
    private Object data;
    private TableDef tableDef;
    /**
     * style and textSize stay 0 until setStyle or setFontSize sets them.
     */
    private int style;
    private int textSize;
    private boolean markedForDelete;
    private boolean selected;

    // Input flags for the edit rows (1 read-only, 2 number, 4 decimal, 8 email, 0x10 URL, 0x20 password, ...)
    public int flags;
    public int tint;
    public int labelWidth;
    /**
     * The only row field that starts as true without a constructor argument.
     */
    public boolean longPressable = true;
    public boolean indented;
    public boolean selectable;
    public int maxLength;

    /**
     * Makes a plain checkable row: enabled, with no icon, no arrows, and neither disabled nor
     * fixed.
     */
    public TableRow(int sectionIndex, int rowIndex, int type, String key, String text, boolean checked, Object data, TableDef tableDef) {
        this(sectionIndex, rowIndex, type, key, text, null, null, 0, false, false, checked, true, false, false, data, tableDef);
    }

    /**
     * Makes a row with a chosen arrow and enabled state. Its icon is 0, and it is unchecked, not
     * disabled and not fixed.
     */
    public TableRow(int sectionIndex, int rowIndex, int type, String key, String text, String extra1, String extra2,
            boolean arrow, boolean enabled, Object data, TableDef tableDef) {
        this(sectionIndex, rowIndex, type, key, text, extra1, extra2, 0, arrow, false, false, enabled, false, false, data, tableDef);
    }

    /**
     * Both public constructors end here. The fields with no matching parameter (style, textSize,
     * tint, flags and the others) keep their Java defaults, apart from longPressable.
     */
    TableRow(int sectionIndex, int rowIndex, int type, String key, String text, String extra1, String extra2, int iconId,
            boolean arrow, boolean editArrow, boolean checked, boolean enabled, boolean disabled, boolean fixed,
            Object data, TableDef tableDef) {
        this.sectionIndex = sectionIndex;
        this.rowIndex = rowIndex;
        this.type = type;
        this.key = key;
        this.text = text;
        this.iconId = iconId;
        this.arrow = arrow;
        this.editArrow = editArrow;
        this.checked = checked;
        this.enabled = enabled;
        this.disabled = disabled;
        this.fixed = fixed;
        this.data = data;
        this.tableDef = tableDef;
    }

    public int getSectionIndex() { return sectionIndex; }
    public int getRowIndex() { return rowIndex; }
    public int getType() { return type; }
    public String getKey() { return key; }
    public String getText() { return text; }
    public void setValue(String text) { this.text = text; }
    public Object getTag() { return data; }
    /**
     * This overwrites the data object given at construction.
     */
    public void setImage(Bitmap bitmap) { this.data = bitmap; }
    public TableDef getTableDef() { return tableDef; }
    public int getIconId() { return iconId; }
    public boolean hasArrow() { return arrow; }
    public boolean hasEditArrow() { return editArrow; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
    public boolean isFixed() { return fixed; }
    public int getStyle() { return style; }
    public void setStyle(int style) { this.style = style; }
    public int getTextSize() { return textSize; }
    public void setFontSize(int textSize) { this.textSize = textSize; }
    public boolean isMarkedForDelete() { return markedForDelete; }
    public void setMarkedForDelete(boolean markedForDelete) { this.markedForDelete = markedForDelete; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void clearSelection() { this.selected = false; }
    public void setSelectable(boolean selectable) { this.selectable = selectable; }

    /**
     * Only package code can move a row, so its indices match its place after rows are inserted or
     * removed.
     */
    void setPosition(int sectionIndex, int rowIndex) {
        this.sectionIndex = sectionIndex;
        this.rowIndex = rowIndex;
    }
}
