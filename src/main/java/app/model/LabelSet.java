package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcels as flags, labels, source. writeToParcel always writes 0 for flags, so an unparceled copy
 * reports 0 from describeContents.
 */
public class LabelSet implements Parcelable
{
    public final List<String> labels;
    public final String source;

    protected int flags = 0;

    public LabelSet(Parcel in)
    {
        flags = in.readInt();
        labels = new ArrayList<>();
        in.readList(labels, String.class.getClassLoader());
        source = in.readString();
    }

    public LabelSet(List<String> labels, String source)
    {
        this.labels = labels;
        this.source = source;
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
        dest.writeList(labels);
        dest.writeString(source);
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
