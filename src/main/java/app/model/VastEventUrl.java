/*
 * Pairs a tracking event name with the URL to call and an offset string, all carried through a
 * Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VastEventUrl implements Parcelable {
	public static final Parcelable.Creator<VastEventUrl> CREATOR = new Parcelable.Creator<VastEventUrl>() {
		public VastEventUrl createFromParcel(Parcel in) {
			return new VastEventUrl(in);
		}

		public VastEventUrl[] newArray(int size) {
			return new VastEventUrl[size];
		}
	};

	public final String event;
	public final String url;
	public final String offset;

	protected int flags = 0;

	public VastEventUrl(Parcel in) {
		// The first int is the slot that writeToParcel fills with 0, so a parcelled copy always
		// has flags of 0, and describeContents then reports 0.
		flags = in.readInt();
		event = in.readString();
		url = in.readString();
		offset = in.readString();
	}

	public VastEventUrl(String event, String url, String offset) {
		this.event = event;
		this.url = url;
		this.offset = offset;
	}

	@Override
	public int describeContents() {
		// Save flags
		return flags;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Flags slot
		out.writeInt(0);

		out.writeString(event);
		out.writeString(url);
		out.writeString(offset);
	}
}
