/*
 * Runs the voice-response phase of an ad by listening to player, voice, control, request and
 * module events. On PREPARE it reads voice settings from the ad's extensions on a background
 * thread and, if the ad has responses or an ad tree, moves to READY. On COMPLETE, or on PROGRESS
 * near the end when ResponseDelay is negative, it starts recognition with a timeout, and
 * RecordingListener turns recognizer callbacks into VoiceEvents. A RESPONSE event is mapped to a
 * panel by ResponseTracker and run by ActionRunner, after which the module either listens again or
 * resets and dispatches ADMAN_COMPLETE. The state field gates most of these steps, reset clears
 * the per-ad settings, and pause and resume either hold back recognition output or pause the
 * running actions.
 */
package com.pelrorio.adman.voice2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.VastRequest;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.ModuleEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.subscriber.AbstractSubscriber;
import com.pelrorio.adman.voice.EmbeddedVoiceRecognizer;
import com.pelrorio.adman.voice.VoiceRecognizer;
import com.pelrorio.adman.voice.VoiceRecognizerCallback;

import app.http.Request;
import app.player.AudioPlayer;
import app.player.Player;
import app.speech.SpeechClient;
import app.vast.CreativeSelector;
import app.model.Panel;
import app.model.VastInlineAd;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceModule extends AbstractSubscriber implements PlayerEvent.PlayerListener, VoiceEvent.VoiceEventListener, ControlEvent.ControlListener, RequestEvent.RequestListener, ModuleEvent.ModuleListener {
    /**
     * Per-ad lifecycle: NONE before configuration and after reset, READY once responses are
     * configured, PROCESS while listening, RESPONSE while handling a result, FAILED after an
     * error, and SKIP after a skip control.
     */
    public enum State {
        NONE,
        READY,
        PROCESS,
        RESPONSE,
        FAILED,
        SKIP
    }

    /**
     * The code string, not the constant name, is what is sent as the recognition language.
     */
    public enum Language {
        ENGLISH_US("en-US"),
        ENGLISH_GB("en-GB"),
        RUSSIAN("ru-RU"),
        CHINESE("zh-CN"),
        FRENCH("fr-FR"),
        GERMAN("de-DE"),
        ITALIAN("it-IT"),
        SPANISH("es-ES"),
        UKRAINIAN("uk-UA"),
        TURKISH("tr-TR"),
        ARABIC_STD("ar-BH"),
        ARABIC_EG("ar-EG"),
        HINDI("hi-IN"),
        JAPANESE("ja-JP"),
        DUTCH("nl-NL");

        public final String code;

        Language(String s) {
            code = s;
        }
    }

    /**
     * The path is appended to the voice server URL in buildBundle when the response tracker
     * supplies no endpoint.
     */
    public enum RecognizerType {
        AUTO("adman/v2", Language.values()),
        HOUND("adman/hound/v2", new Language[]{ Language.ENGLISH_US }),
        MICROSOFT("adman/microsoft/v2", new Language[]{ Language.ENGLISH_US, Language.ENGLISH_GB, Language.RUSSIAN, Language.CHINESE, Language.FRENCH, Language.GERMAN, Language.ITALIAN, Language.SPANISH }),
        YANDEX("adman/yandex/v2",  new Language[]{ Language.RUSSIAN, Language.UKRAINIAN, Language.ENGLISH_US, Language.TURKISH }),
        NUANCE("adman/nuance/v2",  new Language[]{ Language.RUSSIAN, Language.ENGLISH_US });

        public final String path;

        RecognizerType(String s, Language[] languages) {
            path = s;
        }
    }

    private static final String TAG = VoiceModule.class.getSimpleName();

    private final Context context;

    /**
     * Written from event callbacks, from the PREPARE background thread in applyConfig and from the
     * timeout timer thread through stopRecording.
     */
    private State state;

    private RecognizerType recognizer;
    private String language;
    private boolean vadEnabled;

    /**
     * Seconds of listening before the timeout stops recording; null means 5.
     */
    private Integer responseTime;

    private String introAudio;

    /**
     * Seconds; only a negative value has an effect, starting listening that many seconds before
     * the ad ends.
     */
    private Integer responseDelay;
    /**
     * When false, neither PROGRESS nor COMPLETE starts recognition.
     */
    private boolean autoRecognition = true;

    private AudioPlayer micOnPlayer;
    private AudioPlayer micOffPlayer;

    /**
     * Final transcript from onResult; sendResponse attaches it to the RESPONSE event, and it is
     * cleared before each new listening round.
     */
    private String currentTranscript;

    private AudioPlayer introPlayer;

    private ResponseTracker responseTracker;
    private ActionRunner actionRunner;

    /**
     * Pending timeout from startResponse; reset cancels and clears it, and a RESPONSE event
     * cancels it.
     */
    private TimerTask searchTimeout;

    /**
     * Registered as an adman component on attach and removed on detach. It supplies the recognizer
     * and decides whether an additional round follows an action.
     */
    private final EmbeddedVoiceRecognizer handler;
    /**
     * Set only while a recognition runs; stopRecording stops and clears it.
     */
    private VoiceRecognizer recorder;

    /**
     * One listener is reused across all recognitions, so its paused flag and pending event carry
     * over from one round to the next.
     */
    private final RecordingListener recordingListener = new RecordingListener();

    public VoiceModule(Context context) {
        this(context, false);
    }

    /**
     * Starts at NONE with the AUTO recognizer, US English and voice activity detection off.
     */
    public VoiceModule(Context context, boolean enableDebugLogs) {
        this.context = context;

        this.state = State.NONE;
        this.recognizer = RecognizerType.AUTO;
        this.language = Language.ENGLISH_US.code;
        this.vadEnabled = false;

        this.handler = new EmbeddedVoiceRecognizer(this);

        SpeechClient.setDebug(enableDebugLogs);
    }

    @Override
    public String getName() { return "voice"; }

    @Override
    public void attach(AdmanApi adman) {
        // The base attach runs first so getAdman() is available when the embedded recognizer is
        // registered.
        super.attach(adman);
        adman.addComponent(handler);
    }

    @Override
    public EventType[] getEvents() {
        return new EventType[]{PlayerEvent.playerType, VoiceEvent.VOICE, ControlEvent.controlType, RequestEvent.requestType, ModuleEvent.moduleType};
    }

    @Override
    public void detach() {
        // Removed before the base detach. stopRecording runs last and checks getAdman() for null
        // before dispatching.
        getAdman().removeComponent(handler);

        super.detach();

        stopRecording(true);
    }

    @Override
    public int getPriority() {
        return super.getPriority() + 100;
    }

    /**
     * Collects the recognizer's settings into a Bundle. Response time defaults to 5, and the
     * delay, intro audio, language and user agent are added only when set. Advertising id,
     * placement id, ad id and endpoint are added only when adman, and for the last two a current
     * ad, exist.
     */
    public Bundle buildBundle() {
        final Bundle bundle = new Bundle();

        // The default of 5 matches the timeout default used in startResponse.
        bundle.putInt("adman.vast.ResponseTime", responseTime == null ? 5 : responseTime);
        if (introAudio != null) bundle.putString("adman.vast.IntroAudio", introAudio);
        if (responseDelay != null) bundle.putInt("adman.vast.ResponseDelay", responseDelay);
        if (language != null) bundle.putString("adman.vast.ResponseLanguage", language);

        String userAgent = Request.getUserAgent();
        if (userAgent != null) bundle.putString("adman.DeviceInfo", userAgent);

        bundle.putBoolean("adman.vad", vadEnabled);

        AdmanApi adman = getAdman();
        if (adman != null) {
            String advertisingId = adman.getUserId().advertisingId;
            if (advertisingId != null) {
                bundle.putString("adman.AdvertisingId", advertisingId);
            }

            VastRequest request = adman.getRequest();
            if (request != null && request.placementId != null) {
                bundle.putInt("adman.request.SiteId", request.placementId);
            }

            VastInlineAd ad = adman.getCurrentAd();
            if (ad != null) {
                String adId;

                // An AdId extension wins over the ad id.
                if (ad.extensions.containsKey("AdId")) {
                    adId = ad.extensions.get("AdId").value;
                } else {
                    adId = ad.id;
                }

                if (adId != null) {
                    bundle.putString("adman.vast.AdId", adId);
                }

                // An endpoint from the tracker wins. Otherwise it is built as voice server + "/" +
                // path + "?language=" + language; for example, AUTO with en-US ends in
                // "/adman/v2?language=en-US".
                String endpointUrl = responseTracker == null ? null : responseTracker.getEndpointUrl();
                if (endpointUrl == null) {
                    endpointUrl = adman.getRequest().server.voiceServer + "/" + recognizer.path + "?language=" + language;
                }

                bundle.putString("adman.vast.EndpointVR", endpointUrl);
            }
        }

        return bundle;
    }

    /**
     * Ignores a change to the same state, and once in SKIP refuses a move back to NONE, so
     * stopRecording cannot erase a skip that completeOnSkip later acts on. Direct assignments to
     * state in applyConfig and reset bypass this guard.
     */
    protected void setState(State state) {
        if (state == this.state) return;
        if (state != State.NONE || this.state != State.SKIP) this.state = state;
    }

    public State getState() {
        return state;
    }

    /**
     * Called on a background thread at PREPARE. It returns at once while a tracker exists, that
     * is, while the current ad is configured; reset clears the tracker so the next ad is
     * configured.
     */
    protected void applyConfig(VastInlineAd ad) {
        if (responseTracker != null) return;

        // A direct assignment, so it also clears a SKIP left over from the previous ad.
        state = State.NONE;

        handler.reset();

        if (ad.extensions.containsKey("IntroAudio")) {
            introAudio = ad.extensions.get("IntroAudio").value;
        }

        // A non-numeric value leaves responseTime as it was, which after reset is null and so
        // means 5 seconds.
        if (ad.extensions.containsKey("ResponseTime")) {
            try {
                responseTime = Integer.parseInt(ad.extensions.get("ResponseTime").value);
            } catch (NumberFormatException e) {
                // keep the default
            }
        }

        if (ad.extensions.containsKey("ResponseDelay")) {
            try {
                responseDelay = Integer.parseInt(ad.extensions.get("ResponseDelay").value);
            } catch (NumberFormatException e) {
                // keep the default
            }
        }

        if (ad.extensions.containsKey("ResponseLanguage")) {
            language = ad.extensions.get("ResponseLanguage").value;
        }

        // The mic sound players are created with repeat on; a START voice event plays the on sound
        // and a STOP event plays the off sound.
        if (ad.extensions.containsKey("ResponseMicOnSound")) {
            micOnPlayer = new AudioPlayer(getAdman().getContext(), ad.extensions.get("ResponseMicOnSound").value, false);
            micOnPlayer.setRepeat(true);
            micOnPlayer.setTag("MicOnSound");
        }

        if (ad.extensions.containsKey("ResponseMicOffSound")) {
            micOffPlayer = new AudioPlayer(getAdman().getContext(), ad.extensions.get("ResponseMicOffSound").value, false);
            micOffPlayer.setRepeat(true);
            micOffPlayer.setTag("MicOffSound");
        }

        final List<VoiceResponse> responses = ResponseTracker.parseResponses(ad);
        // READY is reached only when the ad carries parsed responses or an ad tree; otherwise the
        // state stays NONE and no recognition starts for this ad.
        if (responses != null || ad.hasAdTree()) {
            CreativeSelector creativeSelector = getAdman().getCreativeSelector();
            responseTracker = new ResponseTracker(ad, creativeSelector, responses);
            actionRunner = new ActionRunner(creativeSelector, getAdman());

            setState(State.READY);
        }
    }

    /**
     * Clears per-ad state so the next PREPARE configures afresh; now is passed to stopRecording to
     * choose an immediate or a graceful stop. Language, recognizer type and the VAD flag are kept.
     */
    protected void reset(boolean now) {
        currentTranscript = null;

        if (searchTimeout != null) {
            searchTimeout.cancel();
            searchTimeout = null;
        }

        // This runs before state is forced to NONE, so stopRecording's RECORD_STOP check still
        // sees READY or PROCESS.
        stopRecording(now);

        // A direct assignment, so it also clears SKIP, which setState would refuse.
        state = State.NONE;

        responseTracker = null;
        introAudio = null;
        responseDelay = null;
        responseTime = null;
        if (micOnPlayer != null) {
            micOnPlayer.release();
        }
        if (micOffPlayer != null) {
            micOffPlayer.release();
        }
        micOnPlayer = null;
        micOffPlayer = null;
        actionRunner = null;
    }

    /**
     * Turns recognizer callbacks into VoiceEvents and the final action into a RESPONSE through
     * sendResponse. It tracks whether a recording is open, which pause uses to choose between
     * stopping the recording and pausing the actions.
     */
    class RecordingListener implements VoiceRecognizerCallback {

        private final String eventTag = TAG + ".event";

        // While delivery is paused, the last event or action is kept and sent on resume
        private boolean delivering = true;
        private VoiceEvent.VoiceEventType pendingEvent;
        private String pendingTranscript;
        private String pendingAction;
        private boolean recordingStarted;
        private String transcript;


        private void dispatch(VoiceEvent.VoiceEventType vet, String value) {
            // START and STOP are suppressed during an additional round, while other event types
            // always pass this check. Nothing is dispatched while delivery is paused, but
            // updateEvent has already stored the event as pending.
            if(vet != VoiceEvent.VoiceEventType.STOP && vet != VoiceEvent.VoiceEventType.START || !handler.isAdditional()) {
                if(delivering) getAdman().getEventDispatcher().dispatch(new VoiceEvent(vet, value, null));
            }
        }


        /**
         * Stores the event as pending before dispatching so flushPending can resend it after a
         * pause; only the latest event is kept. STOP or FAIL closes the open recording and START
         * opens it.
         */
        private void updateEvent(VoiceEvent.VoiceEventType vet, String value) {
            pendingTranscript = value;
            pendingEvent = vet;
            if(vet == VoiceEvent.VoiceEventType.STOP || vet == VoiceEvent.VoiceEventType.FAIL) {
                recordingStarted = false;
            } else if(vet == VoiceEvent.VoiceEventType.START) {
                recordingStarted = true;
            }
            dispatch(vet, value);
        }


        /**
         * While paused only the newest action is held, and flushPending sends it in place of any
         * pending event.
         */
        private void sendAction(String action) {
            if(delivering) {
                sendResponse(action, null);
            } else {
                pendingAction = action;
            }
        }


        @Override
        public void onSpeechStart() {
            Log.d(eventTag, "onRecordingStarted");

            // Cleared so that the first partial result always counts as a change.
            transcript = "";

            // A skip that arrived before speech started ends the ad here instead of announcing
            // START.
            if(completeOnSkip()) return;

            updateEvent(VoiceEvent.VoiceEventType.START, null);
        }


        @Override
        public void onPartialResult(String str) {
            // Partials are ignored outside PROCESS and are compared lower-cased, so a change only
            // in letter case produces no UPDATE event.
            if(str == null || state != State.PROCESS) return;
            str = str.toLowerCase();

            if(!str.equals(transcript)) {
                transcript = str;
                Log.d(eventTag, "onTranscriptionUpdate: " + str);
                updateEvent(VoiceEvent.VoiceEventType.UPDATE, str);
            }
        }


        @Override
        public void onResult(String action, String str) {
            Log.d(eventTag, "onResponse");

            if(completeOnSkip()) return;

            // Emits STOP only when START was seen and not yet closed, so a result always closes an
            // open recording.
            if (recordingStarted) {
                updateEvent(VoiceEvent.VoiceEventType.STOP, null);
            }

            currentTranscript = str;
            Log.d(eventTag, String.format("onResponse, action: %s; currentTranscript: %s", action, currentTranscript));

            // While delivery is paused the action is held instead of sent.
            sendAction(action);
        }


        @Override
        public void onError(Throwable t) {
            Log.e(eventTag, "onError: " + t.toString());
            // Clears recordingStarted; the FAIL event makes onEvent run any "error" panel and
            // complete the ad.
            updateEvent(VoiceEvent.VoiceEventType.FAIL, null);
        }


        @Override
        public void onSpeechEnd() {
            Log.d(eventTag, "onRecordingStopped");
            updateEvent(VoiceEvent.VoiceEventType.STOP, null);
        }


        @Override
        public void onFinish() {
            Log.e(eventTag, "onAbort");
            // Handled the same way as the end of speech.
            updateEvent(VoiceEvent.VoiceEventType.STOP, null);
        }


        public void resumeDelivery() {
            delivering = true;
        }


        /**
         * Sends a held action in preference to a held event, and a held event is dispatched once
         * and then dropped. Delivery is turned back on first so that dispatch is not suppressed.
         */
        public void flushPending() {
            delivering = true;
            if(pendingAction != null) {
                sendResponse(pendingAction, null);
                pendingAction = null;
            } else if(pendingEvent != null) {
                dispatch(pendingEvent, pendingTranscript);
                pendingEvent = null;
            }
        }


        public boolean isDelivering() {
            return delivering;
        }


        public void pauseDelivery() {
            delivering = false;
        }
    }

    /**
     * Stops recording at once, then dispatches a RESPONSE with the action, currentTranscript and
     * the source, which is "banner" or "button" for clicks and null for recognition. A null action
     * only stops recording.
     */
    private void sendResponse(String action, String transcript) {
        stopRecording(true);

        if(action != null && getAdman() != null) {
            getAdman().getEventDispatcher().dispatch(new VoiceEvent(VoiceEvent.VoiceEventType.RESPONSE, action, currentTranscript, transcript));
        }
    }


    @Override
    public void onEvent(ModuleEvent event) {
        Log.d(TAG, "ModuleEvent: " + event);

        switch (event.getType()) {
            case ADMAN_PAUSE:
                pause();
                break;
            case ADMAN_RESUME:
                resume();
                break;
            case ADMAN_COMPLETE:
                // Skips the ADMAN_COMPLETE this module sends itself under TAG, since the module
                // reset before sending it.
                if(event.hasName(TAG)) return;
                reset(false);
                break;
        }
    }


    @Override
    public void onEvent(PlayerEvent event) {
        final VastInlineAd ad = getAdman().getCurrentAd();
        // Player events that arrive with no current ad are dropped, FAILED included.
        if (ad == null) return;

        switch (event.getType()) {
            case PREPARE:
                // Configuration runs off the event thread; PLAYING checks for READY, so the intro
                // plays only if configuration has finished by then.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        applyConfig(ad);
                    }
                }).start();
                break;

            case PLAYING: {
                if (state == State.READY && introAudio != null) {
                    Log.d(TAG, "Intro Audio: " + introAudio);

                    // The main player is paused and untracked while the intro plays. Both are
                    // undone when the intro stops or fails.
                    getAdman().getPlayer().setTracking(false);
                    // Both the pause and the tracking change are undone by the intro player's
                    // state listener.
                    getAdman().getPlayer().pause();

                    introPlayer = new AudioPlayer(context, introAudio, true);
                    introPlayer.setTag("introPlayer");
                    introPlayer.setStateListener(new Player.StateListener() {
                        @Override
                        public void onStateChanged(Player.State introState) {
                            switch (introState) {
                                // ERROR falls through to STOPPED, so a failed intro also resumes
                                // and re-tracks the main player and releases the intro player.
                                case ERROR:
                                    Log.d(TAG, "Intro Audio failed");
                                case STOPPED:
                                    if (getAdman().getPlayer() != null) {
                                        getAdman().getPlayer().play();
                                        getAdman().getPlayer().setTracking(true);
                                    }
                                    introPlayer.release();
                                    introPlayer = null;
                                    break;
                            }
                        }
                    });
                }
                break;
            }

            case PROGRESS: {
                if (state != State.READY) return;

                // Only a negative ResponseDelay starts early listening; null or a non-negative
                // value leaves it to COMPLETE.
                if (responseDelay == null || responseDelay >= 0) return;

                final Player player = getAdman().getPlayer();
                // Both positions are in milliseconds. With a delay of -3 and a duration of 30000,
                // listening starts once the position reaches 27000 or more. startSearch then sets
                // PROCESS, so later PROGRESS and COMPLETE events stop at the READY check.
                if (player.getDuration() - player.getCurrentPosition() > -responseDelay * 1000) return;

                Log.d(TAG, "PROGRESS, startResponse, autoRecognition: " + autoRecognition);
                if (!autoRecognition) return;

                startResponse();
                break;
            }

            case COMPLETE:
                Log.d(TAG, "COMPLETE: state = " + state);
                // Only a configured ad that has not started listening yet reaches startResponse.
                if (state != State.READY) return;
                Log.d(TAG, "COMPLETE, startResponse, autoRecognition: " + autoRecognition);
                if (!autoRecognition) return;

                startResponse();
                break;

            case FAILED:
                reset(false);
                break;
        }
    }


    @Override
    public void onEvent(final VoiceEvent event) {
        switch (event.getType()) {
            case START: {
                if (micOnPlayer != null) {
                    micOnPlayer.startPlayback();
                }
                break;
            }

            case STOP: {
                if (micOffPlayer != null) {
                    micOffPlayer.startPlayback();
                }
                break;
            }

            case RESPONSE: {
                // Stops the recorder at once and cancels the timeout so it cannot stop the next
                // round.
                stopRecording(true);

                if (searchTimeout != null) {
                    searchTimeout.cancel();
                }

                final String action = event.getAction();

                // The embedded recognizer sees the action first; if it asks for an additional
                // round, listening restarts without consulting the tracker.
                handler.onAction(action);
                if (handler.isAdditional()) {
                    currentTranscript = null;
                    Log.d(TAG, "additional recognition, startResponse");
                    startResponse();
                    return;
                }

                // An unknown action or a missing tracker gives null. With state now RESPONSE,
                // completeOnState then resets and sends ADMAN_COMPLETE.
                final Panel response = responseTracker != null ? responseTracker.getResponse(action) : null;

                setState(State.RESPONSE);

                if (response == null) {
                    Log.i(TAG, String.format("onVoiceEvent, response is null; action: %s; transcript: %s", action, event.getValue()));
                    completeOnState(State.RESPONSE);
                    return;
                }

                Log.d(TAG, String.format("onVoiceEvent, action: %s; currentTranscript: %s", response.name, currentTranscript));
                // The VAST event name is "response_" followed by the panel name.
                getAdman().getVastEventDispatcher().dispatch("response_" + response.name);

                responseTracker.cancel();

                // The completion callback checks the tracker again because reset may have cleared
                // it while the actions ran. If the panel continues, another listening round
                // starts; otherwise the module resets and announces ADMAN_COMPLETE under TAG,
                // which its own module handler ignores.
                actionRunner.runActions(context, response, responseTracker.shouldContinue(response), event.getSender(), new Runnable() {
                    @Override
                    public void run() {
                        final boolean shouldContinue = responseTracker != null && responseTracker.shouldContinue(response);
                        if (shouldContinue) {
                            currentTranscript = null;
                            Log.d(TAG, "onVoiceEvent, startResponse");
                            startResponse();
                            return;
                        }

                        Log.d(TAG, "onVoiceEvent, runner onCompleteAd");

                        reset(false);
                        final AdmanApi adman = getAdman();
                        if (adman != null) {
                            adman.getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_COMPLETE, TAG));
                        }
                    }
                });
                break;
            }

            case FAIL: {
                setState(State.FAILED);

                // An "error" panel, if configured, runs its actions with an empty completion
                // callback, while the module resets and completes right away without waiting for
                // them.
                final Panel response = responseTracker != null ? responseTracker.getResponse("error") : null;
                if (response != null) {
                    getAdman().getVastEventDispatcher().dispatch("response_error");

                    actionRunner.runActions(context, response, false, event.getSender(), new Runnable() {
                        @Override
                        public void run() {}
                    });
                }

                reset(false);

                getAdman().getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_COMPLETE, TAG));

                if (micOffPlayer != null) {
                    micOffPlayer.startPlayback();
                }

                break;
            }
        }
    }

    /**
     * Schedules a graceful stop after responseTime seconds, for example 5 * 1000 = 5000 ms by
     * default, on a new Timer, then starts listening.
     */
    private void startResponse() {
        searchTimeout = new TimerTask() {
            @Override
            public void run() {
                stopRecording(false);
            }
        };

        Timer timer = new Timer();
        timer.schedule(searchTimeout, (responseTime == null ? 5 : responseTime) * 1000);

        startSearch();
    }

    private void startSearch() {
        Log.d(TAG, "startSearch");

        // Any running recorder is stopped first so only one recognition runs at a time.
        stopRecording(true);

        setState(State.PROCESS);

        // If the handler supplies no recognizer, the state still becomes PROCESS but nothing
        // records.
        recorder = handler.getRecognizer();
        if (recorder != null) {
            recorder.setCallback(recordingListener);

            getAdman().getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.RECORD_START, TAG));

            // Delivery is turned back on before start so callbacks from the new recording are not
            // held back by an earlier pause.
            recordingListener.resumeDelivery();
            recorder.start();
        }
    }

    private void stopRecording(boolean now) {
        // Captured before setState below, because RECORD_STOP is sent only when the state was
        // READY or PROCESS and a recorder existed.
        boolean readyToStop = state == State.READY || state == State.PROCESS;

        // In SKIP the setState guard keeps SKIP, so completeOnSkip can still act on it.
        setState(State.NONE);

        if(recorder != null) {
            // Passes the negation of now to the recognizer's stop; the timeout, pause and
            // reset(false) pass now as false.
            recorder.stop(!now);
            recorder = null;

            final AdmanApi adman = getAdman();
            if(readyToStop && adman != null) {
                adman.getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.RECORD_STOP, TAG));
            }
        }
    }

    /**
     * Finishes the ad only when the current state matches the given one: it resets, dispatches
     * ADMAN_COMPLETE under TAG and returns true.
     */
    private boolean completeOnState(State state) {
        if (this.state == state) {
            Log.d(TAG, "state == " + state + "  -> COMPLETE");

            reset(false);

            getAdman().getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_COMPLETE, TAG));

            return true;
        }

        return false;
    }

    private boolean completeOnSkip() {
        return completeOnState(State.SKIP);
    }

    @Override
    public void onEvent(RequestEvent requestEvent) {
        switch (requestEvent.getType()) {
            case LOAD:
                // Marks each granted microphone or calendar permission as a request parameter
                // before the ad request loads.
                if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    requestEvent.params.put("microphone", "1");
                }

                if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    requestEvent.params.put("calendar", "1");
                }

                break;
        }
    }

    @Override
    public void onEvent(ControlEvent event) {
        switch (event.getType()) {
            case PAUSE:
                pause();
                break;

            case RESUME:
                resume();
                break;

            case SKIP:
                // Marking SKIP makes the recognizer callbacks onSpeechStart and onResult complete
                // the ad through completeOnSkip.
                setState(State.SKIP);
                if(actionRunner != null && !actionRunner.stop()) {
                    if(state == State.PROCESS) {
                        reset(true);
                        getAdman().getEventDispatcher().dispatch(new ModuleEvent(ModuleEvent.ModuleState.ADMAN_COMPLETE, TAG));
                    }
                }
                break;

            case CLICK:
                // A click with no mode or with the voice mode counts as a positive voice answer,
                // but only while listening.
                final boolean voiceClick = event.mode == null || event.mode == ControlEvent.ControlType.ADMAN_VOICE;
                if (!voiceClick) break;
                if (state == State.PROCESS) {
                    sendResponse("positive", "banner");
                }
                break;

            case CLICK_POSITIVE: {
                if (state != State.PROCESS) break;
                sendResponse("positive", "button");
                break;
            }

            case CLICK_NEGATIVE: {
                if (state != State.PROCESS) break;
                sendResponse("negative", "button");
                break;
            }
        }
    }

    /**
     * If a recording is open, its events are held back and it is stopped gracefully. Otherwise
     * running actions are paused and, if that succeeds, a PAUSE player event is announced under
     * TAG.
     */
    public void pause() {
        if(recordingListener.recordingStarted) {
            recordingListener.pauseDelivery();
            stopRecording(false);
        } else if(actionRunner != null && actionRunner.pause()) {
            getAdman().getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.PAUSE, TAG));
        }
    }

    /**
     * The reverse of pause: held recognition output is flushed if delivery was paused; otherwise
     * the action runner resumes and, if it reports success, PLAY is announced.
     */
    public void resume() {
        if(!recordingListener.isDelivering()) {
            recordingListener.flushPending();
        } else if(actionRunner != null && actionRunner.resume()) {
            getAdman().getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.PLAY, TAG));
        }
    }
}
