/*
 * Pairs a ViewKey with a view of the matching type; both fields are final and set once.
 */
package com.pelrorio.adman.ui;

import android.view.View;

public class ViewRef<T extends View> {
    public final ViewKey type;
    public final T view;

    public ViewRef(ViewKey<T> type, T view) {
        this.type = type;
        this.view = view;
    }
}
