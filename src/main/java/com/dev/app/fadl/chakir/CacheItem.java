/*
 * Holds one download cache entry's state, storage path, completion flag and progress. A new entry
 * starts at NONE with an empty path.
 */
package com.dev.app.fadl.chakir;

/** What the download cache knows of one remote file. */
public class CacheItem {

    /** Download states, and the playback states a screen shows on a cached row. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    public CacheState state = CacheState.NONE;
    /** Where the file is, or will be, on storage; empty when unknown. */
    public String path = "";
    /** True once the whole file is on storage. */
    public boolean completed;
    /** Percent downloaded, or the point playback reached. */
    public int progress;

    /**
     * Each call returns a new instance, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
