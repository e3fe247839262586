/*
 * Announces ad states such as READY, STARTED, COMPLETED or SKIPPED, carrying nothing but the
 * state. adType, named "adman", hands each event to AdmanListener.onEvent.
 */
package com.pelrorio.adman.event;

public class AdmanEvent extends Event<AdmanEvent.AdmanState, AdmanEvent.AdmanListener> {
    public static enum AdmanState {
        PREPARE,
        NONE,
        FAILED,
        READY,
        STARTED,
        ALMOST_COMPLETE,
        COMPLETED,
        SKIPPED
    }

    /**
     * Every AdmanEvent returns this object, so one registration against it receives all ad states.
     */
    public static final EventType<AdmanState, AdmanEvent, AdmanListener> adType = new EventType<AdmanState,AdmanEvent,AdmanListener>("adman") {
        @Override
        public void dispatch(AdmanEvent event, AdmanListener listener) {
            listener.onEvent(event);
        }
    };

    public AdmanEvent(AdmanState state) {
        super(state);
    }

    @Override
    public EventType<AdmanState, AdmanEvent, AdmanListener> getEventType() {
        return adType;
    }

    public interface AdmanListener extends Listener {
        void onEvent(AdmanEvent event);
    }
}
