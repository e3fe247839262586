// Stands in for ExoPlayer 2's C (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

/**
 * ExoPlayer's constants.
 */
public final class C {

    /** A time or duration that is not known or not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** A renderer or track of text, such as subtitles. */
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {
    }
}
