/*
 * Contract for a named listener that an AdmanApi can attach and detach, declaring through
 * getEvents which event types it wants.
 */
package com.pelrorio.adman.subscriber;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.Listener;

public interface Subscriber extends Listener {
    String getName();
    void attach(AdmanApi adman);
    EventType[] getEvents();
    void detach();
}
