/*
 * Registers a subscriber with the AdmanApi's dispatcher for each EventType returned by getEvents,
 * at getPriority, and unregisters it on detach. The priority is 1 unless a subclass overrides it,
 * so these subscribers run ahead of listeners added at the default 0.
 */
package com.pelrorio.adman.subscriber;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.event.EventType;

public abstract class AbstractSubscriber implements Subscriber {
    private AdmanApi adman;

    @Override
    public void attach(AdmanApi adman) {
        this.adman = adman;
        for (EventType type : getEvents())
            this.adman.getEventDispatcher().addListener(type, this, getPriority());
    }

    @Override
    public void detach() {
        // Needs attach to have run first, and getEvents must return the same types as it did then,
        // or some registrations stay behind.
        for (EventType type : getEvents())
            this.adman.getEventDispatcher().removeListener(type, this);
        adman = null;
    }

    public int getPriority() {
        return 1;
    }

    protected AdmanApi getAdman() {
        return adman;
    }
}
