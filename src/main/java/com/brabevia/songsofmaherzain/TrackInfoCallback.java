package com.brabevia.songsofmaherzain;

/** Shoutcast metadata listener — updates track info when metadata is received. */
final class TrackInfoCallback implements ShoutcastMetadataTask.Listener {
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

    /**
     * Only HTTP_ERROR and NOT_A_STREAM keep the returned HTML; any other code leaves lastBadHtml
     * unchanged.
     */
    @Override
    public final void onMetadataError(String html, int responseCode) {
        if (responseCode == ShoutcastMetadataTask.HTTP_ERROR || responseCode == ShoutcastMetadataTask.NOT_A_STREAM) {
            audio.lastBadHtml = html;
        }
    }
}
