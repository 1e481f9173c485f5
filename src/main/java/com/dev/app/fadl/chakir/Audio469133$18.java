package com.dev.app.fadl.chakir;

final class Audio469133$18 implements Runnable {
    final Audio469133 audio;
    final AudioItem       item;

    Audio469133$18( Audio469133 audio, AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
	    // Opens dialog 2 using only the item's title and description. Every other track field is
	    // blank.
	    audio.removeDialog( 3 );
        Audio469133.clearTrackInfo( audio );
        Audio469133.refreshTrackInfoMenu( this.audio );
    
	    audio.trackTitle        = this.item.title;
	    audio.trackArtist       = "";
	    audio.trackAlbum        = "";
	    audio.trackYear         = "";
	    audio.trackShoutcast    = "";
	    audio.trackDescription  = this.item.description;
	    
	    Audio469133.refreshTrackInfoViews( audio );
	    
        audio.showingTrackInfo = true;
	    audio.showDialog( 2 );
    }
}
