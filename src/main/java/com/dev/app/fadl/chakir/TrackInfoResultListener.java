/*
 * Connects a status fetch to the screen: a result is passed to showTrackInfo together with the
 * item captured at construction, and some errors leave their message in lastFailedUrl.
 */
package com.dev.app.fadl.chakir;

final class TrackInfoResultListener
implements HtmlFetchTask.ResultListener 
{
	final Audio469125 audio;

	final AudioItem item;
	
	TrackInfoResultListener(Audio469125 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) 
	{
		// Only codes -3 and -1 keep the message, stored in lastFailedUrl; every other code is
		// ignored.
		switch (code)
		{
		case -3: 
		case -1:
		{
			audio.lastFailedUrl = message; 
			break;
		}		
		}
	}	
}
