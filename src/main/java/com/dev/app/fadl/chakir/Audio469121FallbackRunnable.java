/*
 * Runnable that shows dialog 2 on Audio469121 for the bound item with no tag data. It first closes
 * dialog 3 and clears pendingTrackItem and trackInfoTask, then takes only the title and
 * description from the item and blanks every other field.
 */
package com.dev.app.fadl.chakir;

final class Audio469121FallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio469121 activity;
    
    Audio469121FallbackRunnable(final Audio469121 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll resets to 0 so the dialog opens at the top for this item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
