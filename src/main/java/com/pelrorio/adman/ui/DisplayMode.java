/*
 * The three modes ViewHolderFactory.create accepts when building a ViewHolder.
 */
package com.pelrorio.adman.ui;

public enum DisplayMode {
    LANDSCAPE, PORTRAIT, VOICE
}
