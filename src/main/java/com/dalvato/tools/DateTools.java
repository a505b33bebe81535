package com.dalvato.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public final class DateTools {

    private DateTools() {
    }

    /** @return today's day of the month, 1 to 31 */
    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** @return today's day of the week, Calendar.SUNDAY (1) to Calendar.SATURDAY (7) */
    public static int getCurrentDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /** @return the UTC day of a date, as yyyyMMdd */
    public static String dateToUTCWithoutHS(Date a_Date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(a_Date);
    }
}
