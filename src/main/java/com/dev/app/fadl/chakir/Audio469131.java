/*
 * Shows one playlist in a RecyclerView with play, pause, skip, shuffle, repeat and seek controls,
 * and drives AudioService by sending it action intents while also binding to it for direct calls.
 * Tracks come either straight from resource arrays or from Audio469131_PlaylistManager, which
 * loads, expands and saves a JSON file and returns the list through a static last-playlist slot
 * plus a local broadcast. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes all of it, so those fields can be null outside that window. Shuffle
 * and repeat modes persist in preferences and are pushed into both the activity's and the
 * service's playlist.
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
 * The activity is its own click listener for the control buttons and, through the two adapter
 * interfaces, receives track taps and builds each row's context menu; refreshPlaylistView passes
 * this to the adapter for all three roles.
 */
public class Audio469131 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether a parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;

	// Service binding
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false; // Set when bindService is called, cleared on unbind.
	/**
	 * Cleared in onCreate and after any auto-play; when set, onServiceConnected and
	 * refreshPlaylistView play track 0 once.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Read from the launching intent's "AutoPlayTrack" extra on a fresh start only; -1 means none,
	 * and the first place that consumes it, onServiceConnected or refreshPlaylistView, resets it
	 * to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * The list the adapter shows; onServiceConnected may swap it for the service's own instance so
	 * both sides share one current index and playback state.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheListener cacheLink;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Started on every cache-service connection and cancelled in onStop; its loop checks
	 * isCancelled between tracks.
	 */
	private CacheSyncTask cacheSyncTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Only set when refreshNeeded is true at menu creation; null otherwise, which makes the
	 * refresh animation methods only record a flag.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner should run even before the menu exists;
	 * onCreateOptionsMenu starts it once the item is there, and the value survives recreation
	 * through the saved state.
	 */
	private boolean refreshAnimating;
	/**
	 * True when the playlist can be expanded from the network; decides whether the refresh menu
	 * item is kept.
	 */
	private boolean refreshNeeded;
    /**
     * Decided in onCreate from the track type and file arrays; gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

	/**
	 * 0xffffffff is -1 as a Java int, so onCreate's accentColor == -1 test is true on first
	 * creation and replaces it with the app's accent color.
	 */
	int accentColor = 0xffffffff;
	private int controlsBackgroundColor;
	/**
	 * 1, 2 or 3 for ringtone, notification or alarm, and -1 for none; the same number is passed as
	 * the runtime permission request code, so onRequestPermissionsResult can tell which sound type
	 * was asked for.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track index waiting for the permission flow to finish; reset to -1 together with
	 * pendingRequestType whenever the flow ends, granted or not.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * Set just before a configuration-change recreation and cleared again in the next onPause.
	 */
	private boolean configChanging;

	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Color for the play, pause, skip and time controls and for active mode indicators;
	 * applyThemeColors overwrites it from the toolbar theme or a passed color.
	 */
	private int colorNormal = 0xdfffffff;
	/**
	 * Color for inactive mode indicators; applyThemeColors resets it to colorNormal and then to
	 * the theme's secondary color when a toolbar theme exists.
	 */
	private int colorTint = colorNormal;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisibleFlag = true;

	/**
	 * Flipped on every blinker tick; the next tick shows the time view when it is true and hides
	 * it when false.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * metadata task callbacks run on the UI thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
	/**
	 * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing;
	 * it is saved with the instance state and compared against the no_track string to tell a real
	 * title from the placeholder.
	 */
	private String statusText;

	// ServiceConnection that we pass to bindService() and receive a callback on when the service is
	// connected.
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on the main thread after bindService succeeds: refreshes the controls, resumes
		// blinking for a paused track of this list, reconciles the two playlists, and only then
		// performs any pending auto-play so the service already holds the right list.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries a reference to the service object; audioService is null-checked
			// below because that reference may yield nothing.
			LocalBinder binder = (LocalBinder)iBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
            
            if (audioService != null)
            {
                // A paused track only blinks when it belongs to this screen's list; onStop stopped
                // the blink, so reconnecting restarts it here.
                if (isPlayingCurrentPlaylist())
                {
    	            if (audioService.getState() == AudioService.PlaybackState.Paused)
    	            {
                        if (titleBlinker != null)
                            titleBlinker.start();
    	            }
	            }
            }

			if (playlist != null && audioService != null)
			{
				// Three cases: the service has no usable list, so it takes ours; it has the same
				// list, so we adopt its instance; or it plays another list, which is left
				// untouched.
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0)
				{
					// The service doesn't have a list or the list is empty.
					// So use our own list as the service's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Taking the service's object means index and state changes made by the
					// service show up in the adapter without copying; the adapter is pointed at it
					// too.
					if (playlist.isSameAs(serviceList))
					{
						// Keep the service's copy when it is the same list as ours.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// A track index from the launching intent takes precedence over playing the first
				// track, and both flags are cleared so the auto-play happens once.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					// Play the first track.
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

	        // The indicators are drawn from the saved preferences, not from either playlist.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService stays set until onDestroy, so calls through
			// it still reach the old object.
			serviceBound = false;
		}
	};

	// ServiceConnection that we pass to bindService() and receive a callback on when the cache service is
	// connected.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Once connected, the cache service is given its file names and then the sync task is
		// started, so the task runs after those setup calls have returned.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			LocalBinder binder = (LocalBinder)iBinder;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// Calls setCurrentFile with the shared cache file name, then mergeAndDelete with this
			// screen's own file name.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio469131_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// onStart binds again only while cacheServiceBound is false, so clearing it here lets
			// the next onStart reconnect.
			cacheServiceBound = false;
			cacheLink = null;
		}
	};

	/**
	 * Both buttons share one click listener, which switches on the button id; dismissing with back
	 * or an outside tap goes to the cancel listener instead, so callers must reset their state in
	 * both places.
	 */
	private void showConfirmDialog(
		String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Builds the share text for one track. With title "Song", artist "A" and album "B" the value
	 * is "Song (A, B)"; with only a year Y it is "Song (Y)"; a shareable item then gets " " plus
	 * its uri appended. Without a title the uri alone is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String value = "";

		if (item != null)
		{
			String trackTitle = item.title;
			String trackUri = item.uri;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				value = trackTitle;

				// The parenthesised part is added only when at least one of artist, album or year
				// is present, and the commas join only the parts that exist.
				if (haveArtist || haveAlbum || haveYear)
				{
					value += " (";

					if (haveArtist)
					{
						value += artist; 

						if (haveAlbum)
							value += ", " + album;

						if (haveYear)
							value += ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							value += album;

							if (haveYear)
								value += ", " + year;
						}
						else
						{
							if (haveYear)
								value += year;
						}
					}

					value += ")";
				}

				if (item.isShareable())
				{
					if (value.length() > 0)
						value += " ";

					value += item.uri;
				}
			}
			else
			{
				// No title: the uri stands in for the whole description, without the artist or
				// album part.
				if (trackUri != null && trackUri.length() > 0)
				{
					value = item.uri;
				}
			}
		}

		// The value is always passed through the listening_to format, including when it stayed
		// empty.
		return getString(R.string.listening_to, value);
	}

	/**
	 * Stores the request first because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. requestType 1, 2 or 3 is both the
	 * sound type selector and the permission request code.
	 */
	private void ensureStoragePermissionAndSetRingtone(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// Storage permission is checked only after write-settings has been granted;
		// onContextItemSelected and onActivityResult both take that order.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// We need to have permission to write to the external storage to store the audio file going to be played as the ringtone.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking again.

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						// Positive asks the system for the permission with pendingRequestType as
						// its code; negative, any other button and cancel all clear the pending
						// request so a later grant can't act on a stale track.
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE: // No
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE: // Yes
									// Request the permission. A dialog will appear.
									ActivityCompat.requestPermissions(Audio469131.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
									break;
								default: // Cancel, or any other button
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}

			else
			{
				// Request the permission. The result will be received in onRequestPermissionsResult().

				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// We already have permission to write to the external storage.
			switch (requestType)
			{
				// Permission is already held, so the ringtone is set at once; any request type
				// other than 1 to 3 does nothing but clear the pending state.
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the method
	 * returns true there without asking the system.
	 */
	private boolean canWriteSettings()
	{
        boolean value = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	value = Settings.System.canWrite(this);

		return value;
	}

	/**
	 * Always explains first; the positive button opens the system screen that lets the user allow
	 * this package to modify settings, and the answer comes back in onActivityResult with request
	 * code 50.
	 */
	private void ensureWriteSettingsAndSetRingtone(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE: // No
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE: // Yes
							// The data uri names this package, so the settings screen opens
							// directly on this app's toggle.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dev.app.fadl.chakir"));
							startActivityForResult(intent, 50);
							break;
						default: // Cancel, or any other button
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one used for the write-settings screen; the result code is
		// ignored and canWriteSettings is asked again instead.
		if (requestCode == 50)
		{
			// Result of requesting the write settings permission.
			if (canWriteSettings())
			{
				// The user granted us the permission, continue with the storage permission and then save the ringtone.
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					ensureStoragePermissionAndSetRingtone(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				// Didn't get the permission.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, including code 50, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match the request types sent with the storage permission request. An empty
	 * grant array, which the platform returns when the request is interrupted, counts as denied.
	 * The pending state is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws, and the
	 * only callers pass one of the three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId = 0;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResId);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * answer returns false.
	 */
	private boolean hasPhoneService()
	{
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean value = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return value;
	}

	// Hands the track to SetRingtoneService, which stores it on the external storage.
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: mounted storage, a playlist, a valid index, a non-live source, and
		// phone service for the ringtone type; the first failing check shows a toast and ends the
		// attempt.
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			// The external storage is not available for writing.
			String toastMessage = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();	

			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem;

			if (playlist.isValidIndex(trackIndex))
				audioItem = playlist.getItem(trackIndex);
			else
				audioItem = null;

			if (audioItem != null)
			{
				if (audioItem.source.isLive())
				{
					// Cannot set a live stream as the ringtone.
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					// Device doesn't have telephone service.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
				else
				{
					// The item, the playlist folder and the ringtone type go to SetRingtoneService
					// as extras; that service does the storing.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();	
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();	
		}
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String tempName = "Audio";
		String eventName = tempName.toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * False whenever either the service or the list is null; otherwise isSameAs decides.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// true if the service is playing from our current playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469131_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent is reachable is decided by the shared static helper.
		return parentChecker.isReachable(this, "material");
	}

	// Reconciles the cache state of each playlist track with the files and the playing track.
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Runs on a background thread and reads the activity's playlist, cacheService and
		 * audioService fields directly. Each tracked item is checked against the file on disk,
		 * queued items may be re-downloaded, and the track playing now gets a playing, streaming
		 * or paused state. The Boolean result tells onPostExecute whether the list needs
		 * redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (playlist != null && cacheService != null)
			{
				boolean validStream = false;
				boolean validDownload = false;

				// validStream gates re-queuing of QUEUED items; validDownload gates whether any
				// cached file may count as valid. With caching disallowed, every completed item is
				// marked incomplete and every downloaded one reset to NONE.
				validStream = CachePolicy.isAutoDownload();
				validDownload = CachePolicy.isCachingAllowed();

				if (audioService != null)
				{
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

					// A placeholder item so isSameTrack always gets an argument when the service
					// plays another list; playingItem is replaced only when it plays this one.
					AudioItem playingItem = AudioItem.empty();

					if (playingCurrent)
						playingItem = audioService.getCurrentItem();

					int size = playlist.size();

					// isCancelled is tested before each item, so onStop's cancel ends the loop
					// after at most one more track.
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							String key = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);

							if (cacheService.isTracked(key))
							{
								CacheItem cacheItem = cacheService.getCacheItem(key);

								// A completed item stays completed only if its cache path is
								// non-empty and the file exists; otherwise it is marked
								// incomplete.
								if (cacheItem.completed)
								{
									// The file has been merged into the cache file.

									boolean fileIsValid = false;

									if (validDownload)
									{
										if (cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
										{
											File file = new File(cacheService.getCachePath(cacheItem.path));
											fileIsValid = file.exists();
										}
									}

									if (!fileIsValid)
									{
										cacheService.setCompleted(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The file has finished downloading but has not yet been merged into the
									// cache file.

									boolean fileIsValid = false;

									if (validDownload)
									{
										if (cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
										{
											File file = new File(cacheService.getCachePath(cacheItem.path));
											fileIsValid = file.exists();
										}
									}

									// A finished download is promoted to completed when its file
									// exists and reset to NONE when it does not; changed is set in
									// either case.
									if (fileIsValid)
									{
										cacheService.setCompleted(key, true);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Items still queued are sent to download again only when
								// auto-download is on, the item is cacheable and the source is not
								// live.
								if (validStream && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable())
									{
										if (!item.source.isLive())
										{
											// Queue the URL to be downloaded.
											cacheService.download(item.uri);
										}
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isPlayingItem))
								{
									// An item still marked PLAYING or STREAMING that is no longer
									// the current track of this list is marked STOPPED.
									cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is set from the service whether or not the
							// cache tracks it: STREAMING or PLAYING while playing, PAUSED when
							// paused, and left alone when stopped.
							if (playingCurrent && isPlayingItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									else
										cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // No audio service.
				{
					// Without a bound audio service only the file checks run; no playing or
					// stopped states are changed.
					int size = playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							String key = item.uri;

							if (cacheService.isTracked(key))
							{
								CacheItem cacheItem = cacheService.getCacheItem(key);

								if (cacheItem.completed)
								{
									// The file has been merged into the cache file.

									boolean fileIsValid = false;

									if (validDownload)
									{
										if (cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
										{
											File file = new File(cacheService.getCachePath(cacheItem.path));
											fileIsValid = file.exists();
										}
									}

									// A completed item whose file is still there needs no change,
									// so the loop moves on to the next track.
									if (fileIsValid)
										continue;

									cacheService.setCompleted(key, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The file has finished downloading but has not yet been merged into the
									// cache file.

									boolean fileIsValid = false;

									if (validDownload)
									{
										if (cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0)
										{
											File file = new File(cacheService.getCachePath(cacheItem.path));
											fileIsValid = file.exists();
										}
									}

									if (fileIsValid)
									{
										cacheService.setCompleted(key, true);
									}
									else
									{
										cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					if (cacheService != null)
					{

					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; a cancelled task or an unchanged cache state leaves the list as
		 * drawn.
		 */
		@Override
		protected final void onPostExecute(Object value)
		{
			Boolean changed = (Boolean)value;

			if (!isCancelled() && changed && playlistView != null)
			{
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Brings the service's playlist in line with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Called after playlist already points at the new list. When the service plays another
		// list that is not the same as the new one, the method returns without touching the
		// service; otherwise the new list gets the service's current index and playback state and
		// becomes the service's list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.sync();

				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
						return;

					int index = serviceList.getCurrentIndex();

					// The service's stored index is trusted only if its track matches the
					// service's current item; otherwise the current item is searched in the new
					// list, first as an item and then by uri.
					if (index == -1 || !AudioItem.tracksMatch(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// If neither search finds the track the index stays -1, isValidIndex rejects
					// it, and the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the service's state only when the service had a list; setPlaylist below
				// runs in both cases.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registered in onStart for the playlist manager's broadcasts. Loaded and expanded lists are
	 * read from the manager's static last-playlist slot, not from the intent, so the slot must be
	 * filled before the broadcast is sent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// && binds tighter than ||: needReplace is false when there is no service, or when
				// the service holds a list that isn't ours; a service with no list or with our
				// list gets the new one.
				boolean needReplace = true;

				if (audioService == null || audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					needReplace = false;
				}

				// The modes are read from preferences before the swap and written onto the loaded
				// list, so the saved file cannot override the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio469131_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Read the playlist settings and update the indicators.
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylist();

					// needReplace can only be true when audioService was non-null at the check
					// above.
					if (needReplace)
					{
						// Replace the service's playlist with our playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Brings the seek bar, times, title and buttons in line with the new list, and
					// restarts the blink for a paused track of this list.
					updatePlaybackUi();

           			if (audioService != null)
           			{
           				if (isPlayingCurrentPlaylist())
           				{
   	        		    	if (audioService.getState() == AudioService.PlaybackState.Paused)
   	                		{
                           		if (titleBlinker != null)
                           			titleBlinker.start();
                			}
           				}
               		}
				}
			}
			else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There was no playlist to load, so expand it.
				expandPlaylist();
			}
			else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as for a loaded list: only a service with no list or with our list
				// gets replaced.
				boolean needReplace = true;

				if (audioService == null || audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					needReplace = false;
				}

				// Get the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio469131_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());

					if (needReplace)
					{
						// Replace the service's playlist with our playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not an expanded list came back.
				stopRefreshAnimation();
			}
			else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is turned back into PlaylistStatus with valueOf, which throws
				// for a name that isn't a constant; only ERROR_EXPANDING has an effect, stopping
				// the spinner.
				String statusText = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dev.app.fadl.chakir.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the audio service's broadcasts, and every broadcast is ignored
	 * unless the service is playing this screen's list, so another screen's playback never moves
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives as an enum name and is turned back with valueOf.
				String stateText = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATE");
				intent.getIntExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state)
				{
					// Playing refreshes the whole panel, including the one-second progress
					// updates, and shows the pause button; Paused shows play and starts blinking
					// the time.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

                		if (titleBlinker != null)
                    		titleBlinker.start();
						break;
					// onStop clears seekBar, so it is looked up again before being reset to zero.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
		
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlink();

						// A real track title is cleared on stop, but the no_track placeholder is
						// left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the pause button at once, so the user can pause a track that
					// is still buffering.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// The rows are redrawn so their per-track state matches the new playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while seekBar is null, which is the case after
				// onStop until updatePlaybackUi finds it again.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track placeholder; a non-empty text that arrives while
				// the service is stopped and a real title is shown blanks the title instead.
				String value = intent.getStringExtra("com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");
				if (value == null || value.length() == 0)
					value = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						value = "";
					}
				}

				setTrackTitle(value);
			}
			else if ("com.dev.app.fadl.chakir.broadcast.ERROR".equals(action))
			{
				// An error message with a null text leaves the title as it is.
				String message = intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick swaps the current-time view between visible and invisible; stopTitleBlink
		// stops the timer and leaves the view visible.
		@Override
		public final void run()
		{
			if (currentTimeView == null)
				return;

			if (titleBlinkOn)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			titleBlinkOn = !titleBlinkOn;
		}
	});

	/**
	 * Moves the seek bar and current time to the service's position, then posts itself again one
	 * second later while the service is playing; when playback stops, or seekBar or the service is
	 * gone, the chain ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			// -1 means the service has no position; the time then reads "0:00".
			int value = audioService.getPosition();

			if (value != -1)
			{
				seekBar.setProgress(value);
				setCurrentTime(TimeFormatter.format(value));
			}
			else
			{
				seekBar.setProgress(value);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved only while it is showing and restored with a post
	 * once the text is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value means a fetch is running, and it is
	 * saved across recreation so the fetch can start again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataLoader trackInfoTask;
	/**
	 * True while the info dialog is meant to be visible; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Saved and restored with the instance state and compared against each live stream's uri by
	 * isNewFailedUrl.
	 */
	volatile String lastFailedUrl;

	/**
	 * True for any non-null value that differs from lastFailedUrl. A null value gives false.
	 */
	private boolean isNewFailedUrl(String value)
	{
		// With lastFailedUrl null, every non-null uri counts as new, so a live stream always
		// starts a fetch.
		if (value != null && !value.equals(lastFailedUrl))
			return true;

		return false;
	}

	/**
	 * Builds the views, restores the saved dialog and title state, picks up an auto-play request,
	 * and then either starts a playlist load or builds the list from resources. Service binding
	 * waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every receiver is registered and unregistered through this instance, so broadcasts stay
		// inside the app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio469131_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Both buttons are cached in fields; updatePlayPauseButtons looks them up again if they
		// are still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain this RecyclerView; it is used below without a null check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// True on first creation because the field starts at 0xffffffff, which is -1.
		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		boolean savedShowingTrackInfo = false;

		// A pending info item means a fetch was running when the activity went away, so the
		// playlist is then loaded with maxAge 0 as if the dialog were showing.
		if (savedInstanceState != null)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				savedShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text goes back on screen at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// A spinner that was running is restarted once the menu exists; the refresh flag and
			// expandability are restored too.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Auto-play is read only on a fresh start; after a rotation the bundle exists and the
		// extra is skipped, so playback isn't restarted.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// If the manager is already loading, its broadcast will deliver the list; otherwise this
		// method decides between a manager load and a local build.
		if (!Audio469131_PlaylistManager.isLoading(this))
		{
			// isExpandable is decided from the track type and file arrays; an expandable list goes
			// through the manager, the other kind is built here from resources.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio469131_track_types, R.array.Audio469131_track_files);

			if (playlistExpandable)
			{
				// Load the playlist from the manager.
				refreshNeeded = true;

				// A saved file up to one day old is loaded.
				long maxAge = DateUtils.DAY_IN_MILLIS;

				if (showingTrackInfo || savedShowingTrackInfo)
				{
					// Use 0 to load the playlist regardless of its age.
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// Builds the list synchronously from the file, title, description and type arrays,
				// tagged with a fixed key and this class name as id so later isSameAs checks can
				// match it.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio469131/playlist_897458_532887_469131";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio469131_track_files,
					R.array.Audio469131_track_titles, R.array.Audio469131_track_descriptions,
					R.array.Audio469131_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// We have a new playlist so tell the list view about it.
				refreshPlaylistView();
			}
		}
		else
		{
			// While a load is already running, only a fresh start works out whether the refresh
			// action is needed; after recreation the restored values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio469131_track_types, R.array.Audio469131_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion in progress shows the spinner, or records the flag until the menu
			// exists.
			if (Audio469131_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tears down what onStart set up, in this order: stop the blink, save an expandable list,
	 * cancel the cache sync, unbind both services, unregister the receivers, drop cached views and
	 * stop the spinner.
	 */
	@Override
	protected void onStop()
    {
		super.onStop();
		// The paused time stops blinking; onServiceConnected starts it again.
		stopTitleBlink();

		// Saving is skipped while the manager reports it is already saving.
		if (playlistExpandable && !Audio469131_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound || serviceBinding)
		{
			// Unbinds even when the bind is still in flight, since serviceBinding is set as soon
			// as bindService is called.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Only cacheServiceBound is checked here; it is the return value of bindService in
		// onStart.
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		// Receivers are unregistered and nulled, so onStart registers fresh ones next time.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again when needed.
		trackTitleView = null;
		// With seekBar null the progress updater ends its chain and position broadcasts are
		// ignored until updatePlaybackUi finds the bar again.
		seekBar = null;

		// Only the spinner and its flag are cleared; the menu item itself stays.
		stopRefreshAnimation();
	}

	/**
	 * baseColor -1 takes colorNormal from the toolbar theme's primary color, and any other value
	 * is used as it is. colorTint then becomes the theme's secondary color, falling back to
	 * colorNormal. Shuffle and repeat indicators get colorTint; every other control gets
	 * colorNormal.
	 */
	private void applyThemeColors(int baseColor)
	{
		// Theme colors

		if (baseColor == -1)
		{
			// Without a toolbar theme attribute, colorNormal keeps its earlier value.
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				Context toolbarStyleResId = ThemeUtils.getStyle(this, themeResId);
				int toolbarLightColor = ThemeUtils.getPrimaryColor(toolbarStyleResId);
				colorNormal = toolbarLightColor;
			}
		}
		else
		{
			colorNormal = baseColor;			
		}

		// The indicator tint defaults to the normal color.
		colorTint = colorNormal;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			Context toolbarStyleResId = ThemeUtils.getStyle(this, themeResId);

			colorTint = ThemeUtils.getSecondaryColor(toolbarStyleResId, colorNormal);
		}

		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null)
			v.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.pause);
		if (v != null)
			v.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null)
			t.setTextColor(colorNormal);

		t = (TextView)findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(colorNormal);

		v = (ImageView)findViewById(R.id.prev);
		if (v != null)
			v.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.next);
		if (v != null)
			v.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);

		// The mode indicators start with the tint color; updateShuffleIndicator and
		// updateRepeatIndicator change it to colorNormal when a mode is on.
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);

		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);

		t = (TextView)findViewById(R.id.time_total);
		if (t != null)
			t.setTextColor(colorNormal);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		// -1 means no swatch, and the controls background is left unchanged; the theme color is
		// applied either way.
		if (swatchColor != -1)
		{
			controlsBackgroundColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}

		applyThemeColors(themeColor);
	}

	/**
	 * The share item becomes a toolbar action with its own icon when the flag is set and is
	 * removed otherwise; the refresh item is kept only when refreshNeeded is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisibleFlag)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// A spinner asked for before the menu existed starts now that refreshItem is known.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				// SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = submenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				// OFF and any unlisted mode tick "off".
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Called when user chooses an item from the contextual menu that's displayed
	// when a user taps and holds a track title in the list.
	@Override
   	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item's itemId is the track index and its groupId the action.
    	int trackIndex = item.getItemId();

    	// onCreateItemContextMenu puts the track index in the item id and the action in the group
    	// id; an id of -1 is left to the base class.
    	if (trackIndex == -1)
    		return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		AudioItem audioItem;

		boolean logEvent = false;

    	switch (groupId)
    	{
	    	// Groups 1 to 3 are also the request types. Without write-settings permission the user
	    	// is sent to that screen first, and the storage permission follows in
	    	// onActivityResult.
	    	case 1: // Set ringtone
	    		if (ringtoneMenuEnabled)
	    		{
	    			if (canWriteSettings())
	    				ensureStoragePermissionAndSetRingtone(1 , trackIndex);
	    			else
	    				ensureWriteSettingsAndSetRingtone(1, trackIndex);
		    	}
		    	break;
	    	case 2: // Set notification sound
	    		if (notificationMenuEnabled)
	    		{
	    			if (canWriteSettings())
	    				ensureStoragePermissionAndSetRingtone(2 , trackIndex);
	    			else
	    				ensureWriteSettingsAndSetRingtone(2, trackIndex);
		    	}
		    	break;
	    	case 3: // Set alarm sound
	    		if (alarmMenuEnabled)
	    		{
	    			if (canWriteSettings())
	    				ensureStoragePermissionAndSetRingtone(3, trackIndex);
	    			else
	    				ensureWriteSettingsAndSetRingtone(3, trackIndex);
		    	}
		    	break;
	    	// Shares the same text describeTrack builds, through a chooser for text/plain; a
	    	// missing playlist or item shows an error toast instead.
	    	case 4: // Share track.
	    		if (shareMenuEnabled)
	    		{
					int resId = 0;
					Intent intent = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String value = describeTrack(audioItem);

							// An empty description is replaced by the listening_to text with the
							// app name.
							if (value.length() == 0)
								value = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, value);
						}
						else
						{
							resId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						resId = R.string.error_no_playlist;
					}

					if (resId != 0)
					{
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();	
					}
					else if (intent != null)
					{
						startActivity(intent);
					}
	    		}
	    		break;
	    	// Only records the item and opens progress dialog 3; onPrepareDialog starts the actual
	    	// fetch.
	    	case 6: // Display information about the track.
	    		if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
	    		break;
			// Builds a PendingIntent that starts AudioService playing this track, with the
			// playlist id, the manager prefix, the title and a second PendingIntent that reloads
			// the saved playlist file, and gives it to the cache service to fire once the download
			// is done.
			case 11: // Cache and play the track.
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						// PendingIntents that differ only in extras count as equal, so each gets
						// its own request code from NotificationIds.next to keep them from being
						// merged.
						int requestCode = NotificationIds.next();

						Playlist cachePlaylist = playlist;

						String value = audioItem.title;

						Intent playIntent = new Intent("com.dev.app.fadl.chakir.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);

						if (cachePlaylist != null)
							playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", cachePlaylist.id);

						playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX",
							Audio469131_PlaylistManager.getActionPrefix());

						if (value != null && !value.isEmpty())
						{
							playIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE", value);
						}

						Intent loadIntent = Audio469131_PlaylistManager.createLoadIntent(this, "Audio469131_playlist.json");
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(),
							loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is asked for through a DOWNLOAD intent carrying the
							// autoplay PendingIntent.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}

							logEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();	
						}
					}
				}
				break;
			// Same cacheable, non-live rule as above, but without autoplay.
			case 12: // Cache track.
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: // Cancel caching.
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Playing a track and playing a live stream take the same path.
			case 14: // Play track.
			case 15: // Play live stream.
				playTrack(trackIndex);
				logEvent = true;
	    		break;
			// Pause and stop act only when the service plays this list and the chosen row is its
			// current track; other rows do nothing.
			case 16: // Pause playing track.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(intent);
     			}
	    		break;
			case 17: // Stop playing track.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(intent);
     			}
	    		break;
			// For the current track of this list the service seeks to 0; for any other track only
			// the cached progress is reset, and that needs the cache service.
			case 18: // Start the track from the beginning.
				if (audioService != null && playlist != null)
				{
					boolean needNotify = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackIndex), 0);

						needNotify = true;
     				}
     				else if (cacheService != null)
     				{
     					cacheService.setProgress(playlist.getUri(trackIndex), 0);
						needNotify = true;
     				}

					if (needNotify)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
	    		break;
			case 19: // Delete locally cached item.
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
	    		break;
			default:
				return super.onContextItemSelected(item);
    	}

		// Only play and cache-and-play actions set logEvent; the analytics name and title are
		// computed here.
		if (logEvent)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

        return true;
	}

	// The playlist adapter calls this when the user taps a track.
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes from the adapter are ignored.
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		// The analytics name and title are computed after the play request.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

   	// Starts the audio service with an intent so that it keeps playing
	// after the user leaves the activity, then binds to it if needed.
	private void playTrack(int trackIndex) 
	{
		// The index is set on this list even when nothing can play, so the row selection moves
		// regardless.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The item comes from the adapter, not the playlist; with no adapter or no item at that
		// index nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

		AudioItem audioItem = null;

		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(trackIndex);

		if (audioItem == null)
		{
			// There are no items to play.
			return;
		}

		// Playback needs the bound service: it gets this list, autoplay off, and a PLAY intent
		// with the track index. With audioService null the method only moves the index.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
            audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null, Audio469131.this, audioService.getClass());
			intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			// When the service object exists but is not marked bound, the same intent is used to
			// bind again; otherwise the panel is refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	/**
	 * The view is looked up once and kept; the blinker and stopTitleBlink use the same cached
	 * field.
	 */
	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

    /**
     * The playlist travels to the manager through its static last-playlist slot, which is filled
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
		Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.SAVE", null,
			this, Audio469131_PlaylistManager.class);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469131_playlist.json");
		Audio469131_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
    }

    @Override
    public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		// Play always starts from this list's current index, or 0 without a list, and gives the
		// service this list first, even if it was playing another one.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// startService keeps the service running beyond the binding.
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio469131.this, audioService.getClass());
				intent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
    	{
        	// Previous and next go to the service only when it holds this list; otherwise they
        	// just move this list's index and redraw the rows, without starting playback.
        	boolean sameList = false;

            if (audioService != null && playlist != null)
            {
				Playlist serviceList = audioService.getPlaylist();
                sameList = playlist.isSameAs(serviceList);
            }

            if (sameList)
            {
                // We're playing from the main playlist, so skip previous.

				Intent intent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());
				startService(intent);
            }
            else
            {
				// The service isn't playing our playlist, so only update our playlist.

				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();	
				}
    		}
    	}
    	else if (id == R.id.next)
    	{
        	boolean sameList = false;

            if (audioService != null && playlist != null)
            {
				Playlist serviceList = audioService.getPlaylist();
                sameList = playlist.isSameAs(serviceList);
            }

            if (sameList)
            {
                // We're playing from the main playlist.

				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
            }
            else
            {
				if (playlist != null)
				{
					// MANUAL tells advance that the user asked for the move.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();	
				}
            }
    	}
    	else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			switch (getRepeatMode())
			{
				case OFF:
					// Repeat single
			       	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Repeat all
			       	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Repeat off
			       	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
   	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only while playing this list; in every other case play is
		// shown, so another list's playback never shows pause here.
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);

			if (playButton != null)
				playButton.setVisibility(View.GONE);

			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);

			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);

			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
		// trackIndex is the index of the item in the playlist.

		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// A missing item gets the generic title and no info entry, but the other actions are
			// still offered for the index.
			AudioItem audioItem = playlist.getItem(trackIndex);

	        if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group id selects the action in onContextItemSelected and item id carries the
				// track index; 6 is track info.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
	        }
	        else
	        {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs phone service; notification, alarm and share don't.
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata loads. The
	 * platform keeps each created dialog and calls onPrepareDialog on every show, which is where
	 * the data is filled in.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
        switch (id)
        {
	        case 2:
	        	trackInfoView = LayoutInflater.from(this)
	        		.inflate(R.layout.audio_track_info,
					null);
				
	 			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int value)
						{
							// OK and cancel both clear showingTrackInfo so a recreated activity
							// doesn't reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
	        	
				break;
        	case 3:
        		{
					ProgressDialog progressDialog = new ProgressDialog(this);
		
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
	            			@Override
							public final void onCancel(DialogInterface dialog)
	            			{
								// Cancelling stops the task and removes dialog 3, so the next
								// showDialog(3) creates it fresh and onPrepareDialog starts a new
								// fetch; without a task only the dialog closes.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;

									pendingTrackInfoItem = null;

									removeDialog(3);
								}
	            			}
	        			});
		
					dialog = progressDialog;
        		}
        		break;

        	default:
        		dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
 
	// Called each time the dialog is shown; fills in the dialog's data.
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Id 2 copies the track info fields into the dialog; id 3 starts the fetch for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
			// Nothing is filled unless the dialog is meant to show and its view has been inflated.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text instead of a blank line.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						titleText.setText(getString(R.string.track_has_no_title));
					else
						titleText.setText(trackInfoTitle);
				}

				View headArtist = trackInfoView.findViewById(R.id.artist_heading);
				View lineArtist = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each optional section, artist, album, year, stream info and description, hides
				// its heading, divider and text together when its value is null or empty.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (headArtist != null) headArtist.setVisibility(View.GONE);
					if (lineArtist != null) lineArtist.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				else
				{
					if (headArtist != null) headArtist.setVisibility(View.VISIBLE);
					if (lineArtist != null) lineArtist.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View headAlbum = trackInfoView.findViewById(R.id.album_heading);
				View lineAlbum = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (headAlbum != null) headAlbum.setVisibility(View.GONE);
					if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				else
				{
					if (headAlbum != null) headAlbum.setVisibility(View.VISIBLE);
					if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View headYear = trackInfoView.findViewById(R.id.year_heading);
				View lineYear = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (headYear != null) headYear.setVisibility(View.GONE);
					if (lineYear != null) lineYear.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				else
				{
					if (headYear != null) headYear.setVisibility(View.VISIBLE);
					if (lineYear != null) lineYear.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View headScText = trackInfoView.findViewById(R.id.shoutcast_heading);
				View lineScText = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (headScText != null) headScText.setVisibility(View.GONE);
					if (lineScText != null) lineScText.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				else
				{
					if (headScText != null) headScText.setVisibility(View.VISIBLE);
					if (lineScText != null) lineScText.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View headDesText = trackInfoView.findViewById(R.id.description_heading);
				View lineDesText = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (headDesText != null) headDesText.setVisibility(View.GONE);
					if (lineDesText != null) lineDesText.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if (headDesText != null) headDesText.setVisibility(View.VISIBLE);
					if (lineDesText != null) lineDesText.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a post, after the description has
						// been laid out; scrolling earlier would be clamped to a shorter height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
        }
        else if (id == 3)
        {
        	// With no pending item the progress dialog is just removed, through the handler.
        	final AudioItem item = pendingTrackInfoItem;

    		if (item != null)
    		{
				// A live stream fetches station information, unless its uri equals lastFailedUrl. In
				// that case the empty info is shown without a fetch.
				if (item.source.isLive())
				{
					String key = item.uri;

					if (!isNewFailedUrl(key))
					{
						showTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						pendingTrackInfoItem = item;

						HtmlFetchTask task = new HtmlFetchTask(new MetadataLoader.Listener()
						{
							@Override
							public final void onTrackInfoLoaded(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						});

						// The task is kept so the progress dialog's cancel can stop it.
						trackInfoTask = task;
						task.execute(new String[]{ key });
					}
				}
				else
				{
					// Non-live tracks are read for embedded metadata, from assets or from a file
					// path.
					pendingTrackInfoItem = item;

					MetadataLoader.Listener trackInfoListener =
						new MetadataLoader.Listener()
					{
						@Override
						public final void onMetadataLoaded(final String title, final String album,
							final String artist, final String year)
						{
							// Called from the metadata task, so the dialog work is posted to the
							// UI thread through handler.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler == null)
								return;

							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);

									// An empty metadata title falls back to the playlist title;
									// the stream info section is cleared and the description comes
									// from the playlist item.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
					};

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
						trackInfoTask = task;

						AssetFileDescriptor afd = null;
						String fileUri = item.uri;
						// Asset paths are relative to the playlist folder when one is set: folder
						// "audio" and uri "a.mp3" give "audio/a.mp3".
						String assetFolder = (playlist != null) ? playlist.folder : null;
						String assetPath = fileUri;

						if (assetFolder != null && !"".equals(assetFolder))
							assetPath = assetFolder + "/" + assetPath;

						try
						{
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch then shows the dialog with empty info instead
							// of leaving the progress dialog up.
							afd = getAssets().openFd(assetPath);

							task.execute(new AssetFileDescriptor[]{ afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Any other item is read from its uri as a file path.
						FileMetadataTask task = new FileMetadataTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
	        	// The dialog is removed in a post rather than directly.
	        	if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
        }
    }

	/**
	 * May be called from a background task. The task and pending item are cleared at once, and the
	 * dialog switch from 3 to 2 is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String status = "";
					String info = "";
					// The platform line separator joins the title and each stream statistic.
					String nl = System.getProperty("line.separator");

					// == is a reference comparison, so it matches only the very instance that
					// StreamInfo.empty() returns.
					if (trackInfo == null || trackInfo == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						info = "";
					}
					else
					{
						// A non-empty stream title goes below the track title after a blank line.
						if (trackInfo.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + nl + nl + trackInfo.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// online 0 reads as offline; any other value as online.
						if (trackInfo.online == 0)
							status = getString(R.string.metadata_status_offline);
						else
							status = getString(R.string.metadata_status_online);

						// Listener counts and bitrate are formatted through string resources, one
						// per line after the status.
						info = status + nl +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Stream info replaces artist, album and year, which are cleared for streams.
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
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
	 * Saves the info dialog's contents, the pending fetch, the menu spinner flags, expandability
	 * and the title text, which onCreate reads back by the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// A fetch in progress is saved as its item, so onCreate treats the dialog as showing and
		// reloads the list with maxAge 0.
		if (pendingTrackInfoItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// The back button has been pressed.
	@Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called before onDestroy when the activity is recreated for a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set before the base class runs; onPause clears it again.
		configChanging = true;
		Object value = super.onRetainCustomNonConfigurationInstance();

		return value;
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled so its callback has nothing left to show.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Dropping the service reference here ends every direct call from late callbacks.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list position and playback state in the activity's own preferences each time
		// the screen leaves the foreground.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled;

		switch (item.getItemId())
		{
			// goto_current_track only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();	
				itemHandled = true;
				break;
			case R.id.refresh:
				{
					// State is saved before expanding so the list position can be restored when
					// the new list arrives.
					savePlaybackState();
					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					itemHandled = true;
				}
		       	break;
			// The repeat items act only with a playlist present; otherwise they fall through to
			// the base class.
			case R.id.repeat_mode_all:
				itemHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
			    }
				break;
			case R.id.repeat_mode_off:
				itemHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
			    }
				break;
			case R.id.repeat_mode_single:
				itemHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
			    }
				break;
			// A prepared service supplies the now-playing text and, for a shareable item, its uri;
			// otherwise the current playlist item is described. An empty result is replaced by the
			// app name text.
			case R.id.share:
				{
					String value = "";

					if (audioService != null && audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();

						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							value = getString(R.string.listening_to, title);

						AudioItem newItem = audioService.getCurrentItem();

						if (newItem != null && newItem.isShareable())
						{
							if (value.length() > 0)
								value += " ";

							value += newItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Used only when the playlist has a current index other than -1.
						value = describeTrack(playlist.getCurrentItem());
					}

					if (value.length() == 0)
						value = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, value);
					startActivity(intent);

					itemHandled = true;
				}
		       	break;
			// The shuffle items leave itemHandled false, so the base class also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
		       	break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
		       	break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

				itemHandled = true;
				break;
			default:
				itemHandled = false;
				break;
		}

		// Unhandled items return whatever the base class returns; everything else returns true.
		if (!itemHandled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}

	/**
	 * seekBar is looked up on every call. Without the service or when it plays another list, the
	 * panel is reset to no track and disabled. Otherwise a prepared track sets max, position,
	 * total time and title and starts the one-second updater; an unprepared one shows position 0.
	 */
	private void updatePlaybackUi()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		// The rows are redrawn on reset so no row keeps a playing state.
		if (audioService == null || !isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}
		
		seekBar.setEnabled(true);

		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());

			// The service's now-playing text replaces the title only when nothing real is shown
			// yet; a newer title from a broadcast stays.
			if (trackTitleView == null || statusText == null ||
				statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int value = audioService.getPosition();
			String time;

			if (value != -1)
			{
				seekBar.setProgress(value);
				time = TimeFormatter.format(value);
			}
			else
			{
				seekBar.setProgress(0);
				time = "0:00";
			}

			setCurrentTime(time);

			value = audioService.getDuration();
			if (value != -1)
				time = TimeFormatter.format(value);
			else
				time = "0:00";

			setTotalTime(time);

			// Starts the updater chain, which posts itself again while playback continues.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			seekBar.setProgress(0);
		}
			
		// A fresh listener is set on each call. Only user drags seek, and only when the service
		// plays this list; the time text follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingCurrentPlaylist())
						audioService.seekTo(progress);

					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
				// No-op
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
				// No-op
			}
		});

		// audioService is non-null here because the reset branch returned for null.
		updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getSettingsPreferences()
	{
		SharedPreferences preferences = getSharedPreferences("com.dev.app.fadl.chakir.AudioActivity", MODE_PRIVATE);

		return preferences;
	}
	
	/**
	 * The stored name defaults to OFF; valueOf throws for a name that isn't a constant, and the
	 * playlist or service fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode value = null;

		SharedPreferences preferences = getSettingsPreferences();

		if (preferences != null)
		{
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			value = Playlist.RepeatMode.valueOf(name);
		}

		if (value == null)
		{
			if (playlist != null)
				value = playlist.repeatMode;
			else if (audioService != null)
				value = audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}

		return value;
	}

	/**
	 * OFF shows the plain icon in the tint color; ONE_TRACK and ALL_TRACKS use colorNormal to show
	 * the mode is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator;
		indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
        {
        	switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	indicator.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
            }
        }
	}

	/**
	 * The mode goes to the service, then to this list, then to the indicator and preferences;
	 * commit writes synchronously, so the next getRepeatMode reads the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSettingsPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode value = null;

		SharedPreferences preferences = getSettingsPreferences();

		if (preferences != null)
		{
			String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			value = Playlist.ShuffleMode.valueOf(name);
		}

		if (value == null)
		{
			if (playlist != null)
				value = playlist.shuffleMode;
			else if (audioService != null)
				value = audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return value;
	}

	/**
	 * SEQUENTIAL redraws the icon in the tint color; SHUFFLE only switches it to colorNormal,
	 * keeping the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button;
		button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
        	switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	button.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	button.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN);
            }
        }
	}

	/**
	 * Turning shuffle on reshuffles this list. The service's list is reshuffled too, unless it has
	 * the same tracks as this list; turning shuffle off only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;

		if (audioService != null)
			serviceList = audioService.getPlaylist();

		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean create = true;

				if (playlist != null)
				{
					if (serviceList.hasSameTracks(playlist))
						create = false;
				}

				if (create)
					serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSettingsPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void showToast(String value)
	{
		if (value != null && value.length() > 0)
		{
			// Created once with empty text and then reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(value);
				toast.show();
			}
		}
	}

	/**
	 * Reads the player type, binds both services unless already bound or binding, registers the
	 * three receivers if they are missing, and refreshes the panel. Service callbacks then finish
	 * the setup.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
    	{
			// Bind to the audio service.
			serviceBinding = true;
			// Binding uses a START action with player type 0; BIND_AUTO_CREATE creates the service
			// if it isn't running.
			Intent intent = new Intent("com.dev.app.fadl.chakir.audio.action.START", null, Audio469131.this, AudioService.class);
			intent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
		// The flag takes bindService's return value at once, before the connection callback.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Register the broadcast receivers.

		if (audioServiceReceiver == null)
		{
			// Only these five actions reach AudioServiceReceiver; the other two receivers get
			// their own filters below.
			IntentFilter audioIntentFilter = new IntentFilter("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Runs before the service connects, so the panel first shows the no-track state until
		// onServiceConnected refreshes it.
		updatePlaybackUi();
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1)
			listIndex = 0;

		// Remember current position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		// The adapter is created once with this activity as listener and menu builder; later lists
		// are swapped in with setPlaylist.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio469131);

			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved list position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			// Scrolls back to the row saved by savePlaybackState.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play only starts when the service is stopped, or paused on another list; a paused
		// track of this list is left paused. The auto-play index is cleared either way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean areSameList = playlist.isSameAs(audioService.getPlaylist());
				boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !areSameList);

				if (startPlaying)
					playTrack(autoPlayTrackIndex);

				autoPlayTrackIndex = -1;
			}
			else if (playFirstOnConnect)
			{
				boolean areSameList = playlist.isSameAs(audioService.getPlaylist());
				boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !areSameList);

				if (startPlaying)
					playTrack(0);
			}
			else
				return;

			// Reached only after one of the two auto-play branches.
			playFirstOnConnect = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Removes the spinner action view and clears the pending flag.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);

		refreshAnimating = false;
	}

	/**
	 * Without a menu item only the flag is set, and onCreateOptionsMenu starts the spinner later;
	 * with one the spinner shows at once and the flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		refreshAnimating = true;

		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			refreshAnimating = false;
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maxAgeMillis limits how old the file may
	 * be, and the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.LOAD", null,
			this, Audio469131_PlaylistManager.class);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469131_playlist.json");
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Nothing happens before the time view has been looked up.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The manager's static slot is first seeded with a list built from the fixed key, modes and
	 * id; the intent then carries the resource array ids to expand from, the file name, and a
	 * request to save after expanding. PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio469131_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio469131/playlist_897458_532887_469131";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio469131_PlaylistManager.setLastPlaylist(builder.build());
		expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio469131_track_files);
		expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio469131_track_titles);
		expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio469131_track_descriptions);
		expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio469131_track_types);
		expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469131_playlist.json");
		expandIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Called when the activity comes back after being stopped: an expandable list is refreshed
	 * from the manager's saved status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			// The manager's last recorded status for this screen's playlist.
			PlaylistStatus status = Audio469131_PlaylistManager.readStatus(this);

			// An expanded list that was never saved is expanded again. A saved one is reloaded if
			// it is less than a day old. Any other status
			// leaves the current list.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
       	super.onDelayedAdLoad();

		// The ad is placed into the same content layout used in onCreate.
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
