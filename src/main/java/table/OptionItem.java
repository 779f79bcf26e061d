package table;

/**
 * One item of an options screen (ScreenActivity). The type says how the item is drawn and edited
 * ("Bool", "Value 1", "Button", "List Item", ...), the target where a tap leads ("List", "Callback", a
 * screen name, ...).
 */
public class OptionItem {
    private String key;
    private String label;
    private String type;
    private String target;
    private int format;
    private String help;
    private String footer;
    private String subType;
    private boolean disabled;
    private int badge;
    private Object extra;
    private boolean hidden;
    private boolean checked;

    public OptionItem(String key) {
        this.key = key;
    }

    public OptionItem(String key, String label, String type, String target, String help, String footer) {
        this(key, label, type, target, 0, help, footer, null, false, 0, null);
    }

    public OptionItem(String key, String label, String type, String target, int format, String help, String footer,
            String subType, boolean disabled, int badge, Object extra) {
        this.key = key;
        this.label = label;
        this.type = type;
        this.target = target;
        this.format = format;
        this.help = help;
        this.footer = footer;
        this.subType = subType;
        this.disabled = disabled;
        this.badge = badge;
        this.extra = extra;
    }

    // An item that only names a key, for asking an ActionHandler about that key.
    public static OptionItem fromKey(String key) {
        return new OptionItem(key);
    }

    public String getKey() { return key; }
    // Without a label of its own, an item shows its key.
    public String getLabel() { return label != null ? label : key; }
    public void setLabel(String label) { this.label = label; }
    public String getType() { return type; }
    public String getTarget() { return target; }
    public int getFormat() { return format; }
    public String getHelp() { return help; }
    public String getFooter() { return footer; }
    public String getSubType() { return subType; }
    public void setSubType(String subType) { this.subType = subType; }
    public int getBadge() { return badge; }
    public Object getTag() { return extra; }
    public void setExtra(Object extra) { this.extra = extra; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
    public void setEnabled(boolean enabled) { this.disabled = !enabled; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    /**
     * Renames the item: findItem looks it up by the new name afterwards (AppSettings swaps "Repeat
     * Missed" and "SR Repeat Missed" when the card order changes).
     */
    public void setName(String name) { this.key = name; }
}
