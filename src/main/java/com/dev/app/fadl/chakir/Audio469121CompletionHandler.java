/*
 * Callback bound to one Audio469121 screen and one item. When tags are read, it swaps dialog 3 for
 * dialog 2 after loading the item's title and description and any tag values into the track-info
 * fields, and it clears pendingTrackItem and trackInfoTask.
 */
package com.dev.app.fadl.chakir;

final class Audio469121CompletionHandler implements CompletionListener {
    final Audio469121 activity;
    final AudioItem item;

    Audio469121CompletionHandler(final Audio469121 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Without a TrackInfo, artist, album and year are set to empty strings so nothing from a
        // previous track stays behind.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
