/*
 * Runs the actions behind a dialog panel's children one after another and reports back when all
 * are done. runActions passes the children one at a time to runAction, together with a runnable
 * that is called again each time an action finishes. An action either completes at once and
 * continues the chain on a new thread, or starts a player whose state listener continues the chain
 * when playback stops or fails. The player field is shared with pause, resume and stop, which act
 * on the player last assigned to it.
 */
package com.pelrorio.adman.voice2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.AdmanApi;
import com.pelrorio.adman.DisplayUtils;
import com.pelrorio.adman.IntentUtils;
import com.pelrorio.adman.event.PlayerEvent;

import app.player.AudioPlayer;
import app.player.Player;
import sdk.app.ui.activity.ActivityHolder;
import app.speech.audio.CalendarUtil;
import app.vast.CreativeSelector;
import app.vast.VastEventDispatcher;
import app.vast.VastTrackingPlayer;
import app.model.Panel;
import app.model.VastEventUrl;
import app.model.VastInlineAd;
import app.model.VastMediaFile;
import app.model.VastResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionRunner {
    private static final String TAG = "Adman." + ActionRunner.class.getSimpleName();

    private final ActivityHolder activityHolder;
    private final AdmanApi adman;
    private final CreativeSelector selector;

    /**
     * Null until an audio or media child starts playback, and reset to null when an audio player
     * stops or fails, so that pause, resume and stop then return false.
     */
    private Player player;

    public ActionRunner(CreativeSelector selector, AdmanApi adman) {
        this.selector = selector;
        this.adman = adman;
        this.activityHolder = adman.getAnalytics();
    }

    /**
     * Reuses the ad's shared player instead of creating one. It loads both orientation variants
     * into it and mirrors each state change as a PlayerEvent on the ad's dispatcher.
     */
    private void startVideoPlayer(final Context  context,
                                  final VastMediaFile mediaPortrait,
                                  final VastMediaFile mediaLandscape,
                                  final boolean isEmpty,
                                  final Runnable onRunAction) {
        player = adman.getPlayer();
        ((VastTrackingPlayer) player).reload(mediaPortrait, mediaLandscape, isEmpty);
        ((VastTrackingPlayer) player).setTag("response");
        ((VastTrackingPlayer) player).setStateListener(new Player.StateListener() {
            @Override
            public void onStateChanged(Player.State state) {
                Log.d(TAG, "onStateChange: " + state.name());
                switch(state) {
                    case ERROR:
                    // ERROR is grouped with STOPPED so that a failed playback still reports
                    // COMPLETE and moves the action chain on instead of stalling it.
                    case STOPPED:
                        adman.getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.COMPLETE, TAG));
                        onRunAction.run();
                        break;
                    case PREPARE:
                        adman.getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.PREPARE, TAG));
                        break;
                    case READY:
                        adman.getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.READY, TAG));
                        break;
                    case BUFFERING:
                        adman.getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.BUFFERING, TAG));
                        break;
                    case PLAYING:
                        adman.getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.PLAYING));
                        break;
                    case PAUSED:
                        adman.getEventDispatcher().dispatch(new PlayerEvent(PlayerEvent.PlayerState.PAUSE, TAG));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Creates a new AudioPlayer on each call. The action chain resumes only from this listener,
     * once the player reaches STOPPED or ERROR.
     */
    private void startAudioPlayer(final Context  context, final String audio, final Runnable onRunAction) {
        player = new AudioPlayer(context, audio, true);
        ((AudioPlayer) player).setTag("response");
        ((AudioPlayer) player).setStateListener(new Player.StateListener() {
            @Override
            public void onStateChanged(Player.State state) {
                Log.d(TAG, "onStateChange: " + state.name());
                switch (state) {
                    case ERROR:
                    case STOPPED:
                            player = null;
                            onRunAction.run();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Called with the chain runnable from runActions, so the next child, and finally the caller's
     * callback, runs on this new thread rather than on the current one.
     */
    private void runInBackground(final Runnable callback) {
        new Thread(callback).start();
    }

    /**
     * Acts on one panel child according to its type. Actions that finish at once, "repeat" and
     * unmatched types all reach the runInBackground call after the switch. Audio and media return
     * early, because a player listener or the posted main-thread task calls onRunAction instead.
     */
    public void runAction(final Context  context,  final Panel.Child c, final boolean trackingEvents, final String action, final String sender, final Runnable onRunAction) {
        Log.d(TAG, "Run intent: action " + action + "; sender " + sender + "; value " + c);
        try {
            switch (c.type) {
                case "link": {
                    String url = ((Panel.TextChild) c).content;
                    // With a held activity, the intent is started through it. Otherwise the
                    // holder's context is used, or the caller's context if the holder has none.
                    // The phone and phone+text cases follow the same pattern.
                    if (activityHolder.hasActivity()) {
                        activityHolder.startActivity(IntentUtils.createLinkIntent(url));
                    } else {
                        Context currentContext = activityHolder.getContext();
                        IntentUtils.openLink(currentContext != null ? currentContext : context, url);
                    }
                    break;
                }
                case "phone": {
                    String phone = ((Panel.TextChild) c).content;
                    if (activityHolder.hasActivity()) {
                        activityHolder.startActivity(IntentUtils.createCallIntent(phone));
                    } else {
                        Context currentContext = activityHolder.getContext();
                        IntentUtils.call(currentContext != null ? currentContext : context, phone);
                    }
                    break;
                }
                case "repeat": {
                    break;
                }
                case "phone+text": {
                    // The content is split on the pipe character, e.g. "12345|Hello" gives
                    // ["12345", "Hello"], and the whole array goes to the SMS helpers.
                    String[] phone = ((Panel.TextChild) c).content.split("\\|");
                    if (activityHolder.hasActivity()) {
                        activityHolder.startActivity(IntentUtils.createSmsIntent(phone));
                    } else {
                        Context currentContext = activityHolder.getContext();
                        IntentUtils.sendSms(currentContext != null ? currentContext : context, phone);
                    }
                    break;
                }
                case "audio": {
                    startAudioPlayer(context, ((Panel.TextChild) c).content, onRunAction);
                    return;
                }
                case "media": {
                    // Player setup is posted to the main looper and this method returns at once.
                    // The posted task alone decides whether to start a player or to continue the
                    // chain.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            boolean runAsVideo = false;
                            VastInlineAd vastAd = adman.getCurrentAd();
                            if (vastAd != null && vastAd.isVideoAd()) {
                                runAsVideo = true;
                            }
                            if (runAsVideo) {
                                VastMediaFile mediaPortrait  = selector.selectMediaFile(((Panel.MediaChild) c).content, "portrait");
                                VastMediaFile mediaLandscape = selector.selectMediaFile(((Panel.MediaChild) c).content, "landscape");
                                // Video starts only when a file exists for the current
                                // orientation. For example, in portrait with only a landscape file
                                // selected, nothing plays and the chain moves on.
                                if ((DisplayUtils.isPortrait(context) ? mediaPortrait : mediaLandscape) != null) {
                                    startVideoPlayer(context, mediaPortrait, mediaLandscape, trackingEvents, onRunAction);
                                    return;
                                }
                            } else {
                                VastResource resource = selector.selectMediaFile(((Panel.MediaChild) c).content, null);
                                if (resource != null) {
                                    startAudioPlayer(context, resource.url, onRunAction);
                                    return;
                                }
                            }
                            runInBackground(onRunAction);
                        }
                    });
                    return;
                }
                case "tracking_events":
                    // Only URLs whose event equals this key are requested. For example, action
                    // "yes" with sender "mic" gives "response_yes_mic", and a null sender gives
                    // "response_yes".
                    String tracking =  sender != null ? "response_" + action + "_" + sender : "response_" + action;
                    for (VastEventUrl url : ((Panel.TrackingEventsChild) c).content) {
                        if (url.event.equals(tracking)) {
                            VastEventDispatcher.sendGet(url.url);
                        }
                    }
                    break;
                case "calendar":
                    CalendarUtil.addCalendarEvent(context, ((Panel.CalendarChild) c).content);
                break;
            }
            runInBackground(onRunAction);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Run intent, failed", e);
            runInBackground(onRunAction);
        }
    }

    /**
     * An empty panel calls back at once on the caller's thread. Otherwise the callback runs
     * wherever the last action finished: on a new background thread or from a player listener.
     */
    public void runActions(final Context context, final Panel panel, final boolean trackingEvents, final String sender, final Runnable callback) {
        if (panel.children.length > 0) {
            VastInlineAd vastAd = adman.getCurrentAd();
            // Read once before the chain starts, so the link-skipping rule below stays fixed for
            // the whole panel.
            boolean runAsVideo = vastAd != null && vastAd.isVideoAd();
            // Copied into an ArrayList because the list returned by Arrays.asList is fixed-size
            // and cannot remove; panel.children stays untouched.
            final List<Panel.Child> children = new ArrayList<>(Arrays.asList(panel.children));
            // runs the children one after another, each action calls this runnable again when done
            new Runnable() {
                @Override
                public void run() {
                    if (children.size() > 0) {
                        Panel.Child child = children.remove(0);
                        // in video mode a leading link is skipped when another child follows
                        if (runAsVideo && children.size() > 0 && child.type.equals("link")) {
                            // For example, children [link, media] in video mode run only media.
                            // [media, link] runs both, because by then the link is the last child.
                            child = children.remove(0);
                        }
                        // Passes the panel name as the action, so tracking_events children match
                        // keys built from it. Passing this runnable lets each finished action pull
                        // the next child.
                        runAction(context, child, trackingEvents, panel.name, sender, this);
                    } else {
                        callback.run();
                    }
                }
            }.run();
        } else {
            callback.run();
        }
    }

    /**
     * pause, resume and stop each return true only when the player was in the state its call needs
     * (PLAYING, PAUSED, PLAYING) and the call was made.
     */
    public boolean pause() {
        if (player != null && player.getState() == Player.State.PLAYING) {
            player.pause();
            return true;
        }
        return false;
    }

    public boolean resume() {
        if (player != null && player.getState() == Player.State.PAUSED) {
            player.play();
            return true;
        }
        return false;
    }

    public boolean stop() {
        if (player != null && player.getState() == Player.State.PLAYING) {
            player.stop();
            return true;
        }
        return false;
    }
}
