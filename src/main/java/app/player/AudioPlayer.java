/*
 * Plays one audio URL through a MediaPlayer, driven by the main-thread Handler. Construction posts
 * prepareSource; MediaPlayer calls onPrepared, onCompletion or onError back into this class, and
 * each routes through changeState, which updates the state field and informs the listener. While
 * playing, progressTask reposts itself to report position and duration until pause, stop,
 * completion or error removes it. release posts the disposal of the player to the same handler.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one audio url through a MediaPlayer, with the state machine of HlsVideoPlayer: null, then
 * PREPARE, READY, PLAYING, PAUSED, STOPPED or ERROR. Each transition is reported once to the
 * StateListener.
 */
public class AudioPlayer implements Player, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "Adman." + AudioPlayer.class.getSimpleName();
    protected Context context;
    private Player.State state;
    protected MediaPlayer player;
    private final String url;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private OnPlaybackEnded completeListener;
    private boolean autoPlay;
    private boolean repeat;
    private String logTag = TAG;
    /**
     * Bound to the main looper, so preparation, progress ticks and disposal all run on the main
     * thread in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long progressIntervalMs = 500;

    /**
     * Reports first and then reposts itself, so ticks continue until stopProgressUpdater removes
     * the pending post.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            handler.postDelayed(this, progressIntervalMs);
        }
    };

    public AudioPlayer(Context context, String url, boolean autoPlay) {
        this(context, url, autoPlay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    public AudioPlayer(
            Context context,
            String url,
            boolean autoPlay,
            int streamType,
            StateListener stateListener,
            ProgressListener progressListener,
            OnPlaybackEnded completeListener
    ) {
        this.context = context;
        this.url = url;
        this.autoPlay = autoPlay;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        player = new MediaPlayer();
        // Set before setDataSource, which is posted, so the stream type always applies before
        // preparation.
        player.setAudioStreamType(streamType);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The source is prepared on the main thread after this call returns, so a listener set
        // right after construction hears every state from PREPARE on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepareSource();
            }
        });
    }

    private void prepareSource() {
        Log.d(logTag, "prepare, url: " + url);
        // PREPARE is reported before the data source is set, so a listener hears it even when
        // setDataSource then fails.
        changeState(State.PREPARE);
        try {
            player.setDataSource(context, Uri.parse(url));
            // Returns at once; READY arrives later through onPrepared, and a failed load arrives
            // through onError.
            player.prepareAsync();
        } catch (IOException ex) {
            Log.e(logTag, "Fail to prepare mp3", ex);
            changeState(State.ERROR);
        }
    }

    /**
     * Called on the main thread every progressIntervalMs while playing, and once directly on
     * entering PLAYING.
     */
    private void reportProgress() {
        // Called right after changeState moves to PLAYING, so the first report comes at once, not
        // one interval later.
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        onProgress(position, duration);

        if (progressListener != null) {
            progressListener.onProgress(position, duration);
        }
    }

    private void stopProgressUpdater() {
        handler.removeCallbacks(progressTask);
    }

    @Override
    public void setTracking(boolean on) {

    }

    /**
     * With repeat, a finished sound rewinds to READY, so startPlayback plays it again.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public void setVolume(float volume) {
        // Applies the same gain to the left and right channels.
        this.player.setVolume(volume, volume);
    }

    protected void onProgress(int position, int duration) {
    }

    /**
     * Stops ticking before reporting STOPPED, so no progress arrives after the end callback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(logTag, "complete");
        stopProgressUpdater();
        changeState(State.STOPPED);

        if (completeListener != null) {
            // Runs after STOPPED is reported, so the listener sees the STOPPED state when onEnded
            // is called.
            completeListener.onEnded();
        }
        if (repeat) {
            // READY is set before seeking, so startPlayback accepts the rewound sound.
            changeState(State.READY);
            player.seekTo(0);
        }
    }

    protected void changeState(Player.State newState) {
        Log.d(logTag, "changeState: " + newState);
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
        // The first PLAYING report also reaches onProgress and the progress listener.
        if (newState == Player.State.PLAYING) {
            reportProgress();
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setTag(String tag) {
        // The class tag stays as a prefix, so the log tag becomes "Adman.AudioPlayer" plus "." and
        // the given tag.
        this.logTag = TAG + "." + tag;
    }

    /**
     * Handled here, so MediaPlayer does not report a completion after the error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(logTag, "onError, url: " + url + "; what: " + what + "; extra: " + extra);
        stopProgressUpdater();
        changeState(Player.State.ERROR);
        // Returning true means the error was handled.
        return true;
    }

    @Override
    public void pause() {
        Log.d(logTag, "pause");
        stopProgressUpdater();
        // Ticks stop even when not playing, but only a PLAYING player is paused and reported
        // PAUSED.
        if (state == State.PLAYING) {
            player.pause();
            changeState(State.PAUSED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        changeState(State.READY);
        // With autoPlay, READY is followed at once by PLAYING in the same callback.
        if (autoPlay) {
            startPlayback();
        }
    }

    /**
     * Only READY and PAUSED can start playback. Other states, including null before preparation,
     * are ignored.
     */
    public void startPlayback() {
        Log.d(logTag, "play, state: " + state);
        if (state != State.PAUSED && state != State.READY) {
            return;
        }
        player.start();
        // The first tick comes after one interval; the immediate report comes from onStateChanged
        // when PLAYING is set.
        handler.postDelayed(progressTask, progressIntervalMs);
        changeState(State.PLAYING);
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    /**
     * Disposal is posted to the main thread, so it runs after this call returns, also when called
     * from a listener. getDuration, getCurrentPosition and setVolume must not be used once it has
     * run.
     */
    @Override
    public void release() {
        Log.d(logTag, "dispose");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are cleared first, so the STOPPED transition from stop() below is not
                // reported.
                stateListener = null;
                progressListener = null;
                completeListener = null;
                stop();
                // The null check means a second release does not release the MediaPlayer twice.
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        });
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void play() {
        Log.d(logTag, "resume");
        startPlayback();
    }

    /**
     * Only acts while PLAYING or PAUSED. The state is left unchanged.
     */
    @Override
    public void seekToStart() {
        Log.d(logTag, "rewind");
        if (state == State.PLAYING || state == State.PAUSED) {
            // Without a state change, listeners hear nothing of the seek; the next tick shows
            // position 0.
            player.seekTo(0);
        }
    }

    /**
     * Only a PLAYING or PAUSED player is stopped; in other states only progress halts.
     */
    @Override
    public void stop() {
        Log.d(logTag, "stop");
        stopProgressUpdater();
        // Ticks halt first in every state; only PLAYING and PAUSED reach player.stop.
        if (state != State.PLAYING && state != State.PAUSED) {
            return;
        }
        player.stop();
        // Unlike onCompletion, stop reports STOPPED but does not call the end listener.
        changeState(State.STOPPED);
    }
}
