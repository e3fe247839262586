/*
 * Receives a recognizer's speech start and end, partial and final transcripts with the matched
 * action, errors, and the end of a session.
 */
package com.pelrorio.adman.voice;

public interface VoiceRecognizerCallback {
    void onSpeechStart();
    void onPartialResult(String query);
    void onResult(String action, String query);
    void onError(Throwable exception);
    void onSpeechEnd();
    void onFinish();
}
