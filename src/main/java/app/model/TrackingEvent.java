/*
 * Names the playback and ad events reported to tracking listeners.
 */
package app.model;

public enum TrackingEvent
{
	impression, error,
	start, firstQuartile, midpoint, thirdQuartile, complete,
	pause, resume,
	click, progress, skip,
}
