/*
 * Extends VastResource with a companion's width, height and click-through string. Its Parcel
 * constructor and writeToParcel each call the base class first.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Companion resource. Its width, height and clickThrough follow the VastResource fields in the
 * parcel.
 */
public class VastCompanion extends VastResource {
	public static final Parcelable.Creator<VastCompanion> CREATOR =
		new Parcelable.Creator<VastCompanion>() {
			public VastCompanion createFromParcel(Parcel in) {
				return new VastCompanion(in);
			}

			public VastCompanion[] newArray(int size) {
				return new VastCompanion[size];
			}
		};
	public final int width;
	public final int height;

	public final String clickThrough;

	// implements Parcelable
	public VastCompanion(Parcel in) {
		// The base constructor must consume the flags, url and type first; reading width before it
		// would misalign every field.
		super(in);
		width = in.readInt();
		height = in.readInt();
		clickThrough = in.readString();
	}

	public VastCompanion(String url, String type, int width, int height, String clickThrough) {
		super(url, type);
		this.width = width;
		this.height = height;
		this.clickThrough = clickThrough;
	}

	public String toString() {
		// clickThrough is left out of this text.
		return "VASTCompanion" + "{" + "url='" + url + '\'' + ", type='" + type + '\'' + ", width=" + width + ", height=" + height + '}';
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Calling super first keeps the write order identical to the read order of the Parcel
		// constructor.
		super.writeToParcel(out, flags);
		out.writeInt(width);
		out.writeInt(height);
		out.writeString(clickThrough);
	}
}
