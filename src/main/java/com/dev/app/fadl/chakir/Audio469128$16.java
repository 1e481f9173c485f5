package com.dev.app.fadl.chakir;

/**
 * Bound to one item, so every callback refers to the item the fetch was started for.
 */
final class Audio469128$16 implements HtmlFetchTask.PlaylistListener
{
	final Audio469125 this$0;
	final AudioItem item;

	Audio469128$16(Audio469125 paramAudio469128, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio469128;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackInfo2 paramTrackInfo2)
	{
		this.this$0.showTrackInfo(this.item, paramTrackInfo2);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// only these error codes keep the returned text
		switch (paramInt)
		{
		default:
			return;
		case -3:
		// Both labels fall through to the assignment after the switch.
		case -1:
		}
		this.this$0.lastBadHtml = paramString;
	}
}
