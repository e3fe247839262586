/*
 * Defines the contract both players implement: state queries and controls, plus listener types for
 * state changes, progress and end of playback.
 */
package app.player;

/**
 * A player as the SDK drives it. Its state starts as null, then moves through State; each change
 * is reported once to the StateListener.
 */
public interface Player {

    enum State {
        PREPARE, READY, PLAYING, PAUSED, BUFFERING, STOPPED, ERROR
    }

    interface StateListener {
        void onStateChanged(State state);
    }

    interface ProgressListener {
        void onProgress(int position, int duration);
    }

    interface OnPlaybackEnded {
        /**
         * Called by the shown players after STOPPED when playback reaches its end, never from
         * stop.
         */
        void onEnded();
    }

    /**
     * Switches a tracking player's reports on or off; other players ignore it.
     */
    void setTracking(boolean on);

    void setVolume(float volume);

    int getDuration();

    void release();

    int getCurrentPosition();

    State getState();

    void play();

    void pause();

    void seekToStart();

    void stop();
}
