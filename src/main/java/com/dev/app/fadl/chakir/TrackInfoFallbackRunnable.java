package com.dev.app.fadl.chakir;

/**
 * Opens dialog 2 with only the item's title and description. Unlike the completion listener,
 * access$5500 runs before the fields are set.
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
		Audio469131.access$5300(owner);
		Audio469131.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio469131.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
