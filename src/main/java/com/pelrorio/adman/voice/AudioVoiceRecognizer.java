/*
 * Streams microphone audio, or a stream supplied through setStream, to a speech recognition
 * service through SpeechClient and relays the client's callbacks to one VoiceRecognizerCallback.
 * Settings come from loadFromBundle, which must run before start because start builds the client's
 * start message from them. start builds one client and ignores repeat calls until stop clears it.
 * stop finishes or aborts the session and forgets both streams, so a custom stream must be set
 * again before each session.
 */
package com.pelrorio.adman.voice;

import android.os.Bundle;
import android.util.Log;

import app.speech.ErrorInfo;
import app.speech.SpeechClient;
import app.speech.Listener;
import app.sdk.speech.client.recognition.audio.MicrophoneInputStream;
import app.stream.SkippingInputStream;
import app.speech.messages.ResultMessage;
import app.speech.messages.StartMessage;
import app.speech.messages.TranscriptMessage;

import java.io.InputStream;

public class AudioVoiceRecognizer implements VoiceRecognizer {
    private static final String TAG = AudioVoiceRecognizer.class.getSimpleName();

    /**
     * These settings are filled by loadFromBundle and read once by start when it builds the
     * client.
     */
    private String endpoint;
    /**
     * Optional source set through setStream; start prefers it over the microphone, and stop clears
     * it.
     */
    private InputStream customStream;
    /**
     * The stream actually handed to the client; getStream returns it, and it is null outside a
     * session.
     */
    private InputStream stream;
    private String adId;
    private Integer responseDelay;
    private boolean vad;
    private Integer siteId;
    private String deviceInfo;
    private String advertisingId;

    private SpeechClient voiceSearch;
    private String query;
    private VoiceRecognizerCallback callback;
    private RecognizerListener recognizerListener = new RecognizerListener();

    /**
     * Fallback source used when no custom stream is set; each session gets a new microphone
     * stream.
     */
    private InputStream createStream() {
        MicrophoneInputStream source = new MicrophoneInputStream();
        return new SkippingInputStream(source, 9600);
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public void loadFromBundle(Bundle args) {
        // A null bundle leaves every earlier setting as it was.
        if (args == null) return;
        endpoint = args.getString("adman.vast.EndpointVR");
        adId = args.getString("adman.vast.AdId");
        // ResponseDelay defaults to 0 here; a missing SiteId falls back to Bundle's 0, vad to
        // false, and the strings to null.
        responseDelay = args.getInt("adman.vast.ResponseDelay", 0);
        vad = args.getBoolean("adman.vad");
        siteId = args.getInt("adman.request.SiteId");
        deviceInfo = args.getString("adman.DeviceInfo");
        advertisingId = args.getString("adman.AdvertisingId");
    }

    @Override
    public void setCallback(VoiceRecognizerCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes effect at the next start; stop discards it.
     */
    public void setStream(InputStream stream) {
        this.customStream = stream;
    }

    @Override
    public void start() {
        // Logs true when no session is active.
        Log.d(TAG, "start, voiceSearch: " + (voiceSearch == null));
        if (voiceSearch != null) {
            Log.w(TAG, "start, voiceSearch != null");
            return;
        }
        // Reset to empty for each session; stop sets it back to null.
        query = "";
        if (voiceSearch == null) {
            SpeechClient.Builder builder = new SpeechClient.Builder();
            builder.setEndpoint(endpoint);
            // The (double) cast unboxes responseDelay, so loadFromBundle must already have run
            // with a non-null bundle or this throws.
            StartMessage startMsg = new StartMessage(1, siteId, adId, (double) responseDelay, deviceInfo, advertisingId, vad);
            builder.setRequestInfo(startMsg);

            stream = customStream == null ? createStream() : customStream;
            builder.setAudioInputStream(stream);

            builder.setServerVadWindow(0L);

            builder.setCompressAudio(false);

            // One listener instance serves every session and reads the callback field at each
            // call, so a setCallback after start still redirects later results.
            builder.setListener(recognizerListener);
            voiceSearch = builder.build();
        }
        voiceSearch.start();
    }

    @Override
    public void stop(boolean finish) {
        Log.d(TAG, "stop");
        if (voiceSearch != null) {
            // A true flag ends the session with stop, a false flag with abort. Either way the
            // client and both streams are dropped, so the next start builds everything afresh.
            if (finish) {
                voiceSearch.stop();
            } else {
                voiceSearch.abort();
            }
            voiceSearch = null;
            stream = null;
            customStream = null;
        }
        // Runs even when no session existed, so a second stop only clears the query again.
        if (query != null) {
            query = null;
        }
    }

    /**
     * Forwards client callbacks and drops each one while no callback is set; onRecordingStopped maps
     * to onSpeechEnd and onAborted to onFinish.
     */
    class RecognizerListener implements Listener {
        @Override
        public void onStarted() {
            if (callback != null) callback.onSpeechStart();
        }

        @Override
        public void onAborted(ErrorInfo errorInfo) {
            if (callback != null) callback.onFinish();
        }

        @Override
        public void onResult(ResultMessage msg, ErrorInfo errorInfo) {
            // errorInfo is ignored; action and transcript pass through exactly as the message
            // returns them.
            String action = msg.getAction();
            String result = msg.getTranscript();
            if (callback != null) callback.onResult(action, result);
        }

        @Override
        public void onTranscript(TranscriptMessage result) {
            String transcript = result.getTranscript();
            if (callback != null) callback.onPartialResult(transcript);
        }

        @Override
        public void onError(Throwable throwable, ErrorInfo errorInfo) {
            // Only the throwable is forwarded; errorInfo is dropped.
            if (callback != null) callback.onError(throwable);
        }

        @Override
        public void onRecordingStopped() {
            if (callback != null) callback.onSpeechEnd();
        }
    }
}
