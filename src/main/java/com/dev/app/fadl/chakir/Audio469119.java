/*
 * Runs a playlist screen that lists audio tracks, drives an AudioService through intents, and
 * mirrors its state in a seek bar, title, time labels and play/pause buttons. The playlist is
 * built straight from resource arrays, or, when those arrays say it can be expanded, it is loaded
 * or expanded by Audio469119_PlaylistManager, which replies with local broadcasts. onStart binds
 * the audio and cache services and registers three receivers, and onStop undoes each step. The
 * service connection callbacks and the receivers reconcile the activity's playlist with the
 * service's, using the shuffle and repeat modes stored in SharedPreferences. Context-menu actions
 * set ringtones after a write-settings and storage permission flow, share tracks, manage cached
 * downloads and open track-info dialogs filled by metadata loaders.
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

import com.dev.app.fadl.chakir.Playlist.AdvanceReason;
import com.dev.app.fadl.chakir.Playlist.LoadMode;
import com.dev.app.fadl.chakir.Playlist.RepeatMode;
import com.dev.app.fadl.chakir.Playlist.ShuffleMode;

/**
 * Handles the transport buttons through onClick, and row taps and row context menus through the
 * PlaylistAdapter callbacks, all against the same playlist and audioService fields.
 */
public class Audio469119 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    
    private static boolean enabled = true;

    /**
     * Background colour of the music-controls bar, set from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, and it is later
     * passed to AppInfo.getAppName when building share text.
     */
    int themeColor = -1;
    /**
     * Last text put in the track-title view, kept even when the view is absent. It is compared
     * with the no_track string to decide whether a new title may overwrite it, and it is saved in
     * the instance state.
     */
    private String statusText;
    /**
     * Tint for the play, pause, previous and next icons and the time and title texts. It holds its
     * initial value until applyThemeColors replaces it.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off states. applyThemeColors sets it
     * from the toolbar theme's secondary colour, falling back to iconColor.
     */
    private int accentIconColor = -536870913;
       
    /**
     * Playlist shown in the list. It can be replaced by the service's own Playlist object when
     * both are isSameAs, so that both sides then share one instance and its index and modes.
     */
    private Playlist playlist;
  
    /**
     * Service obtained from the binder in onServiceConnected; null until then and after onDestroy.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart and
     * playTrackAt do not bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    
    private AudioCacheService cacheService;
    /**
     * Holds the boolean returned by bindService, so it is true from the bind request on, not only
     * after the connection arrives.
     */
    private boolean cacheServiceBound;
    private AudioCacheListener cacheServiceTask; 
    /**
     * Background reconciliation started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Obtained in onCreate, before onStart registers the three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Bundle key under which lastFailedUrl survives recreation of the activity.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";  
    /**
     * Item whose track info is being loaded behind progress dialog 3. It is parcelled into the
     * instance state, so onCreate can tell that a load was in progress when the activity was
     * recreated.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Loader started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled and
     * in onDestroy.
     */
    MetadataLoader trackInfoTask;
    /**
     * Set when a refresh spinner is wanted before the refresh menu item exists;
     * onCreateOptionsMenu reads it and shows the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * building the playlist from resources and going through the playlist manager, and also gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 if the service
     * is idle; both paths reset it to false.
     */
    private boolean pendingPlaylistLoad;
    private boolean lastRotation;
    private int lastRotationValue = -1;
    /**
     * Ringtone request in progress: 1 for ringtone, 2 for notification, 3 for alarm, or -1 for
     * none. It is carried across the permission dialogs and the system settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending ringtone request applies to, or -1 for none; always set and cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null when the menu has not been built
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while track-info dialog 2 is shown or about to be. It is saved across recreation, and
     * onCreate uses it to load the playlist regardless of its age.
     */
    boolean showingTrackInfo;
    /**
     * Layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved and restored across recreation; showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings below hold what dialog 2 displays; each empty or null one hides
     * its section in onPrepareDialog.
     */
    String trackInfoTitle; 
    String trackInfoAlbum; 
    String trackInfoArtist; 
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri whose info fetch or asset open failed. While it matches, isNewFailedUrl returns false
     * and a live item's dialog is shown without fetching again.
     */
    volatile String lastFailedUrl;
    
    /**
     * The four flags below decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareTrackMenuEnabled = true;
    
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM; 
    
    /**
     * One Toast reused by showToast, so that repeated mode changes replace the text of a single
     * toast.
     */
    private Toast toast = null;
    
    /**
     * Views cached on first lookup. seekBar and trackTitleView are set back to null in onStop, so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }           

    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareMenuVisible = true;

    /**
     * From API 23 (M) on, this asks Settings.System.canWrite; on older releases there is no such
     * runtime check and it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
        
    /**
     * Maps a RingtoneManager type to its label for the failure toasts in startSetRingtoneService;
     * any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int stringRes = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: stringRes = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: stringRes = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringRes);
    }
    
    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it.
     * The result hides the ringtone menu entry and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * False for null and for the uri that last failed. For example, after a fetch of uri U fails,
     * isNewFailedUrl(U) is false and dialog 3 shows empty info for U instead of fetching again.
     */
    private boolean isNewFailedUrl(String s) {
        return (s != null) && (!s.equals(lastFailedUrl)); 
    }

    /** The text without its outer spaces, or null for a span that the status page lacks. */
    private static String trim(String text) {
        return text != null ? text.trim() : null;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469119_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * With tint -1, the colour comes from the toolbar theme's primary colour; if no toolbar theme
     * resolves, iconColor keeps its previous value. Otherwise tint becomes iconColor directly.
     * Each view is null-checked because the controls come from a ViewStub that may not have
     * inflated.
     */
    private void applyThemeColors(int tint) {       
        if (tint == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getStyle(this, toolbarThemeId);
                tint = ThemeUtils.getPrimaryColor(toolbarContext);
                iconColor = tint;
            }
        } else {
            iconColor = tint;
        }

        // Defaults the accent to the main icon colour. It is replaced just below only when a
        // toolbar theme exists, with iconColor passed as the fallback for the secondary colour.
        accentIconColor = iconColor;
        
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getStyle(this, toolbarThemeId);
            accentIconColor = ThemeUtils.getSecondaryColor(toolbarContext, iconColor);
        }
                
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        // The shuffle and repeat indicators take the accent colour, which updateShuffleIcon and
        // updateRepeatIcon also use for their off states.
        ImageView playlistModeImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playlistModeImage != null) {
            playlistModeImage.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatModeImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            repeatModeImage.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

    }
    
    /**
     * Resolves a ringtone request once WRITE_SETTINGS is already granted. If storage write
     * permission is held, it runs at once; otherwise the system request (possibly after a
     * rationale dialog) is made with requestCode 1, 2 or 3, and onRequestPermissionsResult
     * finishes it.
     */
    private void checkRingtonePermission(int requestCode, int index) {
        // Stored before any dialog so that the asynchronous callbacks (the dialog buttons,
        // onRequestPermissionsResult) know which row and type to act on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {          
            // The rationale dialog requests the permission only after OK; Cancel, any other button
            // and dismissal all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { 
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio469119.this, 
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    // showConfirmDialog wires this one listener to both buttons,
                                    // so the negative button arrives here with BUTTON_NEGATIVE.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code doubles as the ringtone kind, so onRequestPermissionsResult can
                // map 1, 2 and 3 back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1–3 start nothing but still clear the pending state below.
            switch (requestCode) {
                case 1: startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtoneService(index, RingtoneManager.TYPE_ALARM); break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request, then, after OK, opens the system write-settings screen for this
     * package with request code 50; onActivityResult checks the grant and continues with
     * checkRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dev.app.fadl.chakir"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True only when the cache service is bound, the string is non-empty, and a file exists at the
     * path the cache service maps it to. CacheSyncTask passes a cache item's path here.
     */
    private boolean isCachedFileValid(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getCachePath(uri)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.LOAD", null, 
                this, Audio469119_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469119_playlist.json");  
        loadIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    
    /**
     * Both buttons share okListener, which tells them apart by the which argument; cancelListener
     * covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();    
    }
 
    /**
     * statusText is updated even when the view cannot be found, so the title survives until a view
     * exists or the state is saved.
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
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up on every call
     * because onStop clears the cached reference. Without a service, or when the service plays
     * another playlist, everything is reset to the idle state and the method returns early.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state: disabled seek bar, both times at 0:00, the no_track title, blinking
            // stopped, and the list redrawn so no row shows as playing.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0); 
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so progress values are in the same
                // units as getPosition and seekTo.
                seekBar.setMax(audioService.getDuration());
                
                // The service title is applied only when no title has been set yet or the no_track
                // placeholder is showing, so a now-playing text from a broadcast is not
                // overwritten.
                if ((trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position yet; the bar and label are then shown at
                // zero.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                
                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop; progressUpdater schedules itself again
                    // only while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                } 
            } else {
                seekBar.setProgress(0);
            }
            
            // A new listener replaces the previous one on each call, so repeated calls do not
            // stack listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the programmatic setProgress calls from the updater
                    // and the broadcasts also reach this callback with fromUser false.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                // Dragging while another playlist plays moves only the label and
                                // does not seek the service.
                                audioService.seekTo(progress);
                            }                    
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Despite its name, this is true whenever the service's playlist isSameAs this activity's,
     * whether playing, paused or stopped; every broadcast and control path checks it first.
     */
    private boolean isCurrentPlaylistPlaying() {        
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service runs this playlist; for example, a paused service or another playlist shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showingPlay = false;
        
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showingPlay = true;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {               
                pauseButton.setVisibility(View.GONE);
            }
        }
        
    }
    
    /**
     * Applies a shuffle mode to both the activity's and the service's playlist and persists it
     * under PLAYLIST_MODE; choosing SHUFFLE also reorders.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled here only when there is no activity playlist or
                // its track set differs; when both hold the same tracks it gets the mode but is
                // not reordered.
                if (playlist == null ? true : !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit(); 
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedPlaylistMode called right after (for
                // example by onPrepareOptionsMenu) sees the new value.
                ed.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Same pattern as setPlaylistMode for repeat: the service, the local playlist and the
     * REPEAT_MODE preference are updated before the icon and toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit(); 
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
   
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * titleColor -1 means no title colour, so the controls keep their background; tint is passed
     * on, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int tint) {
       if (titleColor != -1) {
           toolbarColor = titleColor;
           LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
           if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
       }
       applyThemeColors(tint);
    }
    
    /**
     * Created with the activity, so it posts to the main looper; showTrackInfo and the asset error
     * path use it to show dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * One-second tick that moves the seek bar and current-time label. It stops scheduling itself
     * once the service is not playing, or once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // A -1 position is passed to the bar as is, while the label shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
        
    /**
     * If the refresh menu item exists, its action view becomes a ProgressBar now; otherwise
     * startProgressWhenReady defers the spinner until onCreateOptionsMenu runs.
     */
    private void showRefreshProgress() {
        boolean startPendingProgress = true;
        if (refreshMenuItem != null) {
            startPendingProgress = false;
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }     
        startProgressWhenReady = startPendingProgress;
    }

    /**
     * Clears both the live spinner and any deferred request, so a later menu rebuild does not show
     * a spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }     
        startProgressWhenReady = false;
    }
    
    /**
     * Stores the first fully visible row in the activity's own preferences (not getPrefs), where
     * refreshPlaylistView reads it back as listIndex. A -1 result, meaning no row fully visible,
     * is stored as 0. The playback state and current index are stored with it when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();               
             }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the getPreferences file
     * used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.fadl.chakir.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException on a stored
     * name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only
     * if the preferences object itself is null.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString); 
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode; 
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else  {
                mode = RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * Same reading rule as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedPlaylistMode() {
        ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString); 
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode; 
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else  {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use iconColor, while
     * OFF and any other mode use the accent colour with the plain repeat drawable.
     */
    private void updateRepeatIcon(RepeatMode mode) {       
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * SHUFFLE only recolours with iconColor and keeps whatever drawable is current; SEQUENTIAL and
     * any other mode reset the shuffle drawable with the accent colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Asks the shared static helper whether the parent is reachable, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
            
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
           
    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);            
    }

    /**
     * Wires the controls, restores state from the bundle, then either builds the playlist from
     * resources or asks the playlist manager to load or expand it; services are bound later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
                      
        setToolbarTitle(R.string.Audio469119_activity_title);
        
        // Replaces the music_controls stub with the controls layout; NO_ID lets the inflated root
        // keep its own id. The stub is hidden if inflation returns null.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
                
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
         }
            
        // A fixed-size RecyclerView with a vertical LinearLayoutManager; layoutManager is kept for
        // saveListPosition and the scroll restore in refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
               
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }        
                   
        // Becomes true when the bundle carries a pendingTrackInfoItem, meaning a track-info load
        // was in progress when the activity was destroyed.
        boolean isPreRotation = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML);
            
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isPreRotation = true;
            }
                
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                                    
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
                        
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");  
        }
         
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on first creation, so a recreated activity does not
        // start the track again; -1 means none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
            
        pendingPlaylistLoad = false;
        
        // When the manager is idle, the expandable case loads the saved playlist asynchronously,
        // while the other case builds the playlist synchronously from the resource arrays and
        // shows it at once.
        if (!Audio469119_PlaylistManager.isLoadingOrExpanding(this)) {
                        
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio469119_track_types, R.array.Audio469119_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A pending or visible track info dialog loads the playlist regardless of its age
                loadPlaylist(!showingTrackInfo && !isPreRotation ? DateUtils.DAY_IN_MILLIS : 0L); 
            } else {      
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // This key matches the one used in expandPlaylist, and id (the class name) is what
                // the context-menu PLAY intent sends as PLAYLIST_ID.
                pe.key = "Audio469119/playlist_897458_532887_469119";
                pe = pe.fromResources(this, R.array.Audio469119_track_files, 
                    R.array.Audio469119_track_titles, R.array.Audio469119_track_descriptions, R.array.Audio469119_track_types);
                pe.loadMode = LoadMode.AUTOMATIC;
                pe.shuffleMode = getSavedPlaylistMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.id = getClass().getName();
                playlist = pe.build();             
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made; on a fresh start the
            // expandable flag is computed here, while on recreation the bundle supplied it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio469119_track_types, R.array.Audio469119_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio469119_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded as lastRotationValue.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotationValue = d.getRotation();
        }
        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. When the
     * service's playlist neither matches the current one nor isSameAs the loaded one, the method
     * returns and the service keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            // When the service's playlist matches the activity's, its index is left alone and only
            // the playback state is copied before the handover.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                // Keep the loaded playlist's index in sync with what is loaded in the service
                int playlistIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if its item equals the service's current
                // item; otherwise the current item is looked up in the loaded playlist, first by
                // item and then by uri.
                if (playlistIndex == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        playlistIndex = loadedPlaylist.indexOf(serviceItem);
                        if (playlistIndex == -1) {
                            playlistIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }

                // An index that is not valid in the loaded playlist (for example -1 when the track
                // is gone) leaves that playlist's own current index unchanged.
                if (loadedPlaylist.isValidIndex(playlistIndex)) {
                    loadedPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            loadedPlaylist.playbackState = audioService.getState();
        }
        // With no service playlist at all, the loaded playlist is handed over without any index or
        // state copying.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; on
     * return, a granted permission resumes the stored ringtone request, and a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) { 
            if (canWriteSettings()) {
                 if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                     checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                 }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
            
        // super still runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Codes 1–3 are the storage requests from checkRingtonePermission; a grant starts the service
     * for the stored row with the matching ringtone type. Pending state is cleared after every
     * code, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                 }
                 break;
             }
             case 2: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                 }
                 break;
             }
             case 3: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                 }
                 break;
             }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is the progress dialog
     * during loading. Dialog 2's view is kept in trackInfoView so onPrepareDialog can fill it on
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState no
                            // longer records an open dialog.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and forgets the pending
                        // item; removeDialog discards the managed dialog so the next showDialog(3)
                        // creates it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
   
    /**
     * The share item is forced into the action bar, and the refresh item is kept only for
     * expandable playlists, where its reference is stored for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
                
        if (shareMenuVisible) { 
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
            
            // Applies a spinner requested before this menu existed, for example while the manager
            // was already expanding in onCreate.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
       } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
     /**
      * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
      * info), and its item id carries the row position that onContextItemSelected reads back.
      */
     @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // The ringtone entry needs telephony and the enabled flag; notification and alarm need
        // only their flags.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }     
        if (shareTrackMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
     }
        
    /**
     * Reads the row from the item id and dispatches on the group id; an item id of -1 goes to the
     * superclass. Groups 11–19 follow the same position convention for cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
          
        Intent i = null;     
          
        switch (item.getGroupId()) {
            case 1: {
                // Without write-settings permission, the request first goes through the settings
                // screen, and onActivityResult continues it.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareTrackMenuEnabled) {
                    // Share text comes from buildListeningText; the app-name caption is used only
                    // if that text is empty.
                    String suffix = "";
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {

                            suffix = buildListeningText(trackItem);

                            if (suffix.length() == 0) {
                                String appCaption = AppInfo.getAppName(this, themeColor);
                                suffix = getString(R.string.listening_to, appCaption);
                            }
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, suffix);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }      
                break;
            }
            // Both branches record the item and open progress dialog 3; onPrepareDialog then picks
            // the loader for live or non-live items.
            case 6: {
                if (playlist != null) {    
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (!trackItem.source.isLive()) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        } else {
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                }
                return true;
            }
            // Queues a download of a cacheable, non-live track, with a PendingIntent that starts
            // the AudioService PLAY action on this row once it finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so intents for different tracks are kept
                        // separately.
                        int notificationId = NotificationIds.next();
                        Playlist cachePlaylist = playlist;
                        String title = trackItem.title;
                        Intent startIntent = new Intent("com.dev.app.fadl.chakir.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);

                        if (cachePlaylist != null) {
                            startIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                       
                        startIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio469119_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE", 
                                title);
                        }
                        Intent loadIntent = Audio469119_PlaylistManager.createLoadIntent(this, "Audio469119_playlist.json");
                        // The playlist-load intent is attached so the service can reload this
                        // playlist from its JSON file when it acts on the PLAY intent.
                        startIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(),
                                loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId,
                                startIntent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound, it is called directly; otherwise an
                            // explicit DOWNLOAD intent carrying the same uri and autoplay
                            // PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null,  
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT", 
                                    autoPlayIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                               Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Download without autoplay, with the same bound-or-intent choice and the same
            // cacheable, non-live check as group 11.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {                       
                            Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null,  
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;          
            }
            // Cancelling needs the bound cache service; without it nothing happens, but the
            // selection is still consumed.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;          
            }            
            case 14:
                // Fall through
            case 15: {
                playTrackAt(position);
                           
                getEventName();
                getActivityTitleForAnalytics();
                return true;          
            }           
            // Pause and stop act only when the service runs this playlist and the row is playable;
            // autoplay is turned off first.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
                        this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) 
                        && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                    return true;
                }          
                break;
            }
            // Resets the row's saved progress to 0; the service is also seeked to 0 when it runs
            // this playlist, and the list is redrawn.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }               
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }          
                break;
            }           
            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null, this.getApplicationContext(), 
                                AudioCacheService.class);
                            intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", trackItem.uri);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;          
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose conditions failed break out of the switch and still report the selection as
        // handled.
        return true;
    }
    
    /**
     * Needs both an adapter item at the position and a service reference; otherwise only the
     * playlist's current index moves.
     */
    private void playTrackAt(int position) {
        
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
                
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        
        if (item != null && audioService != null) {

            // The service receives this playlist before the PLAY intent with the track index, so
            // the index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;   
            audioService.setAutoPlay(false);
            
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", position);

            startService(playTrackIntent);
            
            // Clearing the cached view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // audioService can still be set after onServiceDisconnected has cleared serviceBound,
            // so this path binds again with the same play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Attaches the playlist to the list (creating the adapter once), scrolls to the saved row,
     * then handles a pending autoplay or initial load.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469119));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||, so the track starts when the service is stopped, or when it
                // is paused on another playlist; a playing service is never interrupted. The
                // autoplay index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!pendingPlaylistLoad) {
                    // Without autoplay or a pending load, this returns early and leaves
                    // pendingPlaylistLoad as it was.
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistLoad = false;
        }
    }
            
    /**
     * Items handled here return true; any other item, including the shuffle entries, returns
     * whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back to it once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                         
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Shows the no_current_track toast and nothing else.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // With a current service track, the text is "listening to" plus its title and, when
            // shareable, its uri; otherwise the activity playlist's current item is used, and the
            // app name when both are empty.
            case R.id.share: {
                String suffix = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();                
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        suffix = getString(R.string.listening_to, trackTitle);
                    }
                    
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (suffix.length() > 0) {
                            suffix += " ";
                        }
                        suffix += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    suffix = buildListeningText(playlist.getCurrentItem()); 
                }
                
                if (suffix.length() == 0) {
                    String appCaption = AppInfo.getAppName(this, themeColor);
                    suffix = getString(R.string.listening_to, appCaption);
                }
                
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, suffix);
                startActivity(i);
                
                handled = true; 
                break;
            }
            // Sends the service's stop action when a service reference exists; the item counts as
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        
        boolean superHandled = false;
        if (!handled) {
            superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true; 
            }
        } else {
            return true; 
        }

        return false; 
    }

    /**
     * Runs after bindService from onStart or playTrackAt, and reconciles the activity's and the
     * service's playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceReference.get() can return null, which the checks below allow for.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            
            updatePlayerUi();
                        
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    // A paused service on this playlist resumes the blinking time label that
                    // onStop halted.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {                   
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without autoplay; a service already
                // holding an equivalent playlist keeps its own, which the activity and adapter
                // then adopt.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist; // Use the playlist that is being used by the AudioService
                    
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Autoplay from the launching intent wins over a pending initial load, and both
                // are consumed once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }
                     
            // Icons follow the stored preferences, not the service's modes.
            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    /**
     * On connection, the shared cache file is selected, this activity's own cache file is merged
     * into it, and CacheSyncTask reconciles each track's cache state against the files and the
     * player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio469119_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469119.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false; 
            
            // Cleared here and not read in the code shown.
            cacheServiceTask = null;
        }
    };
    
    /**
     * Toggles the current-time label between visible and invisible on every tick. It runs while
     * playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
            
    /**
     * Flipped on every blink tick, so two ticks make one hidden-then-shown cycle.
     */
    private boolean blinkVisible = false;
    
    /**
     * Needs both the timer and the time view. The blinking stops and the label is made visible.
     */
    private void startTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in the background over the playlist, correcting cache states and reporting a Boolean of
     * whether anything changed; onPostExecute redraws the list only if it did.
     */
    final class CacheSyncTask extends AsyncTask {
    
        Audio469119 activity;
        
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changesMade = false;
            
            if (activity.playlist != null && activity.cacheService != null) {
                // Cache policy is read once per run and applies to every track in the loop.
                boolean keepCache = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownload();
                
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation from onStop is checked before each track, so a cancelled
                        // run stops between items.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                    
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(serviceItem);
                        
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            
                            // A completed entry is downgraded when caching is not allowed or its
                            // file is gone; a DOWNLOADED but uncompleted entry becomes completed
                            // if the file is valid, and NONE otherwise.
                            if (cacheItem.completed) {
                                if (!keepCache || !activity.isCachedFileValid(cacheItem.path)) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changesMade = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFileValid(cacheItem.path)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                            
                            CacheItem.CacheState state = cacheItem.state; 
                            
                            // With auto-download on, queued cacheable non-live tracks are
                            // downloaded; a track still marked PLAYING or STREAMING that is not
                            // the service's current one becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED); 
                                changesMade = true;
                            }
                        }
                        // The current track's cache status mirrors the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged when stopped.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changesMade = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changesMade = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        } 
                    }
                } else {
                    // Without a service, only the completion and DOWNLOADED checks run;
                    // playback-related states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                    
                        String uri = item.uri;
                    
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            
                            if (cacheItem.completed) {
                                if (!keepCache || !activity.isCachedFileValid(cacheItem.path)) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changesMade = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFileValid(cacheItem.path)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService as = activity.cacheService;
            }
            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changesMade = ((Boolean)result).booleanValue();
            // A run cancelled before completion leaves the list as it is.
            if (!this.isCancelled()) {
                if (changesMade) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }   
    }

    /**
     * On return, an expandable playlist is re-expanded if the manager reports EXPANDED, or
     * reloaded with a one-day age limit if it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio469119_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The list position is saved on each pause so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        lastRotation = false;
    }

    /**
     * The running metadata loader is cancelled and its item dropped; audioService is cleared so no
     * later callback drives a stale service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The dialog's scroll offset is read only while it is shown; all trackInfo strings and flags
     * are saved regardless.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastFailedUrl);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);     
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);             

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears it.
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers; the null checks keep this balanced
     * with onStop, which clears them all. updatePlayerUi shows the idle state until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
                
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 travel with the bind intent.
            Intent serviceIntent = new Intent("com.dev.app.fadl.chakir.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection,  Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound is taken from bindService's result, so a failed bind leaves it
            // false and onStop will not unbind.
            cacheServiceBound = bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();      
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();      
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");        
            filter.addAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(); 
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
                    
        updatePlayerUi();
    }

    @Override
    protected void onStop() {      
        super.onStop();
        // The paused time stops blinking; onServiceConnected starts it again.
        startTitleBlink();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio469119_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
                
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when only a bind was requested, since bindService registered the
        // connection even before onServiceConnected.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        
        // The cached views are dropped, so the next updatePlayerUi and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Requires mounted external storage, a valid row and a non-live track. Without telephony only
     * the ringtone type is refused; notification and alarm sounds still go to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int ringtoneType) { 
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),  
                Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null; 
             
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder goes along with the item, as in the asset path
                            // built in onPrepareDialog.
                            setRingtoneIntent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", 
                                ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    } else {    
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Registers a fresh expander with the manager, carrying this screen's key and saved modes but
     * no resource data; the resource array ids travel in the intent. The manager saves after
     * expanding and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
            Audio469119_PlaylistManager.class);
        
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio469119/playlist_897458_532887_469119";
        pe.loadMode = LoadMode.AUTOMATIC;
        pe.shuffleMode = getSavedPlaylistMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.id = getClass().getName();
        Audio469119_PlaylistManager.setCurrentPlaylist(pe.build());
        
        expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469119_track_files);
        expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469119_track_titles);
        expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469119_track_descriptions);
        expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469119_track_types);
        expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469119_playlist.json");
        expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);
        
        showRefreshProgress();
    }
    
    /**
     * The playlist reaches the manager through its static current-playlist slot, set before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.action.SAVE", null, this, Audio469119_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469119_playlist.json");
        Audio469119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Ignores every broadcast while the service runs another playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                
                // The state arrives as an enum name; valueOf throws IllegalArgumentException on an
                // unknown name, and a null name throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                
                switch (state) {
                    // Playing redraws everything and stops the blink; Paused shows play and starts
                    // the blink.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time, and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                           
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Preparing shows the pause button before audio starts, so a second tap cannot
                    // send another play.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        
                        break;
                    }
                }
                
                // Every state change redraws the list so the row markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }               
            }
            else if ("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached, which is not the case
                // between onStop and the next updatePlayerUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder; while stopped with a real
                // title showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                  
            } else if ("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED".equals(action)) {               
            } else if ("com.dev.app.fadl.chakir.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorText = intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
            String action = intent.getAction();
                        
            if ("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.dev.app.fadl.chakir.SetRingtoneService.ERROR".equals(action)) {
                
            }      
        }
    }
        
    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a missing saved playlist starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
                
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = true;
                // Computed against the old playlist, before it is replaced: false with no service
                // or when the service holds a playlist that is not isSameAs the old one, and true
                // when the service has none. It is false whenever audioService is null, so the
                // handover below never runs without a service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode playlistMode = getSavedPlaylistMode();

                // The loaded playlist is read from the manager's static slot and given the stored
                // repeat and shuffle modes before it is shown or synced.
                Playlist updatedPlaylist = Audio469119_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
              
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    
                    // Writes the just-loaded playlist back through the manager.
                    savePlaylist();
                    
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {                   
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, a fresh expansion is started.
                expandPlaylist();
            } else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode playlistMode = getSavedPlaylistMode();

                Playlist updatedPlaylist = Audio469119_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());                   
                    
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager offered no playlist.
                hideRefreshProgress();
            } else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.fadl.chakir.Audio469119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING needs action,
                // since it ends the spinner started by expandPlaylist.
                PlaylistStatus status = null;
                String statusText = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }      
        }
    }
        
    /**
     * Builds the share text: the title, then the non-empty artist, album and year in parentheses,
     * then the uri if shareable. For example, title "Song", artist "A", year "1999" and no album
     * give "Song (A, 1999)". Without a title only the uri is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String partialTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {          
                StringBuilder titleBuilder = new StringBuilder(itemTitle);
                
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
    
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0; 
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0; 
                boolean hasYear = itemYear != null && itemYear.length() > 0; 
    
                if (hasArtist || hasAlbum || hasYear) {
                    titleBuilder.append(" (");
                    if (hasArtist) {
                        titleBuilder.append(itemArtist);
                        if (hasAlbum) {
                            titleBuilder.append(", ").append(itemAlbum);
                        }
                        if (hasYear) {
                            titleBuilder.append(", ").append(itemYear);
                        }
                    } else if (hasAlbum) {
                        titleBuilder.append(itemAlbum);
                        if (hasYear) {
                            titleBuilder.append(", ").append(itemYear);
                        }
                    } else if (hasYear) {
                        titleBuilder.append(itemYear);
                    }
                    titleBuilder.append(")");
                }
                
                partialTitle = titleBuilder.toString();

                if (item.isShareable()) {
                    if (partialTitle.length() > 0) {
                         partialTitle += " ";
                     }
                    partialTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                partialTitle = "";
                if (uri != null && uri.length() > 0) {
                    partialTitle = item.uri;
                }
            }
        }
        String listeningText = getString(R.string.listening_to, partialTitle);
        return listeningText;
    }
        
    @Override
    public void onDelayedAdLoad() {
        // Shows the ad in the content layout again after a delayed load.
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Fills the trackInfo fields for dialog 2 from a stream result and shows it. The work is
     * posted to the handler, so the dialog is handled on the main looper. Artist, album and year
     * are emptied because stream results do not carry them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {            
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);  
                    String trackTitle;
                    String trackInfoString;
                    // The check compares by reference against StreamInfo.empty(). With data, a
                    // non-empty stream title is added below the item title after two line breaks.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackTitle = trackInfo.getStreamTitle();
                        if (trackTitle.length() > 0) {
                            trackTitle = item.title + eol + eol + trackInfo.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoString = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol; 
                        trackInfoString += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, 
                            trackInfo.uniqueListeners) + eol; 
                        trackInfoString += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
                        trackInfoString += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol; 
                        trackInfoString += getString(R.string.metadata_bitrate, trackInfo.bitrate);                      
                    } else {
                        trackTitle = item.title;
                        trackInfoString = "";
                    }
                    
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }
            
    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                ShuffleMode currentMode = getSavedPlaylistMode();
  
                MenuItem modeItem = shuffleMode.findItem(
                    currentMode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                
                RepeatMode currentMode = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;
                // A mode without a case keeps repeat_mode_off checked.
                switch (currentMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem modeItem = repeatMode.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the view; for dialog 3 it starts the loader
     * for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                 TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                 if (titleView != null) {
                     String title = trackInfoTitle;
                     // An empty title shows the track_has_no_title text instead.
                     if (title == null || title.length() == 0) {
                         title = getString(R.string.track_has_no_title);
                     }
                     titleView.setText(title);
                 }

                 View heading = trackInfoView.findViewById(R.id.artist_heading);
                 View line = trackInfoView.findViewById(R.id.artist_line);
                 TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                 // Each of the five sections (artist, album, year, the trackInfoShoutcast block,
                 // description) shows its heading, divider and text only when its value is
                 // non-empty, and hides all three otherwise.
                 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                     if (heading != null) {
                         heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                         line.setVisibility(View.VISIBLE);
                     }

                     if (textView != null) {
                         textView.setText(trackInfoArtist);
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

                 heading = trackInfoView.findViewById(R.id.album_heading);
                 line = trackInfoView.findViewById(R.id.album_line);
                 textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                     if (heading != null) {
                         heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                         line.setVisibility(View.VISIBLE);
                     }

                     if (textView != null) {
                         textView.setText(trackInfoAlbum);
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

                 heading = trackInfoView.findViewById(R.id.year_heading);
                 line = trackInfoView.findViewById(R.id.year_line);
                 textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                 if (trackInfoYear != null && trackInfoYear.length() > 0) {

                     if (heading != null) {
                         heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                         line.setVisibility(View.VISIBLE);
                     }

                     if (textView != null) {
                         textView.setText(trackInfoYear);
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


                 heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                 line = trackInfoView.findViewById(R.id.shoutcast_line);
                 textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                     if (heading != null) {
                         heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                         line.setVisibility(View.VISIBLE);
                     }

                     if (textView != null) {
                         textView.setText(trackInfoShoutcast);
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

                 heading = trackInfoView.findViewById(R.id.description_heading);
                 line = trackInfoView.findViewById(R.id.description_line);
                 textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                     if (heading != null) {
                         heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                         line.setVisibility(View.VISIBLE);
                     }

                     if (textView != null) {
                         textView.setText(trackInfoDescription);
                         textView.setVisibility(View.VISIBLE);

                         final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                         if (scrollView != null) {
                             // Restoring the scroll is posted to the view's queue rather than done
                             // during preparation, and it runs only when a description is shown.
                             scrollView.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     scrollView.scrollTo(0, trackInfoScrollY);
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
         } else if (id == 3) {
            // Non-live items are read through a metadata loader (asset or file); live items fetch
            // an HTML page unless that uri failed before.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (!item.source.isLive()) {
                    pendingTrackInfoItem = item;
                    MetadataLoader.Listener listener = new MetadataLoader.Listener() {
                
                        // Builds up to three lines. For example, artist "A", album "B" and year
                        // 2001 give "A - B, 2001" on the first line; publisher and encoder form
                        // the second and the dates the third. Each line and separator appears only
                        // for the parts present.
                        @Override
                        public void onTrackInfoReady(TrackInfo trackInfo) {
                            String eol = System.getProperty("line.separator");

                            String artist = trackInfo.getArtist();
                            String album = trackInfo.getAlbum();
                            int year = trackInfo.getYear();
                            String description = trackInfo.getDescription();
                            String title = trackInfo.getTitle();
                            String date = trackInfo.getDate();
                            String encodedBy = trackInfo.getEncodedBy();
                            String orgDate = trackInfo.getOrigDate();
                            String publisher = trackInfo.getPublisher();

                            StringBuilder builder = new StringBuilder();
                            boolean added = false;  

                            if (artist != null && artist.length() > 0) {
                                builder.append(artist);
                                added = true;
                            }

                            if (album != null && album.length() > 0) {
                                if (added) {
                                    builder.append(" - ");
                                }
                                builder.append(album);
                                added = true;
                            }

                            // The loader reports a missing year as a value below 0, so only 0 and
                            // above are shown.
                            if (year > -1) {
                                if (added) {
                                    builder.append(", ");
                                }
                                builder.append(String.valueOf(year));
                                added = true;
                            }            

                            if (added) {
                                builder.append(eol);
                            }

                            added = false;

                            if (publisher != null && publisher.length() > 0) {
                                builder.append(getString(R.string.metadata_publisher ) + " ");
                                builder.append(publisher);
                                added = true;
                            }

                            if (encodedBy != null && encodedBy.length() > 0) {
                                if (added) {
                                    builder.append(", ");
                                }
                                builder.append(getString(R.string.metadata_encoded_by ) + " ");
                                builder.append(encodedBy);
                                added = true;
                            }

                            if (added) {
                                builder.append(eol);
                            }
                            added = false;

                            if (date != null && date.length() > 0) {
                                added = true;
                                builder.append(getString(R.string.metadata_date )  + " ");
                                builder.append(date);
                            }

                            if (orgDate != null && orgDate.length() > 0) {
                                if (added) {
                                    builder.append(", ");
                                }
                                builder.append(getString(R.string.metadata_original_date )  + " ");
                                builder.append(orgDate);
                            }

                            String complete = builder.toString();

                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year > -1 ? Integer.toString(year) : "";
                            trackInfoShoutcast = complete;
                            trackInfoDescription = description;
                            showingTrackInfo = true;

                            // The progress dialog is removed before dialog 2 is shown.
                            removeDialog(3);
                            showDialog(2);
                        }

                        @Override
                        public void onNoTrackInfoAvailable() {
                            showingTrackInfo = false;

                            removeDialog(3);

                            Toast.makeText(Audio469119.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onMetadataRetrieverError(Exception ex) {
                            showingTrackInfo = false;

                            removeDialog(3);

                            boolean handled = false;

                            // Messages containing either known phrase are shown with their text;
                            // all other errors get the generic message.
                            String message = ex.getMessage();                
                            if (message != null && message.length() > 0) {
                                if (message.indexOf("non-existing") != -1 
                                    || message.indexOf("Failed to instantiate or call setDataSource") != -1) {
                                    handled = true;
                                    Toast.makeText(Audio469119.this, getString(R.string.error_reading_metadata, message), 
                                        Toast.LENGTH_LONG).show();
                                }
                            }

                            if (!handled) {
                                Toast.makeText(Audio469119.this, R.string.error_reading_metadata, Toast.LENGTH_LONG).show();
                            }
                        }

                        // Called to release the pending item and loader reference.
                        @Override
                        public void cleanup() {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                        }
                    };

                    // Assets are opened as descriptors from the APK; file and remote paths go to
                    // FileMetadataTask with the uri string.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException eio) {
                            // A missing asset marks the uri as failed and shows the dialog with
                            // the item's own title and description only.
                            eio.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                     public void run() {
                                         removeDialog(3);

                                         lastFailedUrl = item.uri;
                                         showTrackInfo(item, StreamInfo.empty());
                                     }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                } else {
                    // A live item whose uri already failed skips the fetch and goes straight to
                    // showTrackInfo with empty stream data.
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataLoader.Listener listener = new MetadataLoader.Listener() {

                            public void onContentRetrieved(String content) {
                                showingTrackInfo = false;

                                removeDialog(3);
                        
                                // All fields are read from span elements inside the "container"
                                // div; without that div the dialog shows no stream data.
                                String container = HtmlParser.getTag(content, "div", "container");

                                boolean hasResult = false;

                                StreamInfo trackInfo = new StreamInfo();

                                if (container != null) {
                                    String currentListeners = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"current_listeners\""));
                                    String peakListeners = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"peak_listeners\""));
                                    String maxListeners = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"max_listeners\""));
                                    String totalListeners = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"unique_listeners\""));
                                    String bitrate = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"bitrate\""));
                                    String online = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"uptime\""));
                                    String metadata = trim(HtmlParser.getTag(container, "span", 
                                        "id=\"metatitle\""));

                                    // Strips a label from span text of four or more characters by
                                    // taking what follows the first ": " found from index 3. For
                                    // example, "Listeners: 12" has ": " at 9, and 11 < 13, so the
                                    // value becomes "12"; text ending in ": " becomes "0".
                                    int index = 0;
                                    if (currentListeners != null && currentListeners.length() >= 4) {
                                        index = currentListeners.indexOf(": ", 3);
                                        if ((index + 2) < currentListeners.length()) {
                                            currentListeners = currentListeners.substring(index + 2);
                                        } else {
                                            currentListeners = "0";
                                        }
                                    }
                                    // A value that does not parse as an integer leaves
                                    // currentListeners as StreamInfo.empty() set it. The exception
                                    // is dropped and the dialog still shows. The three counters
                                    // below follow the same rule.
                                    int listeners = 0;
                                    try {
                                        listeners = Integer.parseInt(currentListeners);
                                        trackInfo.currentListeners = listeners;
                                    } catch (NumberFormatException nfe) {
                                    }

                                    index = 0;
                                    if (peakListeners != null && peakListeners.length() >= 4) {
                                        index = peakListeners.indexOf(": ", 3);
                                        if ((index + 2) < peakListeners.length()) {
                                            peakListeners = peakListeners.substring(index + 2);
                                        } else {
                                            peakListeners = "0";
                                        }
                                    }
                                    int peak = 0;
                                    try {
                                        peak = Integer.parseInt(peakListeners);
                                        trackInfo.peakListeners = peak;
                                    } catch (NumberFormatException nfe) {
                                    }

                                    index = 0;
                                    if (maxListeners != null && maxListeners.length() >= 4) {
                                        index = maxListeners.indexOf(": ", 3);
                                        if ((index + 2) < maxListeners.length()) {
                                            maxListeners = maxListeners.substring(index + 2);
                                        } else {
                                            maxListeners = "0";
                                        }
                                    }
                                    int max = 0;
                                    try {
                                        max = Integer.parseInt(maxListeners);
                                        trackInfo.maxListeners = max;
                                    } catch (NumberFormatException nfe) {
                                    }

                                    index = 0;
                                    if (totalListeners != null && totalListeners.length() >= 4) {
                                        index = totalListeners.indexOf(": ", 3);
                                        if ((index + 2) < totalListeners.length()) {
                                            totalListeners = totalListeners.substring(index + 2);
                                        } else {
                                            totalListeners = "0";
                                        }
                                    }
                                    int total = 0;
                                    try {
                                        total = Integer.parseInt(totalListeners);
                                        trackInfo.uniqueListeners = total;
                                    } catch (NumberFormatException nfe) {
                                    }

                                    index = 0;
                                    int endIndex = -1;
                                    if (bitrate != null && bitrate.length() >= 4) {
                                        index = bitrate.indexOf(": ", 3);
                                        if ((index + 2) < bitrate.length()) {
                                            bitrate = bitrate.substring(index + 2);
                                        } else {
                                            bitrate = "0";
                                        }
                                        // The bitrate also loses a trailing " kbps", so "Bitrate:
                                        // 128 kbps" becomes "128 kbps" and then "128".
                                        endIndex = bitrate.indexOf(" kbps");
                                        if (endIndex != -1) {
                                            bitrate = bitrate.substring(0, endIndex);
                                        }
                                    }
                                    int bitrateValue = 0;
                                    try {
                                        bitrateValue = Integer.parseInt(bitrate);
                                        trackInfo.bitrate = bitrateValue;
                                    } catch (NumberFormatException nfe) {
                                    }

                                    if (online != null) {
                                        // online becomes 1 only when the uptime span contains
                                        // "Stream is online"; a missing span leaves it as
                                        // StreamInfo set it.
                                        trackInfo.online = online.indexOf("Stream is online") != -1 ? 1 : 0;
                                    }

                                    if (metadata != null) {
                                        trackInfo.setStreamTitle(metadata);
                                    }

                                    // A found container counts as a result even if every span
                                    // inside it was missing.
                                    hasResult = true;
                                }

                                if (hasResult) {
                                    showTrackInfo(item, trackInfo);
                                } else {
                                    showTrackInfo(item, StreamInfo.empty());
                                }                           
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }

                            // Records the uri as failed, so the next request for it skips the
                            // fetch, and shows the item description or a no-info toast.
                            public void onContentFetchFailed() {
                                showingTrackInfo = false;
                                
                                removeDialog(3);

                                lastFailedUrl = item.uri;

                                String serviceText = null;
                                if (item.description != null && item.description.length() > 0) {
                                    serviceText = item.description;
                                }

                                Toast.makeText(Audio469119.this, 
                                    serviceText != null && serviceText.length() > 0 ? serviceText : 
                                    getString(R.string.track_has_no_info), Toast.LENGTH_LONG).show();
                                
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                            }

                            @Override
                            public void cleanup() {}
                        };

                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;

                        htmlTask.execute(new String[] { item.uri });
                        // Returns so the empty-info call below runs only for uris that already
                        // failed.
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                // With no pending item, the progress dialog is simply removed, through the
                // handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Transport buttons act on the service when it runs this playlist; otherwise previous and next
     * only move the local playlist's position and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        } 
        
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, then starts the current index, or
                // 0 without a playlist.
                audioService.setPlaylist(playlist); 
                audioService.startIndex = 0;
                
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", 
                    playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
               
                startService(serviceIntent);
                
                getEventName();
                getActivityTitleForAnalytics();     
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } 
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its
            // toast.
            RepeatMode repeatMode = getSavedRepeatMode(); 
            switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
            }
            
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            ShuffleMode playlistMode = getSavedPlaylistMode();
            switch (playlistMode) {
                case SEQUENTIAL: {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                }
                default: {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            }
        }
    }        
   
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return; 
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Track to start once the playlist and service are both ready, from the AutoPlayTrack extra;
     * -1 means none, and it is consumed once used.
     */
    private int autoPlayTrackIndex = -1;

}
