package com.pridetia.quranaudiolengkap30juz;

/**
 * The state a playlist manager reports for its LOAD, EXPAND and SAVE requests. The managers keep
 * its name in SharedPreferences and in the STATUS extra of their broadcasts.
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
