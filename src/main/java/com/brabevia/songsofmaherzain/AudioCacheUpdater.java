/*
 * Records one finished download in a cache file on the worker thread. The broadcast action starts
 * as SAVED and is switched to CANCELLED or ERROR. Only the success path adds the path and autoplay
 * extras, but every outcome carries the key.
 */
package com.brabevia.songsofmaherzain;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks EXTRA_KEY cached and DOWNLOADED with EXTRA_PATH in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the file's), saves that file, and
 * broadcasts SAVED with the key, path and autoplay extras; ERROR, or CANCELLED when it was stopped
 * first, with the key. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.brabevia.songsofmaherzain.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
        if (stopped) {
            broadcast.setAction(BROADCAST_PREFIX + "CANCELLED");
        } else {
            try {
                // The registered map is preferred, because it is the instance other code holds,
                // and the change then reaches them too. Without one, the file is read. A missing
                // file starts a new empty map.
                AudioCacheMap map = AudioCacheService.getMap(cacheName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, cacheName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // The flag and path are set before the status. A status listener therefore sees an
                // item that is already cached and has its path.
                map.setCached(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, cacheName);
                broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                // The cast selects the Parcelable overload of putExtra. A missing extra is passed
                // on as null.
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            } catch (IOException | IllegalArgumentException e) {
                // The IllegalArgumentException here comes from load, when a status name in the
                // file is unknown.
                broadcast.setAction(BROADCAST_PREFIX + "ERROR");
            }
        }
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        sendLocalBroadcast(broadcast);
    }
}
