/*
 * Tracks the user's position in an ad's dialog tree as spoken actions arrive and maps each action
 * to the panel to answer with. getResponse first follows a matching entry from the current step's
 * node and moves currentStep and previousStep forward. If there is no such entry, it takes a
 * one-time answer from the flat response list. shouldContinue, cancel and getEndpointUrl then read
 * the step that getResponse left behind, so their results depend on calls to getResponse made
 * before them.
 */
package com.pelrorio.adman.voice2;

import android.util.Log;

import app.vast.CreativeSelector;
import app.vast.VastEventDispatcher;
import app.model.AdEntry;
import app.model.AdNode;
import app.model.Panel;
import app.model.VastInlineAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class ResponseTracker {
    private static final String TAG = ResponseTracker.class.getSimpleName();

    public VastInlineAd ad;
    private final List<VoiceResponse> responses;

    private final Map<String, String> actionsById;
    private String  previousStep;
    private String  currentStep;
    private boolean repeating;
    private String lastEndpoint;

    public ResponseTracker(final VastInlineAd ad, final CreativeSelector selector, final List<VoiceResponse> responses) {
        this.ad = ad;
        this.responses = responses;
        // Without a dialog tree both steps stay null, so every tree lookup yields null and only
        // the flat response list can answer.
        this.currentStep = (ad != null && ad.hasAdTree()) ? ad.adTree.id : null;
        this.actionsById = new HashMap<>();
        this.previousStep = currentStep;
    }

    /**
     * Returns null when the ad has no "response" extension. When parsing throws, the empty list
     * created just before is returned.
     */
    public static List<VoiceResponse> parseResponses(VastInlineAd ad) {
        List<VoiceResponse> voiceResponses = null;
        if (ad.extensions.containsKey("response")) {
            voiceResponses = new ArrayList<>();
            try {
                voiceResponses = VoiceResponse.parse(ad.extensions.get("response"));
            } catch (XPathExpressionException e) {
                Log.e(TAG, "Failed to parse response", e);
            }

            Collections.sort(voiceResponses, new Comparator<VoiceResponse>() {
                @Override
                public int compare(VoiceResponse c1, VoiceResponse c2) {
                    int pc1 = c1.response.position;
                    int pc2 = c2.response.position;
                    // Sorts by position in descending order; positions 1, 5, 3 become 5, 3, 1.
                    return (pc2 - pc1);
                }
            });
        }
        return voiceResponses;
    }

    private AdNode findStep(final String adStepId) {
        return (ad != null && ad.hasAdTree()) ? AdNode.findNodeById(ad.adTree, adStepId) : null;
    }

    public Panel getResponse(final String action) {
        // Reset on every call, so a repeat affects only the step move of this one response.
        repeating = false;

        Log.d(TAG, "response for action: " + action + ", step: " + currentStep);

        if (action == null) {
            return null;
        }

        Log.d(TAG, "currentId : " + currentStep + ", prevId: " + previousStep);

        String previousAction = actionsById.get(previousStep);
        String actionCode = action;
        // Each action is kept under the step it was said at. A second "unknown" in a row goes back
        // to the step the first one left from and looks up its "unknown2" entry there.
        if (action.equals("unknown") && action.equals(previousAction)) {
            // For example, at root A the first "unknown" is stored under A and follows A's entry
            // to B. The second "unknown" finds "unknown" stored under A, returns to A and looks up
            // "unknown2".
            currentStep = previousStep;
            actionCode = "unknown2";
        } else {
            actionsById.put(currentStep, action);
        }

        AdNode  adNode  = findStep(currentStep);
        AdEntry adEntry = (adNode == null) ? null : adNode.findEntry(actionCode);

        if (adEntry != null) {
            boolean isRepeat = adEntry.nestedNode.panel.hasRepeat();
            // A repeating panel leaves both steps unchanged, so the next action is resolved from
            // the same step again.
            if (isRepeat && previousStep != null) {
                repeating = true;
            }

            Log.d(TAG, "isRepeat: " + isRepeat);
        }

        if (adEntry != null) {
            Log.d(TAG, "action: " + actionCode + "; step: " + currentStep + "; nextStep: " + adEntry.nestedNode.id);
            if (!repeating) {
                previousStep = currentStep;
                currentStep = adEntry.nestedNode.id;
            }
            return adEntry.nestedNode.panel;
        }

        if (responses != null) {
            for (VoiceResponse action2response : responses) {
                if (action2response.response.title.equals(actionCode)) {
                    // Removes the fallback so it answers only once. Returning straight after the
                    // removal keeps the loop from iterating over a modified list. The list is the
                    // one passed to the constructor, so its owner sees the removal too.
                    responses.remove(action2response);
                    return action2response.response;
                }
            }
        }

        Log.d(TAG, "not found response for action: " + actionCode + ", step: " + currentStep);

        return null;
    }

    public void cancel() {
        final AdNode adNode = findStep(currentStep);
        VastEventDispatcher.dispatchDialogStep(adNode);
    }

    public boolean shouldContinue(final Panel response) {
        // Continues when the panel repeats or when the step just reached still has entries to
        // follow; it ends at a leaf step whose panel does not repeat.
        boolean continued = response.hasRepeat();
        if (!continued) {
            final AdNode node = findStep(currentStep);
            if (node != null) {
                continued = node.hasEntries();
            }
        }
        Log.d(TAG, "isContinue: " + continued + "; step: " + currentStep);
        return continued;
    }

    public String getEndpointUrl() {
        if (ad == null) return null;
        String urlVR = null;
        final AdNode node = findStep(currentStep);
        if (node != null) {
            // A step's own response URL takes precedence. A step without one reuses the last endpoint
            // seen, and the ResponseUrl extension is the final fallback.
            urlVR = (node.responseUrl != null) ? node.responseUrl : lastEndpoint;
            Log.d(TAG, "  endpointVR: " + (urlVR != null) + "; step: " + currentStep + "; " + urlVR);
            lastEndpoint = urlVR;
        }
        if (urlVR != null) {
            return urlVR;
        }
        // Reached when no step node is found, or when neither the step nor an earlier step
        // supplied a URL.
        return ad.extensions.containsKey("ResponseUrl")
                ? ad.extensions.get("ResponseUrl").value
                : urlVR;
    }
}
