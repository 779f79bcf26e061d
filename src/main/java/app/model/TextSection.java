package app.model;

import java.util.ArrayList;

public class TextSection {

    public String name;
    public ArrayList entries;
    public boolean visible;
    public int width;

    /**
     * visible starts false. entries starts empty and holds ConfigEntry objects in insertion order.
     */
    public TextSection(String name, int width) {
        this.name = name;
        this.entries = new ArrayList();
        this.width = width;
    }

    public void addEntry(String left, String right) {
        ConfigEntry entry = new ConfigEntry(left, right);
        this.entries.add(entry);
    }

    public void addRangeEntry(String left, String right, int min, int max) {
        ConfigEntry entry = new ConfigEntry(left, right, min, max);
        this.entries.add(entry);
    }

}
