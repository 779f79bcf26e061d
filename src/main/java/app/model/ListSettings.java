package app.model;

/**
 * The filter a screen hands to CardListActivity (extra arg 4): CardListActivity copies the values
 * into its CardListing and shows hintText in the search box.
 */
public class ListSettings {
    public int filterMode;
    public int minValue;
    public int maxValue;
    public int fieldIndex;
    public String hintText;
    public int filterIndex;
    public String textFilter;
    public boolean exactMatch;

    public ListSettings(int filterMode, int minValue, int maxValue, int fieldIndex, String hintText, int filterIndex, String textFilter, boolean exactMatch) {
        this.filterMode = filterMode;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.fieldIndex = fieldIndex;
        this.hintText = hintText;
        this.filterIndex = filterIndex;
        this.textFilter = textFilter;
        this.exactMatch = exactMatch;
    }
}
