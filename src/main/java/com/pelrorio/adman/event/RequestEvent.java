/*
 * Reports how an ad request for a given VastRequest went: loading, success, failure, no ad, or
 * failed verification. Each constructor fills a different subset of request parameters, AdElement
 * list and raw response body, and the telescoping chain sets the rest to null. requestType, named
 * "request", delivers each event to RequestListener.onEvent.
 */
package com.pelrorio.adman.event;

import app.model.AdElement;
import com.pelrorio.adman.VastRequest;

import java.util.List;
import java.util.Map;

public class RequestEvent extends Event<RequestEvent.RequestState, RequestEvent.RequestListener> {
    public static enum RequestState {
        REQUEST_VERIFICATION_FAILED,
        LOAD,
        FAILED,
        NONE,
        SUCCESS,
    }

    public final VastRequest config;
    public final Map<String, String> params;
    public final List<AdElement> files;
    /**
     * Stored as the reference passed in; null unless a constructor taking files and body was used.
     */
    public final byte[] body;

    public static final EventType<RequestState, RequestEvent, RequestEvent.RequestListener> requestType = new EventType<RequestState, RequestEvent, RequestEvent.RequestListener>("request") {
        @Override
        public void dispatch(RequestEvent event, RequestListener listener) {
            listener.onEvent(event);
        }
    };

    public RequestEvent(VastRequest config, RequestState state) {
        this(config, state, null, null, null);
    }

    /**
     * Carries the AdElement list together with the raw body; params stays null.
     */
    public RequestEvent(VastRequest config, RequestState state, List<AdElement> files, byte[] body) {
        this(config, state, null, files, body);
    }

    /**
     * Carries only request parameters; files and body stay null.
     */
    public RequestEvent(VastRequest config, RequestState state, Map<String, String> params) {
        this(config, state, params, null, null);
    }

    public RequestEvent(VastRequest config, RequestState state, Map<String, String> params, List<AdElement> files, byte[] body) {
        super(state);
        this.config = config;
        this.params = params;
        this.files = files;
        this.body = body;
    }

    @Override
    public EventType<RequestState, RequestEvent, RequestListener> getEventType() {
        return requestType;
    }

    public interface RequestListener extends Listener {
        void onEvent(RequestEvent event);
    }
}
