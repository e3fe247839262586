/*
 * Carries a voice interaction event, one of START, UPDATE, RESPONSE, FAIL or STOP, together with
 * its action, value and optional sender. Every instance reports the single VOICE event type, and
 * that type delivers the event to VoiceEventListener.onEvent.
 */
package com.pelrorio.adman.voice2;

import com.pelrorio.adman.event.Event;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.Listener;

public class VoiceEvent extends Event<VoiceEvent.VoiceEventType, VoiceEvent.VoiceEventListener> {
    /**
     * A single shared type under the key "voice". Its dispatch passes the event unchanged to the
     * listener.
     */
    public static final EventType<VoiceEvent.VoiceEventType, VoiceEvent, VoiceEvent.VoiceEventListener> VOICE = new EventType<VoiceEvent.VoiceEventType, VoiceEvent, VoiceEvent.VoiceEventListener>("voice") {
        @Override
        public void dispatch(VoiceEvent event, VoiceEvent.VoiceEventListener listener) {
            listener.onEvent(event);
        }
    };

    public static enum VoiceEventType {
        START, UPDATE, RESPONSE, FAIL, STOP;
    }

    private final String sender;
    private final String action;
    private final String value;


    /**
     * Leaves the sender null for events that have no sender.
     */
    public VoiceEvent(final VoiceEvent.VoiceEventType type, final String action, final String value) {
        this(type, action, value, null);
    }

    public VoiceEvent(final VoiceEvent.VoiceEventType type, final String action, final String value, final String sender) {
        super(type);
        this.action = action;
        this.value = value;
        this.sender = sender;
    }

    @Override
    public EventType<VoiceEvent.VoiceEventType, VoiceEvent, VoiceEvent.VoiceEventListener> getEventType() {
        return VOICE;
    }

    public String getAction() {
        return action;
    }

    public String getSender() {
        return sender;
    }

    public String getValue() {
        return value;
    }

    public interface VoiceEventListener extends Listener {
        void onEvent(VoiceEvent event);
    }
}
