// Stands in for ExoPlayer 2's ExoPlayer (ExoPlayer 2 is not served here): playback is handed on to
// android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one media item through a MediaPlayer and tells its listeners, on the thread that built it,
 * what ExoPlayer would: playback states 1 idle, 2 buffering (while preparing, or when MediaPlayer
 * reports buffering), 3 ready, 4 ended; errors; play-when-ready changes; the timeline once prepared.
 */
public class ExoPlayer implements Player {

    // ExoPlayer's Player.EVENT_* numbers
    private static final int EVENT_TIMELINE_CHANGED = 0;
    private static final int EVENT_PLAYBACK_STATE_CHANGED = 4;
    private static final int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    private static final int EVENT_PLAYER_ERROR = 10;
    private static final int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;
    private static final int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Player.Listener> listeners = new ArrayList<>();
    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private long durationMs = C.TIME_UNSET;

    private ExoPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            durationMs = mediaPlayer.getDuration();
            if (playWhenReady) {
                mediaPlayer.start();
            }
            Timeline timeline = new Timeline(durationMs);
            for (Player.Listener listener : listeners) {
                listener.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
            }
            setPlaybackState(STATE_READY, EVENT_TIMELINE_CHANGED);
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setPlaybackState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setPlaybackState(STATE_READY);
            }
            return false;
        });
        mediaPlayer.setOnCompletionListener(mp -> setPlaybackState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new PlaybackException("MediaPlayer error, what: " + what + "; extra: " + extra, null));
            // Handled, so MediaPlayer does not report a completion as well.
            return true;
        });
    }

    public void setMediaSource(HlsMediaSource mediaSource) {
        mediaItem = mediaSource.getMediaItem();
        // A player that is not idle loads the new item at once, as ExoPlayer does.
        if (playbackState != STATE_IDLE) {
            load();
        }
    }

    public void prepare() {
        if (playbackState == STATE_IDLE) {
            load();
        }
    }

    private void load() {
        mediaPlayer.reset();
        prepared = false;
        durationMs = C.TIME_UNSET;
        setPlaybackState(STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(context, mediaItem.uri);
        } catch (IOException e) {
            fail(new PlaybackException("Source error: " + mediaItem.uri, e));
            return;
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * MediaPlayer goes back to its idle state, where it can be prepared again.
     */
    private void fail(PlaybackException error) {
        mediaPlayer.reset();
        prepared = false;
        for (Player.Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        setPlaybackState(STATE_IDLE, EVENT_PLAYER_ERROR);
    }

    /**
     * Tells the listeners of a new playback state, then sends onEvents with the events of the
     * change (EVENT_PLAYBACK_STATE_CHANGED last). The same state again is not reported.
     */
    private void setPlaybackState(int state, int... otherEvents) {
        if (state == playbackState) {
            return;
        }
        playbackState = state;
        int[] events = new int[otherEvents.length + 1];
        System.arraycopy(otherEvents, 0, events, 0, otherEvents.length);
        events[otherEvents.length] = EVENT_PLAYBACK_STATE_CHANGED;
        for (Player.Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
            listener.onPlaybackStateChanged(state);
        }
        for (Player.Listener listener : listeners) {
            listener.onEvents(this, new Events(events));
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /**
     * A prepared MediaPlayer starts or pauses at once, an unprepared one starts once prepared.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (Player.Listener listener : listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        for (Player.Listener listener : listeners) {
            listener.onEvents(this, new Events(EVENT_PLAY_WHEN_READY_CHANGED));
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * There is one media item, whose default position is its start; an unprepared MediaPlayer
     * starts there anyway.
     */
    public void seekToDefaultPosition(int mediaItemIndex) {
        seekTo(0);
    }

    /**
     * Before preparation the position is dropped and playback starts at 0, while ExoPlayer keeps a
     * seek made before prepare and starts from it.
     */
    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * The duration MediaPlayer gave once prepared, else TIME_UNSET.
     */
    public long getDuration() {
        return durationMs;
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Stops MediaPlayer. The player is idle and keeps its media item, to be prepared again.
     */
    public void stop() {
        mediaPlayer.stop();
        prepared = false;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        mediaPlayer.release();
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** MediaPlayer selects the tracks itself, so the selector is not asked. */
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        /** MediaPlayer buffers by its own rules, so the load control is not asked. */
        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }
}
