/*
 * Defines typed lookup keys; each key's type parameter T fixes the View subtype that
 * ViewHolder.findView returns for it, so callers need no cast. Keys hold no data and do not
 * override equals, so they differ only by object identity: CLOSE and PLAY share a type yet are
 * distinct keys.
 */
package com.pelrorio.adman.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class ViewKey<T extends View> {
    /**
     * The Class argument only pins T at construction and is not stored; being protected, the
     * constructor lets subclasses define further keys.
     */
    protected ViewKey(Class<T> view) {}

    public static final ViewKey<ViewGroup> CONTAINER = new ViewKey<>(ViewGroup.class);
    public static final ViewKey<ViewGroup> BANNER = new ViewKey<>(ViewGroup.class);
    public static final ViewKey<View> CLOSE = new ViewKey<>(View.class);
    public static final ViewKey<View> PLAY = new ViewKey<>(View.class);
    public static final ViewKey<View> PAUSE = new ViewKey<>(View.class);
    public static final ViewKey<View> RESTART = new ViewKey<>(View.class);
    public static final ViewKey<TextView> REMAINING = new ViewKey<>(TextView.class);
    public static final ViewKey<TextView> POSITION = new ViewKey<>(TextView.class);
    public static final ViewKey<TextView> DURATION = new ViewKey<>(TextView.class);
    public static final ViewKey<SeekBar> PROGRESS = new ViewKey<>(SeekBar.class);
    public static final ViewKey<TextView> LINK_TEXT = new ViewKey<>(TextView.class);
    public static final ViewKey<TextView> SITE_LINK = new ViewKey<>(TextView.class);
    public static final ViewKey<View> STOP = new ViewKey<>(View.class);
    public static final ViewKey<ViewGroup> RESPONSE_CONTAINER = new ViewKey<>(ViewGroup.class);
    public static final ViewKey<View> RESPONSE_POSITIVE = new ViewKey<>(View.class);
    public static final ViewKey<View> RESPONSE_NEGATIVE = new ViewKey<>(View.class);
    public static final ViewKey<View> VOICE_INDICATOR = new ViewKey<>(View.class);
    public static final ViewKey<View> VOICE_PROCESSING = new ViewKey<>(View.class);
}
