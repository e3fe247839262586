/*
 * A player view that hands out a ViewFactory as its view holder factory, reports its simple class
 * name as its name, and ranks 100 above the base priority.
 */
package com.pelrorio.adman.ui.layout;

import android.app.Activity;

import com.pelrorio.adman.ui.ViewHolderFactory;
import com.pelrorio.adman.banner.AbstractPlayerView;

public class LayoutSet extends AbstractPlayerView {

    public static final String simpleName = LayoutSet.class.getSimpleName();

    private ViewHolderFactory viewFactory;

    public LayoutSet(Activity activity) {
        super(activity);
        viewFactory = new ViewFactory();
    }

    @Override
    public String getName() {
        return simpleName;
    }

    @Override
    public ViewHolderFactory getViewHolderFactory() {
        return viewFactory;
    }

    @Override
    public int getPriority() {
        // Adds 100 to whatever the base class returns, so a base priority of 0 gives 100.
        return super.getPriority() + 100;
    }
}
