/*
 * A mutable record for each url. A new item is uncached, has an empty path and READY status, and
 * shows 0 progress.
 */
package com.brabevia.songsofmaherzain;

/** What the audio cache knows of one url: whether its file is cached, where, and how its download goes. */
final class CacheItem {
    enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    boolean cached;
    String path = "";
    CacheState status = CacheState.READY;
    /**
     * AudioCacheMap.setProgress sets this percentage. It is never saved to the file.
     */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
