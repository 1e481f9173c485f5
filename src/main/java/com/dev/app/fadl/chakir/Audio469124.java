/*
 * Drives a playlist screen that lists tracks and controls a bound AudioService. It mirrors the
 * service's state in a seek bar, a title, time labels and play, pause, shuffle and repeat buttons.
 * onStart binds the player and cache services and registers three local receivers; onStop undoes
 * each of these and saves an expandable playlist unless a save is already running. The playlist is
 * either built directly from resource arrays in onCreate or delivered by the
 * Audio469124_PlaylistManager service, whose LOADED and EXPANDED broadcasts replace
 * currentPlaylist and hand it to the player. Row context actions set ringtones after permission
 * checks, share text, manage cached downloads and open a track info dialog filled by background
 * metadata tasks.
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
 * The activity is its own click listener for the control buttons, the adapter's row click listener
 * and the context menu creator for rows. onClick, onItemClick and onCreateItemContextMenu
 * therefore receive those events directly.
 */
public class Audio469124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
   /**
    * Static, so it is shared by every instance; only isParentReachable consults it.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   /**
    * Last toolbar background from onToolbarSwatchReady that was not -1; it is also painted onto
    * the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
    * the instance state, and several paths compare it with the no_track string to decide whether a
    * real title is on screen.
    */
   private String statusText;
   /**
    * Player service taken from the binder in playerConnection. It stays set after
    * onServiceDisconnected, and only onDestroy clears it.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True after a successful bindService in onStart or after onServiceConnected. onStop unbinds
    * only while it is true, then clears it.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Background pass that reconciles cache records with this list. It starts on each cache service
    * connection and is cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root of the track info dialog's content, inflated each time dialog 2 is created.
    * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold dialog 2's content outside the dialog, so onSaveInstanceState can
    * store it and onCreate can restore it after recreation. onPrepareDialog reads them and hides
    * each section whose string is empty.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is running behind progress dialog 3. While it is non-null it is saved
    * in the instance state, and onCreate treats its return as an active info request.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can cancel
    * it; it is cleared once results are shown.
    */
   MetadataLoader metadataLoader;
   /**
    * Uri of the last live item whose info fetch returned null; onPrepareDialog skips the fetch for
    * that uri. volatile makes a write from another thread visible to the main thread.
    */
   volatile String lastFailedUrl;
   /**
    * Whether the track arrays describe a playlist the manager service must expand. It chooses
    * between the service load path and building the list directly, and it decides whether
    * onRestart reloads and onStop saves the list.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or refreshList plays track 0 and then clears the flag;
    * onCreate starts it false.
    */
   private boolean pendingRefresh;
   private boolean retaining;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action from the options menu, or null before the menu exists or when the menu dropped
    * it. While the playlist expands, its action view is swapped for a spinner.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start it
    * later; it is saved in the instance state.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh menu item. It is set when the playlist is expandable and is saved across
    * recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 should be visible. Its OK button or a cancel clears it, and it is saved
    * so the dialog is restored after recreation.
    */
   boolean showingTrackInfo;
   /**
    * The list this screen shows and edits. The service may hold a different list, so calls check
    * isPlayingCurrentPlaylist before sending transport commands for it.
    */
   private Playlist currentPlaylist;
   private AudioCacheListener cacheListener;
   /**
    * The view fields from here on are looked up lazily with findViewById and cached. onStop clears
    * trackTitleView and seekBar, so those two are looked up again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * String resource id of the app name used in share text. -1 means it has not been looked up
    * yet; onCreate looks it up once.
    */
   int appResId;
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound change waiting
    * on a permission answer; -1 in both means none. They survive the dialogs and the round trip to
    * the settings screen, and they are reset once the request ends.
    */
   private int pendingRequestCode;
   private int pendingTrackIndex;
   private PlayerType playerType;
   /**
    * One reusable Toast for showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast toast;
   /**
    * Tint for active controls and for inactive shuffle or repeat icons. Both start at the same
    * constant, and applyToolbarColor replaces them from the theme or the toolbar swatch.
    */
   private int activeColor;
   private int inactiveColor;
   /**
    * playerBound is set by the connection callback; bindRequested marks a bindService call whose
    * callback may still be pending. Together they stop onStart and playTrack from binding twice,
    * and they tell onStop when to unbind.
    */
   private boolean playerBound;
   private boolean bindRequested;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuEnabled;
   /**
    * Phase of the blink: true means the next tick shows the current time label.
    */
   private boolean blinkOn;
   private final Handler handler = new Handler();
   private int lastRotation;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1. It is read only on a
    * fresh start. Whichever of onServiceConnected or refreshList sees it first consumes it by
    * resetting it to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   /**
    * Flashes the current time while this list is paused. The connection callback, the LOADED
    * handler and the Paused state broadcast start it; resetBlink stops it.
    */
   private BlinkTimer blinkTimer;
   /**
    * Seek bar poll that ticks once per second while the service plays.
    */
   private Runnable progressRunnable;

   /**
    * Sets the -1 sentinels and the defaults and builds the callbacks. Every feature flag
    * (ringtone, notification, alarm, share, share menu) starts enabled, and no method in this
    * class changes them.
    */
   public Audio469124() {
      this.appResId = -1;
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
      // onStart replaces this with the value from PodcastPreferences.
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.playerBound = false;
      this.bindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareMenuEnabled = true;
      this.blinkOn = false;
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      // Reconciles the screen's list with the service's list on each connection. If the service
      // already holds an equivalent list, the screen adopts the service's instance so both share
      // one current index and state. If the service has no list or an empty one, it receives this
      // screen's list.
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is unwrapped through LocalBinder's serviceReference; the checks below
            // cover a null result before audioService is used.
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            playerBound = true;
            // This runs before the playlists are reconciled, so the seek bar first reflects the
            // service's state as found on connection.
            updateProgressView();
            // A list paused before this screen connected starts blinking again here, because
            // onStop reset the blink.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
               blinkTimer.start();
            }

            if (currentPlaylist != null && audioService != null) {
               Playlist otherPlaylist = audioService.getPlaylist();
               if (otherPlaylist != null && otherPlaylist.size() != 0) {
                  // Adopting the service's instance puts the adapter and the service on one
                  // object, so index changes made by either side show in the other.
                  if (currentPlaylist.isSameAs(otherPlaylist)) {
                     currentPlaylist = otherPlaylist;
                     // Each time this class sets the service's list, it also resets startIndex and
                     // turns autoplay off, as it does here.
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                     }
                  }
               } else {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }

               // A track supplied by the intent takes priority over a pending refresh, and either
               // way pendingRefresh is cleared so nothing plays twice. Example: autoPlayTrack 4
               // plays index 4, then both fields are reset.
               if (autoPlayTrack < 0) {
                  if (pendingRefresh) {
                     playTrack(0);
                     pendingRefresh = false;
                  }
               } else {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  pendingRefresh = false;
               }
            }

            // The icons follow the stored modes, so they are right even when no playlist exists
            // yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference.
            playerBound = false;
         }
      };
      // On connection, points the cache service at its shared record file, calls mergeAndDelete
      // with this screen's own record file, then starts a background reconciliation of cache
      // records against this list.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio469124_cache.dat");
            // activity must be assigned before execute, because doInBackground reads every field
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469124.this;
            cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
         }
      };
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // While paused, each tick alternates the current-time label between VISIBLE and
            // INVISIBLE. INVISIBLE keeps the label's space, so the controls do not shift.
            // resetBlink stops it and leaves the label visible.
            if (currentTimeView != null) {
               if (blinkOn) {
                  currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
               }

               blinkOn = !blinkOn;
            }
         }
      });
      // Posted on the seek bar and rescheduled only while the service reports playing, so a pause
      // or stop ends the chain at the next tick.
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            if (audioService != null) {
               int pos;
               if (seekBar != null) {
                  pos = audioService.getPosition();
                  // A position of -1 means the service has none yet, and the label then shows
                  // 0:00.
                  if (pos != -1) {
                     seekBar.setProgress(pos);
                     setCurrentTime(TimeFormatter.format(pos));
                  } else {
                     seekBar.setProgress(pos);
                     setCurrentTime("0:00");
                  }

                  if (audioService.isPlaying()) {
                     seekBar.postDelayed(progressRunnable, 1000L);
                  }
               }

            }
         }
      };
   }

    /**
     * Builds share text for an item. With a title, any known artist, album and year are joined in
     * brackets in that order; without a title, only the uri is used. Example: title Song, empty
     * artist, album B and year 1999 give Song (B, 1999). A null item gives an empty detail, and
     * the result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                text = title;
                // Only a remote item gets its uri appended after a space; a local item's path is
                // left out.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once settings can
     * be written. The request code also serves as the permission request code and selects the
     * sound type. Without storage permission, either the rationale dialog or the system prompt is
     * shown. The answer comes back through onRequestPermissionsResult, which reads the pending
     * index stored here.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored before any branch, because both dialog paths and the permission result rely on
        // these values.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1). Only positive
                        // goes on to the system prompt; any other value drops the pending request.
                        switch(which) {
                        case -2:
                            Audio469124.this.pendingRequestCode = -1;
                            Audio469124.this.pendingTrackIndex = -1;
                            break;
                        case -1:
                            // Uses the stored request code, so onRequestPermissionsResult maps the
                            // answer back to the same sound type.
                            ActivityCompat.requestPermissions(Audio469124.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio469124.this.pendingRequestCode);
                            break;
                        default:
                            Audio469124.this.pendingRequestCode = -1;
                            Audio469124.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio469124.this.pendingRequestCode = -1;
                        Audio469124.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held: codes 1, 2 and 3 map to the ringtone, notification and
            // alarm types, and the pending values are cleared right away.
            switch(requestCode) {
            case 1:
                this.setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Request code 3 must become TYPE_ALARM, because getSoundTypeName throws for 3.
            case 3:
                this.setSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The answer arrives as a
     * PLAYLIST_LOADED broadcast, which adopts the loaded list, or as PLAYLIST_NOT_LOADED, which
     * falls back to expanding from the resource arrays.
     */
    private void startLoadService(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.action.LOAD", null, this, Audio469124_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469124_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Shows the track info dialog (id 2) in place of the progress dialog. Both the null result and
     * StreamInfo.empty(), which is compared by reference, produce a title-only view. Loader and
     * pending item are cleared first, so a saved state no longer asks for a lookup.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.metadataLoader = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The Handler was created with the activity on the main thread, so the posted body may
            // touch dialogs even when the result came from a background task.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio469124 activity = Audio469124.this;
                    // removeDialog, unlike a dismiss, discards the managed progress dialog so it
                    // is not restored later.
                    activity.removeDialog(3);
                    String shoutcastText;
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title Jazz FM and stream title Night Mix give Jazz FM, a
                        // blank line, then Night Mix. An empty stream title leaves just the item
                        // title.
                        activity.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newLine + newLine + info.getStreamTitle() : item.title;
                        // Five lines, each built through its own format string: online status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastText = activity.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + activity.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + activity.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + activity.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        activity.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    activity.trackInfoShoutcast = shoutcastText;
                    // Live info carries no artist, album or year; clearing them stops values from
                    // an earlier file lookup from showing.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a restored dialog uses a saved offset.
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    activity.isNewFailedUrl(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to this screen's list and to the service's list, then updates the icon,
     * stores the mode and shows the optional toast. Lists are reshuffled only when SHUFFLE is
     * chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no screen list or it does not
            // have the same tracks as the screen's list, so a list with the same tracks is
            // shuffled only once.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameTracks(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE with commit, which writes synchronously before
                // returning; getShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the toolbar toggle shows a toast.
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current drawable and gets the active tint;
     * SEQUENTIAL and any other mode reset the drawable and get the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleImage != null) {
            switch(mode) {
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            case SHUFFLE:
                color = this.activeColor;
                break;
            default:
                shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the service first and then this screen's list, so both hold the mode even when they are
     * different lists; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * OFF and ALL_TRACKS share one drawable and differ only by tint, while ONE_TRACK has its own.
     * For ALL_TRACKS, the primary color filter is replaced by the final SRC_IN tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        int color;
        if (repeatImage != null) {
            switch(mode) {
            case OFF:
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            default:
                repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; any
     * other dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap visibility between VISIBLE and GONE. The playing flag counts
     * only when the service plays this activity's list, so another list playing shows the play
     * button.
     */
    private void setPlayControls(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        // Looked up lazily, because the buttons come from the ViewStub inflated in onCreate.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True when the cached copy of the given file name is present on disk.
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True when id is non-null and differs from lastFailedUrl. With no failure recorded yet, any
     * non-null id counts as new.
     */
    private boolean isNewFailedUrl(String id) {
        return id != null && !id.equals(this.lastFailedUrl);
    }

    /**
     * Shown when writing to Settings.System is not allowed. Positive opens the system write
     * settings screen for this package with request code 50, and onActivityResult checks again and
     * resumes setSoundWithPermission with the stored values. Negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    Audio469124.this.pendingRequestCode = -1;
                    Audio469124.this.pendingTrackIndex = -1;
                    break;
                case -1:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dev.app.fadl.chakir"));
                    Audio469124.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio469124.this.pendingRequestCode = -1;
                    Audio469124.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio469124.this.pendingRequestCode = -1;
                Audio469124.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, carrying over the current track and state.
    private void attachPlaylistToService(Playlist playlist) {
        // Does nothing without a service or a list.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service holds a list that neither matches this screen's list nor equals
                // the new one, the method returns and leaves the service untouched, so it keeps
                // its own list.
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Finds where the service's current item sits in the new list. The service
                    // list's own index is trusted only when its item matches what is playing;
                    // otherwise the playing item is looked up by identity, then by uri. Example:
                    // index 3 holds a different item than the one playing, and the playing uri is
                    // at 5 in the new list, so 5 is used.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            currentTrack = playlist.indexOf(playing);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(playing.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                playlist.playbackState = this.audioService.getState();
            }

            // Also reached when the service held no list; it then simply receives the new one.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Derives activeColor and inactiveColor and tints the transport controls. -1 means no swatch,
     * so the toolbar theme's primary color is used; if that theme attribute is missing,
     * activeColor keeps its earlier value. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary color when the theme resolves.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, resId));
                this.activeColor = swatchColor;
            }
        } else {
            this.activeColor = swatchColor;
        }

        this.inactiveColor = this.activeColor;
        // swatchColor is reused here to hold the theme resource id, not a color.
        swatchColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchColor != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, swatchColor), this.activeColor);
        }

        ImageView buttonImage = (ImageView)this.findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)this.findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        buttonImage = (ImageView)this.findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)this.findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon apply the active tint for modes that are on.
        buttonImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, a source that is not
     * live, and telephony when the type is 1 (TYPE_RINGTONE). If all pass, SetRingtoneService
     * receives the item, the playlist folder and the type, and its outcome is broadcast to
     * SetRingtoneReceiver. Each failure shows a long toast instead.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(trackIndex)) {
                    item = this.currentPlaylist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Selects index on this screen's list, hands the list to the service and starts the service
     * with a play action carrying TRACK_INDEX. The item is fetched through the adapter only to
     * confirm the index exists. When it is missing or there is no service, nothing is sent,
     * although the list's current index has already moved.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again. It also lets
            // updateProgressView replace the title with the service's now playing text.
            this.trackTitleView = null;
            // When the service is not bound yet, binds with the same play intent; the connection
            // callback then calls updateProgressView.
            if (!this.playerBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgressView();
            }
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int aRingtoneType) {
        int resourceId;
        switch(aRingtoneType) {
        case 1:
            resourceId = R.string.ringtone;
            break;
        case 2:
            resourceId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
        case 4:
            resourceId = R.string.alarm_sound;
        }

        return this.getString(resourceId);
    }

    /**
     * statusText is set even without a view, so it is saved in the instance state and can be
     * compared with no_track later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the manager to build the playlist from the four track resource arrays and to save it
     * afterwards. A placeholder list carrying the stored modes is handed over first through
     * setLoadedPlaylist. The spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR
     * broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio469124_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio469124/playlist_897458_532887_469124";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // This later assignment replaces the id set above, so the placeholder's id is the class
        // name.
        expander.id = this.getClass().getName();
        Audio469124_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469124_track_files);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469124_track_titles);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469124_track_descriptions);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469124_track_types);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469124_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist in the recycler. The first call creates the adapter with this activity
     * as click listener and context menu creator; later calls swap its playlist. The saved scroll
     * row is restored, and then a pending auto-play or refresh may start playback.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio469124));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex comes from savePreferences in this activity's own preferences file; it
                // is 0 when never saved.
                int scrollToIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollToIndex);
                }
            }

            if (this.currentPlaylist != null && this.audioService != null) {
                boolean sameList;
                // Playback starts only when the service is stopped, or paused on a different list,
                // so a list the user paused is not restarted. Example: autoPlayTrack 2 with the
                // service paused on this same list plays nothing, yet autoPlayTrack is still
                // reset.
                if (this.autoPlayTrack >= 0) {
                    sameList = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.pendingRefresh) {
                    sameList = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }
                } else {
                    // Neither request is pending, so pendingRefresh is left as it is.
                    return;
                }

                this.pendingRefresh = false;
            }

        }
    }

    /**
     * The shuffle and repeat modes live in this named file, separate from the per-activity file
     * that holds the scroll row.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.dev.app.fadl.chakir.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when unset. Enum valueOf never returns null (it throws for
     * an unknown name), so the playlist and service fallbacks run only when getAppPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it; -1, meaning no row
     * is fully visible, is saved as 0. With a playlist, its playback state name and current index
     * are stored too. Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        int position;
        SharedPreferences prefs;
        if (this.layoutManager != null) {
            position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Guard for transport actions and broadcast handling: true only when the service is set and
     * holds a list that isSameAs this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony. Phone type 0 is PHONE_TYPE_NONE, which hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager service = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != 0;
    }

    /**
     * A ProgressBar set as the refresh item's action view is the spinner. Before the menu exists,
     * the request is remembered so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Removing the action view brings back the plain refresh icon, and any deferred request is
     * dropped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the transport area from the service, looking up the seek bar again on every call.
     * When this screen's list is playing and prepared, the bar's range becomes the duration,
     * position and total time are shown, and polling starts if the service is playing. An
     * unprepared service leaves the bar at 0. Otherwise everything resets to an idle state with
     * no_track as the title.
     */
    private void updateProgressView() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                String time;
                int seekPos;
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // nothing real is shown, so a title set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    seekPos = this.audioService.getPosition();
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }

                    this.setTotalTime(time);
                    // Starts the one-second poll; progressRunnable keeps it going only while the
                    // service plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this list; otherwise just
                // the label follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            int position = progress;
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTime(TimeFormatter.format(position));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.setPlayControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayControls(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                // The rows are redrawn so they also reflect the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist object reaches the manager through its static setter, while the intent carries
     * only the file name, so it is set before startService. A PLAYLIST_SAVED broadcast follows,
     * and the receiver ignores it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.action.SAVE", null, this, Audio469124_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469124_playlist.json");
        Audio469124_PlaylistManager.setLoadedPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    private void resetBlink() {
        if (this.blinkTimer != null) {
            // Nothing is stopped until the time label has been looked up.
            if (this.currentTimeView != null) {
                this.blinkTimer.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public final void onItemClick(int id) {
        // Negative positions are ignored.
        if (id >= 0) {
            this.playTrack(id);
            Audio469124.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(i)) {
            AudioItem audioItem = this.currentPlaylist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony; setSound checks telephony
            // again.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio469124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write settings screen opened with request code 50. If writing is now allowed
     * and a request is pending, the flow resumes at the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop are sent to the service as intents and need
     * audioService set. Prev and next use the service only when it plays this list; otherwise they
     * move this screen's current index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over this screen's list and starts at its current index (0
                    // without a list), with player type 0.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    id = 0;
                    if (this.currentPlaylist != null) {
                        id = this.currentPlaylist.getCurrentIndex();
                    }

                    intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", id);
                    intent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio469124.getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else {
                Toast toast;
                // The prev button skips this block and falls through to the prev handling after
                // it.
                if (id != R.id.prev) {
                    if (id != R.id.next) {
                        if (id == R.id.indicator_shuffle) {
                            // Compares the stored mode, so any mode other than SEQUENTIAL turns
                            // shuffle off.
                            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                return;
                            }

                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                            return;
                        }

                        if (id == R.id.indicator_repeat) {
                            Playlist.RepeatMode mode = this.getRepeatMode();
                            switch(mode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                return;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                return;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                return;
                            }
                        }

                        return;
                    } else {
                        if (this.isPlayingCurrentPlaylist()) {
                            intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return;
                        }

                        if (this.currentPlaylist != null) {
                            // advance with MANUAL moves only the local index; the service is not
                            // told.
                            this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            return;
                        }

                        toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }

                // Reached only for the prev button.
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        }

    }

    /**
     * Handles row context actions. The item id is the row index and the group id selects the
     * action; item id -1 and unknown groups go to super. Every handled group returns true even
     * when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        Toast toast;
        boolean isCurrent;
        switch (groupId) {
        case 6:
            // Track info
            if (this.currentPlaylist != null) {
                audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    // Stored before showDialog(3), because onPrepareDialog starts the lookup for
                    // dialog 3 from pendingItem.
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        // The sound groups check write access to Settings.System first and storage permission
        // second; both steps use the group id as the request code.
        case 1:
            if (this.ringtoneEnabled) {
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                } else {
                    this.requestWriteSettingsPermission(1, itemId);
                }
            }
            return true;
        case 2:
            if (this.notificationEnabled) {
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                } else {
                    this.requestWriteSettingsPermission(2, itemId);
                }
            }
            return true;
        case 3:
            if (this.alarmEnabled) {
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                } else {
                    this.requestWriteSettingsPermission(3, itemId);
                }
            }
            return true;
        case 4:
            if (this.shareEnabled) {
                intent = null;
                int messageId;
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        // Share text comes from getListeningText, with the app name as the
                        // fallback when it is empty.
                        String title = this.getListeningText(audioItem);
                        if (title.length() == 0) {
                            title = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                        toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                    toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                    toast.show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
            }
            return true;
        case 11:
            // Download, then play the downloaded file
            if (this.currentPlaylist != null) {
                audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Each PendingIntent gets a fresh request code from NotificationIds, so the
                    // autoplay intent and the playlist load intent stay distinct from each other
                    // and from earlier ones.
                    int requestCode = NotificationIds.next();
                    Playlist playlist = this.currentPlaylist;
                    String name = audioItem.title;
                    // Play intent used after the download finishes. It targets AudioService
                    // directly and carries the index, player type 0, playlist id, manager action
                    // prefix, title and a PendingIntent that reloads the saved playlist.
                    Intent selectIntent = new Intent("com.dev.app.fadl.chakir.audio.action.PLAY", null, this, AudioService.class);
                    selectIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", itemId);
                    selectIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        selectIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", playlist.id);
                    }

                    selectIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio469124_PlaylistManager.getActionPrefix());
                    if (name != null && !name.isEmpty()) {
                        selectIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE", name);
                    }

                    Intent loadIntent = Audio469124_PlaylistManager.createLoadIntent(this, "Audio469124_playlist.json");
                    selectIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, selectIntent, 0);
                    if (autoPlayIntent == null) {
                        toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }

                    // With the cache service bound, the download is requested directly; otherwise
                    // a DOWNLOAD intent starts the service with the same uri and autoplay data.
                    if (this.cacheService != null) {
                        this.cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    } else {
                        intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        this.startService(intent);
                    }

                    Audio469124.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            return true;
        case 12:
            // Download
            if (this.currentPlaylist != null) {
                audioItem = this.currentPlaylist.getItem(itemId);
                // Only cacheable items that are not live are downloaded.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
            }
            return true;
        case 13:
            // Stop download
            if (this.currentPlaylist != null && this.cacheService != null) {
                audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        // Both groups play the row.
        case 14:
        case 15:
            this.playTrack(itemId);
            Audio469124.getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause
            if (this.audioService != null && this.currentPlaylist != null) {
                // Pause and stop apply only when the service plays this list and the row is its
                // current track.
                isCurrent = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId);
                if (isCurrent) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            return true;
        case 17:
            // Stop
            if (this.audioService != null && this.currentPlaylist != null) {
                isCurrent = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId);
                if (isCurrent) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            return true;
        case 18:
            // Rewind to the start of the track
            if (this.audioService != null && this.currentPlaylist != null) {
                boolean changed = false;
                isCurrent = this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId);
                // For the current track the service seeks to 0 and the stored progress is reset.
                // For any other row only the stored progress is reset, which needs the cache
                // service. The rows are redrawn when anything changed.
                if (isCurrent) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:
            // Delete the cached file
            if (this.currentPlaylist != null) {
                audioItem = this.currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    if (this.cacheService != null) {
                        this.cacheService.deleteCache(audioItem.uri);
                    } else {
                        intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters here. The control stub is inflated before any findViewById on its buttons, and
     * the recycler and layout manager exist before refreshList can run. Saved state restores the
     * dialog and spinner flags, and the launch intent is read only on a fresh start. The playlist
     * is then loaded through the manager, built directly from resources, or left to a load already
     * in flight, whose broadcast delivers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio469124_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        View view;
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();
            if (view == null) {
                // A failed inflate hides the stub.
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton indicatorPrev = (ImageButton)this.findViewById(R.id.prev);
        if (indicatorPrev != null) {
            indicatorPrev.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appResId == -1) {
            this.appResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // trackInfoActive is true when the info dialog was showing or a lookup was in flight;
            // it selects the load age below.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoActive = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the title before the service connects.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start, so a rotation does not replay the intent's auto-play track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;
        // When the manager is already loading, its broadcast will deliver the list, so only the
        // flags and the spinner are set here.
        if (!Audio469124_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469124_track_types, R.array.Audio469124_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long delay = 0L;
                // The load service gets a maximum age in milliseconds. With no track info dialog
                // being restored, one day is used, so a saved playlist up
                // to a day old is reused. While the dialog is restored, 0 is passed.
                if (!this.showingTrackInfo && !trackInfoActive) {
                    delay = DateUtils.DAY_IN_MILLIS;
                }

                this.startLoadService(delay);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio469124/playlist_897458_532887_469124";
                expander = expander.fromResources(this, R.array.Audio469124_track_files, R.array.Audio469124_track_titles, R.array.Audio469124_track_descriptions, R.array.Audio469124_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.refreshList();
            }
        } else {
            // After recreation the saved flags are kept instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469124_track_types, R.array.Audio469124_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio469124_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady delivers a swatch.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated audio_track_info layout; dialog 3 is an
     * indeterminate progress dialog shown while metadata loads. OK or cancel on dialog 2 clears
     * showingTrackInfo, so the dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio469124.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio469124.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio469124.this.metadataLoader != null) {
                        Audio469124.this.metadataLoader.cancel(true);
                        Audio469124.this.metadataLoader = null;
                        Audio469124.this.pendingItem = null;
                        Audio469124.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is either pinned to the toolbar or removed. The refresh entry is kept only
     * while needRefreshAction holds, and a spinner deferred by startRefreshAnimation starts once
     * the entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayoutContainer = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.show(this, contentAdLayoutContainer);
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled with interruption.
        if (this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu choices. The shuffle entries leave handled false, so super also receives them
     * and its result is returned. The repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode mode;
        if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (this.currentPlaylist != null) {
                mode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.currentPlaylist != null) {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.currentPlaylist != null) {
                mode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(mode, null);
                handled = true;
            }
        } else {
            String status;
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
            } else if (id == R.id.refresh) {
                this.savePreferences();
                this.expandPlaylist();
                Audio469124.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
            } else if (id == R.id.goto_current_track) {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
            } else if (id == R.id.share) {
                // Share text prefers the service's now playing text when it is prepared, adding a
                // remote item's uri; otherwise it uses this list's current item, and finally the
                // app name. Example: a prepared remote stream titled Night Mix gives the
                // listening_to text with Night Mix, then a space and the stream uri.
                status = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        status = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }

                        status = status + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.currentPlaylist.getCurrentItem();
                    status = this.getListeningText(currentItem);
                }

                if (status.length() == 0) {
                    String text = AppInfo.getAppName(this, this.appResId);
                    status = this.getString(R.string.listening_to, text);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                this.startActivity(intent);
                handled = true;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll row and playback fields on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata lookup for
        // pendingItem.
        if (id == 2) {
            // Each section is hidden with GONE when its value is empty, so the dialog closes
            // up around missing fields.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the scroll view has laid out the new
                            // text, so the offset saved across recreation is restored.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio469124.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    boolean isRadio = item.source.isLive();
                    if (isRadio) {
                        // isNewFailedUrl is true when the uri differs from the last one whose info
                        // failed. A uri that failed before skips the network fetch and shows empty
                        // info at once.
                        boolean sameLink = this.isNewFailedUrl(item.uri);
                        if (sameLink) {
                            this.pendingItem = item;
                            MetadataLoader.Listener callback = new MetadataLoader.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamInfo info) {
                                    // A null result records the uri as failed, so the next request
                                    // for it skips the fetch; the dialog still opens with the
                                    // title only.
                                    if (info == null) {
                                        Audio469124.this.lastFailedUrl = item.uri;
                                    }

                                    Audio469124.this.showTrackInfo(item, info);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            this.metadataLoader = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            StreamInfo trackInfo = StreamInfo.empty();
                            this.showTrackInfo(item, trackInfo);
                        }
                    } else {
                        // Files and assets are read for tags. The callback replaces the progress
                        // dialog with dialog 2 and uses the item title when the tag title is
                        // empty.
                        this.pendingItem = item;
                        MetadataLoader.Listener callback = new MetadataLoader.Listener() {
                            @Override
                            public void onMetadataLoaded(String title, String album, String artist, String year) {
                                Audio469124 activity = Audio469124.this;
                                activity.metadataLoader = null;
                                activity.pendingItem = null;
                                activity.removeDialog(3);
                                activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                activity.trackInfoAlbum = album;
                                activity.trackInfoArtist = artist;
                                activity.trackInfoYear = year;
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = item.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(2);
                            }
                        };
                        String localFilePath;
                        if (item.isAsset()) {
                            // The task is stored before openFd, so the IOException path can clear
                            // it.
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            this.metadataLoader = assetMetadataTask;

                            try {
                                localFilePath = item.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder music and uri a.mp3 open music/a.mp3, while an empty
                                // folder opens a.mp3.
                                String assetPath = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    localFilePath = assetPath + "/" + localFilePath;
                                }

                                assetPath = localFilePath;
                                AssetFileDescriptor assetDescriptor = this.getAssets().openFd(assetPath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                this.metadataLoader = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio469124.this.showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            localFilePath = item.uri;
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            this.metadataLoader = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{localFilePath});
                        }
                    }
                } else if (this.handler != null) {
                    // With no item to look up, the progress dialog removal is posted, so it runs
                    // after onPrepareDialog returns.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio469124.this.removeDialog(3);
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int resId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = shuffleModeSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId;
                switch(repeatMode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    resId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission prompt: when granted, codes 1, 2 and 3 set the matching
     * sound for the pending track, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // grantResults can be empty when the request was interrupted. The pending fields are
            // cleared whatever the outcome.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An expanded list is expanded again,
        // and a saved one is reloaded if it is older than 24 hours.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus plStatus = Audio469124_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                this.startLoadService(maxAge);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only records that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The in-flight item is saved only while a lookup runs. The scroll offset is read from the
     * live dialog only while it shows; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only if
     * not already done. It then shows the transport state at once, before any connection callback
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        // bindRequested blocks a second bind while the first callback is still pending.
        if (!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            serviceIntent = new Intent("com.dev.app.fadl.chakir.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is not unbound in onStop.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateProgressView();
    }

    /**
     * Undoes onStart. It stops the blink, saves an expandable list unless a save is already
     * running, cancels the cache sync, unbinds both services, unregisters the receivers, and drops
     * the cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The paused time stops blinking; onServiceConnected starts it again.
        this.resetBlink();
        if (this.playlistExpandable && !Audio469124_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending bind is unbound too, so its connection is released even if the callback never
        // arrived.
        if (this.playerBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * backgroundColor -1 means no swatch, and the controls bar keeps its color. contentColor goes
     * to applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout)this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.fadl.chakir.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace currentPlaylist with the
     * manager's list, reapply the stored modes and hand the list to the service. NOT_LOADED falls
     * back to expanding from resources, an ERROR with ERROR_EXPANDING stops the spinner, and SAVED
     * is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            boolean keepAttached = true;
            String action = intent.getAction();
            if ("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepAttached is decided before currentPlaylist is replaced, so it compares the
                // service with the old list. It is false when there is no service, or when the
                // service holds another non-null list, which the service then keeps.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    keepAttached = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio469124_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    attachPlaylistToService(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was on the old list, it receives the new instance even if
                    // attachPlaylistToService returned early.
                    if (keepAttached) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateProgressView();
                    // A list already paused starts blinking again once it is adopted.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    keepAttached = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio469124_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    attachPlaylistToService(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (keepAttached) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no list.
                stopRefreshAnimation();
            } else if (!"com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status travels as the enum constant's name; valueOf throws for an
                    // unknown name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls. Every broadcast is ignored while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String message;
            if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
                switch(state) {
                // Preparing counts as playing for the buttons, and the seek bar and time reset to
                // zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    setPlayControls(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    setPlayControls(false);
                    resetBlink();
                    // A real title is cleared on stop, while no_track is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateProgressView sets the range and restarts the one-second poll.
                    updateProgressView();
                    setPlayControls(true);
                    resetBlink();
                    break;
                // Paused starts the blink; Playing, Preparing and Stopped stop it through
                // resetBlink.
                case Paused:
                    setPlayControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the cached seek bar and are dropped until it has been
                // looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes no_track. Non-empty text is blanked when the service
                // is stopped and a real title is shown, so a stopped player shows no stale title.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            } else if (!"com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.fadl.chakir.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for this list with the files on disk and with the
     * service's playback. doInBackground runs off the main thread and returns whether any record
     * changed, and onPostExecute then redraws the rows. With a service present, it also starts
     * queued auto downloads and marks the playing track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469124 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean itemsChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownload();
                int playlistSize;
                AudioItem item;
                String resource;
                CacheItem cachedItem;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so isSameTrack compares rows against an empty item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    playlistSize = activity.currentPlaylist.size();

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            resource = item.uri;
                            boolean trackMatch = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(resource)) {
                                cachedItem = activity.cacheService.getCacheItem(resource);
                                // A completed record is downgraded when caching is off or its file
                                // is gone. Example: completed true with the file deleted becomes
                                // completed false, and the list is redrawn.
                                if (cachedItem.completed) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cachedItem.path))) {
                                        activity.cacheService.setCompleted(resource, false);
                                        itemsChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.path)) {
                                        activity.cacheService.setCompleted(resource, true);
                                    } else {
                                        activity.cacheService.setStatus(resource, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // With auto download on, queued items that are cacheable and not
                                // live start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !trackMatch)) {
                                    activity.cacheService.setStatus(resource, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The service's track is marked STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other service state leaves its record
                            // unchanged.
                            if (isCurrentPlaylist && trackMatch) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(resource, newState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    playlistSize = activity.currentPlaylist.size();

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            resource = item.uri;
                            if (activity.cacheService.isTracked(resource)) {
                                cachedItem = activity.cacheService.getCacheItem(resource);
                                if (cachedItem.completed) {
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.path)) {
                                        continue;
                                    }

                                    activity.cacheService.setCompleted(resource, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.path)) {
                                        activity.cacheService.setCompleted(resource, true);
                                    } else {
                                        activity.cacheService.setStatus(resource, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean itemsChanged = (Boolean)obj;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
