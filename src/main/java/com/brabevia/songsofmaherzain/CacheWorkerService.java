/*
 * Base for the cache's IntentServices, which handle one intent at a time on a worker thread.
 * onDestroy sets stopped, and subclasses poll it to give up early. A non-zero notification id puts
 * the service in the foreground in onStartCommand, before the intent is queued. Results go out as
 * local broadcasts, which stay inside the app's process.
 */
package com.brabevia.songsofmaherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's helper services: each knows when it was stopped before its work ended, and
 * sends its results as local broadcasts. One started with startForegroundService gives a
 * notification id, and runs in the foreground on AudioCacheService's channel.
 */
abstract class CacheWorkerService extends IntentService {
    private final int notificationId;

    /**
     * onDestroy writes this flag on the main thread, while onHandleIntent reads it on the worker
     * thread. volatile makes the write visible to the reader.
     */
    volatile boolean stopped;

    /** A notificationId of 0 keeps the service out of the foreground. */
    CacheWorkerService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground on every start, before the intent is queued.
        if (notificationId != 0)
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    final void sendLocalBroadcast(Intent broadcast) {
        // The default category is added so the broadcast matches filters that add
        // CATEGORY_DEFAULT, as Audio439067's filter does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
