/*
 * Plays an HLS stream through ExoPlayer from one of two VAST media files, chosen by screen
 * orientation, and keeps its own Player.State in step with ExoPlayer's playback states. The
 * constructor builds the player and schedules prepareSource. The inner listener turns ready,
 * buffering, ended and error callbacks into onPrepared, BUFFERING, onCompletion and onError.
 * onPrepared sets READY and calls startPlayback when autoplay or play-when-ready holds; that sets
 * PLAYING and starts a Timer that posts reportProgress through a Handler. Public controls check
 * the state field first, and every later state change passes through changeState to the state
 * listener.
 */
package app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.DisplayUtils;

import app.model.VastMediaFile;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HlsVideoPlayer implements Player {

    private static final String TAG = "Adman." + HlsVideoPlayer.class.getSimpleName();
    protected Context context;
    /**
     * Null until prepareSource sets PREPARE; after that only changeState writes it, and the
     * control methods decide from its value whether to act.
     */
    private Player.State state;
    /**
     * Set to null by the teardown in release(); the delayed prepare and onPrepared check for that.
     */
    protected ExoPlayer player;
    private StateListener stateListener;
    private ProgressListener progressListener;
    private OnPlaybackEnded completeListener;
    private boolean autoPlay;
    private String logTag;
    /**
     * Created on the first progress start with the looper of the calling thread and kept
     * afterwards; timer tasks post their reports to it.
     */
    private Handler progressHandler;
    /**
     * Period of progress reports: at 500 ms a 30-second ad gets about 60 reports.
     */
    private long progressIntervalMs = 500;
    /**
     * Window index passed to seekToDefaultPosition before each prepare; reload sets it to 0.
     */
    private int startIndex;
    /**
     * The current repeating task, or null when progress is stopped; progressTimer lives until
     * release() cancels it.
     */
    TimerTask progressTask;
    Timer progressTimer;

    private VastMediaFile portraitAd;
    private VastMediaFile landscapeAd;

    /**
     * Read only in onCompletion: when true, a finished ad is sought back to 0 and left READY
     * without playing.
     */
    private boolean pendingRestart = false;

    /**
     * Shared with the inner listener, which adds text-track overrides to it once the stream is
     * ready.
     */
    private final DefaultTrackSelector trackSelector;

    public HlsVideoPlayer(
            Context context,
            VastMediaFile portraitAd,
            VastMediaFile landscapeAd,
            boolean looping,
            boolean autoPlay,
            int startIndex,
            StateListener stateListener,
            ProgressListener progressListener,
            OnPlaybackEnded completeListener
    ) {
        this.context = context;
        this.autoPlay = autoPlay;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;
        this.portraitAd = portraitAd;
        this.landscapeAd = landscapeAd;
        state = null;

        // Adaptive selection lets the selector switch between the stream's variants by measured
        // bandwidth.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Starts from no per-renderer overrides; the text overrides made on STATE_READY are
        // layered on these parameters.
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        parameters.clearSelectionOverrides();
        trackSelector.setParameters(parameters);

        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        builder.setTrackSelector(trackSelector);
        builder.setLoadControl(loadControl);

        player = builder.build();
        player.addListener(new PlayerEventListener());
        // With autoPlay ExoPlayer starts as soon as it is ready; otherwise it waits for play().
        player.setPlayWhenReady(autoPlay);

        progressTimer = new Timer();

        // The source is prepared one second later on the main thread, unless release() has run by
        // then. Until then state stays null, so play() and startPlayback() return without effect.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    prepareSource();
                }
            }
        }, 1000);
    }

    /**
     * Orientation is read on each call, so a prepare after rotation loads the other file's URL.
     */
    private String currentUrl() {
        VastMediaFile mediaFile = DisplayUtils.isPortrait(context) ? portraitAd : landscapeAd;
        return mediaFile.url;
    }

    private void prepareSource() {
        String uri = currentUrl();
        Log.d(TAG, "prepare, url: " + uri);
        // PREPARE is set before the source is built, so startPlayback refuses to run until
        // STATE_READY leads onPrepared to set READY.
        changeState(State.PREPARE);
        try {
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            DefaultHlsPlaylistParserFactory playlistParserFactory = new DefaultHlsPlaylistParserFactory();
            // Chunkless preparation lets the player become ready from playlist data without first
            // loading media segments; the error policy retries a failing load at least three
            // times.
            HlsMediaSource source = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .setPlaylistParserFactory(playlistParserFactory)
                    .createMediaSource(MediaItem.fromUri(uri));

            player.setMediaSource(source);
            // The seek goes before prepare so loading starts at the default position of window
            // startIndex.
            player.seekToDefaultPosition(startIndex);
            player.prepare();
        } catch (IllegalStateException ex) {
            Log.e(logTag, "Fail to prepare mp3", ex);
            changeState(State.ERROR);
        }
    }

    /**
     * Position and duration are milliseconds narrowed from long to int; the onProgress hook and
     * the listener each get their own reading, taken one after the other.
     */
    private void reportProgress() {
        Log.d(TAG, "startPlayProgressUpdater");
        if (player != null) {
            int position = (int) player.getCurrentPosition();
            int duration = (int) this.player.getDuration();
            onProgress(position, duration);
        }

        if (progressListener != null && this.player != null) {

            int listenerPosition = (int) this.player.getCurrentPosition();
            int listenerDuration = (int) this.player.getDuration();
            progressListener.onProgress(listenerPosition, listenerDuration);
        }
    }

    private void startProgressUpdater() {
        if (this.progressHandler == null) {
            this.progressHandler = new Handler();
        }
        // A fresh task is needed on every start, because a cancelled TimerTask cannot be scheduled
        // again. The task of an earlier start, as when playback resumes after buffering, is
        // cancelled first.
        stopProgressUpdater();
        this.progressTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread does not touch the player; posting moves reportProgress onto
                // the handler's thread, where the player is read.
                progressHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportProgress();
                    }
                });
            }
        };
        // Zero delay gives a report at once, then one every progressIntervalMs; fixed-rate
        // scheduling spaces runs by start time, so a late run is followed by quicker ones.
        this.progressTimer.scheduleAtFixedRate(this.progressTask, 0, this.progressIntervalMs);
    }

    /**
     * Only the latest task is cancelled; startProgressUpdater cancels it before it makes another.
     */
    private void stopProgressUpdater() {
        if (progressTask != null) {
            this.progressTask.cancel();
            this.progressTask = null;
        }
    }

    /**
     * The state listener hears STOPPED before the complete listener hears onEnded.
     */
    public void complete() {
        Log.d(TAG, "complete");
        stopProgressUpdater();
        changeState(Player.State.STOPPED);

        if (completeListener != null) {
            completeListener.onEnded();
        }
    }

    @Override
    public void setTracking(boolean on) {

    }

    @Override
    public void setVolume(float volume) {
        this.player.setVolume(volume);
    }

    protected void onProgress(int position, int duration) {
    }

    /**
     * Called by the listener on STATE_ENDED with a null argument.
     */
    public void onCompletion(MediaPlayer mp) {
        complete();
        if (pendingRestart) {
            restart(false);
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated BUFFERING callbacks notify once.
     * Example: READY to PLAYING calls onStateChanged(READY, PLAYING), which reports progress while
     * the field still holds READY, then stores PLAYING and tells the listener.
     */
    protected void changeState(Player.State newState) {
        Log.d(TAG, "changeState: " + newState);
        if (state != newState) {
            onStateChanged(state, newState);
            state = newState;
            if (stateListener != null) {
                stateListener.onStateChanged(newState);
            }
        }
    }

    protected void onStateChanged(Player.State oldState, Player.State newState) {
        Log.d(TAG, "state: " + newState);
        if (newState == Player.State.PLAYING) {
            reportProgress();
        }
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Swaps both media files and prepares a new source from window 0; the state passes through
     * PREPARE and back to READY via the listener, and play resumes only under onPrepared's
     * conditions.
     */
    public void reload(VastMediaFile portraitAd, VastMediaFile landscapeAd, boolean overwritePosition) {
        this.portraitAd = portraitAd;
        this.landscapeAd = landscapeAd;
        this.startIndex = 0;

        prepareSource();
    }

    public void setTag(String tag) {
        this.logTag = (tag == null || tag.isEmpty()) ? HlsVideoPlayer.TAG : HlsVideoPlayer.TAG + "." + tag;
    }

    /**
     * Parameters are not read; the listener passes null, 0, 0. Progress stops and the state
     * becomes ERROR, which restart and startPlayback then refuse.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, String.format("onError, url: %s", currentUrl()));
        stopProgressUpdater();
        changeState(Player.State.ERROR);
        return false;
    }

    /**
     * Progress stops in every state, but the player pauses and PAUSED is set only from PLAYING.
     */
    @Override
    public void pause() {
        Log.d(TAG, "pause");
        stopProgressUpdater();
        if (state == State.PLAYING) {
            player.pause();
            changeState(State.PAUSED);
        }
    }

    public void onPrepared(MediaPlayer mp) {
        if (player == null) {
            Log.d(logTag, "VideoPlayer has been disposed");
            return;
        }
        changeState(State.READY);
        // Also runs when the player is ready again after buffering. With autoPlay, or after play()
        // while the player still plays when ready, this returns the state to PLAYING and restarts
        // progress.
        if (autoPlay || player.getPlayWhenReady()) {
            startPlayback();
        }
    }

    /**
     * Works from any state but ERROR and PREPARE, null included. READY is forced first because
     * startPlayback accepts only READY or PAUSED; with false the player waits at position 0.
     */
    public void restart(boolean playImmediately) {
        Log.d(TAG, "toStart: " + playImmediately);

        if (state != State.ERROR && state != State.PREPARE) {
            changeState(State.READY);
            player.seekTo(0L);
            if (playImmediately) {
                startPlayback();
            }
        }
    }

    /**
     * From BUFFERING, STOPPED or ERROR this does nothing; resuming after buffering goes through
     * onPrepared instead. PLAYING is set before play(), so the first progress report comes from
     * changeState before the timer starts.
     */
    public void startPlayback() {
        Log.d(TAG, "play, state: " + state);

        if (state != State.PAUSED && state != State.READY) {
            return;
        }
        changeState(State.PLAYING);
        player.play();
        startProgressUpdater();
    }

    @Override
    public int getDuration() {
        return (int) player.getDuration();
    }

    /**
     * Teardown is posted to the main thread, so the player stays usable until it runs. Listeners
     * are cleared before stop() so the STOPPED change notifies no one; cancel and purge end the
     * Timer thread and drop its tasks.
     */
    @Override
    public void release() {
        Log.d(TAG, "dispose");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;
                stop();
                if (player != null) {
                    player.release();
                    player = null;
                }
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer.purge();
                    progressTimer = null;
                }
            }
        });
    }

    @Override
    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void play() {
        Log.d(TAG, "resume");
        startPlayback();
    }

    @Override
    public void seekToStart() {
        Log.d(TAG, "rewind");
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0L);
        }
    }

    /**
     * Progress stops in every state; the player is stopped and STOPPED set only from PLAYING or
     * PAUSED.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");
        stopProgressUpdater();
        if (state != State.PLAYING && state != State.PAUSED) {
            return;
        }
        player.stop();
        changeState(State.STOPPED);
    }

    /**
     * Only the playback-state and error callbacks change this class's state; the others only log.
     */
    private class PlayerEventListener implements com.google.android.exoplayer2.Player.Listener {

        @Override
        public void onEvents(com.google.android.exoplayer2.Player player, com.google.android.exoplayer2.Player.Events events) {
            Log.i(TAG, "onEvents, events: " + events);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.i(TAG, "onTimelineChanged, timeline: " + timeline + "; reason:" + reason);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.d(TAG, "onPlayerError: " + error.getLocalizedMessage());
            error.printStackTrace();
            onError(null, 0, 0);
        }

        @Override
        public void onCues(List<Cue> cues) {
            Log.d(TAG, "onCues");
            for (Cue cue : cues) {
                Log.d(TAG, "cue: " + cue.text);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged, playWhenReady: " + playWhenReady + "; playbackState:" + playbackState);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.i(TAG, "onPlayWhenReadyChanged, playWhenReady: " + playWhenReady + "; reason:" + reason);
        }

        /**
         * Maps playback states: STATE_READY to ready, STATE_BUFFERING to buffering, STATE_ENDED to
         * ended. Other values are only logged.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Log.d(TAG, "onPlaybackStateChanged: " + playbackState);

            // ready
            if (playbackState == ExoPlayer.STATE_READY) {
                // Built on the current parameters so overrides set on an earlier READY are kept.
                DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        // for every text renderer, select the last track of its last non-empty group
                        if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                            if (trackGroups == null) continue;

                            // Minus one marks that no track was seen. Example: groups of 2 and 0
                            // tracks leave group 0, track 1, since the empty group never enters
                            // the inner loop.
                            int groupIndex = -1, trackIndex = -1;
                            for (int group = 0; group < trackGroups.length; group++) {
                                TrackGroup trackGroup = trackGroups.get(group);
                                for (int track = 0; track < trackGroup.length; track++) {
                                    groupIndex = group;
                                    trackIndex = track;
                                }
                            }

                            if (groupIndex != -1) {
                                // The earlier override for these groups is cleared and the
                                // renderer enabled before the new one is set.
                                parametersBuilder.clearSelectionOverride(i, trackGroups);
                                parametersBuilder.setRendererDisabled(i, false);
                                DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
                                parametersBuilder.setSelectionOverride(i, trackGroups, selectionOverride);
                                trackSelector.setParameters(parametersBuilder.build());
                            }
                        }
                    }
                }

                // Runs on every STATE_READY, including the end of buffering, after track overrides
                // are applied.
                onPrepared(null);
            } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                // buffering
                changeState(State.BUFFERING);
            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                // ended
                onCompletion(null);
            }
        }
    }
}
