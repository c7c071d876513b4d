/*
 * Runs on the IntentService worker thread, one intent at a time. It loads the named cache file
 * and, unless the service was stopped, registers the map so that AudioCacheService.getMap returns
 * it. The outcome goes out as a local broadcast.
 */
package com.brabevia.songsofmaherzain;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by EXTRA_FILENAME into a new AudioCacheMap, registers it
 * with AudioCacheService.putMap and broadcasts LOADED; FILE_NOT_FOUND, ERROR, or CANCELLED when
 * it was stopped first. EXTRA_MERGE_AND_DELETE is handed back with the broadcast.
 */
public class AudioCacheLoader extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.brabevia.songsofmaherzain.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        // A notification id of 0 keeps this service out of the foreground.
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // stopped is checked after the read. A service that was destroyed during the load
            // therefore never registers its map.
            if (stopped)
                result = "CANCELLED";
            else
                AudioCacheService.putMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag is passed back unchanged, so the receiver can decide what to do with the
        // map it was given.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        sendLocalBroadcast(broadcast);
    }
}
