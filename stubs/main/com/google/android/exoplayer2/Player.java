// Stands in for ExoPlayer 2's Player (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.text.Cue;

import java.util.Arrays;
import java.util.List;

/**
 * A player of one media item.
 */
public interface Player {

    /** No media is prepared, or playback has stopped or failed. */
    int STATE_IDLE = 1;
    /** Media is loading, and playback cannot go on until enough is there. */
    int STATE_BUFFERING = 2;
    /** Playback can go on at once from the current position. */
    int STATE_READY = 3;
    /** The media has played to its end. */
    int STATE_ENDED = 4;

    /**
     * Hears a player's changes on the thread that built the player.
     */
    interface Listener {

        /** Called after the single callbacks of one change, with the events they belong to. */
        void onEvents(Player player, Events events);

        /**
         * Every method here is abstract, so a listener must define all of them; ExoPlayer's
         * Player.Listener gives each one an empty default.
         */
        void onTimelineChanged(Timeline timeline, int reason);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlaybackStateChanged(int playbackState);

        void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

        void onPlayerError(PlaybackException error);

        void onCues(List<Cue> cues);
    }

    /** The events (ExoPlayer's EVENT_* numbers) of one change. */
    final class Events {

        private final int[] events;

        Events(int... events) {
            this.events = events;
        }

        @Override
        public String toString() {
            return Arrays.toString(events);
        }
    }

    long getCurrentPosition();
}
