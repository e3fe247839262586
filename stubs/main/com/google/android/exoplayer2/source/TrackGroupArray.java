// Stands in for ExoPlayer 2's source.TrackGroupArray (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.source;

/**
 * The track groups of one renderer.
 */
public final class TrackGroupArray {

    public final int length;
    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        this.length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }
}
