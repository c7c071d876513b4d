package com.brabevia.songsofmaherzain;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME (AudioCacheService.getMap) to the
 * app-private file of that name, then broadcasts SAVED, or ERROR, or CANCELLED when it was
 * stopped first. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.brabevia.songsofmaherzain.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's foreground helpers, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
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
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
