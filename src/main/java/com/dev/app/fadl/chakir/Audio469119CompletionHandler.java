/*
 * Callback bound to one Audio469119 screen and one audio item. When tag reading finishes, it
 * closes dialog 3, copies the item's title and description plus any tags into the screen's
 * track-info fields, resets the scroll, clears the pending item and the task, and opens dialog 2.
 */
package com.dev.app.fadl.chakir;

final class Audio469119CompletionHandler implements CompletionListener {
    final Audio469119 activity;
    final AudioItem item;

    Audio469119CompletionHandler(final Audio469119 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result means there are no tags, so artist, album and year become empty strings
        // and values from an earlier track cannot show.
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
