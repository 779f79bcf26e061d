/*
 * Formats a Date as display text in one of three styles, using the locale date and time formats
 * from the Android context held by App; a null date is replaced by the current time.
 */
package app.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class DateFormatter {

    public enum DateStyle {
        UtilDateStyleWithTime,
        UtilDateStyleNoTime,
        UtilDateStyleNoYear
    }

    public String formatDate(Date dt, DateStyle dateStyle) {
        if (dt == null) {
            dt = new Date();
        }
        if (dateStyle == DateStyle.UtilDateStyleWithTime) {
            DateFormat df1 = android.text.format.DateFormat.getDateFormat(App.getInstance().context);
            DateFormat df2 = android.text.format.DateFormat.getTimeFormat(App.getInstance().context);
            return df1.format(dt) + " " + df2.format(dt);
        } else if (dateStyle == DateStyle.UtilDateStyleNoTime) {
            DateFormat df1 = android.text.format.DateFormat.getDateFormat(App.getInstance().context);
            return df1.format(dt);
        } else if (dateStyle == DateStyle.UtilDateStyleNoYear) {
            String contentNoYear = DateUtils.formatDateTime(App.getInstance().context, dt.getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE);
            // A string shorter than five characters cannot hold a four-digit year plus a
            // separator, so it is returned as is, which also keeps the substring calls below in
            // range.
            if (contentNoYear.length() < 5)
                return contentNoYear;
            // Drop a leading or trailing four-digit year from the numeric date
            if (contentNoYear.substring(4,5).equals("/") || contentNoYear.substring(4,5).equals("-") || contentNoYear.substring(4,5).equals(".")) {
                // A separator at index four means the text starts with the year, as in a
                // yyyy-mm-dd pattern, so only what follows that separator is kept.
                return contentNoYear.substring(5);
            }
            else if (contentNoYear.substring(contentNoYear.length() - 5, contentNoYear.length() - 4).equals("/")
                    || contentNoYear.substring(contentNoYear.length() - 5, contentNoYear.length() - 4).equals("-")
                    || contentNoYear.substring(contentNoYear.length() - 5, contentNoYear.length() - 4).equals(".")) {
                // A separator at length minus five marks a trailing year, as in a dd.mm.yyyy
                // pattern, so those last five characters are cut off.
                return contentNoYear.substring(0, contentNoYear.length() - 5);
            } else
                return contentNoYear;
        } else {
            // Reached only for a null dateStyle, since all three enum values are handled above.
            return null;
        }
    }
}
