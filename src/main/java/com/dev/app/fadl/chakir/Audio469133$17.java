package com.dev.app.fadl.chakir;

final class Audio469133$17 implements CompletionListener {
	final Audio469133 audio;
	final AudioItem       item;

	Audio469133$17( Audio469133 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete( final TrackInfo trackInfo ) {
		this.audio.removeDialog( 3 );
		// Cleared first so no field from the previous track survives.
		Audio469133.clearTrackInfo( this.audio );

		this.audio.trackTitle        = this.item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if( trackInfo != null ){
		    this.audio.trackArtist       = trackInfo.artist;
		    this.audio.trackAlbum        = trackInfo.album;
		    this.audio.trackYear         = trackInfo.year;
		} else {
	        this.audio.trackArtist = "";
	        this.audio.trackAlbum = "";
	        this.audio.trackYear  = "";
		}
		this.audio.trackShoutcast    = "";
		this.audio.trackDescription  = this.item.description;

	    Audio469133.refreshTrackInfoViews( this.audio );

	    this.audio.showingTrackInfo = true;
	    Audio469133.refreshTrackInfoMenu( this.audio );
		this.audio.showDialog( 2 );
	}
}
