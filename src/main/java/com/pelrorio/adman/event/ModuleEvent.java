/*
 * Passes module states between modules: ad start, pause, resume and completion, recording start
 * and stop, and current-ad updates. Each event carries the name of a module and, optionally, a
 * VastInlineAd payload. moduleType, named "module_between", delivers each event to
 * ModuleListener.onEvent.
 */
package com.pelrorio.adman.event;

import app.model.VastInlineAd;

public class ModuleEvent extends Event<ModuleEvent.ModuleState, ModuleEvent.ModuleListener> {
    public static final EventType<ModuleState, ModuleEvent, ModuleListener> moduleType = new EventType<ModuleState, ModuleEvent, ModuleListener>("module_between") {
        @Override
        public void dispatch(ModuleEvent event, ModuleListener listener) {
            listener.onEvent(event);
        }
    };

    public final String name;
    /**
     * Null when the two-argument constructor is used.
     */
    public final VastInlineAd payload;

    public ModuleEvent(ModuleState state, String name) {
        this(state, null, name);
    }

    public ModuleEvent(ModuleState state, VastInlineAd payload, String name) {
        super(state);
        this.name = name;
        this.payload = payload;
    }

    @Override
    public EventType<ModuleState, ModuleEvent, ModuleListener> getEventType() {
        return moduleType;
    }

    /**
     * Compares ignoring case. An event without a name never matches, so hasName(null) on an
     * unnamed event returns false, not true.
     */
    public boolean hasName(String name) {
        return this.name == null ? false : this.name.equalsIgnoreCase(name);
    }

    public enum ModuleState {
        ADMAN_START,
        ADMAN_PAUSE,
        ADMAN_RESUME,
        ADMAN_COMPLETE,
        RECORD_START,
        RECORD_STOP,
        UPDATE_CURRENT_AD;
    }

    public interface ModuleListener extends Listener {
        void onEvent(ModuleEvent event);
    }
}
