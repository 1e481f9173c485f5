package com.dev.app.fadl.chakir;

final class Audio469121$17 implements CompletionListener {
    final Audio469121 this$0;
    final AudioItem val$track;

    Audio469121$17(final Audio469121 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }

    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = val$track.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.showDialog(2);
    }
}
