/*
 * Reports playback states such as ready, buffering, progress and completion, and when an ad
 * becomes skippable or closeable. playerType, named "player", delivers each event to
 * PlayerListener.onEvent.
 */
package com.pelrorio.adman.event;

public class PlayerEvent extends Event<PlayerEvent.PlayerState, PlayerEvent.PlayerListener> {
    public static enum PlayerState {
        PREPARE,
        READY,
        FAILED,
        PLAYING,
        BUFFERING,
        PLAY,
        PAUSE,
        PROGRESS,
        COMPLETE,
        CLOSEABLE,
        SKIPPABLE,
    }

    public static final EventType<PlayerState, PlayerEvent, PlayerEvent.PlayerListener> playerType = new EventType<PlayerState, PlayerEvent, PlayerEvent.PlayerListener>("player") {
        @Override
        public void dispatch(PlayerEvent event, PlayerEvent.PlayerListener listener) {
            listener.onEvent(event);
        }
    };

    public PlayerEvent(PlayerState state) {
        this(state, null);
    }

    /**
     * Of the event classes here, only this one exposes the tag, which EventDispatcher prints in
     * its dispatch log line.
     */
    public PlayerEvent(PlayerState state, String tag) {
        super(state, tag);
    }

    @Override
    public EventType<PlayerState, PlayerEvent, PlayerListener> getEventType() {
        return playerType;
    }

    public interface PlayerListener extends Listener {
        void onEvent(PlayerEvent event);
    }
}
