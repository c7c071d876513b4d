/*
 * Keeps, in one static field, the playlist last reported to the player by either the load path or
 * the expand path.
 */
package com.brabevia.songsofmaherzain;

/**
 * The player's side of the playlist manager: it is told which playlist is there. No playback is
 * written here.
 */
final class AudioService {
    /** The playlist that the player was last told about. */
    static volatile Playlist playlist;

    /**
     * The private constructor means no instances are made; only the static members are used.
     */
    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Told with the playlist that was expanded, before the expanded one replaces it. */
    static void onPlaylistExpanded(Playlist source) {
        // The field is volatile, so a thread that reads it after this call sees this playlist.
        playlist = source;
    }
}
