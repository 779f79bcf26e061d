package table;

import java.util.ArrayList;

/** A section of an OptionGroup: a title, a footer text and its items. */
public class MenuSection {
    private String title;
    private String footer;
    private boolean collapsed;
    private final ArrayList<OptionItem> items = new ArrayList<>();

    MenuSection(String title, String footer) {
        this.title = title;
        this.footer = footer;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getFooter() { return footer; }
    public void setFooter(String footer) { this.footer = footer; }
    public ArrayList<OptionItem> getItems() { return items; }
    // A collapsed section is left out when the screen is drawn.
    public boolean isHidden() { return collapsed; }
    public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }

    public OptionItem getItem(String key) {
        for (OptionItem item : items)
            if (key.equals(item.getKey()))
                return item;
        return null;
    }
}
