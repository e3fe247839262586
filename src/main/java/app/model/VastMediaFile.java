/*
 * Describes one media variant, adding bitrate, width, height, id, orientation, delivery, intro and
 * outro to the url and type of VastResource. It can be built directly or restored from a Parcel,
 * and toString gives a readable summary of most fields.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media file. After the VastResource fields it writes bitrate, width, height, id, orientation,
 * delivery, intro, then outro.
 */
public class VastMediaFile extends VastResource
{
	public static final Parcelable.Creator<VastMediaFile> CREATOR =
		new Parcelable.Creator<VastMediaFile>()
		{
			public VastMediaFile createFromParcel (Parcel in)
			{
				return new VastMediaFile (in);
			}

			public VastMediaFile[] newArray (int size)
			{
				return new VastMediaFile[size];
			}
		};

	public final int bitrate;
	public final int width;
	public final int height;

	public final String id;

	public final String orientation;
	public final String delivery;
	public final String intro;
	public final String outro;

	// implements Parcelable
	public VastMediaFile (Parcel in)
	{
		// The base constructor reads flags, url and type before these fields, matching the super
		// call at the top of writeToParcel.
		super (in);
		bitrate = in.readInt ();
		width = in.readInt ();
		height = in.readInt ();
		// id is a string read between height and orientation; moving it in only one of the two
		// methods would shift every later field.
		id = in.readString ();

		orientation = in.readString ();
		delivery = in.readString ();
		intro = in.readString ();
		outro = in.readString ();
	}

	public VastMediaFile (String url, String type, int bitrate, int width, int height, String id,
						  String orientation, String delivery, String intro, String outro)
	{
		super (url, type);
		this.bitrate = bitrate;
		this.width = width;
		this.height = height;
		this.id = id;

		this.orientation = orientation;
		this.delivery = delivery;
		this.intro = intro;
		this.outro = outro;
	}

	@Override
	public String toString ()
	{
		// id is left out of this text.
		return "VASTMedia{url='" + url + '\'' + ", type='" + type + '\'' + ", bitrate=" + bitrate + ", width=" + width + ", height=" + height +
			   ", orientation=" + orientation + ", delivery=" + delivery + ", intro=" + intro + ", outro=" + outro + '}';
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		// Each write below mirrors one read in the Parcel constructor, so a field added here must
		// be added there at the same position.
		super.writeToParcel (out, flags);
		out.writeInt (bitrate);
		out.writeInt (width);
		out.writeInt (height);
		out.writeString (id);

		out.writeString (orientation);
		out.writeString (delivery);
		out.writeString (intro);
		out.writeString (outro);
	}
}
