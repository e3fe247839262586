// Stands in for ExoPlayer 2's Timeline (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

/**
 * The one media item a player has, as known once it is prepared.
 */
public class Timeline {

    /**
     * Holds only the duration, shown by toString; ExoPlayer's Timeline is abstract and describes
     * windows and periods instead.
     */
    private final long durationMs;

    Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public String toString() {
        return "Timeline{durationMs=" + durationMs + "}";
    }
}
