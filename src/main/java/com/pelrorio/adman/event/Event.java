/*
 * Base for every dispatched event. It holds the enum value naming what happened, an optional tag,
 * and a stopped flag that EventDispatcher checks after each listener to end delivery early.
 */
package com.pelrorio.adman.event;

public abstract class Event<T extends Enum, L extends Listener> {
    public final String tag;
    private final T type;
    private boolean stopped;

    public Event(T type) {
        // The tag defaults to null, which the dispatch log prints as "null".
        this(type, null);
    }

    public Event(T type, String tag) {
        this.type = type;
        this.stopped = false;
        this.tag = tag;
    }

    public abstract EventType<T, ?, L> getEventType();

    public T getType() { return type; }

    public boolean isStopped() {
        return stopped;
    }
}
