/*
 * Receives a loaded TrackInfo and copies its artist, album and year into the Audio439067 track
 * info fields, along with the item's title and description, then shows dialog 2 in place of dialog
 * 3.
 */
package com.brabevia.songsofmaherzain;

/** Called when the track info has been loaded; shows it in the track info dialog. */
final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio439067 audio;
        final AudioItem data;

        TrackInfoLoadedListener(Audio439067 audio, AudioItem data) {
            this.audio = audio;
            this.data = data;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            audio.removeDialog(3);
            Audio439067.dismissLoadingState(audio);
            // update screen components
            audio.trackInfoTitle = data.title;
            // A null trackInfo leaves artist, album and year blank instead of failing.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = data.description;
            Audio439067.populateTrackInfo(audio);
            audio.showingTrackInfo = true;
            // Here the panel is prepared after the fields are populated, whereas
            // ApplyTrackInfoTask prepares it before.
            Audio439067.prepareTrackInfoPanel(audio);
            audio.showDialog(2);
        }
    }
