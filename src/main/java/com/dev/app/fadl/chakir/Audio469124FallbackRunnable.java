/*
 * Runnable that opens dialog 2 on Audio469124 with only the bound item's title and description. It
 * first closes dialog 3 and clears pendingItem and metadataLoader, and all other track fields are
 * blanked.
 */
package com.dev.app.fadl.chakir;

final class   Audio469124FallbackRunnable implements Runnable { final Audio469124 owner; final AudioItem item;

Audio469124FallbackRunnable(Audio469124 activity, AudioItem item) {
    this.owner = activity;this.item = item;}
@Override
public final void run() { owner.removeDialog(3);
    owner.pendingItem = null; owner.metadataLoader = null;
    owner.trackInfoTitle = item.title; owner.trackInfoArtist = "";
    owner.trackInfoAlbum = ""; owner.trackInfoYear = ""; owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0; owner.showingTrackInfo = true; owner.showDialog(2);
}}
