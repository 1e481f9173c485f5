package com.dev.app.fadl.chakir;

/**
 * Opens dialog 2 with only the item's title and description. Unlike the completion listener,
 * it clears trackInfoTask before the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio469131 owner;
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio469131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
