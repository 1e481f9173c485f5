/*
 * Reads a track's tags on the background thread; the TrackInfo it returns, or any exception
 * thrown, goes to MetadataLoader's dispatch.
 */
package com.dev.app.fadl.chakir;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track in a file, or at an http(s) URL. */
public class FileMetadataTask extends MetadataLoader<String> {

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // URLs take the overload with a header map, here empty, and the one-argument form
                // is given the plain path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
        }
    }
}
