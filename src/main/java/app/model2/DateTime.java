/*
 * Wraps a millisecond timestamp and parses text into it. Factory.parse turns a DateStyle into a
 * pattern and fetches a US-locale SimpleDateFormat for it from a static cache keyed by pattern and
 * zone, building the formatter on a miss. When parsing fails it falls back to the epoch. The cache
 * is one static map shared by every caller.
 */
package app.model2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTime {
    private Date date;

    public DateTime(long l) {
        this.date = new Date(l);
    }

    public final long getTime() {
        return date.getTime();
    }

    public static final class Factory {
        public final long now() {
            return System.currentTimeMillis();
        }
        /**
         * Only the two fixed styles return a non-empty pattern. The three local styles end with an
         * empty pattern, and an unmatched style is first reported to ErrorReporter and then gets
         * the same empty result.
         */
        private String patternFor(DateStyle dateStyle) {

            Locale.getDefault();
            if (dateStyle == DateStyle.LocalStandard) {
                // no fixed pattern, falls through to the empty one
            } else if (dateStyle == DateStyle.LocalWithTime) {
                // no fixed pattern, falls through to the empty one

            } else if (dateStyle == DateStyle.LocalNoYear) {
                return "";

            } else if (dateStyle == DateStyle.FixedOD) {
                // The quoted T and Z are literal text, so Z is matched but not read as an offset;
                // the time zone comes from the formatter.
                return "yyyy-MM-dd'T'HH:mm:ss'Z'";

            } else if (dateStyle == DateStyle.FixedODWithMsec) {
                return "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

            } else {
                app.log.ErrorReporter.factory.getInstance().report("Unknown date style");
            }

            return "";

        }

        private SimpleDateFormat formatterFor(String pattern,
                                              DateZone dateZone) {
            StringBuilder sb;
            String suffix;
            if (dateZone == DateZone.Utc) {
                sb = new StringBuilder();
                sb.append(pattern);
                suffix = ":UTC";
            } else {
                sb = new StringBuilder();
                sb.append(pattern);
                suffix = ":Local";
            }
            // For example, pattern yyyy-MM-dd with Utc gives the key "yyyy-MM-dd:UTC", so the same
            // pattern is cached separately for each zone.
            String key = sb.append(suffix).toString();
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat) getFormatCache().get(key);
            if (simpleDateFormat == null) {
                // Locale.US fixes the symbols used in parsing; Local formatters keep the default
                // zone that SimpleDateFormat picks up when created.
                simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
                if (dateZone == DateZone.Utc) {
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                getFormatCache().put(key, simpleDateFormat);
            }
            return simpleDateFormat;
        }

        /**
         * Any exception from parsing, including a NullPointerException for null text, is caught
         * and treated like a null result.
         */
        public final DateTime parse(String text,
                                    DateStyle dateStyle,
                                    DateZone dateZone) {
            Date date = null;
            DateFormat dateFormatFormatterFor =
                    formatterFor(patternFor(dateStyle), dateZone);
            try {
                date = dateFormatFormatterFor.parse(text);
            } catch (Exception unused) {
                date = null;
            }
            // A failed parse gives Date(0), so a getTime() of 0 may mean either failure or input
            // at the epoch itself.
            if (date == null) {
                date = new Date(0L);
            }
            return new DateTime(date.getTime());
        }
        private Factory() {
        }
    }
    public static final Factory factory = new Factory();
    /**
     * Shared by every parse call; it maps keys ending in ":UTC" or ":Local" to SimpleDateFormat
     * instances.
     */
    private static HashMap formatCache = new HashMap();
    public static final HashMap getFormatCache() {
        return formatCache;

    }
}
