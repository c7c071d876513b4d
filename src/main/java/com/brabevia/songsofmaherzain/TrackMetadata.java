/*
 * Immutable holder of one stream title; ShoutcastMetadataTask builds it only from a non-empty
 * title.
 */
package com.brabevia.songsofmaherzain;

/** The metadata that a Shoutcast stream sends: its StreamTitle. */
final class TrackMetadata {
    final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }
}
