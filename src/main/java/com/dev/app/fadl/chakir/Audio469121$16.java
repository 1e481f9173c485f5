package com.dev.app.fadl.chakir;

/**
 * Receives metadata results for one captured track and hands each result to the activity along
 * with that track.
 */
final class Audio469121$16 implements HtmlFetchTask.PlaylistListener {
    final AudioItem val$track;
    final Audio469121 this$0;
    
    Audio469121$16(final Audio469121 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }
    
    @Override
    public final void onResult(final TrackInfo2 audioResult) {
        this.this$0.showTrackInfo(this.val$track, audioResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 are remembered
        if (n != -3 && n != -1) {
            return;
        }
        // Each later matching error overwrites the stored URL.
        this.this$0.lastTrackUrl = s;
    }
}
