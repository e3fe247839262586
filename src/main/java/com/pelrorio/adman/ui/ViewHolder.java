package com.pelrorio.adman.ui;

import android.view.View;

/**
 * Looks up views by typed key, or a view reference by view id.
 */
public interface ViewHolder {
    <T extends View> T findView(ViewKey<T> key);
    <T extends View> boolean hasView(ViewKey<T> key);
    ViewRef getViewRef(int id);
}
