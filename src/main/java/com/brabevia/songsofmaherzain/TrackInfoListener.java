/*
 * The single callback that receives the TrackInfo built from a track's tags once reading is done.
 */
package com.brabevia.songsofmaherzain;

/** Told, on the UI thread, the track info that was read. */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
