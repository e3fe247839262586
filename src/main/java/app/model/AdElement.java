package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcel layout is flags, id, type, sequence, three lists, creative, then adSystem. The parcel
 * constructor reads in this order, and subclasses append their fields after it.
 */
public class AdElement implements Parcelable {

	public static final Parcelable.Creator<AdElement> CREATOR = new Parcelable.Creator<AdElement>() {
		public AdElement createFromParcel(Parcel in) {
			return new AdElement(in);
		}

		public AdElement[] newArray(int size) {
			return new AdElement[size];
		}
	};

	// implements Parcelable
	protected int contentFlags = 0;
	public final String adSystem;
	public final String id;
	public final String type;
	public final Integer sequence;
	public final List<String> errorUrls;
	public final List<String> impressionUrls;
	public final List<VastEventUrl> trackingEvents;
	public final LabelSet videoClicks;

	public AdElement(Parcel in) {
		// Read contentFlags in constructor
		contentFlags = in.readInt();

		id = in.readString();
		type = in.readString();
		// A null sequence is written as 0, so it comes back as 0, not null.
		sequence = in.readInt();
		errorUrls = new ArrayList<String>();
		in.readList(errorUrls, String.class.getClassLoader());
		// optional, tracking, can be empty
		impressionUrls = new ArrayList<String>();
		in.readList(impressionUrls, String.class.getClassLoader());
		trackingEvents = new ArrayList<VastEventUrl>();
		in.readList(trackingEvents, VastEventUrl.class.getClassLoader());

		videoClicks = in.readParcelable(LabelSet.class.getClassLoader());

		adSystem = in.readString();
	}

	public AdElement(String id, String type, Integer sequence, List<String> errors, List<String> impressions, List<VastEventUrl> trackings,
	                 LabelSet videoClicks, String adSystem) {
		this.id = id;
		this.type = type;

		this.sequence = sequence;
		this.errorUrls = errors;
		this.impressionUrls = impressions;
		this.trackingEvents = trackings;

		this.videoClicks = videoClicks;
		this.adSystem = adSystem;
	}

	/**
	 * Parses [[hh:]mm:]ss[.fff] into milliseconds, e.g. "00:01:30.250" gives 90250. The fraction
	 * is added as a plain number, so ".5" adds 5 ms. Returns -1 only when no hour, minute or
	 * second part parses; missing or unparsable parts count as 0.
	 */
	public static int parseTimeMillis(String text)
	{
		String[] paramsFull = text.split("\\.");
		String[] paramsShort = paramsFull.length > 0 ? paramsFull[0].split(":") : new String[0];
		// Don't care if it fails
		int millis = paramsFull.length > 1 ? parseIntOrDefault(paramsFull[1], 0) : 0;
		int seconds = paramsShort.length > 0 ? parseIntOrDefault(paramsShort[paramsShort.length - 1], -1) : -1;
		int minutes = paramsShort.length > 1 ? parseIntOrDefault(paramsShort[paramsShort.length - 2], -1) : -1;
		int hours = paramsShort.length > 2 ? parseIntOrDefault(paramsShort[paramsShort.length - 3], -1) : -1;

		if (hours < 0 && minutes < 0 && seconds < 0) {
			return -1;
		}

		if (hours < 0) {
			hours = 0;
		}

		if (minutes < 0) {
			minutes = 0;
		}

		if (seconds < 0) {
			seconds = 0;
		}

		millis += (hours * 60 * 60 + minutes * 60 + seconds) * 1000;

		return millis;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for null as well, so null also yields the
	 * default.
	 */
	public static int parseIntOrDefault(String text, int defaultValue)
	{
		try {
			return Integer.valueOf(text);
		}
		catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	@Override
	public int describeContents() {
		// Save contentFlags in describeContents
		return contentFlags;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Save contentFlags in writeToParcel
		out.writeInt(contentFlags);

		out.writeString(id);
		out.writeString(type);
		// save null or integer
		out.writeInt(sequence == null ? 0 : sequence);
		out.writeList(errorUrls);
		out.writeList(impressionUrls);
		out.writeList(trackingEvents);

		// Null video clicks are written as a null marker and read back as null.
		out.writeParcelable(videoClicks, 0);

		out.writeString(adSystem);
	}
}
