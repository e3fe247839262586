/*
 * Names an event kind for logging and performs the typed call from dispatcher to listener, letting
 * EventDispatcher work with raw types.
 */
package com.pelrorio.adman.event;

public abstract class EventType<T extends Enum, E extends Event<T, L>, L extends Listener> {
    public final String name;
    public EventType(String name) {
        this.name = name;
    }
    public abstract void dispatch(E event, L listener);
}
