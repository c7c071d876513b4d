/*
 * Lists the stages of loading, expanding and saving a playlist, each with a working, done, error
 * or cancelled form.
 */
package com.brabevia.songsofmaherzain;

/** States of the playlist manager, stored under their names by Audio439067_PlaylistManager. */
enum PlaylistManagerState {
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
