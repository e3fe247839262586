// Stands in for ExoPlayer 2's source.TrackGroupArray (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.source;

/**
 * The track groups of one renderer. None is made here: the stand-in maps no tracks
 * (MappingTrackSelector).
 */
public abstract class TrackGroupArray {

    public int length;

    public abstract TrackGroup get(int index);
}
