/*
 * A titled, collapsible group identified by sectionId that collects ConfigEntry rows in the order
 * they are added. addItem appends a plain pair of strings, and addRangeItem appends a pair that
 * also carries min and max.
 */
package app.model;

import java.util.ArrayList;

public class TextSection {

    public String title;
    public ArrayList items;
    public boolean collapsed;
    public int sectionId;

    /**
     * collapsed starts false. items starts empty and holds ConfigEntry objects in insertion order.
     */
    public TextSection(String title, int sectionId) {
        this.title = title;
        this.items = new ArrayList();
        this.sectionId = sectionId;
    }

    public void addItem(String left, String right) {
        ConfigEntry entry = new ConfigEntry(left, right);
        this.items.add(entry);
    }

    /**
     * min and max are passed to ConfigEntry unchanged; nothing here checks that min is at most
     * max.
     */
    public void addRangeItem(String left, String right, int min, int max) {
        ConfigEntry entry = new ConfigEntry(left, right, min, max);
        this.items.add(entry);
    }

}
