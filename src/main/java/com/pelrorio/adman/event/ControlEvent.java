/*
 * Asks for a control action, such as start, pause, skip, a click or close, with an optional
 * ControlType saying which mode it applies to. controlType, named "control", delivers each event
 * to ControlListener.onEvent.
 */
package com.pelrorio.adman.event;

public class ControlEvent extends Event<ControlEvent.ControlAction, ControlEvent.ControlListener> {
    public static enum ControlAction {
        PREPARE,
        START,
        PAUSE,
        RESUME,
        SKIP,
        CLICK,
        CLICK_POSITIVE,
        CLICK_NEGATIVE,
        RESTART,
        CLOSE
    }

    public static enum ControlType {
        ADMAN,
        ADMAN_VOICE
    }

    public static final EventType<ControlAction, ControlEvent, ControlListener> controlType = new EventType<ControlAction,ControlEvent,ControlListener>("control") {
        @Override
        public void dispatch(ControlEvent event, ControlListener listener) {
            listener.onEvent(event);
        }
    };

    /**
     * Null when the one-argument constructor is used; otherwise one of ControlType's two values,
     * fixed for the event's lifetime.
     */
    public final ControlType mode;

    public ControlEvent(ControlAction action) {
        this(action, null);
    }

    public ControlEvent(ControlAction action, ControlType mode) {
        super(action);
        this.mode = mode;
    }

    @Override
    public EventType<ControlAction, ControlEvent, ControlListener> getEventType() {
        return controlType;
    }

    public interface ControlListener extends Listener {
        void onEvent(ControlEvent event);
    }
}
