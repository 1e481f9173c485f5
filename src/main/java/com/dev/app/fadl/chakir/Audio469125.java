/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads. onCreate either builds the playlist straight from resource
 * arrays or asks Audio469125_PlaylistManager to load or expand it; the manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, which is then handed to the
 * service. onStart binds both services and registers three receivers, and onStop undoes each of
 * these steps. Player changes arrive through AudioServiceReceiver and the player connection
 * callback, and both repaint the seek bar, time labels, title and buttons. CacheSyncTask
 * reconciles per-track cache states in the background, and shuffle and repeat modes persist in
 * shared preferences and are reapplied whenever a playlist arrives.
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
import android.graphics.Color;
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

public class Audio469125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Static, so one helper is shared by every instance; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Resource id of the track file array, sent to the playlist manager by expandPlaylist.
	 */
	private static final int ITEM_FILES_RES_ID = R.array.Audio469125_track_files;

	/**
	 * These three values serve as context-menu group ids for the ringtone actions and also as
	 * permission request codes, which lets onRequestPermissionsResult map a result back to the
	 * action. They must stay distinct from the GROUP_ID values.
	 */
	private static final int ACTION_SET_AS_RINGTONE = 1;
	private static final int ACTION_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int ACTION_SET_AS_ALARM_SOUND = 3;
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, while the item id of
	 * each entry carries the playlist row index.
	 */
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_DETAILS = 6;
	private static final int GROUP_ID_STREAM_AND_CACHE = 11;
	private static final int GROUP_ID_CACHE_AUDIO = 12;
	private static final int GROUP_ID_CANCEL_CACHE = 13;
	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_NOTIFICATION_PLAY = 15;
	private static final int GROUP_ID_NOTIFICATION_PAUSE = 16;
	private static final int GROUP_ID_NOTIFICATION_STOP = 17;
	private static final int GROUP_ID_NOTIFICATION_CLOSE = 18;
	private static final int GROUP_ID_DELETE_CACHE = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Dialog ids for showDialog and onCreateDialog. They are a separate id space from the menu
	 * groups, so sharing the value 2 with ACTION_SET_AS_NOTIFICATION_SOUND has no effect on
	 * either.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * -1 is the int value of 0xFFFFFFFF, which equals Color.WHITE, so the white check in onCreate
	 * holds on first use and replaces this with the app accent color.
	 */
	int defaultColor = -1;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate to rebuild dialog,
	 * refresh and title state after recreation.
	 */
	private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO_ITEM_BUNDLE_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_BUNDLE_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
	/**
	 * Keys in the activity's own preferences (getPreferences). savePlaylistState writes them, and
	 * refreshPlaylistAdapter reads the list index back to restore the scroll position.
	 */
	private static final String AUDIO_LIST_LIST_INDEX_PREF = "listIndex";
	private static final String AUDIO_LIST_PLAYER_STATE_PREF = "playerState";
	private static final String AUDIO_LIST_TRACK_PREF = "currentTrack";

	/**
	 * Keys in the shared preferences file returned by getPrefs; each mode is stored as its enum
	 * name() and parsed back with valueOf.
	 */
	private static final String AUDIO_LIST_SHUFFLE_PREF = "PLAYLIST_MODE";
	private static final String AUDIO_LIST_REPEAT_PREF = "REPEAT_MODE";
	/**
	 * Text shown by the track info dialog. showTrackInfo fills these, onPrepareDialog reads them,
	 * and they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. The context menu sets it, onPrepareDialog consumes it,
	 * and it is kept in the bundle so a recreated activity can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata loader that is currently running. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared when results arrive.
	 */
	MetadataLoader trackInfoTask;
	/**
	 * Written by the metadata failure listener and read by isNewFailedUrl. volatile makes each write
	 * visible to the next read on any thread.
	 */
	volatile String lastFailedUrl;
	private int toolbarColor;
	private String statusText;
	/**
	 * Ringtone action and row index waiting for a permission result; -1 in both means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colors until applyThemeColors replaces them with the toolbar theme's colors.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private AudioService playerService;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection callback sets serviceBound. onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * No code here changes these flags; they decide which entries the context menu offers and
	 * which actions it accepts.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * True when the playlist is obtained through the playlist manager instead of being built
	 * directly. It decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True means a refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu starts it once the menu is built.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheListener cacheNotifier;
	private CacheSyncTask cacheTask;
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread. showTrackInfo relies on this when loader callbacks arrive from other
	 * threads.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int rotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is consumed once, either when the player service connects or when the adapter
	 * is refreshed.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder holds a reference to the service, which can come back null, so later code
			// checks playerService before using it.
			playerService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service that is already paused on this playlist resumes the blinking time display
			// that onStop switched off.
			if(playerService!=null && isPlayingThisPlaylist() && playerService.getState()== AudioService.PlaybackState.Paused)
			{
				if(titleBlinker!=null)
				{
					titleBlinker.start();
				}

			}
			// Playlist sync.
			if(playlist!=null && playerService !=null)
			{
				// If the service has no tracks, it takes our playlist without starting playback.
				// If it holds a playlist with the same id, this activity adopts the service's
				// instance, so both sides share one object with one current index and the adapter
				// shows it.
				Playlist temp=playerService.getPlaylist();
				if(temp==null || temp.size()==0)
				{
					playerService.setPlaylist(playlist);
					playerService.startIndex=0;
					playerService.setAutoPlay(false);
				}
				else
				{
					if(playlist.isSameAs(temp)) //true if they have the same playlist id
					{
						playlist=temp; //sync with the same playlist of the service
						playerService.startIndex=(0);
						playerService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter!=null)
						{
							adapter.setPlaylist(temp);
						}
					}
				}
				// An auto-play request is handled here, after the playlist is in sync, so that the
				// service receives the right playlist before playTrack starts it; the request is
				// then cleared so it cannot fire twice.
				if(autoPlayTrack >=0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack =-1;
					autoPlayPending=false;
				}
				else
				{
					if(autoPlayPending)
					{
						playTrack(0);
						autoPlayPending=false;
					}
				}
			}
			// Update the shuffle indicator.
			updateShuffleIndicator(getShuffleMode());

			// Update the repeat indicator.
			updateRepeatIndicator(getRepeatMode());
		}


		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; playerService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cache file name is set and mergeAndDelete is called before the sync task starts,
			// so the task reads cache state only after both calls.
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound = true;

			// Set current cache filename and merge the old cache file
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio469125_cache.dat");
			// The task gets the activity through a field instead of a constructor argument; onStop
			// cancels it and drops the reference.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio469125.this;
			cacheTask.execute();
		}


		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheNotifier = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused track
	 * shows a blinking time. stopTitleBlink makes it visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}

	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (playerService != null) {
				if (seekBar != null) {
					final int position = playerService.getPosition();
					// A position of -1 means the player has none. SeekBar clamps progress to its
					// range, so passing -1 shows an empty bar, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reschedules itself only while playing, so the loop ends by
					// itself on pause or stop; refreshPlaybackUi starts it again.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the service
	 * is playing this activity's playlist, so another playlist cannot repaint these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			// The service might belong to a different playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// The state extra must be the exact name of a PlaybackState constant; valueOf throws
			// for any other string and for null.
			if ("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.dev.app.fadl.chakir.extra.STATE");
				intent.getIntExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// Preparing shows the pause button and a reset time at once, before the
						// track actually starts.
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it may have to be looked up again here.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// Clears the title unless it is already showing the no-track text, so that
						// message stays visible after a stop.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(titleBlinker != null) titleBlinker.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change so that the current row's markers
				// follow the player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						final int seek_position = intent.getIntExtra("com.dev.app.fadl.chakir.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seek_position);
						setCurrentTimeText(TimeFormatter.format(seek_position));
					}
			} else if ("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dev.app.fadl.chakir.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message. A non-empty text that
				// arrives while the service is stopped is blanked, unless the title already shows
				// the no-track message.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if(playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.dev.app.fadl.chakir.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.dev.app.fadl.chakir.extra.ERROR_MESSAGE");
				if(message != null){
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if (!"com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dev.app.fadl.chakir.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. The manager passes playlists through its static
	 * current-playlist slot, not through intent extras.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {


			final String action = intent.getAction();
			if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

					// Worked out before the playlist field is replaced, so the comparison uses the
					// old playlist. It is true when the service holds nothing or holds the
					// playlist being replaced, and only then does the service get the new one.
					boolean syncService=false;
					if(playerService !=null)
					{
						Playlist test=playerService.getPlaylist();
						if(test==null ||test.isSameAs(playlist))
						{
							syncService=true;
						}
					}
					// A loaded playlist carries its own modes, so the stored preferences are read
					// first and applied on top of it.
					Playlist.RepeatMode repeat=getRepeatMode();
					Playlist.ShuffleMode shuffle= getShuffleMode();
					Playlist temp=Audio469125_PlaylistManager.getCurrentPlaylist();
					if(temp!=null)
					{
						playlist=temp;

						playlist.repeatMode=(repeat);
						playlist.shuffleMode=(shuffle);
						syncServicePlaylist(playlist);
						refreshPlaylistAdapter();
						updateShuffleIndicator(getShuffleMode());

						// Update the repeat indicator.
						updateRepeatIndicator(getRepeatMode());
						// After loading, the playlist is sent back to the manager to be saved with
						// the modes reapplied.
						savePlaylist();
						if(syncService) {
							playerService.setPlaylist(playlist);
							playerService.startIndex=(0);}
						refreshPlaybackUi();

						if(playerService != null && isPlayingThisPlaylist() && playerService.getState()== AudioService.PlaybackState.Paused)
						{
							if(titleBlinker!=null)
							{
								titleBlinker.start();
							}
						}
					}

			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handling as a loaded playlist, except that nothing is saved here, because
				// expandPlaylist asks the manager to save after expanding. The refresh animation
				// stops in every case, even when no playlist came back.
				boolean syncService=false;
				if(playerService !=null)
				{
					Playlist test=playerService.getPlaylist();
					if(test==null ||test.isSameAs(playlist))
					{
						syncService=true;
					}
				}
				// Reapply playlist settings
				Playlist.RepeatMode repeat=getRepeatMode();
				Playlist.ShuffleMode shuffle=getShuffleMode();
				Playlist temp=Audio469125_PlaylistManager.getCurrentPlaylist();
				if(temp!=null)
				{
					playlist=temp;

					playlist.repeatMode=(repeat);
					playlist.shuffleMode=(shuffle);
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());

					// Update the repeat indicator.
					updateRepeatIndicator(getRepeatMode());

					if(syncService) {
						playerService.setPlaylist(playlist);
						playerService.startIndex=(0);
					}
				}
				stopRefreshAnimation();
			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be the name of a PlaylistStatus constant. Only an
					// expanding error stops the spinner, because only expansion starts it.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// No-op
		}
	}

	/**
	 * Runs on a background thread. It reconciles each tracked item's cache record with the files
	 * on disk and with the player's state, then returns whether any record changed so that
	 * onPostExecute redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio469125 activity;

		@Override
		protected final void onCancelled() {
			// Nothing to do.
		}


		@Override
		protected final Boolean doInBackground(final Void... params) {
			boolean changed = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// The cache policy is read once per run, so a change made during the run takes
					// effect only on the next run.
					final boolean cachingAllowed = CachePolicy.isCachingAllowed();
					final boolean cacheDownloads = CachePolicy.isAutoDownload();
					if (activity.playerService != null) {
						final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
						// When the service plays another playlist, each item is compared with
						// AudioItem.empty() instead of with the service's current item.
						AudioItem playingItem = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
						final int itemCount = activity.playlist.size();

						// Update item status and download queue
						for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
							final AudioItem item = activity.playlist.getItem(i);
							if(item != null) {
								final String uri = item.uri;
								final boolean isTrackThis = item.isSameTrack(playingItem);
								// Get item from cache (if available)
								if (activity.cacheService.isTracked(uri)) {
									final CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
									// A record marked completed stays completed only while caching
									// is allowed and its file still exists. For example, a
									// completed record whose file was deleted is marked not
									// completed, and changed becomes true.
									if (cachedItem.completed) {
										boolean available = cachingAllowed && (activity.cacheService != null) && (cachedItem.path != null) && cachedItem.path.length() > 0 && (new File(activity.cacheService.getCachePath(cachedItem.path))).exists();
										if (!available) {
											activity.cacheService.setCompleted(uri, false);
											changed = true;
										}
									} else {
										// A downloaded record that is not yet marked completed is
										// confirmed when its file is present; otherwise it goes
										// back to NONE.
										if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
											final boolean available = cachingAllowed && (activity.cacheService != null) && (cachedItem.path != null) && cachedItem.path.length() > 0 && (new File(activity.cacheService.getCachePath(cachedItem.path))).exists();
											if (available) {
												activity.cacheService.setCompleted(uri, true);
											} else {
												activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
											}
											changed = true;
										}
									}

									final CacheItem.CacheState status = cachedItem.state;
									// With auto-download on, queued items start downloading,
									// except live or non-cacheable sources.
									if (cacheDownloads && (status == CacheItem.CacheState.QUEUED)) {
										// Start downloading
										if (item.isCacheable() && !item.source.isLive()) {
											activity.cacheService.download(item.uri);
										}
									} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
										// Make sure stop is set when this item is no longer playing
										if (!playingThisPlaylist || !isTrackThis) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}

								// This runs for the current track even if the cache service does
								// not track it, and sets PLAYING, STREAMING or PAUSED to match the
								// player. Stopped or preparing players leave the record unchanged.
								if (playingThisPlaylist && isTrackThis) {
									if (activity.playerService.isPlaying()) {
										if (activity.playerService.isStreaming()) {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (activity.playerService.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					} else {
						// No info about playing URI
						// Only need to examine availability

						final int itemCount = activity.playlist.size();

						// Update item status
						for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
							final AudioItem item = activity.playlist.getItem(i);
							if(item != null) {
								final String uri = item.uri;

								// Get item from cache (if available)
								if (activity.cacheService.isTracked(uri)) {
									final CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
									if (cachedItem.completed) {
										final boolean available = cachingAllowed && (activity.cacheService != null) && (cachedItem.path != null) && cachedItem.path.length() > 0 && (new File(activity.cacheService.getCachePath(cachedItem.path))).exists();
										if (!available) {
											// Update availability
											activity.cacheService.setCompleted(uri, false);
											changed = true;
										}
									} else {
										if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
											// Item may still be available
											final boolean available = cachingAllowed && (activity.cacheService != null) && (cachedItem.path != null) && cachedItem.path.length() > 0 && (new File(activity.cacheService.getCachePath(cachedItem.path))).exists();
											if (available) {
												// Update availability
												activity.cacheService.setCompleted(uri, true);
											} else {
												// Change status
												activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
											}
											changed = true;
										}
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}


		@Override
		protected final void onPostExecute(final Boolean inserted) {

			final Boolean changedObj = inserted;

			if (!isCancelled() && changedObj) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * The argument means the player is playing. The pause button replaces the play button only
	 * when that is true and the service is playing this playlist; in every other case play is
	 * shown. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean show=visible &&isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for null or for the URL that failed last, so a stream whose metadata fetch
	 * already failed is not fetched again. For example, after a failure on "u",
	 * isNewFailedUrl("u") is false and any other URL gives true.
	 */
	private boolean isNewFailedUrl(String url) {
		if(url == null) return false;
		if(url.equals(lastFailedUrl)) {
			return false;
		}

		return true;
	}

	private boolean canWriteSettings() {
		boolean perm;
		// Only API 23 and later have a per-app write-settings permission; older releases always
		// allow it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			perm = Settings.System.canWrite(this);
		} else {
			perm = true;
		}

		return perm;
	}

	/**
	 * The pending action is stored before the prompt, because the result arrives later in
	 * onActivityResult. OK opens the system write-settings screen for this package; cancel, back
	 * or any other button clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permIntent.setData(Uri.parse("package:com.dev.app.fadl.chakir"));
								startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Keeps one Toast instance and changes its text, so a new message replaces the last one
	 * instead of queueing behind it. Empty or null text shows nothing.
	 */
	private void showToast(String s) {
		if(s == null || s.length() == 0) return;
		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if(toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	private void applyThemeColors(int c) {
		// White means "no color given", so the accent color comes from the toolbar theme's primary
		// color, or stays unchanged when the theme attribute is missing.
		if(c == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, toolbarTheme));
			}
		} else {
			accentColor = c;
		}

		// Indicators use a secondary color derived from the accent when the theme exists; without
		// it they use the accent itself. updateShuffleIndicator and updateRepeatIndicator later
		// choose between the two colors.
		inactiveColor=accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			inactiveColor=ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarTheme),accentColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and so is a
	 * ringtone on a device without telephony. The item, the playlist folder and the ringtone type
	 * go to SetRingtoneService, and each failure shows a long toast.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					// Display error message
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Display error message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Display error message
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String s) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	/**
	 * Needs both an adapter row at the index and a bound service; otherwise only the playlist's
	 * current index changes. The service gets this playlist with pending auto-play cleared, then a
	 * play intent for the index.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem temp=null;
		if(adapter!=null)
		{
			temp=(AudioItem)adapter.getItem(index);
		}
		if(temp!=null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.startIndex=0;
			playerService.setAutoPlay(false);

			Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			playIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes the check in refreshPlaybackUi succeed, so the
			// next refresh writes the service's now-playing text into the title.
			trackTitleView=null;
			// If the service is not bound yet, it is bound with the play intent; the connection
			// callback then repaints the controls.
			if(!serviceBound)
			{
				serviceBinding=true;
				{
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}

			}
			else
			{
				refreshPlaybackUi();
			}

		}
	}

	private void setCurrentTimeText(String s) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type = null;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return type;
	}
	private void setTrackTitle(String s) {
		// statusText keeps the shown text even when the view is missing, because it is saved in
		// the bundle and compared with the no-track message elsewhere.
		statusText = s;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
	/**
	 * Builds the share text. The title is followed by the non-empty album, artist and shoutcast
	 * values in parentheses, joined by commas. For example, title "Song", no album, artist "Band"
	 * and shoutcast "1999" give "Song (Band, 1999)". A remote item then gets a space and its URI.
	 * With no title the URI alone is used, and the result is always wrapped in the listening_to
	 * format.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
				String title = item.title;
				if (title != null && title.length() > 0) {
						String album = item.album;
						String artist = item.artist;
						String shoutcast = item.year;
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
						if (hasAlbum || hasArtist || hasShoutcast) {
								title += " (";
								if (hasAlbum) {
										title += album;
										if (hasArtist) {
												title += ", " + artist;
										}
										if (hasShoutcast) {
												title += ", " + shoutcast;
										}
								} else {
										if (hasArtist) {
												title += artist;
												if (hasShoutcast) {
														title += ", " + shoutcast;
												}
										} else {
												if (hasShoutcast) {
														title += shoutcast;
												}
										}
								}
								title += ")";
						}


					if(item.isRemote()) {
						if(title.length() > 0) title += " ";
						title += item.uri;
					}

					nowPlaying = title;
				} else if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}
	/**
	 * Stores the action first, because the permission answer arrives asynchronously. The request
	 * code is the action type, which onRequestPermissionsResult maps back to a ringtone type. If
	 * the permission is already granted, the action runs at once and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio469125.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case ACTION_SET_AS_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_AS_NOTIFICATION_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_AS_ALARM_SOUND:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long max) {


		final Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.LOAD", null, this, Audio469125_PlaylistManager.class);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469125_playlist.json");
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
		startService(intent);
	}
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// Clearing the task and pending item first means onSaveInstanceState no longer saves the
		// item, so a recreated activity does not fetch it again.
		trackInfoTask = null;
		pendingItem = null;

		if(handler != null) {
			// Loader callbacks may come from other threads, so the dialog work is posted to the UI
			// thread's handler.
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Without stream data the dialog shows only the item title. Otherwise the
					// stream title follows after two line separators, and the status, listener,
					// peak, maximum and bitrate lines fill the shoutcast field.
					if (result == null || result == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are emptied so that onPrepareDialog hides those rows;
					// the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and takes the accent color. Sequential or any other mode
	 * resets the drawable and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Shuffles this activity's playlist, then sets the mode on the service's playlist. The
	 * service's playlist is shuffled as well only when it holds different tracks, which stops a
	 * shared or identical list from being shuffled twice. The mode is then committed to
	 * preferences and the optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist activePlaylist = null;
		if(playlist != null) {
			playlist.shuffleMode = (mode);
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if(playerService != null) {
			activePlaylist = playerService.getPlaylist();
		}
		if(activePlaylist != null) {
			activePlaylist.shuffleMode=(mode);
			// Reshuffle activePlaylist if necessary
			boolean reshuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
			if(playlist != null) {

				if (reshuffle) {
					// Do not reshuffle if the activePlaylist is the same playlist
					if (activePlaylist != null && activePlaylist.hasSameTracks(playlist)) {
						reshuffle = false;
					}
				}
			}
			if(reshuffle) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(AUDIO_LIST_SHUFFLE_PREF, mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * The repeat-one drawable marks ONE_TRACK. In ALL_TRACKS two color filters are set, and the
	 * later accent filter is the one that stays in effect.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * The service gets the mode through its setter, while this playlist's field is set directly.
	 * The mode is persisted so that getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if(playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = (mode);
		}
		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(AUDIO_LIST_REPEAT_PREF, mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * The same click listener serves both buttons, and it tells them apart by the button value.
	 * Cancelling the dialog calls the separate cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelLister) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelLister)
				.create().show();
	}
	private static String getAnalyticsEventName() {
		final String typeName = "Audio";
		return typeName.toLowerCase() + "_event";
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(playerService != null && newPlaylist != null) {
			Playlist serviceList = playerService.getPlaylist(); //service's own copy
			if(serviceList != null) {
				Playlist.sync();
				// If the service's list does not match this activity's playlist and has a
				// different id, the method returns and the service keeps its own playlist. If the
				// ids match, the playing track is looked up in the new list.
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int prefIndex = serviceList.getCurrentIndex();
					// If the index no longer points to the playing item, follow the active item
					if(prefIndex == -1 || !AudioItem.tracksMatch(serviceList.getItem(prefIndex), playerService.getCurrentItem())) {
						AudioItem item = playerService.getCurrentItem();
						if(item != null) {
							// find the item in the new playlist
							prefIndex = newPlaylist.indexOf(item);
							if(prefIndex == -1) {
								prefIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							prefIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(prefIndex)) {
						newPlaylist.setCurrentIndex(prefIndex);
					}
				}
				// The playback state is copied so that the new list reports the same state as the
				// service's list.
				newPlaylist.playbackState = playerService.getState(); //copy over current service state to new playlist.
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	private void stopTitleBlink() {
		// Needs the time view. Making it visible again stops blinking from leaving the time hidden
		// halfway through a blink.
		if(titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One preferences file shared by the shuffle and repeat keys, separate from the
	 * activity-private file that savePlaylistState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.fadl.chakir.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if(prefs != null) {
			// A stored value wins, and OFF is used when nothing is stored. The playlist, then the
			// service, then OFF are used only when no preferences object is available. A stored
			// string that is not a RepeatMode name makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_LIST_REPEAT_PREF, Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if(mode == null) {
			if(playlist != null) {
				return playlist.repeatMode;
			}
			if(playerService != null) {
				return playerService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if(prefs != null) {
			// Same order as getRepeatMode, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(AUDIO_LIST_SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if(mode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(playerService != null) {
				return playerService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and its current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(AUDIO_LIST_LIST_INDEX_PREF, index);
					if(playlist != null) {
						editor.putString(AUDIO_LIST_PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(AUDIO_LIST_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaybackUi() {
		// Looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// Live values are shown only when the service plays this playlist; otherwise the
			// branch at the end resets everything to the no-track state and redraws the rows.
			if(playerService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					// The title is overwritten only when no title view is cached, no status
					// exists, or the no-track message is shown, so an error message from the
					// service is not replaced.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					int position = playerService.getPosition();
					String positionText;
					if(position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = playerService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// The once-a-second updater is started only while playing; it stops itself
					// when playback stops.
					if(playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek the player, so the progress that the updater sets
						// does not feed back into seekTo.
						if(fromUser && playerService != null) {
							if(isPlayingThisPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(playerService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static slot before the service starts, and the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.SAVE", null, this, Audio469125_PlaylistManager.class);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469125_playlist.json");
		Audio469125_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469125_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared navigation helper whether the parent screen can be reached.
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {

			// Back from the system settings screen. If writing settings is now allowed and an
			// action is pending, the flow continues to the storage permission step; otherwise the
			// pending action is dropped.
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setRingtoneWithPermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {


		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or row 0 when
			// there is no playlist.
			if (id == R.id.play) {

				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex=0;
					Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					playIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() :0);
					playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					Intent playIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					Intent playIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist. Otherwise only
				// this playlist's cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());

					startService(playIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Display error message
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(playIntent);
				} else if (playlist != null) {
					// Advance to the next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Display error message
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {

				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// at each step.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu adds each entry with the row position as its item id, so the id
		// is the playlist index here; -1 is left to the superclass.
		int index = item.getItemId();
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Shows the progress dialog; onPrepareDialog then starts the metadata fetch for
		// pendingItem.
		if(groupId == GROUP_ID_DETAILS) {
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem != null) {
					audioItem.source.isLive();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch(groupId) {
			// On API 23 and later, permission to write system settings is needed first, then the
			// storage permission in setRingtoneWithPermission.
			case ACTION_SET_AS_RINGTONE:
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(ACTION_SET_AS_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(ACTION_SET_AS_RINGTONE, index);
					}
				}
				break;
			case ACTION_SET_AS_NOTIFICATION_SOUND:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(ACTION_SET_AS_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(ACTION_SET_AS_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case ACTION_SET_AS_ALARM_SOUND:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(ACTION_SET_AS_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(ACTION_SET_AS_ALARM_SOUND, index);
					}
				}
				break;
			case GROUP_ID_SHARE:
				if(shareAllowed) {
					Intent sendIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if(nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}
							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case GROUP_ID_STREAM_AND_CACHE:
				if(playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if(track != null && track.isCacheable() && !track.source.isLive()) {
						// Each PendingIntent gets a fresh request code from NotificationIds,
						// because PendingIntents whose intents differ only in extras would
						// otherwise be treated as the same one and reuse the old extras.
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						// Intent that starts playback once the download is ready
						Intent playIntent = new Intent("com.dev.app.fadl.chakir.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							// The play intent carries the playlist id, the manager prefix and a
							// pending load intent; these extras travel with the play intent that
							// the cache service receives for this download.
							playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_MANAGER_PREFIX", Audio469125_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.fadl.chakir.extra.TITLE", title);
						}
						Intent loadIntent = Audio469125_PlaylistManager.createLoadIntent(this, "Audio469125_playlist.json");
						playIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the download request
						// is sent as an intent with the same URI and auto-play extras.
						if(cacheService != null) {
							cacheService.startDownload(track.uri, false, true, autoplayIntent);
						} else {
							Intent cacheIntent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case GROUP_ID_CACHE_AUDIO:
				if(playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if(track != null && track.isCacheable() && !track.source.isLive()) {
						// Download
						if(cacheService != null) {
							cacheService.download(track.uri);
						} else {
							Intent cacheIntent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case GROUP_ID_CANCEL_CACHE:
				if(playlist != null && cacheService != null) {
					final AudioItem track = playlist.getItem(index);
					if(track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			case GROUP_ID_PLAY:
			case GROUP_ID_NOTIFICATION_PLAY:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_ID_NOTIFICATION_PAUSE:

				// Pause and stop act only when the row is the current item of the service's
				// playlist and that playlist is this one, and they clear any pending auto-play
				// first.
				if(playerService != null && playlist != null) {
					boolean playingTrack = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
					if(playingTrack) {

						playerService.startIndex=0; //reset state of pending actions
						playerService.setAutoPlay(false); //no pending actions

						Intent playIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
						startService(playIntent);
					}
				}
				break;
			case GROUP_ID_NOTIFICATION_STOP:

				if(playerService != null && playlist != null) {
						boolean playingTrack = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
						if(playingTrack) {
							playerService.startIndex=0;  //reset state of pending actions
							playerService.setAutoPlay(false);
							Intent playIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(playIntent);
						}
				}
				break;
			case GROUP_ID_NOTIFICATION_CLOSE:
				if(playerService != null && playlist != null) {
					boolean handled = false;
					// Rewinds the player and the row's cached progress when the row is playing.
					// Otherwise only the cached progress is reset, and the list is redrawn when
					// either was done.
					boolean playingTrack = playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index);
					if(playingTrack) {
						playerService.startIndex=0;  //reset state of pending actions
						playerService.setAutoPlay(false);
						playerService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(index),0);
						}
						handled=true;
					} else if(cacheService != null) {
						// The service is not related to this row; only reset the row's progress
						cacheService.setProgress(playlist.getUri(index),0);
						handled = true;
					}
					if(handled) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete goes straight to a bound cache service, or is sent as a DELETE intent when
			// the service is not bound.
			case GROUP_ID_DELETE_CACHE:
				if(playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if(track != null) {
						if(cacheService != null) {
							cacheService.deleteCache(track.uri);
						} else {
							Intent cacheIntent = new Intent("com.dev.app.fadl.chakir.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.fadl.chakir.extra.FROM_URI", track.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if(position < 0) return;

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio469125_activity_title);

		boolean showingInfo = false;
		// The music controls layout is inflated into the stub; an inflation that returns null
		// hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			int layoutResourceInt = R.layout.music_controls;
			musicControls.setLayoutResource(layoutResourceInt);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControls.inflate();
			if(inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


		// The field starts as -1, which equals Color.WHITE, so this always runs on a new instance.
		if(defaultColor == Color.WHITE) {
			defaultColor = AppInfo.getAccentColor(this);
		}

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
			// Restores the failed URL, the item being fetched, the dialog texts and the title; a
			// non-null pending item later shortens the playlist load age to 0.
			lastFailedUrl = savedInstanceState.getString(LAST_BAD_7_HTML_BUNDLE_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM_BUNDLE_KEY);
			showingInfo = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
		}
		Intent intent = this.getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity, for
		// example on rotation, does not play the track again.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending=false;

		// When the manager is idle, an expandable playlist is loaded through it with a one-day
		// maximum age of 86,400,000 ms, or 0 while a track info dialog is showing or its fetch is
		// being restored. A non-expandable playlist is built here from resource arrays.
		if (!Audio469125_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio469125_track_types,R.array.Audio469125_track_files);
			if (playlistExpandable) {
				//Always refresh
				needRefresh = true;
				long time=DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showingInfo) {
					time = 0;
				}

				loadPlaylist(time);
			} else {

				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.id="Audio469125/playlist_897458_532887_469125";
				expander=expander.fromResources(this, R.array.Audio469125_track_files, R.array.Audio469125_track_titles, R.array.Audio469125_track_descriptions, R.array.Audio469125_track_types);
				expander.loadMode=Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode=(getShuffleMode());
				expander.repeatMode=getRepeatMode();
				// The second id assignment replaces the first, so the built playlist's id is the
				// class name.
				expander.id =this.getClass().getName();
				playlist =expander.build();
				refreshPlaylistAdapter();

			}
		} else {

			// The manager is busy, so no new request is sent. The flags are computed again only on
			// a fresh start, and the spinner resumes if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio469125_track_types,  R.array.Audio469125_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio469125_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.show(this, adLayout);


		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}
			// White here means the accent color comes from the toolbar theme.
			applyThemeColors(Color.WHITE);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so that onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int button) {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the loader and forgets the item, so no
				// result reopens the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}

					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {

				// Share always shows as an action button when it is visible.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when a reload is possible. A spinner requested before the
		// menu existed is started now.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			// Remove menu item if no loading is needed
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.show(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items, and repeat items used when there is no playlist, report false so that
		// the superclass also sees them.
		boolean handledItem = true;

		switch(item.getItemId()){
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:

					savePlaylistState();
					expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handledItem = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handledItem = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handledItem = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handledItem = false;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share text comes from the service's now-playing text, plus the URI of a remote
				// track. Without a prepared service it comes from this playlist's current item,
				// and it falls back to the app name when empty.
				if(playerService != null && playerService.isPrepared()) {
					String currentTitle = playerService.getNowPlayingText();
					if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, currentTitle);
					}

					final AudioItem track = playerService.getCurrentItem();
					if(track != null && track.isRemote()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += track.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,defaultColor));
				}

				final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if(playerService != null) {
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handledItem = false;
				break;
		}

		return(handledItem) ?  handledItem : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The scroll position and playlist state are saved on every pause, so
		// refreshPlaylistAdapter can restore them.
		savePlaylistState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			// Each field fills its row; an empty value hides the heading, divider line and text of
			// that row.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				TextView tv = null;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading !=null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line !=null) {
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position once the view is laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so that it runs after the dialog is laid out;
							// before layout, scrollTo has no content to scroll.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading !=null) {
						heading.setVisibility(View.GONE);
					}
					if(line !=null) {
						line.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == DIALOG_GETTING_TRACK_INFO) {

		if(pendingItem != null) {
			final AudioItem item = pendingItem;

					// Live streams are fetched over the network unless their URL failed last time.
					// A failure remembers the URL and still opens the dialog with item-only
					// details.
					if(item.source.isLive()) {
						// Fetch stream data over network
						if(isNewFailedUrl(item.uri)) {
							pendingItem = item;
							final MetadataLoader.Listener listener = new MetadataLoader.Listener() {

								@Override
								public void onMetadataLoaded(StreamInfo result) {
									lastFailedUrl = null;
									showTrackInfo(item, result);
								}


								@Override
								public void onMetadataLoadFailed() {
									// Remember the failing URL so it is not fetched again
									lastFailedUrl = item.uri;
									showTrackInfo(item, StreamInfo.empty());
								}
							};
							HtmlFetchTask task = new HtmlFetchTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// URI has already failed before
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						// Fetch metadata locally
						pendingItem = item;
						final MetadataLoader.Listener listener = new MetadataLoader.Listener() {

							@Override
							public void onMetadataLoaded(final StreamInfo result) {
								showTrackInfo(item, result);
							}


							@Override
							public void onMetadataLoadFailed() {
								showTrackInfo(item, null);
							}
						};
						// Asset paths get the playlist folder as a prefix; for example, folder
						// "audio" and URI "a.mp3" open "audio/a.mp3". If the asset cannot be
						// opened, the dialog is shown through the handler with item-only details.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String assetPath = item.uri;
								String subDirectory=(playlist != null) ? playlist.folder : null;
								if(subDirectory != null && !"".equals(subDirectory)) {
									assetPath = subDirectory + "/" + assetPath;
								}

								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								task.execute(fd);
							}catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Runnable() {

										@Override
										public final void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}

		} else {
			// No pending item, for example after recreation once the fetch had finished, so the
			// progress dialog is removed.
			if(handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if(shuffle != null) {
			SubMenu shuffleOptions = shuffle.getSubMenu();
			if(shuffleOptions != null) {
				MenuItem shuffleOption = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu entry that matches the stored shuffle mode.
				shuffleOption = shuffleOptions.findItem((shuffleMode== Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}

		MenuItem playback = menu.findItem(R.id.repeat_mode);
		if(playback != null) {
			SubMenu repeatOptions = playback.getSubMenu();
			if(repeatOptions != null) {
				MenuItem repeatOption = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry for OFF or any other repeat mode.
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatOption = repeatOptions.findItem(id);
				if(repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {

		// Request codes are the ringtone action types from setRingtoneWithPermission; a grant runs
		// the action for the stored row. The pending state is cleared whatever the outcome.
		switch (requestCode) {
			case ACTION_SET_AS_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTION_SET_AS_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ACTION_SET_AS_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only playlists that come through the manager are refreshed. An expanded status triggers
		// a new expansion, and a saved status reloads with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio469125_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long max = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(max);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);
		if(pendingItem != null) {
			state.putParcelable(GETTING_TRACK_INFO_ITEM_BUNDLE_KEY, pendingItem);
		}
		state.putString(LAST_BAD_7_HTML_BUNDLE_KEY, lastFailedUrl);
		state.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY, refreshAnimating);
		state.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefresh);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
		state.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
	}

	@Override

	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// The flag is set before binding so that a second onStart cannot bind again before the
			// connection callback runs.
			serviceBinding = true;
			{
				Intent audioIntent = new Intent("com.dev.app.fadl.chakir.audio.action.START", null, this, AudioService.class);
				audioIntent.putExtra("com.dev.app.fadl.chakir.extra.PLAYER_TYPE", 0);
				bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// The bind result is stored, so a failed bind leaves cacheBound false and a later
			// onStart tries again.
			cacheBound = bindService(new Intent("com.dev.app.fadl.chakir.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when none exists, and onStop unregisters it and clears
		// the field, so registrations stay paired.
		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.fadl.chakir.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver= new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.fadl.chakir.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Repaints the controls from whatever service state is already known; the connection
		// callback repaints them again once binding finishes.
		refreshPlaybackUi();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The paused time stops blinking; onServiceConnected starts it again.
		stopTitleBlink();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if(playlistExpandable) {
			boolean isSaving = Audio469125_PlaylistManager.isSaving(this);
			if(!isSaving) {
				savePlaylist();
			}
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds if a bind was completed or is still in progress, so the bind made in onStart is
		// always released.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioReceiver != null) {
				broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so that the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
		// A white toolbar color is ignored for the controls background; the title text color
		// becomes the accent, where white again means the theme's own color.
		if(actionBarColor != Color.WHITE) {
			toolbarColor = actionBarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
	}


	@Override
	protected void onUserLeaveHint() {
		// Intentional no-op
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if(this.playlist != null) {
			if(this.playlist.isValidIndex(position)) {
				AudioItem audioItem = this.playlist.getItem(position);
				if(audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Row details are offered only when the row has an item. The ringtone entry
					// also needs telephony, matching the check in setAsRingtone.
					menu.add(GROUP_ID_DETAILS, position, 0, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				}


				if(ringtoneAllowed) {
					if(hasTelephony()) {
						menu.add(ACTION_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if(notificationAllowed) {
					menu.add(ACTION_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if(alarmAllowed) {
					menu.add(ACTION_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if(shareAllowed) {
					menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}

	}
	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)Audio469125.this.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}

		return hasTelephony;
	}
	private void startRefreshAnimation() {
		// Without a refresh item the request is only remembered in refreshAnimating, and
		// onCreateOptionsMenu starts the spinner later; with one, a ProgressBar replaces the
		// item's icon.
		refreshAnimating = (refreshItem == null);
		if(!refreshAnimating) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
	}
	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}
	private void refreshPlaylistAdapter() {


		// The first call creates the adapter and later calls swap its playlist. Either way the
		// saved list index is scrolled to.
		if (recyclerView == null) {
			return;
		}
		else if (recyclerView.getAdapter()==null) //initialization
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio469125.this, Audio469125.this, Audio469125.this, playlist,R.layout.audio_list_row_audio469125));
		}
		else  {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);

			}
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt(AUDIO_LIST_LIST_INDEX_PREF, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Pending auto-play starts only when the service is stopped, or paused on another
		// playlist, so it does not interrupt a track that is playing or paused on this playlist.
		// Either way the request is cleared.
		if(playlist != null && playerService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingTrack=playlist.isSameAs(playerService.getPlaylist());
				if ((playerService.isStopped()) ||
						(playerService.isPaused()&&!playingTrack)) {
					playTrack(autoPlayTrack);
				}


				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if(autoPlayPending) {
				boolean playingTrack=playlist.isSameAs(playerService.getPlaylist());
				if ((playerService.isStopped()) ||
						(playerService.isPaused()&&!playingTrack)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

	}
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469125_PlaylistManager.class);


		// The manager is seeded with an empty playlist that carries the current modes and the
		// class-name id, and the intent supplies the resource arrays to fill it. The manager is
		// asked to save afterwards, and the spinner runs until PLAYLIST_EXPANDED or an expanding
		// error.
		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.id="Audio469125/playlist_897458_532887_469125";
		expander.loadMode=Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode=getShuffleMode();
		expander.repeatMode=getRepeatMode();
		expander.id =this.getClass().getName();
		Audio469125_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", ITEM_FILES_RES_ID);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469125_track_titles);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469125_track_descriptions);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469125_track_types);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", "Audio469125_playlist.json");
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}



	private boolean isPlayingThisPlaylist() {
		// True only when a service is bound and its playlist has the same id as this activity's
		// playlist.
		boolean isPlaying=(playerService!=null &&
				playlist!=null && playlist.isSameAs(playerService.getPlaylist()));
		return isPlaying;
	}
}
