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
     * The track groups mapped to each renderer, and each renderer's track type.
     */
    public static final class MappedTrackInfo {

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }
    }
}
