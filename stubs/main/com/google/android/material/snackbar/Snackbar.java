// Stands in for Material's Snackbar (the Material library is not served as a jar here).
package com.google.android.material.snackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with the text and an action button, added at the bottom of the window's content view.
 * It stays until its action is tapped (the app only uses the indefinite duration, -2).
 */
public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;

    private final ViewGroup parent;
    private final LinearLayout bar;

    private Snackbar(ViewGroup parent) {
        this.parent = parent;
        this.bar = new LinearLayout(parent.getContext());
    }

    public static Snackbar make(View view, int resId, int duration) {
        // The parent is always the window's content view; Material's make walks up from the view
        // to a CoordinatorLayout, or else to the content frame.
        Snackbar snackbar = new Snackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content));
        TextView text = new TextView(view.getContext());
        text.setText(resId);
        snackbar.bar.addView(text);
        return snackbar;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        Button button = new Button(parent.getContext());
        button.setText(resId);
        button.setOnClickListener(clicked -> {
            listener.onClick(clicked);
            parent.removeView(bar);
        });
        bar.addView(button);
        return this;
    }

    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
