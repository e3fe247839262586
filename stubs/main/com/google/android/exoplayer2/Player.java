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
     * Hears a player's changes on the thread that built the player. Each method does nothing
     * unless overridden.
     */
    interface Listener {

        /** Called after the single callbacks of one change, with the events they belong to. */
        default void onEvents(Player player, Events events) {
        }

        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onCues(List<Cue> cues) {
        }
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

    void addListener(Listener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    void seekToDefaultPosition(int mediaItemIndex);

    void seekTo(long positionMs);

    void prepare();

    long getCurrentPosition();

    long getDuration();

    void setVolume(float volume);

    void stop();

    void release();
}
