/*
 * Runnable for Audio469132 that shows dialog 2 for its bound item when no tags are available. It
 * first closes dialog 3 and clears both pendingItem and pendingTask.
 */
package com.dev.app.fadl.chakir;

final class Audio469133FallbackRunnable implements Runnable {
    final Audio469132 audio;
    final AudioItem       item;

    Audio469133FallbackRunnable( Audio469132 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
	    // Opens dialog 2 using only the item's title and description. Every other track field is
	    // blank.
	    audio.removeDialog( 3 );
        audio.pendingItem = null;
        this.audio.pendingTask = null;
    
	    audio.trackInfoTitle        = this.item.title;
	    audio.trackInfoArtist       = "";
	    audio.trackInfoAlbum        = "";
	    audio.trackInfoYear         = "";
	    audio.trackInfoShoutcast    = "";
	    audio.trackInfoDescription  = this.item.description;
	    
	    // The scroll resets to 0 and showingTrackInfo is set before dialog 2 opens, so the dialog
	    // starts at the top.
	    audio.trackInfoScrollY = 0;
	    
        audio.showingTrackInfo = true;
	    audio.showDialog( 2 );
    }
}
