package app.speech;

import app.speech.messages.ResultMessage;
import app.speech.messages.TranscriptMessage;

/**
 * The Listener interface, used to notify components about the current
 * state of the speech recognition process
 */
public interface Listener
{
    /**
     * Called when the search was started
     */
    void onStarted();

    /**
     * Called when recording has stopped and the search goes on
     */
    void onRecordingStopped();

    /**
     * Called with the final result
     */
    void onResult(ResultMessage result, ErrorInfo errorInfo);

    /**
     * Called with a transcript result
     */
    void onTranscript(TranscriptMessage result);

    /**
     * Called when the search was aborted
     */
    void onAborted(ErrorInfo errorInfo);

    /**
     * Called when an error has occurred
     */
    void onError(Throwable t, ErrorInfo errorInfo);
}
