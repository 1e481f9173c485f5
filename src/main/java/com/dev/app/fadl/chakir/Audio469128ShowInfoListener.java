/*
 * Fetch listener for Audio469125. It forwards a StreamInfo result to showTrackInfo with its bound
 * item, and it keeps the text passed with error -3 or -1 in lastFailedUrl.
 */
package com.dev.app.fadl.chakir;

/**
 * Bound to one item, so every callback refers to the item the fetch was started for.
 */
final class Audio469128ShowInfoListener implements HtmlFetchTask.ResultListener
{
	final Audio469125 activity;
	final AudioItem item;

	Audio469128ShowInfoListener(Audio469125 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only these error codes keep the returned text
		switch (code)
		{
		// Any other code returns here and leaves lastFailedUrl as it was.
		default:
			return;
		case -3:
		// Both labels fall through to the assignment after the switch.
		case -1:
		}
		activity.lastFailedUrl = html;
	}
}
