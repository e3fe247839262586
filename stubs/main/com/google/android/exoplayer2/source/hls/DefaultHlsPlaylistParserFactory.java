// Stands in for ExoPlayer 2's source.hls.DefaultHlsPlaylistParserFactory (ExoPlayer 2 is not served here).
package com.google.android.exoplayer2.source.hls;

/**
 * Parses HLS playlists. The stand-in's MediaPlayer parses them itself, so only the type is kept.
 */
public class DefaultHlsPlaylistParserFactory {
}
