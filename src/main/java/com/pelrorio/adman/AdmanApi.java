/*
 * Declares the ad manager's contract: loading, starting and skipping ads, playback controls, the
 * current ad and ad list, the VAST request, dispatchers and analytics. Listeners can be
 * registered, and Subscriber components can be plugged in and looked up by id. No implementation
 * is given here, so call order and threading are set by the implementing class.
 */
package com.pelrorio.adman;

import android.content.Context;

import java.util.List;

import app.core.common.analytics.Analytics;
import app.player.Player;
import app.vast.CreativeSelector;
import app.vast.VastEventDispatcher;
import app.model.VastInlineAd;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.event.AdmanEvent.AdmanListener;
import com.pelrorio.adman.device.SelectionRegistry.State;
import com.pelrorio.adman.subscriber.Subscriber;

public interface AdmanApi {
    void load();
    void start();
    void skip();

    void requestSelection(final String id, final int priority, final boolean enabled);

    boolean isActive();
    boolean isRecording();

    Context getContext();
    String getVersion();

    VastInlineAd getCurrentAd();
    VastEventDispatcher getVastEventDispatcher();
    List<VastInlineAd> getAds();
    CreativeSelector getCreativeSelector();
    Player getPlayer();

    Analytics getAnalytics();
    EventDispatcher getEventDispatcher();

    /**
     * The returned VastRequest is what builds the ad URL through buildUrl.
     */
    VastRequest getRequest();

    void play();
    void reset();

    void click();
    void sendCanShow();
    /**
     * pause sits alongside the playback controls, separate from skip.
     */
    void pause();

    State getSelectionState(final String id);

    // Listener for Adman events
    void addListener(AdmanListener listener);
    void removeListener(AdmanListener listener);

    void addComponent(Subscriber subscriber);
    void removeComponent(Subscriber subscriber);

    <T extends Subscriber> T findComponent(String id);
    <T extends Subscriber> T getComponent(String componentId, Class<T> klass);

    /**
     * Its fields are the device identifiers that buildUrl puts into the request.
     */
    UserId getUserId();
}
