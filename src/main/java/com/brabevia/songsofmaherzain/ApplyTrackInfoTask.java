/*
 * Fills an Audio439067's track info from an AudioItem's title and description alone, then swaps
 * dialog 3 for dialog 2.
 */
package com.brabevia.songsofmaherzain;

/** Applies track info on UI thread. */
final class ApplyTrackInfoTask implements Runnable {
    final Audio439067 audio;
    final AudioItem item;

    ApplyTrackInfoTask(Audio439067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio439067.dismissLoadingState(audio);
        Audio439067.prepareTrackInfoPanel(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from a previously shown track do
        // not remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio439067.populateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
