package com.dev.app.fadl.chakir;

/**
 * The result goes to the owner through showTrackInfo. Failures only record the message.
 */
final class TrackInfoFetchListener implements HtmlFetchTask.ResultListener
{
	final Audio469131 owner;
	final AudioItem item;
	TrackInfoFetchListener(Audio469131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in lastFailedUrl; other failure codes are ignored.
		if (code == -3)
			owner.lastFailedUrl = message;
		if (code == -1)
			owner.lastFailedUrl = message;
	}
}
