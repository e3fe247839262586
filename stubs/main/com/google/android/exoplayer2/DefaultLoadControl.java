// Stands in for ExoPlayer 2's DefaultLoadControl (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

/**
 * The default buffering. The stand-in's MediaPlayer buffers by its own rules, so this holds nothing.
 */
public class DefaultLoadControl {
}
