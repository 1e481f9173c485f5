/*
 * Runnable that opens dialog 2 for a bound item without any fetched tags. It closes dialog 3,
 * clears the pending item and the task, and fills the track-info fields from the item's title and
 * description only, blanking artist, album, year and shoutcast.
 */
package com.dev.app.fadl.chakir;

final class Audio469119FallbackRunnable implements Runnable {
    final Audio469119 activity;
    final AudioItem item;
    
    Audio469119FallbackRunnable(final Audio469119 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll is reset so the dialog does not open at the previous item's position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
