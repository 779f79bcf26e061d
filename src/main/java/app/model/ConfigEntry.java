package app.model;

/**
 * One label/detail line of a TextSection. A range entry also carries the first and last day it
 * covers; a plain entry has -1 for both.
 */
public class ConfigEntry {
    public String label;
    public String detail;
    public int rangeStart;
    public int rangeEnd;

    public ConfigEntry(String label, String detail) {
        this(label, detail, -1, -1);
    }

    public ConfigEntry(String label, String detail, int rangeStart, int rangeEnd) {
        this.label = label;
        this.detail = detail;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }
}
