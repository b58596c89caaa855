/*
 * Formats a millisecond time as local date and time text using the default Calendar, and pads each
 * field below 10 with a leading zero through pad.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/** Local date and time as text */
public final class DateUtil
{
    /** Style -1 gives "yyyy-mm-dd hh:mm", any other style the time "hh:mm" alone */
    public static String format(int style, long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        StringBuffer text = new StringBuffer(16);
        if (style == -1)
        {
            text.append(calendar.get(Calendar.YEAR)).append('-');
            // Calendar.MONTH counts from 0, so 1 is added, and January prints as "01".
            pad(text, calendar.get(Calendar.MONTH) + 1).append('-');
            pad(text, calendar.get(Calendar.DAY_OF_MONTH)).append(' ');
        }
        pad(text, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
        return pad(text, calendar.get(Calendar.MINUTE)).toString();
    }

    private static StringBuffer pad(StringBuffer text, int value)
    {
        // Only one zero is ever added, so 7 gives "07" and 12 stays "12".
        return text.append(value < 10 ? "0" : "").append(value);
    }
}
