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
     * Called when the search was aborted
     */
    void onAborted();

    /**
     * Called when the search was stopped
     */
    void onStopped(ResultMessage result, ErrorInfo errorInfo);

    /**
     * Called with a transcript result
     */
    void onResult(TranscriptMessage result);

    /**
     * Called when the search was finished
     */
    void onFinished(ErrorInfo errorInfo);

    /**
     * Called when an error has occurred
     */
    void onError(Throwable t, ErrorInfo errorInfo);
}
