/*
 * Reports VAST tracking events for a timer-driven player of fixed duration that has no media
 * behind it. Progress is mapped to whole seconds and whole percent of the timer, and each newly
 * passed value is dispatched in turn. State transitions map to impression/start, pause, resume and
 * error. Calling `finish` reports `complete` before the base timer finishes.
 */
package app.vast;

import app.model.TrackingEvent;
import app.player.Player.OnPlaybackEnded;
import app.player.Player.ProgressListener;
import app.player.Player.State;
import app.player.Player.StateListener;
import app.player.TimerPlayer;

public class TimedPlayerTracker extends TimerPlayer {

    private int lastSecond;
    private int lastPercent;
    /**
     * False from the start when no dispatcher is given, and it can never become true afterwards.
     */
    private boolean tracking;

    protected final VastEventDispatcher listener;

    public TimedPlayerTracker(final long duration, VastEventDispatcher listener, boolean start,
            StateListener onState, ProgressListener onProgress, OnPlaybackEnded onComplete) {
        super(duration, start, onState, onProgress, onComplete);
        this.listener = listener;
        lastSecond = 0;
        lastPercent = 0;
        tracking = listener != null;
    }

    @Override
    protected void onProgress(int canLoad, int duration) {
        super.onProgress(canLoad, duration);
        // Truncating integer division: 4500 ms gives second 4.
        int sec = Math.round(getCurrentPosition() / 1000);
        // With a 30000 ms duration, 7500 ms gives 25 percent.
        int prc = Math.round((getCurrentPosition() / (float) getDuration()) * 100);

        if (tracking) {
            // Sends every second after `lastSecond` up to `sec`, so none is skipped when ticks are
            // sparse.
            int li = lastSecond;
            while (++li <= sec)
                listener.dispatchProgress(li);

            li = lastPercent;
            while (++li <= prc)
                listener.dispatchPercent(li);
        }
        // Stored regardless of tracking, so re-enabling tracking does not emit a backlog of missed
        // values.
        lastSecond = sec;
        lastPercent = prc;
    }

    @Override
    protected void onStateChanged(State prev, State state) {
        super.onStateChanged(prev, state);

        if (tracking) {
            // The impression and start pair fires only when leaving READY; a later resume is
            // reported separately.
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
    public void finish() {
        // Sent before super so `complete` is dispatched ahead of the base class's end-of-playback
        // handling.
        if (tracking) {
            listener.dispatch(TrackingEvent.complete);
        }
        super.finish();
    }
}
