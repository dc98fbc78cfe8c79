package fr.raldario.core.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * A duration in milliseconds as "MM:SS", or "H:MM:SS" from one hour. A part of a second counts
     * as a whole second, so the countdown shows 00:01 until the end; a negative duration gives 00:00.
     */
    public static String getFormattedTimeInterval(Context pContext, long pMillis) {
        final long seconds = pMillis <= 0 ? 0 : (pMillis + 999) / 1000;
        return android.text.format.DateUtils.formatElapsedTime(seconds);
    }

    /**
     * The first millisecond of the date's day, in the device's time zone.
     */
    public static Date startOfDay(Date pDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(pDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the date's day, in the device's time zone.
     */
    public static Date endOfDay(Date pDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(pDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
