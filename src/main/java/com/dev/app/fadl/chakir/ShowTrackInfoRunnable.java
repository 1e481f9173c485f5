/*
 * Shows the track info dialog for an item that has no lookup result, writing the item's title and
 * description into the screen's track info fields.
 */
package com.dev.app.fadl.chakir;

final class ShowTrackInfoRunnable
implements Runnable
{
	final Audio469125 audio;

	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio469125 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same steps as the metadata path but with no lookup result. Only title and description come
	 * from item, and every other field is blank.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.pendingItem = null;

		audio.trackInfoTask = null;

		audio.trackInfoTitle
			= item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription
			= item.description;

		// The dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
