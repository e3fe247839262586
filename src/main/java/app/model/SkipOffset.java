/*
 * Describes when an ad may be skipped, either as a percentage of its duration or as a time value.
 * The value is parsed from text and carried through a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SkipOffset implements Parcelable
{
	private static final String tag = SkipOffset.class.getSimpleName();

	public int offset;
	public boolean isPercent;

	public SkipOffset(int offsetValue)
	{
		this(offsetValue, false);
	}

	public SkipOffset(int offsetValue, boolean percent)
	{
		offset = offsetValue;
		isPercent = percent;
	}

	public SkipOffset(Parcel in)
	{
		// No contentFlags
		in.readInt ();
		// The read just before this one discards the zero slot that writeToParcel puts first, so
		// offset and isPercent stay aligned.
		offset = in.readInt ();
		isPercent = in.readInt () > 0;
	}
	
	/**
	 * Text ending in % must hold an integer from 0 to 100, so "25%" gives offset 25 as a percent.
	 * Any other text goes through parseTimeMillis, so "00:00:05.500" gives 5500. Any failure logs
	 * a warning and returns null.
	 */
	public static final SkipOffset parseSkipOffset(String skipOffsetStr)
	{
		int length = skipOffsetStr.length ();

		// Percent-based offset
		if (skipOffsetStr.endsWith ("%")) {
			int skipOffset = AdElement.parseIntOrDefault (skipOffsetStr.substring (0, length - 1), -1);

			if (skipOffset <= -1 || skipOffset > 100) {
				Log.w (tag, "Parse SkipOffset failed: " + skipOffsetStr);
				return null;
			}
			else {
				return new SkipOffset (skipOffset, true);
			}
		}
		else {
			// Time formatted offset
			int skipOffset = AdElement.parseTimeMillis (skipOffsetStr);

			if (skipOffset < 0) {
				Log.w (tag, "Parse SkipOffset failed: " + skipOffsetStr);
				return null;
			}
			else {
				return new SkipOffset (skipOffset, false);
			}
		}
	}

	public static final boolean isSkippableAt (SkipOffset offset, int second, int duration)
	{
		if (offset.isPercent) {
			// Don't allow to skip unknown length
			if (duration == 0) {
				return false;
			}

			// Integer division truncates, so second 30 of duration 120 gives 25 and passes a 25%
			// offset. A second beyond the duration gives more than 100 and fails.
			int percent = second * 100 / duration;
			return percent <= 100 && percent >= offset.offset;
		}
		else {
			// The stored value is compared unchanged, so second must be in the same unit as
			// offset.
			return second >= offset.offset;
		}
	}

	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		// contentFlags
		out.writeInt (0);

		out.writeInt (offset);
		out.writeInt (isPercent ? 1 : 0);
	}

	public static final Parcelable.Creator<SkipOffset> CREATOR = new Parcelable.Creator<SkipOffset>()
	{
		public SkipOffset createFromParcel (Parcel in)
		{
			return new SkipOffset(in);
		}

		public SkipOffset[] newArray (int size)
		{
			return new SkipOffset[size];
		}
	};
}
