/*
 * An immutable value that holds one track's four strings, in the order Playlist's file stores
 * them.
 */
package com.brabevia.songsofmaherzain;

/** One track of a playlist: where it is, what it is called, and its type ("file" or "shoutcast"). */
final class AudioItem {
    final String file;
    final String title;
    final String description;
    /**
     * Audio439067 compares this field with "shoutcast". Any other value, null included, is read as
     * a file with tags.
     */
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
