/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the current
 * playlist from four string-array resources through a Playlist.PlaylistExpander and may then save
 * it, and SAVE writes the current playlist. A loaded or expanded playlist is kept in a static
 * field, and each setStatus call also writes the status to shared preferences so the static
 * helpers can read it without a service instance. A CANCEL request is acted on in onStartCommand
 * on the main thread, where it marks the running store and expander as cancelled.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469133_PlaylistManager extends IntentService {
    // Package
    private static final String PACKAGE_PREFIX = "com.dev.app.fadl.chakir.Audio469133.";

    // General actions
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "PlaylistManager.action.EXPAND";
    /**
     * CANCEL does its work in onStartCommand; in onHandleIntent it falls into an empty branch.
     */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME";
    /**
     * Resource IDs of the string arrays used by EXPAND; each is read with a default of 0 when
     * missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less means no age limit, as createLoadIntent sends; a missing extra means
     * DEFAULT_MAX_AGE.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Each broadcast name is appended to PACKAGE_PREFIX when sent, giving for example
     * "com.dev.app.fadl.chakir.Audio469133.PlaylistManager.broadcast.ERROR".
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "PlaylistManager.broadcast.ERROR";

    // Preferences
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name(), which getStatus parses back with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * One day. Applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives the service instance and is shared with callers of
     * getCurrentPlaylist; the service replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so every later LOAD or EXPAND handled by this instance reports a
     * cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save, and read from the main thread by onStartCommand and
     * onDestroy to flag the one in progress.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;


    public Audio469133_PlaylistManager() {
        super("Audio469133_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context m_context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, m_context, Audio469133_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. This reads the persisted value, not the
     * instance field, so it works from any context.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            String defaultStatus = PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, defaultStatus));
        }

        return status;
    }

    /**
     * Same text as PACKAGE_PREFIX + "PlaylistManager.", so receivers can build the broadcast
     * actions, e.g. getPackagePrefix() + "broadcast.ERROR".
     */
    public static String getPackagePrefix() {
        return "com.dev.app.fadl.chakir.Audio469133.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and passes the age
     * check. Every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);

                // A cancelled store leaves the status at LOADING and a failed one ends as
                // ERROR_LOADING; both return null.
                if (!store.isFailed() && !store.isCancelled()) {
                    long age = now - store.timestamp;

                    // Example: with maxAge one day (86400000) and a timestamp two days old, age is
                    // 172800000, which exceeds maxAge, so the result is STALE and null. A
                    // timestamp in the future gives a negative age, which is also STALE unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips saving and falls through to the
        // ERROR_SAVING broadcast below. So does an IOException from save.
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(PACKAGE_PREFIX + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);

                // Returning here keeps a successful save from reaching the error path.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status as the error reason, so callers set the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not flagged while status is SAVING, so a save in progress is left to
        // complete. A loading store, or a saving one under any other status, is marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                // Set before the file name is checked, so a blank name moves from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (fileName != null && ! "".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);

                    // A cancelled store is reported as a cancelled load. So is an expander left
                    // cancelled by an earlier request.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PACKAGE_PREFIX + BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(PACKAGE_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The reason set in loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(failedIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier load or expand. Without one, the
                // request ends at the ERROR_EXPANDING branch at the bottom with a null playlist
                // id.
                Playlist existingPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null file name with the flag true gives save = true, because
                    // "".equals(null) is false. savePlaylist then rejects the null name and
                    // broadcasts ERROR_SAVING.
                    final boolean save = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before building. A cancel that arrives during expand is caught
                    // by the isCancelled check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the four fields copied below carry over its folder and file-name
                            // parts.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.folder = existingPlaylist.folder;
                                expander.prefix = existingPlaylist.prefix;
                                expander.extension = existingPlaylist.extension;
                                expander.suffix = existingPlaylist.suffix;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion is reported even when
                    // build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which also replaces currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PACKAGE_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(expandedIntent);

                        // Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, and listeners get a second broadcast for the
                        // save.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its valid path. With no current playlist or no
                // file name, it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the request is queued for the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
