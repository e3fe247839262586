// Stands in for ExoPlayer 2's PlaybackException (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

/**
 * A playback failure, given to Player.Listener.onPlayerError.
 */
public class PlaybackException extends Exception {

    PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
