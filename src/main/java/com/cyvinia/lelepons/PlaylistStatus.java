package com.cyvinia.lelepons;

/**
 * Where a playlist manager stands with its last request. The managers store the name in their
 * shared preferences, so other components read it without binding.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant breaks values already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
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
