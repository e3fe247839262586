// Stands in for ExoPlayer 2's text.Cue (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.text;

/**
 * A piece of subtitle text.
 */
public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
