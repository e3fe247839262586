/*
 * Extends HlsVideoPlayer to report VAST tracking events to a VastEventDispatcher: progress ticks
 * per second and per percent, completion, impression and start, pause, resume and error. Events
 * are sent only while tracking is enabled. Enabling needs a non-null dispatcher, and setTracking
 * can switch tracking off.
 */
package app.vast;

import android.content.Context;
import android.media.MediaPlayer;

import app.model.TrackingEvent;
import app.model.VastMediaFile;
import app.player.HlsVideoPlayer;
import app.player.Player;

public class VastTrackingPlayer extends HlsVideoPlayer {

	protected final VastEventDispatcher eventListener;
	private int lastSecond;
	private int lastPercent;
	private boolean enabled;

	public VastTrackingPlayer(Context context, VastMediaFile portrait, VastMediaFile landscape, boolean looped, VastEventDispatcher listener,
	                          boolean active, Player.StateListener stateListener, Player.ProgressListener progressListener,
							  Player.OnPlaybackEnded onPlayerEnded) {
		super(context, portrait, landscape, looped, active,
			3, stateListener, progressListener,
			onPlayerEnded);
		eventListener = listener;
		lastSecond = 0;
		lastPercent = 0;
		// Only enabled if a listener is attached
		enabled = listener != null;
	}

	@Override
	protected void onProgress(int state, int length) {
		super.onProgress(state, length);

		// Integer division by 1000 runs before Math.round, so 2900 ms gives second 2.
		int second = Math.round(player.getCurrentPosition() / 1000);
		// Float division keeps the fraction, so 30000 ms of 120000 ms gives 25.
		int percent = Math.round((float) player.getCurrentPosition() / (float) player.getDuration() * 100);

		if (enabled) {
			// Every whole second and percent passed since the last call is dispatched once, so a
			// jump from second 2 to 5 sends 3, 4 and 5.
			for (int i = lastSecond + 1; i <= second; i++) {
				eventListener.dispatchProgress(i);
			}
			for (int i = lastPercent + 1; i <= percent; i++) {
				eventListener.dispatchPercent(i);
			}
		}

		// The markers advance even while tracking is disabled, so re-enabling it does not replay
		// the seconds missed.
		lastSecond = second;
		lastPercent = percent;
	}

	@Override
	public void onCompletion (MediaPlayer controller)
	{
		if (enabled) {
			eventListener.dispatch(TrackingEvent.complete);
		}

		super.onCompletion (controller);
	}

	@Override
	protected void onStateChanged(Player.State previousState, Player.State newState) {
		super.onStateChanged(previousState, newState);
		if (enabled) {
			if (previousState == Player.State.READY && newState == Player.State.PLAYING) {
				eventListener.dispatch(TrackingEvent.impression);
				eventListener.dispatch(TrackingEvent.start);
			}

			if (previousState == Player.State.PLAYING && newState == Player.State.PAUSED) {
				eventListener.dispatch(TrackingEvent.pause);
			}

			if (previousState == Player.State.PAUSED && newState == Player.State.PLAYING) {
				eventListener.dispatch(TrackingEvent.resume);
			}

			if (newState == Player.State.ERROR) {
				eventListener.dispatch(TrackingEvent.error);
			}
		}
	}

	@Override
	public void setTracking(boolean on) {
		enabled = on && eventListener != null;
	}
}
