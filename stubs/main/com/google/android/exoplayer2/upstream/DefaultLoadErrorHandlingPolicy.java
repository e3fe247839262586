// Stands in for ExoPlayer 2's upstream.DefaultLoadErrorHandlingPolicy (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.upstream;

/**
 * How often a failed load is retried. The stand-in's MediaPlayer retries by its own rules, so the
 * count has nothing to set there.
 */
public class DefaultLoadErrorHandlingPolicy {

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
    }
}
