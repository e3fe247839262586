/*
 * Turns a display mode into a view holder by dispatching to one of three subclass hooks: portrait,
 * landscape or voice. Any other mode gives null. A null mode makes the switch throw a
 * NullPointerException.
 */
package com.pelrorio.adman.banner;

import android.app.Activity;

import com.pelrorio.adman.ui.DisplayMode;
import com.pelrorio.adman.ui.ViewHolder;
import com.pelrorio.adman.ui.ViewHolderFactory;

public abstract class BaseViewLocatorFactory implements ViewHolderFactory {

    @Override
    public ViewHolder create(DisplayMode type, Activity context) {
        switch (type) {
            case PORTRAIT:
                return createPortraitLocator(context);
            case LANDSCAPE:
                return createLandscapeLocator(context);
            case VOICE:
                return createVoiceLocator(context);
            default:
                return null;
        }
    }

    protected abstract ViewHolder createVoiceLocator(Activity context);
    protected abstract ViewHolder createPortraitLocator(Activity context);
    protected abstract ViewHolder createLandscapeLocator(Activity context);
}
