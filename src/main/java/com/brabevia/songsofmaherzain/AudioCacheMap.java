/*
 * Keeps the cache's url-to-CacheItem map, guarded by the instance's own lock. The first write to
 * an unknown url creates its item through itemOf. save and load use a single binary layout: a
 * marker, a count, then per url its cached flag, path and status name. progress is not saved, so a
 * loaded item starts at 0. setStatus reports to statusListener after the lock is released.
 */
package com.brabevia.songsofmaherzain;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by url. Saved to, and read from, an app-private file by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, all through save() and load().
 */
final class AudioCacheMap {
    interface MapListener {
        void onDeleteResult(String what, String msg, boolean success);
    }

    /**
     * A shared map that has no listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load rejects any file whose first int is not this value.
     */
    private static final int MARKER = 0x41434d31;

    /**
     * The listeners are volatile, so a listener set on one thread is seen by the thread that calls
     * setStatus.
     */
    volatile StatusListener statusListener;
    volatile MapListener mapListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    synchronized boolean isKnown(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /** Null for a url that the map does not know. */
    synchronized CacheItem getItem(String url) {
        return items.get(url);
    }

    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // An unknown url gives an empty string, not null.
        return item != null ? item.path : "";
    }

    /**
     * Like the other setters, this creates the url's item if it is missing, so a setter never
     * fails on an unknown url.
     */
    synchronized void setCached(String url, boolean cached) {
        itemOf(url).cached = cached;
    }

    synchronized void setPath(String url, String path) {
        itemOf(url).path = path;
    }

    synchronized void setProgress(String url, int percentage) {
        itemOf(url).progress = percentage;
    }

    /**
     * The listener is read into a local once, so it can't become null between the check and the
     * call. It runs outside the lock, so it does not block other threads using the map.
     */
    void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            itemOf(url).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onItemStatusChanged(url, status);
    }

    /** The folder of the cached files: inside the temporary folder, which Android sets to the app's cache. */
    String getDirectory() {
        // Every path that createPath makes lies inside this folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new file path in getDirectory() for the url's download. */
    String createPath(String url) {
        // A random UUID names the file, so two downloads of one url get separate files.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    /** Takes the other map's items that this one lacks, and those that the other has cached. */
    void merge(AudioCacheMap other) {
        // For example, suppose this map has A uncached, and the other has A cached and also has B.
        // Both A and B are taken from the other. If the other's A were uncached, this map's A
        // would stay. Taken items are shared, not copied.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (entry.getValue().cached || !items.containsKey(entry.getKey()))
                        items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Callers must hold this map's lock. load calls it on a fresh map that no other thread has
     * yet.
     */
    private CacheItem itemOf(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(MARKER);
            // The count is written before the records, so load knows how many records to read.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().path);
                // The status is stored by its enum name. load maps it back with valueOf, which
                // throws IllegalArgumentException for a name the enum lacks.
                out.writeUTF(entry.getValue().status.name());
            }
        }
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            // A file with the wrong marker fails here, before any items are read.
            if (in.readInt() != MARKER)
                throw new IOException(fileName + " is not an audio cache file");
            // A count of zero or less reads no items and gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // If the file holds one url twice, both records reach the same item, and the later
                // record wins.
                CacheItem item = map.itemOf(in.readUTF());
                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
            }
        }
        return map;
    }
}
