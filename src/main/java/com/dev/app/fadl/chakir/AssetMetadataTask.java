/*
 * Loader that takes an asset's file descriptor, reads the track's embedded tags with
 * MediaMetadataRetriever and wraps them in a TrackInfo, which MetadataLoader then passes to the
 * listener given to the constructor.
 */
package com.dev.app.fadl.chakir;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped in the app's assets. */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } finally {
            retriever.release();
            fd.close();
        }
    }
}
