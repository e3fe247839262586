/*
 * Runs one speech recognition session: a web socket recognizer is started, an AudioDispatcher
 * copies audio from the input stream to a level consumer and to a WAV consumer that feeds the
 * recognizer's audio queue, and recognizer and audio callbacks become events run on the main
 * thread. These events move the session from init to started, searching, and then finished, error
 * or aborted, reporting each step to the listener. Once a terminal callback posts its event, the
 * stopped flag blocks later posts; the terminal event stops the dispatcher and recognizer and
 * drops the listener.
 */
package voice.search;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import app.speech.ErrorInfo;
import app.speech.Listener;
import app.speech.SessionState;
import app.speech.SpeechClient;
import app.speech.debug.DebugInfo;
import app.speech.messages.ResultMessage;
import app.speech.messages.TranscriptMessage;
import app.speech.websocket.WebSocketClient;
import app.speech.websocket.WebSocketConfig;
import app.speech.websocket.WebSocketFactory;
import audio.pipeline.AudioDispatcher;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

/**
 * Streams audio to a recognizer and reports its progress to a listener.
 *
 * Note: Events are posted to and run on the main thread.
 */
public class VoiceSearch extends SpeechClient {

    private final InputStream audioInputStream;
    private final boolean compressAudio;
    /**
     * Milliseconds without a newer partial transcript before vadCheckRunnable acts; 0 makes that
     * check act whenever it runs.
     */
    private final long serverVadWindow;

    private final WebSocketConfig config;

    private AudioDispatcher audioDispatcher;
    private WebSocketClient streamRecognizer;

    /**
     * Latest recorded cause for ending recording, MANUAL from stop() or SERVER from the
     * recognizer's audio-stop callback; written from calling threads and read by main-thread
     * events, hence volatile. Stays null when none was recorded.
     */
    private volatile ErrorInfo.StopReason stopReason;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Listener listener;

    private String inputLanguageEnglishName;
    private String inputLanguageIetfTag;
    private volatile SessionState state = SessionState.STATE_INIT;

    /**
     * Once true, post and postDelayed drop new work. Callers set it right after posting their
     * terminal event, so that event is still queued.
     */
    private volatile boolean stopped;


    /**
     * One of the dispatcher's two consumers; it returns its copy of each buffer to the pool.
     */
    private RecyclingAudioConsumer audioConsumer = new RecyclingAudioConsumer();

    /**
     * Set in StartEvent from now(); metrics durations and vadCheckRunnable measure elapsed time
     * from it.
     */
    private long searchStartTime;
    private volatile long lastPartialDuration = 0L;
    /**
     * Static, so it is shared by all instances and holds the verbose flag of the most recently
     * constructed one; here only describeConfig reads it.
     */
    private static boolean sendRequestInfo;
    /**
     * Collects start and end times, stop reason, message, error and duration; the terminal event
     * builds it for the listener.
     */
    private ErrorInfo.ErrorInfoBuilder metrics;

    /**
     * Only copies the builder's settings; nothing starts until start() posts StartEvent.
     */
    public VoiceSearch(Builder builder) {
        setState(SessionState.STATE_INIT);

        audioInputStream = builder.audioInputStream;
        compressAudio = builder.compressAudio;
        config = WebSocketConfig.fromOptions(builder);
        serverVadWindow = builder.serverVadWindowMillis;

        listener = builder.listener;

        inputLanguageEnglishName = builder.inputLanguageEnglishName;
        inputLanguageIetfTag = builder.inputLanguageIetfTag;

        sendRequestInfo = builder.verbose;

        metrics = new ErrorInfo.ErrorInfoBuilder();
    }

    private void setState(SessionState newState) {
        state = newState;
        if (debugEnabled) {
            Log.d("VOICE_DEBUG", "State is: " + state.toString());
        }
    }

    /**
     * Even from the main thread this queues the work, so start() and stop() return before
     * their events run.
     */
    private void post(Runnable function) {
        postDelayed(function, 0L);
    }

    /**
     * Every event goes through here, so once stopped is set no further event, including a
     * rescheduled VAD check, is queued; events already queued still run.
     */
    private void postDelayed(Runnable function, long delayMs) {
        if (!stopped) {
            mainHandler.postDelayed(function, delayMs);
        }
    }

    private void cancel(Runnable function) {
        mainHandler.removeCallbacks(function);
    }

    /**
     * Aborts the recognition.
     */
    @Override
    public void abort() {
        if (debugEnabled) {
            Log.d("VOICE_DEBUG", "abort() called " + DebugInfo.describe());
        }
        cancel(null);
        post(new AbortEvent());
        // Set after posting so the AbortEvent itself is queued while any later event is dropped.
        stopped = true;
    }

    /**
     * Ends the session without a result: stops audio and the recognizer, reports only the
     * duration, then clears the listener.
     */
    private class AbortEvent implements Runnable {
        @Override
        public void run() {
            setState(SessionState.STATE_ABORTED);
            stopRecognizer();
            metrics.setDurationMillis(now() - searchStartTime);
            if (listener != null) {
                listener.onAborted(metrics.build());
            }
            reset();
        }
    }

    /**
     * Clearing the listener keeps any event that runs later, such as a partial transcript, from
     * reaching the caller after the session ended.
     */
    private void reset() {
        cancel(null);
        listener = null;
    }


    /**
     * Unlike stopReading, the dispatcher's stop also interrupts the consumer threads, so queued
     * audio may be dropped; the recognizer is stopped only while it still reports running.
     */
    private void stopRecognizer() {
        if (audioDispatcher != null) {
            audioDispatcher.stop();
        }
        if (streamRecognizer != null && streamRecognizer.isRunning()) {
            streamRecognizer.stop();
        }
        if (debugEnabled) {
            Log.d("VOICE_DEBUG", "Stopped by: " + ((stopReason != null) ? stopReason.name() : "NONE"));
        }
    }
    /**
     * Start voice recognition.
     *
     * Progress is reported to the listener.
     */
    @Override
    public void start() {
        if (debugEnabled) {
            Log.d("VOICE_DEBUG", "start() called ");
        }
        post(new StartEvent());
    }

    @Override
    public void stop() {
        if (debugEnabled) {
            Log.d("VOICE_DEBUG", "stop() called " + DebugInfo.describe());
        }
        // Recorded at once on the calling thread, before the event runs; whichever reason is
        // recorded last is the one the metrics report.
        recordStopReason(ErrorInfo.StopReason.MANUAL);
        post(new StopRecordingEvent());
    }

    private class StopRecordingEvent implements Runnable {

        @Override
        public void run() {
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "StopRecordingEvent.run() called");
            }
            // Only a started session stops recording, so after the first stop request from stop(),
            // server VAD or local VAD, the others do nothing.
            if (state != SessionState.STATE_STARTED) {
                return;
            }
            cancel(vadCheckRunnable);

            // Searching means audio input has ended and the session waits for the recognizer's
            // result.
            setState(SessionState.STATE_SEARCHING);

            // Stop reading audio; queued audio is still delivered.
            audioDispatcher.stopReading();

            metrics.setEndTimeMillis(now());

            if (listener != null) {
                listener.onRecordingStopped();
            }
        }
    }

    /**
     * Return some debug information about the config.
     *
     */
    public String describeConfig() {
        // Builds one "name = value" line per setting; the language tag line is left out when the
        // tag is null.
        StringBuilder builder = new StringBuilder();
        builder.append("endPoint = ");
        if (config.getUri() != null) {
            builder.append(config.getUri().toString());
        } else {
            builder.append("not set");
        }
        builder.append("\n");

        builder.append("searchingMaxDuration = ");
        builder.append(config.getSearchingMaxDuration());
        builder.append(" ms\n");

        builder.append("audioInputStream = ");
        builder.append((audioInputStream != null) ? audioInputStream.getClass().getName() : "not set");
        builder.append("\n");

        builder.append("serverVadWindow = ");
        builder.append(serverVadWindow);
        builder.append(" ms\n");

        builder.append("\n");
        builder.append("listener = ");
        builder.append((listener != null) ? listener.getClass().getName() : " error - not set");
        builder.append("\n");

        builder.append("compressAudio = ");
        builder.append(compressAudio);
        builder.append(" \n");

        builder.append("inputLanguageEnglishName = ");
        builder.append(inputLanguageEnglishName);
        builder.append(" \n");

        if (inputLanguageIetfTag != null) {
            builder.append("inputLanguageIetfTag = ");
            builder.append(inputLanguageIetfTag);
            builder.append(" \n");
        }

        builder.append("sendRequestInfoInHttpHeader = ");
        builder.append(sendRequestInfo);
        builder.append(" \n");

        builder.append("debug = ");
        builder.append(debugEnabled);
        builder.append(" \n");

        return builder.toString();
    }

    private class StartEvent implements Runnable {

        @Override
        public void run() {

            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "Starting VoiceSearch with config: \n" + describeConfig());
            }

            setState(SessionState.STATE_STARTED);

            // Must run before createAudioDispatcher, which takes the recognizer's audio queue for
            // the WAV consumer.
            startStreamRecognizer();

            createAudioDispatcher();

            // Starts the consumer threads and then the reading thread; the WAV consumer queues its
            // header when its thread starts.
            audioDispatcher.start();

            searchStartTime = now();

            metrics.setStartTimeMillis(searchStartTime);

            if (listener != null) {
                listener.onStarted();
            }
        }
    }

    /**
     * elapsedRealtime is monotonic since boot and counts deep sleep, so durations are unaffected
     * by wall-clock changes.
     */
    private long now() {
        return SystemClock.elapsedRealtime();
    }


    /**
     * The dispatcher gives each consumer its own pooled copy of every read, so the level consumer
     * can release its copy while the WAV consumer's copy goes to the recognizer.
     */
    private void createAudioDispatcher() {

        WavStreamConsumer wavConsumer = new WavStreamConsumer(streamRecognizer.getAudioQueue());

        AudioDispatcher.Builder builder = new AudioDispatcher.Builder(audioInputStream);

        builder.setErrorListener(errorListenerCallback);
        builder.addConsumer(audioConsumer);
        builder.addConsumer(wavConsumer);

        audioDispatcher = builder.build();
    }

    /**
     * Runs on the dispatcher's reading thread after a read throws; by then the stream is closed
     * and the consumers have been told to stop, and the error is reported as AUDIO on the main
     * thread.
     */
    private final AudioDispatcher.ErrorListener errorListenerCallback = new AudioDispatcher.ErrorListener() {
        @Override
        public void onError(Exception e) {
            post(new ErrorEvent(e, ErrorInfo.ErrorType.AUDIO));
            stopped = true;
        }
    };

    private void startStreamRecognizer() {
        streamRecognizer = WebSocketFactory.create(config);
        streamRecognizer.setListener(recognizerListener);
        streamRecognizer.start();
    }

    /**
     * Callbacks only post events; results, errors and timeouts also set stopped, so nothing is
     * posted after their event.
     */
    private final WebSocketClient.Listener recognizerListener = new WebSocketClient.Listener() {

        @Override
        public void onAudioStop() {
            // The recognizer wants no more audio; ServerVadEvent decides on the main thread
            // whether recording still needs stopping.
            post(new ServerVadEvent());
        }

        @Override
        public void onResult(ResultMessage response, String message) {
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "onResult() called " + DebugInfo.describe());
            }
            post(new ResultEvent(response, message));
            stopped = true;
        }

        @Override
        public void onTranscript(TranscriptMessage partialResult) {
            post(new PartialResultEvent(partialResult));
        }

        @Override
        public void onError(String message, Throwable error) {
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "onError() called " + DebugInfo.describe());
            }
            post(new ErrorEvent(error, ErrorInfo.ErrorType.NETWORK));
            stopped = true;
        }

        @Override
        public void onTimeout() {
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "onTimeout() called " + DebugInfo.describe());
            }
            // A timeout is reported as a TIMEOUT error carrying a new TimeoutException with no
            // message.
            post(new ErrorEvent(new TimeoutException(), ErrorInfo.ErrorType.TIMEOUT));
            stopped = true;
        }
    };

    private class PartialResultEvent implements Runnable {

        private final TranscriptMessage partialResult;

        private PartialResultEvent(TranscriptMessage partialResult) {
            this.partialResult = partialResult;
        }

        @Override
        public void run() {
            // Each partial restarts the VAD timer: with a 1500 ms window and partials at 1000 ms
            // and 2000 ms, only the check scheduled for about 3500 ms runs, unless another partial
            // arrives first.
            cancel(vadCheckRunnable);

            if (listener != null) {
                listener.onTranscript(partialResult);
            }
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "Received partial translation - posting vadCheckRunnable");
            }
            postDelayed(vadCheckRunnable, serverVadWindow);
        }
    }

    private class ServerVadEvent implements Runnable {

        @Override
        public void run() {
            // SERVER is recorded even when recording has already stopped, so a later result or
            // error reports SERVER as its stop reason.
            cancel(vadCheckRunnable);
            recordStopReason(ErrorInfo.StopReason.SERVER);

            // Only stop recording if audio is still being dispatched
            if (audioDispatcher.isRunning()) {
                if (debugEnabled) {
                    Log.d("VOICE_DEBUG", "** Received safeToStopAudio");
                }
                // Posted rather than run directly, so the stop runs as its own main-thread event
                // after this one.
                post(new StopRecordingEvent());
            }
        }
    }

    private void recordStopReason(ErrorInfo.StopReason source) {
        // A null source leaves the previous reason in place.
        if (source != null) {
            this.stopReason = source;
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "recordStopReason() called with " + source.toString() + DebugInfo.describe());
            }
        }
    }

    private class ResultEvent implements Runnable {

        private final ResultMessage result;
        private final String text;

        private ResultEvent(ResultMessage result, String text) {
            this.result = result;
            this.text = text;
        }

        @Override
        public void run() {
            setState(SessionState.STATE_FINISHED);
            // Stops audio and the recognizer before reporting, so no further audio is sent once
            // the result has arrived.
            stopRecognizer();

            // stopReason may still be null when no stop reason was recorded.
            metrics.setStopReason(stopReason);
            metrics.setMessage(text);
            metrics.setDurationMillis(now() - searchStartTime);

            if (listener != null) {
                listener.onResult(result, metrics.build());
            }
            reset();
        }
    }

    private class ErrorEvent implements Runnable {

        private final Throwable error;
        private final ErrorInfo.ErrorType errorType;

        private ErrorEvent(Throwable error, ErrorInfo.ErrorType errorType) {
            this.error = error;
            this.errorType = errorType;
        }

        @Override
        public void run() {
            setState(SessionState.STATE_ERROR);
            // Same teardown as a result; the error type tells the listener whether audio, network
            // or timeout caused it.
            stopRecognizer();

            metrics.setStopReason(stopReason);

            metrics.setError(errorType, error);
            metrics.setDurationMillis(now() - searchStartTime);

            if (listener != null) {
                listener.onError(error, metrics.build());
            }
            // Clears the listener so a queued partial transcript cannot follow the error report.
            reset();

        }
    }

    /**
     * Stops recording when local VAD is the stop source and no partial result arrived within the
     * server VAD window.
     */
    private Runnable vadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            long durationMillis = now() - searchStartTime;
            if (debugEnabled) {
                Log.d("VOICE_DEBUG", "vadCheckRunnable.run() called with lastPartialDuration: " + lastPartialDuration
                        + " search duration: " + durationMillis + " stopReason: " + stopReason);
            }

            // A check that was queued before recording stopped does nothing once the state has
            // moved on.
            if (state != SessionState.STATE_STARTED) {
                return;
            }

            // Example: with a 2000 ms window, 5000 ms elapsed and lastPartialDuration at 0, the
            // 5000 ms gap exceeds the window and the check proceeds; a zero window skips the
            // comparison.
            if (serverVadWindow == 0L || Math.abs(durationMillis - lastPartialDuration) > serverVadWindow) {
                // Only a LOCAL stop reason stops recording here; with any other reason the check
                // just ends, logging only when the window is nonzero.
                if (stopReason == ErrorInfo.StopReason.LOCAL) {
                    if (debugEnabled) {
                        Log.d("VOICE_DEBUG", "*** vadCheckRunnable.run() local vad called, stopping recording " + DebugInfo.describe());
                    }
                    post(new StopRecordingEvent());
                } else if (serverVadWindow != 0L  && debugEnabled) {
                    Log.d("VOICE_DEBUG", "vadCheckRunnable.run() exiting with stopReason: " + stopReason);
                }
            }
        }
    };
}
