/*
 * Simulates playback of a fixed length without sound, measuring time with SystemClock.uptimeMillis
 * on the main thread. Played time is kept as playedMs plus the span since startedAt while PLAYING,
 * and getCurrentPosition combines the two. progressTask reports progress and ends the timer
 * through finish once the length is reached; pause and stop fold the current run into playedMs.
 * release clears the listeners and stops the timer on the main thread.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Plays nothing: a timer on the main thread runs for the given duration, with the state machine of
 * HlsVideoPlayer: null, then PREPARE, READY, PLAYING, PAUSED or STOPPED. Each transition is
 * reported once to the StateListener.
 */
public class TimerPlayer implements Player {

    private static final String TAG = "Adman." + TimerPlayer.class.getSimpleName();
    /**
     * In milliseconds, like the positions it is compared with.
     */
    private final long duration;
    private Player.State state;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private OnPlaybackEnded completeListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long progressIntervalMs = 500;
    // Time played before the current run, and the uptime at which the current run started.
    private long playedMs;
    private long startedAt;

    /**
     * Reports progress, then finishes once the duration has passed; until then it runs again after
     * progressIntervalMs, or sooner when less time is left.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            // Time left, for example 6000 - 5800 = 200 ms.
            long left = duration - getCurrentPosition();
            if (left <= 0) {
                finish();
            } else {
                // With 200 ms left and a 500 ms interval the next run is after 200 ms, so finish
                // fires close to the exact end.
                handler.postDelayed(this, Math.min(progressIntervalMs, left));
            }
        }
    };

    public TimerPlayer(
            long duration,
            boolean autoPlay,
            StateListener stateListener,
            ProgressListener progressListener,
            OnPlaybackEnded completeListener
    ) {
        this.duration = duration;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        // There is nothing to load, so the timer is ready at once: on the main thread after this
        // call returns, so a listener set right after construction hears every state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both transitions are reported back to back in one task; with autoPlay, PLAYING
                // follows in the same task.
                changeState(State.PREPARE);
                changeState(State.READY);
                if (autoPlay) {
                    play();
                }
            }
        });
    }

    private void reportProgress() {
        int position = getCurrentPosition();
        int duration = getDuration();
        onProgress(position, duration);

        if (progressListener != null) {
            progressListener.onProgress(position, duration);
        }
    }

    /**
     * Stops the timer, then reports STOPPED and the end.
     */
    public void finish() {
        Log.d(TAG, "complete");
        handler.removeCallbacks(progressTask);
        // The position is capped at duration, so after finish playedMs equals the length.
        playedMs = getCurrentPosition();
        // Leaving PLAYING freezes getCurrentPosition at playedMs.
        changeState(State.STOPPED);

        if (completeListener != null) {
            completeListener.onEnded();
        }
    }

    @Override
    public void setTracking(boolean on) {

    }

    /**
     * Nothing is heard, so there is no volume to set.
     */
    @Override
    public void setVolume(float volume) {

    }

    protected void onProgress(int position, int duration) {
    }

    protected void changeState(Player.State newState) {
        Log.d(TAG, "changeState: " + newState);
        // Setting the same state again is a no-op, so listeners never hear a duplicate.
        if (state != newState) {
            // Runs before the field is updated, so getState() inside the hook still returns the
            // old state.
            onStateChanged(state, newState);
            state = newState;
            if (stateListener != null) {
                stateListener.onStateChanged(newState);
            }
        }
    }

    protected void onStateChanged(Player.State oldState, Player.State newState) {
        if (newState == Player.State.PLAYING) {
            reportProgress();
        }
    }

    @Override
    public int getDuration() {
        // The cast truncates a duration beyond the int range.
        return (int) duration;
    }

    /**
     * The listeners are cleared and the timer stopped on the main thread, after this call returns.
     */
    @Override
    public void release() {
        Log.d(TAG, "dispose");
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;
                stop();
            }
        });
    }

    /**
     * The time played so far, at most the duration.
     */
    @Override
    public int getCurrentPosition() {
        long position = playedMs;
        if (state == State.PLAYING) {
            // Only a running timer adds elapsed uptime; in other states the position is frozen at
            // playedMs.
            position += SystemClock.uptimeMillis() - startedAt;
        }
        // Capped so the position never exceeds the duration, even when a tick runs late.
        return (int) Math.min(position, duration);
    }

    @Override
    public State getState() {
        return state;
    }

    /**
     * Only READY and PAUSED can start the timer. Other states are ignored.
     */
    @Override
    public void play() {
        Log.d(TAG, "play, state: " + state);
        if (state != State.PAUSED && state != State.READY) {
            return;
        }
        // Set before changeState, so the first progress report in onStateChanged reads a position
        // of playedMs.
        startedAt = SystemClock.uptimeMillis();
        changeState(State.PLAYING);
        // After pausing at 5800 of 6000 ms, the first tick comes after min(500, 200) = 200 ms.
        handler.postDelayed(progressTask, Math.min(progressIntervalMs, duration - playedMs));
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        if (state == State.PLAYING) {
            handler.removeCallbacks(progressTask);
            // Read while still PLAYING, so the elapsed run is added to playedMs before the state
            // changes.
            playedMs = getCurrentPosition();
            changeState(State.PAUSED);
        }
    }

    /**
     * Only acts while PLAYING or PAUSED. The state is left unchanged.
     */
    @Override
    public void seekToStart() {
        Log.d(TAG, "rewind");
        if (state == State.PLAYING || state == State.PAUSED) {
            // Rewinds both parts of the position, so it reads 0 whether the timer is playing or
            // paused.
            playedMs = 0;
            startedAt = SystemClock.uptimeMillis();
        }
    }

    /**
     * Stops a PLAYING or PAUSED timer without reporting the end.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");
        if (state != State.PLAYING && state != State.PAUSED) {
            return;
        }
        handler.removeCallbacks(progressTask);
        // Read before the state leaves PLAYING, so the elapsed run is kept in playedMs.
        playedMs = getCurrentPosition();
        changeState(State.STOPPED);
    }
}
