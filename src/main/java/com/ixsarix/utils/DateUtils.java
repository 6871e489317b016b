/*
 * Static helpers that turn timestamps into strings and measure or schedule time relative to now.
 * Some formatters use fixed "MM/dd/yyyy" patterns, while others follow the device's date and time
 * settings through Android's DateFormat class. daysSince and hoursSince measure back from the
 * current clock, nextDateMillis finds the next wall-clock occurrence of an "HH:mm" time, and
 * getTimeZoneOffset renders the current zone offset as a signed "hh:mm" string. No state is kept
 * between calls.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    public static String toIntString(double d) {
        // The cast truncates toward zero, so 3.9 gives "3" and -2.7 gives "-2"; values outside the
        // int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        String dstring = Integer.toString((int)d);
        return dstring;
    }

    public static String getGmtDateString() {
        // No locale is given, so digits follow the default locale, unlike getUtcDateString, which
        // pins Locale.US.
        SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return gmtFormat.format(new Date());
    }

    public static String getUtcDateString() {
        Date date = new Date();
        if (LogFacade.isLoggable("DateUtils",Log.DEBUG)) {
            LogFacade.debug("date", date.toString());
        }
        SimpleDateFormat gmtFormat = new SimpleDateFormat(
                "MM/dd/yyyy HH:mm:ss", Locale.US);
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        gmtFormat.setTimeZone(utcZone);
        if (LogFacade.isLoggable("DateUtils",Log.DEBUG)) {
            LogFacade.debug("date","utc time" + gmtFormat.format(date));
        }
        return gmtFormat.format(date);

    }

    public static String formatDateTimeSeconds(Context context, long time) {
        // Formats in the device's default time zone, not in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return sdf.format(new Date(time));
    }

    public static String formatDate(Context context, long time) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(new Date(time));
    }
    
    public static String formatDateMinutes(Context context, long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

        return dateFormat.format(new Date(time));
    }

    public static String formatDateAndTime(Context context, long time) {
        // getTimeFormat follows the user's 12 or 24 hour setting, and the date and time parts are
        // joined by one space.
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        return formatDate(context, time) + " " + timeFormat.format(new Date(time));
    }

    public static int daysSince(long oldtimeMillis) {
        Calendar c = Calendar.getInstance();
        long nowtimeMillis = c.getTimeInMillis();
        long elapsed = nowtimeMillis - oldtimeMillis;
        // Integer division drops partial days: 36 hours ago gives 1, and a time in the future
        // gives zero or a negative count.
        int days = (int)(elapsed / 86400000L);
        return days;
    }

    public static double hoursSince(long oldtimeMillis) {
        Calendar c = Calendar.getInstance();
        long nowtimeMillis = c.getTimeInMillis();
        long elapsed = nowtimeMillis - oldtimeMillis;
        // The same as elapsed divided by 3,600,000, so 90 minutes ago gives 1.5.
        double frac = (double)elapsed / 86400000.0; 
        double hours = 24 * frac;
        return hours;
    }

    public static long nextDateMillis(String time, long lastTimeMillis) {
        // Get an instance of the Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastTimeMillis);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 1);
        // The time must be "HH:mm" with a 24-hour hour; a string without a colon or with
        // non-numeric parts throws.
        int hour = Integer.valueOf(time.split(":")[0]);
        int minute = Integer.valueOf(time.split(":")[1]);
        // Moves to the next day unless the target is strictly after lastTimeMillis's hour and
        // minute: with last at 14:30, "09:15" and "14:30" give tomorrow, while "14:45" gives
        // today. The day is added before the hour is set, so Calendar handles month and year
        // boundaries.
        if (calendar.get(Calendar.HOUR_OF_DAY) > hour) {
            calendar.add(Calendar.DATE, 1);
        } else if (calendar.get(Calendar.HOUR_OF_DAY) == hour) {
            if (calendar.get(Calendar.MINUTE) >= minute) {
                calendar.add(Calendar.DATE, 1);
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.MILLISECOND, 0);

        String TAG="DateUtils";
        if(LogFacade.isLoggable(TAG, Log.DEBUG)){
            LogFacade.debug(TAG, "Time returned from getNextDateAsLong was " + calendar.getTime().toString() + " after " + lastTimeMillis);
        }

        return calendar.getTime().getTime();
    }

    public static String getTimeZoneOffset() {

        int offset;

        // Get the time zone offset at the relevant time.
        final TimeZone tz = TimeZone.getDefault();
        final Calendar c = GregorianCalendar.getInstance(tz, Locale.US);
        // Uses the offset at the current instant, so any daylight saving shift in effect now is
        // included.
        offset = tz.getOffset(c.getTimeInMillis());
        // Integer division truncates toward zero, so an offset of -19,800,000 ms gives hours 5 and
        // minutes 30, and the sign is added separately, giving "-05:30".
        final int hours = Math.abs(offset / (60 * 60 * 1000));
        final int minutes = Math.abs((offset / (60 * 1000)) % 60);
        final String timeOffset = String.format(Locale.US, "%02d:%02d", hours, minutes);
        final String timeZoneFormat;
        if (offset >= 0) {
            timeZoneFormat = "+" + timeOffset;
        } else {
            timeZoneFormat = "-" + timeOffset;
        }
        return timeZoneFormat;

    }
}
