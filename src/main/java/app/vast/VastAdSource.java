/*
 * Answers questions about one parsed inline VAST ad held in the public field ad, returning null,
 * -1, false or a new empty list while ad is null. Choice among media files and companions goes to
 * creativeSelector; when the ad has an ad tree, media files and duration come from the tree's
 * panel children instead of the ad's own fields.
 */
package app.vast;

import app.model.AdNode;
import app.model.Panel;
import app.model.VastCompanion;
import app.model.VastEventUrl;
import app.model.VastInlineAd;
import app.model.VastMediaFile;

import java.util.ArrayList;
import java.util.List;

public class VastAdSource {

    protected CreativeSelector creativeSelector = new CreativeSelector();
    /**
     * Read on every call, so assigning a new ad changes all later answers.
     */
    public VastInlineAd ad;

    public AdNode getAdTree() {
        return ad == null ? null : ad.adTree;
    }

    public VastMediaFile getAdForOrientation(boolean isPortrait) {
        if(ad == null){
            return null;
        }
        // Example: true passes "portrait" to the selector along with the candidate media files.
        String orientation = isPortrait ? "portrait" : "landscape";
        return creativeSelector.selectMediaFile(
                ad.hasAdTree() ? Panel.collectMediaItems(ad.adTree.panel.children) : ad.mediaFiles,
                orientation);
    }

    public int getDuration() {
        if (ad == null) {
            return -1;
        }
        // Without an ad this returns -1. With a tree, the value comes from the tree's media duration
        // instead of durationMillis.
        return ad.hasAdTree() ? Panel.findMediaDuration(ad.adTree.panel.children) : ad.durationMillis;
    }

    public List<String> getImpressionUrls() {
        // The ad's own list is returned, not a copy, so callers that change it change the ad.
        return ad == null ? new ArrayList<>() : ad.impressionUrls;
    }

    public List<VastEventUrl> getTrackingEvents() {
        return ad == null ? new ArrayList<>() : ad.trackingEvents;
    }

    public List<String> getClickUrls() {
        return ad == null ? new ArrayList<>() : ad.videoClicks.clickTrackingUrls;
    }

    public String getClickThroughUrl() {
        if(ad == null){
            return null;
        }
        // Falls back to the selected companion's click-through. Returns null when neither is
        // present. Requires ad.videoClicks to be non-null.
        String url = ad.videoClicks.clickThroughUrl;
        if (url == null) {
            VastCompanion vastCompanion = creativeSelector.selectCompanion(ad.companions);
            if (vastCompanion != null) {
                url = vastCompanion.clickThrough;
            }
        }
        return url;
    }

    public CreativeSelector getCreativeSelector() {
        return creativeSelector;
    }

    public List<String> getErrorUrls() {
        return ad == null ? new ArrayList<>() : ad.errorUrls;
    }

    public boolean isVideoAd() {
        return ad == null ? false : ad.isVideoAd();
    }

    public boolean isVoiceAd() {
        return ad == null ? false : ad.isVoiceAd();
    }
}
