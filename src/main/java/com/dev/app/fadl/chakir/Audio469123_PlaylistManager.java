/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread, each requested by an
 * intent, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, turns it down when it is older than an allowed age, and stores the
 * result in a static current playlist. An expand adds string-array resources to that playlist and
 * can save it afterwards; a save writes it back out. Each step records a status both in a field
 * and in shared preferences, so other components can check progress through the static helpers
 * without a service instance. Cancel requests are caught before queueing so they can reach a job
 * already running.
 */
package com.dev.app.fadl.chakir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469123_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dev.app.fadl.chakir.Audio469123.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Builds a load request with a maximum age of zero, which turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String
        ACTION_LOAD  = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String
        ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
        ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String
        EXTRA_STATUS = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.STATUS",
        EXTRA_FILENAME = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_PLAYLIST_ID = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.PLAYLIST_ID";

    private static final String
        EXTRA_FILES_RES_ID = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.fadl.chakir." +"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), used when a load intent carries
     * no age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio469123_PlaylistManager() { super("Audio469123_PlaylistManager"); }
    @Override
    public void onCreate() { super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled; otherwise a loader that
        // is still loading or saving is cancelled as the service goes down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isFinished())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Static so the playlist outlives each job. LOAD and a successful EXPAND replace it, while
     * EXPAND and SAVE read it, so a load or setCurrentPlaylist must come before either of them.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the stored status rather than the field, so it works from any component that holds a
     * context. EXPANDING counts as loading here and also as saving in isSaving, since an expand
     * may be followed by a save in the same job.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    /**
     * On success it sets SAVED, broadcasts the filename and returns early. A null playlist, a null
     * or empty filename, or an IOException from the loader all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException ex) { ex.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the one-day default applies; createLoadIntent always
                // sends zero, which disables the check.
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and takes precedence over any
                    // result, so a cancelled job reports CANCELLED_LOADING even if a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        // The playlist came back null, so the status that loadPlaylist set, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, is sent along to tell receivers
                        // why.
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied into a local so the whole expand works on one playlist
                // object.
                Playlist playlist = null, inlist = currentPlaylist;
                if (inlist != null) {
                    String pid = inlist.id;
                    boolean savePlaylist = false;
                    // A missing extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for that id, so callers must supply all four
                    // resource ids.
                    int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID,0),
                        titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID,0),
                        descsResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save-after-expand is read whenever the filename is not the empty string;
                    // savePlaylist then rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inlist.id);
                        return;
                    }
                    else if (inlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                inlist.id, inlist.title);
                            if (expander != null) {
                                String[] files        = res.getStringArray(filesResId),
                                         titles       = res.getStringArray(titlesResId),
                                         descriptions = res.getStringArray(descsResId),
                                         trackTypes   = res.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's tracks before
                                // expand receives the resource arrays, and it keeps the id and
                                // title passed to its constructor.
                                expander.files = inlist.files;
                                expander.titles = inlist.titles;
                                expander.descriptions = inlist.descriptions;
                                expander.trackTypes = inlist.trackTypes;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the expanded broadcast goes out and before
                        // any save.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        // The save runs in the same job, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING, after the expanded broadcast has
                        // already been sent.
                        if (savePlaylist) savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }
                else {
                    // No playlist has been loaded yet, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // The time is taken before reading, so the measured age does not include how long the
            // load itself took.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // A zero or negative max age skips the check. Otherwise a file timestamped in the
                // future (negative age) or older than the limit is STALE, and no playlist is
                // returned. Example: with the one-day default, a timestamp two hours old gives an
                // age of 7,200,000, which is under 86,400,000, so the playlist is read and marked
                // FRESH.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException ex) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING); }
        return playlist;
    }

    private static final String PREFS_FILENAME = "com.dev.app.fadl.chakir." + "Audio469123.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text is a PlaylistStatus name
     * written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    /**
     * The field is set first so that broadcasts built right after this call carry the new value.
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Carries the current status name so receivers can tell a load, expand, save or cancel failure
     * apart; the filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
