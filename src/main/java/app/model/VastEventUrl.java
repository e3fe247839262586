package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tracking URL for one event; offset is kept as the raw string.
 */
public class VastEventUrl implements Parcelable {
	public static final Parcelable.Creator<VastEventUrl> CREATOR = new Parcelable.Creator<VastEventUrl>() {
		public VastEventUrl createFromParcel(Parcel in) {
			return new VastEventUrl(in);
		}

		public VastEventUrl[] newArray(int size) {
			return new VastEventUrl[size];
		}
	};

	public final String url;
	public final String event;
	public final String offset;

	protected int flags = 0;

	public VastEventUrl(Parcel in) {
		flags = in.readInt();
		url = in.readString();
		event = in.readString();
		offset = in.readString();
	}

	public VastEventUrl(String url, String event, String offset) {
		this.url = url;
		this.event = event;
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

		out.writeString(url);
		out.writeString(event);
		out.writeString(offset);
	}
}
