package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

/**
 * The state of the playlist managers' work, stored and broadcast by name.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops an older stored name from reading back.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
