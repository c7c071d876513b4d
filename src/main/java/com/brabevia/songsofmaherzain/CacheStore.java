/*
 * A callback through which a url's new status is handed to a store.
 */
package com.brabevia.songsofmaherzain;

/** A holder of cached items whose status can be set from outside. */
interface CacheStore {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
