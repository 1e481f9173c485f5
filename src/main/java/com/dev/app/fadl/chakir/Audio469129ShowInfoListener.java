/*
 * Listener bound to one item for an Audio469125 fetch; a StreamInfo result is handed to
 * showTrackInfo together with that item.
 */
package com.dev.app.fadl.chakir;

final class Audio469129ShowInfoListener implements HtmlFetchTask.ResultListener {
	final Audio469125 audio;
	final AudioItem item;
	
Audio469129ShowInfoListener(Audio469125 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onResult(StreamInfo tagInfo) {
    // The bound item is passed instead of the screen's current selection, so a late result refers
    // to the track it was fetched for.
    audio.showTrackInfo(this.item, tagInfo);
}

@Override
public final void onError(String html, int statusCode) {
    // Only codes -3 and -1 keep the page in lastFailedUrl. Other codes leave the previous value in
    // place.
    switch (statusCode) {
        case -3:
        case -1:
            this.audio.lastFailedUrl = html;
            break;
    }
}
}
