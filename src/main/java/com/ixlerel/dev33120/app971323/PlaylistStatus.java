/*
 * Phases and outcomes of a playlist manager's load, expand and save work; the activity parses
 * broadcast STATUS extras back with valueOf.
 */
package com.ixlerel.dev33120.app971323;

/**
 * What a PlaylistManager last did. Persisted by name, so the constants keep their names.
 */
public enum PlaylistStatus {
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
