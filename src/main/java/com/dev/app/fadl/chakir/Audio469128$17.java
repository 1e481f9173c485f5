package com.dev.app.fadl.chakir;

/**
 * Replaces dialog 3 with dialog 2, which shows details for the bound item.
 */
final class Audio469128$17 implements CompletionListener
{
	final Audio469125 this$0;
	final AudioItem item;

	Audio469128$17(Audio469125 paramAudio469128, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio469128;
		this.item = paramAudioItem;
	}

	@Override
	public final void onComplete(TrackInfo paramTrackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null)
		{
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			// Empty strings replace any values left over from a previously shown item.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whether or not track info arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoTask = null;
		this.this$0.showDialog(2);
	}
}
