/*
 * Picks the VoiceRecognizer for each listening turn, choosing between a secondary recognizer and a
 * built-in AudioVoiceRecognizer by how many unknown answers came in a row. onAction records each
 * recognized action and moves the state. getRecognizer reads that state, configures the chosen
 * recognizer from the VoiceModule's bundle and returns it. It subscribes to no event types; the
 * AdmanApi from attach is used only to send a tracking event.
 */
package com.pelrorio.adman.voice;

import android.util.Log;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.statistic.LiveTracker;
import com.pelrorio.adman.subscriber.AbstractSubscriber;
import com.pelrorio.adman.voice2.VoiceModule;

import java.io.InputStream;

public class EmbeddedVoiceRecognizer extends AbstractSubscriber {
    private static final String TAG = EmbeddedVoiceRecognizer.class.getSimpleName();

    public static final String NAME = "d";
    private VoiceModule voiceModule;
    private VoiceRecognizer secondary = null;
    private AudioVoiceRecognizer defaultRecognizer;

    private RecognizerState state;
    private InputStream stream;
    /**
     * Counts null or unknown actions since the last reset; any other action sets it back to 0.
     */
    private Integer unknownCount;

    public EmbeddedVoiceRecognizer(VoiceModule voiceModule) {
        this.voiceModule = voiceModule;
        this.defaultRecognizer = new AudioVoiceRecognizer();
        reset();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public boolean isValidAction(String action) {
        // Expects a non-null action; onAction calls it only after ruling null out.
        return !action.equals("unknown") &&
                !action.equals("error") &&
                !action.equals("silence");
    }

    public void onAction(final String action) {
        Log.d(TAG, String.format(
                "current state, action: %s; state: %s; countActionUnknown: %s",
                action, "" + state, "" + unknownCount
        ));
        // Example: with a secondary recognizer, the first unknown gives count 1 and state
        // ADDITIONAL, reusing the secondary's stream. A second unknown gives count 2, clears the
        // stream and falls back to DEFAULT. Without a secondary, the first unknown sets MAIN.
        if (action == null || action.equals("unknown")) {
            unknownCount++;
            if (unknownCount > 1) {
                stream = null;
                state = RecognizerState.DEFAULT;
            } else {
                if (secondary != null && unknownCount == 1) {
                    stream = secondary.getStream();
                    state = RecognizerState.ADDITIONAL;
                } else {
                    state = RecognizerState.MAIN;
                }
                Log.d(TAG, String.format(
                        "update state, action: %s; state: %s; countActionUnknown: %s",
                        action, "" + state, "" + unknownCount
                ));
            }
        } else {
            // The tracking event goes out only when a secondary recognizer exists and this answer
            // did not come from the ADDITIONAL state. It runs on a new thread, so onAction returns
            // without waiting.
            if (secondary != null && !isAdditional() && isValidAction(action)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LiveTracker tracker = new LiveTracker();
                        tracker.sendEvent(getAdman(), "embedded_response");
                    }
                }).start();
            }

            // Any other action, including error and silence, ends the unknown streak.
            reset();
        }
    }

    @Override
    public EventType[] getEvents() {
        return new EventType[0];
    }

    public void reset() {
        stream = null;
        state = RecognizerState.DEFAULT;
        unknownCount = 0;
    }

    public VoiceRecognizer getRecognizer() {
        Log.d(TAG, "get, state: " + state + "; otherVoiceRecognition: " + (secondary != null) + "; countActionUnknown: " + unknownCount);
        // needMain is true after a reset (count 0) or in MAIN, and then the secondary recognizer
        // is used when present. In ADDITIONAL, or in DEFAULT after two unknowns, the default
        // recognizer runs on the saved stream. In DEFAULT that stream is null, so it opens the
        // microphone.
        boolean needMain = state == RecognizerState.MAIN || unknownCount == 0;
        VoiceRecognizer recognizer = null;
        if (secondary != null && needMain) {
            recognizer = secondary;
        }
        if (recognizer == null) {
            defaultRecognizer.setStream(stream);
            recognizer = defaultRecognizer;
        }
        // Settings are reloaded on every call, so bundle changes apply from the next turn.
        recognizer.loadFromBundle(
            voiceModule.buildBundle()
        );
        return recognizer;
    }

    public boolean isAdditional() {
        return state == RecognizerState.ADDITIONAL;
    }

    public enum RecognizerState {
        DEFAULT,
        MAIN,
        ADDITIONAL
    }
}
