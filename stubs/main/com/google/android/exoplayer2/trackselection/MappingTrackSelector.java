// Stands in for ExoPlayer 2's trackselection.MappingTrackSelector (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Selects tracks from the track groups mapped to each renderer.
 */
public abstract class MappingTrackSelector {

    /**
     * The stand-in's MediaPlayer maps and selects the tracks itself, so none are mapped here: null,
     * as ExoPlayer gives before its first track selection.
     */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    /**
     * The track groups mapped to each renderer, and each renderer's track type. None is made here.
     */
    public abstract static class MappedTrackInfo {

        public abstract int getRendererCount();

        public abstract int getRendererType(int rendererIndex);

        public abstract TrackGroupArray getTrackGroups(int rendererIndex);
    }
}
