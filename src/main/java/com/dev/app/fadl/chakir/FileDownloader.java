/*
 * Downloads one URL per request into a target file on the IntentService worker thread. It writes
 * to a .part file and renames it into place only when the file is complete. CANCEL is recorded by
 * source URL on the main thread, and the worker checks that set before starting and before every
 * write, so a running download can stop early. Every outcome is a local broadcast carrying the
 * request's extras; PROGRESS adds byte counts and ERROR adds a message.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL over HTTP into a file, one request at a time. The request's extras travel back
 * on every broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), so the cache service
 * can tell which download and which cache file each one belongs to.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.dev.app.fadl.chakir.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /** Source URLs whose download was cancelled before it ended. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL is taken here, on the main thread, while the worker may still be downloading. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // CANCEL still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A request cancelled while it was still queued ends here, before any connection opens,
        // and remove consumes the mark.
        if (cancelled.remove(fromUri)) {
            broadcast(request, "CANCELLED");
            return;
        }
        // OVERWRITE defaults to false, so an existing target is reported DOWNLOADED without any
        // network use.
        if (target.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            // a file is only ever renamed into place whole, so one that is there is complete
            broadcast(request, "DOWNLOADED");
            return;
        }
        // Data goes to the target name plus ".part", so a failure or cancel never leaves a partial
        // file under the target name.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            File folder = target.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, 206 included, is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Content-Type parameters are dropped and the rest is lower-cased: "Text/HTML;
            // charset=utf-8" is checked as "text/html", so the refused list must be in lower case.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused content type " + type + ": " + fromUri);
            }
            // This is -1 when the server sends no length. In that case done never equals total,
            // and progress is reported only every 64 KiB.
            long total = connection.getContentLengthLong();
            broadcast(request, "DOWNLOADING");
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The cancel check runs before each write, so a cancel takes effect within one 16
                // KiB buffer.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        broadcast(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 16384-byte reads, a 150000-byte file reports progress at 65536,
                    // 131072 and at the final 150000, which equals total.
                    if (done - reported >= 65536 || done == total) {
                        reported = done;
                        broadcast(new Intent().putExtras(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // An old target is deleted before the rename so renameTo can take its name. If either
            // step fails, the result is an ERROR and the .part file is removed.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            part.delete();
            // String.valueOf turns a missing message into "null".
            broadcast(new Intent().putExtras(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
