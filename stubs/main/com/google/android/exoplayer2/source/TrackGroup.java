// Stands in for ExoPlayer 2's source.TrackGroup (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.source;

/**
 * Tracks that carry the same content, of which one is played at a time. None is made here: the
 * stand-in maps no tracks (MappingTrackSelector).
 */
public abstract class TrackGroup {

    public int length;
}
