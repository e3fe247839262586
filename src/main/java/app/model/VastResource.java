/*
 * Base parcelable for an ad resource, holding a url and a type string. Subclasses call its Parcel
 * constructor and writeToParcel first and then add their own fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VastResource implements Parcelable
{
	public static final Parcelable.Creator<VastResource> CREATOR =
		new Parcelable.Creator<VastResource>()
		{
			public VastResource createFromParcel(Parcel in)
			{
				return new VastResource (in);
			}

			public VastResource[] newArray(int size)
			{
				return new VastResource[size];
			}
		};

	public final String url;
	public final String type;

	// implements Parcelable
	protected int flags = 0;

	public VastResource (Parcel in)
	{
		// A zero is always written in this slot, so flags read back from a parcel, and therefore
		// describeContents, come back as 0.
		flags = in.readInt ();
		url = in.readString ();
		type = in.readString ();
	}

	public VastResource (String url, String type)
	{
		this.url = url;
		this.type = type;
	}

	@Override
	public int describeContents ()
	{
		// Save flags in describeContents
		return flags;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		// Flags slot
		out.writeInt (0);

		out.writeString (url);
		out.writeString (type);
	}
}
