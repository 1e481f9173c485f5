/*
 * Holds the cache's status callback, which AudioCacheMap.setStatus calls only when an item's state
 * actually changes.
 */
package com.dev.app.fadl.chakir;

/** Something that follows the download cache. */
public interface AudioCacheListener {

    /** Told when a cached item changes state. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
