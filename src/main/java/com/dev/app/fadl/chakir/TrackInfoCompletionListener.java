/*
 * Completion callback for a track-info request: it closes dialog 3, copies the item's title and
 * description plus the fetched artist, album and year into the owner, clears the pending request,
 * and opens dialog 2.
 */
package com.dev.app.fadl.chakir;

final class TrackInfoCompletionListener implements CompletionListener
{
	final Audio469131 owner;
	final AudioItem item;
	TrackInfoCompletionListener(Audio469131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (null != result) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
