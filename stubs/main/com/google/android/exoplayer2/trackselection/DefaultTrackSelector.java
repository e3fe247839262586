// Stands in for ExoPlayer 2's trackselection.DefaultTrackSelector (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Takes the selection parameters. The stand-in's MediaPlayer selects the tracks by its own rules
 * (ExoPlayer.Builder does not ask the selector), so the parameters have nothing to set there.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder();
    }

    public void setParameters(Parameters parameters) {
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
    }

    public static final class Parameters {
    }

    public static final class ParametersBuilder {

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            return this;
        }

        public ParametersBuilder clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            return this;
        }

        public ParametersBuilder clearSelectionOverrides() {
            return this;
        }

        public Parameters build() {
            return new Parameters();
        }
    }

    /**
     * The tracks to play from one track group.
     */
    public static final class SelectionOverride {

        public SelectionOverride(int groupIndex, int... tracks) {
        }
    }
}
