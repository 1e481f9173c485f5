package com.dev.app.fadl.chakir;

final class Audio469121$18 implements Runnable {
    final AudioItem val$track;
    final Audio469121 this$0;
    
    Audio469121$18(final Audio469121 this$0, final AudioItem val$track) {
        this.this$0 = this$0;
        this.val$track = val$track;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
