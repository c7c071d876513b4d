/*
 * Runs one intent at a time on the worker thread. It looks up the registered map, saves it, and
 * reports the outcome in a local broadcast that carries the file name.
 */
package com.brabevia.songsofmaherzain;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME (AudioCacheService.getMap) to the
 * app-private file of that name, then broadcasts SAVED, or ERROR, or CANCELLED when it was
 * stopped first. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.";
    /**
     * Because this id is non-zero, CacheWorkerService puts the service in the foreground. The id
     * differs from the updater's 3.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver", NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        // stopped is checked only before saving. A save that has started always runs to the end.
        if (stopped) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendLocalBroadcast(broadcast);
    }
}
