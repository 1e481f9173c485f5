package com.dev.app.fadl.chakir;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.Color;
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
 * An activity which uses PlaylistAdapter to display the items of a playlist of
 * audio files, together with playback controls.
 */
public class Audio469123 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	// Context menu groups
	private static final int MENU_GROUP_ID_RINGTONE = 1;
	/**
	 * Group ids tell onContextItemSelected which action a context menu item stands for, while the
	 * item id carries the track index, so each group id must differ from every other group id.
	 * onCreateItemContextMenu adds items for the track info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int MENU_GROUP_ID_ALARM = 3;
	private static final int MENU_GROUP_ID_SHARE = 4;
	private static final int MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int MENU_GROUP_ID_ADD_TO_QUEUE = 11;
	private static final int MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int MENU_GROUP_ID_CANCEL = 13;
	private static final int MENU_GROUP_ID_PLAY = 14;
	private static final int MENU_GROUP_ID_PLAY_ASSET = 15;
	private static final int MENU_GROUP_ID_PAUSE = 16;
	private static final int MENU_GROUP_ID_STOP = 17;
	private static final int MENU_GROUP_ID_RESET = 18;
	private static final int MENU_GROUP_ID_DELETE = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_WRITE_RINGTONE_STORAGE = 1;
	/**
	 * These codes travel as pendingRequestCode through requestRingtoneWithPermission, the system
	 * permission prompt and onActivityResult, and each one selects the ringtone type passed to
	 * setAsRingtone. They reuse the values 1 to 3 of the menu groups, but the two sets are never
	 * compared with each other.
	 */
	private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_STORAGE = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM_STORAGE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the waiting ringtone request.
	 */
	private static final int MARSHMALLOW_WRITE_SETTINGS_REQUEST = 50;

	// State
	private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();
	private static boolean initialized = true;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the resource arrays describe a playlist that must be expanded through the playlist
	 * manager. When true, the playlist is loaded from and saved to a file, onRestart reloads it
	 * and onStop saves it. The value is kept across recreation in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show the refresh spinner that was made before the refresh menu item
	 * existed, so onCreateOptionsMenu can show the spinner once the item is created.
	 */
	private boolean refreshProgress;
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when there is none. Whichever of
	 * refreshList and onServiceConnected first has both a playlist and a service reference
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack;
	private int displayRotation;

	// Views
	private int toolbarColor;
	/**
	 * Looked up again on every updateUi call and cleared in onStop. POSITION_CHANGED broadcasts
	 * are ignored while it is null.
	 */
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The trackInfo fields hold what the track info dialog (id 2) displays. onPrepareDialog reads
     * them and onSaveInstanceState stores them, so the dialog shows the same content after
     * recreation.
     */
    int trackInfoScrollY;
 	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
 	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
 	/**
 	 * The track whose metadata is being fetched while the progress dialog (id 3) is up. It is
 	 * saved with the instance state, and a restored non-null value makes onCreate treat track info
 	 * as showing.
 	 */
 	AudioItem pendingTrack;
 	/**
 	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
 	 * onDestroy, and showTrackInfo clears it when a result arrives.
 	 */
 	MetadataLoader trackInfoLoader;
 	/**
 	 * Set from the html argument of a live-stream metadata callback; onPrepareDialog skips a new
 	 * fetch when a live track's uri equals it. It is volatile because a loader callback writes it
 	 * and the UI thread reads it.
 	 */
 	volatile String lastFailedUrl;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
	 * onSaveInstanceState captures the description scroll position only while it is set.
	 */
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * -1 means not yet resolved. onCreate replaces it with AppInfo.getAccentColor, and it is then
	 * passed to AppInfo.getAppName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Shared with the PlaylistAdapter. onServiceConnected may replace it with the service's own
	 * instance, and index changes made here and in the service then act on one object.
	 */
	private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives.
     */
    private boolean serviceBound;
    /**
     * serviceStarted marks that bindService has been issued. onStop unbinds when either flag is
     * set, so a bind that is still in flight is released too.
     */
    private boolean serviceStarted;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the boolean that bindService returned for the cache service, so onStart binds only
     * once and onStop unbinds only what was bound.
     */
    private boolean cacheBound;
    private AudioCacheListener pendingAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These feature switches are all true here. They gate the matching context menu entries and
     * their handlers, and shareMenuEnabled gates the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    /**
     * -1 means no ringtone request is waiting. Both values are set before a permission dialog or
     * the settings screen opens, and onActivityResult or onRequestPermissionsResult reads them
     * back, because those callbacks bring back only a request code.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tints used until applyThemeColors replaces both. The shuffle and repeat indicators use
     * activeIconColor and the other controls use primaryIconColor.
     */
    private int primaryIconColor = -536870913;
    private int activeIconColor = -536870913;

    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
	/**
	 * Phase of the blinking current-time text, flipped on each blinker tick.
	 */
	private boolean blinkVisible;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with the no_track string to decide whether a newer title may
	 * overwrite it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created in the field initializer, so it is bound to the main thread, which constructs
	 * activities. showTrackInfo and onPrepareDialog post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Drives the Runnable below. The Paused handlers start it, and stopBlinking stops it.
	 */
	private BlinkTimer blinker;

	{
		// Instance initializer. It runs before onCreate and sets the defaults that the lifecycle
		// methods test, such as -1 for no auto-play track and STREAM as the player type.
		serviceBound = false;
		serviceStarted = false;
		playerType = PlayerType.STREAM;
		toast = null;
        autoPlayTrack = -1;
        autoPlayPending = false;
        displayRotation = -1;
        blinkVisible = false;
        // Each tick shows the time if the last tick hid it and hides it otherwise, so the current
        // time flashes while playback is paused. stopBlinking ends this and leaves the text
        // visible.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // setCurrentTimeText looks the text view up lazily, so ticks before that lookup do
                // nothing.
                if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
                }
            }
        });
	}

	/**
	 * Builds some text describing a track in a form which can be sent as an
	 * SMS text message or e-mail.
	 *
	 * @param item The AudioItem whose text is needed.
	 * @return A String which is suitable for sending via a SEND Intent.
	 */
	private String buildListeningText(AudioItem item) {
		// Worked example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
		// 1999)"; adding album "Live" gives "Song (Live, Band, 1999)". A shareable item then gets
		// a space and its uri appended. A missing title falls back to the uri alone, a null item
		// leaves the text empty, and in every case the result passes through the listening_to
		// format string.
		String text = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				text = item.title;
				boolean haveAlbum = ((item.album != null) && (item.album.length() > 0));
				boolean haveArtist = ((item.artist != null) && (item.artist.length() > 0));
				boolean haveYear = ((item.year != null) && (item.year.length() > 0));
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty, and the ones present are joined by ", " in that order.
				if (haveAlbum || haveArtist || haveYear) {
					text += " (";
					if (haveAlbum) {
						text += item.album;
						if (haveArtist) {
							text += ", " + item.artist;
						}
						if (haveYear) {
							text += ", " + item.year;
						}
					}
					else if (haveArtist) {
						text += item.artist;
						if (haveYear) {
							text += ", " + item.year;
						}
					}
					else if (haveYear) {
						text += item.year;
					}
					text += ")";
				}
				// The uri is appended only for items that report themselves shareable.
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else { // No valid track title
				// Without a title the uri is used as it is, with no shareable check.
				if ((item.uri != null) && (item.uri.length() > 0)) { // Use Web page URL
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Requests permission to access external storage.
	 *
	 * @param requestCode An application-specific request code.
	 */
	private void requestRingtoneWithPermission(final int requestCode, final int trackIndex) {
		// Stored before anything else, because the rationale dialog and the system prompt answer
		// later through callbacks that read these fields rather than the parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Working with external storage needs runtime permissions in Android 6 (Marshmallow) or later.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// showConfirmDialog attaches this listener to both buttons. The positive
						// button asks for the permission, and the negative button lands in default
						// and drops the waiting request.
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, so
								// onRequestPermissionsResult receives the same code that selects
								// the ringtone type.
								ActivityCompat.requestPermissions(Audio469123.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Back or a touch outside cancels the dialog, which also drops the waiting
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
				// (requestCode is passed to onRequestPermissionsResult as a parameter.)
			}
			else {
				// No explanation needed - request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (requestCode) {
				// The permission is already held, so the request completes at once and the pending
				// values are cleared right after.
				case PERMISSION_REQUEST_WRITE_RINGTONE_STORAGE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_WRITE_NOTIFICATION_STORAGE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_WRITE_ALARM_STORAGE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Requests loading of this Activity's saved playlist.
	 */
	private void loadPlaylist(long maxAge) {
        // The reply comes to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist. maxAge is sent as milliseconds.
        // Callers pass DateUtils.DAY_IN_MILLIS or 0.
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.action.LOAD", null, this, Audio469123_PlaylistManager.class);
		// expandPlaylist, savePlaylist and the queue load intent use the same file name, so every
		// path reads and writes one saved playlist.
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469123_playlist.json");
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

	/**
	 * Clears the loader and pending track first, so onSaveInstanceState no longer records a fetch
	 * in progress and cancelling the progress dialog does nothing. The dialog work is posted to
	 * the handler so it runs on the UI thread, whatever thread delivers the metadata callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		trackInfoLoader = null;
		pendingTrack = null;
		if (handler != null) {
			// We need to do this on the foreground UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog and discards it, so the next showDialog(3) builds
					// a fresh one.
					Audio469123.this.removeDialog(3);

					String title;
					String serverInfo = "";
					// The comparison is by reference, so only the shared StreamInfo.empty()
					// instance counts as having no server data.
					if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
						// Example: item title "Track" and stream title "Live Now" give "Track",
						// two line separators, then "Live Now"; an empty stream title leaves just
						// "Track".
						String EOL = System.getProperty("line.separator");
						if (trackInfo.getStreamTitle().length() > 0) {
							title = item.title + EOL + EOL + trackInfo.getStreamTitle();
						}
						else {
							title = item.title;
						}
						// Any non-zero online value counts as online. The server info then lists
						// status, current and unique listeners, peak, maximum and bitrate, one to
						// a line.
						if (trackInfo.online != 0) {
							serverInfo = getString(R.string.metadata_status_online);
						}
						else {
							serverInfo = getString(R.string.metadata_status_offline);
						}
						serverInfo += EOL
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(trackInfo.currentListeners),
										Integer.valueOf(trackInfo.uniqueListeners)) + EOL
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(trackInfo.peakListeners)) + EOL
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(trackInfo.maxListeners)) + EOL
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(trackInfo.bitrate));
					}
					else {
						title = item.title;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = serverInfo;
					// Artist, album and year are blanked here, so the dialog shows only title,
					// server info and description for a new result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts the description scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) builds the dialog once through onCreateDialog, and
					// onPrepareDialog fills it from the trackInfo fields each time it is shown.
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL paints the icon in activeIconColor and SHUFFLE in primaryIconColor, so the colour
	 * alone tells the two modes apart. The default branch matches SEQUENTIAL.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

	/**
	 * The mode is written to this activity's playlist and to the service's playlist, the icon is
	 * updated, and the mode is stored under PLAYLIST_MODE, which getShuffleMode reads back when
	 * later playlists are built. The optional message appears as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

		// Get audioService.getPlaylist()
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles the service's playlist only when hasSameTracks
			// reports a difference from this playlist, or when there is no local playlist;
			// otherwise the service's order is left as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentFromPlaylist = (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true);
				if (differentFromPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before it returns, so the stored mode is on disk once this method
				// finishes.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeIconColor, ONE_TRACK shows the repeat-one icon in
	 * primaryIconColor, and ALL_TRACKS shows the plain icon in primaryIconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	/**
	 * The service takes the mode through setRepeatMode and the local playlist through its field.
	 * The mode is also stored under REPEAT_MODE for getRepeatMode, and an optional message appears
	 * as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share okListener, so callers tell them apart by checking for BUTTON_POSITIVE.
	 * The cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playback is on and the service is playing this activity's
	 * playlist; in every other case the play button shows. The buttons are looked up lazily and
	 * cached in fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && this.isPlaybackOfPlaylist()) {
			if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastFailedUrl; null never counts as new.
	 */
	private boolean isNewFailedUrl(String url) {
		return ((url != null) && !url.equals(lastFailedUrl));
	}

	/**
	 * Opens the system screen where the user can let this app modify system settings, used when
	 * canWriteSettings is false. When the user returns, onActivityResult continues with the
	 * storage permission step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this application rather than
						// the general list.
						intent.setData(Uri.parse("package:com.dev.app.fadl.chakir"));
						startActivityForResult(intent, MARSHMALLOW_WRITE_SETTINGS_REQUEST);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service, trying to keep the service's current track selected in it.
	 * If the service's playlist neither matches this.playlist nor is the same as newPlaylist, the
	 * method returns and the service keeps its own playlist. A null service playlist skips the
	 * matching, and the new list is handed over directly.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int playIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when the item at that index is the
					// service's current item. Otherwise the current item is searched for in
					// newPlaylist, first as an item and then by uri, and the index is applied only
					// if isValidIndex accepts it.
					if ((playIndex == -1) || !AudioItem.tracksMatch(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem localItem = audioService.getCurrentItem();
						if (localItem != null) {
							playIndex = newPlaylist.indexOf(localItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(localItem.uri);
							}
						}
						else {
							playIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				// Copies the service's playback state into the new playlist before the playlist is
				// handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every playlist hand-over in this activity also resets startIndex to 0.
			audioService.startIndex = 0; // Start with the first track
		}
	}

	/**
	 * Null or empty messages are ignored. The toast is created once with empty text, and later
	 * calls only change its text and show it again.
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

	private void setTotalTimeText(String timeCode) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeCode);
        }
    }

	/**
	 * Color.WHITE stands for "no colour supplied": the primary tint then comes from the toolbar
	 * theme style and keeps its previous value when that attribute resolves to 0, while any other
	 * colour is used directly. activeIconColor becomes the style's secondary colour and stays
	 * equal to the primary tint when the attribute resolves to 0.
	 */
	private void applyThemeColors(int newPrimaryColor) {
		if (newPrimaryColor == Color.WHITE) {
			int widgetThemeStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (widgetThemeStyleId != 0) {
				primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, widgetThemeStyleId));
			}
		} else {
			primaryIconColor = newPrimaryColor;
		}
		activeIconColor = primaryIconColor;

		int widgetThemeStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (widgetThemeStyleId != 0) {
			activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, widgetThemeStyleId), primaryIconColor);
		}

		ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryIconColor);
		}
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryIconColor);
		}
		ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and for TYPE_RINGTONE a telephony-capable device; each failure shows its own
	 * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
	 * type, and it reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (item.source.isLive()) { // Live streams can't be used as ringtones
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// isGsmPhone is false only when a TelephonyManager exists and reports
						// PHONE_TYPE_NONE. Notification and alarm sounds skip this check.
						if (!isGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(Audio469123.this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeCode) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeText != null) {
			currentTimeText.setText(timeCode);
		}
	}

	/**
	 * Selects the track locally. Then, if the adapter has an item at that index and a service
	 * reference is held, it hands the whole playlist to the service and sends a play command that
	 * names the track. It needs recyclerView, which onCreate sets; without a service reference
	 * only the local selection changes.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0; // Start with current track
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, Audio469123.this, audioService.getClass());
			intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", trackIndex);
			startService(intent);

            // Nulling titleText makes the next setTrackTitle look the view up again.
            titleText = null;
			// When the connection has dropped, the same intent binds again and onServiceConnected
			// refreshes the UI; otherwise updateUi runs now.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateUi();
			}
        }
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	// Event name used for analytics
	private static String analyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Builds a playlist from the key, the stored modes and this class name as id, and registers it
	 * as the manager's current playlist. It then asks the manager to fill that playlist from the
	 * four resource arrays and save it afterwards. The refresh spinner stays until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469123_PlaylistManager.class);
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.key = "Audio469123/playlist_897458_532887_469123";
		e.loadMode = Playlist.LoadMode.AUTOMATIC;
		e.shuffleMode = getShuffleMode();
		e.repeatMode = getRepeatMode();
		// The class name becomes the playlist id, which the add-to-queue action passes on as
		// PLAYLIST_ID.
		e.id = getClass().getName();

		Playlist newPlaylist = e.build();
		Audio469123_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469123_track_files);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469123_track_titles);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469123_track_descriptions);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469123_track_types);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469123_playlist.json");
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, with this activity as click listener and context menu
	 * creator, or points the existing adapter at the current playlist. It then scrolls to the row
	 * saved by savePlaybackState and runs any waiting auto-play.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469123);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		// getPreferences is this activity's private file, separate from the named file that
		// getAppPreferences opens.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (this.audioService != null)) {
			// Auto-play starts only when the service is stopped, or is paused on a different
			// playlist, so it never interrupts playback already running. Example: AutoPlayTrack 2
			// with a stopped service calls playTrack(2); with the service playing, nothing is
			// played. Both cases clear the request.
			if (this.autoPlayTrack >= 0) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean sameAsPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean sameAsPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dev.app.fadl.chakir.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when it is absent. valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The fallbacks below are
	 * reached only when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		// Shouldn't happen:
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode, for PLAYLIST_MODE, and defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		// Shouldn't happen:
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, which refreshList
	 * later scrolls back to. The playlist's playback state and current index are stored with it.
	 * Nothing is written while the layout manager is unset.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Negative indexes are ignored; a row click starts that track at once.
     */
    @Override
    public final void onItemClick(int indexInPlaylist) {
        if (indexInPlaylist < 0) {
            return;
        }

        playTrack(indexInPlaylist);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track index, which onContextItemSelected reads back. The ringtone
     * entry appears only on telephony-capable devices, the same check setAsRingtone makes.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
				}
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (isGsmPhone()) {
                        menu.add(MENU_GROUP_ID_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_ID_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ID_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469123_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The grant is checked with canWriteSettings rather than from resultCode. If it is granted and
	 * a request is waiting, the chain moves on to the storage permission step; otherwise the
	 * waiting request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case MARSHMALLOW_WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						this.requestRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current track, or track 0 when there
     * is no playlist. Prev and next go to the service only when it is playing this playlist;
     * otherwise they move the local selection and redraw the list. The shuffle indicator toggles
     * between SEQUENTIAL and SHUFFLE, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each change with a toast.
     */
    @Override
	public void onClick(View v) {
		// Handle clicks for all these buttons.
		if (v != null) {
			switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // Start with current track

                        Intent intent = new Intent(
                                audioService.getPlayAction(), null, Audio469123.this, audioService.getClass());
						int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                        startService(intent);
						analyticsEventName();
						getActivityTitleForAnalytics();
                    }
					break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, Audio469123.this, audioService.getClass());
                        startService(intent);
                    }
					break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, Audio469123.this, audioService.getClass());
                        startService(intent);
                    }
					break;

                case R.id.prev:
                    // isPlaybackOfPlaylist is true only with a non-null audioService, so its
                    // actions can be read here.
                    if (this.isPlaybackOfPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getPrevAction(), null, Audio469123.this, audioService.getClass());
                        startService(intent);
                    }
					else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
						else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
					break;

                case R.id.next:
                    if (this.isPlaybackOfPlaylist()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(), null, Audio469123.this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
						else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
					break;

				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
				}
				break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // The item id is the track index set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int localPosition = menuItem.getItemId();
        if (localPosition != -1) {
			switch (menuItem.getGroupId()) {
                case MENU_GROUP_ID_RINGTONE:
                    // Ringtone-type actions need write-settings permission first. With it, the
                    // storage permission step runs; without it, the settings screen opens and
                    // onActivityResult continues the chain.
                    if (ringtoneEnabled) {
						if (canWriteSettings()) {
							this.requestRingtoneWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE_STORAGE, localPosition);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE_STORAGE, localPosition);
						}
					}
					break;

                case MENU_GROUP_ID_NOTIFICATION:
                    if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtoneWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_STORAGE, localPosition);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_STORAGE, localPosition);
						}
					}
					break;

                case MENU_GROUP_ID_ALARM:
                    if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtoneWithPermission(PERMISSION_REQUEST_WRITE_ALARM_STORAGE, localPosition);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_STORAGE, localPosition);
						}
					}
					break;

                // Shares text from buildListeningText through an ACTION_SEND intent of type
                // text/plain, or shows a toast when the playlist or the item is missing.
                case MENU_GROUP_ID_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        int msgId = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(localPosition);
                            if (item != null) {
                                String text = buildListeningText(item);
                                // Falls back to the app name so the shared text is never empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
								msgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
							msgId = R.string.error_no_playlist;
                        }

                        if (msgId != 0) {
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

				// Both play groups play the track at the item's index.
				case MENU_GROUP_ID_PLAY:
                case MENU_GROUP_ID_PLAY_ASSET:
					playTrack(localPosition);
					handled = true;
					break;

				// Only remote, non-live items are downloaded. A bound cache service is called
				// directly; otherwise an intent starts the service with autoplay off.
				case MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(localPosition);
						if ((item != null) && item.isRemote() && !item.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri);
                            }
							else {
                                Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", item.uri);
								intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
					break;

				case MENU_GROUP_ID_CANCEL:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(localPosition);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
					break;

				// When the service holds this playlist and the track is playable, playback is
				// rewound to 0 and the track's saved progress is cleared. Otherwise only the saved
				// progress is cleared, which needs the cache service. The list is redrawn only
				// when something changed.
				case MENU_GROUP_ID_RESET:
                {
                    boolean update = false;
                    if ((this.audioService != null) && (playlist != null)) {
                        boolean sameAsPlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                        if (sameAsPlaylist && playlist.isPlayable(localPosition)) {
                            audioService.startIndex = 0; // Start with the first track
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(localPosition), 0);
                            }
                            update = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(localPosition), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
				break;

				case MENU_GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(localPosition);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
					break;

				// Pause and stop act only when the service's playlist is this one. sameAsPlaylist
				// is false when playlist is null, so isPlayable is never called on null.
				case MENU_GROUP_ID_PAUSE:
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameAsPlaylist = (playlist != null ? playlist.isSameAs(servicePlaylist) : false);
                        if (sameAsPlaylist && playlist.isPlayable(localPosition)) {
                            audioService.startIndex = 0; // Start with the first track
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, Audio469123.this, audioService.getClass());
                            startService(intent);
                        }
                    }
					break;

				case MENU_GROUP_ID_STOP:
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameAsPlaylist = (playlist != null ? playlist.isSameAs(servicePlaylist) : false);
                        if (sameAsPlaylist && playlist.isPlayable(localPosition)) {
                            audioService.startIndex = 0; // Start with the first track
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, Audio469123.this, audioService.getClass());
                            startService(intent);
                        }
                    }
					break;

				// The track is stored and dialog 3 is shown; its onPrepareDialog starts the
				// metadata fetch.
				case MENU_GROUP_ID_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem item = playlist.getItem(localPosition);
						if (item != null) {
							item.source.isLive();
							this.pendingTrack = item;
							this.showDialog(3);
						}
                    }
					break;

                // For a remote, non-live track, builds a PendingIntent that plays it through
                // AudioService with this playlist's id and manager prefix, plus a second
                // PendingIntent that reloads the saved playlist. The play intent is handed to the
                // cache service as the autoplay intent of a download of the track.
                case MENU_GROUP_ID_ADD_TO_QUEUE:
                {
                    if (this.playlist != null) {
                        AudioItem item = playlist.getItem(localPosition);
                        if (item != null) {
                            if (item.isRemote() && !item.source.isLive()) {
                                // Each PendingIntent gets its own request code from
                                // NotificationIds.next(), because PendingIntents whose intents
                                // differ only in extras and share a request code count as the same
                                // one.
                                int queuePlayRequestCode = NotificationIds.next();
                                Playlist queuePlaylist = this.playlist;
                                String title = item.title;
                                Intent queueIntent = new Intent("com.dev.app.fadl.chakir.audio.action.PLAY", null, Audio469123.this, AudioService.class);
                                queueIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", localPosition);
                                queueIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                                if (queuePlaylist != null) {
                                    String ownerName = queuePlaylist.id;
                                    queueIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", ownerName);
                                }
                                String prefix = Audio469123_PlaylistManager.getActionPrefix();
                                queueIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if ((title != null) && !title.isEmpty()) {
                                    queueIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE", title);
                                }
                                Intent queueLoadIntent = Audio469123_PlaylistManager.createLoadIntent(Audio469123.this, "Audio469123_playlist.json");
                                int queueLoadRequestCode = NotificationIds.next();
                                PendingIntent queueLoadPendingIntent = PendingIntent.getService(Audio469123.this, queueLoadRequestCode, queueLoadIntent, 0);
                                queueIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT", queueLoadPendingIntent);
                                PendingIntent queuePlayPendingIntent = PendingIntent.getService(Audio469123.this, queuePlayRequestCode, queueIntent, 0);
                                // If no PendingIntent could be created, a toast reports that the
                                // audio service could not start.
                                if (queuePlayPendingIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(item.uri, false, true, queuePlayPendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT", queuePlayPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    handled = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
				break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			// Only the play and queue actions set handled, and it controls only the analytics
			// calls; every recognised group returns true.
			if (handled) { // Report that a menu item was selected
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

    /**
     * Setup order: inflate the control bar, wire its buttons, set up the list, restore saved
     * state, read the auto-play extra, then obtain the playlist.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469123_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it an id from the stub.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // The recyclerView views are fixed-size. Will probably improve performance.
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Restore saved state
		boolean savedShowingTrackInfo = false;
		// A restored pending track also counts as showing track info, which makes the saved
		// playlist load below with a maximum age of 0.
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = savedShowingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				savedShowingTrackInfo = true;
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

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check Intent extras
		Intent intent = getIntent();
		// Read only on a fresh start, so recreation from saved state does not repeat the
		// auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Create or find a Playlist
		if (!Audio469123_PlaylistManager.isExpanding(this)) {
			// Reached only when the manager is not already expanding; the track type and file
			// arrays decide whether the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio469123_track_types, R.array.Audio469123_track_files);
			// A built-in playlist is loaded from its saved file, accepting one day
			// or 0 while track info is restored. Otherwise the playlist is built directly from the
			// resource arrays.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(savedShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				e.key = "Audio469123/playlist_897458_532887_469123";
				Playlist.PlaylistExpander expander = e.fromResources(this,
						R.array.Audio469123_track_files,
						R.array.Audio469123_track_titles,
						R.array.Audio469123_track_descriptions,
						R.array.Audio469123_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		else { // Re-attach to load operation
            // An expansion is already running, so its PLAYLIST_EXPANDED broadcast will supply the
            // playlist. Expandability is recomputed only without saved state, and the spinner
            // comes back while the manager is saving.
            if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio469123_track_types, R.array.Audio469123_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio469123_PlaylistManager.isSaving(this)) {
                showRefreshProgress();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the default display's rotation at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// WHITE makes applyThemeColors use theme-derived colours; onToolbarSwatchReady may later
		// supply a real colour.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * A managed dialog is built once per id until removeDialog discards it, so all per-show
	 * content is set in onPrepareDialog. Id 2 is the track info view and id 3 the progress dialog
	 * shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio469123.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio469123.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case 3: {
				String message = getString(R.string.getting_track_info);
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(message);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and drops the dialog only while a loader is
						// running.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrack = null;
							Audio469123.this.removeDialog(3);
						}
					}
				});
				dialog = pd;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * The share item is forced onto the toolbar when sharing is enabled. The refresh item is kept
     * only with needRefreshAction, and a spinner requested earlier through refreshProgress is
     * shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);
			if (refreshProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the pending track and the service reference
	 * before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrack = null;

		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * handled starts true, and any case that leaves it false passes the item on to the superclass.
	 * The shuffle cases set it false after applying the mode, so the superclass sees those items
	 * too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll row is saved before the expansion replaces the list, so refreshList
				// can return to it.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (this.playlist != null) {
					setRepeatMode(repeatMode, null);
                }
                else {
					handled = false;
                }
            }
			break;

			case R.id.repeat_mode_single:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (this.playlist != null) {
					setRepeatMode(repeatMode, null);
                }
                else {
					handled = false;
                }
            }
			break;

			case R.id.repeat_mode_all:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (this.playlist != null) {
					setRepeatMode(repeatMode, null);
                }
                else {
					handled = false;
                }
            }
			break;

			case R.id.share:
				String text = "";
				// Example: the service plays "Song" from a shareable item with uri U, and the text
				// is the listening_to string for "Song", a space, then U. Without a service track
				// the playlist's current item is used, and with nothing at all the app name is
				// used.
				if ((audioService != null) && audioService.hasTrack()) { // Currently playing audio
					String title = audioService.getTrackTitle();
					// The no_track placeholder is never shared as a title.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				// Fall back to the current track in the playlist
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentTrack = playlist.getCurrentItem();
					text = buildListeningText(currentTrack);
				}
				// Fall back to the accent text
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
            }
			break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
            }
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the row that refreshList restores current.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2:
				// Each section's heading, divider line and text are shown or hidden together, and
				// a section is shown only when its string is non-empty. Nothing is filled in when
				// showingTrackInfo is false or the view was never inflated.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView txt;
					boolean empty;

					txt = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						String text;
						// An empty title shows the track_has_no_title string instead.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text = trackInfoTitle;
						}
						else {
							text = getString(R.string.track_has_no_title);
						}
						txt.setText(text);
					}

					View textHeading = trackInfoView.findViewById(R.id.artist_heading);
					View textLine = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
					empty = ((trackInfoArtist == null) || (trackInfoArtist.length() == 0));
					if (!empty) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.album_heading);
					textLine = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView)trackInfoView.findViewById(R.id.album_text);
					empty = ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0));
					if (!empty) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.year_heading);
					textLine = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView)trackInfoView.findViewById(R.id.year_text);
					empty = ((trackInfoYear == null) || (trackInfoYear.length() == 0));
					if (!empty) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					textLine = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					empty = ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0));
					if (!empty) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.description_heading);
					textLine = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView)trackInfoView.findViewById(R.id.description_text);
					empty = ((trackInfoDescription == null) || (trackInfoDescription.length() == 0));
					if (!empty) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the description, when the saved offset can be applied.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses a loader by track kind: live streams fetch from their uri, assets are read
			// through a file descriptor, and anything else goes to FileMetadataTask. Every path
			// ends in showTrackInfo, which closes this dialog and opens dialog 2.
			case 3:
			{
				final AudioItem pendingTrackItem = pendingTrack;
				if (pendingTrackItem != null) {
					if (pendingTrackItem.source.isLive()) {
						// A live stream whose URI equals lastFailedUrl is not fetched again and shows
						// at once with empty info.
						boolean newUrl = isNewFailedUrl(pendingTrackItem.uri);
						if (newUrl) {
							pendingTrack = pendingTrackItem;
							MetadataLoader.Listener listener = new MetadataLoader.Listener() {
								@Override
								public void onMetadata(String html, StreamInfo trackInfo) {
									// The callback stores its html argument, so a later request
									// for a live track whose uri equals that value skips the
									// fetch.
									lastFailedUrl = html;
									showTrackInfo(pendingTrackItem, trackInfo);
								}
							};
							HtmlFetchTask loader = new HtmlFetchTask(listener);
							trackInfoLoader = loader;
							loader.execute(pendingTrackItem.uri);
						}
						else {
							// A repeat request for the same uri shows the info dialog at once with
							// empty server data.
							showTrackInfo(pendingTrackItem, StreamInfo.empty());
						}
					}
					else {
						pendingTrack = pendingTrackItem;
						MetadataLoader.Listener listener = new MetadataLoader.Listener() {
							@Override
							public void onMetadata(String html, StreamInfo trackInfo) {
								showTrackInfo(pendingTrackItem, trackInfo);
							}
						};

						// Example: playlist folder "audio" and uri "a.mp3" open the asset
						// "audio/a.mp3"; a null or empty folder opens the uri as it is.
						if (pendingTrackItem.isAsset()) {
							AssetMetadataTask loader = new AssetMetadataTask(listener);
							trackInfoLoader = loader;
							try {
								String fileName = pendingTrackItem.uri;
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								loader.execute(fd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoLoader = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio469123.this.removeDialog(3);
											showTrackInfo(pendingTrackItem, StreamInfo.empty());
										}
									});
								}
							}
						}
						else {
							FileMetadataTask loader = new FileMetadataTask(listener);
							trackInfoLoader = loader;
							loader.execute(pendingTrackItem.uri);
						}
					}
				}
				else {
					// With nothing pending the progress dialog only needs closing. The removal is
					// posted so it happens after showDialog has finished showing the dialog being
					// prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio469123.this.removeDialog(3);
							}
						});
					}
				}
			}
			break;

			default:
				break;
		}
	}


	/**
	 * Checks the submenu items that match the stored modes, so the menu agrees with the indicator
	 * icons; unknown repeat modes check the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = R.id.shuffle_mode_on; // Default value
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId = R.id.repeat_mode_off; // Default value
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The track comes from pendingTrackIndex because this callback brings back only the
		// request code. An empty result array means the request was cancelled and nothing is set.
		// The pending values are cleared after every code, including codes passed to the
		// superclass.
		switch (requestCode) {

			case PERMISSION_REQUEST_WRITE_RINGTONE_STORAGE: {
				// If the permission request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_REQUEST_WRITE_NOTIFICATION_STORAGE: {
				// If the permission request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_REQUEST_WRITE_ALARM_STORAGE: {
				// If the permission request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here: an EXPANDED status expands again and a
		// SAVED status reloads the file, accepting it up to one day old; any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio469123_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change until the next
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending track is saved so onCreate can show the track info dialog again after
		// recreation.
		AudioItem pendingTrackItem = pendingTrack;
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog shows; otherwise the key is not
		// written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View pinnedView = trackInfoView.findViewById(R.id.scrollview);
			if (pinnedView != null) {
				trackInfoScrollY = pinnedView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each start binds to both services, registers the receivers and refreshes the UI; onStop
		// undoes all of it.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted is set before binding, so a second onStart or playTrack does not bind
		// again while the connection is pending.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.dev.app.fadl.chakir.audio.action.START", null, Audio469123.this, AudioService.class);
			intent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The intent action is only part of the binding intent; bindService creates the
			// service if needed because of BIND_AUTO_CREATE.
			cacheBound = bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, and onStop unregisters and nulls them, so a
		// receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs with whatever service reference is held now; onServiceConnected calls updateUi
		// again once the new connection arrives.
		updateUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The paused time stops blinking; onServiceConnected starts it again.
		stopBlinking();

		if (playlistExpandable) {
			// Save the expanded playlist so it can be reloaded quickly next time
			if (!Audio469123_PlaylistManager.isLoading(this)) {
				// The save is skipped while the manager reports a load in progress.
				savePlaylist();
			}
		}

		CacheSyncTask syncTask = cacheSyncTask;
		if (syncTask != null) {
			// The running cache sync is cancelled, because it reads this activity's service
			// references, which are unbound below.
			syncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when either flag is set also releases a bind that has not connected yet.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next updateUi and setTrackTitle look them up again.
		titleText = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int newPrimaryColor) {
		// WHITE means there is no swatch, so the control bar background is set only for other
		// colours, while the icon colours are updated in both cases.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(newPrimaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    /**
     * Runs in the background and brings the cache service's per-track state in line with the files
     * on disk and with what the audio service is playing. For each tracked item, a finished
     * download whose file is missing becomes incomplete, and a DOWNLOADED item becomes completed
     * or NONE depending on its file. It returns whether anything changed, and onPostExecute
     * redraws the list on the UI thread when it did and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio469123 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean useCache = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownload();
                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (sameAsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // Update the download status (the cache might have been cleared)
                    int nAudioItems = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; (i < nAudioItems) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean matchesCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.completed) {
                                    // With caching disallowed this is always false, so every
                                    // finished download is marked incomplete. With caching allowed
                                    // it needs a non-empty path whose cache file exists.
                                    boolean completed = (useCache
                                            && (activity.cacheService != null)
                                            && (cacheItem.path != null)
                                            && (cacheItem.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (!completed) {
                                        activity.cacheService.setCompleted(fromUri, false);
                                        updated = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean completed = (useCache
                                            && (activity.cacheService != null)
                                            && (cacheItem.path != null)
                                            && (cacheItem.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (completed) {
                                        activity.cacheService.setCompleted(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading. A track marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist is set to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!sameAsPlaylist || !matchesCurrentItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs even for items the
                            // cache service is not tracking.
                            if (sameAsPlaylist && matchesCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Update the download status (the cache might have been cleared)
                    int nAudioItems = activity.playlist.size();
                    // Without a service reference only the file checks run; no playback states are
                    // changed.
                    for (int i = 0; (i < nAudioItems) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.completed) {
                                    boolean completed = (useCache
                                            && (activity.cacheService != null)
                                            && (cacheItem.path != null)
                                            && (cacheItem.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (!completed) {
                                        activity.cacheService.setCompleted(fromUri, false);
                                        updated = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean completed = (useCache
                                            && (activity.cacheService != null)
                                            && (cacheItem.path != null)
                                            && (cacheItem.path.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.path))).exists());
                                    if (completed) {
                                        activity.cacheService.setCompleted(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled()) {
                if (updated && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dev.app.fadl.chakir.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so playback
     * started elsewhere does not change this screen. STATE_CHANGED drives the buttons, blinking,
     * position and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            boolean sameAsPlaylist = isPlaybackOfPlaylist();
            if (!sameAsPlaylist) {
                return;
            }

            if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATE");
                intent.getIntExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing resets the position to 0:00, shows the pause button and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped resets the position and clears the title, unless the title is
                    // already the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only once updateUi has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. New text is blanked when the
				// service is stopped and the title is not the placeholder, so a stopped player
				// keeps an empty title.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !(statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
                setTrackTitle(text);
            }
            else if ("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dev.app.fadl.chakir.broadcast.ERROR".equals(action)) {
                // Error: Show message in the user interface
                String errorMessage = intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");
                // Error text replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * When the service connects, its reference is kept and the UI is refreshed, and paused
     * playback of this playlist starts the time blinking. Then the two playlists are reconciled,
     * and only then is any waiting auto-play run, so playTrack works on the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder, which holds a reference to the service object.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            updateUi();

            if ((audioService != null) && isPlaybackOfPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                switch (playbackState) {
                    case Paused:
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that is the same as this one,
				// this activity adopts the service's instance so both share the current track. If
				// the service's playlist is empty or missing, the activity's playlist is handed to
				// the service instead.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's playlist with the current track selected.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Use the current playlist instead of an empty one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A specific auto-play track takes priority over a general auto-play request, and
				// each is consumed once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed from the stored modes after any playlist swap.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache file is selected, the per-activity cache file is merged into
     * it, and a new CacheSyncTask reconciles the list with the cache. Each connection starts a
     * fresh task and replaces the stored reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            AudioCacheService cacheService = Audio469123.this.cacheService;
			// setCurrentFile must come before mergeAndDelete so the merge goes into the shared
			// file.
			cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio469123_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469123.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Updates the seek bar and time once per second, rescheduling itself only while the service is
     * playing, so it stops by itself after pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Sync the time display and progress bar when playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only with a service, a playlist, and isSameAs reporting that the service's playlist is
     * this one; most controls use it to decide whether their commands go to the service.
     */
    private boolean isPlaybackOfPlaylist() {
        boolean result = ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Below Android 6 there is no write-settings grant to check, so the answer is always true
     * there.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Also true when no TelephonyManager is available. For example, a device reporting
	 * PHONE_TYPE_GSM gives true, and one reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean isGsmPhone() {
		// Devices without a telephony radio report PHONE_TYPE_NONE.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Puts a progress bar in place of the refresh icon. When the menu item does not exist yet, the
	 * request is remembered in refreshProgress, and onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshProgress = false;
		}
		else {
			refreshProgress = true;
		}
	}

	/**
	 * Restores the refresh icon and forgets any remembered spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgress = false;
	}

    /**
     * Has three outcomes. If the service plays this playlist and has a track, the seek range,
     * position, times and title follow the service. If it plays this playlist without a track,
     * only the progress is reset. Otherwise the bar is disabled and the title shows no_track.
     * Nothing happens when the layout has no seek bar.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was not looked up
                    // yet, no text is set, or the text is the placeholder, so now-playing or error
                    // text is not overwritten.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    // The variable is reused for the total time; a duration of -1 shows 0:00.
                    currentTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        currentTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(currentTime);
                    // Sync the time display and progress bar when playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
				else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service plays this playlist, but the time text follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaybackOfPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current playlist with the manager before the save request, since the manager
     * saves its current playlist to the shared file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.action.SAVE", null, this, Audio469123_PlaylistManager.class);
        intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469123_playlist.json");
        Audio469123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Does nothing until currentTimeText has been looked up. Otherwise it stops the blinker and
     * forces the time visible, since a blink may have ended on the hidden phase.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current playlist with the stored
     * modes, pass it to the service through updateServicePlaylist and redraw the list.
     * PLAYLIST_NOT_LOADED starts an expansion. An expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // against the old playlist. It is also true when the service has no playlist.
                boolean samePlaylist = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)));

                // The stored modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the current Playlist.
                Playlist playlist = Audio469123_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio469123.this.playlist = playlist;
                    Audio469123.this.playlist.repeatMode = repeatMode;
                    Audio469123.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Audio469123.this.playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the loaded playlist.
					Audio469123.this.savePlaylist();

					// Update the audio player's playlist if necessary -- must be done after this instance is updated.
					if (samePlaylist) {
						// Hands the service the new playlist too, when it was following the old
						// one or had none.
						audioService.setPlaylist(Audio469123.this.playlist);
						audioService.startIndex = 0; // Start with the first track
					}

					updateUi();

					if ((audioService != null) && isPlaybackOfPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						switch (playbackState) {
							case Paused:
								if (Audio469123.this.blinker != null) {
									Audio469123.this.blinker.start();
								}
								break;

							default:
								break;
						}
					}
                }
            }
            else if ("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since expandPlaylist asked the
                // manager to save after expanding.
                boolean samePlaylist = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the current Playlist.
                Playlist playlist = Audio469123_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio469123.this.playlist = playlist;
                    Audio469123.this.playlist.repeatMode = repeatMode;
                    Audio469123.this.playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(Audio469123.this.playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the audio player's playlist if necessary -- must be done after this instance is updated.
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio469123.this.playlist);
                        audioService.startIndex = 0; // Start with the first track
                    }
                }

                // The spinner is hidden even when the manager has no playlist.
                hideRefreshProgress();
            }
			else if ("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dev.app.fadl.chakir.Audio469123.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							// Nothing to do now
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
            }
        }
    }
}
