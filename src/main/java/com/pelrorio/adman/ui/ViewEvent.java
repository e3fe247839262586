/*
 * Wraps a SHOW, CLOSE or UPDATE action in an Event whose type, viewType, passes it to a Listener's
 * onViewEvent.
 */
package com.pelrorio.adman.ui;

import com.pelrorio.adman.event.Event;
import com.pelrorio.adman.event.EventType;

public class ViewEvent extends Event<ViewEvent.Action, ViewEvent.Listener> {
    /*
        Static
     */

    public static final EventType<Action, ViewEvent, ViewEvent.Listener> viewType = new EventType<Action, ViewEvent, Listener>("view") {
        @Override
        public void dispatch(ViewEvent event, Listener listener) {
            listener.onViewEvent(event);
        }
    };

    /*
        Public
     */

    public ViewEvent(Action type) {
        super(type);
    }

    /**
     * Every ViewEvent returns the same static viewType instance.
     */
    @Override
    public EventType<Action, ViewEvent, Listener> getEventType() {
        return viewType;
    }

    /*
        Exposed
     */

    public interface Listener extends com.pelrorio.adman.event.Listener {
        void onViewEvent(ViewEvent event);
    }

    public enum Action {
        SHOW, CLOSE, UPDATE
    }
}
