package table;

import java.util.ArrayList;

/**
 * An options screen shown by ScreenActivity: its key (the name it is registered under), its title, its
 * left and right buttons ("Back", "Cancel", "Settings", "None", "Help: <topic>"; "Modal Done", "Modal
 * Cancel", ...) and its sections of items. Item adders take the section index first.
 */
public class OptionGroup {
    private String key;
    private String title;
    private String leftButton;
    private String rightButton;
    private int valueWidth;
    private int limit;
    private final ArrayList<MenuSection> sections = new ArrayList<>();

    public OptionGroup(String key, String title, String leftButton, String rightButton, String backTitle) {
        this.key = key;
        this.title = title;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    // The key.
    public String f() { return key; }
    // Without a title of its own, a screen shows its key ("Add Deck", "Sound", ...).
    public String getTitle() { return title != null ? title : key; }
    public void setTitle(String title) { this.title = title; }
    public String getLeftButton() { return leftButton; }
    public String getRightButton() { return rightButton; }
    public int getValueWidth() { return valueWidth; }
    public void setLimit(int limit) { this.limit = limit; }

    // The sections.
    public ArrayList<MenuSection> getItems() { return sections; }

    public MenuSection getSection(int index) { return sections.get(index); }

    // Adds a section.
    public MenuSection d(String title, String footer) {
        MenuSection section = new MenuSection(title, footer);
        sections.add(section);
        return section;
    }

    // Adds an item.
    public OptionItem a(int section, String key, String label, String type, String target) {
        return add(section, new OptionItem(key, label, type, target, 0, null, null, null, false, 0, null));
    }

    // Adds an item with all its fields.
    public OptionItem b(int section, String key, String label, String type, String target, int format, String help,
            String footer, String subType, boolean disabled, int badge, Object extra) {
        return add(section, new OptionItem(key, label, type, target, format, help, footer, subType, disabled, badge, extra));
    }

    // Adds an item with a footer and a help topic.
    public OptionItem c(int section, String key, String label, String type, String target, String footer, String help) {
        return add(section, new OptionItem(key, label, type, target, 0, help, footer, null, false, 0, null));
    }

    // Section -1 means the last section.
    private OptionItem add(int section, OptionItem item) {
        sections.get(section == -1 ? sections.size() - 1 : section).getItems().add(item);
        return item;
    }

    public OptionItem findItem(String key) {
        for (MenuSection section : sections) {
            OptionItem item = section.getItem(key);
            if (item != null)
                return item;
        }
        return null;
    }

    public OptionItem getItemAt(int section, int index) {
        return sections.get(section).getItems().get(index);
    }

    // Removes every section.
    public void clear() { sections.clear(); }

    // Empties one section, to be filled again.
    public void setSection(int section) { sections.get(section).getItems().clear(); }
}
