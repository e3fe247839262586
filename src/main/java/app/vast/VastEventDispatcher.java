/*
 * Sends VAST tracking pings as HTTP GETs whose responses are only closed. Instance methods pick
 * URLs from a VastAdSource by event name, by a playback time point or percentage, or from the
 * impression, error and click lists; static helpers send any URL list and the tracking events of
 * one dialog step's panel.
 */
package app.vast;

import android.annotation.SuppressLint;
import android.util.Log;

import app.http.Callback;
import app.http.Request;
import app.model.AdNode;
import app.model.Panel;
import app.model.TrackingEvent;
import app.model.VastEventUrl;

import java.util.List;

import okhttp3.Response;

public class VastEventDispatcher {

    private static final String TAG = VastEventDispatcher.class.getSimpleName();
    protected final VastAdSource source;

    public VastEventDispatcher(VastAdSource vastAdSource) {
        source = vastAdSource;
    }

    /**
     * A null node, panel or children array sends nothing; only TrackingEventsChild children
     * contribute, each of their URLs once.
     */
    public static void dispatchDialogStep(AdNode node) {
        Panel.Child[] children = null;
        if (node != null) {
            Panel panel = node.panel;
            if (panel != null) {
                children = panel.children;
            }
        }
        if (children == null) {
            return;
        }

        Log.d(TAG, "dialog step: " + node.id);

        for (Panel.Child panelChild : children) {
            if (panelChild instanceof Panel.TrackingEventsChild) {
                List<VastEventUrl> list = ((Panel.TrackingEventsChild) panelChild).content;

                for (VastEventUrl eventUrl : list) {
                    sendGet(eventUrl.url);
                }
            }
        }
    }

    public static void dispatchUrls(List<String> urls) {
        for (String url : urls) {
            sendGet(url);
        }
    }

    public static void sendGet(String url) {
        Log.d(TAG, "GET: " + url);
        // A new request object per URL, so pings do not share state.
        new UrlCaller().get(url);
    }

    protected void dispatchErrorUrls() {
        dispatchUrls(source.getErrorUrls());
    }

    /**
     * Takes whole seconds. Example: 3725 gives 1:02:05 and 1:02:05.000, and progress entries whose
     * offset matches either string are sent.
     */
    @SuppressLint("DefaultLocale")
    public void dispatchProgress(int progress) {
        int hours = progress / 3600;
        int minutes = (progress % 3600) / 60;
        int seconds = progress % 60;
        String timePoint = String.format("%d:%02d:%02d", hours, minutes, seconds);
        String timePointMs = String.format("%d:%02d:%02d.000", hours, minutes, seconds);
        for (VastEventUrl eventUrl : source.getTrackingEvents()) {
            if (eventUrl.event.equals(TrackingEvent.progress.name())
                    && (eventUrl.offset.equals(timePoint) || eventUrl.offset.equals(timePointMs))) {
                sendGet(eventUrl.url);
            }
        }
    }

    /**
     * Impression returns early after also sending the ad tree's root dialog step. Error and click
     * send only the source's error or click lists, not tracking entries with those names; every
     * other event goes by name.
     */
    public void dispatch(TrackingEvent event) {
        Log.d(TAG, "dispatch: " + event.name());
        switch (event) {
            case impression:
                dispatchImpressionUrls();
                dispatchDialogStep(source.getAdTree());
                return;
            case error:
                dispatchErrorUrls();
                break;
            case click:
                dispatchClickUrls();
                break;
            default:
                dispatchEvent(event);
        }
    }

    public void dispatch(String str) {
        try {
            // valueOf is case-sensitive; any string that matches no constant is sent as a custom
            // tracking event name.
            dispatch(TrackingEvent.valueOf(str));
        } catch (IllegalArgumentException e) {
            dispatchEvent(str);
        }
    }

    protected void dispatchImpressionUrls() {
        dispatchUrls(source.getImpressionUrls());
    }

    /**
     * Example: 25 sends progress entries with offset 25% and then the firstQuartile entries;
     * values other than 25, 50 and 75 match only percentage offsets.
     */
    public void dispatchPercent(int progress) {
        String str = progress + "%";
        for (VastEventUrl eventUrl : source.getTrackingEvents()) {
            if (eventUrl.event.equals(TrackingEvent.progress.name()) && eventUrl.offset.equals(str)) {
                sendGet(eventUrl.url);
            }
        }
        if (progress == 25) {
            dispatchEvent(TrackingEvent.firstQuartile);
        }
        if (progress == 50) {
            dispatchEvent(TrackingEvent.midpoint);
        }
        if (progress == 75) {
            dispatchEvent(TrackingEvent.thirdQuartile);
        }
    }

    protected void dispatchEvent(TrackingEvent event) {
        dispatchEvent(event.name());
    }

    /**
     * Every tracking entry whose event equals the name is sent, so duplicates are sent more than
     * once.
     */
    protected void dispatchEvent(String event) {
        for (VastEventUrl eventUrl : source.getTrackingEvents()) {
            if (eventUrl.event.equals(event)) {
                sendGet(eventUrl.url);
            }
        }
    }

    protected void dispatchClickUrls() {
        dispatchUrls(source.getClickUrls());
    }

    /**
     * Closing the response frees its connection; the body and callback are ignored.
     */
    private static final class UrlCaller extends Request<Void> {
        @Override
        protected void handleResponse(Response response, Callback<Void> callback) {
            if (response != null) {
                response.close();
            }
        }
    }
}
