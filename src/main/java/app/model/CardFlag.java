/*
 * Represents an on/off, reorderable entry identified by an integer code that maps to a display
 * label. Three static factories build preset lists. The string helpers turn a list into
 * comma-separated code strings. applyEnabledList and applyOrder read such strings back onto an
 * existing list: the first sets enabled flags and the second sets positions and sorts the list in
 * place. Every list is a raw ArrayList whose elements are cast to CardFlag, so any other element
 * type throws ClassCastException.
 */
package app.model;

import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CardFlag {

    /**
     * Key for labelFor, findByCode and the comma-separated strings; the presets never use codes 6
     * or 13.
     */
    private int code;
    private boolean enabled;
    /**
     * Stays 0 until set; applyOrder assigns it and sortByPosition orders by it.
     */
    private int position;
    private static final AppHelper utils = AppHelper.getInstance();
    private static final AppSettings collection = AppSettings.getInstance();

    public CardFlag(int code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return labelFor(this.code);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Each call returns a new list of new objects, so callers can change flags without touching
     * other lists. Codes come in the order 5,7,8,9,10,16,11,12, and only 5, 7 and 12 start
     * enabled.
     */
    public static ArrayList createDefaultSet() {
        ArrayList list = new ArrayList();
        list.add(new CardFlag(5, true));
        list.add(new CardFlag(7, true));
        list.add(new CardFlag(8, false));
        list.add(new CardFlag(9, false));
        list.add(new CardFlag(10, false));
        list.add(new CardFlag(16, false));
        list.add(new CardFlag(11, false));
        list.add(new CardFlag(12, true));
        return list;
    }

    /**
     * Holds twelve flags; only 4, 7 and 12 start enabled.
     */
    public static ArrayList createMenuSet() {
        ArrayList list = new ArrayList();
        list.add(new CardFlag(1, false));
        list.add(new CardFlag(2, false));
        list.add(new CardFlag(3, false));
        list.add(new CardFlag(15, false));
        list.add(new CardFlag(4, true));
        list.add(new CardFlag(7, true));
        list.add(new CardFlag(8, false));
        list.add(new CardFlag(9, false));
        list.add(new CardFlag(10, false));
        list.add(new CardFlag(14, false));
        list.add(new CardFlag(11, false));
        list.add(new CardFlag(12, true));
        return list;
    }

    /**
     * Same codes and order as createMenuSet, but 1, 2, 7 and 12 start enabled instead.
     */
    public static ArrayList createBrowseSet() {
        ArrayList list = new ArrayList();
        list.add(new CardFlag(1, true));
        list.add(new CardFlag(2, true));
        list.add(new CardFlag(3, false));
        list.add(new CardFlag(15, false));
        list.add(new CardFlag(4, false));
        list.add(new CardFlag(7, true));
        list.add(new CardFlag(8, false));
        list.add(new CardFlag(9, false));
        list.add(new CardFlag(10, false));
        list.add(new CardFlag(14, false));
        list.add(new CardFlag(11, false));
        list.add(new CardFlag(12, true));
        return list;
    }

    /**
     * Returns the same flag objects, not copies, in source order; an empty source gives an empty
     * list.
     */
    public static ArrayList filterEnabled(ArrayList source) {
        ArrayList out = new ArrayList();
        for (Object obj : source) {
            CardFlag flag = (CardFlag) obj;
            if (!flag.isEnabled()) continue;
            out.add(flag);
        }
        return out;
    }

    /**
     * Example: flags 5 (on), 7 (on), 8 (off) give the parts "5" and "7" joined with ",". Locale.US
     * keeps the digits ASCII whatever the default locale is.
     */
    public static String enabledCodesString(ArrayList source) {
        ArrayList items = new ArrayList();
        for (Object obj : source) {
            CardFlag flag = (CardFlag) obj;
            if (!flag.isEnabled()) continue;
            String code = String.format(Locale.US, "%d", flag.getCode());
            items.add(code);
        }
        return utils.joinList(items, ",");
    }

    /**
     * Lists every code, enabled or not, in current list order, which is the form applyOrder reads.
     */
    public static String codesToString(ArrayList source) {
        ArrayList items = new ArrayList();
        for (Object obj : source) {
            CardFlag flag = (CardFlag) obj;
            String code = String.format(Locale.US, "%d", flag.getCode());
            items.add(code);
        }
        return utils.joinList(items, ",");
    }

    /**
     * A null or empty csv changes nothing. Any other string first disables every flag, so codes
     * missing from it end up disabled. Codes that match no flag are skipped, and repeated codes do
     * no harm.
     */
    public static void applyEnabledList(ArrayList source, String csv) {
        if (csv == null || csv.length() == 0) {
            return;
        }
        for (int i = 0; i < source.size(); ++i) {
            CardFlag flag = (CardFlag) source.get(i);
            flag.setEnabled(false);
        }
        // The -1 limit keeps trailing empty fields; they still pass through parseIntSafe and only
        // take effect if the result matches a code.
        String[] parts = csv.split(",", -1);
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            int code = utils.parseIntSafe(part);
            CardFlag flag = CardFlag.findByCode(code, source);
            if (flag == null) continue;
            flag.setEnabled(true);
        }
    }

    /**
     * Unlisted flags first get their current index, and listed ones then get their csv index, so
     * the two can tie. Example: list [5,7,8] with csv "8,5" gives 5→0, 7→1, 8→2, then 8→0 and 5→1.
     * The stable sort keeps 5 ahead of 7 on the tie, so the result is [8,5,7].
     */
    public static void applyOrder(ArrayList source, String csv) {
        if (csv == null || csv.length() == 0) {
            return;
        }
        for (int i = 0; i < source.size(); ++i) {
            CardFlag flag = (CardFlag) source.get(i);
            flag.setPosition(i);
        }
        String[] parts = csv.split(",", -1);
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            int code = utils.parseIntSafe(part);
            CardFlag flag = CardFlag.findByCode(code, source);
            if (flag == null) continue;
            flag.setPosition(i);
        }
        CardFlag.sortByPosition(source);
    }

    /**
     * Collections.sort is stable, so flags with equal positions keep their current relative order.
     */
    public static void sortByPosition(ArrayList list) {
        Collections.sort(list, new PositionComparator());
    }

    /**
     * Returns the first match in list order, or null when no flag has the code.
     */
    public static CardFlag findByCode(int code, ArrayList source) {
        for (Object obj : source) {
            CardFlag flag = (CardFlag) obj;
            if (flag.getCode() != code) continue;
            return flag;
        }
        return null;
    }

    /**
     * Every code has a fixed string except 14; any code not listed, including negative ones, gives
     * "Unknown".
     */
    private static String labelFor(int code) {
        if (code == 1) {
            return "Wrong";
        }
        if (code == 2) {
            return "Correct";
        }
        if (code == 3) {
            return "Strong Correct";
        }
        if (code == 15) {
            return "Flip";
        }
        if (code == 4) {
            return "Browse";
        }
        if (code == 5) {
            return "Play";
        }
        if (code == 6) {
            return "Pause";
        }
        if (code == 7) {
            return "Card Menu";
        }
        if (code == 8) {
            return "Flag";
        }
        if (code == 9) {
            return "Exclude";
        }
        if (code == 10) {
            return "More Card Info";
        }
        if (code == 11) {
            return "Blank";
        }
        if (code == 12) {
            return "Card List";
        }
        if (code == 13) {
            return "Known";
        }
        if (code == 14) {
            // Only code 14 goes through translate, one half at a time, with the halves joined by "
            // / ".
            return utils.translate("Postpone") + " / " + utils.translate("Next Review");
        }
        if (code == 16) {
            return "Remove from Browse";
        }
        return "Unknown";
    }

    /**
     * Orders by position, ascending, using explicit comparisons, which cannot overflow the way
     * subtracting two ints could.
     */
    private static class PositionComparator
    implements Comparator {
        private PositionComparator() {
        }

        public int comparePosition(CardFlag a, CardFlag b) {
            if (a.getPosition() < b.getPosition()) {
                return -1;
            }
            if (a.getPosition() > b.getPosition()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return this.comparePosition((CardFlag)lhs, (CardFlag)rhs);
        }
    }

}
