/*
 * One named entry in an ad tree, holding a name, a sequence number, optional text and an optional
 * nested AdNode, so that AdEntry and AdNode nest recursively. Entries can be matched by name or by
 * text. readEntries and writeEntries store a list as a count followed by each entry as a
 * parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AdEntry implements Parcelable {
	public static final Parcelable.Creator<AdEntry> CREATOR = new Parcelable.Creator<AdEntry>() {
		public AdEntry createFromParcel(Parcel in) {
			return new AdEntry(in);
		}

		public AdEntry[] newArray(int size) {
			return new AdEntry[size];
		}
	};

	public final String name;
	public final Integer sequence;
	public final AdNode nestedNode;
	public final String text;

	public AdEntry(Parcel in) {
		name = in.readString();
		sequence = in.readInt();
		// A marker byte records whether a nested node follows, and writeToParcel writes the same
		// byte so the two stay aligned.
		boolean isNestedNode = in.readByte() > 0;
		nestedNode = isNestedNode ? in.readParcelable(AdNode.class.getClassLoader()) : null;
		text = in.readString();
	}

	public AdEntry(String name, Integer sequence, AdNode nestedNode, String text) {
		this.name = name;
		this.sequence = sequence;
		this.nestedNode = nestedNode;
		this.text = text;
	}

	public static List<AdEntry> readEntries(Parcel src) {
		int len = src.readInt();
		// A zero count yields null rather than an empty list, so an empty list written by
		// writeEntries reads back as null.
		if (len == 0) {
			return null;
		}
		else {
			List<AdEntry> arr = new ArrayList<AdEntry>();
			for (int i = 0; i < len; i++) {
				arr.add(src.readParcelable(AdEntry.class.getClassLoader()));
			}
			return arr;
		}
	}

	public static void writeEntries(Parcel dst, List<AdEntry> arr) {
		int len = arr != null ? arr.size() : 0;
		dst.writeInt(len);
		if (len == 0) {
			return;
		}
		else {
			for (AdEntry entry : arr) {
				dst.writeParcelable(entry, 0);
			}
		}
	}

	public int describeContents() {
		return 0;
	}

	public String toString() {
		int valid = nestedNode == null ? 0 : 1;
		return name + "; " + sequence + "; " + valid + ";" + text;
	}

	public boolean matchesName(String param) {
		if (name == null) {
			return false;
		}
		return name.equalsIgnoreCase(param);
	}

	public boolean containsText(String text) {
		if (this.text == null) {
			return false;
		}
		// Both sides are lowercased, so the match ignores case; the argument must be non-null.
		return this.text.toLowerCase().contains(text.toLowerCase());
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(sequence);
		boolean isNestedNode = nestedNode != null;
		out.writeByte((byte)(isNestedNode ? 1 : 0));
		if (isNestedNode) {
			out.writeParcelable(nestedNode, 0);
		}
		out.writeString(text);
	}
}
