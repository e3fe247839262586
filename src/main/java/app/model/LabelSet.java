/*
 * Holds an ad label's click tracking URLs and click-through URL and moves them through an Android
 * Parcel. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * CREATOR sends unparcelling to that constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcels as flags, click tracking URLs, click-through URL. writeToParcel always writes 0 for
 * flags, so an unparceled copy reports 0 from describeContents.
 */
public class LabelSet implements Parcelable
{
    public final List<String> clickTrackingUrls;
    public final String clickThroughUrl;

    protected int flags = 0;

    public LabelSet(Parcel in)
    {
        flags = in.readInt();
        // The list is created here before readList fills it, so a copy made from a parcel always
        // has a list of its own.
        clickTrackingUrls = new ArrayList<>();
        in.readList(clickTrackingUrls, String.class.getClassLoader());
        clickThroughUrl = in.readString();
    }

    /**
     * Keeps the caller's list reference as given and leaves flags at 0.
     */
    public LabelSet(List<String> clickTrackingUrls, String clickThroughUrl)
    {
        this.clickTrackingUrls = clickTrackingUrls;
        this.clickThroughUrl = clickThroughUrl;
    }

    @Override
    public int describeContents()
    {
        return flags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(0);
        dest.writeList(clickTrackingUrls);
        dest.writeString(clickThroughUrl);
    }

    public static final Creator<LabelSet> CREATOR = new Creator<LabelSet>()
    {
        @Override
        public LabelSet createFromParcel(Parcel in)
        {
            return new LabelSet(in);
        }

        @Override
        public LabelSet[] newArray(int size)
        {
            return new LabelSet[size];
        }
    };
}
