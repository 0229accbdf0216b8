/*
 * Stored and broadcast by name, so renaming a constant makes earlier stored values unreadable by
 * valueOf.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

/**
 * What the playlist manager did last.
 */
public enum LoadStatus {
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
