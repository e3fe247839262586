// Stands in for ExoPlayer 2's source.TrackGroup (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.source;

/**
 * Tracks that carry the same content, of which one is played at a time.
 */
public final class TrackGroup {

    public final int length;

    TrackGroup(int length) {
        this.length = length;
    }
}
