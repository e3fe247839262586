/*
 * Names the phone's unlocked and locked states; unlike the event enums here, it has no EventType
 * of its own.
 */
package com.pelrorio.adman.event;

public enum PhoneLockState {
    PHONE_UNLOCKED,
    PHONE_LOCKED
}
