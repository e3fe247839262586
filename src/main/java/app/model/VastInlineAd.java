/*
 * An inline ad, which adds media files, companions, extension tracking nodes keyed by name, a skip
 * offset, an ad tree and a duration to the common fields of AdElement. It is parcelled by
 * appending these fields after the AdElement fields, in one fixed order. Its type string decides
 * whether it counts as a video ad. A non-video ad counts as a voice ad when it has a "response"
 * extension or an ad tree.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.vast.VastTrackingNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VastInlineAd extends AdElement {
	public static final Parcelable.Creator<VastInlineAd> CREATOR =
		new Parcelable.Creator<VastInlineAd>() {
			public VastInlineAd createFromParcel(Parcel in) {
				return new VastInlineAd(in);
			}

			public VastInlineAd[] newArray(int size) {
				return new VastInlineAd[size];
			}
		};
	public final List<VastMediaFile> mediaFiles;
	public final List<VastCompanion> companions;
	public final Map<String, VastTrackingNode> extensions;
	public final SkipOffset skipOffset;
	public final AdNode adTree;
	public final int durationMillis;

	public VastInlineAd(Parcel in) {
		super(in);
		// The read order here must match writeToParcel exactly: skip offset, media files,
		// companions, extensions map, ad tree, then duration.
		skipOffset = in.readParcelable(SkipOffset.class.getClassLoader());
		mediaFiles = new ArrayList<VastMediaFile>();
		in.readList(mediaFiles, VastMediaFile.class.getClassLoader());
		companions = new ArrayList<VastCompanion>();
		in.readList(companions, VastCompanion.class.getClassLoader());
		extensions = new HashMap<String, VastTrackingNode>();
		in.readMap(extensions, VastTrackingNode.class.getClassLoader());
		adTree = in.readParcelable(AdNode.class.getClassLoader());
		durationMillis = in.readInt();
	}

	public VastInlineAd(String id, Integer sequence, List<String> errorUrls, List<String> impressionUrls, List<VastEventUrl> eventUrls,
					LabelSet videoClicks, List<VastMediaFile> mediaFiles, List<VastCompanion> companions, Map<String, VastTrackingNode> extensions,
					SkipOffset skipOffset, String adSystem, AdNode adTree, int durationMillis, String type) {
		super(id, type, sequence, errorUrls, impressionUrls, eventUrls, videoClicks, adSystem);
		this.mediaFiles = mediaFiles;
		this.companions = companions;
		this.extensions = extensions;
		this.skipOffset = skipOffset;
		this.adTree = adTree;
		this.durationMillis = durationMillis;
	}

	/**
	 * Keeps only the elements whose runtime class is VastInlineAd or a subclass, in their original
	 * order; the input list is not changed.
	 */
	public static List<VastInlineAd> filterInline(List<AdElement> adsAll)
	{
		List<VastInlineAd> adsList = new ArrayList<VastInlineAd>();
		for (AdElement ad: adsAll) {
			if (ad instanceof VastInlineAd) {
				adsList.add((VastInlineAd)ad);
			}
		}
		return adsList;
	}

	public boolean hasAdTree()
	{
		return adTree != null;
	}

	public boolean isVideoAd()
	{
		return Panel.isDialogVideo(type);
	}

	public boolean isVoiceAd()
	{
		// extensions must be non-null here, since containsKey is called on it for every non-video
		// ad.
		return !isVideoAd () && (extensions.containsKey ("response") || hasAdTree ());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(skipOffset, 0);
		out.writeList(mediaFiles);
		out.writeList(companions);
		out.writeMap(extensions);
		out.writeParcelable(adTree, 0);
		out.writeInt(durationMillis);
	}
}
