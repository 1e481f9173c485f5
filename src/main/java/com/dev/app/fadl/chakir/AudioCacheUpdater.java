/*
 * Marks one key as downloaded in a named audio cache file and saves the file. The map comes from
 * AudioCacheService's memory if it is held there, is otherwise read from the file, and is started
 * empty when the file does not exist. Requests run one at a time on the worker thread, in the
 * foreground through AudioCacheSaver.showNotification, and each ends with a SAVED or ERROR
 * broadcast that carries the request's extras.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the one in use: the file's map
 * (from memory, from the file, or new) marks the key cached at its path and is written back.
 * Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.dev.app.fadl.chakir.extra.";
    private static final String BROADCAST = "com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action, or a null intent, is ignored and nothing is broadcast.
        if (request == null || !"com.dev.app.fadl.chakir.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        AudioCacheSaver.showNotification(this);
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        // Starts as SAVED, and any IOException from reading or writing turns it into ERROR.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file only means a fresh map is used; any other read failure falls
                    // through to ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // The path, the cached flag and the DOWNLOADED status are all set before the single
            // write, so the file receives all three together.
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(BROADCAST + result).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
