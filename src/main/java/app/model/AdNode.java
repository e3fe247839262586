/*
 * A node in a tree of ads, with an id, a panel, a response URL and a list of AdEntry children, any
 * of which may carry a nested AdNode. findNodeById walks the whole tree depth-first, while
 * findEntry searches only this node's own entries.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AdNode implements Parcelable {
	public static final Parcelable.Creator<AdNode> CREATOR = new Parcelable.Creator<AdNode>() {
		public AdNode createFromParcel(Parcel in) {
			return new AdNode(in);
		}

		public AdNode[] newArray(int size) {
			return new AdNode[size];
		}
	};

	public final String id;
	public final Panel panel;
	public final List<AdEntry> entries;
	public final String responseUrl;

	public AdNode(String id, Panel panel, List<AdEntry> entries, String responseUrl) {
		this.id = id;
		this.panel = panel;
		this.entries = entries;
		this.responseUrl = responseUrl;
	}

	public AdNode(Parcel in) {
		id = in.readString();
		panel = in.readParcelable(Panel.class.getClassLoader());
		entries = AdEntry.readEntries(in);
		responseUrl = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public String toString() {
		int size = entries == null ? 0 : entries.size();
		// Requires a non-null panel. Entries may be null.
		return id + "; " + size + "; " + panel.toString() + "; " + responseUrl;
	}

	/**
	 * Checks the node itself, then recurses into each entry's nested node in list order, returning
	 * the first case-insensitive id match; the starting node and every visited id must be
	 * non-null.
	 */
	public static AdNode findNodeById(AdNode node, String id)
	{
		if (node.id.equalsIgnoreCase(id)) {
			return node;
		}
		if (!node.hasEntries()) {
			return null;
		}
		for (AdEntry entry: node.entries) {
			if (entry.nestedNode == null) {
				continue;
			}
			AdNode found = findNodeById(entry.nestedNode, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public AdEntry findEntry(String param) {
		if (!hasEntries()) {
			return null;
		}

		for (AdEntry node: entries) {
			// The first entry whose name equals param, or whose text contains it, wins, with case
			// ignored in both checks; later matches are not considered.
			if (node.matchesName(param) || node.containsText(param)) {
				return node;
			}
		}

		return null;
	}

	public boolean hasEntries() {
		return entries != null && entries.size() > 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeParcelable(panel, 0);
		AdEntry.writeEntries(out, entries);
		out.writeString(responseUrl);
	}
}
