/*
 * Runnable for Audio469125 that closes dialog 3, clears pendingItem and trackInfoTask, then fills
 * the track-info fields from the bound item and opens dialog 2.
 */
package com.dev.app.fadl.chakir;

/**
 * Fallback that shows only the item's title and description, blanking every other field so that
 * nothing from an earlier item remains.
 */
final class Audio469128FallbackRunnable implements Runnable
{
	final Audio469125 activity;
	final AudioItem item;

	Audio469128FallbackRunnable(Audio469125 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The scroll resets to 0 and showingTrackInfo is set before showDialog, so the dialog
		// opens at the top for this item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
