/*
 * Listens on the local broadcast manager for chosen actions and keeps every intent it gets, in
 * arrival order, for find and await to search. newProcess resets statics that a fresh app process
 * would not have. Each test then starts with no registered receivers, no service caches and no
 * current playlist.
 */
package com.brabevia.songsofmaherzain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write, so clearing or searching the list cannot clash with a receiver adding to it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    /** Forgets what only a process that ran before would hold: statics that outlive a Robolectric test. */
    static void newProcess() throws Exception {
        // Each pair names a class and a static field that is set to null by reflection; dropping
        // LocalBroadcastManager's instance also drops every receiver registered by earlier tests.
        for (String[] field : new String[][] {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.brabevia.songsofmaherzain.AudioCacheService", "caches"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Audio439067_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches a filter only if the filter has all of the intent's categories, so
        // broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent find(String action) {
        // Returns the earliest recorded intent with the action.
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** Runs the host until a broadcast of the action arrives; null if none does. */
    Intent await(AppStart host, final String action) throws Exception {
        // The runUntil result is ignored; after a timeout, find below returns null.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(action) != null;
            }
        });
        return find(action);
    }
}
