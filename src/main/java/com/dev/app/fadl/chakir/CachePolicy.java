package com.dev.app.fadl.chakir;

/** The app's download cache settings. */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Remote tracks may be downloaded into the cache. */
    public static boolean canDownload() {
        return true;
    }
}
