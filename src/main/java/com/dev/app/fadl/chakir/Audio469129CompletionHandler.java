/*
 * Per-item completion callback for Audio469125. Once tags are read, it removes dialog 3, clears
 * pendingItem and trackInfoTask, fills the screen's track-info fields from the item and the tag
 * result, and opens dialog 2.
 */
package com.dev.app.fadl.chakir;

final class Audio469129CompletionHandler implements CompletionListener {
	final Audio469125 audio;
	final AudioItem item;

	Audio469129CompletionHandler(Audio469125 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo tagInfo) {
	    audio.removeDialog(3);
	    audio.pendingItem = null;
	    audio.trackInfoTitle = item.title;
	    // Every field, shoutcast included, is overwritten, so nothing from an earlier item
	    // remains. Without tag info they become empty strings.
	    if (tagInfo != null) {
	        audio.trackInfoArtist = tagInfo.artist;
	        audio.trackInfoAlbum = tagInfo.album;
	        audio.trackInfoYear = tagInfo.year;
	    } else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // The scroll resets to 0 so the new item's text starts at the top of dialog 2.
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    audio.trackInfoTask = null;
	    // The fields and showingTrackInfo are all set before dialog 2 is shown.
	    audio.showDialog(2);
	}
}
