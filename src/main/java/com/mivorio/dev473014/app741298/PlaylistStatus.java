/*
 * Groups the states by request: LOADING to CANCELLED_LOADING for loads, EXPANDING to
 * CANCELLED_EXPANDING for expands, and SAVING to ERROR_SAVING for saves, with UNKNOWN belonging to
 * none.
 */
package com.mivorio.dev473014.app741298;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE request. The managers persist it
 * by name(), so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
