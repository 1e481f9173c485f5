/*
 * Runnable that opens dialog 2 using only the AudioItem's title and description, with artist,
 * album, year and shoutcast left blank.
 */
package com.dev.app.fadl.chakir;

final class Audio469123FallbackRunnable implements Runnable {

    final AudioItem item;
    final Audio469123 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrack = null;
        // The end state matches Audio469123CompletionHandler when it receives a null TrackInfo.
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio469123FallbackRunnable(Audio469123 activity, AudioItem audiotrack) {
        this.activity = activity;
        item = audiotrack;
    }
}
