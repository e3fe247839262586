/*
 * Loads VAST ads for a list of requests and reports the outcome through RequestEvents. load checks
 * the throttle and a loading flag, then hands the requests to SourceLoader, which tries them one
 * after another until one yields inline ads, dispatching a LOAD event per attempt. The result or
 * final error comes back to load's callback, which feeds it into the throttle, keeps the cached ad
 * chains and dispatches SUCCESS, NONE or FAILED. Only one load runs at a time, tracked by the
 * loading flag shared between the call and its callback.
 */
package com.pelrorio.adman.source;

import android.util.Log;

import app.http.Callback;
import app.model.AdChain;
import app.model.AdElement;
import app.model.VastInlineAd;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.VastRequest;
import com.pelrorio.adman.device.Connectivity;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.event.RequestEvent.RequestState;
import com.pelrorio.adman.subscriber.AbstractSubscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches VAST ads one load at a time, gated by a RequestThrottle. Outcomes reach listeners only
 * as RequestEvents on the event dispatcher.
 */
public class VastSource extends AbstractSubscriber {
    private final static String TAG = "Adman." + VastSource.class.getSimpleName();

    /**
     * Shared by load and isAvailable; load's callbacks update it only through
     * RequestThrottle.recordResult.
     */
    private RequestThrottle throttle = new RequestThrottle();

    /**
     * True from the start of load until either callback runs, so overlapping loads are refused.
     */
    private boolean loading;
    /**
     * Ad chains reported by the loader, replaced on success and on VAST errors.
     */
    private List<AdChain> ads;

    @Override
    public String getName() {
        return "source";
    }

    public void load(final VastRequest[] requests) {
        boolean allowed = throttle.canRequest();
        // A call made while loading is dropped silently. Only a throttle refusal is reported,
        // tagged with the first request, or null for an empty array.
        if(loading || !allowed){
            Log.d(TAG, String.format("loading: %b, isAllowed: %b, verification: %s", loading, allowed, throttle.toString()));
            if(!allowed) {
                getAdman().getEventDispatcher().dispatch(new RequestEvent(requests.length > 0 ? requests[0] : null, RequestState.REQUEST_VERIFICATION_FAILED));
            }
            return;
        }
        // Set before the asynchronous call so a second load issued before the callback arrives is
        // rejected.
        loading = true;

        SourceLoader loader = new SourceLoader(getAdman());
        loader.load(requests, new Callback<VastResult>() {
            @Override
            public void onSuccess(VastResult result) {
                loading = false;
                ads = result.cachedAds;

                // Success resets the fail count and sets the cache period from these ads' Expires
                // values.
                RequestThrottle.recordResult(throttle, false, result.ads);
                getAdman().getEventDispatcher().dispatch(new RequestEvent(result.tag, RequestState.SUCCESS, result.ads, result.body));
            }

            @Override
            public void onError(Throwable exception) {
                loading = false;

                // Every error, including a response with no inline ads, counts as a failure and
                // clears lastReceived.
                RequestThrottle.recordResult(throttle, true, null);
                // NoAdsException must be tested first because it is a subclass of VastException.
                if (exception instanceof NoAdsException) {
                    NoAdsException noAdsException = (NoAdsException) exception;
                    ads = noAdsException.cachedAds;
                    getAdman().getEventDispatcher().dispatch(new RequestEvent(noAdsException.tag, RequestState.NONE, noAdsException.ads, noAdsException.body));
                } else if (exception instanceof VastException) {
                    VastException vastException = (VastException) exception;
                    ads = vastException.cachedAds;
                    getAdman().getEventDispatcher().dispatch(new RequestEvent(vastException.tag, RequestState.FAILED));
                } else {
                    // loading was already cleared above, so later loads are not blocked after this
                    // exception.
                    throw new RuntimeException("Unsupported exception", exception);
                }
            }
        });
    }

    @Override
    public EventType[] getEvents() {
        return new EventType[0];
    }

    /**
     * Logs the throttle state only when isCacheFresh returns false.
     */
    public boolean isAvailable() {
        boolean available = throttle.isCacheFresh();
        if (!available) {
            Log.d(TAG, throttle.toString());
        }

        return available;
    }

    /**
     * Failure of the last request tried, carrying the request and whatever response data was
     * parsed so the error callback can report it.
     */
    private static class VastException extends Exception {
        public final VastRequest tag;
        public final List<AdElement> ads;
        public final byte[] body;
        public final List<AdChain> cachedAds;

        public VastException(VastRequest tag, Throwable exception) {
            this(tag, null, null, null, exception);
        }

        public VastException(VastRequest tag, List<AdElement> ads, byte[] body, List<AdChain> cachedAds, Throwable exception) {
            this.tag = tag;
            this.ads = ads;
            this.body = body;
            this.cachedAds = cachedAds;
        }
    }


    /**
     * The response parsed but held no inline ads; load dispatches this as state NONE rather than
     * FAILED.
     */
    private static class NoAdsException extends VastException {
        public NoAdsException(VastRequest tag, List<AdElement> ads, byte[] body, List<AdChain> cachedAds) {
            super(tag, ads, body, cachedAds, null);
        }
    }

    private static class VastResult {
        public final VastRequest tag;
        public final List<AdElement> ads;
        public final byte[] body;
        public final List<AdChain> cachedAds;

        public VastResult(VastRequest tag, List<AdElement> ads, byte[] body, List<AdChain> cachedAds) {
            this.tag = tag;
            this.ads = ads;
            this.body = body;
            this.cachedAds = cachedAds;
        }
    }

    private static class SourceLoader extends app.vast.VastLoader {

        private final AdmanApi adman;

        public SourceLoader(AdmanApi adman) {
            this.adman = adman;
        }

        /**
         * Collects query parameters for one attempt. These are the SDK version, the default locale
         * with underscores turned to hyphens (en_US becomes en-US), and the audio route and
         * network type, each sent only when it is not NONE.
         */
        private String buildUrl(VastRequest vast) {
            final Map<String, String> params = new HashMap<>();

            params.put("version", adman.getVersion());

            Locale locale = Locale.getDefault();
            params.put("lang", locale.toString().replace("_", "-"));

            Connectivity.AudioRoute audioRoute = Connectivity.getAudioRoute(adman.getContext());
            if (audioRoute != Connectivity.AudioRoute.NONE) {
                params.put("audio_output", audioRoute.label);
            }

            Connectivity.NetworkType networkType = Connectivity.getNetworkType(adman.getContext());
            if (networkType != Connectivity.NetworkType.NONE) {
                params.put("network_type", networkType.label);
            }

            // Dispatched for every attempt, including fallbacks, so StatisticSource sends one
            // request action per tag tried. Listeners receive the parameters before the URL is
            // built.
            adman.getEventDispatcher().dispatch(new RequestEvent(vast, RequestState.LOAD, params));
            return vast.buildUrl(adman.getUserId(), params);
        }

        // Tries the requests in order until one returns inline ads or all have failed
        private void loadAt(final int index, final VastRequest[] tags, final Callback<VastResult> callback) {
            // index is always within tags: load starts at 0 on a non-empty array, and onError
            // recurses only while a next tag exists.
            final VastRequest tag = tags[index];

            String url = buildUrl(tag);
            Log.d(TAG, "request: " + url);

            Callback<AdChain> chainCallback = new Callback<AdChain>() {
                @Override
                public void onSuccess(final AdChain chain) {
                    Log.d(TAG, "response: " + chain);
                    Log.d(TAG, "onSuccess: " + chain);
                    // Only the presence of inline ads decides success; the result still carries
                    // the unfiltered chain.ads.
                    final List<VastInlineAd> ads = VastInlineAd.filterInline(chain.ads);

                    if (ads == null || ads.size() == 0) {
                        // Routing through this callback's own onError makes an ad-less response
                        // fall through to the next tag, just like a network error. loadedAds comes
                        // from VastLoader.
                        onError(new NoAdsException(tag,
                                chain != null ? chain.ads : null,
                                chain != null ? chain.payload : null,
                                loadedAds));
                    } else {
                        callback.onSuccess(new VastResult(tag, chain.ads, chain.payload, loadedAds));
                    }
                }

                @Override
                public void onError(Throwable exception) {
                    Log.d(TAG, "onFail: " + exception.getLocalizedMessage());
                    exception.printStackTrace();

                    // Example with three tags: a network error on the first and an empty response
                    // on the second both move on to the third. Only the third's outcome reaches
                    // callback, so earlier errors are logged and dropped.
                    if (index < tags.length - 1) {
                        loadAt(index + 1, tags, callback);
                    } else if (!(exception instanceof VastException)) {
                        callback.onError(new VastException(tag, exception));
                    } else {
                        callback.onError(exception);
                    }
                }
            };

            getWithParams(url, getHeaders(), chainCallback);
        }

        private Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", adman.getContext().getPackageName());

            return headers;
        }

        public void load(final VastRequest[] tags, final Callback<VastResult> callback) {
            // An empty array fails at once with a null tag, which VastSource reports as FAILED.
            if (tags.length == 0) {
                callback.onError(new VastException(null, new ArrayIndexOutOfBoundsException()));
            } else {
                loadAt(0, tags, callback);
            }
        }
    }

}
