/*
 * Picks one companion image and one media file out of the lists a VAST parse produces. Each public
 * call builds a fresh selector, and `select` routes it either to an exact-bitrate preference pass
 * or to the subclass's default pass. The default pass runs a lowest-score search: distance to the
 * target size for companions, distance to the target bitrate for media files. Every selector reads
 * the strict flag from this object's audio filter. That flag decides whether entries whose MIME
 * type the filter rejects may still be chosen.
 */
package app.vast;

import android.util.Log;

import app.filter.AudioFilter;
import app.filter.ImageMimeFilter;
import app.filter.MimeFilter;
import app.model.VastCompanion;
import app.model.VastMediaFile;
import app.model.VastResource;

import java.util.List;

public class CreativeSelector {

    /**
     * Never filters by type, so `select` always reaches `selectDefault` and, through it, the
     * size-based `selectBest`.
     */
    private class CompanionSelector extends BaseSelector<VastCompanion, ImageMimeFilter> {

        public CompanionSelector(ImageMimeFilter criteria) {
            super(criteria);
        }

        @Override
        protected int score(VastCompanion entry) {
            // The absolute width and height differences are summed. Against 640x640, a 700x580
            // companion scores 60 + 60 = 120.
            return Math.abs(criteria.maxWidth - entry.width) + Math.abs(criteria.maxHeight - entry.height);
        }

        @Override
        protected VastCompanion selectDefault(List<VastCompanion> candidates) {
            return selectBest(candidates);
        }
    }

    /**
     * Prefers an exact bitrate when the filter's bitrate is not the default one. Otherwise it
     * prefers orientation, then the closest bitrate.
     */
    private class MediaFileSelector extends BaseSelector<VastMediaFile, AudioFilter> {

        private final String preferredOrientation;
        /**
         * Holds the same object as `criteria`, kept under its concrete type for
         * `usesDefaultBitrate`.
         */
        private final AudioFilter mediaTypes;

        public MediaFileSelector(AudioFilter criteria, String preferredOrientation) {
            super(criteria);
            this.mediaTypes = criteria;
            this.preferredOrientation = preferredOrientation;
        }

        @Override
        protected boolean matchesPreference(VastMediaFile entry) {
            // Only equality counts here; 127 against a 128 target is no match, and no closeness
            // fallback applies on this path.
            return criteria.getBitrate() == entry.bitrate;
        }

        @Override
        protected int score(VastMediaFile entry) {
            // For a 128 target, a 96 entry scores 32 and a 192 entry scores 64, so the 96 entry
            // wins.
            return Math.abs(criteria.getBitrate() - entry.bitrate);
        }

        @Override
        protected boolean filtersByType() {
            // When true, orientation is ignored entirely and only `selectPreferred` runs.
            return !mediaTypes.usesDefaultBitrate();
        }

        /**
         * The last file whose orientation equals preferredOrientation wins. Without a match, the closest
         * bitrate is chosen.
         */
        @Override
        protected VastMediaFile selectDefault(List<VastMediaFile> candidates) {
            VastMediaFile selected = null;
            if (preferredOrientation != null)
                for (VastMediaFile vmf : candidates) {
                    String vmfOrientation = vmf.orientation;
                    // Checking for null first matters because the parser leaves orientation null
                    // when the attribute is missing.
                    if (vmfOrientation != null && vmfOrientation.equals(preferredOrientation))
                        selected = vmf;
                }
            // Also reached when orientation is null or when no candidate matches it.
            if (selected == null)
                selected = selectBest(candidates);
            return selected;
        }
    }

    // determine the best fit by a score. To get a preference/filter by type
    // implement filtersByType as true, score and matchesPreference.
    private abstract class BaseSelector<T extends VastResource, F extends MimeFilter> implements
            Selectable<T> {

        protected final F criteria;

        public BaseSelector(F criteria) {
            this.criteria = criteria;
        }

        protected boolean filtersByType() {
            return false;
        }

        protected boolean matchesPreference(T entry) {
            return false;
        }

        /**
         * Lower means a better fit; `selectBest` keeps the minimum.
         */
        protected abstract int score(T entry);

        protected abstract T selectDefault(List<T> candidates);

        /**
         * Lowest score wins, and on a tie the earlier entry is kept. The first pass checks
         * entry.type against the filter. If nothing passes and the filter is not strict, all
         * entries are scored. Strictness always comes from the outer audio filter, even for
         * companions.
         */
        protected T selectBest(List<T> candidates) {
            // Starting at MAX_VALUE lets the first accepted entry win. An entry scoring exactly
            // MAX_VALUE can never be selected.
            int score = Integer.MAX_VALUE;
            T selected = null;
            int tmp;
            for (T entry : candidates) {
                if (criteria.accepts(entry.type)) {
                    // Strict less-than is what keeps the earlier entry on equal scores.
                    if ((tmp = score(entry)) < score) {
                        score = tmp;
                        selected = entry;
                    }
                }
            }
            if (selected == null) {
                if (!mediaTypes.strict) {
                    // Reset so scores from the filtered pass do not block the unfiltered one; on
                    // this branch nothing was selected there anyway.
                    score = Integer.MAX_VALUE;
                    for (T entry : candidates) {
                        if ((tmp = score(entry)) < score) {
                            score = tmp;
                            selected = entry;
                        }
                    }
                }
            }
            // Null for an empty list, or when the filter is strict and no type is accepted.
            return selected;
        }

        /**
         * Unlike `selectBest`, this keeps the last matching entry because there is no break. It
         * returns null when no entry matches the preference, even if the filter is not strict.
         */
        private T selectPreferred(List<T> candidates) {
            T selected = null;
            for (T entry : candidates) {
                if (criteria.accepts(entry.type) && matchesPreference(entry)) {
                    selected = entry;
                }
            }
            if (selected == null)
                if (!mediaTypes.strict)
                    for (T entry : candidates) {
                        if (matchesPreference(entry)) {
                            selected = entry;
                        }
                    }
            return selected;
        }

        public T select(List<T> candidates) {
            T selected;
            if (filtersByType()) {
                selected = selectPreferred(candidates);
            } else {
                selected = selectDefault(candidates);
            }
            // Logs the chosen entry's own `toString`.
            Log.d(TAG, "select: " + (selected == null ? "null" : selected));
            return selected;
        }
    }

    /**
     * Declares no members, so it adds no contract beyond the `VastResource` bound.
     */
    private interface Selectable<T extends VastResource> {
    }

    private static final String TAG = CreativeSelector.class.getSimpleName();

    /**
     * Used when the constructor receives a null audio filter: accepts "audio/mp3" and
     * "audio/mpeg".
     */
    public static final AudioFilter DEFAULT_AUDIO_TYPES = new AudioFilter(new String[] {
            "audio/mp3", "audio/mpeg"
    });

    public static final ImageMimeFilter DEFAULT_SIZE = new ImageMimeFilter(640, 640);

    private AudioFilter mediaTypes;

    private ImageMimeFilter targetSize;

    public CreativeSelector() {
        this(null, null);
    }

    /**
     * Null arguments fall back to the shared defaults, so neither field is ever null after
     * construction.
     */
    public CreativeSelector(AudioFilter mediaTypes, ImageMimeFilter targetSize) {
        this.mediaTypes = mediaTypes == null ? DEFAULT_AUDIO_TYPES : mediaTypes;
        this.targetSize = targetSize == null ? DEFAULT_SIZE : targetSize;
    }

    /**
     * A new selector per call means no state carries over between selections.
     */
    public VastCompanion selectCompanion(List<VastCompanion> list) {
        return new CompanionSelector(targetSize).select(list);
    }

    public VastMediaFile selectMediaFile(List<VastMediaFile> list, String orientation) {
        return new MediaFileSelector(mediaTypes, orientation).select(list);
    }
}
