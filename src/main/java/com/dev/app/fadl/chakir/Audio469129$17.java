package com.dev.app.fadl.chakir;

final class Audio469129$17 implements CompletionListener {
	final Audio469129 audio;
	final AudioItem item;

	Audio469129$17(Audio469129 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo tagInfo) {
	    audio.removeDialog(3);
	    Audio469129.access$5300(audio);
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
	    Audio469129.access$5100(audio);
	    audio.showingTrackInfo = true;
	    Audio469129.access$5500(audio);
	    // The fields and showingTrackInfo are all set before dialog 2 is shown.
	    audio.showDialog(2);
	}
}
