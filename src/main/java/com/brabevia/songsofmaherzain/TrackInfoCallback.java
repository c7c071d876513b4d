package com.brabevia.songsofmaherzain;

/** Shoutcast metadata listener — updates track info when metadata is received. */
final class TrackInfoCallback implements ShoutcastMetadataTask.Listener {
    /**
     * Only error codes -1 and -3 keep the returned HTML; any other code leaves lastBadHtml
     * unchanged.
     */
    final Audio439067 audio;
    final AudioItem item;

    TrackInfoCallback(Audio439067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        Audio439067.applyTrackMetadata(audio, item, track);
    }

    @Override
    public final void onMetadataError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
