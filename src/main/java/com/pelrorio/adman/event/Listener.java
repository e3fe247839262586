package com.pelrorio.adman.event;

/**
 * Marker interface
 */

public interface Listener {
}
