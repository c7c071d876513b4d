/*
 * Immutable holder of a track's artist, album and year; the constructor turns a null tag into "",
 * so the fields are never null.
 */
package com.brabevia.songsofmaherzain;

/** The tags read off a file track; a tag that is missing is empty. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
