/*
 * Lets callers look up a screen's views either by Android view id or by ViewKey. inflate builds
 * the layout without a parent and wraps the root as CONTAINER. It adds each requested id it finds
 * inside the root and hands the list to the constructor. The constructor indexes every entry that
 * has a non-null view in two maps.
 */
package com.pelrorio.adman.banner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.ui.ViewHolder;
import com.pelrorio.adman.ui.ViewKey;
import com.pelrorio.adman.ui.ViewRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewLocator implements ViewHolder {

    private final Map<Integer, ViewRef> viewsById = new HashMap<>();
    private final Map<ViewKey, ViewRef> viewsByKey = new HashMap<>();

    public ViewLocator(List<ViewRef> findIds) {
        for (ViewRef p : findIds) {
            // Refs whose view is null, such as an id that findViewById could not find in inflate,
            // are dropped, so their keys read as absent. A repeated id or key keeps the later ref.
            if (p.view == null) continue;
            viewsById.put(p.view.getId(), p);
            viewsByKey.put(p.type, p);
        }
    }

    public static ViewLocator inflate(Activity context, int layoutId, Map<ViewKey, Integer> viewIds) {
        ViewGroup group = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null, false);
        List<ViewRef> views = new ArrayList<>();

        // The root is added before the requested ids, so a CONTAINER entry in viewIds that
        // resolves to a view replaces it.
        views.add(new ViewRef(ViewKey.CONTAINER, group));

        for(Map.Entry<ViewKey, Integer> e : viewIds.entrySet()) {
            int id = e.getValue();
            ViewRef pair = new ViewRef(e.getKey(), group.findViewById(id));
            views.add(pair);
        }

        return new ViewLocator(views);
    }

    @Override
    public ViewRef getViewRef(int id) {
        return viewsById.get(id);
    }

    @Override
    public <T extends View> boolean hasView(ViewKey<T> viewKey) {
        return viewsByKey.containsKey(viewKey) && viewsByKey.get(viewKey).view != null;
    }

    @Override
    public <T extends View> T findView(ViewKey<T> viewKey) {
        if (viewsByKey.containsKey(viewKey)) {
            // The cast is unchecked: the type parameter of the caller's key decides T. A key that
            // is absent gives null.
            return (T) viewsByKey.get(viewKey).view;
        }
        return null;
    }
}
