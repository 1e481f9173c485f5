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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the player bar buttons, and as both the row click listener and
 * the row context menu builder for its PlaylistAdapter.
 */
public class Audio469132 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator{

    private static boolean debugEnabled = true;

    //============================================================================================
    // Private static ActivityHelper
    //============================================================================================

    private static AndromoActivity.ActivityHelper sAndromoHelper = new AndromoActivity.ActivityHelper();

    //============================================================================================
    // Constants
    //============================================================================================

    private static final int CONTEXT_MENU_RINGTONE_ID       =  1;
    /**
     * These values are group ids of context menu entries. onCreateItemContextMenu puts the track
     * position in the item id, and onContextItemSelected switches on the group. The values 1, 2
     * and 3 also serve as the sound-type codes passed to handleRingtonePermission and as the
     * permission request codes checked in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_ID   =  2;
    private static final int CONTEXT_MENU_ALARM_ID          =  3;
    private static final int CONTEXT_MENU_SHARE_ID          =  4;
    /**
     * Group for the track info entry; selecting it stores the track in pendingItem and opens the
     * progress dialog that starts the metadata fetch.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP  =  6;
    /**
     * The cache, play, pause, stop, replay and delete groups are matched only in
     * onContextItemSelected; onCreateItemContextMenu here adds entries for groups 1 to 4 and 6.
     */
    private static final int CONTEXT_MENU_CACHE_ID          = 11;
    private static final int CONTEXT_MENU_ADD_TO_CACHE_ID   = 12;
    private static final int CONTEXT_MENU_STOP_CACHE_ID     = 13;
    private static final int CONTEXT_MENU_PLAY_STREAM_ID    = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED_ID    = 15;
    private static final int CONTEXT_MENU_PAUSE_ID          = 16;
    private static final int CONTEXT_MENU_STOP_ID           = 17;
    private static final int CONTEXT_MENU_REPLAY_ID         = 18;
    private static final int CONTEXT_MENU_DEL_FROM_CACHE_ID = 19;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * and onPrepareDialog fills it before each showing.
     */
    private static final int DIALOG_TRACK_INFO              =  2;
    private static final int DIALOG_GETTING_TRACK_INFO      =  3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE    = 50;

    //============================================================================================
    // Member variables
    //============================================================================================

    int                     accentColor = -1;
    /**
     * Background color from the toolbar swatch, also applied to the player control bar.
     */
    private int             toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string so that the placeholder is not overwritten, and
     * it is saved and restored under "StatusText".
     */
    private String          statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can be null before the first
     * connection. Most paths check it for null first.
     */
    private AudioService    audioService;
    /**
     * Receives player broadcasts; registered in onStart and unregistered and nulled in onStop, so
     * a null value means it is not registered.
     */
    private AudioServiceReceiver
                            audioServiceReceiver;

    /**
     * Cache service instance from cacheServiceConnection; CacheSyncTask and the cache menu entries
     * use it, and fall back to start intents when it is null.
     */
    private AudioCacheService
                            audioCacheService;
    /**
     * Holds the return value of bindService in onStart, and becomes true again on connection;
     * onStop unbinds only when it is set.
     */
    private boolean         cacheServiceBound;

    /**
     * Registered for the ringtone service's result and error broadcasts.
     */
    private SetRingtoneReceiver
                            setRingtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error results.
     */
    private PlaylistManagerReceiver
                            playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so their
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager
                            localBroadcastManager;

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask   cacheSyncTask;

    /**
     * Root view of the track info dialog, set when that dialog is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View            trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and reapplied after
     * layout in onPrepareDialog.
     */
    int                     trackInfoScrollY;
    /**
     * Text fields shown in the track info dialog; onPrepareDialog hides the heading, line and text
     * row for any field that is null or empty.
     */
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;

    /**
     * Track whose details are being fetched. It is parcelled under "GettingTrackInfo", and a
     * non-null value after recreation makes onCreate skip the one-day playlist age.
     */
    AudioItem               pendingItem;
    /**
     * Running metadata fetch task; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataLoader          pendingTask;
    /**
     * URI of the last live stream whose info page fetch failed or came back empty; hasNewHtml
     * skips a second fetch for the same URI.
     */
    volatile String         lastFailedUrl;

    /**
     * Sound type (1 to 3) and track index kept while a permission dialog or the settings screen is
     * open; -1 in either field means no request is pending.
     */
    private int             pendingPermissionType = -1, pendingPermissionTrack = -1;

    /**
     * True when the track arrays need expansion by the playlist manager. It decides whether the
     * playlist is loaded through the manager, saved on stop, and reloaded on restart.
     */
    private boolean         playlistExpandable;
    /**
     * Asks refreshAdapter or onServiceConnected to play track 0 once the service and playlist are
     * both present; onCreate sets it to false.
     */
    private boolean         autoPlayPending;
    private boolean         retainingInstance;

    protected RecyclerView  recyclerView;
    protected LinearLayoutManager
                            layoutManager;

    /**
     * Refresh item of the current options menu, or null when the menu does not exist yet or has no
     * refresh action.
     */
    private MenuItem        refreshMenuItem;
    /**
     * True while a refresh spinner was requested but no menu item could show it;
     * onCreateOptionsMenu sees it and starts the spinner.
     */
    private boolean         refreshAnimating;
    /**
     * Whether the options menu keeps the refresh entry; it is set only for expandable playlists.
     */
    private boolean         needRefreshAction;

    /**
     * True while the track info dialog is open; it is cleared by the dialog's OK button or by
     * cancelling it.
     */
    boolean                 showingTrackInfo;

    /**
     * The playlist this activity shows. It can be replaced by manager broadcasts, or made the same
     * object as the service's playlist in onServiceConnected.
     */
    private Playlist        playlist;
    private AudioCacheListener
                            playlistLoader;

    /**
     * Player bar views are looked up lazily. onStop clears seekBar and titleView so that the next
     * lookup finds the views of the current layout.
     */
    private SeekBar         seekBar;
    private TextView        currentTimeView;
    private TextView        totalTimeView;
    private TextView        titleView;
    private ImageButton     playButton, pauseButton;

    private PlayerType      playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, which only updates its text and shows it again.
     */
    private Toast           toast = null;

    /**
     * Tints for the player bar; applyToolbarColors replaces both values from the theme or the
     * toolbar swatch.
     */
    private int             primaryColor = 0xDFFFFFFF,
                            secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true once connected, and bindingRequested is true from the bind call onward.
     * Together they stop a second bindService call, and onStop unbinds when either is set.
     */
    private boolean         serviceBound = false;
    private boolean         bindingRequested = false;

    /**
     * Gates for the context menu entries and their handlers; in the code shown here they stay
     * true.
     */
    private boolean         ringtoneAllowed = true;
    private boolean         notificationAllowed = true;
    private boolean         alarmAllowed = true;
    private boolean         shareAllowed = true;
    private boolean         shareMenuEnabled = true;

    /**
     * Visibility the blink runnable applies next; each run flips it.
     */
    private boolean         blinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * Dialog work from the metadata callbacks goes through it.
     */
    private final Handler   handler = new Handler();

    private int             displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none; it is cleared
     * once used.
     */
    private int             autoPlayTrack = -1;

    //============================================================================================
    // Inner and Anonymous Classes
    //============================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts from AudioService. Each branch updates only the player bar
         * widgets and the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is connected and holds this activity's
            // playlist, so playback of another playlist never changes this player bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:{
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopped, a real track title is blanked, but the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:{
                        // refreshPlayerUi reads the duration and position again, restores the seek
                        // listener, and restarts the once-a-second progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:{
                        updatePlayPauseButtons(false);
                        // Paused makes the elapsed time blink; Playing, Preparing and Stopped stop
                        // the blink and leave the time visible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing:{
                        // The title comes from the service as soon as the track starts preparing,
                        // and the time is reset until positions arrive.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:{
                        break;
                    }
                }
                // Rows are redrawn after every state change so that the list marks the current
                // track and state; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. Otherwise, while the service is stopped and
                // a real title is shown, the text is blanked: with statusText "Song A" and npText
                // "Song B", the title becomes "".
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            npText = "";
                        }
                    }
                }
                setTrackTitle(npText);
            } else if ("com.dev.app.fadl.chakir.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");
                // An error message replaces the title; an error without a message leaves the title
                // as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result of setting a sound is not shown here.
        }

    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and an expanding error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares with the old
                // playlist. With no service it is false; if the service has no playlist, or one
                // that isSameAs the current one, it is true; if the service holds a different
                // playlist, it is false.
                boolean resume = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle come from the stored settings, so a loaded playlist takes the
                // user's current choice over whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio469132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter refresh so that the new playlist already
                    // carries the service's current index and playback state when the rows are
                    // drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Writes the playlist back, together with the modes just applied.
                    savePlaylist();
                    if (resume) {
                        // Hands the new playlist to a service that had none or had the same one,
                        // and resets startIndex to 0, as every hand-off in this file does.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // After a reload, a paused player restarts the blinking elapsed time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is expanded from the track resource arrays,
                // and a PLAYLIST_EXPANDED broadcast should follow.
                expandPlaylist();
            } else if ("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch, but does not save here, because the expand request
                // already asked the manager to save. The spinner stops even if no playlist came
                // back.
                boolean resume = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio469132_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Only an expanding error ends the refresh spinner; saving and loading
                            // errors have no visible effect.
                            stopRefreshAnimation();
                        //Intentionally allow fall through.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records for the playlist's tracks in line with the files on disk
     * and with what the player is doing. It returns true when any record changed, and
     * onPostExecute then redraws the list. It holds its activity in a field and reads the
     * activity's playlist and services from the background thread.
     */
    private static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio469132 activity;

        CacheSyncTask(Audio469132 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both cache policies are read once per run. When keeping cached files is not
                // allowed, every cached file counts as missing, so the completed records of
                // tracked items are reset.
                boolean policyKeepCachedFiles = CachePolicy.isCachingAllowed();
                boolean policyDownloadQueuedFiles = CachePolicy.isAutoDownload();
                if (activity.audioService != null) {
                    // Only when the service holds this playlist is its current item compared with
                    // each row; otherwise AudioItem.empty() is the item compared.
                    boolean servicePlaylistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem trackInfo = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancelling in onStop ends
                    // the run early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean itemMatchesServiceItem = audioItem.isSameTrack(trackInfo);
                            // Only URLs the cache service already tracks have their records
                            // checked here.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(url);
                                if (status.completed) {
                                    // The file counts as present only if the policy allows keeping
                                    // files, the record has a path, and the resolved cache path
                                    // exists. For example, a completed record with an empty path
                                    // is marked not completed.
                                    boolean cachedFileExists = policyKeepCachedFiles &&
                                            activity.audioCacheService != null &&
                                                status.path != null &&
                                                status.path.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(status.path)).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = policyKeepCachedFiles &&
                                            activity.audioCacheService != null &&
                                                status.path != null &&
                                                status.path.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(status.path)).exists();
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = status.state;
                                // A queued remote track is downloaded when the policy allows
                                // automatic downloads, except for live streams, which have no
                                // fixed file.
                                if (policyDownloadQueuedFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.source.isLive()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // when it is not the service's current track of this playlist.
                                    if (!servicePlaylistMatches || !itemMatchesServiceItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track gets PLAYING, STREAMING or PAUSED from
                            // the live player state, even when the cache service does not track
                            // its URL.
                            if (servicePlaylistMatches && itemMatchesServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service, only the file checks run; play states are left as
                    // they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(url);
                                if (status.completed) {
                                    boolean cachedFileExists = policyKeepCachedFiles &&
                                            activity.audioCacheService != null &&
                                                status.path != null &&
                                                status.path.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(status.path)).exists();
                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = policyKeepCachedFiles &&
                                            activity.audioCacheService != null &&
                                                status.path != null &&
                                                status.path.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(status.path)).exists();
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled run does not redraw, so the old activity's list is left alone after
            // onStop.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //============================================================================================
    // Private methods
    //============================================================================================

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for one track. A title gets the artist, album and year that are
        // present appended in parentheses, and the URI is added after a space when the track is
        // shareable. Title "Song" with artist "A" and year "2000" gives "Song (A, 2000)". With no
        // title, the URI alone is used, and a null item gives an empty string. The result is
        // passed as the argument to the listening_to string.
        String output = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                output = item.isShareable() ?
                        title.length() > 0 ? title + " " + item.uri : title + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    output = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, output);
    }

    /**
     * Runs a ringtone, notification or alarm request once external storage write permission is
     * settled. Without the permission, it shows a rationale dialog or asks the system directly.
     * The sound type (1 to 3) is the request code, so onRequestPermissionsResult can tell the
     * three requests apart. With the permission, it sets the sound at once and clears the pending
     * request.
     */
    private void handleRingtonePermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio469132.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio469132.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this same listener to both buttons, so the
                        // button id decides: OK requests the permission, and Cancel or any other
                        // button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:{
                                ActivityCompat.requestPermissions(Audio469132.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:{
                                //dispose of the request
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default:{
                                //dispose of the request
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the rationale with back or a tap outside also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        //dispose of the request
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        actionListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio469132.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // pendingPermissionType was just set from soundType, so 1, 2 and 3 map to ringtone,
            // notification and alarm; any other value does nothing.
            switch (pendingPermissionType) {
                case 1:{
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:{
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:{
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:{
                    break;
                }
            }
            //dispose of any request
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void startPlaylistLoad(long maxPlaylistAge) {
        // Asks the manager service to load the saved playlist JSON, subject to the maximum age in
        // milliseconds. The outcome comes back as a LOADED, NOT_LOADED or ERROR broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.action.LOAD", null, this, Audio469132_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469132_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Called from the metadata listeners when a fetch ends. It clears the pending request at once,
     * then posts to the handler to swap the progress dialog for the track info dialog.
     */
    void showTrackInfoLater(final AudioItem item, final StreamInfo trackStats) {
        //reset the request
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastStats = "";
                    final String EOL = System.getProperty("line.separator");
                    // The empty StreamInfo is compared by reference. Only real stream data adds
                    // the stream title under the track title (for example "Radio", a blank line,
                    // then "Song"), plus the online state, listeners, peak, maximum and bitrate
                    // lines.
                    if (trackStats != null && trackStats != StreamInfo.empty()) {
                        trackInfoTitle = trackStats.getStreamTitle().length() > 0 ?
                                item.title + EOL + EOL + trackStats.getStreamTitle() : item.title;
                        shoutcastStats = getString(trackStats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                                getString(R.string.metadata_current_listeners,
                                        trackStats.currentListeners, trackStats.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, trackStats.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, trackStats.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, trackStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastStats;
                    // Artist, album and year are cleared, so those rows stay hidden in the dialog;
                    // only the title, stream stats and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The result of hasNewHtml is not used here.
                    hasNewHtml(item.uri);
                }
            });

        }
    }

    /**
     * SHUFFLE only recolors the button with the primary tint; SEQUENTIAL and any other mode reset
     * the shuffle icon and apply the dimmer secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:{
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:{
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and, when connected, to the service's
     * playlist. It then updates the indicator, stores the choice under "PLAYLIST_MODE", and shows
     * a toast only when text is given. Menu selections pass null, so they show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode modeArg, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = modeArg;
            if (modeArg == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = modeArg;
            // The service playlist is shuffled separately only when it lacks the same tracks as
            // the activity playlist, or when there is no activity playlist.
            if (modeArg == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !servicePlaylist.hasSameTracks(playlist)
                        : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(modeArg);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", modeArg.name());
                // commit writes synchronously, so the new mode is already stored when
                // getShuffleModeSetting next reads it.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primary. OFF and any other mode show the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF : {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK : {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS : {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The primary tint set on the next line replaces this theme color filter.
                    view.setColorFilter(ThemeUtils.resolveColor(Audio469132.this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, stores the
     * mode under "REPEAT_MODE", and shows a toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event": "Audio" lowercased is "audio", then "_" and "event" are
        // appended.
        return "Audio".toLowerCase() + "_" + "event";
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share actionListener, which tells them apart by button id; cancelListener
        // covers back and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only when playing and the service
        // holds this playlist, so playback of another playlist still shows Play here.
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getSoundTypeName(int type) {
        int nameRes = 0;
        // Only the three RingtoneManager types have names; any other value throws, so callers pass
        // only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameRes);
    }

    //True if the URL is not the one that last gave a bad page
    private boolean hasNewHtml(String newPageBody) {
        // A null URI also gives false, so no fetch starts for it.
        return newPageBody != null && !newPageBody.equals(lastFailedUrl);
    }

    /**
     * Keeps the request and asks, with a confirm dialog, to open the system screen that grants
     * permission to change system settings. The screen's result comes back to onActivityResult
     * with WRITE_SETTINGS_REQUEST_CODE, which continues with handleRingtonePermission when access
     * is now granted.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this app only.
                        intent.setData(Uri.parse("package:com.dev.app.fadl.chakir"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:{
                        //dispose of the request
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    default:{
                        //dispose of the request
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                //dispose of the request
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                actionListener,
                cancelListener);
    }

    private boolean canWriteSettings() {
        boolean retVal = true;
        // Before API 23 there is no per-app runtime grant for this, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(Audio469132.this);
        }
        return retVal;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, and one Toast instance is reused with new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio469132.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; otherwise phone type 0 (PHONE_TYPE_NONE)
        // means the device cannot take calls, and the ringtone entry is hidden and refused.
        boolean telephonyAvailable = manager == null || manager.getPhoneType() != 0;
        return telephonyAvailable;
    }

    private void applyToolbarColors(int color) {
        // -1 asks for the toolbar theme's own primary color. If the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio469132.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(Audio469132.this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // The secondary tint falls back to the primary one unless the toolbar theme gives a
        // derived secondary color.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(Audio469132.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(Audio469132.this, toolbarTheme), primaryColor);
        }
        // The play, pause, prev and next buttons, the title and both time labels take the primary
        // tint; the shuffle and repeat indicators take the secondary tint until update*Indicator
        // recolors them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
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

    /**
     * Checks each condition in turn and shows a long toast at the first failure: storage not
     * mounted, no playlist, an invalid index, a live stream, or a ringtone on a device without
     * telephony. If all pass, it hands the track, its folder and the sound type to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    Audio469132.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class);

                            intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // The service does the work in the background and reports through
                            // broadcasts that SetRingtoneReceiver is registered for.
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved state stay current.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the position. When the adapter has an item there and the
     * service is connected, it hands the playlist to the service with autoplay off and sends the
     * play action for that index. Without a service, only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is dropped so that the next setTrackTitle looks it up again.
                titleView = null;
                // Starting the play action alone does not connect; an unbound activity also binds,
                // and onServiceConnected then refreshes the player bar.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Needs the cached time view. After stopping, the label is forced visible so it does
            // not stay hidden midway through a blink.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With a menu item, a ProgressBar replaces its icon. Without one, the request is remembered in
     * refreshAnimating, and onCreateOptionsMenu starts the spinner when the menu appears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the scroll position
     * stored under "listIndex", and starts any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio469132.this, Audio469132.this, Audio469132.this,
                    playlist, R.layout.audio_list_row_audio469132));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These are the activity's own preferences, written by savePlaybackState, and separate
        // from the mode settings in getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playingPlaylist = false;
            // A track from the launching intent takes precedence over autoPlayPending. It plays
            // when the service is stopped, or paused on another playlist: with autoPlayTrack 3 and
            // the service paused on this playlist, nothing plays and the value is still cleared.
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without any auto-play request, it returns here.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist provider) {
        if (audioService != null && provider != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist does not match, a playlist that is not the same as
                // provider is left with the service untouched. Otherwise the current index is
                // carried over from the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(provider)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the provider is searched by item and then by URI, and -1
                    // means the item was not found.
                    if (currentIndex == -1 ||
                            !AudioItem.tracksMatch(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = provider.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = provider.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the provider, such as -1, leaves the
                    // provider's own current index unchanged.
                    if (provider.isValidIndex(currentIndex)) {
                        provider.setCurrentIndex(currentIndex);
                    }
                }
                provider.playbackState = audioService.getState();
            }
            // A service with no playlist of its own also gets the provider here.
            audioService.setPlaylist(provider);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to expand the track resource arrays into a full playlist and save
     * it as JSON. The expected result is a PLAYLIST_EXPANDED broadcast, or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469132_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio469132.this);
        expander.key = "Audio469132/playlist_897458_532887_469132";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();

        // The built playlist is published through the manager's static holder before the service
        // starts, so the manager works on the playlist that carries this key, id and modes.
        Playlist provider = expander.build();
        Audio469132_PlaylistManager.setCurrentPlaylist(provider);

        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469132_track_files);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469132_track_titles);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469132_track_descriptions);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469132_track_types);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469132_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the receiver gets EXPANDED or an expanding error.
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        // A named preference file holding "REPEAT_MODE" and "PLAYLIST_MODE".
        SharedPreferences settings =
                getSharedPreferences(
                        "com.dev.app.fadl.chakir.AudioActivity",
                        MODE_PRIVATE);

        return settings;

    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // With no stored value, OFF is the default. A stored name that is not a RepeatMode
            // makes valueOf throw.
            String storedMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(storedMode);
        }

        // Reached only if no preferences object was returned. The playlist's mode is used first,
        // then the service's, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same scheme as the repeat setting: SEQUENTIAL by default, and a stored unknown name
            // throws.
            String storedMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, where -1 (no such row) becomes 0, along with the
            // playlist's playback state and current index, so refreshAdapter can restore the
            // scroll position.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Tests only that the service holds this playlist, not that audio is currently playing.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.action.SAVE", null,
                this, Audio469132_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469132_playlist.json");

        // The manager reads the playlist from its static holder, so it must be set before the
        // service starts. The PLAYLIST_SAVED reply is matched but ignored by the receiver.
        Audio469132_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    //============================================================================================
    // BlinkTimer (Inner class)
    //============================================================================================

    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                // Each run flips the elapsed time label between visible and invisible. It does
                // nothing until the time view has been looked up.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    //============================================================================================
    // Protected methods
    //============================================================================================

    //--------------------------------------------------------------------------------------------
    // Overridden methods
    //--------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469132_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to the shared helper with the
        // "material" argument.
        return sAndromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A background other than -1 paints the control bar. The foreground goes to
     * applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);

    }

    //--------------------------------------------------------------------------------------------
    // Overrides of an implementation of methods in AndromoActivity
    //--------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the superclass, and false is returned only if the superclass
        // also declines.
        boolean isHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:{
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries change the mode but still pass the item to the superclass.
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_off:{
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.repeat_mode_off : {
                // Repeat entries act only once a playlist exists; before that, they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.refresh:{
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // after the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            case R.id.stop:{
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // Share text comes from the service's current track when it has one; otherwise
                // from the current item of this playlist; and otherwise it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        // The no_track placeholder is not shared as a title; for title "X" and a
                        // shareable item with URI u, the text is the listening_to string for "X",
                        // a space, and u.
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem context = audioService.getCurrentItem();
                    if (context != null && context.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += context.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }
            default:{
                isHandled = false;
                break;
            }
        }

        if (!isHandled) {
            boolean handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share entry is pinned to the toolbar with an icon. The refresh entry is kept only
        // for expandable playlists, and a spinner that was waiting for the item is started.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop are forwarded to the service.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only while it plays this playlist;
                // otherwise only the list's cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    //move back the static playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    //move ahead the static playlist
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles based on the stored setting, not on the playlist
                // field.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default : {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is shown again in the same layout once the delayed ad is ready.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true allows the fetch thread to be interrupted. Unbinding from the
        // services is left to onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved so that a fetch in progress survives recreation in onCreate; the
        // key strings here must match the ones read there.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner that was running is saved under "StartProgressWhenActionReady" and restored
        // into refreshAnimating.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The state is read back in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //--------------------------------------------------------------------------------------------
    // Private instance objects and methods
    //--------------------------------------------------------------------------------------------

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder must be a LocalBinder; its serviceReference gives the service instance.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist provider = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs this one, the
                // activity adopts the service's object, so both then share one instance. A service
                // with no playlist, or an empty one, gets this activity's playlist instead.
                if (provider != null && provider.size() != 0) {
                    //Now sync with the service
                    if (playlist.isSameAs(provider)) {
                        playlist = provider;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(provider);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play requests wait for the connection when refreshAdapter ran before the
                // service was bound; a launch track index takes precedence over playing track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored settings after the sync.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Switches the cache service to the shared index file, merges in this activity's own
            // cache file and deletes it, then starts a CacheSyncTask run.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio469132_cache.dat");
            cacheSyncTask = new CacheSyncTask(Audio469132.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Moves the seek bar and elapsed time forward every 1000 ms. It posts itself again only while
     * the service is playing, so the chain ends on pause, stop, or a missing seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 shows 0:00 for the elapsed time.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the whole player bar. When the service holds this playlist, it enables seeking and
     * shows duration, position and title, and starts the progress updater if playing. Otherwise it
     * shows an idle bar with the no_track title and redraws the list.
     */
    private void refreshPlayerUi() {

        // The seek bar is looked up every time, because onStop clears the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // A title already shown by broadcasts is kept; the service title replaces only
                    // a missing view, an unset status, or the placeholder.
                    if (titleView == null
                            || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the
                        // elapsed time label follows the drag whenever the service is connected.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The broadcast manager must exist before onStart registers the receivers, and the
        // controls must be inflated before any view lookups.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469132_activity_title);

        //inflate our custom separate content layout stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player bar is inflated into the stub, and the stub is hidden if inflation returns
        // nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps its own id from R.layout.music_controls
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every player bar button sends its clicks to onClick in this activity.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        String savedStatusText = null;
        boolean isGettingTrackInfo = false;

        // Restores the dialog, fetch, title and menu state saved in onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            savedStatusText = savedInstanceState.getString("StatusText");
            if (savedStatusText != null) {
                setTrackTitle(savedStatusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is requested from it;
        // otherwise the playlist is built at once from the resource arrays and shown.
        if (!Audio469132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469132_track_types,
                    R.array.Audio469132_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is one day. An age of 0 is passed instead
                // while the track info dialog is showing or its fetch is unfinished.
                long maxPlaylistAge = !showingTrackInfo && !isGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio469132.this);
                expander.key = "Audio469132/playlist_897458_532887_469132";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio469132.this,
                        R.array.Audio469132_track_files,
                        R.array.Audio469132_track_titles,
                        R.array.Audio469132_track_descriptions,
                        R.array.Audio469132_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still busy, only a fresh start recomputes whether the playlist
            // is expandable; a recreated activity keeps its restored flags. A running expansion
            // restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469132_track_types, R.array.Audio469132_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio469132_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        //Allow adjusting the volume of playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //set the content ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);

        // The current rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tints the player bar from the toolbar theme until the toolbar swatch arrives.
        applyToolbarColors(-1);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The paused time stops blinking; onServiceConnected starts it again.
        stopBlinking();

        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio469132_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, so it stops working on the cache service
        // early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet still gets unbound, which releases a pending
        // connection.
        if (serviceBound || bindingRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Each receiver is unregistered and nulled, so onStart registers a fresh one.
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
        // Cached views are dropped, and the spinner is stopped because the menu item may not
        // survive.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. An EXPANDED status expands again, and a SAVED
        // status loads the file if it is at most 24 * 60 * 60 * 1000 = 86,400,000 ms old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio469132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {

        super.onStart();
        // The value is stored in playerType.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingRequested is set before binding so a repeated onStart does not bind twice; the
        // audio service is bound with flag value 0x0001.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent serviceIntent = new Intent("com.dev.app.fadl.chakir.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, 0x0001);
        }
        if (!cacheServiceBound) {
            // bindService's return value is kept, so a failed bind leaves the flag false and is
            // tried again on the next start.
            cacheServiceBound = bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, 0x0001);
        }
        // The filter includes TRACK_CHANGED, but the receiver has no branch for it, so such
        // broadcasts change nothing.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dev.app.fadl.chakir.Audio469132.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        // Shows the idle player bar until the service connects and refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case WRITE_SETTINGS_REQUEST_CODE:

                // Returning from the settings screen resumes the pending sound request if access
                // is now granted, and drops it if not.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        //The option to set the sound type was given, see if we're permitted
                        handleRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    //dispose of the request
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;

                }
                break;

            default:

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types used when asking. A grant sets that sound
        // for the pending track, and an empty result (a cancelled request) does nothing.
        switch (requestCode) {
            case 1: //Ringtone permission
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            case 2: //Notification permission
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3: //Alarm permission
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        //dispose of any request
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    //============================================================================================
    // Dialogs and selectors (Overrides of an implementation of methods in AndromoActivity)
    //============================================================================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused. The track info dialog keeps its
        // inflated view in trackInfoView, and OK or cancel marks it closed.
        switch (id) {
            case DIALOG_TRACK_INFO:{
                LayoutInflater inflater = LayoutInflater.from(this);
                final View dialogView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = dialogView;

                return new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO:{
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a dialog: it fills the track info rows, or starts the
        // metadata fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text. For each other field,
                        // an empty value hides the heading, divider line and text together.
                        String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it happens after the new text is
                                // laid out; an earlier call would scroll a shorter view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingItem != null) {
                    // A live stream gets its info page fetched and parsed, unless the same URI
                    // already failed, in which case the dialog shows the plain item data.
                    if (pendingItem.source.isLive()) {
                        //Only fetch the page if this URL has not already given a bad page
                        if (hasNewHtml(pendingItem.uri)) {
                            final AudioItem thePending = pendingItem;
                            final MetadataLoader.Listener listener = new MetadataLoader.Listener() {
                                @Override
                                public void onResult(Object sender, boolean success, String result) {
                                    if (success && result != null && result.length() > 0) {
                                        showTrackInfoLater(thePending, StreamInfo.parse(result));
                                    } else {
                                        // A failed or empty fetch records the URL in lastFailedUrl,
                                        // which is saved across recreation.
                                        lastFailedUrl = thePending.uri;
                                        showTrackInfoLater(thePending, StreamInfo.empty());
                                    }
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfoLater(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        // A non-live track gets its embedded metadata read, from an asset or from
                        // a file path; a failed read still shows the dialog, using empty stats.
                        final AudioItem thePending = pendingItem;
                        final MetadataLoader.Listener listener = new MetadataLoader.Listener() {
                            @Override
                            public void onResult(Object sender, boolean success, String message) {
                                StreamInfo trackStats = success ? StreamInfo.fromMetadata(message) : StreamInfo.empty();
                                showTrackInfoLater(thePending, trackStats);
                            }
                        };
                        if (thePending.isAsset()) {
                            final AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String filePath = pendingItem.uri;
                                //open relative to the playlist folder inside the assets
                                String relativeFolder = (playlist != null) ? playlist.folder : null;
                                if (relativeFolder != null && !"".equals(relativeFolder)) {
                                    filePath = relativeFolder + "/" + pendingItem.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An unreadable asset clears the request and posts removal of the
                                // progress dialog, so no info dialog opens.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no pending item, which can happen after recreation, the progress dialog
                    // is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            default : {

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored settings each time
        // the menu opens.
        MenuItem toggleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (toggleMenuItem != null) {
            SubMenu subMenu = toggleMenuItem.getSubMenu();
            if (subMenu != null) {
                int modeId = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(modeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        toggleMenuItem = menu.findItem(R.id.repeat_mode);
        if (toggleMenuItem != null) {
            SubMenu subMenu = toggleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK : {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS : {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default : {
                        break;
                    }
                }
                MenuItem subMenuItem = subMenu.findItem(modeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, with the position as the item id. The
        // ringtone entry also requires telephony.
        if (this.playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index; an id of -1 goes straight to the superclass.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {

                case CONTEXT_MENU_RINGTONE_ID: { //Set as Ringtone

                    if (ringtoneAllowed) {

                        // Sound entries first need permission to change system settings. With it,
                        // the storage permission step runs next; without it, the user is sent to
                        // the settings screen and the request continues in onActivityResult.
                        if (canWriteSettings()) {
                            //Directly
                            handleRingtonePermission(1, trackIndex);
                        } else {
                            //Indirectly
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_ID: { //Set as Notification Sound

                    if (notificationAllowed) {

                        if (canWriteSettings()) {
                            //Directly
                            handleRingtonePermission(2, trackIndex);
                        } else {
                            //Indirectly
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM_ID: { //Set as Alarm Sound

                    if (alarmAllowed) {

                        if (canWriteSettings()) {
                            //Directly
                            handleRingtonePermission(3, trackIndex);
                        } else {
                            //Indirectly
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                }

                case CONTEXT_MENU_SHARE_ID: { //Share

                    if (shareAllowed) {

                        Intent sendIntent = null;
                        boolean handled = false;

                        // Shares the selected row with buildNowPlayingText, falling back to the
                        // app name, and shows a long toast when no playlist or item exists.
                        if (playlist != null) {
                            AudioItem shareAudioItem = playlist.getItem(trackIndex);
                            if (shareAudioItem != null) {
                                String nowPlayingText = buildNowPlayingText(shareAudioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                handled = true;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (handled) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }

                case (CONTEXT_MENU_TRACK_INFO_GROUP) : {
                    if (playlist != null) {
                        AudioItem trackAudioItem = playlist.getItem(item.getItemId());
                        if (trackAudioItem != null) {
                            trackAudioItem.source.isLive();
                            // Only stores the track and opens the progress dialog; onPrepareDialog
                            // then starts the fetch.
                            pendingItem = trackAudioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                case (CONTEXT_MENU_PLAY_STREAM_ID) :
                case (CONTEXT_MENU_PLAY_CACHED_ID) : {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case (CONTEXT_MENU_CACHE_ID) : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        // Only remote, non-live tracks can be cached. The play request is wrapped
                        // in a PendingIntent that is handed to the download, so the track plays
                        // once it is fetched.
                        if (track != null && track.isRemote() && !track.source.isLive()) {
                            // Each PendingIntent gets its own request code from NotificationIds,
                            // so one does not replace another.
                            int requestCode = NotificationIds.next();
                            Playlist provider = playlist;
                            String title = track.title;

                            Intent streamIntent = new Intent("com.dev.app.fadl.chakir.audio.action.PLAY", null, Audio469132.this, AudioService.class);
                            streamIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", trackIndex);
                            streamIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                            if (provider != null) {
                                streamIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", provider.id);
                            }
                            streamIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio469132_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                streamIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio469132_PlaylistManager.createLoadIntent(Audio469132.this, "Audio469132_playlist.json");
                            // The load intent lets the playback side load the saved playlist when
                            // it needs it.
                            PendingIntent loadPendingIntent = PendingIntent.getService(Audio469132.this, NotificationIds.next(), loadIntent, 0);
                            streamIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent streamPendingIntent = PendingIntent.getService(Audio469132.this, requestCode, streamIntent, 0);
                            if (streamPendingIntent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise a DOWNLOAD intent with autoplay starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, streamPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT", streamPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }

                case (CONTEXT_MENU_ADD_TO_CACHE_ID) : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isRemote() && !track.source.isLive()) {
                            // Queues a download without autoplay, directly or through a start
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", track.uri);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case (CONTEXT_MENU_STOP_CACHE_ID) : {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                }

                case (CONTEXT_MENU_REPLAY_ID) : {
                    if (audioService != null && playlist != null) {
                        boolean playRequested = false;
                        // Replay seeks to 0 only when the service holds this playlist and the
                        // track is playable, and resets the track's stored cache progress to 0;
                        // either step counts as handled.
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex);

                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            playRequested = true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            playRequested = true;
                        }
                        if (playRequested) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                }

                case (CONTEXT_MENU_DEL_FROM_CACHE_ID) : {
                    if (this.playlist != null) {
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", track.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                case (CONTEXT_MENU_PAUSE_ID) : {

                    // Pause and stop act only when the service holds this playlist and the track
                    // is playable.
                    boolean sameList = audioService != null && playlist != null ?
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex) : false;

                    if (sameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio469132.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                case (CONTEXT_MENU_STOP_ID) : {

                    boolean sameList = audioService != null && playlist != null ?
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex) : false;

                    if (sameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio469132.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                default: {

                    return super.onContextItemSelected(item);
                }
            }
        } else {

            return super.onContextItemSelected(item);
        }


        // Cases that break out without acting still arrive here and report the item as consumed.
        return true;
    }
}
