/*
 * Holds one ArrayList, created empty, which getItems returns itself so callers change it directly.
 */
package app.model;

import java.util.ArrayList;

public class ItemList {
    private ArrayList items;

    public ItemList() {
        items = new ArrayList();
    }

    public ArrayList getItems() {
        return items;
    }
}
