/*
 * Holds editable card-layout templates and converts them between objects, saved text and
 * render-ready lists. Each numbered set has two rows of five lines; each line has eight cells
 * carrying a type, scale, repeat and flags, plus a colour value, and the constructor fills them
 * from presetFull. loadFrom and parseSlotText read the "|"-separated text, or an older backslash
 * form, through the range-checking setters, and serialize and formatRows write the same shape
 * back. collectEntries walks one line of one set for a card and, with appendEntries, produces
 * parallel lists of text fragments, scales, fonts, alignments and colours plus a Metrics summary.
 * Every setter raises the dirty flag, which callers read with isDirty and clear with setDirty.
 */
package app.deck;

import app.dictionary.PinyinHelper;
import app.model.Color2;
import app.model.Metrics;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Cells are addressed as slots[set].rows[row-1].lines[line-1].cells[cell-1]. The set index is
 * zero-based and used as is, while row (1-2), line (1-5) and cell (1-8) indexes are one-based, so
 * every accessor subtracts one and throws ArrayIndexOutOfBoundsException outside those ranges.
 */
public class TemplateSet {
    private static final AppHelper settings = AppHelper.getInstance();
    private static final AppSettings config = AppSettings.getInstance();

    /**
     * Display names indexed by set number, so index 0 is "Standard". The list length (6 or 11 from
     * the constructor) bounds which sets setLabel and getLabel can reach.
     */
    ArrayList labels;
    /**
     * cellType is a field, picture or sound number, 0 meaning empty. scale and repeat size the
     * rendered text and the spacer after it, flags bit 1 makes the text transparent, and flags bit
     * 2 skips the colorizeHanzi step in appendEntries.
     */
    private class Cell {
        public int cellType;
        public float scale;
        public int repeat;
        public int flags;
    }
    /**
     * weight holds the ARGB int of the colour read from the ninth comma item of a saved line, or 0
     * when there is none. cells 1-5 name text fields, cells 6 and 7 media, and cell 8 an extra
     * number read from a T token.
     */
    public class Line {
        public int weight;

        public Cell[] cells = new Cell[8];
    }
    private class Row {
        public Line[] lines = new Line[5];
    }
    private class Slot {
        public Row[] rows = new Row[2];
    }
    /**
     * Eleven sets are allocated, and the constructor creates every level below them, so the
     * accessors never meet a null row, line or cell.
     */
    Slot[] slots = new Slot[11];


    /**
     * New cells start with scale 0 and repeat 0, not the parse defaults of 1 and 10. With
     * useMultiSet there are six labels and labelCount is 0, so serialize writes nothing until
     * setLabelCount is called. Otherwise there are eleven labels, only sets 1 and 2 receive
     * copies, and labelCount is 2. dirty is cleared last because every setter used here sets it.
     */
    public TemplateSet(boolean useMultiSet) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();

            for (int j = 0; j < slots[i].rows.length; j++) {
                slots[i].rows[j] = new Row();

                for (int k = 0; k < slots[i].rows[j].lines.length; k++) {
                    slots[i].rows[j].lines[k] = new Line();

                    for (int m = 0; m < slots[i].rows[j].lines[k].cells.length; m++) {
                        slots[i].rows[j].lines[k].cells[m] = new Cell();
                    }
                }
            }
        }

        labels = new ArrayList();
        // Loads presetFull into set 0. This must run before the fillFromDefaults calls, which copy
        // from set 0.
        resetLabel(0);

        if (useMultiSet) {
            labelCount = 0;

            labels.add("Standard");
            labels.add("Custom 1");
            labels.add("Custom 2");
            labels.add("Custom 3");
            labels.add("Custom 4");
            labels.add("Custom 5");

            fillFromDefaults(0, 1);
            fillFromDefaults(0, 2);
            fillFromDefaults(0, 3);
            fillFromDefaults(0, 4);
            fillFromDefaults(0, 5);
        } else {
            // Sets 3 to 10 only get names here; their cells stay at the zero values they were
            // created with.
            labelCount = 2;

            labels.add("Standard");
            labels.add("Custom 1");
            labels.add("Custom 2");

            fillFromDefaults(0, 1);
            fillFromDefaults(0, 2);

            labels.add("Custom 3");
            labels.add("Custom 4");
            labels.add("Custom 5");
            labels.add("Custom 6");
            labels.add("Custom 7");
            labels.add("Custom 8");
            labels.add("Custom 9");
            labels.add("Custom 10");
        }

        dirty = false;
    }

    // Copies cells 1-7 and the line weight of every line from one set into another.
    private void fillFromDefaults(int sourceSet, int targetSet)
    {
        // Cell 8 keeps whatever the target already had. Values pass through the setters, so they
        // are range-checked again on the way in.
        for (int k = 1; k <= 2; k++) {
            for (int l = 1; l <= 5; l++) {
                for (int m = 1; m <= 7; m++) {
                    int cellType = getCellType(sourceSet, k, l, m);
                    float scale = getScale(sourceSet, k, l, m);
                    int repeat = getValue(sourceSet, k, l, m);
                    int flags = getCellFlags(sourceSet, k, l, m);

                    setCellType(targetSet, k, l, m, cellType);
                    setCellScale(targetSet, k, l, m, scale);
                    setCellRepeat(targetSet, k, l, m, repeat);
                    setCellFlags(targetSet, k, l, m, flags);
                }

                setLineWeight(targetSet, k, l, getLineWeight(sourceSet, k, l));
            }
        }
    }

    /**
     * Mode 0 gives the untranslated T/P/S token used in saved text, mode 1 a translated token
     * alone, and mode 2 "Text n", "Picture n" or "Sound n". Modes 0 and 2 then append scale and
     * repeat, and mode 0 also flags, each only when it or a later item differs from the default,
     * so positions stay fixed for parseSlotData. For example, in mode 0 type 1 with scale 1.5 and
     * repeat 10 gives "T1 1.5", and type 1 with scale 1 and repeat 30 gives "T1 1 30".
     */
    private String formatCell(int slotIndex, int rowIndex, int lineIndex, int cellIndex, int mode)
    {
        int cellType = 0;

        String cellText;

        cellType = getCellType(slotIndex, rowIndex, lineIndex, cellIndex);

        if (mode != 2) {
            cellText = formatLocalizedLabel(cellIndex, cellType, mode == 0);
        } else {
            cellText = formatItemLabel(cellIndex, cellType);
        }

        // Empty cells, mode 1 and cell 8 stop at the bare token, so cell 8's scale and repeat
        // never reach the saved form.
        if (cellText.length() == 0 || mode == 1 || cellIndex == 8) return cellText;

        String cellScale = formatNumber(getScale(slotIndex, rowIndex, lineIndex, cellIndex));
        int cellValue = getValue(slotIndex, rowIndex, lineIndex, cellIndex);
        int cellFlags = getCellFlags(slotIndex, rowIndex, lineIndex, cellIndex);

        if (!cellScale.equals("1") || cellValue != 10 || cellFlags != 0) cellText += String.format(Locale.US, (mode == 0) ? " %s" : "   %s", cellScale);
        if (cellValue != 10 || cellFlags != 0) cellText += String.format(Locale.US, (mode == 0) ? " %d" : "   %d", cellValue);

        // Flags are written only in mode 0, as the fourth space-separated part that parseSlotData
        // reads back.
        if (cellFlags != 0 && mode == 0) cellText += String.format(Locale.US, " %d", cellFlags);

        return cellText;
    }

    /**
     * Cells 1-5 and 8 count as text, cell 6 as picture and cell 7 as sound. Type 0, or any other
     * cell index, yields "".
     */
    public static String formatItemLabel(int cellIndex, int cellType) {
        if (cellType == 0) return "";

        if (cellIndex <= 5 || cellIndex == 8) {
            return String.format(Locale.US, "Text %d", cellType);
        } else if (cellIndex == 6) {
            return String.format(Locale.US, "Picture %d", cellType);
        } else if (cellIndex == 7) {
            return String.format(Locale.US, "Sound %d", cellType);
        }

        return "";
    }

    /**
     * With forJson the literal pattern is used, so saved text stays in the parse format. Otherwise
     * the pattern goes through settings.translate before the type number is filled in.
     */
    private static String formatLocalizedLabel(int cellIndex, int cellType, boolean forJson) {
        if (cellType == 0) return "";

        if (cellIndex <= 5 || cellIndex == 8) {
            return String.format((forJson) ? "T%d" : settings.translate("T%d"), cellType);
        } else if (cellIndex == 6) {
            return String.format((forJson) ? "P%d" : settings.translate("P%d"), cellType);
        } else if (cellIndex == 7) {
            return String.format((forJson) ? "S%d" : settings.translate("S%d"), cellType);
        }

        return "";
    }

    /**
     * Reads the flags directly and writes them back through setCellFlags so that dirty is set.
     * withCollected picks 1 or 0 as the second argument of settings.setBit; the last argument of 1
     * here, against 0 in clearFlag, is the only difference between the two methods.
     */
    public void setFlag(int slotIndex, int rowIndex, int lineIndex, int cellIndex, boolean withCollected) {
        int oldFlags = slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].flags;
        int newFlags = settings.setBit(oldFlags, (withCollected) ? 1 : 0, 1);

        setCellFlags(slotIndex, rowIndex, lineIndex, cellIndex, newFlags);
    }

    public void clearFlag(int slotIndex, int rowIndex, int lineIndex, int cellIndex, boolean withCollected) {
        int oldFlags = slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].flags;
        int newFlags = settings.setBit(oldFlags, (withCollected) ? 1 : 0, 0);

        setCellFlags(slotIndex, rowIndex, lineIndex, cellIndex, newFlags);
    }

    /**
     * Stores the value without any range check. appendEntries reads bit 1 to make the text
     * transparent and bit 2 to skip colorizeHanzi.
     */
    public void setCellFlags(int slotIndex, int rowIndex, int lineIndex, int cellIndex, int newFlags) {
        slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].flags = newFlags;

        dirty = true;
    }

    /**
     * The number of sets serialize writes, counting from set 1; set 0 is never written.
     */
    int labelCount;

    public void setLabelCount(int newCount) {
        labelCount = newCount;
    }

    /**
     * Null, empty, over-50-character or unchanged names are ignored and leave dirty as it was.
     * setIndex must already exist in the list, since ArrayList.set does not grow it.
     */
    public void setLabel(int setIndex, String label)
    {
        if (label == null || label.length() == 0 || label.length() > 50 || label.equals(getLabel(setIndex))) return;

        labels.set(setIndex, label);

        dirty = true;
    }

    /**
     * Leaves the label untouched and reloads the cells of setIndex from presetFull. That
     * overwrites both rows and all five lines, apart from fields the parser does not write.
     */
    public void resetLabel(int setIndex)
    {
        parseSlotText(setIndex, presetFull());
    }

    /**
     * 0 is kept, magnitudes 1-5 or above 200 become 10, and other values stay as given, sign
     * included: 3 becomes 10, 30 stays 30, -30 stays -30 and 250 becomes 10. A positive value adds
     * a spacer of that size in appendEntries, and 10 is what formatCell treats as the default.
     */
    public void setCellRepeat(int slotIndex, int rowIndex, int lineIndex, int cellIndex, int value)
    {
        int newValue = value;

        if (newValue != 0 && (Math.abs(newValue) <= 5 || Math.abs(newValue) > 200)) newValue = 10;

        slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].repeat = newValue;

        dirty = true;
    }

    /**
     * Non-whole values strictly between 0 and 5 keep one decimal, and everything else is truncated
     * by the int cast. So 1.5 gives "1.5", 2.0 gives "2", 7.9 gives "7" and -3.5 gives "-3".
     * formatCell compares the result with "1" to decide whether a scale is the default.
     */
    public static String formatNumber(float value)
    {
        if (value > 0 && value < 5 && value != 1 && value != 2 && value != 3 && value != 4)
            return String.format(Locale.US, "%1.1f", value);
        else
            return String.format(Locale.US, "%d", (int)value);
    }

    /**
     * Negative types become 0, as do types above 9 in cells 1-5 and 8 and above 5 in cells 6-7.
     * For example, type 7 in cell 6 is stored as 0.
     */
    public void setCellType(int slotIndex, int rowIndex, int lineIndex, int cellIndex, int newType)
    {
        int newValue = newType;

        if (newValue <= 0) newValue = 0;
        if (cellIndex >= 1 && cellIndex <= 5 && newValue > 9) newValue = 0;
        if (cellIndex >= 6 && cellIndex <= 7 && newValue > 5) newValue = 0;
        if (cellIndex == 8 && newValue > 9) newValue = 0;

        slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].cellType = newValue;

        dirty = true;
    }

    /**
     * Runs the four setters in this order, so each value gets its own range rules and dirty is
     * set.
     */
    public void setCell(
            int slotIndex, int rowIndex, int lineIndex, int cellIndex,
            int newType, float newScale, int newRepeat, int newFlags) {
        setCellType(slotIndex, rowIndex, lineIndex, cellIndex, newType);
        setCellScale(slotIndex, rowIndex, lineIndex, cellIndex, newScale);
        setCellRepeat(slotIndex, rowIndex, lineIndex, cellIndex, newRepeat);
        setCellFlags(slotIndex, rowIndex, lineIndex, cellIndex, newFlags);
    }

    /**
     * A backslash anywhere in the text selects the two-set "~" form; otherwise sets are separated
     * by "|||". Parsing stops at the first malformed part, and sets already applied stay changed.
     */
    public void loadFrom(String oldSlot) {
        if (oldSlot == null || oldSlot.length() == 0) return;

        if (oldSlot.indexOf("\\") != -1) {
            parseLegacyLabels(oldSlot);
        } else {
            parseLabels(oldSlot);
        }
    }

    /**
     * Lets a caller clear the flag after saving; any later setter call sets it again.
     */
    public void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    private boolean dirty;

    /**
     * Expects exactly two "label:rows" parts separated by "~", written to sets 1 and 2. The local
     * labels array shadows the field, while setLabel still writes the field. The row text still
     * contains backslashes, so parseSlotText routes it to parseBackslashData.
     */
    private void parseLegacyLabels(String oldSlot)
    {
        String[] labels = oldSlot.split("~", -1);

        if (labels.length != 2) return;

        for (int i = 1; i <= 2; i++) {
            String[] label = labels[i - 1].split(":", -1);

            if (label.length != 2) return;

            String labelText = label[0];

            if (labelText.length() == 0 || labelText.length() > 50) return;

            setLabel(i, labelText);

            parseSlotText(i, label[1]);
        }
    }

    /**
     * Part i fills set i+1, so the first part goes to set 1. A label containing ':' splits into
     * more than two pieces and stops parsing. Because of the -1 limit, "Name:" still gives two
     * pieces, and its empty body leaves the cells unchanged. labelCount follows the part count
     * only above two parts: four parts set it to 4, while two parts leave it as it was.
     */
    private void parseLabels(String oldSlot) {
        String[] labels = oldSlot.split("\\|\\|\\|", -1);

        for (int i = 0; i < labels.length; i++) {
            String[] label = labels[i].split(":", -1);

            if (labels.length > 1 && label.length != 2) return;

            // A lone part without exactly one ':' is taken as bare row text for set 1, and no label
            // is read.
            if (labels.length == 1 && label.length != 2) {
                parseSlotText(i+1, label[0]);
            } else {
                String labelText = label[0];
                String labelBody = label[1];

                if (labelText.length() == 0 || labelText.length() > 50) return;

                setLabel(i+1, labelText);

                parseSlotText(i+1, labelBody);
            }
        }

        if (labels.length > 2) labelCount = labels.length;
    }

    /**
     * Null is ignored. Text containing a backslash is read as the three-line form, and anything
     * else as the row form.
     */
    public void parseSlotText(int targetSet, String oldSlot)
    {
        if (oldSlot == null) return;

        if (oldSlot.indexOf("\\") != -1) {
            parseBackslashData(targetSet, oldSlot);
        } else {
            parseSlotData(targetSet, oldSlot);
        }
    }

    /**
     * Rows are separated by "||", each row has five lines separated by "|", and each line has 7-10
     * comma items. Items 1-7 are a letter, a digit and optional space-separated scale, repeat and
     * flags; item 8 is "T" plus a digit, item 9 is a colour, and item 10 is ignored. Only the rows
     * present are written, so a one-row preset leaves row 2 as it was, and a bad line returns
     * after the earlier lines were already applied.
     */
    private void parseSlotData(int targetSet, String oldSlot)
    {
        if (oldSlot.length() == 0) return;

        String[] rows = oldSlot.split("\\|\\|", -1);

        // At most two rows are supported.
        if (rows.length > 2) return;

        for (int k = 1; k <= rows.length; k++) {
            String[] lines = rows[k-1].split("\\|", -1);

            if (lines.length != 5) return;

            for (int l = 1; l <= 5; l++) {
                String[] cells = lines[l-1].split(",", -1);

                if (cells.length < 7 || cells.length > 10) return;

                for (int m = 1; m <= 7; m++) {
                    String[] cellParts = cells[m-1].split(" ", -1);

                    // The letter of items 1-7 is not checked; only the character after it is
                    // parsed, so "X3" in item 1 reads as type 3. An empty item gives type 0.
                    String cellType = cellParts[0];

                    int cellValue = 0;

                    if (cellType.length() != 2) {
                        cellValue = 0;
                    } else {
                        cellValue = settings.parseIntSafe(cellType.substring(1));

                        if (cellValue <= 0 || (m >= 1 && m <= 5 && cellValue > 9) || (m >= 6 && m <= 7 && cellValue > 5)) {
                            cellValue = 0;
                        }
                    }

                    // Missing parts default to scale 1.0, repeat 10 and flags 0. For example, "T1
                    // 1.0 30" gives type 1, scale 1.0, repeat 30 and flags 0, and the setters then
                    // apply their ranges.
                    setCell(targetSet, k, l, m,
                            cellValue,
                            (cellParts.length < 2) ? 1.0f : settings.parseFloatSafe(cellParts[1]),
                            (cellParts.length < 3) ? 10 : settings.parseIntSafe(cellParts[2]),
                            (cellParts.length < 4) ? 0 : settings.parseIntSafe(cellParts[3]));
                }

                int cell8 = 0;

                if (cells.length > 7) {
                    String cell8Text = cells[7];

                    // Item 8 must be exactly "T" plus one character. Anything else, or a number
                    // outside 0-9, gives 0.
                    if (cell8Text.length() != 2 || !cell8Text.startsWith("T")) {
                        cell8 = 0;
                    } else {
                        cell8 = settings.parseIntSafe(cell8Text.substring(1));
                    }

                    if (cell8 < 0 || cell8 > 9) cell8 = 0;
                }

                // Cell 8 is always rewritten. Its scale of 0 falls inside setCellScale's reset
                // range and is stored as 1.0, while its repeat stays 0.
                setCell(targetSet, k, l, 8, cell8, 0, 0, 0);

                Color2 color = null;

                // A ninth item that Color2.parseColor accepts is stored as its ARGB int in the
                // line weight; otherwise the weight is reset to 0.
                if (cells.length > 8) {
                    color = Color2.parseColor(cells[8]);
                }

                if (color != null) {
                    setLineWeight(targetSet, k, l, color.toArgb());
                } else {
                    setLineWeight(targetSet, k, l, 0);
                }
            }
        }
    }

    private void parseBackslashData(int targetSet, String oldSlot)
    {
        if (oldSlot.length() == 0) return;

        String[] rows = oldSlot.split("\\\\", -1);

        if (rows.length != 2) return;

        for (int k = 1; k <= 2; k++) {
            String[] lines = rows[k-1].split("\\|", -1);

            if (lines.length != 3) return;

            for (int l = 1; l <= 3; l++) {
                String[] cells = lines[l-1].split(",", -1);

                if (cells.length != 3) return;

                // Cells 1, 6 and 7 are cleared first, so a line without T or P tokens ends up
                // empty there. Cells 2 and 3 change only when their item holds a T token.
                setCellType(targetSet, k, l, 1, 0);
                setCellType(targetSet, k, l, 6, 0);
                setCellType(targetSet, k, l, 7, 0);

                boolean addedMedia = false;

                // Tokens must match exactly, so "T4" or "P4" are ignored. Example: "T2,T1,P1" sets
                // cell 1 to 2, cell 7 to 2 (from the first text token), cell 2 to 1 and cell 6 to
                // 1.
                for (int m = 1; m <= 3; m++) {
                    String[] cellParts = cells[m-1].split(" ", -1);
                    String cellType = cellParts[0];
                    int cellValue = 0;

                    if (cellType.equals("T1")) {
                        cellValue = 1;
                    } else if (cellType.equals("T2")) {
                        cellValue = 2;
                    } else if (cellType.equals("T3")) {
                        cellValue = 3;
                    }

                    if (cellValue >= 1) {
                        float scale = (cellParts.length < 2) ? 1.0f : settings.parseFloatSafe(cellParts[1]);
                        int repeat = (cellParts.length < 3) ? 10 : settings.parseIntSafe(cellParts[2]);

                        if (addedMedia == false) {
                            addedMedia = true;
                            setCellType(targetSet, k, l, 7, cellValue);
                        }

                        setCell(targetSet, k, l, m, cellValue, scale, repeat, 0);
                    }
                    if (cellType.equals("P1")) setCellType(targetSet, k, l, 6, 1);
                    if (cellType.equals("P2")) setCellType(targetSet, k, l, 6, 2);
                    if (cellType.equals("P3")) setCellType(targetSet, k, l, 6, 3);
                }
            }
        }
    }

    /**
     * Resets to 1.0 below -200, above 200, and in the open gap between -5 and 0.1. So 0 and -3
     * become 1.0, while -10 and 0.5 are kept. Negative values at or below -5 survive and get their
     * own handling in appendEntries.
     */
    public void setCellScale(
            int slotIndex, int rowIndex, int lineIndex, int cellIndex, float scale) {
        float newScale = scale;

        if (newScale < -200 || (newScale > -5 && newScale < 0.1) || newScale > 200) newScale = 1.0f;

        slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].scale = newScale;

        dirty = true;
    }

    /**
     * For a root deck, only whether cell 1 has a type matters, and the card is not consulted.
     * Otherwise the line counts when a cell 1-5 names a field 1-9 the card renders, or cell 6
     * names a media file the card has. It also counts when cell 7 names a media name, or names a
     * rendered field whose deck tint at that index is 99.
     */
    public boolean hasContent(Card card, int slotIndex, int rowIndex, int lineIndex)
    {
        boolean hasContent = false;

        Line activeLine = slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1];

        if (card.getDeck().isRootDeck) {
            if (activeLine.cells[0].cellType != 0) hasContent = true;
        } else {
            for (int j = 1; j <= 5; j++) {
                int fieldIndex = activeLine.cells[j - 1].cellType;

                if (fieldIndex >= 1 && fieldIndex <= 9 && card.getRenderedFieldAt(fieldIndex-1) != null)
                    hasContent = true;
            }

            int audioIndex = activeLine.cells[5].cellType;
            if (audioIndex >= 1 && audioIndex <= 5 && card.getMediaFile(audioIndex-1) != null) hasContent = true;

            int pictureIndex = activeLine.cells[6].cellType;
            if (pictureIndex >= 1 && pictureIndex <= 5 && card.getMediaName(pictureIndex-1) != null)
                hasContent = true;
            if (pictureIndex >= 1 && pictureIndex <= 5 &&
                    card.getDeck().getOptions().getTints()[pictureIndex-1] == 99 &&
                    card.getRenderedFieldAt(pictureIndex-1) != null)
                hasContent = true;
        }

        return hasContent;
    }

    public int findLastFilled(Card card, int slotIndex, int rowIndex)
    {
        int lastLine = 1;

        for (int i = 5; i > 1; i--) {
            if (hasContent(card, slotIndex, rowIndex, i)) {
                lastLine = i;
                break;
            }
        }

        return lastLine;
    }

    /**
     * Cells 1-5 get type 0, scale 1, repeat 10 and flags 0. Cells 6-8 only lose their type,
     * keeping their scale, repeat, flags and the line weight.
     */
    public void resetRow(int slotIndex, int rowIndex)
    {
        for (int l = 1; l <= 5; l++) {
            for (int m = 1; m <= 5; m++) {
                setCell(slotIndex, rowIndex, l, m, 0, 1, 10, 0);
            }

            setCellType(slotIndex, rowIndex, l, 6, 0);
            setCellType(slotIndex, rowIndex, l, 7, 0);
            setCellType(slotIndex, rowIndex, l, 8, 0);
        }
    }

    /**
     * Values 0-2 and negatives are unchanged, 3-7 become 1-5, and 8 and above drop by 5, so 5
     * gives 3 and 9 gives 4. The 3-7 range is the one selectFor sends to config.currentCardSet.
     */
    public static int mapIndex(int setIndex) {
        int targetIndex = 0;

        if (setIndex >= 3 && setIndex <= 7) {
            targetIndex = setIndex - 2;
        } else if (setIndex <= 2) {
            targetIndex = setIndex;
        } else {
            targetIndex = setIndex - 5;
        }

        return targetIndex;
    }

    public int getLineWeight(int slotIndex, int rowIndex, int lineIndex)
    {
        return slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].weight;
    }

    /**
     * Fills the parallel lists with one entry per text fragment of cells 1-5, in cell order;
     * indices is optional and may be null. metrics is filled from cells 6-8. peakIndex2 and
     * peakValue are reset here, updated by appendEntries and read back at the end.
     */
    public void collectEntries(
            Card card, int slotIndex, int rowIndex, int lineIndex, Deck basicDeck, Deck mainDeck,
            ArrayList texts, ArrayList indices, ArrayList scales, ArrayList labels, ArrayList widths,
            ArrayList colors, Metrics metrics) {
        texts.clear();
        scales.clear();
        labels.clear();
        widths.clear();
        colors.clear();
        metrics.count = 0;
        metrics.score = 0;
        metrics.width = 0;
        metrics.height = 0;
        peakIndex2 = 0;
        peakValue = 0;

        Line activeLine = slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1];

        appendEntries(card, activeLine.cells[0].cellType, activeLine.cells[0].scale, activeLine.cells[0].repeat, activeLine.cells[0].flags, basicDeck, mainDeck, texts, indices, scales, labels, widths, colors);
        appendEntries(card, activeLine.cells[1].cellType, activeLine.cells[1].scale, activeLine.cells[1].repeat, activeLine.cells[1].flags, basicDeck, mainDeck, texts, indices, scales, labels, widths, colors);
        appendEntries(card, activeLine.cells[2].cellType, activeLine.cells[2].scale, activeLine.cells[2].repeat, activeLine.cells[2].flags, basicDeck, mainDeck, texts, indices, scales, labels, widths, colors);
        appendEntries(card, activeLine.cells[3].cellType, activeLine.cells[3].scale, activeLine.cells[3].repeat, activeLine.cells[3].flags, basicDeck, mainDeck, texts, indices, scales, labels, widths, colors);
        appendEntries(card, activeLine.cells[4].cellType, activeLine.cells[4].scale, activeLine.cells[4].repeat, activeLine.cells[4].flags, basicDeck, mainDeck, texts, indices, scales, labels, widths, colors);

        // On a root deck with time limit 2 and field 5 in cell 5, field 6 is added using cell 4's
        // scale, repeat and flags.
        if (basicDeck.isRootDeck && basicDeck.getTimeLimit() == 2) {
            if (activeLine.cells[4].cellType == 5) {
                appendEntries(card, 6, activeLine.cells[3].scale, activeLine.cells[3].repeat, activeLine.cells[3].flags, basicDeck, mainDeck, texts, indices, scales, labels, widths, colors);
            }
        }

        // The spacer after the last cell is dropped, and every parallel list loses its final
        // entry. After that, only texts is cut to 15 entries; the other lists keep their length.
        int indexLast = texts.size()-1;
        if (texts.size() != 0 && ((String)texts.get(indexLast)).equals("&nbsp;")) {
            texts.remove(indexLast);
            if (indices != null) indices.remove(indices.size()-1);
            scales.remove(indexLast);
            labels.remove(indexLast);
            widths.remove(indexLast);
            colors.remove(indexLast);
        }

        while (texts.size() > 15) texts.remove(texts.size()-1);

        // count and score take cell 6's number and scale only when the card has that media file.
        // width takes cell 7's number without checking the card.
        int mediaIndex = activeLine.cells[5].cellType;
        if (mediaIndex >= 1 && mediaIndex <= 5 && card.getMediaFile(mediaIndex-1) != null) {
            metrics.count = mediaIndex;
            metrics.score = activeLine.cells[5].scale;
        }

        int audioIndex = activeLine.cells[6].cellType;
        if (audioIndex >= 1 && audioIndex <= 5) {
            metrics.width = audioIndex;
        }

        // height falls back to the one-based number of the peak field. Example: field 2 at scale 1
        // in cell 1 and field 3 at scale 1.5 in cell 2 give peakIndex2 2 and height 3.
        int pictureIndex = activeLine.cells[7].cellType;
        if (pictureIndex >= 1 && pictureIndex <= 9) {
            metrics.height = pictureIndex;
        } else {
            metrics.height = peakIndex2+1;
        }

        metrics.flags = peakIndex2;
    }

    /**
     * fieldIndex 0 adds nothing. Otherwise it renders the card's field and computes one lineScale
     * for the cell. It then adds an entry to each list for every fragment from Card.splitBySize,
     * followed by a spacer when fieldRepeat is positive. Options come from mainDeck when its type
     * is 7, else from the card's deck.
     */
    private void appendEntries(
            Card card, int fieldIndex, float fieldScale, int fieldRepeat, int fieldFlags,
            Deck basicDeck, Deck mainDeck, ArrayList texts, ArrayList indices,
            ArrayList scales, ArrayList labels, ArrayList widths, ArrayList colors) {
        if (fieldIndex != 0) {
            DeckOptions deckOptions = null;

            if (mainDeck.getType() == 7) {
                deckOptions = mainDeck.getOptions();
            } else {
                deckOptions = card.getDeck().getOptions();
            }

            String fieldText = card.getRenderedFieldAt(fieldIndex-1);

            int fieldMode = 0;

            // A bracket count of 1 on either deck wins over a count of 2, and the chosen mode goes
            // to Card.extractBracketed.
            if (basicDeck.getOptions().getBracketCount() == 1 || card.getDeck().getOptions().getBracketCount() == 1) {
                fieldMode = 1;
            } else if (basicDeck.getOptions().getBracketCount() == 2 || card.getDeck().getOptions().getBracketCount() == 2) {
                fieldMode = 2;
            }

            if (fieldMode != 0) {
                fieldText = Card.extractBracketed(fieldText, fieldMode, false);
            }

            // Font size codes map to factors: 0 gives 1, 1 gives 0.75, 2 gives 1.25, 3 gives 1.75,
            // and anything else gives 5. Off small screens, codes 2 and 3 are multiplied by 1.25
            // again, giving 1.5625 and 2.1875.
            int fieldWidth = deckOptions.getFontSizes()[fieldIndex-1];
            float scaleFactor = 1.0f;
            if (fieldWidth == 0) {
                scaleFactor = 1.0f;
            } else if (fieldWidth == 1) {
                scaleFactor = 0.75f;
            } else if (fieldWidth == 2) {
                scaleFactor = 1.25f;
            } else if (fieldWidth == 3) {
                scaleFactor = 1.75f;
            } else {
                scaleFactor = 5;
            }

            if (!settings.isSmallScreen()) {
                if (fieldWidth == 2) {
                    scaleFactor = (float)(scaleFactor * 1.25);
                }
                if (fieldWidth == 3) {
                    scaleFactor = (float)(scaleFactor * 1.25);
                }
            }

            String fontName = deckOptions.getFontName(fieldIndex-1);
            // widths receives this getTextAligns value. In uniformWidthMode every field uses field
            // 1's value.
            int fieldWidth2 = deckOptions.getTextAligns()[fieldIndex-1];
            if (config.uniformWidthMode) fieldWidth2 = deckOptions.getTextAligns()[0];

            String fieldHex = null;

            if (deckOptions.isCustomTextColors()) {
                Color2 fontColor = deckOptions.getTextColorAt(fieldIndex-1);

                // On a root deck, field 6 takes the colour at index 3.
                if (basicDeck.isRootDeck && fieldIndex == 6) fontColor = deckOptions.getTextColorAt(3);

                if (fontColor != null) {
                    fieldHex = fontColor.toHex();
                }
            }

            boolean hideFlag = false;

            if ((fieldFlags & 1) != 0) hideFlag = true;

            // Flag bit 1 replaces any custom colour with a fully transparent one; the text itself
            // is kept.
            if (hideFlag == true) fieldHex = "rgba(255, 255, 255, 0)";

            // On a root deck, PinyinHelper supplies the text and the font, replacing the result of
            // the bracket extraction above.
            if (basicDeck.isRootDeck) {
                fieldText = PinyinHelper.getCellText(card, fieldIndex-1, fieldFlags, deckOptions, hideFlag);
                fontName = PinyinHelper.getFontName(card, fieldIndex-1);
            }

            // Empty text adds nothing, not even the spacer, and is not considered for the peak.
            if (fieldText != null && fieldText.length() != 0) {
                if (!basicDeck.isRootDeck) {
                    if (basicDeck.getOptions().getSpecText() != null) {
                        int styleIndex = basicDeck.getOptions().findSpecDigit(fieldIndex);

                        // Colouring needs a non-zero spec digit and flag bit 2 clear; its source
                        // is the rendered field at styleIndex.
                        if (styleIndex != 0 && (fieldFlags & 2) == 0) {
                            CardTheme cardTheme = CardTheme.findById(
                                    basicDeck.getOptions().getCardTheme());
                            boolean useTheme = cardTheme.hasFlag(0);

                            String sourceText = card.getRenderedFieldAt(styleIndex - 1);

                            fieldText = PinyinHelper.colorizeHanzi(
                                    fieldText, sourceText, useTheme);
                        }
                    }

                    // When this field is the filter field, its text is replaced by the card's
                    // next-card text.
                    if (basicDeck.getOptions().getFilterIndex() == fieldIndex && !basicDeck.isRootDeck) {
                        fieldText = card.getNextCardText();
                    }
                }

                fieldText = Card.convertCustomCodesToHtml(fieldText, card.getDeck());

                ArrayList tempFields = new ArrayList();
                ArrayList tempScales = new ArrayList();

                Card.splitBySize(fieldText, tempFields, tempScales);

                float lineScale;

                // Negative scales shift by -200, so -10 becomes -210. Scales above 5 are negated,
                // so 30 becomes -30. Others are multiplied by scaleFactor, so 1.5 × 1.25 gives
                // 1.875. The sign decides how fragments combine below.
                if (fieldScale < 0) {
                    lineScale = fieldScale - 200;
                } else if (fieldScale > 5) {
                    lineScale = -fieldScale;
                } else {
                    lineScale = fieldScale * scaleFactor;
                }

                // Only scales above 5 are affected here. fieldWidth takes a font size code from
                // the global options or from field 1 of the card's deck, though altGoalMode alone
                // keeps the field's own code. factor2 is then 1, 0.8 or 1.2, so -30 × 1.2 gives
                // -36.
                if (config.applyToAllDecks || config.uniformWidthMode || config.altGoalMode) {
                    if (fieldScale > 5) {
                        if (config.applyToAllDecks) {
                            fieldWidth = config.getDeckDatabase().getDeckOptions().getFontSizes()[0];
                        } else if (config.uniformWidthMode) {
                            fieldWidth = card.getDeck().getOptions().getFontSizes()[0];
                        }

                        float factor2 = 1.0f;

                        if (fieldWidth == 0) {
                            factor2 = 1.0f;
                        } else if (fieldWidth == 1) {
                            factor2 = 0.8f;
                        } else {
                            factor2 = 1.2f;
                        }

                        lineScale = lineScale * factor2;
                    }
                }

                // Under altGoalMode, fields 1 and 2 of decks not described "Intro" get a fixed
                // font and 1.2 times the scale.
                if (config.altGoalMode && fieldIndex >= 1 && fieldIndex <= 2) {
                    String deckName = settings.nonNullString(card.getDeck().getDescription());

                    if (!deckName.equals("Intro")) {
                        fontName = "* NotoNaskhArabic-Regular.ttf";
                        lineScale = lineScale * 1.20f;
                    }
                }

                // Per fragment, 0 becomes 1, 11 becomes 1 under applyToAllDecks, and values above
                // 5 are negated. The result is multiplied by lineScale unless both are negative.
                // For example, 1 with 1.875 gives 1.875, 1 with -30 gives -30, 12 (negated to -12)
                // with -30 stays -12, and -12 with 1.25 gives -15.
                for (int l = 0; l < tempFields.size(); l++) {
                    texts.add((String) tempFields.get(l));

                    float tempScale = (float) tempScales.get(l);
                    if (tempScale == 0) tempScale = 1.0f;

                    if (config.applyToAllDecks && tempScale == 11) tempScale = 1.0f;
                    if (tempScale > 5) tempScale = -tempScale;

                    if (tempScale > 0 || lineScale > 0) {
                        tempScale = tempScale * lineScale;
                    }

                    // Negative results drop by another 3 on larger screens when applyToAllDecks is
                    // on or cloud sync is off. && binds tighter than ||, so each side is a
                    // complete condition.
                    if (config.applyToAllDecks && tempScale < 0 && !settings.isSmallScreen() ||
                            (!config.cloudSyncEnabled && tempScale < 0 && !settings.isSmallScreen())) {
                        tempScale = tempScale - 3;
                    }

                    if (indices != null) indices.add(fieldIndex);
                    scales.add(tempScale);
                    labels.add((fontName == null) ? "" : fontName);
                    widths.add(fieldWidth2);
                    colors.add((fieldHex == null) ? "" : fieldHex);
                }

                // The spacer carries field index 0 and scale -fieldRepeat, so repeat 10 gives -10.
                // collectEntries removes it again when it ends the line.
                if (fieldRepeat > 0) {
                    texts.add("&nbsp;");

                    if (indices != null) indices.add(0);
                    scales.add((float) -fieldRepeat);
                    labels.add("");
                    widths.add(0);
                    colors.add("");
                }

                // The raw fieldScale is compared, not lineScale, and the strict > keeps the
                // earliest cell on ties.
                if (Math.abs(fieldScale) > peakValue) {
                    peakIndex2 = fieldIndex-1;
                    peakValue = Math.abs(fieldScale);
                }
            }
        }
    }

    /**
     * Each line has seven comma items: text fields 1-5, then a P item and an S item. "|" separates
     * lines and "||" separates rows. One-row presets like this one change only row 1 when parsed.
     */
    public static String presetBasic()
    {
        return
          "T1,,,,,P1,S1|T2,,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetShuffled()
    {
        return
            "T3,,,,,P3,S3|T1,T2,,,,P1,S1|,,,,,P2,S2|T4,,,,,P4,S4|T5,,,,,P5,S5||"
          + "T2,,,,,P2,S2|T1,,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetShort()
    {
        return
            "T2,,,,,P2,S2|T1,,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetNoted()
    {
        // "T1 1.0 30" means field 1 at scale 1.0 with repeat 30, which becomes a spacer of 30
        // after it.
        return
            "T1,,,,,P1,S1|T1 1.0 30,T2,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetNotedBoth()
    {
        return
            "T1,,,,,P1,S1|T1 1.0 30,T2,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5||"
          + "T2,,,,,P2,S2|T2 1.0 30,T1,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetReversed()
    {
        return
          "T2,,,,,P2,S2|T2 1.0 30,T1,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetMixedA()
    {
        return
          "T1,,,,,P1,S1|T2,T3,,,,P2,S2|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetMixedB()
    {
        return
          "T2,,,,,P2,S2|T1,T3,,,,P1,S1|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetMixedBoth()
    {
        return
            "T1,,,,,P1,S1|T2,T3,,,,P2,S2|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5||"
          + "T2,,,,,P2,S2|T1,T3,,,,P1,S1|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String presetMixedC()
    {
        return
          "T3,,,,,P3,S3|T1,T2,,,,P1,S1|,,,,,P2,S2|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    /**
     * Row 2 swaps fields 1 and 2 on its first two lines. The constructor and resetLabel load this
     * preset.
     */
    public static String presetFull()
    {
        return
            "T1,,,,,P1,S1|T2,,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5||"
          + "T2,,,,,P2,S2|T1,,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    /**
     * Indices 3-7 use the shared config.currentCardSet; all others use the deck's own renderer.
     */
    public static TemplateSet selectFor(int setIndex, Deck basicDeck) {
        return (setIndex >= 3 && setIndex <= 7) ? config.currentCardSet : basicDeck.getRenderer();
    }

    /**
     * Throws IndexOutOfBoundsException for an index beyond the labels list.
     */
    public String getLabel(int setIndex) {
        return (String) labels.get(setIndex);
    }

    public int getValue(int slotIndex, int rowIndex, int lineIndex, int cellIndex)
    {
        return slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].repeat;
    }

    /**
     * Always writes both rows joined by "||", matching parseSlotData's two-row limit. Empty lines
     * still appear as ",,,,,,", which parses back as seven empty items.
     */
    public String formatRows(int setIndex)
    {
        String text = "";

        for (int k = 1; k <= 2; k++) {
            text += formatRowSet(setIndex, k);

            if (k < 2) text += "||";
        }

        return text;
    }

    public float getScale(int slotIndex, int rowIndex, int lineIndex, int cellIndex)
    {
        return slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].scale;
    }

    /**
     * Stores the value without any check; parseSlotData puts an ARGB colour here.
     */
    public void setLineWeight(int targetSet, int rowIndex, int lineIndex, int newValue)
    {
        slots[targetSet].rows[rowIndex-1].lines[lineIndex-1].weight = newValue;

        dirty = true;
    }

    /**
     * Without forInsert, it writes "label:rows" for sets 1 to labelCount joined by "|||", the form
     * parseLabels reads, and labelCount 0 gives "". With forInsert, it writes only row 1 of set 1,
     * with no label.
     */
    public String serialize(boolean forInsert)
    {
        String text = "";

        if (!forInsert) {
            for (int j = 1; j <= labelCount; j++) {
                text += String.format(Locale.US, "%s:%s", getLabel(j), formatRows(j));

                if (j != labelCount) text += "|||";
            }
        } else {
            text += formatRowSet(1, 1);
        }

        return text;
    }

    /**
     * Mode 0 keeps all seven items, empty ones included, so positions survive parsing. Other modes
     * join only the non-empty items with ", ".
     */
    public String formatRow(int targetSet, int rowIndex, int lineIndex, int mode) {
        String line = "";

        // Cells 1-5 hold text fields, cell 6 a picture and cell 7 a sound.
        for (int k = 1; k <= 7; k++) {
            String cellText = formatCell(targetSet, rowIndex, lineIndex, k, mode);

            if (mode == 0) {
                if (k != 1) line += ",";

                line += cellText;
            } else {
                if (cellText.length() != 0) {
                    if (line.length() != 0) {
                        line += ", ";
                    }

                    line += cellText;
                }
            }
        }

        // Items 8 and 9 are added only when one of them is set. For example, cell 8 type 0 with a
        // colour gives ",,<css colour>", which keeps the colour in ninth position.
        if (mode == 0) {
            int tableCell8 = getCellType(targetSet, rowIndex, lineIndex, 8);
            int colorValue = getLineWeight(targetSet, rowIndex, lineIndex);

            if (tableCell8 != 0 || colorValue != 0) {
                String cellValue = String.format(Locale.US, "T%d", tableCell8);
                if (tableCell8 == 0) cellValue = "";

                String lineColor = "";

                if (colorValue != 0) {
                    Color2 tempColor = new Color2(colorValue);
                    lineColor = tempColor.toCssString();
                }

                line += String.format(Locale.US, ",%s,%s", cellValue, lineColor);
            }
        }

        return line;
    }

    public int getCellType(int slotIndex, int rowIndex, int lineIndex, int cellIndex)
    {
        return slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].cellType;
    }

    /**
     * Mode 2 gives readable "Text n"-style labels with scale and repeat separated by three spaces,
     * and without flags.
     */
    public String formatCellText(int targetSet, int rowIndex, int lineIndex, int cellIndex)
    {
        return formatCell(targetSet, rowIndex, lineIndex, cellIndex, 2);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Holds the 0-based field index and absolute scale of the largest cell scale seen during the
     * current collectEntries call.
     */
    private int peakIndex2;
    private float peakValue;

    /**
     * Tests bit 2, the bit appendEntries checks before colouring.
     */
    public boolean isFlagTwo(int slotIndex, int rowIndex, int lineIndex, int cellIndex)
    {
        return (slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].flags & 2) != 0;
    }

    /**
     * Tests bit 1, the bit that makes appendEntries output transparent.
     */
    public boolean isFlagOne(int slotIndex, int rowIndex, int lineIndex, int cellIndex)
    {
        return (slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].flags & 1) != 0;
    }

    public int getCellFlags(int slotIndex, int rowIndex, int lineIndex, int cellIndex)
    {
        return slots[slotIndex].rows[rowIndex-1].lines[lineIndex-1].cells[cellIndex-1].flags;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /**
     * Writes five mode-0 lines joined by "|", giving one row of the saved text.
     */
    public String formatRowSet(int targetSet, int rowIndex)
    {
        String text = "";

        for (int k = 1; k <= 5; k++) {
            text += formatRow(targetSet, rowIndex, k, 0);

            if (k < 5) text += "|";
        }

        return text;
    }
}
