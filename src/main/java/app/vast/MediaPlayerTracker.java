/*
 * Turns an `AudioPlayer`'s playback of a URL on the music stream into VAST tracking callbacks.
 * Each progress tick is converted to whole seconds and whole percent, and every value crossed
 * since the last tick is reported in ascending order. State transitions become impression/start,
 * pause, resume and error events, and completion reports `complete` before the base class handles
 * it. Nothing is dispatched unless a dispatcher was given and tracking is on.
 */
package app.vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.model.TrackingEvent;
import app.player.AudioPlayer;
import app.player.Player.OnPlaybackEnded;
import app.player.Player.ProgressListener;
import app.player.Player.State;
import app.player.Player.StateListener;

public class MediaPlayerTracker extends AudioPlayer {

    private int lastSecond;
    private int lastPercent;
    /**
     * Follows the listener at construction, so a null dispatcher disables every dispatch.
     */
    private boolean tracking;

    protected final VastEventDispatcher listener;

    public MediaPlayerTracker(Context context, String url, VastEventDispatcher listener,
            boolean start, StateListener onState,
            ProgressListener onProgress, OnPlaybackEnded onComplete) {
        super(context, url, start, AudioManager.STREAM_MUSIC, onState, onProgress, onComplete);
        this.listener = listener;
        lastSecond = 0;
        lastPercent = 0;
        tracking = listener != null;
    }

    @Override
    protected void onProgress(int canLoad, int duration) {
        super.onProgress(canLoad, duration);
        // Integer division truncates before rounding, so 2999 ms yields 2 seconds.
        int sec = Math.round(player.getCurrentPosition() / 1000);
        // At 15000 ms of 60000 ms this is 25.
        int prc = Math.round((player.getCurrentPosition() / (float) player.getDuration()) * 100);
        if (tracking) {
            // From the previous value up to the current one inclusive: a jump from second 3 to 6
            // dispatches 4, 5 and 6.
            int li = lastSecond;
            while (++li <= sec)
                listener.dispatchProgress(li);
            li = lastPercent;
            while (++li <= prc)
                listener.dispatchPercent(li);
        }
        // Updated even while tracking is off, so switching it on later does not replay the seconds
        // already passed. After a backward seek, seconds past the new position are reported again.
        lastSecond = sec;
        lastPercent = prc;
    }

    @Override
    protected void onStateChanged(State prev, State state) {
        super.onStateChanged(prev, state);
        if (tracking) {
            // Only the first play out of READY counts as the impression and start; PAUSED to
            // PLAYING counts as resume.
            if (prev == State.READY && state == State.PLAYING) {
                listener.dispatch(TrackingEvent.impression);
                listener.dispatch(TrackingEvent.start);
            }
            if (prev == State.PLAYING && state == State.PAUSED)
                listener.dispatch(TrackingEvent.pause);

            if (prev == State.PAUSED && state == State.PLAYING)
                listener.dispatch(TrackingEvent.resume);

            if (state == State.ERROR)
                listener.dispatch(TrackingEvent.error);
        }
    }

    /**
     * Only switches tracking, which stays off without a listener. Super is not called.
     */
    @Override
    public void setTracking(boolean on) {
        tracking = on && listener != null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Dispatched before super so `complete` precedes whatever the base completion handling
        // triggers.
        if (tracking) {
            listener.dispatch(TrackingEvent.complete);
        }
        super.onCompletion(mediaPlayer);
    }
}
