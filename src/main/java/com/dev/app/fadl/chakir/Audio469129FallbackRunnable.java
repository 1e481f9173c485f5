/*
 * Runnable that shows dialog 2 on Audio469125 for the bound item with no tags. It first closes
 * dialog 3 and clears the pending item and the task.
 */
package com.dev.app.fadl.chakir;

final class Audio469129FallbackRunnable implements Runnable {
	final Audio469125 audio;
	final AudioItem item;
	
Audio469129FallbackRunnable(Audio469125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void run() {
    // The result matches the null-tagInfo branch of Audio469129CompletionHandler, except that
    // trackInfoTask is cleared before the fields are set rather than after.
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    // Artist, album, year and shoutcast are blanked so nothing from an earlier item shows, and
    // only the title and description come from the item.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
}
}
