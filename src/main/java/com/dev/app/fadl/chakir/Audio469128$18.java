package com.dev.app.fadl.chakir;

/**
 * Fallback that shows only the item's title and description, blanking every other field so that
 * nothing from an earlier item remains.
 */
final class Audio469128$18 implements Runnable
{
	final Audio469125 this$0;
	final AudioItem item;

	Audio469128$18(Audio469125 paramAudio469128, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio469128;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
