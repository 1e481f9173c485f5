/*
 * Takes the result of a track-info lookup for one AudioItem and writes it into the track-info
 * fields of the Audio469123 activity. It then closes dialog 3 and opens dialog 2 with those
 * fields.
 */
package com.dev.app.fadl.chakir;

final class Audio469123CompletionHandler
    implements CompletionListener {

    final AudioItem item;
    final Audio469123 activity;


    @Override
    public final void onComplete(TrackInfo ti) {
        activity.removeDialog(3);
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens dialog 2. In that case artist, album and year are empty
        // strings, and title and description come from the item.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset so the newly shown info starts at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(2);
    }

    Audio469123CompletionHandler(Audio469123 activity, AudioItem audiotrack) {
        this.activity = activity;
        item = audiotrack;
    }
}
