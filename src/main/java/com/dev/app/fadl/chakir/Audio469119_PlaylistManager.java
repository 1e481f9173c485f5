/*
 * Runs playlist loading, expanding and saving as queued background jobs, each started by an intent
 * action, and reports the outcomes through local broadcasts. Each job moves a status through
 * setStatus. That method keeps the status in memory and also writes it to shared preferences, so
 * the static query methods can read it without a service instance. A successful load or expand
 * replaces the process-wide current playlist that SAVE and later EXPAND requests work from, so
 * those two need a prior LOAD or a call to setCurrentPlaylist. CANCEL is acted on as soon as it
 * arrives in onStartCommand, where it sets flags that the running job checks.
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

/**
 * As an IntentService, it handles intents one at a time on a single worker thread, in arrival
 * order.
 */
public class Audio469119_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each service instance, which stops once its queue is empty;
     * LOAD, EXPAND and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing resets it, so a later EXPAND in the same instance aborts at once.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the job in progress so that onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    
    /**
     * The name passed to super names the worker thread; UNKNOWN lives only in memory until the
     * first setStatus persists a value.
     */
    public Audio469119_PlaylistManager() {
        super("Audio469119_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only to
     * positive values; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.LOAD", null, context, Audio469119_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled or failed, the data is stale, or the file is missing
     * or unreadable; the persisted status records which case happened.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // Taken before loading starts, so the age is measured from when this load began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancel without failure returns null and leaves the status at LOADING;
                // onHandleIntent then sees the cancel and reports it.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive maximum age rejects playlists saved too long ago (or in the future)
                final long age = currentTimeMillis - this.loader.timestamp;
                // Example: with a one-day maximum of 86,400,000 ms, a file saved 25 hours earlier
                // has an age of 90,000,000, which is too old, so the status is STALE; a timestamp
                // ahead of the clock gives a negative age and is also STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after getPlaylist returns, and AudioService hears of the
                // playlist before the caller broadcasts it.
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it works whether or not the service is running; a missing key
     * gives UNKNOWN, and a stored string that is no enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dev.app.fadl.chakir.Audio469119.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getPreferencesName() {
        return "com.dev.app.fadl.chakir.Audio469119.PlaylistManager.";
    }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio469119_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, a null or empty file name, or an IOException from save each end in
     * ERROR_SAVING and an error broadcast; success broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null) {
            if (!"".equals(fileName)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                    return;
                }
                try {
                    this.loader.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting so that broadcastError reads the new value.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dev.app.fadl.chakir.Audio469119.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and a receiver calling getStatus sees it.
                edit.commit();
            }
        }
    }
    
    /**
     * Null arguments are left out of the intent, so receivers must allow for a missing FILENAME or
     * PLAYLIST_ID.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio469119_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the checks around it, this compares the persisted status, not the in-memory field of a
     * running instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in onHandleIntent and its helpers
        // relies on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A job whose status is SAVING is left to finish; otherwise a load or save in progress is
        // stopped by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can deliver a null intent; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");
                if (fileName != null && !"".equals(fileName)) {
                    // This default of one day applies only when the extra is absent.
                    final Playlist playlist = this.loadPlaylist(fileName, intent.getLongExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                    // Any of the three cancel signals wins over the result, so even a loaded
                    // playlist is reported as CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio469119_PlaylistManager.currentPlaylist = playlist;
                            loaded.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
                            loaded.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(loaded);
                        }
                        else {
                            final Intent notLoaded = new Intent();
                            notLoaded.setAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoaded.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS", this.status.name());
                            notLoaded.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcaster.sendBroadcast(notLoaded);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                }
                else {
                    // Reached when the FILENAME extra is null or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio469119_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // These extras are string-array resource ids; a missing one defaults to 0. The
                    // four arrays go to expand in this order.
                    final int filesResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null saveFileName passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(saveFileName)) {
                        if (intent.getBooleanExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            saveAfterExpanding = true;
                        }
                    }
                    Playlist playlist;
                    // Checked before any work, because a CANCEL that arrived earlier in this
                    // instance has already set the flag.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes only the id and title; the rest of the metadata
                            // is copied next so the expanded playlist keeps it.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = currentPlaylist.author;
                                this.expander.link = currentPlaylist.link;
                                this.expander.description = currentPlaylist.description;
                                this.expander.image = currentPlaylist.image;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // Cancellation takes priority over a built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the current playlist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent expanded = new Intent();
                        expanded.setAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio469119_PlaylistManager.currentPlaylist = playlist;
                        expanded.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(expanded);
                        // The save runs after the expand broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, saveFileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist exists, so no playlist id can be reported.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or file name ends in ERROR_SAVING inside savePlaylist.
                this.savePlaylist(Audio469119_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches a job
     * already running on the worker thread instead of waiting behind it. stopSelf then ends the
     * service, and onDestroy also cancels. The CANCEL intent is still queued by super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
