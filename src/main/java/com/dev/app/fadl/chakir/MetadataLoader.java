/*
 * Runs one look-up on AsyncTask's background thread and turns its outcome into listener calls on
 * the main thread. Subclasses supply only load. doInBackground catches whatever load throws and
 * passes the exception on as the result, so onPostExecute tells a tags result, a page result and a
 * failure apart by the type of the Object. Each case sends its own sequence of callbacks, and
 * cleanup always comes last, also after a cancel.
 */
package com.dev.app.fadl.chakir;

import android.os.AsyncTask;

/**
 * A background look-up of a track's info: its tags, or the status page of a live stream. Each
 * outcome is told to the {@link Listener} on the main thread.
 */
public abstract class MetadataLoader<P> extends AsyncTask<P, Void, Object> {

    /** Hears how a look-up ended; a screen overrides the calls it uses. */
    public interface Listener {
        /** The track's tags were read. */
        default void onTrackInfoReady(TrackInfo trackInfo) {
        }

        /** The track was read but holds no tags. */
        default void onNoTrackInfoAvailable() {
        }

        /** The track could not be read. */
        default void onMetadataRetrieverError(Exception ex) {
        }

        /** The status page was fetched. */
        default void onContentRetrieved(String content) {
        }

        /** The status page could not be fetched. */
        default void onContentFetchFailed() {
        }

        /**
         * The look-up ended: with the page fetched and the stream's status read from it, or with
         * the title tag of a track and no status, or with the source that failed and no status.
         */
        default void onMetadata(String raw, StreamInfo info) {
        }

        /** The tags of a track were read (an empty string for each tag it lacks). */
        default void onMetadataLoaded(String title, String album, String artist, String year) {
        }

        /** The status page was fetched and read, or null when it could not be fetched. */
        default void onTrackInfoLoaded(StreamInfo info) {
        }

        /** The status of the stream was read from its page; for a track, there is no status. */
        default void onMetadataLoaded(StreamInfo info) {
        }

        /** The look-up failed. */
        default void onMetadataLoadFailed() {
        }

        /**
         * The look-up ended: success with the page fetched, or with a track's title tag (for
         * {@link StreamInfo#fromMetadata}); failure with the error's message, or none.
         */
        default void onResult(Object sender, boolean success, String result) {
        }

        /** Called last, whatever the outcome. */
        default void cleanup() {
        }
    }

    protected final Listener listener;

    protected MetadataLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Text of the first argument, set on the background thread and handed to onMetadata when the
     * look-up fails.
     */
    private String source;

    /** Works out the result off the main thread: a TrackInfo, a String, or the Exception it met. */
    protected abstract Object load(P source) throws Exception;

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... sources) {
        // Only the first argument is used, and String.valueOf turns a null into "null" instead of
        // throwing.
        source = String.valueOf(sources[0]);
        try {
            return load(sources[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Calls run from the most specific to the most general, then onResult, then cleanup, so a
        // listener overriding several hears them in that order.
        if (result instanceof TrackInfo) {
            TrackInfo tags = (TrackInfo) result;
            // Empty tags still count as success: onMetadata, both onMetadataLoaded calls and
            // onResult with true follow either way.
            if (tags.isEmpty()) {
                listener.onNoTrackInfoAvailable();
            } else {
                listener.onTrackInfoReady(tags);
            }
            listener.onMetadata(tags.title, StreamInfo.empty());
            listener.onMetadataLoaded(tags.title, tags.album, tags.artist, tags.year);
            listener.onMetadataLoaded(StreamInfo.empty());
            listener.onResult(this, true, tags.title);
        } else if (result instanceof String) {
            String html = (String) result;
            listener.onContentRetrieved(html);
            StreamInfo info = StreamInfo.parse(html);
            listener.onMetadata(html, info);
            listener.onTrackInfoLoaded(info);
            listener.onMetadataLoaded(info);
            listener.onResult(this, true, html);
        } else {
            // The subclass decides which failure calls go out: HtmlFetchTask gets
            // onContentFetchFailed and a null onTrackInfoLoaded, and every other subclass gets
            // onMetadataRetrieverError.
            if (this instanceof HtmlFetchTask) {
                listener.onContentFetchFailed();
                listener.onTrackInfoLoaded(null);
            } else {
                listener.onMetadataRetrieverError((Exception) result);
            }
            listener.onMetadata(source, StreamInfo.empty());
            listener.onMetadataLoadFailed();
            // getMessage may be null, so onResult can receive false with a null text.
            listener.onResult(this, false, ((Exception) result).getMessage());
        }
        listener.cleanup();
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after a cancel, so this is the only call the listener gets
        // then.
        listener.cleanup();
    }
}
