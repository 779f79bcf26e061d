package app.model;

/**
 * Text run formatting read from an xlsx shared string; color is a hex RGB string or null.
 */
public class FontStyle {
    public boolean bold;
    public boolean underline;
    public boolean italic;
    public boolean superscript;
    public boolean subscript;
    public String color;

    public FontStyle(boolean bold, boolean underline, boolean italic, boolean superscript, boolean subscript, String color) {
        this.bold = bold;
        this.underline = underline;
        this.italic = italic;
        this.superscript = superscript;
        this.subscript = subscript;
        this.color = color;
    }
}
