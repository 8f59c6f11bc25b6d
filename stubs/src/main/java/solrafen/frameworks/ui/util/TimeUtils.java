/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.ui.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Times and periods as text, in the user's locale. */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** @return a medium date with a short time, e.g. "Jan 5, 2024, 3:07 PM". */
    public static DateFormat getDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    /** @return the locale's short time pattern for a {@link SimpleDateFormat}, e.g. "h:mm a". */
    public static String getShortTimeFormatPattern() {
        DateFormat f = DateFormat.getTimeInstance(DateFormat.SHORT);
        return (f instanceof SimpleDateFormat) ? ((SimpleDateFormat) f).toPattern() : "HH:mm";
    }

    /**
     * @return a period such as "45s", "3m 05s", "2h 03m" or "1d 04h"; "-" for a negative one
     */
    public static String timePeriodStringFromSeconds(long pSeconds) {
        if (pSeconds < 0) {
            return "-";
        }
        long d = pSeconds / 86400;
        long h = (pSeconds % 86400) / 3600;
        long m = (pSeconds % 3600) / 60;
        long s = pSeconds % 60;
        if (d > 0) {
            return String.format("%dd %02dh", d, h);
        }
        if (h > 0) {
            return String.format("%dh %02dm", h, m);
        }
        if (m > 0) {
            return String.format("%dm %02ds", m, s);
        }
        return s + "s";
    }

    /** @return the time of pMillis, with the date in front unless it is today. */
    public static String timeStringFromEpoch(long pMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(pMillis);
        return timeStringFromCalendar(cal);
    }

    /** @return the time of pCalendar, with the date in front unless it is today. */
    public static String timeStringFromCalendar(Calendar pCalendar) {
        Calendar now = Calendar.getInstance();
        boolean today = now.get(Calendar.YEAR) == pCalendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == pCalendar.get(Calendar.DAY_OF_YEAR);
        DateFormat f = today ? DateFormat.getTimeInstance(DateFormat.SHORT) : getDateTimeFormat();
        f.setTimeZone(pCalendar.getTimeZone());
        return f.format(pCalendar.getTime());
    }

    /** @return the date and time of pCalendar. */
    public static String dateTimeStringFromCalendar(Calendar pCalendar) {
        DateFormat f = getDateTimeFormat();
        f.setTimeZone(pCalendar.getTimeZone());
        return f.format(pCalendar.getTime());
    }
}
