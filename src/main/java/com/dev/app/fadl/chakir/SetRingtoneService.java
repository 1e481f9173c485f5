/*
 * Copies a track into shared storage and makes it the default sound for the requested type, one
 * request at a time on the IntentService worker thread. The steps run in a fixed order: reject a
 * missing or live item, insert a media store row and open its output, copy from the asset, file or
 * URL, then set the default. Each request ends in exactly one local broadcast that carries the
 * requested type.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to shared storage,
 * registers the copy with the media store and hands it to RingtoneManager.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dev.app.fadl.chakir.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is handled as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action stays ERROR unless every step succeeds, so any exception before the last step
        // is reported as a failure.
        Intent result = new Intent(ERROR);
        result.putExtra(RINGTONE_TYPE, type);
        try {
            if (item == null || item.source.isLive()) {
                throw new IOException("Not a track that can be copied");
            }
            // Alarm and notification get their own folders; every other type goes to the ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android Q on, the media store creates the file under RELATIVE_PATH and hands
            // back its stream; before Q the file is written directly in the public folder and its
            // path is stored in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File copy = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                // If the folder is missing and cannot be made, out stays null and the check below
                // throws.
                out = dir.isDirectory() || dir.mkdirs() ? new FileOutputStream(copy) : null;
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            }
            if (uri == null || out == null) {
                throw new IOException("The media store refused " + item.uri);
            }
            try (InputStream in = open(item, folder)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed even when opening or reading the source fails.
                out.close();
            }
            // A SecurityException from a refused write-settings permission is a RuntimeException
            // and so is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // A null message becomes the text "null", so ERROR_MESSAGE is always present on a
            // caught failure.
            result.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        switch (item.source) {
            case ASSET:
                // With folder "tracks" and uri "a.mp3" the asset path is "tracks/a.mp3"; a null or
                // empty folder uses the uri alone.
                return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            case FILE:
                return new FileInputStream(item.uri);
            default:
                return new URL(item.uri).openStream();
        }
    }
}
