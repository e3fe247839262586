package com.pelrorio.adman.event;

/**
 * Marker interface
 */
public interface TaggedListener extends Listener {
}
