/*
 * Compares and formats dates for display, using the device's chosen date and time formats.
 */
package app.core.helper;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Both calendars use the device's default time zone, unlike the format methods, which take
        // one. YEAR and DAY_OF_YEAR must both match, so the same day number in different years
        // differs.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        // The zone is set on the formatter itself, so the text shows the date's clock time in that
        // zone rather than the device's.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
