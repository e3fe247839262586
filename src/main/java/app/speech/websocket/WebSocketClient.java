package app.speech.websocket;

import app.speech.messages.ResultMessage;
import app.speech.messages.TranscriptMessage;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Streams queued audio to a WebSocket endpoint on an internal thread and reports server messages
 * through a Listener.
 */
public interface WebSocketClient {

    /**
     * Callbacks may be invoked from the client's internal threads, not from the thread that called
     * start().
     */
    public interface Listener {
        void onAudioStop();
        void onResult(ResultMessage result, String info);
        void onTranscript(TranscriptMessage message);

        void onError(String error, Throwable err);
        void onTimeout();
    }

    /**
     * Returns receptacle (queue) to be filled with audio data.
     *
     * @return Blocking byte queue to be filled with audio data. Never null.
     */
    BlockingQueue<ByteBuffer> getAudioQueue();

    /**
     * Sets WebSocket client listener instance.
     * @param listener WebSocket client listener instance.
     */
    void setListener(Listener listener);

    /**
     * Checks if internal client thread is running or not.
     * @return true if client is running
     */
    boolean isRunning();

    /**
     * Starts internal client thread.
     * Method is thread safe.
     */
    void start();

    /**
     * Stops internal client thread.
     */
    void stop();
}
