/*
 * Inserts one event into the Android calendar provider from an app.model.Calendar whose start and
 * end times are text in a fixed pattern. addCalendarEvent parses both times, fills the event
 * columns and reports the outcome as a boolean instead of throwing.
 */
package app.speech.audio;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.CalendarContract;

import app.model.Calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtil {
    /**
     * A new formatter is built on each call, so no SimpleDateFormat is shared between threads;
     * text that doesn't match the pattern throws ParseException.
     */
    public static Date parseDate(String date) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return dateFormat.parse(date);
    }

    public static boolean addCalendarEvent(Context context, Calendar cal){
        // true only means no exception was thrown; the Uri returned by insert is not checked.
        boolean res = true;
        try {
            Date start_date = parseDate(cal.startTime);
            Date end_date = parseDate(cal.endTime);
            ContentValues eventvalues = new ContentValues();
            eventvalues.put(CalendarContract.Events.TITLE, cal.title);
            eventvalues.put(CalendarContract.Events.DESCRIPTION, cal.description);
            eventvalues.put(CalendarContract.Events.CALENDAR_ID,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 3 : 1);
            eventvalues.put(CalendarContract.Events.DTSTART, start_date.getTime());
            eventvalues.put(CalendarContract.Events.DTEND, end_date.getTime());
            // An empty timeZone falls back to the device's default zone ID; a null one throws,
            // which makes the method return false.
            eventvalues.put(CalendarContract.Events.EVENT_TIMEZONE, cal.timeZone.isEmpty()
                    ? TimeZone.getDefault().getID() : cal.timeZone);
            context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, eventvalues);
        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }
}
