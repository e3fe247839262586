// Stands in for ExoPlayer 2's MediaItem (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * A media item by its uri.
 */
public final class MediaItem {

    final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }
}
