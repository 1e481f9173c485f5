/*
 * Completion callback that fills the owner's track-info fields from a TrackInfo result and the
 * item, then swaps dialog 3 for dialog 2. It clears pendingItem and pendingTask so that no request
 * stays recorded.
 */
package com.dev.app.fadl.chakir;

final class TrackInfoCompletion implements CompletionListener {
    final Audio469132 owner;
    final AudioItem item;

    TrackInfoCompletion(Audio469132 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackInfo result) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left empty.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTask = null;
        owner.showDialog(2);
    }
}
