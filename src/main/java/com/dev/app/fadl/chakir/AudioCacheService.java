package com.dev.app.fadl.chakir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code AudioCacheService} keeps the in-memory audio cache, has it loaded
 * and saved by helper services and downloads audio files into the cache.
 * Results are reported through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the current audio cache file, or an empty string
     * if no audio cache file has been set.
     */
    private String currentFile = "";

    /**
     * Name of an audio cache file to load after the current cache
     * finishes saving.
     */
    private String pendingFile = "";

    /**
     * Notification manager used for the download progress notification.
     */
    private NotificationManager notificationManager;

    /**
     * Builder of the download progress notification, created on first use.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * number of downloads the service has been started in the foreground for
     */
    private int activeCount;

    /**
     * the broadcast manager
     */
    LocalBroadcastManager broadcaster;

    /**
     * reports deleted files of the audio cache map back to the user interface
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
    {
        /**
         * {@code onDeleted} is fired from {@code AudioCacheMap} after it tried to
         * delete a cached file.
         *
         * @param fromUri
         *     source URL of the deleted file.
         * @param path
         *     path of the file on storage.
         * @param success
         *     false if an error occurred while attempting to delete the file.
         */
        @Override
        public final void onDeleted(String fromUri, String path, boolean success)
        {
            // Success is reported as DELETED. A failure is reported as ERROR with a message naming
            // the path.
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The in-memory audio cache map for the app.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Listener for changes in the audio cache map.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener()
    {
        /**
         * {@code onStatusChanged} is fired from {@code AudioCacheMap} when the
         * status of a cache item changes.
         *
         * @param path
         *     string containing the source URL of the file whose status has
         *     changed.
         * @param status
         *     new status of the file.
         */
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState status)
        {
            // Every status change moves lastChanged forward. isChanged compares it with lastSaved
            // to decide whether a save is needed.
            lastChanged = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so receivers get it back with
            // CacheState.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, path);
            broadcaster.sendBroadcast(intent);

            // call the delegate to notify the sender
            if (listener != null)
                listener.onStatusChanged(path, status);
        }
    };

    /**
     * {@link IBinder} interface listener for when application clients
     * bind with this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients that bind get a binder that leads back to this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Intent sent to save the audio cache to file.  Use the
     * {@code com.dev.app.fadl.chakir.extra.ONLY_IF_CHANGED} boolean
     * parameter to cause the cache to only be saved if it has changed
     * since last time it was saved (if {@code true}), or it will be saved
     * regardless (if {@code false} or missing).
     */
    private static final String ACTION_SAVE_CACHE = "com.dev.app.fadl.chakir.AudioCache.action.SAVE_CACHE";

    /**
     * Intent sent to load the audio cache.  Use the extra parameter
     * {@code com.dev.app.fadl.chakir.extra.FILENAME} to specify the
     * audio cache to load.  If not specified, the current cache file
     * is loaded.
     */
    private static final String ACTION_LOAD_CACHE = "com.dev.app.fadl.chakir.AudioCache.action.LOAD_CACHE";

    /**
     * Intent accepted by the service that needs no work here.
     */
    private static final String ACTION_SET_ITEM = "com.dev.app.fadl.chakir.AudioCache.action.SET_ITEM";

    /**
     * Broadcast when the status of a cache item changes.
     */
    private static final String STATUS_CHANGE = "com.dev.app.fadl.chakir.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Parameter is the name of the new status of the cache item.
     */
    private static final String EXTRA_STATUS = "com.dev.app.fadl.chakir.extra.STATUS";

    /**
     * Broadcast when the audio cache has been saved.
     */
    private static final String SAVED = "com.dev.app.fadl.chakir.AudioCache.broadcast.SAVED";

    /**
     * Broadcast when an error occurred.
     */
    private static final String ERROR = "com.dev.app.fadl.chakir.AudioCache.broadcast.ERROR";

    /**
     * Parameter is the error message.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.dev.app.fadl.chakir.extra.ERROR_MESSAGE";

    /**
     * File the broadcast refers to.
     */
    private static final String EXTRA_FILE = "com.dev.app.fadl.chakir.extra.FILE";

    /**
     * Starts the service without any further work.
     */
    private static final String ACTION_START = "com.dev.app.fadl.chakir.AudioCache.action.START";

    /**
     * Intent sent to delete a cached file.  Use the {@code com.dev.app.fadl.chakir.extra.FROM_URI}
     * parameter to pass the URI of the file to delete.
     */
    private static final String ACTION_DELETE = "com.dev.app.fadl.chakir.AudioCache.action.DELETE";

    /**
     * Broadcast indicating that a file has been deleted successfully.
     */
    private static final String DELETED = "com.dev.app.fadl.chakir.AudioCache.broadcast.DELETED";

    /**
     * Intent sent to download a file into the cache.
     */
    private static final String ACTION_DOWNLOAD = "com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD";

    /**
     * Pending intent that is sent after a successful download when
     * auto-play is requested.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT";

    /**
     * Download will be auto-played immediately after it completes.
     */
    private static final String EXTRA_AUTOPLAY = "com.dev.app.fadl.chakir.extra.AUTOPLAY";

    /**
     * Name of the audio cache file a download belongs to.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dev.app.fadl.chakir.extra.AUDIO_CACHE_FILENAME";

    /**
     * Time at which a request was sent.
     */
    private static final String EXTRA_TIMESTAMP = "com.dev.app.fadl.chakir.extra.TIMESTAMP";

    /**
     * Save the cache only if it has changed.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.dev.app.fadl.chakir.extra.ONLY_IF_CHANGED";

    /**
     * {@code startDownload}
     *
     * @param fromUri
     *     URI of the audio file to download.
     * @param overwrite
     *     if {@code true}, then download the file even if it is already
     *     cached.
     * @param autoplay
     *     whether the file should be played once it is downloaded.
     * @param pendingIntent
     *     pending intent sent after the download for auto-play.
     * @return Boolean indicating whether or not the file is already downloaded
     * or will have a pending download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        // check to see if we are already downloading the file.  if we are
        // then do nothing, but indicate that the file is going to download.
        if (isPending(fromUri))
            return true;

        // no cache map
        if (cacheMap == null) { return false; }

        // no file specified
        if (fromUri == null || fromUri.length() <= 0) { return false; }

        // if the file is already in the cache then return it, don't
        // redownload data
        if (overwrite == false && cacheMap.isCached(fromUri)) {
            // A URI marked cached whose file is gone falls through and is downloaded again, not
            // reported as cached.
            String cacheFile = cacheMap.getPath(fromUri);
            File file = new File(cacheFile);

            // if the file does not really exist then do not return true,
            // instead proceed to download the file
            if (file.exists()) {
                // The item is reset to READY and ALREADY_IN_CACHE carries the existing path. No
                // download is started.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                // if we already downloaded the file then send a broadcast to that effect
                // and end the operation.
                Intent intent = new Intent();
                intent.setAction(ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cacheFile);
                broadcaster.sendBroadcast(intent);
                return true;
            } // if file exists
        } // if file already in cache

        // if this application can download files then we start the
        // download at this point
        if (CachePolicy.canDownload() == true) {
            // show the download notification
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Each started download counts toward the foreground downloads. The receivers count
            // down on DOWNLOADED, CANCELLED or ERROR, and at zero they save and leave the foreground.
            ++activeCount;

            // register as a foreground process
            startForeground(R.id.audio_download_notification, notification);

            // mark the cache item as queued
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            File folder = new File(cacheMap.getFolder());
            // The result of mkdirs is not checked. A folder that already exists makes it return
            // false, which is harmless here.
            folder.mkdirs();

            // get the path this file should go to.  the file may or may not exist
            String toPath = cacheMap.createPath(fromUri);

            // store the path for the item
            cacheMap.setPath(fromUri, toPath);

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
            // Only audio media types are asked for in the request's Accept header.
            intent.putExtra("com.dev.app.fadl.chakir.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The download is tagged with the cache file in use now. The receivers can then tell
            // whether a result still belongs to the current cache after a switch.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            // if a pending intent was specified then package it up with the service intent
            if (pendingIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

            // never overwrite an existing file
            intent.putExtra("com.dev.app.fadl.chakir.extra.OVERWRITE", false);

            // unacceptable mime types list
            ArrayList<String> mimeTypes = new ArrayList<>();
            // A text/html response is refused, so an error page is never stored as an audio file.
            mimeTypes.add("text/html");

            // Set unacceptable MIME types to identify error messages and
            // invalid responses.
            intent.putStringArrayListExtra("com.dev.app.fadl.chakir.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // start the service
            startService(intent);

            // track the pending download.
            trackPending(fromUri);
            // Tracking after startService lets the isPending check at the top turn away repeats of
            // the same URI while this one runs.
            return true;
        } // if cache should use the internet

        // When the policy forbids downloading, no status is changed and nothing is queued.
        return false;
    }

    /**
     * {@code cancelDownload} cancels the specified download if it is queued
     * or downloading.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap == null) { return; }
        if (fromUri == null || fromUri.length() <= 0) { return; }

        // get the current state of the download.  if it is in the
        // download stage then we cancel the download.
        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        // Only queued or running downloads can be cancelled. Any other state makes this a no-op.
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;

        // The outcome returns as the downloader's CANCELLED broadcast, which sets the status and
        // counts the download down.
        Intent intent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        startService(intent);
    }

    /**
     * Sets the current audio cache filename.  The cache in use so far is
     * kept in memory and saved before the new one is selected.
     */
    public final void setCurrentFile(String filename)
    {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) { return; }

        // With no map in memory nothing is saved, and the selected file is simply loaded.
        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            } else if (currentFile == null || currentFile.length() <= 0) {
                // no cache file was set yet, so the in-memory cache is
                // merged into the selected one
                selectCache(filename, true);
                // The first selection keeps what was collected before any file was set by merging
                // it into the selected cache.
                return;
            }

            // backup the existing in-memory cache
            putCacheMap(currentFile, cacheMap);

            // save it to disk.
            saveCache(currentFile);
        }

        // set the current cache to the one specified by the filename
        // then get it into memory if it isn't already.
        selectCache(filename, false);
    }

    /**
     * {@code setStatus}
     *
     * @param fromUri
     *     source URL who's status should change.
     * @param status
     *     new status of the file.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status)
    {
        // cacheMap is null after onDestroy, so calls after that are ignored.
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * {@code setProgress}
     *
     * @param fromUri
     *     source URL of the file who's progress needs to be updated.
     * @param progress
     *     new progress report for the file.
     */
    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    /**
     * {@code setCompleted}
     *
     * @param fromUri
     *     source URL of the file to set.
     * @param complete
     *     true to mark the file as cached.
     */
    public final void setCompleted(String fromUri, boolean complete)
    {
        if (cacheMap != null)
            cacheMap.setCached(fromUri, complete);
    }

    /**
     * {@code download}
     *
     * @param fromUri
     *     URI of the audio file to download.
     * @return Boolean indicating whether or not the file is already downloaded
     * or will have a pending download.
     */
    public final boolean download(String fromUri)
    {
        // A plain download never overwrites, never autoplays and has no pending intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * {@code deleteCache} deletes the cached file from storage.
     *
     * @param fromUri
     *     string containing the source URL of the file to remove.
     * @return Boolean returns false if the file was not in a cached state
     * or downloads are not allowed.
     */
    public final boolean deleteCache(final String fromUri)
    {
        // must have cache map, item handle, and privileges
        // must delete only cached items to prevent loss of data.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // Only items marked cached may be deleted, and only when downloading is allowed. Other
        // items are left untouched.
        if (!CachePolicy.canDownload() || !cacheMap.isCached(fromUri))
            return false;

        // get the path at which we would expect the file to be.
        final String path = cacheMap.getPath(fromUri);

        // if there is no path or empty path there is nothing to do.
        if (path == null || path.length() <= 0)
            return true;

        // create a file object for this path.  if the file does not exist
        // then mark it as not cached.
        File file = new File(path);
        // A file that is already gone is just marked not cached and READY. No DELETED broadcast is
        // sent.
        if (!file.exists())
        {
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // delete the file in an async task.  if there is an error then notify
        // the activity using {@code ERROR} broadcast.
        new FileDeleteTask(new FileDeleteTask.ResultListener()
        {
            /**
             * {@code onResult} is fired after the file delete task has finished its work.
             */
            @Override
            public final void onResult(boolean success)
            {
                // On failure only the error is broadcast, and the item stays marked cached.
                if (success)
                {
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                    return;
                }

                broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        // true means the deletion was accepted. The result arrives later through a DELETED or
        // ERROR broadcast.
        return true;
    }

    /**
     * {@link IBinder} callback when clients unbind.  Returning
     * {@code true} requests {@code onRebind} when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes later binds arrive through onRebind.
        return true;
    }

    /**
     * {@code getCacheItem} returns the {@link CacheItem} for the specified
     * source URL.
     *
     * @param fromUri
     *     string containing the source URL we want to query in the cache.
     * @return {@link CacheItem} instance with the cached data
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        // Without a map an empty item is returned instead of a lookup.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * isTracked
     *
     * @param fromUri
     *     is it declared in the map?
     * @return
     *     Boolean response.
     */
    public final boolean isTracked(String fromUri)
    {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    /**
     * Returns true if the item is marked as cached.
     *
     * @param fromUri
     *     item to query for within the cache.
     * @return boolean response whether or not the item is cached.
     */
    public final boolean isCached(String fromUri)
    {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * {@code getCachePath}
     *
     * @param fromUri
     *     source URL.
     * @return
     *     the path that the file is or will be written at.
     */
    public final String getCachePath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Broadcast when an audio cache file has been loaded from disk.
     */
    private final static String LOADED = "com.dev.app.fadl.chakir.AudioCache.broadcast.LOADED";

    /**
     * Broadcast indicating that a file already exists in the cache.
     */
    private static final String ALREADY_IN_CACHE = "com.dev.app.fadl.chakir.AudioCache.broadcast.ALREADY_IN_CACHE";

    /*
     * extra intents
     */

    /**
     * Source URL of the file a request or broadcast refers to.
     */
    private static final String EXTRA_FROM_URI = "com.dev.app.fadl.chakir.extra.FROM_URI";

    /**
     * Local path the file is written to.
     */
    private static final String EXTRA_TO_PATH = "com.dev.app.fadl.chakir.extra.TO_PATH";

    /**
     * Intent sent to cancel a download.
     */
    private static final String ACTION_CANCEL = "com.dev.app.fadl.chakir.FileDownloader.action.CANCEL";

    /*
     * classes
     */

    /**
     * FileDownloaderReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * {@code onReceive}
         *
         * @param context
         *     application context.
         * @param intent
         *     the intent that was broadcast to us.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // is this message intended for us?
            String msgFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = msgFile != null && msgFile.equals(currentFile);

            // if we are about to download then let interested parties know
            if ("com.dev.app.fadl.chakir.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                // Results tagged with another cache file are still taken when the current map
                // knows the URI. A missing tag counts as another file.
                if (!isCurrentFile && !cacheMap.contains(fromUri))
                    return;

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                // set the status of the item to downloading and track it
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Downloads reported here are tracked as pending, so a later startDownload for the
                // same URI returns early.
                trackPending(fromUri);

                Intent downloading = new Intent();
                downloading.setAction(DOWNLOADING);
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra(EXTRA_FROM_URI, fromUri);
                downloading.putExtra(EXTRA_TO_PATH, toPath);
                broadcaster.sendBroadcast(downloading);
            }

            // the file was successfully downloaded.  now update the local cache
            // information.
            if ("com.dev.app.fadl.chakir.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean decrementCount = false;

                // get the from URI, which is a source URL of the file
                // that has been downloaded.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // update the in-memory cache if the item belongs to it
                if (isCurrentFile || cacheMap.contains(fromUri))
                {
                    // get the path to where the file was downloaded
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        // If the target of the pending intent was cancelled, autoplay is skipped
                        // without notice.
                        PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlay != null)
                            try { autoPlay.send(); }
                            catch (PendingIntent.CanceledException e) { }
                    }

                    // only downloads of the current cache or ones started here
                    // count towards the active downloads
                    decrementCount = isCurrentFile || isPending(fromUri);

                    // decrementCount was taken before this removal, because isPending reads the
                    // same set that is cleared here.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        // An empty set is dropped, so a null pendingDownloads means nothing is
                        // pending.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (decrementCount)
                    {
                        --activeCount;
                        // The count is clamped at zero. When the last counted download ends, the
                        // cache is saved if it changed and the download notification is removed
                        // with stopForeground(true).
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // a download for another audio cache file is recorded in that
                // cache file by the updater service
                if (!isCurrentFile)
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String audioCacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

                    if (audioCacheFile == null || audioCacheFile.isEmpty()) return;
                    if (fromUri == null || fromUri.isEmpty()) return;
                    if (toPath == null || toPath.isEmpty()) return;

                    Intent downloaded = new Intent("com.dev.app.fadl.chakir.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        downloaded.putExtras(intent.getExtras());
                    downloaded.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFile);
                    downloaded.putExtra(EXTRA_KEY, fromUri);
                    downloaded.putExtra(EXTRA_PATH, toPath);

                    // startForegroundService obliges AudioCacheUpdater to call startForeground
                    // soon after it starts on API level 26 and higher.
                    ContextCompat.startForegroundService(AudioCacheService.this, downloaded);
                } // if not the current file
            } // if the file was downloaded

            // if we are seeing a progress update then reflect it on the notification
            // bar so the user has visual feedback.
            else if ("com.dev.app.fadl.chakir.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrentFile || cacheMap.contains(fromUri))
                {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.dev.app.fadl.chakir.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dev.app.fadl.chakir.extra.TOTAL_BYTES", 0);

                    // get path, including filename
                    String filename = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null)
                    {
                        // get filename, by itself
                        filename = path;
                        // Only the last path segment is shown. For example, "/sdcard/audio/a.mp3"
                        // gives "a.mp3", and a path with no separator is shown whole.
                        int start = filename.lastIndexOf('/');
                        if (start < 0)
                            start = filename.lastIndexOf('\\');
                        if (start >= 0)
                            filename = filename.substring(start + 1);
                    }

                    // build the current progress notification
                    Notification notification = getNotificationBuilder().
                            setContentText(filename).
                            setProgress((int)totalBytes, (int)progressBytes, false).
                            build();
                    // Reusing the id given to startForeground updates the foreground notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } // if we are seeing a progress update

            // the download was cancelled
            else if ("com.dev.app.fadl.chakir.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrentFile || cacheMap.contains(fromUri))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean decrementCount = isCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (decrementCount)
                    {
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } // if we should update the in-memory map
            } // if the item was cancelled

            // the file could not be downloaded
            else if ("com.dev.app.fadl.chakir.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrentFile || cacheMap.contains(fromUri))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With no message, broadcastError sends the ERROR broadcast with an empty file
                    // extra.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcast.putExtra(EXTRA_FILE, fromUri);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();

                    boolean decrementCount = isCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    if (decrementCount)
                    {
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } // if we should update the in-memory map
            } // if the file could not be downloaded
        } // onReceive
    }

    /**
     * {@code broadcastDownloaded} broadcasts a message indicating that a
     * file has been downloaded.
     *
     * @param fromUri
     *     the source URI of the file that has been downloaded.
     * @param toPath
     *     the path at which the file was written.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * markNotFound
     *
     * @param context
     *     context to write settings with.
     * @param filename
     *     name of the audio cache file to mark as not found.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) { return; }

        // open shared preferences
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) { return; }

        // create preference editor
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }

        // mark the file not found using a key of format "notfound_filename"
        editor.putBoolean("notfound_" + filename, true);
        // apply writes the preference asynchronously. The in-memory preferences see the value at
        // once.
        editor.apply();
    }

    /**
     * Saves the current cache with the specified audio cache filename.
     *
     * @param filename
     *     a string containing the filename of the audio cache to save
     *     the cache to.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts the saver service for the specified file unless that file
     * is already being saved.  When finished, "saved" notifications
     * will be triggered for the file specified.
     *
     * @param filename
     *     filename to save.
     * @param cache
     *     the reference to the in-memory audio cache instance.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // A second save of a file that is still being saved is dropped, not queued. savingFile is
        // cleared only by the saver receiver.
        if (filename == null || filename.length() <= 0) { return; }

        else if (cache == null) { return; }

        // don't save the file again while it is being saved
        else if (filename.equals(savingFile)) { return; }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // associate the specified cache map instance with the specified file
        // so the saver can find it.
        putCacheMap(filename, cache);

        intent.putExtra(EXTRA_FILENAME, filename);
        // The saver hands this back, so a change made while it writes still counts as unsaved.
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        // remember which file is being saved
        savingFile = filename;

        // start the service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Selects the specified cache file as the current cache file.  If
     * it already exists in memory then we don't load from disk.
     *
     * @param filename
     *     name of the file to select.
     * @param mergeCurrent
     *     merges the cache in use so far into the selected one.
     */
    private void selectCache(String filename, boolean mergeCurrent)
    {
        // if the file has never been loaded then create a new instance
        // and load the file.
        AudioCacheMap cache = getCacheMap(filename);
        // The empty map is registered under the filename before the load starts, so the loader
        // receiver finds it with getCacheMap.
        if (cache == null) {
            AudioCacheMap current = cacheMap;
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            // The entries gathered so far stay when asked for, as in the other branch.
            if (mergeCurrent && current != null) {
                cacheMap.mergeFrom(current);
            }

            // register the empty cache map for the file about to be loaded
            putCacheMap(filename, cacheMap);

            // load the audio cache for this file
            startLoader(filename);
        } // if no audio cache
        else { // if the cache already existed then set it as the current cache.
            // onDestroy clears the listeners of the map in use. A map taken back from the static
            // cacheMaps must have both listeners set again before it becomes current.
            cache.deleteListener = cacheListener;
            cache.statusListener = statusListener;

            // The merge happens only when asked for and only between two distinct maps. This keeps
            // a map from being merged into itself.
            if (mergeCurrent && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }

            // assign the global cache map to this instance
            cacheMap = cache;
        }

        // currentFile switches right away in both branches, even while the load is still running.
        // Results tagged with the new name count as current from now on.
        currentFile = filename;
    }

    /**
     * Starts the loader service for the specified file unless that file
     * is already being loaded.  When finished, "load" notifications will
     * be triggered for the file specified.
     *
     * @param filename
     *     the name of the audio cache file to load.
     */
    final void startLoader(String filename)
    {
        // A load of the file already being loaded is dropped. loadingFile is cleared when the
        // loader reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (filename == null || filename.length() <= 0) { return; }

        // don't load the file again while it is being loaded
        else if (filename.equals(this.loadingFile)) { return; }

        // load the audio cache for this file
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        loadingFile = filename;

        // start the service
        startService(intent);

        // the pending file is being loaded now
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Broadcasts a message indicating that an audio cache file has been
     * loaded.
     *
     * @param filename
     *     filename of the audio cache that was loaded.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Key of the item the updater handled.
     */
    private static final String EXTRA_KEY = "com.dev.app.fadl.chakir.extra.KEY";

    /**
     * Path of the item the updater handled, if any.
     */
    private static final String EXTRA_PATH = "com.dev.app.fadl.chakir.extra.PATH";

    /**
     * AudioCacheUpdaterReceiver.  this class listens for the results of the
     * updater service, which records downloads in audio cache files that
     * are not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * onReceive
         *
         * @param context
         *     broadcasting context.
         * @param intent
         *     received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // the download was recorded, report it back to the caller.
            if ("com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // no key is never OK
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) { return; }

                String path = intent.getStringExtra(EXTRA_PATH);

                // Autoplay is triggered here for downloads that were recorded in another cache
                // file.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                {
                    PendingIntent autoPlay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlay != null)
                        try { autoPlay.send(); }
                        catch (PendingIntent.CanceledException e) { }
                }

                // Only downloads tracked as pending count toward activeCount here.
                boolean decrementCount = isPending(fromUri);

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                broadcastDownloaded(fromUri, path);

                if (decrementCount)
                {
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // the update was cancelled
            if ("com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // no key is never OK
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Only downloads still tracked as pending are counted down. A second CANCELLED for
                // the same key therefore cannot lower activeCount twice.
                if (!isPending(fromUri)) { return; }

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                --activeCount;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }

            // the update failed
            if ("com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // no key is never OK
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) { return; }

                // Same rule as for CANCELLED: an untracked key is ignored, so the count is never
                // lowered for a download this service did not start.
                if (!isPending(fromUri)) { return; }

                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                --activeCount;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * {@code broadcastDeleted} broadcasts a message indicating that a
     * cached file has been deleted.
     *
     * @param fromUri
     *     the source URI of the file that has been deleted.
     * @param toPath
     *     the path at which the file was stored.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the notification builder instance configured for downloads.
     *
     * @return NotificationCompat.Builder instance.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is shared by the start and progress notifications. setOnlyAlertOnce keeps
        // progress updates from alerting again.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DEFAULT_CHANNEL_ID).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * {@code mergeAndDelete}
     *
     * @param filename
     *     name of the cache file to merge into the current cache and
     *     delete.  nothing is done for the current file or for a file
     *     that is marked as not found.
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() <= 0) { return; }

        boolean notfound = false;

        if (filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notfound = prefs.getBoolean("notfound_" + filename, false);
        }

        // Files marked not found and the current file are never merged.
        if (notfound == false && !filename.equals(currentFile) )
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // This flag sends the loader's result down the merge-and-delete path of the loader
            // receiver.
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

            // start the service
            startService(intent);
        }
    }

    /**
     * Saves the current cache if there are any current changes.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            System.currentTimeMillis();

            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * The maps live in a static field, so they outlive any single service instance. null is
     * returned for an empty name or when nothing was stored yet.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;

        return cacheMaps.get(filename);
    }

    /**
     * Passing a null map removes the entry for that filename.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
            return;

        // create the cache maps object in memory if needed
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Broadcasts an error without a file or message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error for the specified file with a message.
     */
    final void broadcastErrorWithMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        intent.putExtra(EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast indicating that loading or saving a file has been cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Name of the audio cache file a request or broadcast refers to.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.fadl.chakir.extra.FILENAME";

    /**
     * Marks a load whose result is merged into the current cache, after
     * which the loaded file is deleted.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.dev.app.fadl.chakir.extra.MERGE_AND_DELETE";

    /**
     * Broadcast when a file has been downloaded.
     */
    private final static String DOWNLOADED = "com.dev.app.fadl.chakir.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast when a download of a file starts.
     */
    private static final String DOWNLOADING = "com.dev.app.fadl.chakir.AudioCache.broadcast.DOWNLOADING";
    /**
     * Receives the results of the loader service for both plain loads and merge-and-delete loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * @param context
         *     broadcasting context.
         * @param intent
         *     received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // the loader finished loading the requested items.
            if ("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean hadChange = false;

                // which file did we load
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) { return; }

                // the loaded cache is merged into the current one and its file deleted
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    // The current file is never merged into itself and deleted. Only another cache
                    // file is folded into the map in use.
                    if (filename.length() > 0 && filename.equals(currentFile) == false)
                    {
                        // get the loaded cache map.  it may not exist.
                        AudioCacheMap cache = getCacheMap(filename);
                        if (cache != null)
                        {
                            // connect the cache to the current listener
                            cache.deleteListener = cacheListener;
                            // The loaded map takes in the entries of the map in use and then
                            // replaces it. It is registered under the current filename, so its
                            // entries are saved under that name from now on.
                            cache.statusListener = statusListener;

                            // merge the existing cache into the loaded one
                            if (cache != cacheMap && cacheMap != null)
                                cache.mergeFrom(cacheMap);

                            // assign the current cache map.
                            cacheMap = cache;

                            // register the merged cache under the current file
                            putCacheMap(currentFile, cacheMap);

                            // delete the loaded file.
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. Only the copy there is deleted.
                            String path = file.getAbsolutePath();
                            // Even when no file exists, the name is still marked not found below,
                            // so mergeAndDelete skips it from then on.
                            if (file.exists())
                            {
                                // no errors to be handled for this task.
                                new FileDeleteTask(new FileDeleteTask.ResultListener()
                                {
                                    @Override
                                    public final void onResult(boolean success) { }
                                }).execute(path);
                            }

                            // mark the file as not found in shared preferences so
                            // it is not merged again.
                            markNotFound(AudioCacheService.this, filename);

                            // drop the merged cache map of the deleted file
                            if (filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            hadChange = true;
                        } // if cache exists

                        if (hadChange)
                        {
                            // Marking the change lets saveIfChanged write the merged entries into
                            // the current file.
                            lastChanged = System.currentTimeMillis();

                            // The LOADED broadcast names the merged file, not the current one.
                            broadcastLoaded(filename);
                        }
                    }

                    return;
                } // if merge and delete
                else if (filename.equals(currentFile)) { // if the file loaded is the current file
                    // The loaded map becomes current. If it is a different instance from the map
                    // in use, the entries gathered so far are merged into it.
                    selectCache(filename, true);

                    // if we were loading the pending file then clear the pending file
                    // string.
                    if (filename.equals(pendingFile))
                        pendingFile = "";

                    // The freshly selected cache counts as changed, so the next saveIfChanged
                    // writes it out.
                    lastChanged = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // clear the loadingFile flag so that the next file request
                    // can be loaded
                    loadingFile = "";
                } // if the file matches the requested name
            } // if the file was loaded

            // the load of the current file was cancelled
            else if ("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // the file was not found.  a file to merge is marked as not found,
            // for the file being loaded an error is broadcast.
            else if ("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A merge source that is missing is marked not found, so mergeAndDelete never asks
                // for it again. A null name is ignored by markNotFound.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if ("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge is dropped silently and the file is not marked not found, so a
                // later mergeAndDelete tries it again.
                if (mergeAndDelete) { return; }

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFile))
                {
                    // here we send the fact that an error occurred to the UI.
                    broadcastError();
                    loadingFile = "";
                } // if an error has occurred
            } // if the loader encountered an error
        }
    }

    /**
     * Receives the results of the saver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * @param context
         *     broadcasting context.
         * @param intent
         *     received Intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // the saver finished saving the file.
            if ("com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // only process the file that is being saved
                if (filename != null && filename.equals(savingFile))
                {
                    // remember when the save started; later changes trigger another save.
                    lastSaved = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                    // broadcast this message so that the user interface can update the
                    // status display.
                    Intent broadcast = new Intent();
                    broadcast.setAction(SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);

                    // notify that we have finished saving the file.
                    savingFile = "";

                    // if there is a pending file then load it now.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }

                } // if the file was saved
            } // if the file was saved

            // if the save was cancelled then we keep loading the next file.
            else if ("com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);

                    // we were cancelled.  we may load the next cache now.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                } // if the file cancelled was the file being saved
            } // if the file save was cancelled

            // the file could not be saved
            else if ("com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFile))
                {
                    // lastSaved is not updated on failure, so isChanged stays true and the next
                    // saveIfChanged tries again.
                    broadcastError();

                    // we tried to save, and errored out.  we may load the next cache now.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                } // if the file that failed was the file being saved
            }
        } // onReceive
    }

    /*
     * android service functions
     */

    @Override
    public void onCreate()
    {
        super.onCreate();

        // broadcaster must be set before any broadcast is sent or any receiver is registered
        // below.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // on api level 26 or higher create the low importance channel for the
        // download notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW posts the download notification without sound. The channel must exist
            // before the builder's DEFAULT_CHANNEL_ID is used on API level 26 and higher.
            NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the cache map if there is none yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheListener);

        // The field initializer only sets the delete listener, so the status listener is attached
        // here.
        cacheMap.statusListener = statusListener;

        // register the interested message handlers
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.fadl.chakir.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dev.app.fadl.chakir.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dev.app.fadl.chakir.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.fadl.chakir.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        // register AudioCacheSaver broadcasts
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty name lets the first save through the savingFile check.
                savingFile = "";
            }
        }

        // register AudioCacheLoader broadcasts
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // register AudioCacheUpdater broadcasts
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.fadl.chakir.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // the start action only keeps the service running
        if (!action.equals(ACTION_START))
        {
            if (action.equals(ACTION_SAVE_CACHE))
            {
                // default is current filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without a filename extra the current file is used. If both are empty, saveCache
                // does nothing.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                // The save happens unless ONLY_IF_CHANGED is true and nothing changed since the
                // last save.
                if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || isChanged())
                    saveCache(filename);
            }

            else if (action.equals(ACTION_LOAD_CACHE))
            {
                // default is current filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without a filename extra the current file is used. If both are empty,
                // startLoader does nothing.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;

                startLoader(filename);
            }

            // the set item action needs no work here
            else if (!action.equals(ACTION_SET_ITEM))
            {
                if (action.equals(ACTION_DOWNLOAD))
                {
                    startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra("com.dev.app.fadl.chakir.extra.OVERWRITE", false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                }

                else if (action.equals(ACTION_DELETE))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    deleteCache(fromUri);
                }
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister AudioCacheSaver broadcasts
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // unregister AudioCacheLoader broadcasts
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // unregister AudioCacheUpdater broadcasts
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if we have changes since the last save then save them out.
        saveIfChanged();

        if (cacheMap != null) {
            // Maps stay in the static cacheMaps after the service is gone, so their listeners are
            // cleared here. Otherwise a later status change would call back into this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * The delegate instance for status messages.  If null then no delegate
     * is notified.
     */
    private StatusListener listener;

    /**
     * isChanged
     *
     * @return
     *     true if the cache changed since it was last saved.
     */
    private boolean isChanged()
    {
        // Both times start at 0, so nothing counts as changed before the first status change.
        return lastChanged > lastSaved;
    }

    /**
     * Broadcast when loading or saving an audio cache file was cancelled.
     */
    private final static String CANCELLED = "com.dev.app.fadl.chakir.AudioCache.broadcast.CANCELLED";

    /**
     * The last time the cache was changed in memory.
     */
    private long lastChanged;

    /**
     * The last time the cache was saved.
     */
    private long lastSaved;

    /**
     * Set of string source URLs of files pending download.
     */
    private Set<String> pendingDownloads;

    /**
     * Track items out for downloading.
     */
    private void trackPending(String fromUri)
    {
        // The set is created on first use and dropped again when it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * {@code isPending}
     *
     * @param fromUri
     *     string containing the source URI of the file.
     * @return
     *     Boolean returns true if the item is already queued for
     *     download.
     */
    final boolean isPending(String fromUri)
    {
        if (pendingDownloads != null && fromUri != null)
            return pendingDownloads.contains(fromUri);
        return false;
    }

    /**
     * Notification channel of the download notification.
     */
    private static final String DEFAULT_CHANNEL_ID = "audio_cache";

    /**
     * in-memory audio cache maps by audio cache filename
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * saver receiver
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * downloader receiver
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * loader receiver
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * updater receiver
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename of the audio cache file being saved.  Another save service
     * is not started while this file is being saved.
     */
    private String savingFile;

    /**
     * Filename of the audio cache file being loaded.  Another load service
     * is not started while this file is being loaded.
     */
    private String loadingFile;
}
