// Stands in for ExoPlayer 2's trackselection.AdaptiveTrackSelection (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.trackselection;

/**
 * Switches between the tracks of a group by bandwidth. The stand-in's MediaPlayer adapts by its own
 * rules, so only the factory type is kept.
 */
public final class AdaptiveTrackSelection {

    public static final class Factory {
    }
}
