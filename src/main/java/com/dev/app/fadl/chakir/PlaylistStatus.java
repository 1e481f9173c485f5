/*
 * Plain constants grouped by job; since values go by name, renaming one leaves older stored names
 * unresolvable.
 */
package com.dev.app.fadl.chakir;

/** What a playlist manager is doing, or how its last job ended; stored and broadcast by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
