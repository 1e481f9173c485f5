/*
 * Runnable that shows track info for an item from only its title and description. It removes
 * dialog 3, clears the owner's pending item and task, resets the scroll position and shows dialog
 * 2.
 */
package com.dev.app.fadl.chakir;

final class ShowTrackInfoTask implements Runnable {
    final Audio469132 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio469132 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that dialog 2 shows no values left over
        // from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
