/*
 * Each of load, expand and save has a running state and its outcomes; UNKNOWN comes before any of
 * them.
 */
package com.fensaza.threedeesound;

/** Where a playlist manager's last load, expand or save stands; the managers store it by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
