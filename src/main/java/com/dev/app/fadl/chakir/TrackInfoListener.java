/*
 * Forwards HtmlFetchTask results to the owner: a StreamInfo result goes to showTrackInfoLater
 * together with the captured item, while errors only record the HTML.
 */
package com.dev.app.fadl.chakir;

final class TrackInfoListener implements HtmlFetchTask.ResultListener {
    final Audio469132 owner;
    final AudioItem item;

    TrackInfoListener(Audio469132 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
        // Passing the item captured at construction ties the result to the item that started the
        // fetch.
        owner.showTrackInfoLater(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Codes -3 and -1 keep the failing HTML in owner.lastFailedUrl. Any other code is ignored.
        switch (responseCode) {

            case -3:
            case -1:
                owner.lastFailedUrl = html;
                break;

            default:
        }
    }
}
