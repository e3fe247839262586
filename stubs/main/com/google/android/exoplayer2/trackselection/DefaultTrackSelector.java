// Stands in for ExoPlayer 2's trackselection.DefaultTrackSelector (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the selection parameters: per renderer, whether it is disabled and the track overrides for
 * its track groups.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    private Parameters parameters = new ParametersBuilder(new HashSet<Integer>(),
            new HashMap<Integer, Map<TrackGroupArray, SelectionOverride>>()).build();

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters.disabledRenderers, parameters.selectionOverrides);
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    public static final class Parameters {

        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private Parameters(Set<Integer> disabledRenderers,
                Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.disabledRenderers = disabledRenderers;
            this.selectionOverrides = selectionOverrides;
        }
    }

    public static final class ParametersBuilder {

        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private ParametersBuilder(Set<Integer> disabledRenderers,
                Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            this.disabledRenderers = new HashSet<>(disabledRenderers);
            this.selectionOverrides = copy(selectionOverrides);
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides != null) {
                overrides.remove(groups);
            }
            return this;
        }

        public ParametersBuilder clearSelectionOverrides() {
            selectionOverrides.clear();
            return this;
        }

        public Parameters build() {
            return new Parameters(new HashSet<>(disabledRenderers), copy(selectionOverrides));
        }

        private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
                Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides) {
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
            for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : selectionOverrides.entrySet()) {
                copy.put(e.getKey(), new HashMap<>(e.getValue()));
            }
            return copy;
        }
    }

    /**
     * The tracks to play from one track group.
     */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
