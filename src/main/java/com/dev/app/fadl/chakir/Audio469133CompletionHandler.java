/*
 * Completion callback for an Audio469132 screen, bound to one item. It closes dialog 3, clears
 * pendingItem and pendingTask, copies the item's title and description plus any tag values into
 * the screen's track-info fields, and opens dialog 2.
 */
package com.dev.app.fadl.chakir;

final class Audio469133CompletionHandler implements CompletionListener {
	final Audio469132 audio;
	final AudioItem       item;

	Audio469133CompletionHandler( Audio469132 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete( final TrackInfo trackInfo ) {
		this.audio.removeDialog( 3 );
		// Cleared first so no field from the previous track survives.
		this.audio.pendingItem = null;

		this.audio.trackInfoTitle        = this.item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if( trackInfo != null ){
		    this.audio.trackInfoArtist       = trackInfo.artist;
		    this.audio.trackInfoAlbum        = trackInfo.album;
		    this.audio.trackInfoYear         = trackInfo.year;
		} else {
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear  = "";
		}
		// The shoutcast field is emptied on both branches, and the scroll resets to 0 so dialog 2
		// starts at the top.
		this.audio.trackInfoShoutcast    = "";
		this.audio.trackInfoDescription  = this.item.description;

	    this.audio.trackInfoScrollY = 0;

	    this.audio.showingTrackInfo = true;
	    // pendingTask is cleared only after every field is set and just before the dialog is
	    // shown.
	    this.audio.pendingTask = null;
		this.audio.showDialog( 2 );
	}
}
