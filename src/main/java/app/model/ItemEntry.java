/*
 * Pairs a string key with either a value, extra, rank and size group or a text string, depending
 * on which constructor is used.
 */
package app.model;

public class ItemEntry {
    public String key;
    public Object value;
    public Object extra;
    public int rank;
    public int size;
    public String alias;
    public String text;

    public ItemEntry() {
    }

    public ItemEntry(String key, Object value, Object extra, int rank, int size) {
        this.key = key;
        this.value = value;
        this.extra = extra;
        this.rank = rank;
        this.size = size;
    }

    public ItemEntry(String key, String text) {
        this.key = key;
        this.text = text;
    }
}
