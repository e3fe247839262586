/*
 * Holds the five text fields of a calendar event and makes it Parcelable, so it can be passed in
 * an Intent or Bundle.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Calendar event of a "calendar" child. Times are "yyyy-MM-dd HH:mm:ss" text, read by
 * CalendarUtil. Parcels as title, description, startTime, endTime, then timeZone.
 */
public class Calendar implements Parcelable
{
    public final String title;
    public final String description;
    public final String startTime;
    public final String endTime;
    public final String timeZone;

    public Calendar(String title, String description, String startTime, String endTime, String timeZone)
    {
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
    }

    @Override
    public int describeContents()
    {
        // Zero because only strings are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in createFromParcel; changing one without the
        // other shifts every field into the wrong slot.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(timeZone);
    }

    public static final Creator<Calendar> CREATOR = new Creator<Calendar>()
    {
        @Override
        public Calendar createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the five reads fill title, description,
            // startTime, endTime and timeZone in the order they were written.
            return new Calendar(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Calendar[] newArray(int size)
        {
            return new Calendar[size];
        }
    };
}
