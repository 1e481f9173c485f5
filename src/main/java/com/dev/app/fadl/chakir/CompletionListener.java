/*
 * Callback through which finished tag reading hands over a TrackInfo.
 */
package com.dev.app.fadl.chakir;

/** Hears the tags of a track once they are read. */
public interface CompletionListener {
    void onComplete(TrackInfo trackInfo);
}
