/*
 * Completion callback that an Audio469125 screen uses for one item. It swaps dialog 3 for dialog 2
 * after copying the item's title and description and any tag values into the screen's track-info
 * fields, and it clears pendingItem and trackInfoTask along the way.
 */
package com.dev.app.fadl.chakir;

final class Audio469125CompletionHandler
implements CompletionListener
{
	final Audio469125 audio;
	
	final AudioItem item;
	
	Audio469125CompletionHandler(Audio469125 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * All fields are set before buildTrackInfoDialog and showDialog(2). A null trackInfo leaves
	 * artist, album and year as empty strings, never null. Title and description always come from
	 * item.
	 */
	@Override
	public final void onComplete(TrackInfo trackInfo)
	{ 
		audio.removeDialog(3);

		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription
			= item.description;

		// The scroll position resets to 0 so dialog 2 opens at the top for each new item.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.trackInfoTask = null;

		audio.showDialog(2);
	}
}
