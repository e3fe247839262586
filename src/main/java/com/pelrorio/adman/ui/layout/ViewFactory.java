/*
 * Builds view holders by inflating one of three layouts (landscape, portrait or voice portrait)
 * through ViewLocator. Each inflate call gets the same map from view keys to view ids, so every
 * layout's widgets are looked up under common keys. The base locator factory decides which of the
 * three create methods is called.
 */
package com.pelrorio.adman.ui.layout;

import android.app.Activity;

import com.pelrorio.adman.ui.LayoutIds;
import com.pelrorio.adman.ui.ViewHolder;
import com.pelrorio.adman.ui.ViewIds;
import com.pelrorio.adman.ui.ViewKey;
import com.pelrorio.adman.banner.BaseViewLocatorFactory;
import com.pelrorio.adman.banner.ViewLocator;

import java.util.HashMap;
import java.util.Map;

public class ViewFactory extends BaseViewLocatorFactory {
    /**
     * Filled once per factory by the initializer of an anonymous HashMap subclass. The same
     * instance goes to every inflate call below, so a key added here is offered to all three
     * layouts.
     */
    final Map<ViewKey, Integer> viewIds = new HashMap<ViewKey, Integer>() {{
        put(ViewKey.BANNER, ViewIds.adman_banner);
        put(ViewKey.CLOSE, ViewIds.adman_close);
        put(ViewKey.PLAY, ViewIds.adman_play);
        put(ViewKey.PAUSE, ViewIds.adman_pause);
        put(ViewKey.RESTART, ViewIds.adman_restart);
        put(ViewKey.REMAINING, ViewIds.adman_left);
        put(ViewKey.RESPONSE_POSITIVE, ViewIds.adman_response_positive);
        put(ViewKey.RESPONSE_NEGATIVE, ViewIds.adman_response_negative);
        put(ViewKey.RESPONSE_CONTAINER, ViewIds.adman_response_container);
        put(ViewKey.VOICE_INDICATOR, ViewIds.adman_mic_active);
        put(ViewKey.VOICE_PROCESSING, ViewIds.adman_voice_progress);
    }};

    @Override
    protected ViewHolder createLandscapeLocator(Activity context) {
        return ViewLocator.inflate(context, LayoutIds.adman_landscape, this.viewIds);
    }

    @Override
    protected ViewHolder createPortraitLocator(Activity context) {
        return ViewLocator.inflate(context, LayoutIds.adman_portrait, this.viewIds);
    }

    @Override
    protected ViewHolder createVoiceLocator(Activity context) {
        // The voice layout exists only in portrait and uses the same key table as the other two.
        return ViewLocator.inflate(context, LayoutIds.adman_voice_portrait, this.viewIds);
    }
}
