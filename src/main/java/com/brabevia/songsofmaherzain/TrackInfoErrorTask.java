package com.brabevia.songsofmaherzain;

import android.widget.Toast;

/** Shows toast on UI thread when track info unavailable. */
final class TrackInfoErrorTask implements Runnable {
    final Audio439067 audio;

    TrackInfoErrorTask(Audio439067 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed; the loading state is not dismissed on this path.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
