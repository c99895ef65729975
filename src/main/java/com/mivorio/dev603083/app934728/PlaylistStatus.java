package com.mivorio.dev603083.app934728;

/**
 * Status of a playlist manager's last request. The managers keep its name() in their shared
 * preferences under "STATUS" and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
enum PlaylistStatus {
    /**
     * Stored and broadcast by name(), so renaming a constant breaks values already saved.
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
