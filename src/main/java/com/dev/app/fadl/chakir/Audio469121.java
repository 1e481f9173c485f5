/*
 * Shows one playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps each row's download and cache state in step with a bound
 * AudioCacheService. The playlist comes either from Audio469121_PlaylistManager, which loads it
 * from a JSON file or expands it from resource arrays and reports back through local broadcasts,
 * or it is built straight from those arrays when nothing needs expanding. The playlist field,
 * audioService and the bound or starting flags are shared by the service connections, the
 * broadcast receivers and the UI handlers, and most methods quietly do nothing while a needed
 * piece is still null. onStart binds both services and registers the receivers, and onStop undoes
 * each of these steps, so all service work happens between those two calls. Setting a track as a
 * ringtone runs through a chain: write-settings permission, then storage permission, then
 * SetRingtoneService, with the pending choice kept in two fields between the steps.
 */
package com.dev.app.fadl.chakir;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is registered as the click listener for the transport and indicator buttons, and it
 * is handed to PlaylistAdapter both as the row click listener and as the builder of each row's
 * context menu.
 */
public class Audio469121 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuCreator
{
    private static boolean sEnabled = true;
    /**
     * A shared static helper, used only by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks pass it
     * to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Set only when onToolbarSwatchReady receives a real color (not -1). It is then used as the
     * background of the music_controls bar.
     */
    private int toolbarColor;

    /**
     * Together with pendingRequestArg, this carries a ringtone request across the permission
     * dialogs and the system settings screen. The code is 1 for ringtone, 2 for notification or 3
     * for alarm, and the arg is the playlist index; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * True when the track resources have to go through the playlist manager. It decides the load
     * path in onCreate, whether onRestart reloads, and whether onStop saves. It is carried across
     * recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts playback at track 0
     * (unless autoPlayTrack is set) and then clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null before the menu exists and when the
     * refresh entry was removed; the refresh animation attaches a ProgressBar to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh entry in the options menu. It is set when the playlist is expandable and
     * is restored from the instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers that a refresh animation was asked for before refreshMenuItem existed, so that
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;
    /**
     * The list on screen. It may be swapped for the service's own instance when both describe the
     * same playlist, so that index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle, kept even when the view was missing. Several checks
     * compare it with R.string.no_track to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioServiceConnection and cleared in onDestroy. Almost every playback path checks it
     * for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheListener pendingCacheConnection;

    // Theming
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

    //Track info display
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
           trackInfoShoutcast, trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2). onSaveInstanceState reads
     * its scroll view to keep the reading position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. It is captured on save and applied after the dialog
     * has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3), and cleared on success, failure or cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so that the progress dialog's cancel handler and onDestroy
     * can cancel it.
     */
    MetadataLoader trackInfoTask;
    /**
     * Volatile because it is compared from the metadata callback path as well as the UI thread.
     * isNewFailedUrl returns false for this URL so that the same live stream is not looked up
     * twice.
     */
    volatile String lastFailedUrl;

    /**
     * serviceStarting marks a bind that was requested but has not connected yet. onStart uses it
     * to avoid a second bind, and onStop uses it to still call unbindService.
     */
    private boolean serviceBound = false, serviceStarting = false;
    /**
     * Set from the return value of bindService, so it is true as soon as a bind is accepted,
     * before onServiceConnected runs.
     */
    private boolean cacheBound = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true;
    private boolean shareAllowed = true, shareAvailable = true;

    /**
     * The visibility the next blink tick applies. false at first, so the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeText, totalTimeText, trackTitleView;
    private SeekBar seekBar;
    /**
     * Made when the activity is built, so the Runnables posted to it run on the UI thread even
     * when the metadata listener calls from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Taken from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once by the
     * service connection or by refreshAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The current cache reconciliation. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkToggler = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time text between visible and invisible. stopBlink ends the
        // timer and forces the text visible again.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds the playback service to this screen and reconciles the two playlists as soon as the
     * service connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // The binder carries a reference to the service, and get() may yield null; the null
            // checks on audioService below guard that case.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;
            // The UI is brought up to date first, so the seek bar, title and buttons reflect the
            // service before the playlist is handed over.
            refreshPlaybackUi();
            if (audioService != null && isServicePlayingCurrent()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkToggler != null) {
                    blinkToggler.start();
                }
            }
            // An empty service receives our playlist without starting. If the service already
            // holds the same playlist (by isSameAs), the activity and the adapter adopt the
            // service's instance instead, so both share one current index and shuffle order. A
            // different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested auto-play track wins over a pending refresh start. Both flags are
                // cleared, so the start happens only once per request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // Each time the cache service connects, the cache file is selected, the activity-named
            // file is passed to mergeAndDelete, and a fresh CacheSyncTask reconciles row states.
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;
            // setCurrentFile runs before mergeAndDelete, so the merge targets the file set here.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio469121_cache.dat");
            // The task reference is kept so onStop can cancel it. The activity field must be set
            // before execute(), because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469121.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheConnection = null;
        }
    };

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(). Every check in the task reads the activity's playlist
         * and services through it.
         */
        Audio469121 activity;

        /**
         * Walks every playlist item and returns a Boolean that is true when any tracked state
         * changed. Without a playlist or a cache service it returns false at once. With the audio
         * service it also resets stale PLAYING or STREAMING marks, starts queued downloads and
         * stamps the current track; without it, only the cached-file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateRequired = false;
            if ((activity.playlist == null)
                    || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    // Nothing in cache to sync if no service available
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Check caching policy once before the loop
                boolean caching = CachePolicy
                        .isCachingAllowed();
                // The caching and auto-download policies are read once for the whole loop rather
                // than once per item.
                boolean downloading = CachePolicy
                        .isAutoDownload();

                if (activity.audioService != null) {
                    // activePlaylist means the service holds this same playlist. Otherwise
                    // AudioItem.empty() stands in for the current item, so isSameTrack compares
                    // against that item instead of null.
                    boolean activePlaylist =
                            activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem activeItem = activePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    int index = 0;

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early
                    // and the partial result is dropped by onPostExecute.
                    while ((index < count) && !isCancelled()) {
                        AudioItem item =
                                activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean activeTrack = item.isSameTrack(activeItem);

                            // Only URLs the cache service tracks have cache states to check. The
                            // current-track update further down runs for untracked URLs too.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                // A completed entry stays completed only while caching is allowed,
                                // its path is non-empty and the file exists under getCachePath.
                                // Otherwise it is marked not completed.
                                if (cacheItem.completed) {
                                    // Check and verify cache item.
                                    boolean valid = caching && (activity.audioCacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0)
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (!valid) {
                                        // No caching or the file doesn't
                                        // exist in the cache
                                        activity.audioCacheService.setCompleted(url, false);
                                        updateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = caching && (activity.audioCacheService != null)
                                            && (cacheItem.path != null) && (cacheItem.path.length() > 0)
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (valid) {
                                        // It's okay, push to cache
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        // Cache file seems to have disappeared,
                                        // clear state
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED remote, non-live item starts
                                // downloading now. PLAYING or STREAMING on a row that is not the
                                // service's current track becomes STOPPED. Example: track 3 still
                                // says STREAMING while the service plays track 5 of this playlist,
                                // so activeTrack is false and track 3 is set to STOPPED.
                                if (downloading && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Download is queued, start if ready
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ( !activePlaylist || !activeTrack)) {
                                    // This is leftover from previous playlists,
                                    // clear
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }
                            // The service's current track gets its live status here: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Other states leave it
                            // alone.
                            if (activePlaylist && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService service = activity.audioCacheService;
                                    if (activity.audioService.isStreaming()) {
                                        service.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateRequired = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Can't check current playback, keep state for now
                    int count = activity.playlist.size();
                    int index = 0;

                    while ((index < count) && !isCancelled()) {
                        AudioItem item =
                                activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    // Check and verify cache item.
                                    boolean valid = caching && (activity.audioCacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0)
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();

                                    if (!valid) {
                                        // No caching or the file doesn't
                                        // exist in the cache
                                        activity.audioCacheService.setCompleted(url, false);
                                        updateRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = caching  && (activity.audioCacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0)
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                    if (valid) {
                                        // It's okay, push to cache
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        // Cache file seems to have disappeared,
                                        // clear state
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateRequired = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            // Boxed because the raw AsyncTask passes Object to onPostExecute, which casts it back.
            return new Boolean(updateRequired);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The whole list is redrawn only when something changed and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Ignore broadcasts when the service plays another playlist
            boolean current = isServicePlayingCurrent();
            // This also drops every broadcast while audioService or playlist is still null, since
            // isServicePlayingCurrent is then false.
            if (!current) {
                return;
            }

            if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(intentAction)) {
                // Playback state changed
                final String stateString = intent.getStringExtra(
                        "com.dev.app.fadl.chakir.extra.STATE");
                intent.getIntExtra(
                        "com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the STATE extra must carry
                // one of the PlaybackState constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // When a new track is being prepared, the title is taken from the service, the
                // pause button is shown, and the seek bar and time are reset before position
                // updates arrive.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused shows the play button and starts blinking the current time. Every other
                // state stops the blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkToggler != null) {
                        blinkToggler.start();
                    }
                    break;

                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();

                    // The title is cleared only if it is not already the "no track" text, so that
                    // placeholder stays on screen.
                    if ((statusText != null) && !statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws the rows so that each row's play or pause look
                // follows the service.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED"
                    .equals(intentAction)) {
                // Position changed
                if (seekBar == null) {
                    // Position updates are dropped until seekBar has been found by
                    // refreshPlaybackUi or by the Stopped branch.
                    return;
                }
                // The position is in the same units as the service's getDuration, which
                // refreshPlaybackUi uses as the seek bar's max. TimeFormatter turns it into the
                // clock text.
                int position = intent.getIntExtra(
                        "com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                String title = intent.getStringExtra(
                        "com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");

                // A missing or empty title shows "no track". A real title that arrives while the
                // service is stopped, and while the screen is not showing "no track", is blanked
                // instead. Example: the service reports "Song A" after a stop, so the title
                // becomes "".
                if ((title != null) && title.length() != 0) {
                    if ((audioService != null)
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the title while playback is stopped
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.dev.app.fadl.chakir.broadcast.ERROR".equals(intentAction)) {
                // Send error message to title bar
                String message =
                        intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");
                // Errors are shown in place of the track title and stay until the next title
                // change.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.dev.app.fadl.chakir.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the playlist manager's results for this activity: loaded, not loaded, expanded and
     * error. Saved is registered but ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Whether the service is on this playlist is decided before the playlist field is
                // replaced. It is true when the service has no playlist or the same one; with no
                // service at all it is false, so audioService is never null inside the later
                // activePlaylist branch.
                boolean activePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    activePlaylist = false;
                }

                // The stored modes are read before the swap so the new playlist takes over the
                // user's shuffle and repeat choices.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands the loaded playlist over through its static current-playlist
                // holder rather than through the intent.
                Playlist loaded = Audio469121_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyLoadedPlaylist may move the current index to the service's track before
                    // refreshAdapter shows the list. savePlaylist then writes it back with the
                    // current modes.
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap, the UI and the paused-time blink are brought in line with
                    // the service.
                    refreshPlaybackUi();
                    if ((audioService != null) && isServicePlayingCurrent()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkToggler != null) {
                            blinkToggler.start();
                        }
                    }
                }
            } else if ("com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No playlist exists, expand local if possible
                expandPlaylist();
            } else if ("com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same steps as the loaded branch but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding. The refresh animation stops
                // even when the manager produced no playlist.
                boolean activePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    activePlaylist = false;
                }

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio469121_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // Error
                final String statusString = intent
                        .getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");
                // Only the PLAYLIST_MANAGER ERROR action reaches this branch. The STATUS extra
                // must be a PlaylistStatus name, and only ERROR_EXPANDING changes the UI.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Step two of setting a sound: the request is recorded, then either a rationale dialog, a
     * system permission prompt or the action itself follows. With storage permission already
     * granted, codes 1, 2 and 3 map to ringtone, notification and alarm, and any other code does
     * nothing. A prompt's answer arrives in onRequestPermissionsResult, which reads the pending
     * fields.
     */
    private void requestStorageAndSet(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the need for file save/write permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode was stored a moment earlier, so the
                                    // permission result comes back under the same 1, 2 or 3 code.
                                    ActivityCompat.requestPermissions(Audio469121.this,
                                            new String[] {Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or dismissing the rationale drops the pending
                                    // request, so a later grant does not act on it.
                                    pendingRequestCode =
                                            -1;
                                    pendingRequestArg =
                                            -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // Ask for file write permission
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  requestCode);
            }
        } else {
            // Have required storage permission, proceed
            switch (requestCode) {
            case 1:
                setRingtoneFor(arg, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(arg, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // Cleared after a direct run, so the permission or settings callbacks find nothing
            // pending.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
     * milliseconds. onCreate passes 0 when the track info dialog was up or a fetch was pending,
     * and onCreate and onRestart pass 24 hours otherwise. The manager's PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.action.LOAD", null,
                this, Audio469121_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME",
                        "Audio469121_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * False for a null URL and for the URL last recorded in lastFailedUrl. The caller uses this to
     * avoid a second live lookup for the same stream.
     */
    private boolean isNewFailedUrl(String urlString) {
        return (urlString != null) && !urlString.equals(lastFailedUrl);
    }

    /**
     * Called by the metadata listeners, possibly off the UI thread, so all work is posted to
     * uiHandler. It first drops the task and pending references, removes the progress dialog,
     * fills the trackInfo fields, then shows dialog 2, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run() {
                    removeDialog(3);
                    String line = System
                            .getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity. Only that exact instance, or
                    // null, means no server info.
                    if ((info == null)
                            || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A server-supplied stream title goes below the item title after a blank
                        // line. Example: item "Radio One" with stream title "Song X" gives "Radio
                        // One", an empty line, then "Song X"; an empty stream title leaves just
                        // "Radio One".
                        trackInfoTitle = info.getStreamTitle().length() > 0
                                ? item.title + line + line + info.getStreamTitle()
                                : item.title;
                        // Assemble the Shoutcast status info
                        trackInfoShoutcast = getString(
                                info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + line + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + line + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + line + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + line + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    // These are not used by streams, clear them
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item
                            .description;
                    // Reset so the new info starts at the top instead of the previous dialog's
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. It seeds the
     * manager's static holder with an empty playlist carrying this screen's key, modes and id,
     * then starts the EXPAND action with the array resource ids and a request to save afterwards,
     * and starts the refresh animation. The PLAYLIST_EXPANDED or ERROR broadcast ends that
     * animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469121.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio469121_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same key string as the resource-built playlist in onCreate.
        builder.key = "Audio469121/playlist_897458_532887_469121";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id; the download-and-play PendingIntent sends this
        // id as PLAYLIST_ID.
        builder.id = getClass().getName();
        Audio469121_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio469121_track_files);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio469121_track_titles);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio469121_track_descriptions);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio469121_track_types);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME",
                        "Audio469121_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: it creates the adapter once and later only swaps its playlist,
     * scrolls back to the saved first row, and then may start playback. Autoplay runs only when
     * the service is stopped, or paused on another playlist, so running or paused playback of this
     * list is never cut off. The request is consumed either way. Example: autoPlayTrack 2 while
     * the service is paused on this same playlist sets it back to -1 without playing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                          playlist, R.layout.audio_list_row_audio469121));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own file, holding list position and playback state.
        // Modes live in the named file from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist
                    .isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused()
                    && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!refreshPending) {
                return;
            }
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // Start from beginning
                playTrackAt(0);
            }
        }
        // Only reached after a start attempt; the early return above keeps the flag when no
        // refresh was pending.
        refreshPending = false;
    }

    /**
     * Plays the row at index. The playlist's current index moves first, then the item is taken
     * from the adapter, and nothing is sent without both an item and a service. The playlist is
     * handed to the service with auto-play off, and the play action carries TRACK_INDEX.
     * recyclerView must already exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", index);

            startService(intent);
            // Forgets the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected sync the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named file, so any code opening the same name sees
     * the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.fadl.chakir.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf throws for a stored name that is not a
     * RepeatMode constant. The fallbacks below apply only while repeatMode is still null: first
     * the playlist's mode, then OFF without a service, else the service's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService == null) {
                repeatMode = Playlist.RepeatMode.OFF;
            } else {
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service, the playlist and the indicator, then commits it
     * synchronously so getRepeatMode reads it back at once. A non-empty message is shown as a
     * toast; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                                 repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same rules as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService ==
                    null) {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } else {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reorders our playlist right away. The service's playlist is shuffled
     * when there is no local playlist, or when hasSameTracks reports a difference, so a service
     * list sharing our tracks is not shuffled a second time. Modes persist the same way as repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation through
     * the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index into the activity's own preferences. refreshAdapter
     * scrolls back to the saved row.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager
                .findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist
                            .playbackState.name());
                    editor.putInt("currentTrack", playlist
                            .getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is both playing and holding this playlist; otherwise
        // play is shown. Exactly one of the two buttons is visible when both exist.
        playing = playing && isServicePlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText =
                    (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText =
                    (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whatever its playback state;
     * callers add their own state checks.
     */
    private boolean isServicePlayingCurrent() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Step one of setting a sound. It records the request, explains the need, and on OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * moves on to the storage step. Declining or cancelling drops the request.
     */
    private void requestWriteSettings(int requestCode, int arg) {
        // Save the details so we can proceed once permission is granted
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        String mesage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(mesage, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri
                            .parse("package:com.dev.app.fadl.chakir"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }
        }
        ,
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Builds the share line "listening to ..." for one item. The title gets whichever of artist,
     * album and year are present, comma-separated in parentheses, and shareable items get their
     * URI after a space; with no title only the URI is used. Example: title "Song", no artist,
     * album "Live", year "1999" gives "Song (Live, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Gather available track metadata, if any
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    // Have some metadata, format in parentheses after title.
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else {
                        if (haveAlbum) {
                            builder.append(album);
                            if (haveYear) {
                                builder.append(", ").append(year);
                            }
                        } else if (haveYear) {
                            builder.append(year);
                        }
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.isShareable()) {
                    // Shareable items get their URL appended
                    if (title.length() > 0) {
                        title += " ";
                    }
                    trackString = title + item.uri;
                } else {
                    trackString = title;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Re-finds the seek bar on every call, since onStop clears it. When the service is missing or
     * on another playlist, every control is reset to the idle "no track" state. Otherwise the bar
     * takes the track duration as max, the position and both times are shown, a service title
     * replaces only a missing or "no track" title, and a one-second progress updater starts while
     * playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isServicePlayingCurrent()) {
            // Player hasn't been started yet
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Reset button statuses.
            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if ((trackTitleView == null) || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            // -1 from the service means no known position, shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Schedule the progress updater to run after a second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service plays this playlist. The time text
        // follows the drag in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position,
                                          boolean byUser) {
                if (byUser && (audioService != null)) {
                    if (isServicePlayingCurrent()) {
                        audioService.seekTo(position);
                    }
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Receives the text color from onToolbarSwatchReady, or -1 from onCreate to take the primary
     * color from the toolbar theme. If no theme is found, primaryColor keeps its current value.
     * The secondary color is derived from the theme with primaryColor as input, or equals
     * primaryColor without a theme.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Without a given color, take the primary color from the toolbar theme, if any
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, themeId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator later tint them by mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of parent activity classes come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The bar behind the playback controls takes the toolbar color, and the controls are tinted
     * with the text color so they stay readable on it.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // Save toolbar color for later
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen in a fixed order. Views and click listeners come first, then saved state
     * is restored. The launching intent is read only on a fresh start, and one of three playlist
     * paths is chosen before theming is applied. Services are not bound here but in onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Audio469121_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id makes the inflated root keep the id from its own layout;
            // onToolbarSwatchReady later looks it up by R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view is required; later code calls getAdapter on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the info dialog was showing or a metadata fetch was pending. onCreate then
        // loads the playlist with a maximum age of 0.
        boolean greetingShown;
        if (state != null) {
            greetingShown = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = greetingShown;
            // The saved URL is read under the same key onSaveInstanceState writes.
            lastFailedUrl = state.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                greetingShown = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            greetingShown = false;
        }
        // Intent extras are read only when there is no saved state, so a rotation does not replay
        // the auto-play request.
        Intent intent = getIntent();
        if (intent != null && state == null) {
            // Start automatically from requested track, if any
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is already loading or expanding, no new request is sent; the pending
        // result reaches PlaylistManagerReceiver. Expandability is computed only on a fresh start,
        // since restored state carries it, and the spinner is shown only while expanding.
        if (Audio469121_PlaylistManager.isLoadingOrExpanding(this)) {
            // Someone else is already working on this.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio469121_track_types, R.array.Audio469121_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio469121_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio469121_track_types,
                            R.array.Audio469121_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved playlist up to one day old may
                // be used.
                long maxAgeForCachedPlaylist = (showingTrackInfo || greetingShown) ? 0L  : 1000L * 60L * 60L * 24L; // 24 hours
                loadPlaylistService(maxAgeForCachedPlaylist);
            } else {
                // Nothing to expand: the playlist is built directly from the four resource arrays
                // with the stored modes, and shown at once without the manager.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.key = "Audio469121/playlist_897458_532887_469121";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                              R.array.Audio469121_track_files,
                                              R.array.Audio469121_track_titles,
                                              R.array.Audio469121_track_descriptions,
                                              R.array.Audio469121_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        // The hardware volume keys control the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.show(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, and dialog 3 is an indeterminate progress dialog shown
     * while metadata is fetched. Managed dialogs are created once and reused until removeDialog,
     * which is why dialog 3 is removed after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            LayoutInflater i = LayoutInflater.from(this);
            trackInfoView = i.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }
            )
            .create();
            break;

        case 3:
            ProgressDialog progress =
                    new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and forgets the item. The dialog is
            // removed only when a task was running.
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            }
            );
            dialog = progress;
            break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Called on every showDialog. For dialog 2 each of the five sections is shown with its heading
     * and divider, or all three are hidden when the value is empty. For dialog 3 it starts the
     * metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showTrackInfo set the fields.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView textView;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title =
                        (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // Each section has a heading, a divider line and a text view, and all three are hidden
            // together so no empty heading remains.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Hide empty artist
            if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            // Hide empty album
            if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            // Hide empty year
            if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            // Shoutcast details are set only for live streams whose server answered; for other
            // items showTrackInfo leaves them empty, which hides the section.
            if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            // The description section alone restores the saved scroll, since it is the part that
            // can run long.
            if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll runs after the dialog has been laid out; scrolling
                    // earlier would have no content height to move within.
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // With no item to fetch, the progress dialog is removed in a later post rather than
            // while it is being prepared.
            AudioItem item = pendingTrackItem;
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            String urlString = item.uri;
            if (item.source.isLive()) {
                // A live stream is looked up only when its URL differs from lastFailedUrl.
                // Otherwise the info is shown at once without server details.
                if (isNewFailedUrl(urlString)) {
                    // Start the info checking process
                    pendingTrackItem = item;
                    // The item is captured in a final local so that the listener reports on this
                    // item even if pendingTrackItem changes.
                    final AudioItem FinalItem = item;
                    MetadataLoader.Listener listener =
                            new MetadataLoader.Listener()
                            {
                                @Override
                                public final void onMetadata(String rawTitle, StreamInfo info) {
                                    showTrackInfo(FinalItem, info);
                                }
                            };
                    // Live streams are looked up with an HtmlFetchTask on the stream URL; when it
                    // reports, showTrackInfo shows the result.
                    trackInfoTask = new HtmlFetchTask(listener);
                    ((HtmlFetchTask)trackInfoTask).execute(new String[] {urlString});
                } else {
                    // We already tried this one
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                // Start the info checking process
                pendingTrackItem = item;
                final AudioItem FinalItem = item;
                MetadataLoader.Listener listener =
                        new MetadataLoader.Listener()
                        {
                            @Override
                            public final void onMetadata(String rawTitle,
                                    StreamInfo info) {
                                showTrackInfo(FinalItem, info);
                            }
                        };
                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3". If
                // openFd fails, the fetch is dropped and the progress dialog removed.
                if (item.isAsset()) {
                    trackInfoTask =
                            new AssetMetadataTask(listener);
                    try {
                        String folderName = (playlist != null) ? playlist.folder : null;
                        String path =
                                (folderName == null) || "".equals(folderName)
                                ? urlString : folderName
                                + "/" + urlString;
                        ((AssetMetadataTask)trackInfoTask).execute(
                                new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // All other items are read with FileMetadataTask from their URI.
                    trackInfoTask =
                            new FileMetadataTask(listener);
                    ((FileMetadataTask)trackInfoTask)
                            .execute(new String[] {urlString});
                }
            }
        }
    }

    /**
     * Binds the playback service unless a bind is active or pending, binds the cache service,
     * registers the three local receivers once each, and refreshes the UI. onStop undoes each
     * step, so these always come in pairs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences
                .getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent =
                    new Intent("com.dev.app.fadl.chakir.audio.action.START", null, this,
                               AudioService.class);
            intent.putExtra(
                    "com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bind result directly, so a refused bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
                        audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so the senders' intents must carry it
            // to match.
            intentFilter
                    .addCategory(Intent
                            .CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver ==
                null) {
            // Receive status updates about the "set as ringtone" file operation
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent
                    .CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent
                    .CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before any service connects, so the controls start in the idle state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Only expandable playlists are refreshed after returning from the background. An EXPANDED
     * status leads to another expansion, and SAVED to a reload allowing a one-day-old copy.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio469121_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeForCachedPlaylist = 1000L * 60L * 60L * 24L; // 24 hours
                loadPlaylistService(maxAgeForCachedPlaylist);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and playback index are stored each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Tears down in reverse of onStart. The playlist is saved unless the manager is busy, the sync
     * task is cancelled, both services are unbound, the receivers are unregistered and cached
     * views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The paused time stops blinking; onServiceConnected starts it again.
        stopBlink();
        // The playlist is saved here only while the manager is neither saving nor expanding.
        if (playlistExpandable && !Audio469121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound too, since bindService was already called for it.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these also ends the progress updater chain, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Keys match those onCreate reads. The scroll position is taken from the live view only while
     * the info dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription",
                        trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady",
                         progressWhenReady);
        state.putBoolean(
        "NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * A running metadata fetch is cancelled so its listener does not post to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is always shown as an action icon when available. Refresh stays only when needRefresh,
     * and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up action buttons
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =
                menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode
                                                             .SEQUENTIAL) ? R.id.shuffle_mode_off
                                                                          : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item =
                menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Always shows the "no current track" message, with or without a current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
        // return to it.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat changes from the menu need a playlist; without one they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Share text prefers the service's track title and adds the URI for shareable items.
        // Without a service track, the playlist's current item is described; when nothing is
        // found, the app name is used. Example: title "Song X" from a shareable item gives the
        // listening_to text with "Song X" and then the URI.
        case R.id.share:
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                // Add the URL for shareable items
                AudioItem track =
                        audioService.getCurrentItem();
                if ((track != null) && track.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;

        // These two cases leave handled false, so the superclass also sees the item and its result
        // is returned.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Stop is sent as a service command rather than a direct call, like the other transport
        // actions.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            break;
        }
        boolean result = true;

        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Negative indexes are ignored; any other index is left to playTrackAt and the adapter lookup.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the playlist index as its item id; onContextItemSelected decodes both. Invalid
     * indexes get no menu.
     */
    @Override
    public final void
    onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhone()) {
            // Ringtone can only be set on phones
            menu.add(1, index, 0,
                     R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0,
                     R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0,
                     R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0,
                     R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the playlist index and the group id the action. An id of -1 and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean
    onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
        // Info sets the item and shows the progress dialog; onPrepareDialog(3) then starts the
        // fetch.
        case 6:
            // Track info
            if (playlist != null) {
                AudioItem item =
                        playlist.getItem(index);
                if (item != null) {
                    item.source.isLive();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            break;

        // Write-settings permission is checked first; the storage step runs at once only when it
        // is already granted.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStorageAndSet(1,
                                         index);
                } else {
                    requestWriteSettings(1,
                            index);
                }
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStorageAndSet(2,
                                         index);
                } else {
                    requestWriteSettings(2,
                            index);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStorageAndSet(3,
                                         index);
                } else {
                    requestWriteSettings(3,
                            index);
                }
            }
            break;

        // describeTrack always wraps its text in listening_to, and the app name is the fallback
        // text for an empty result.
        case 4:
            // Share
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item =
                            playlist.getItem(index);
                    if (item != null) {
                        String description =
                                describeTrack(item);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT,
                                        description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Download and play builds a PendingIntent for the service's PLAY action with the track
        // index, playlist id, manager prefix and title, plus a nested PendingIntent that reloads
        // the saved playlist. Each gets its own NotificationIds request code, because
        // PendingIntents differing only in extras would otherwise be treated as the same. The
        // download goes through the bound cache service, or through a start intent carrying the
        // same auto-play intent.
        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem item =
                        playlist.getItem(index);
                if ((item != null) && item.isRemote()
                        && !item.source.isLive()) {
                    int intentId = NotificationIds
                            .next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent autoPlayIntent = new Intent(
                            "com.dev.app.fadl.chakir.audio.action.PLAY", null,
                                    this, AudioService.class);
                    autoPlayIntent.putExtra(
                            "com.dev.app.fadl.chakir.extra.TRACK_INDEX",
                            index);

                    autoPlayIntent.putExtra(
                        "com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        autoPlayIntent.putExtra(
                                "com.dev.app.fadl.chakir.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    autoPlayIntent.putExtra(
                            "com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio469121_PlaylistManager.getPackagePrefix());
                    if ((title != null) && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE",
                                                title);
                    }
                    Intent startIntent =
                            Audio469121_PlaylistManager
                            .createLoadIntent(this, "Audio469121_playlist.json");

                    autoPlayIntent.putExtra(
                            "com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds
                                    .next(), startIntent, 0));

                    PendingIntent playIntent = PendingIntent
                            .getService(this, intentId, autoPlayIntent, 0);
                    if (playIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    item.uri, false, true,
                                    playIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent
                                    .putExtra("com.dev.app.fadl.chakir.extra.FROM_URI",
                                            item.uri);
                            downloadIntent.putExtra(
                                    "com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                            "com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT",
                                            playIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }  else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download for remote, non-live items, through the bound service or a start intent
        // with AUTOPLAY false.
        case 12:
            // Download
            if (playlist != null) {
                AudioItem item =
                        playlist.getItem(index);
                if ((item != null) && item.isRemote()
                        && !item.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI",
                                        item.uri);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Cancel download
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem item =
                        playlist.getItem(index);
                if (item != null) {
                    audioCacheService.cancelDownload(item
                            .uri);
                }
            }
            break;

        // Both groups play the selected row.
        case 14:
        case 15:
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pausing only works if the audio service exists and is playing
            // from the current playlist
            boolean canPause = (audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isPlayable(index);
            // The service is told not to auto-play before the pause is sent.
            if (canPause) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            // Stopping only works if the audio service exists and is playing
            // from the current playlist
            boolean canStop = (audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isPlayable(index);
            if (canStop) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            break;

        // Restart seeks the service to 0 when it plays this playlist and the row is playable, and
        // resets the cached progress for the URI when the cache service is bound. If the service
        // is on another list, only the cache progress is reset. Rows are redrawn only when
        // something was reset.
        case 18:
            // Restart the track from the beginning
            boolean didRestart = false;
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    didRestart = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        didRestart = true;
                    }
                }
                if (didRestart) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Delete goes through the bound cache service, or through a DELETE start intent carrying
        // the URI.
        case 19:
            // Delete from cache
            if (playlist != null) {
                AudioItem item =
                        playlist.getItem(index);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(item.uri);
                    } else {
                        Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI",
                                        item.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Play sends the playlist and its current index (0 without a playlist) to the service. Prev
     * and next go to the service when it plays this playlist, otherwise they only move the local
     * index and redraw. The indicators cycle the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        Intent intent = null;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra(
                        "com.dev.app.fadl.chakir.extra.TRACK_INDEX",
                        (playlist != null)
                                ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra(
                    "com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isServicePlayingCurrent()) {
                intent = new Intent(
                        audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingCurrent()) {
                intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then one track, then all tracks, then back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Does nothing until the time view has been found; the view is then forced visible whatever
     * phase the blink was in.
     */
    private void stopBlink() {
        if ((blinkToggler != null) && (currentTimeText != null)) {
            blinkToggler.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order: external storage must be mounted, a playlist and a valid item must exist,
     * the item must not be a live stream, and a ringtone needs phone hardware. Each failure shows
     * its own toast. Only then is SetRingtoneService started with the item, the playlist folder
     * and the ringtone type.
     */
    private void setRingtoneFor(int position,
                                final int ringtoneType) {
        // Check the availability of phone stack
        boolean hasPhone = hasPhone();
        // Check that the external storage is available before
        // starting the service
        String state = Environment.getExternalStorageState();
        boolean mountedStorage =
                Environment.MEDIA_MOUNTED.equals(state);
        if (mountedStorage) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams can't be set as ringtones
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Set the required fields in the ringtone service
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        String audioKey =
                                "com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM";

                        intent.putExtra(audioKey, item);
                        intent.putExtra(
                                "com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the bar and time once, then schedules itself a second later while the service is
     * playing. The chain ends when playback stops or onStop clears seekBar. A position of -1 is
     * passed to setProgress, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Schedule updater to run after a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without the menu item, only the wish is recorded; onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            // There is no menu item yet, start once it exists
            progressWhenReady = true;
        }
    }

    /**
     * The wish is cleared too, so a later menu creation does not start a spinner that is no longer
     * wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Empty messages are ignored; others replace the text of the one reused toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this file; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 match requestStorageAndSet. An empty grantResults array (an interrupted
     * request) counts as a denial. The pending request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                    .PERMISSION_GRANTED)) {
                // Permission was granted, go ahead
                setRingtoneFor(pendingRequestArg, RingtoneManager
                        .TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                    .PERMISSION_GRANTED)) {
                setRingtoneFor(pendingRequestArg, RingtoneManager
                        .TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                    .PERMISSION_GRANTED)) {
                setRingtoneFor(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Code 50 is the write-settings screen. The permission is checked again instead of trusting
     * resultCode; if granted, the saved request moves on to the storage step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestStorageAndSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the secondary tint and SHUFFLE keeps the current
     * drawable with the primary tint, so an active mode stands out.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint applied last.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible
    private void applyLoadedPlaylist(Playlist playlist) {
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        // Without a service playlist, the new playlist is simply handed over. With one, the
        // current track is carried across, unless the service list is a different playlist, in
        // which case it is kept and nothing is handed over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            // When matches fails but both are the same playlist, the service's own index is kept
            // if its row still holds the service's current item. Otherwise that item is located by
            // identity, then by URI. Example: the current item was at index 4 and sits at 2 in the
            // loaded list, so indexOf gives 2. An index that is not valid leaves the current index
            // alone.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1)
                        || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = playlist.indexOf(item);
                        if (index == -1) {
                            index = playlist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The service's state is copied so savePlaybackState stores what the service is really
            // doing.
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Hands the playlist to the manager through its static holder before starting the SAVE action,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                                "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.action.SAVE",
                                null, this,
                                Audio469121_PlaylistManager.class);

        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME",
                        "Audio469121_playlist.json");

        Audio469121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
