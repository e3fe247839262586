// Stands in for ExoPlayer 2's source.MediaSource (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

/**
 * The source a player plays a media item from.
 */
public interface MediaSource {

    MediaItem getMediaItem();
}
