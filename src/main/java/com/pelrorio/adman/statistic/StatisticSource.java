/*
 * Turns request lifecycle events into live-statistics actions sent through LiveTracker. It
 * subscribes to request events and maps LOAD, SUCCESS and FAILED to request, fetched and
 * request_error.
 */
package com.pelrorio.adman.statistic;

import com.pelrorio.adman.VastRequest;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.subscriber.AbstractSubscriber;

public class StatisticSource extends AbstractSubscriber implements RequestEvent.RequestListener {

    private LiveTracker tracker;

    public StatisticSource() {
        tracker = new LiveTracker();
    }

    @Override
    public String getName() {
        return "statistic";
    }

    public void sendAction(VastRequest tag, String action) {
        tracker.sendAction(getAdman(), tag, action);
    }

    @Override
    public void onEvent(RequestEvent event) {
        String action = null;
        // Other states, such as NONE and REQUEST_VERIFICATION_FAILED, leave action null and send
        // nothing.
        switch (event.getType()) {
            case LOAD:
                action = "request";
                break;
            case SUCCESS:
                action = "fetched";
                break;
            case FAILED:
                action = "request_error";
                break;
        }
        if (action != null) {
            // The action is tagged with adman's current request, not the event's own request.
            sendEvent(action);
        }
    }

    public void sendEvent(String action) {
        tracker.sendEvent(getAdman(), action);
    }

    @Override
    public EventType[] getEvents() {
        return new EventType[] {RequestEvent.requestType};
    }

    public void sendLoad() {
        // Uses a new tracker rather than the field; both send actions the same way.
        LiveTracker tracker = new LiveTracker();

        tracker.sendEvent(getAdman(), "load");
    }
}
