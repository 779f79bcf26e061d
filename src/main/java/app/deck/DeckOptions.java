/*
 * Keeps a deck's options as a map from option name to text, falling back to a fixed table of
 * default texts, and converts that map to and from two line formats: the tab-separated config
 * string and the "*" header lines of a deck export. Typed getters and setters parse or format the
 * text on every call. Setters go through one store step, which records an entry and raises the
 * changed flag only when the effective text differs. Per-side options pack five slots into one
 * string: reads split it into exactly five parts, and writes replace one part and join the parts
 * again. Card links are parsed into a list on first use and written back into the map before any
 * serialization or comparison.
 */
package app.deck;

import app.model.Color2;
import app.search.MatchRule;
import app.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-deck options, and the defaults GlobalOptions keeps for new decks. Every option is stored as
 * text under its settings-screen name (for example "Alarm" or "Font Size"); an option never set
 * reads its default. Per-side options hold five comma-separated values (text values separated by
 * "|"). The config string is one "name TAB value" line per set option, and toSettingLines gives the
 * same options as "*" header lines of a deck export.
 */
public class DeckOptions {
    /**
     * Number of per-side slots in every packed list. repeat, parts and putAt all size their work
     * by it, and the getInts, getFloats and getStrings arrays are always this long.
     */
    private static final int SIDES = 5;
    /**
     * Insertion order is kept, so setFromSettingLine scans the keys in the order they are put
     * below and the first name that matches wins. The key set also decides which export names
     * setFromSettingLine accepts and which keys isKnownOptionKey recognizes.
     */
    private static final LinkedHashMap<String, String> DEFAULTS = new LinkedHashMap<>();
    /**
     * Options that belong to each category (sub-deck) rather than to its deck.
     */
    private static final String[] PER_CATEGORY = {"Font Size", "Font Name", "Text Align", "Text Vertical Align", "Text Color",
            "Play Count", "Play Delay", "Volume", "Slideshow Delay", "Slide Delay After Sound", "Show Side First", "Card Theme",
            "TTS "};
    /**
     * The browse filters, which a library export leaves out.
     */
    private static final String[] VIEW_FILTERS = {"Range ", "Range of Cards", "Show Max Cards", "Other Statistics Set",
            "Show Interval", "Other Interval", "Other Streak", "Show Streak", "Show Review Count"};

    static {
        // Defaults are stored as the same text the setters write: booleans as "true" or "false",
        // and numbers as decimal text. getBool, getInt and getFloat parse them on each read.
        DEFAULTS.put("Card Order", "0");
        DEFAULTS.put("Repeat Missed", "false");
        DEFAULTS.put("Show Side First", "0");
        DEFAULTS.put("Stat Direction", "0");
        DEFAULTS.put("Target Streak", "5");
        DEFAULTS.put("Reduce Streak", "15");
        DEFAULTS.put("Remove After Reach Goal", "false");
        DEFAULTS.put("Goal Max Cards in Round", "20");
        DEFAULTS.put("Goal Min Cards in Set", "0");
        DEFAULTS.put("Goal New Cards Shown", "false");
        DEFAULTS.put("Flash Goal Bars", "0");
        DEFAULTS.put("Goal Show Intro", "false");
        DEFAULTS.put("Cards Become New", "0");
        DEFAULTS.put("Max New Cards", "20");
        DEFAULTS.put("Max Cards in Round", "10");
        DEFAULTS.put("Due Cards Priority", "0");
        DEFAULTS.put("Late Review Adjustment", "true");
        DEFAULTS.put("New to Active After", "3");
        DEFAULTS.put("SR Repeat Missed", "0");
        DEFAULTS.put("Postpone Due Until", "0");
        DEFAULTS.put("First Interval After Correct", "20");
        DEFAULTS.put("First Interval After Strong", "4");
        DEFAULTS.put("Minimum Interval", "20");
        DEFAULTS.put("Maximum Interval", "365");
        DEFAULTS.put("Target Interval", "30");
        DEFAULTS.put("Max Interval After Wrong", "2");
        DEFAULTS.put("Wrong Interval Factor", "0.5");
        DEFAULTS.put("Correct Interval Factor", "1.2");
        DEFAULTS.put("Strong Interval Factor", "2.5");
        DEFAULTS.put("Early Correct Factor", "0");
        DEFAULTS.put("Multiple Choice", "false");
        DEFAULTS.put("Max Options", "4");
        DEFAULTS.put("Limit Options to Category", "0");
        DEFAULTS.put("Next Card After Wrong", "false");
        DEFAULTS.put("Ignore Custom Choices", "false");
        DEFAULTS.put("Custom in Order", "false");
        DEFAULTS.put("MC Show Detail After", "0");
        DEFAULTS.put("MC Question Height", "0");
        DEFAULTS.put("MC Play Answer", "0");
        DEFAULTS.put("Spelling", "false");
        DEFAULTS.put("Spell Case Sensitive", "false");
        DEFAULTS.put("Spell Ignore Punctuation", "false");
        DEFAULTS.put("Spell Ignore Diacritics", "false");
        DEFAULTS.put("Spell Show Char Count", "false");
        DEFAULTS.put("Spell Clear Answer After Wrong", "false");
        DEFAULTS.put("Spell Play Answer", "0");
        DEFAULTS.put("Spell Show Detail After", "0");
        DEFAULTS.put("Spell Multiple Correct", "false");
        DEFAULTS.put("Spell Answer Text", "0");
        DEFAULTS.put("Alarm", "false");
        DEFAULTS.put("Alarm Show Bar", "false");
        DEFAULTS.put("Alarm Vibrate", "false");
        DEFAULTS.put("Alarm Force Wrong", "false");
        DEFAULTS.put("Alarm Delay", "0");
        DEFAULTS.put("Timer Wait for Sound 1", "false");
        DEFAULTS.put("Timer Wait for Sound 2", "false");
        DEFAULTS.put("Timer Hide Question 1", "0");
        DEFAULTS.put("Timer Hide Question 2", "0");
        DEFAULTS.put("Timer MC Hide Answers 1", "0");
        DEFAULTS.put("Timer MC Hide Answers 2", "0");
        DEFAULTS.put("Quiz", "false");
        DEFAULTS.put("Quiz Card Count", "20");
        DEFAULTS.put("Quiz Time Limit", "0");
        DEFAULTS.put("Quiz Pause", "false");
        DEFAULTS.put("Quiz Feedback", "false");
        DEFAULTS.put("Game Speed", "1");
        DEFAULTS.put("Text Vertical Align", "false");
        DEFAULTS.put("Sound Auto Play", "true");
        DEFAULTS.put("Sound Allow Pause", "false");
        DEFAULTS.put("Card Theme", "0");
        DEFAULTS.put("Show Footer", "0");
        DEFAULTS.put("Confirmation Play", "0");
        DEFAULTS.put("Confirmation Theme", "");
        DEFAULTS.put("Confirmation Volume", "100");
        DEFAULTS.put("TTS Alternate Text", "0");
        DEFAULTS.put("TTS Ignore Text in Paren", "false");
        DEFAULTS.put("TTS Pause TwoSpace", "0");
        DEFAULTS.put("TTS Pause Period", "0");
        DEFAULTS.put("TTS Pause Newline", "0");
        DEFAULTS.put("Advanced Layout", "false");
        DEFAULTS.put("Deck for Deck Stats All Dir", "false");
        DEFAULTS.put("Drawing", "false");
        DEFAULTS.put("MathJax", "false");
        DEFAULTS.put("No Parse Html", "false");
        DEFAULTS.put("Notify Deck On/Off", "false");
        DEFAULTS.put("Text Colors", "false");
        DEFAULTS.put("Range of Cards", "false");
        DEFAULTS.put("Range Apply After", "false");
        DEFAULTS.put("Range From Card", "1");
        DEFAULTS.put("Range To Card", "10");
        DEFAULTS.put("Show Max Cards", "0");
        DEFAULTS.put("Other Statistics Set", "0");
        DEFAULTS.put("Show Interval", "0");
        DEFAULTS.put("Show Interval GT", "false");
        DEFAULTS.put("Other Interval", "0");
        DEFAULTS.put("Other Interval GT", "false");
        DEFAULTS.put("Other Streak", "0");
        DEFAULTS.put("Other Streak GT", "false");
        DEFAULTS.put("Show Streak GT", "false");
        DEFAULTS.put("Show Review Count", "0");
        DEFAULTS.put("Show Review Count LT", "false");
        DEFAULTS.put("Spelling Level", "0");
        DEFAULTS.put("Direction", "0");
        // A null default means an option never set reads null. Its string getter returns null,
        // getInt and getFloat give 0, and getBool gives false.
        DEFAULTS.put("Feedback Email", null);
        DEFAULTS.put("Use Alternate", "false");
        DEFAULTS.put("Move Study Options", "false");
        DEFAULTS.put("Random", "false");
        DEFAULTS.put("Active", "false");
        DEFAULTS.put("Sub Decks", "false");
        DEFAULTS.put("Linked", "false");
        DEFAULTS.put("Sync Linked", "false");
        DEFAULTS.put("Kind", "0");
        DEFAULTS.put("Max Days", "0");
        DEFAULTS.put("Day Start Hour", "0");
        DEFAULTS.put("Max Level", "0");
        DEFAULTS.put("Filter Index", "0");
        DEFAULTS.put("Keep Markup", "false");
        DEFAULTS.put("Bracket Count", "0");
        DEFAULTS.put("Sort Index", "0");
        DEFAULTS.put("Swapped", "false");
        DEFAULTS.put("Stats Mode", "0");
        DEFAULTS.put("Stats Style", "0");
        DEFAULTS.put("Quiz Direction", "0");
        DEFAULTS.put("Quiz Mode", "0");
        DEFAULTS.put("Head Index", "0");
        DEFAULTS.put("Search Side", "0");
        DEFAULTS.put("Target Side", "0");
        DEFAULTS.put("Known Mode", "false");
        DEFAULTS.put("Auto Status", "false");
        DEFAULTS.put("Status Index", "0");
        DEFAULTS.put("Customized", "false");
        DEFAULTS.put("Resume", "false");
        DEFAULTS.put("Skip Study Options", "false");
        DEFAULTS.put("Count Mode", "false");
        DEFAULTS.put("Tone Colors", null);
        DEFAULTS.put("Additional Text", null);
        DEFAULTS.put("Direction Index", "0");
        DEFAULTS.put("Spec Text", null);
        DEFAULTS.put("Arabic Side", "0");
        DEFAULTS.put("Config ID", null);
        DEFAULTS.put("Shuffle Cards", null);
        DEFAULTS.put("Reverse Cards", null);
        DEFAULTS.put("Auto Advance", null);
        DEFAULTS.put("New Cards Per Day", null);
        DEFAULTS.put("Reviews Per Day", null);
        DEFAULTS.put("Auto Play", null);
        DEFAULTS.put("Layout", null);
        DEFAULTS.put("Batch Size", null);
        DEFAULTS.put("Max Batch Size", null);
        DEFAULTS.put("Filter Mode", null);
        DEFAULTS.put("Repeat Mode", null);
        DEFAULTS.put("Timer Enabled", null);
        DEFAULTS.put("Timer Seconds", null);
        DEFAULTS.put("Timeout Action", null);
        DEFAULTS.put("Show Timer", null);
        DEFAULTS.put("Show Progress", null);
        DEFAULTS.put("Learn Mode", null);
        DEFAULTS.put("Exclude Learned", null);
        DEFAULTS.put("Speak Text", null);
        DEFAULTS.put("Auto Speak", null);
        DEFAULTS.put("Options Flag", null);
        DEFAULTS.put("Slot Type", null);
        // Per-side defaults built by repeat hold five comma-separated copies, for example
        // "0,0,0,0,0". The comma in a default is what toSettingLines checks before cutting a list
        // down to fewer sides, so per-side options with a null default are never cut.
        DEFAULTS.put("Font Size", repeat("0"));
        DEFAULTS.put("Font Name", null);
        DEFAULTS.put("Text Align", repeat("0"));
        DEFAULTS.put("Play Count", repeat("1"));
        DEFAULTS.put("Play Delay", repeat("0"));
        DEFAULTS.put("Volume", repeat("100"));
        DEFAULTS.put("Slideshow Delay", repeat("3"));
        DEFAULTS.put("Slide Delay After Sound Sec", repeat("0"));
        DEFAULTS.put("Slide Delay After Sound Perc", repeat("0"));
        DEFAULTS.put("TTS Speed", repeat("0"));
        DEFAULTS.put("Drawing Color", repeat("0"));
        DEFAULTS.put("Text Color", null);
        DEFAULTS.put("Lookup Code", repeat("0"));
        DEFAULTS.put("Language", null);
        DEFAULTS.put("Voice Type", repeat("0"));
        DEFAULTS.put("System Voice", null);
        DEFAULTS.put("Cloud Voice", null);
        DEFAULTS.put("Side Mode", repeat("0"));
        DEFAULTS.put("Side Text", null);
        DEFAULTS.put("Side Style", repeat("0"));
        DEFAULTS.put("Side Size", repeat("100"));
        DEFAULTS.put("Slot Mode", repeat("0"));
        DEFAULTS.put("Slot Style", repeat("0"));
        DEFAULTS.put("Picture Tint", repeat("0"));
        DEFAULTS.put("Sound Number", repeat("0"));
        DEFAULTS.put("Links", null);
        DEFAULTS.put("Layouts", null);
    }

    /**
     * Only options that were stored explicitly live here; every other read falls through to
     * DEFAULTS. A key may map to null when a setter stored null, and that null then hides the
     * default.
     */
    private final HashMap<String, String> values = new HashMap<>();
    /**
     * Read only by the browse-filter labels below; while it is null those labels fall back to code
     * 0.
     */
    private Deck deck;
    /**
     * Raised by put only when a value really changes, and read back through getModified. Neither
     * constructor raises it, so a freshly built or copied instance reports no changes.
     */
    private boolean changed;
    /**
     * Parsed card links, kept null until getLinks first runs. Once parsed, this list wins over the
     * stored "Links" text, because toConfigString and the copy constructor serialize it over that
     * text.
     */
    private ArrayList links;

    /**
     * Reads a config string as toConfigString writes it; null or empty gives all defaults.
     */
    public DeckOptions(String config) {
        if (config == null || config.length() == 0)
            return;
        // The limit -1 keeps trailing empty lines. They have no tab and are skipped like any other
        // line without one.
        for (String line : config.split("\n", -1)) {
            int tab = line.indexOf('\t');
            // A tab at index 0 would give an empty name, so only lines with at least one character
            // before the first tab are read.
            if (tab <= 0)
                continue;
            // The value is everything after the first tab. When a name appears twice, the later
            // line overwrites the earlier one in the map.
            values.put(line.substring(0, tab), line.substring(tab + 1));
        }
    }

    /**
     * Copies the stored values but not the deck, the changed flag or the parsed list. The copy
     * parses its own links from text on first use, so the two instances never share one list.
     */
    public DeckOptions(DeckOptions other) {
        if (other == null)
            return;
        values.putAll(other.values);
        // Re-serializing the source's parsed links captures edits made to that list since it was
        // last written to text.
        if (other.links != null)
            values.put("Links", MatchRule.serializeRules(other.links, false));
    }

    // storage

    private static String repeat(String value) {
        // Builds one per-side default from a single value. Worked example: "100" becomes
        // "100,100,100,100,100", one copy plus four comma-joined copies because SIDES is 5.
        StringBuilder builder = new StringBuilder(value);
        for (int i = 1; i < SIDES; i++)
            builder.append(',').append(value);
        return builder.toString();
    }

    private String get(String key) {
        // containsKey is used instead of a null check so that an explicitly stored null is
        // returned as null and does not fall through to the default.
        return values.containsKey(key) ? values.get(key) : DEFAULTS.get(key);
    }

    private void put(String key, String value) {
        // Compares against the effective value, default included. So storing the default text of
        // an option that was never set adds no entry and leaves the changed flag alone; for
        // example, setTargetStreak(5) on fresh options stores nothing.
        String old = get(key);
        // The comparison is on text, not on parsed numbers, so "1" and "1.0" count as different.
        // Two nulls count as equal.
        if (old == null ? value == null : old.equals(value))
            return;
        values.put(key, value);
        changed = true;
    }

    private int getInt(String key) {
        return parseInt(get(key));
    }

    private float getFloat(String key) {
        String s = get(key);
        try {
            // A null, empty or unparseable value reads as 0 instead of throwing, so a corrupt
            // stored entry cannot break a screen.
            return s == null || s.length() == 0 ? 0 : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean getBool(String key) {
        // Only the exact text "true" is true; "True", null and anything else read as false.
        return "true".equals(get(key));
    }

    private static int parseInt(String s) {
        try {
            // Surrounding spaces are trimmed before parsing, so " 12" reads 12, while "12.5" or
            // "abc" fall back to 0.
            return s == null || s.length() == 0 ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The per-side parts of a stored list, always SIDES long; missing parts are empty.
     */
    private String[] parts(String key, String separator) {
        // Always five entries, whatever is stored: extra parts are dropped and missing ones become
        // "". Worked example: "12,14" splits into ["12","14"] and comes out as
        // ["12","14","","",""].
        String[] result = new String[SIDES];
        String s = get(key);
        // The limit -1 keeps empty parts between and after separators, so "|B" puts B in slot 1
        // rather than slot 0. The separator is a regex, which is why the text lists pass "\\|".
        String[] stored = s == null ? new String[0] : s.split(separator, -1);
        for (int i = 0; i < SIDES; i++)
            result[i] = i < stored.length ? stored[i] : "";
        return result;
    }

    private int[] getInts(String key) {
        String[] parts = parts(key, ",");
        int[] result = new int[SIDES];
        for (int i = 0; i < SIDES; i++)
            result[i] = parseInt(parts[i]);
        return result;
    }

    private float[] getFloats(String key) {
        String[] parts = parts(key, ",");
        float[] result = new float[SIDES];
        for (int i = 0; i < SIDES; i++) {
            try {
                // Each slot is parsed on its own, so one bad slot reads 0 without affecting the
                // other four.
                result[i] = parts[i].length() == 0 ? 0 : Float.parseFloat(parts[i]);
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }

    private String[] getStrings(String key) {
        return getStrings(key, "\\|");
    }

    // Voice keys hold "|" themselves ("P|en-US|Female", engine|language|...), so their sides are
    // kept apart by the unit separator.
    private static final String KEY_SEPARATOR = "\u001f";

    private String[] getStrings(String key, String separator) {
        // Text lists report an empty slot as null, so callers test for null rather than for "".
        String[] result = parts(key, separator);
        for (int i = 0; i < SIDES; i++)
            if (result[i].length() == 0)
                result[i] = null;
        return result;
    }

    private void putAt(String key, int index, String value, String separator, String splitOn) {
        // An index outside 0 to 4 is ignored without storing anything or raising the changed flag.
        if (index < 0 || index >= SIDES)
            return;
        String[] parts = parts(key, splitOn);
        // The separator inside the value, and any tab or newline, become spaces so the new part
        // cannot split into extra slots or break the config line. Worked example:
        // setFontName("A|B", 1) stores "A B" in slot 1.
        parts[index] = value == null ? "" : value.replace(separator, " ").replace("\t", " ").replace("\n", " ");
        // separator is the literal text used to join the parts, while splitOn is the regex parts
        // used to read them. Both name the same character: "|" is joined but "\\|" is split on.
        StringBuilder builder = new StringBuilder(parts[0]);
        for (int i = 1; i < SIDES; i++)
            builder.append(separator).append(parts[i]);
        // The rebuilt list goes through put, so rewriting a slot with its current value changes
        // nothing. Worked example: setFontSize(2, 18) on the default "0,0,0,0,0" stores
        // "0,0,18,0,0".
        put(key, builder.toString());
    }

    private void putText(String key, String value) {
        // Tabs and newlines become spaces because the config string uses them as field and line
        // separators. A null stays null, which hides the option's default.
        put(key, value == null ? null : value.replace("\t", " ").replace("\n", " "));
    }

    // state

    public void setDeck(Deck deck) {
        // The deck is only read by the browse-filter label methods near the end.
        this.deck = deck;
    }

    public void setChanged(boolean changed) {
        // Lets callers clear the flag after saving, or force it after editing the list from
        // getLinks in place, because that edit does not pass through put.
        this.changed = changed;
    }

    public boolean getModified() {
        return changed;
    }

    /**
     * One line per set option. forCloud encodes the deck ids in the card links for another
     * device.
     */
    public String toConfigString(boolean forCloud) {
        // Writes the parsed links back into the map first. The map then holds current links even
        // when the changed flag is not raised, and isDefault relies on this.
        if (links != null)
            values.put("Links", MatchRule.serializeRules(links, false));
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            // An explicitly stored null is left out, so after a reload that option reads its
            // default again.
            if (value == null)
                continue;
            // Only the written line is encoded differently; the stored text keeps the plain form.
            if (forCloud && entry.getKey().equals("Links"))
                value = MatchRule.serializeRules(getLinks(), true);
            // Lines follow HashMap iteration order, so the text is not ordered by name and may
            // differ between runs with equal content.
            if (builder.length() != 0)
                builder.append('\n');
            builder.append(entry.getKey()).append('\t').append(value);
        }
        return builder.toString();
    }

    /**
     * Export header lines "*\tname\tvalue", the name lower case with dashes ("font-size"). Per-side
     * lists keep the first cardSetNum sides when cardSetNum is 1 to 4; a library export leaves out
     * the browse filters.
     */
    public ArrayList<String> toSettingLines(boolean libraryExport, int cardSetNum) {
        ArrayList<String> lines = new ArrayList<>();
        // A library export also asks for the cloud encoding of the card links.
        String config = toConfigString(libraryExport);
        if (config.length() == 0)
            return lines;
        // Every line here came from toConfigString, so each has a tab and the key before it is
        // never empty.
        for (String line : config.split("\n")) {
            int tab = line.indexOf('\t');
            String key = line.substring(0, tab);
            String value = line.substring(tab + 1);
            // Prefix match: "Range " also drops "Range Apply After", "Range From Card" and "Range
            // To Card", and "Show Interval" also drops "Show Interval GT".
            if (libraryExport && startsWithAny(key, VIEW_FILTERS))
                continue;
            String defaultValue = DEFAULTS.get(key);
            // Only lists whose default holds a comma are cut, that is the numeric per-side lists.
            // A cardSetNum of 0, or of 5 and up, keeps all five sides.
            if (cardSetNum >= 1 && cardSetNum < SIDES && defaultValue != null && defaultValue.indexOf(',') != -1) {
                String[] parts = value.split(",", -1);
                StringBuilder builder = new StringBuilder();
                // Worked example: "Volume" stored as "100,80,100,100,100" with cardSetNum 2
                // becomes "100,80".
                for (int i = 0; i < cardSetNum && i < parts.length; i++)
                    builder.append(i == 0 ? "" : ",").append(parts[i]);
                value = builder.toString();
            }
            lines.add(String.format(Locale.US, "*\t%s\t%s", key.toLowerCase(Locale.US).replace(' ', '-').replace("/", "-"), value));
        }
        return lines;
    }

    /**
     * One line of toSettingLines read back (DeckImporter): sets the option whose export name is
     * given ("font-size"). False when no option has that name.
     */
    public boolean setFromSettingLine(String name, String value) {
        // Each DEFAULTS key is converted the same way toSettingLines converts names and compared
        // with the given name, so only options with a default entry can be read back this way.
        for (String key : DEFAULTS.keySet()) {
            if (key.toLowerCase(Locale.US).replace(' ', '-').replace("/", "-").equals(name)) {
                // The value is stored as given, with no tab or newline replacement, and goes
                // through put so the changed flag follows.
                put(key, value);
                return true;
            }
        }
        if (name != null && name.matches("flag-(-?\\d+\\.){3}-?\\d+")) {
            put("Flag " + name.substring(5), value);
            return true;
        }
        return false;
    }

    /**
     * True when this deck's options are the same as the defaults for new decks.
     */
    public boolean isDefault() {
        // Compares against the options object kept by the deck database, which holds the defaults
        // new decks get.
        DeckOptions defaults = AppSettings.getInstance().getDeckDatabase().getDeckOptions();
        if (defaults == this)
            return true;
        // Both sides flush their parsed links into text first, so link lists are compared as
        // serialized strings.
        toConfigString(false);
        defaults.toConfigString(false);
        // Checked both ways because sameValues only visits its own stored keys; a key stored on
        // one side alone would be missed by one check alone.
        return sameValues(defaults) && defaults.sameValues(this);
    }

    private boolean sameValues(DeckOptions other) {
        // Reads through get, so a stored value equal to the default matches an unset one. Worked
        // example: "Target Streak" stored as "5" here and unset there gives "5" on both sides.
        for (String key : values.keySet()) {
            String a = get(key), b = other.get(key);
            if (a == null ? b != null : !a.equals(b))
                return false;
        }
        return true;
    }

    private static boolean startsWithAny(String name, String[] prefixes) {
        if (name == null)
            return false;
        for (String prefix : prefixes)
            if (name.startsWith(prefix))
                return true;
        return false;
    }

    /**
     * Options a category (sub-deck) keeps for itself, such as "Font Size 2" or "TTS Speed".
     */
    public static boolean isPerCategoryOption(String name) {
        // Prefix match: "Font Size" covers "Font Size 2", "TTS " covers every TTS option, and
        // "Slide Delay After Sound" covers its Sec and Perc forms.
        return startsWithAny(name, PER_CATEGORY);
    }

    /**
     * Whether a settings-screen key names one of these options; a trailing side number is
     * ignored, so "Volume 3" counts.
     */
    public static boolean isKnownOptionKey(String key) {
        if (key == null)
            return false;
        // First drops a " - Side n" or " - All Sides" suffix. Worked example: "Volume - Side 2"
        // becomes "Volume".
        String name = key.replaceAll(" - (Side [1-5]|All Sides)$", "");
        // Then drops one trailing side digit, so "Volume 3" checks as "Volume". The name before
        // this step is tested too, because keys such as "Timer Wait for Sound 1" end in a digit
        // themselves.
        String base = name.replaceAll(" [1-5]$", "");
        return DEFAULTS.containsKey(name) || DEFAULTS.containsKey(base) || isPerCategoryOption(name);
    }

    /**
     * The deck an option is read from and written to: the category for a per-category option
     * when there is one, otherwise the deck, otherwise the category.
     */
    public static Deck chooseFallback(Deck deck, Deck category, String name) {
        // May return null when both decks are null.
        if (category != null && isPerCategoryOption(name))
            return category;
        return deck != null ? deck : category;
    }

    /**
     * The statistics side that the given deck's cards are counted in.
     */
    public int thresholdFor(Deck deck) {
        // Returns the "Stat Direction" option, which is 0 when unset or unparseable.
        return getStatDirection();
    }

    // options set on the settings screens

    public int getMode() { return getInt("Card Order"); }
    /**
     * Each setter stores String.valueOf of its argument through put. Worked example:
     * setCardOrder(0) on fresh options matches the default "0" and stores nothing.
     */
    public void setCardOrder(int value) { put("Card Order", String.valueOf(value)); }
    public boolean isRepeatMissed() { return getBool("Repeat Missed"); }
    public void setRepeatMissed(boolean value) { put("Repeat Missed", String.valueOf(value)); }
    public int getShowSideFirst() { return getInt("Show Side First"); }
    public void setShowSideFirst(int value) { put("Show Side First", String.valueOf(value)); }
    public int getStatDirection() { return getInt("Stat Direction"); }
    public void setStatDirection(int value) { put("Stat Direction", String.valueOf(value)); }
    public int getTargetStreak() { return getInt("Target Streak"); }
    public void setTargetStreak(int value) { put("Target Streak", String.valueOf(value)); }
    public int getReduceStreakBy() { return getInt("Reduce Streak"); }
    public void setReduceStreak(int value) { put("Reduce Streak", String.valueOf(value)); }
    public boolean isRemoveAfterReachGoal() { return getBool("Remove After Reach Goal"); }
    public void setRemoveAfterReachGoal(boolean value) { put("Remove After Reach Goal", String.valueOf(value)); }
    public int getGoalMaxCardsInRound() { return getInt("Goal Max Cards in Round"); }
    public void setGoalMaxCardsInRound(int value) { put("Goal Max Cards in Round", String.valueOf(value)); }
    public int getGoalMinCardsInSet() { return getInt("Goal Min Cards in Set"); }
    public void setGoalMinCardsInSet(int value) { put("Goal Min Cards in Set", String.valueOf(value)); }
    public boolean isGoalNewCardsRandom() { return getBool("Goal New Cards Shown"); }
    public void setGoalNewCardsRandom(boolean value) { put("Goal New Cards Shown", String.valueOf(value)); }
    public int getFlashGoalBars() { return getInt("Flash Goal Bars"); }
    public void setFlashGoalBars(int value) { put("Flash Goal Bars", String.valueOf(value)); }
    public boolean isGoalShowIntro() { return getBool("Goal Show Intro"); }
    public void setGoalShowIntro(boolean value) { put("Goal Show Intro", String.valueOf(value)); }
    public int getCardsBecomeNew() { return getInt("Cards Become New"); }
    public void setCardsBecomeNew(int value) { put("Cards Become New", String.valueOf(value)); }
    public int getMaxNewCards() { return getInt("Max New Cards"); }
    public void setMaxNewCards(int value) { put("Max New Cards", String.valueOf(value)); }
    public int getCount() { return getInt("Max Cards in Round"); }
    public void setMaxCardsInRound(int value) { put("Max Cards in Round", String.valueOf(value)); }
    public int getDueCardsPriority() { return getInt("Due Cards Priority"); }
    public void setDueCardsPriority(int value) { put("Due Cards Priority", String.valueOf(value)); }
    public boolean isLateReviewAdjustment() { return getBool("Late Review Adjustment"); }
    public void setLateReviewAdjustment(boolean value) { put("Late Review Adjustment", String.valueOf(value)); }
    public int getNewToActiveAfter() { return getInt("New to Active After"); }
    public void setNewToActiveAfter(int value) { put("New to Active After", String.valueOf(value)); }
    public int getReviewLimit() { return getInt("SR Repeat Missed"); }
    public void setSrRepeatMissed(int value) { put("SR Repeat Missed", String.valueOf(value)); }
    public int getPostponeDueUntil() { return getInt("Postpone Due Until"); }
    public void setPostponeDueUntil(int value) { put("Postpone Due Until", String.valueOf(value)); }
    public int getFirstIntervalAfterCorrect() { return getInt("First Interval After Correct"); }
    public void setFirstIntervalAfterCorrect(int value) { put("First Interval After Correct", String.valueOf(value)); }
    public int getFirstIntervalAfterStrong() { return getInt("First Interval After Strong"); }
    public void setFirstIntervalAfterStrong(int value) { put("First Interval After Strong", String.valueOf(value)); }
    public int getMinimumInterval() { return getInt("Minimum Interval"); }
    public void setMinimumInterval(int value) { put("Minimum Interval", String.valueOf(value)); }
    public int getMaximumInterval() { return getInt("Maximum Interval"); }
    public void setMaximumInterval(int value) { put("Maximum Interval", String.valueOf(value)); }
    public int getTargetInterval() { return getInt("Target Interval"); }
    public void setTargetInterval(int value) { put("Target Interval", String.valueOf(value)); }
    public int getMaxIntervalAfterWrong() { return getInt("Max Interval After Wrong"); }
    public void setMaxIntervalAfterWrong(int value) { put("Max Interval After Wrong", String.valueOf(value)); }
    /**
     * Float setters store Java's float text, for example 0.5f as "0.5" and 2f as "2.0". Because
     * put compares text, 2f against a default of "2" counts as a change.
     */
    public float getWrongIntervalFactor() { return getFloat("Wrong Interval Factor"); }
    public void setWrongIntervalFactor(float value) { put("Wrong Interval Factor", String.valueOf(value)); }
    public float getCorrectIntervalFactor() { return getFloat("Correct Interval Factor"); }
    public void setCorrectIntervalFactor(float value) { put("Correct Interval Factor", String.valueOf(value)); }
    public float getStrongIntervalFactor() { return getFloat("Strong Interval Factor"); }
    public void setStrongIntervalFactor(float value) { put("Strong Interval Factor", String.valueOf(value)); }
    public float getEarlyCorrectFactor() { return getFloat("Early Correct Factor"); }
    public void setEarlyCorrectFactor(float value) { put("Early Correct Factor", String.valueOf(value)); }
    public boolean isMultipleChoice() { return getBool("Multiple Choice"); }
    public void setMultipleChoice(boolean value) { put("Multiple Choice", String.valueOf(value)); }
    public int getMaxOptions() { return getInt("Max Options"); }
    public void setMaxOptions(int value) { put("Max Options", String.valueOf(value)); }
    public int getHeight() { return getInt("Limit Options to Category"); }
    public void setLimitOptionsToCategory(int value) { put("Limit Options to Category", String.valueOf(value)); }
    public boolean isNextCardAfterWrong() { return getBool("Next Card After Wrong"); }
    public void setNextCardAfterWrong(boolean value) { put("Next Card After Wrong", String.valueOf(value)); }
    public boolean isHidden() { return getBool("Ignore Custom Choices"); }
    public void setIgnoreCustomChoices(boolean value) { put("Ignore Custom Choices", String.valueOf(value)); }
    public boolean isSelected() { return getBool("Custom in Order"); }
    public void setCustomInOrder(boolean value) { put("Custom in Order", String.valueOf(value)); }
    public int getMcShowDetailAfter() { return getInt("MC Show Detail After"); }
    public void setMcShowDetailAfter(int value) { put("MC Show Detail After", String.valueOf(value)); }
    public int getMcQuestionHeight() { return getInt("MC Question Height"); }
    public void setMcQuestionHeight(int value) { put("MC Question Height", String.valueOf(value)); }
    public int getMcPlayAnswer() { return getInt("MC Play Answer"); }
    public void setMcPlayAnswer(int value) { put("MC Play Answer", String.valueOf(value)); }
    public boolean isSpelling() { return getBool("Spelling"); }
    public void setSpelling(boolean value) { put("Spelling", String.valueOf(value)); }
    public boolean isSpellCaseSensitive() { return getBool("Spell Case Sensitive"); }
    public void setSpellCaseSensitive(boolean value) { put("Spell Case Sensitive", String.valueOf(value)); }
    public boolean isSpellIgnorePunctuation() { return getBool("Spell Ignore Punctuation"); }
    public void setSpellIgnorePunctuation(boolean value) { put("Spell Ignore Punctuation", String.valueOf(value)); }
    public boolean isSpellIgnoreDiacritics() { return getBool("Spell Ignore Diacritics"); }
    public void setSpellIgnoreDiacritics(boolean value) { put("Spell Ignore Diacritics", String.valueOf(value)); }
    public boolean isSpellShowCharCount() { return getBool("Spell Show Char Count"); }
    public void setSpellShowCharCount(boolean value) { put("Spell Show Char Count", String.valueOf(value)); }
    public boolean isSpellKeepAnswerAfterWrong() { return getBool("Spell Clear Answer After Wrong"); }
    public void setSpellKeepAnswerAfterWrong(boolean value) { put("Spell Clear Answer After Wrong", String.valueOf(value)); }
    public int getSpellPlayAnswer() { return getInt("Spell Play Answer"); }
    public void setSpellPlayAnswer(int value) { put("Spell Play Answer", String.valueOf(value)); }
    public int getSpellShowDetailAfter() { return getInt("Spell Show Detail After"); }
    public void setSpellShowDetailAfter(int value) { put("Spell Show Detail After", String.valueOf(value)); }
    public boolean isSpellMultipleCorrect() { return getBool("Spell Multiple Correct"); }
    public void setSpellMultipleCorrect(boolean value) { put("Spell Multiple Correct", String.valueOf(value)); }
    public int getSpellAnswerText() { return getInt("Spell Answer Text"); }
    public void setSpellAnswerText(int value) { put("Spell Answer Text", String.valueOf(value)); }
    public boolean isAlarm() { return getBool("Alarm"); }
    public void setAlarm(boolean value) { put("Alarm", String.valueOf(value)); }
    public boolean isAlarmShowBar() { return getBool("Alarm Show Bar"); }
    public void setAlarmShowBar(boolean value) { put("Alarm Show Bar", String.valueOf(value)); }
    public boolean isAlarmVibrate() { return getBool("Alarm Vibrate"); }
    public void setAlarmVibrate(boolean value) { put("Alarm Vibrate", String.valueOf(value)); }
    public boolean isAlarmForceWrong() { return getBool("Alarm Force Wrong"); }
    public void setAlarmForceWrong(boolean value) { put("Alarm Force Wrong", String.valueOf(value)); }
    public float getAlarmDelay() { return getFloat("Alarm Delay"); }
    public void setAlarmDelay(float value) { put("Alarm Delay", String.valueOf(value)); }
    public boolean isTimerWaitForSound1() { return getBool("Timer Wait for Sound 1"); }
    public void setTimerWaitForSound1(boolean value) { put("Timer Wait for Sound 1", String.valueOf(value)); }
    public boolean isTimerWaitForSound2() { return getBool("Timer Wait for Sound 2"); }
    public void setTimerWaitForSound2(boolean value) { put("Timer Wait for Sound 2", String.valueOf(value)); }
    public float getTimerHideQuestion1() { return getFloat("Timer Hide Question 1"); }
    public void setTimerHideQuestion1(float value) { put("Timer Hide Question 1", String.valueOf(value)); }
    public float getTimerHideQuestion2() { return getFloat("Timer Hide Question 2"); }
    public void setTimerHideQuestion2(float value) { put("Timer Hide Question 2", String.valueOf(value)); }
    public float getTimerMcHideAnswers1() { return getFloat("Timer MC Hide Answers 1"); }
    public void setTimerMcHideAnswers1(float value) { put("Timer MC Hide Answers 1", String.valueOf(value)); }
    public float getTimerMcHideAnswers2() { return getFloat("Timer MC Hide Answers 2"); }
    public void setTimerMcHideAnswers2(float value) { put("Timer MC Hide Answers 2", String.valueOf(value)); }
    public boolean isQuiz() { return getBool("Quiz"); }
    public void setQuiz(boolean value) { put("Quiz", String.valueOf(value)); }
    public int getQuizCardCount() { return getInt("Quiz Card Count"); }
    public void setQuizCardCount(int value) { put("Quiz Card Count", String.valueOf(value)); }
    public int getQuizTimeLimit() { return getInt("Quiz Time Limit"); }
    public void setQuizTimeLimit(int value) { put("Quiz Time Limit", String.valueOf(value)); }
    public boolean isQuizHidePause() { return getBool("Quiz Pause"); }
    public void setQuizHidePause(boolean value) { put("Quiz Pause", String.valueOf(value)); }
    public boolean isQuizHideFeedback() { return getBool("Quiz Feedback"); }
    public void setQuizHideFeedback(boolean value) { put("Quiz Feedback", String.valueOf(value)); }
    public float getGameSpeed() { return getFloat("Game Speed"); }
    public void setGameSpeed(float value) { put("Game Speed", String.valueOf(value)); }
    public boolean isTextVerticalAlignTop() { return getBool("Text Vertical Align"); }
    public void setTextVerticalAlignTop(boolean value) { put("Text Vertical Align", String.valueOf(value)); }
    public boolean isSoundAutoPlay() { return getBool("Sound Auto Play"); }
    public void setSoundAutoPlay(boolean value) { put("Sound Auto Play", String.valueOf(value)); }
    public boolean isSoundAllowPause() { return getBool("Sound Allow Pause"); }
    public void setSoundAllowPause(boolean value) { put("Sound Allow Pause", String.valueOf(value)); }
    public int getCardTheme() { return getInt("Card Theme"); }
    public void setCardTheme(int value) { put("Card Theme", String.valueOf(value)); }
    public int getShowFooter() { return getInt("Show Footer"); }
    public void setShowFooter(int value) { put("Show Footer", String.valueOf(value)); }
    public int getConfirmationPlay() { return getInt("Confirmation Play"); }
    public void setConfirmationPlay(int value) { put("Confirmation Play", String.valueOf(value)); }
    /**
     * Returns the raw text: "" by default, or null once set to null through putText.
     */
    public String getConfirmationTheme() { return get("Confirmation Theme"); }
    public void setConfirmationTheme(String value) { putText("Confirmation Theme", value); }
    public int getConfirmationVolume() { return getInt("Confirmation Volume"); }
    public void setConfirmationVolume(int value) { put("Confirmation Volume", String.valueOf(value)); }
    public void setTtsAlternateText(int value) { put("TTS Alternate Text", String.valueOf(value)); }
    public boolean isTtsIgnoreTextInParen() { return getBool("TTS Ignore Text in Paren"); }
    public void setTtsIgnoreTextInParen(boolean value) { put("TTS Ignore Text in Paren", String.valueOf(value)); }
    public float getTtsPauseTwoSpace() { return getFloat("TTS Pause TwoSpace"); }
    public void setTtsPauseTwoSpace(float value) { put("TTS Pause TwoSpace", String.valueOf(value)); }
    public float getTtsPausePeriod() { return getFloat("TTS Pause Period"); }
    public void setTtsPausePeriod(float value) { put("TTS Pause Period", String.valueOf(value)); }
    public float getTtsPauseNewline() { return getFloat("TTS Pause Newline"); }
    public void setTtsPauseNewline(float value) { put("TTS Pause Newline", String.valueOf(value)); }
    public boolean isAdvancedLayout() { return getBool("Advanced Layout"); }
    public void setAdvancedLayout(boolean value) { put("Advanced Layout", String.valueOf(value)); }
    public boolean isDeckStatsAllDir() { return getBool("Deck for Deck Stats All Dir"); }
    public void setDeckStatsAllDir(boolean value) { put("Deck for Deck Stats All Dir", String.valueOf(value)); }
    public void setDrawingEnabled(boolean value) { put("Drawing", String.valueOf(value)); }
    public boolean getMathJax() { return getBool("MathJax"); }
    public void setMathJax(boolean value) { put("MathJax", String.valueOf(value)); }
    public boolean getNoParseHtml() { return getBool("No Parse Html"); }
    public void setNoParseHtml(boolean value) { put("No Parse Html", String.valueOf(value)); }
    public boolean isPaused() { return getBool("Notify Deck On/Off"); }
    public void setNotifyEnabled(boolean value) { put("Notify Deck On/Off", String.valueOf(value)); }
    public boolean isCustomTextColors() { return getBool("Text Colors"); }
    public void setCustomTextColors(boolean value) { put("Text Colors", String.valueOf(value)); }
    public boolean isRangeOfCards() { return getBool("Range of Cards"); }
    public void setRangeEnabled(boolean value) { put("Range of Cards", String.valueOf(value)); }
    public boolean isRangeApplyAfter() { return getBool("Range Apply After"); }
    public void setRangeApplyAfter(boolean value) { put("Range Apply After", String.valueOf(value)); }
    public int getRangeFrom() { return getInt("Range From Card"); }
    public void setRangeFrom(int value) { put("Range From Card", String.valueOf(value)); }
    public int getRangeTo() { return getInt("Range To Card"); }
    public void setRangeTo(int value) { put("Range To Card", String.valueOf(value)); }
    public int getMaxCards() { return getInt("Show Max Cards"); }
    public void setMaxCards(int value) { put("Show Max Cards", String.valueOf(value)); }
    public int getDepth() { return getInt("Other Statistics Set"); }
    public void setStatisticsSet(int value) { put("Other Statistics Set", String.valueOf(value)); }
    public int getShowInterval() { return getInt("Show Interval"); }
    public void setIntervalValue(int value) { put("Show Interval", String.valueOf(value)); }
    public boolean isShowIntervalGreaterThan() { return getBool("Show Interval GT"); }
    public void setIntervalGreaterThan(boolean value) { put("Show Interval GT", String.valueOf(value)); }
    public int getOtherInterval() { return getInt("Other Interval"); }
    public void setOtherInterval(int value) { put("Other Interval", String.valueOf(value)); }
    public boolean isOtherIntervalGreaterThan() { return getBool("Other Interval GT"); }
    public void setOtherIntervalGreaterThan(boolean value) { put("Other Interval GT", String.valueOf(value)); }
    public int getOtherStreak() { return getInt("Other Streak"); }
    public void setOtherStreak(int value) { put("Other Streak", String.valueOf(value)); }
    public boolean isOtherStreakGreaterThan() { return getBool("Other Streak GT"); }
    public void setOtherStreakGreaterThan(boolean value) { put("Other Streak GT", String.valueOf(value)); }
    public boolean isShowStreakGreaterThan() { return getBool("Show Streak GT"); }
    public void setStreakGreaterThan(boolean value) { put("Show Streak GT", String.valueOf(value)); }
    public int getShowReviewCount() { return getInt("Show Review Count"); }
    public void setReviewCountFilter(int value) { put("Show Review Count", String.valueOf(value)); }
    public boolean isShowReviewCountLessThan() { return getBool("Show Review Count LT"); }
    public void setReviewCountLessThan(boolean value) { put("Show Review Count LT", String.valueOf(value)); }
    public int getSpellingLevel() { return getInt("Spelling Level"); }
    public void setSpellingLevel(int value) { put("Spelling Level", String.valueOf(value)); }
    public int getDirection() { return getInt("Direction"); }
    public void setDirection(int value) { put("Direction", String.valueOf(value)); }
    /**
     * Null until set, since its default is null.
     */
    public String getFeedbackEmail() { return get("Feedback Email"); }
    public void setFeedbackEmail(String value) { putText("Feedback Email", value); }
    public boolean isUseAlternate() { return getBool("Use Alternate"); }
    public void setUseAlternate(boolean value) { put("Use Alternate", String.valueOf(value)); }
    public boolean isMoveStudyOptions() { return getBool("Move Study Options"); }
    public void setMoveStudyOptions(boolean value) { put("Move Study Options", String.valueOf(value)); }
    public boolean isRandom() { return getBool("Random"); }
    public void setRandom(boolean value) { put("Random", String.valueOf(value)); }

    // options read by the decks and screens

    // A deck with "Advanced Layout" on studies through its sub-layouts (type-7 sub-decks).
    public boolean isActive() { return isAdvancedLayout(); }
    public boolean usesSubDecks() { return isAdvancedLayout(); }
    public boolean isLinked() { return getBool("Linked"); }
    public boolean isSyncLinked() { return getBool("Sync Linked"); }
    public int getMaxDays() { return getInt("Max Days"); }
    public int getDayStartHour() { return getInt("Day Start Hour"); }
    public int getMaxLevel() { return getInt("Max Level"); }
    public int getFilterIndex() { return getInt("Filter Index"); }
    public boolean isKeepMarkup() { return getBool("Keep Markup"); }
    public int getBracketCount() { return getInt("Bracket Count"); }
    public int getSortIndex() { return getInt("Sort Index"); }
    public boolean isSwapped() { return getBool("Swapped"); }
    public int getStatsMode() { return getInt("Stats Mode"); }
    public int getStatsStyle() { return getInt("Stats Style"); }
    public int getQuizDirection() { return getInt("Quiz Direction"); }
    public int getQuizMode() { return getInt("Quiz Mode"); }
    public int getHeadIndex() { return getInt("Head Index"); }
    public int getSearchSide() { return getInt("Search Side"); }
    public int getTargetSide() { return getInt("Target Side"); }
    public boolean isKnownMode() { return getBool("Known Mode"); }
    public boolean isAutoStatus() { return getBool("Auto Status"); }
    public int getCurrentStatusIndex() { return getInt("Status Index"); }
    public boolean isCustomized() { return getBool("Customized"); }
    public boolean isResumeEnabled() { return getBool("Resume"); }
    public boolean skipStudyOptions() { return getBool("Skip Study Options"); }
    public boolean isCountMode() { return getBool("Count Mode"); }
    /**
     * The text options in this block return their raw stored text and give null while unset.
     */
    public String getToneColors() { return get("Tone Colors"); }
    public int getTtsAlternateText() { return getInt("TTS Alternate Text"); }
    public String getAdditionalText() { return get("Additional Text"); }
    public int getDirectionIndex() { return getInt("Direction Index"); }
    public String getSpecText() { return get("Spec Text"); }
    public int getArabicSide() { return getInt("Arabic Side"); }

    // options written when a deck or sub-deck is set up

    public void setConfigId(int value) { put("Config ID", String.valueOf(value)); }
    public void setShuffleCards(boolean value) { put("Shuffle Cards", String.valueOf(value)); }
    public void setReverseCards(boolean value) { put("Reverse Cards", String.valueOf(value)); }
    public void setAutoAdvance(boolean value) { put("Auto Advance", String.valueOf(value)); }
    public void setNewCardsPerDay(int value) { put("New Cards Per Day", String.valueOf(value)); }
    public void setReviewsPerDay(int value) { put("Reviews Per Day", String.valueOf(value)); }
    public void setAutoPlay(boolean value) { put("Auto Play", String.valueOf(value)); }
    public void setLayout(int value) { put("Layout", String.valueOf(value)); }
    public void setBatchSize(int value) { put("Batch Size", String.valueOf(value)); }
    public void setMaxBatchSize(int value) { put("Max Batch Size", String.valueOf(value)); }
    public void setFilterMode(int value) { put("Filter Mode", String.valueOf(value)); }
    public void setRepeatMode(int value) { put("Repeat Mode", String.valueOf(value)); }
    public void setTimerEnabled(boolean value) { put("Timer Enabled", String.valueOf(value)); }
    public void setTimerSeconds(int value) { put("Timer Seconds", String.valueOf(value)); }
    public void setTimeoutAction(int value) { put("Timeout Action", String.valueOf(value)); }
    public void setShowTimer(boolean value) { put("Show Timer", String.valueOf(value)); }
    public void setShowProgress(boolean value) { put("Show Progress", String.valueOf(value)); }
    public void setLearnMode(int value) { put("Learn Mode", String.valueOf(value)); }
    public void setExcludeLearned(boolean value) { put("Exclude Learned", String.valueOf(value)); }
    public void setSpeakText(boolean value) { put("Speak Text", String.valueOf(value)); }
    public void setAutoSpeak(boolean value) { put("Auto Speak", String.valueOf(value)); }
    public void setOptionsFlag(boolean value) { put("Options Flag", String.valueOf(value)); }
    public void setSlotType(int value) { put("Slot Type", String.valueOf(value)); }

    // per-side options

    public void setFontSize(int index, int value) { putAt("Font Size", index, String.valueOf(value), ",", ","); }
    public int[] getFontSizes() { return getInts("Font Size"); }
    /**
     * Text slots are joined with a literal "|" and split with the regex "\\|"; a "|" inside the
     * name is turned into a space.
     */
    public void setFontName(String value, int index) { putAt("Font Name", index, value, "|", "\\|"); }
    /**
     * An index outside 0 to 4 throws, because the array from getStrings has exactly five entries.
     */
    public String getFontName(int index) { return getStrings("Font Name")[index]; }
    public void setTextAlign(int index, int value) { putAt("Text Align", index, String.valueOf(value), ",", ","); }
    public int[] getTextAligns() { return getInts("Text Align"); }
    public void setPlayCount(int index, int value) { putAt("Play Count", index, String.valueOf(value), ",", ","); }
    public int[] getPlayCounts() { return getInts("Play Count"); }
    public void setPlayDelay(int index, int value) { putAt("Play Delay", index, String.valueOf(value), ",", ","); }
    public int[] getPlayDelays() { return getInts("Play Delay"); }
    public void setVolume(int index, int value) { putAt("Volume", index, String.valueOf(value), ",", ","); }
    public int[] getVolumes() { return getInts("Volume"); }
    public void setSlideshowDelay(int index, int value) { putAt("Slideshow Delay", index, String.valueOf(value), ",", ","); }
    public int[] getSlideshowDelays() { return getInts("Slideshow Delay"); }
    public void setSlideDelayAfterSoundSec(int index, float value) { putAt("Slide Delay After Sound Sec", index, String.valueOf(value), ",", ","); }
    public float[] getSlideDelayAfterSoundSecs() { return getFloats("Slide Delay After Sound Sec"); }
    public void setSlideDelayAfterSoundPerc(int index, float value) { putAt("Slide Delay After Sound Perc", index, String.valueOf(value), ",", ","); }
    public float[] getSlideDelayAfterSoundPercs() { return getFloats("Slide Delay After Sound Perc"); }
    public void setTtsSpeed(int index, int value) { putAt("TTS Speed", index, String.valueOf(value), ",", ","); }
    public int[] getTtsSpeeds() { return getInts("TTS Speed"); }
    public void setDrawingColor(int index, int value) { putAt("Drawing Color", index, String.valueOf(value), ",", ","); }
    public int[] getDrawingColors() { return getInts("Drawing Color"); }
    /**
     * A null colour stores an empty slot, which getTextColorAt reads back as null.
     */
    public void setTextColor(Color2 value, int index) { putAt("Text Color", index, value == null ? "" : value.toHex(), ",", ","); }
    /**
     * Reads the raw slot and converts it only when non-empty; like getFontName, an index outside 0
     * to 4 throws.
     */
    public Color2 getTextColorAt(int index) { String s = parts("Text Color", ",")[index]; return s.length() == 0 ? null : Color2.fromHex(s); }
    public void setLookupCode(int index, int value) { putAt("Lookup Code", index, String.valueOf(value), ",", ","); }
    public int[] getLookupCodes() { return getInts("Lookup Code"); }
    public void setLanguage(int index, String value) { putAt("Language", index, value, "|", "\\|"); }
    public String[] getLanguages() { return getStrings("Language"); }
    public void setVoiceType(int index, int value) { putAt("Voice Type", index, String.valueOf(value), ",", ","); }
    public int[] getVoiceTypes() { return getInts("Voice Type"); }
    /**
     * Voice keys are joined and split on the unit separator, so a "|" inside a key survives the
     * round trip.
     */
    public void setSystemVoiceKey(int index, String value) { putAt("System Voice", index, value, KEY_SEPARATOR, KEY_SEPARATOR); }
    public String[] getSystemVoiceKeys() { return getStrings("System Voice", KEY_SEPARATOR); }
    /**
     * Two separate stores, so each one may raise the changed flag on its own.
     */
    public void setVoice(int index, String value) { setVoiceType(index, 99); setSystemVoiceKey(index, value); }
    public void setCloudVoiceKey(int index, String value) { putAt("Cloud Voice", index, value, KEY_SEPARATOR, KEY_SEPARATOR); }
    public String[] getCloudVoiceKeys() { return getStrings("Cloud Voice", KEY_SEPARATOR); }
    public void setSideMode(int index, int value) { putAt("Side Mode", index, String.valueOf(value), ",", ","); }
    public void setSideText(int index, String value) { putAt("Side Text", index, value, "|", "\\|"); }
    public void setSideStyle(int index, int value) { putAt("Side Style", index, String.valueOf(value), ",", ","); }
    public void setSideSize(int index, int value) { putAt("Side Size", index, String.valueOf(value), ",", ","); }
    public void setSlotMode(int index, int value) { putAt("Slot Mode", index, String.valueOf(value), ",", ","); }
    public void setSlotStyle(int index, int value) { putAt("Slot Style", index, String.valueOf(value), ",", ","); }
    /**
     * Read-only here: "Picture Tint" is stored only through load, copy or setFromSettingLine.
     */
    public int[] getTints() { return getInts("Picture Tint"); }

    // derived values

    /**
     * Study modes 1 to 3 of the word-list screen are card orders 1 (random), 2 (goal) and 3
     * (spaced repetition).
     */
    public boolean isStudyMode1() { return getMode() == 1; }
    public boolean isStudyMode2() { return getMode() == 2; }
    public boolean isStudyMode3() { return getMode() == 3; }

    /**
     * True for any non-zero value, including values outside the range the settings screen uses.
     */
    public boolean usesSideFirst() { return getShowSideFirst() != 0; }

    /**
     * The deck shows its cards through sub-layouts ("Advanced Layout").
     */
    public boolean isSubLayout() { return isAdvancedLayout(); }

    /**
     * The card links (MatchRule), parsed on first use. The list is changed in place; setChanged
     * marks the options for saving.
     */
    public ArrayList getLinks() {
        // Parsed once, then the same list is returned on every call. Unset links give an empty
        // list, never null.
        if (links == null)
            links = get("Links") == null ? new ArrayList() : MatchRule.parseRules(get("Links"));
        return links;
    }

    public String getLayouts() { return get("Layouts"); }

    /**
     * Layouts are a comma list of any length, not a five-slot list. Worked example: for "3,,7",
     * index 1 gives 0 and index 2 gives 7; a negative or too-large index gives 0.
     */
    public int getLayoutValue(int index) {
        String s = get("Layouts");
        String[] parts = s == null ? new String[0] : s.split(",", -1);
        return index >= 0 && index < parts.length ? parseInt(parts[index]) : 0;
    }

    /**
     * The digit at a 1-based field position of the spec text, or 0 when there is none.
     */
    public int findSpecDigit(int fieldIndex) {
        String spec = getSpecText();
        // Field positions count from 1, so fieldIndex 1 reads the first character. Worked example:
        // for spec "a3b", field 2 gives 3 and field 1 gives 0.
        if (spec == null || fieldIndex < 1 || fieldIndex > spec.length())
            return 0;
        char c = spec.charAt(fieldIndex - 1);
        return Character.isDigit(c) ? c - '0' : 0;
    }

    /**
     * A flag kept per packet and item; 0 until set.
     */
    public int getFlag(int set, int group, int packet, int item) {
        return getInt(String.format(Locale.US, "Flag %d.%d.%d.%d", set, group, packet, item));
    }

    public void setFlag(int set, int group, int packet, int item, int value) {
        // Flag keys have no default entry, so any first write stores an entry and raises the
        // changed flag.
        put(String.format(Locale.US, "Flag %d.%d.%d.%d", set, group, packet, item), String.valueOf(value));
    }

    // labels of the browse filters: 0 is "All", other codes as AppSettings.applyOption stores them

    private static String streakText(int code, boolean greaterThan) {
        if (code == 0) return "All";
        if (code == 1) return "= 0";
        // Codes from 2 up show code minus 1. Worked example: code 4 gives "≤ 3", or "> 3" when
        // greaterThan is set.
        return String.format(Locale.US, "%s %d", greaterThan ? ">" : "\u2264", code - 1);
    }

    private static String intervalText(int code, boolean greaterThan) {
        if (code == 0) return "All";
        // Codes 400 to 402 are fixed labels; any other non-zero code is a day count. Worked
        // example: 30 with greaterThan gives "> 30 days".
        if (code == 400) return "Pending / New";
        if (code == 401) return "Active";
        if (code == 402) return greaterThan ? "> Target" : "\u2264 Target";
        return String.format(Locale.US, "%s %d days", greaterThan ? ">" : "\u2264", code);
    }

    /**
     * The streak filter itself is the deck's browse limit.
     */
    public String getShowStreakText() { return streakText(deck == null ? 0 : deck.getBrowseLimit(), isShowStreakGreaterThan()); }
    /**
     * Unlike the show filters, the other streak and interval filters read their codes straight
     * from the stored options.
     */
    public String getOtherStreakText() { return streakText(getOtherStreak(), isOtherStreakGreaterThan()); }
    public String getShowIntervalText() { return intervalText(getShowInterval(), isShowIntervalGreaterThan()); }
    public String getOtherIntervalText() { return intervalText(getOtherInterval(), isOtherIntervalGreaterThan()); }
    /**
     * Joins both labels. Worked example: both codes 0 give "All / All".
     */
    public String getOtherStreakInterval() { return getOtherStreakText() + " / " + getOtherIntervalText(); }

    public String getShowReviewCountText() {
        int code = getShowReviewCount();
        if (code == 0) return "All";
        if (code == 1) return "Hide Answered";
        if (code == 2) return "Answered Only";
        // Codes from 3 up show code minus 1. Worked example: code 3 gives "≥ 2", or "< 2" when the
        // less-than option is set.
        return String.format(Locale.US, "%s %d", isShowReviewCountLessThan() ? "<" : "\u2265", code - 1);
    }

    /**
     * The flagged filter is the deck's sort value: 1 flagged only, 2 hide flagged.
     */
    public String getShowFlaggedText() {
        // With no deck attached the code is 0, which reads "All".
        int code = deck == null ? 0 : deck.getSortValue();
        return code == 1 ? "Flagged Only" : code == 2 ? "Hide Flagged" : "All";
    }

    /**
     * The excluded filter is the deck's card count: 1 all, 2 excluded only.
     */
    public String getShowExcludedText() {
        int code = deck == null ? 0 : deck.getCardCount2();
        // Code 0, which is also what a missing deck gives, reads "Hide Excluded"; only code 1
        // reads "All".
        return code == 1 ? "All" : code == 2 ? "Excluded Only" : "Hide Excluded";
    }
    /**
     * Goes through put like the other setters; getSearchSide reads the same key.
     */
    public void setSearchSide(int value) { put("Search Side", String.valueOf(value)); }
}
