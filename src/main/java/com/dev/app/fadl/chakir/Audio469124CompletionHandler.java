/*
 * Completion callback for Audio469124 tied to one item. It fills the screen's track-info fields
 * from that item and from any tag result, clears pendingItem and metadataLoader, and opens dialog
 * 2.
 */
package com.dev.app.fadl.chakir;

final class   Audio469124CompletionHandler implements CompletionListener {
  final Audio469124 owner;

  final AudioItem item;

Audio469124CompletionHandler(Audio469124 activity, AudioItem item) {
    this.owner = activity; this.item = item;}
  @Override
  public final void onComplete(TrackInfo result) {
    // The lookup dialog is closed and the lookup stopped before the info dialog opens.
    owner.removeDialog(3);
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    // Without a result, artist, album and year are set to empty strings instead of keeping values
    // from an earlier track.
    if (result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
    // The text is rebuilt before showDialog, so the dialog opens with this item's data.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.metadataLoader = null;
    owner.showDialog(2);
}}
