/*
 * Listener tied to one item for an Audio469132 fetch. Unlike the other screens' listeners, it
 * hands a result to showTrackInfoLater with that item, and it keeps the message for status -3 or
 * -1.
 */
package com.dev.app.fadl.chakir;

final class Audio469133ShowInfoListener implements HtmlFetchTask.ResultListener {
	final Audio469132 audio;
	final AudioItem       item;

	Audio469133ShowInfoListener( Audio469132 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult( final StreamInfo result ) {
		audio.showTrackInfoLater(item, result);
	}

	@Override
	public final void onError( final String message, final int status ) {
        // Only statuses -3 and -1 store the message in lastFailedUrl. Any other status is ignored.
        switch( status ){
			case -3:
			case -1:
				audio.lastFailedUrl = message;
				break;
		}
	}
}
