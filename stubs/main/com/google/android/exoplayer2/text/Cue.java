// Stands in for ExoPlayer 2's text.Cue (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.text;

/**
 * A piece of subtitle text. None is made here: MediaPlayer's subtitles are not passed on.
 */
public abstract class Cue {

    public CharSequence text;
}
