package com.pelrorio.adman.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Keys compare by identity, so two keys of the same view class stay distinct; T only types
 * findView results. The constructor is protected, so only subclasses add further keys.
 */
public class ViewKey<T extends View> {
    /**
     * The class argument is never stored; it only fixes T, so new ViewKey<>(TextView.class) gives
     * a ViewKey<TextView>.
     */
    protected ViewKey(Class<T> view) {}

    public static final ViewKey<ViewGroup> groupKeyA = new ViewKey<>(ViewGroup.class);
    public static final ViewKey<ViewGroup> groupKeyB = new ViewKey<>(ViewGroup.class);
    public static final ViewKey<View> viewKeyC = new ViewKey<>(View.class);
    public static final ViewKey<View> viewKeyD = new ViewKey<>(View.class);
    public static final ViewKey<View> viewKeyE = new ViewKey<>(View.class);
    public static final ViewKey<View> viewKeyF = new ViewKey<>(View.class);
    public static final ViewKey<TextView> textKeyG = new ViewKey<>(TextView.class);
    public static final ViewKey<TextView> textKeyH = new ViewKey<>(TextView.class);
    public static final ViewKey<TextView> textKeyI = new ViewKey<>(TextView.class);
    public static final ViewKey<SeekBar> seekBarKey = new ViewKey<>(SeekBar.class);
    public static final ViewKey<TextView> textKeyK = new ViewKey<>(TextView.class);
    public static final ViewKey<TextView> textKeyL = new ViewKey<>(TextView.class);
    public static final ViewKey<View> viewKeyM = new ViewKey<>(View.class);
    public static final ViewKey<ViewGroup> groupKeyN = new ViewKey<>(ViewGroup.class);
    public static final ViewKey<View> viewKeyO = new ViewKey<>(View.class);
    public static final ViewKey<View> viewKeyP = new ViewKey<>(View.class);
    public static final ViewKey<View> viewKeyQ = new ViewKey<>(View.class);
    public static final ViewKey<View> viewKeyR = new ViewKey<>(View.class);
}
