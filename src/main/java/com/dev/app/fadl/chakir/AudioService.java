package com.dev.app.fadl.chakir;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist's tracks. */
public class AudioService extends Service {

    /** The playlist a manager loaded or expanded last. */
    static volatile Playlist managedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
