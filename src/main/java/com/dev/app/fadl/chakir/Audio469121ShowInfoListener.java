/*
 * Fetch listener for Audio469121. A StreamInfo result is passed to showTrackInfo with the item
 * captured at construction, and errors with code -3 or -1 store the URL in lastFailedUrl.
 */
package com.dev.app.fadl.chakir;

/**
 * Receives metadata results for one captured track and hands each result to the activity along
 * with that track.
 */
final class Audio469121ShowInfoListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio469121 activity;
    
    Audio469121ShowInfoListener(final Audio469121 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo result) {
        // The captured item is passed instead of whatever track is current on the screen, so a
        // late result still belongs to the track it was fetched for.
        activity.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 are remembered
        if (code != -3 && code != -1) {
            return;
        }
        // Each later matching error overwrites the stored URL.
        activity.lastFailedUrl = url;
    }
}
