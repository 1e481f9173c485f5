/*
 * Completion callback for Audio469125 bound to one item. It closes dialog 3, clears pendingItem
 * and trackInfoTask, loads the title, description and any tag values into the screen's fields,
 * resets the scroll and marks info as showing before dialog 2 opens.
 */
package com.dev.app.fadl.chakir;

/**
 * Replaces dialog 3 with dialog 2, which shows details for the bound item.
 */
final class Audio469128CompletionHandler implements CompletionListener
{
	final Audio469125 activity;
	final AudioItem item;

	Audio469128CompletionHandler(Audio469125 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = this.item.title;
		// Tag values are copied exactly as the TrackInfo holds them; only a missing TrackInfo
		// leads to the empty strings below.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Empty strings replace any values left over from a previously shown item.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whether or not track info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
