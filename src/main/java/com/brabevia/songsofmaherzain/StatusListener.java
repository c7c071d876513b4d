/*
 * The single callback through which a change in one item's cache state is passed on, keyed by the
 * string what.
 */
package com.brabevia.songsofmaherzain;

/** Told when the status of an item of an AudioCacheMap changes. */
interface StatusListener {
    void onItemStatusChanged(String what, CacheItem.CacheState status);
}
