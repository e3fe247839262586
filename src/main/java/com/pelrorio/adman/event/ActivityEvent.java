/*
 * Carries an Android activity together with a resumed or stopped state through the event
 * dispatcher. Its single EventType, named "inside", routes each event to ActivityListener.onEvent.
 */
package com.pelrorio.adman.event;

import android.app.Activity;

public class ActivityEvent extends Event<ActivityEvent.ActivityState, ActivityEvent.ActivityListener> {
    public static enum ActivityState {
        ON_RESUMED,
        ON_STOPPED
    }

    /**
     * Each ActivityEvent returns this one instance from getEventType, so the dispatcher files
     * every activity event under this single key, whatever its state.
     */
    public static final EventType<ActivityState, ActivityEvent, ActivityEvent.ActivityListener> insideType = new EventType<ActivityState, ActivityEvent, ActivityEvent.ActivityListener>("inside") {
        @Override
        public void dispatch(ActivityEvent event, ActivityEvent.ActivityListener listener) {
            listener.onEvent(event);
        }
    };
    private final Activity activity;

    public ActivityEvent(ActivityState state, Activity activity) {
        super(state);
        this.activity = activity;
    }

    @Override
    public EventType<ActivityState, ActivityEvent, ActivityListener> getEventType() {
        return insideType;
    }

    public Activity getActivity() {
        return activity;
    }

    public interface ActivityListener extends Listener {
        void onEvent(ActivityEvent event);
    }
}
