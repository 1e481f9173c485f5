/*
 * Saves the audio cache map held in memory under the requested file name to that file, working on
 * the IntentService worker thread, and reports SAVED or ERROR as a local broadcast that carries
 * the request's extras. showNotification is shared with AudioCacheUpdater, so both services stay
 * in the foreground while they work.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the in-memory audio cache registered under a file name to that file; answers SAVED or
 * ERROR. Started as a foreground service, so it shows the cache's notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The result name, SAVED or ERROR, is appended to this to form the broadcast action.
     */
    private static final String BROADCAST = "com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification of the download cache's channel, for a service started in the foreground. */
    static void showNotification(Service service) {
        // Every call takes a fresh notification id from NotificationIds.next() and uses the
        // audio_cache channel.
        service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        // The notification goes up before any file work, so the service is in the foreground for
        // the whole write.
        showNotification(this);
        String filename = request.getStringExtra("com.dev.app.fadl.chakir.extra.FILENAME");
        // With no map for this name, the result stays ERROR and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // putExtras copies the request's extras, FILENAME included, so receivers can tell which
        // save finished.
        Intent intent = new Intent(BROADCAST + result).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
