// Stands in for ExoPlayer 2's Player (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.text.Cue;

import java.util.Arrays;
import java.util.List;

/**
 * A player of one media item. Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public interface Player {

    /**
     * Hears a player's changes on the thread that built the player.
     */
    interface Listener {

        /** Called after the single callbacks of one change, with the events they belong to. */
        void onEvents(Player player, Events events);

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
