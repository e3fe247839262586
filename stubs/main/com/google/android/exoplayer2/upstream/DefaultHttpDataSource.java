// Stands in for ExoPlayer 2's upstream.DefaultHttpDataSource (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.upstream;

/**
 * Loads over HTTP. The stand-in's MediaPlayer loads the media itself, so only the factory type is
 * kept.
 */
public final class DefaultHttpDataSource {

    public static final class Factory {
    }
}
