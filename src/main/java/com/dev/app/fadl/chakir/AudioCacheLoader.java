/*
 * IntentService that handles each request on its worker thread. It reads the named audio cache
 * file with AudioCacheMap.read, registers the result with AudioCacheService, and then sends a
 * local broadcast whose action ends in the outcome. The broadcast carries all of the request's
 * extras.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into memory and registers it with {@link AudioCacheService} under the
 * file's name; answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Nothing is broadcast for a null request.
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.dev.app.fadl.chakir.extra.FILENAME");
        String result;
        try {
            // A missing file gives FILE_NOT_FOUND, while unreadable or malformed JSON reaches here
            // as an IOException and gives ERROR; in both cases nothing is registered.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a request for file x.json that succeeds sends the action ending in
        // broadcast.LOADED, and the FILENAME extra still holds x.json so the receiver can match
        // the answer to its request.
        Intent intent = new Intent(BROADCAST + result).putExtras(request);
        // Receivers must list the default category in their IntentFilter, because every category
        // on an intent has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
