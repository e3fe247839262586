/*
 * Builds a ViewHolder for the given DisplayMode and Activity.
 */
package com.pelrorio.adman.ui;

import android.app.Activity;

public interface ViewHolderFactory {
    ViewHolder create(DisplayMode mode, Activity activity);
}
