/*
 * Fixed cache settings: downloading, keeping files and resuming queued downloads are always
 * enabled.
 */
package com.dev.app.fadl.chakir;

/** The app's download cache settings. */
public final class CachePolicy {

    /**
     * Never instantiated; only the static methods are used.
     */
    private CachePolicy() {
    }

    /** Remote tracks may be downloaded into the cache. */
    public static boolean canDownload() {
        return true;
    }

    /** Downloaded files are kept in the cache. */
    public static boolean isCachingAllowed() {
        return true;
    }

    /** Downloads left queued are taken up again by the screens. */
    public static boolean isAutoDownload() {
        return true;
    }
}
