/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast built from the action and extra constants
 * declared here. The last known playlist lives in a static field; a successful load or expand
 * replaces it, and a save writes whatever it holds. Every status change goes both to a volatile
 * field and to private shared preferences, so the static status checks can read it from other
 * components. A cancel intent is caught in onStartCommand on the main thread and sets flags that
 * the worker checks after its long call returns.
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

/**
 * IntentService para cargar, expandir o grabar una lista de canciones.
 * Debido a que la carga de la lista puede ser una tarea larga, este servicio
 * puede ser parado desde fuera mediante el envío de un Intent de cancelación,
 * que cancela la carga o expansión en curso y detiene el servicio.
 */
public class Audio469128_PlaylistManager extends IntentService {
	private static final String STATUS_PREF = "STATUS";
	private static final String BASE_NAME = "com.dev.app.fadl.chakir.Audio469128.PlaylistManager";
	/**
	 * Extras use a different prefix from the actions, so receivers must use these constants rather
	 * than build names from getActionPrefix.
	 */
	private static final String EXTRA_BASE_NAME = "com.dev.app.fadl.chakir.PlaylistManager";
	static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
	static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
	static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
	static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = BASE_NAME + ".broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
	static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept static so the playlist outlives this service instance, which stops itself once its
	 * intent queue is empty.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	public Audio469128_PlaylistManager() {
		super("Audio469128_PlaylistManager");
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, context, Audio469128_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness check in loadPlaylist, unlike the 24-hour default
		// used when the extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
	 * enough; otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or leaves
	 * LOADING in place when the loader was cancelled, for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is read before loading, so the time the load takes does not add
				// to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = now - loader.timestamp;
					// For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the status becomes STALE; a
					// timestamp in the future gives a negative age, which is also STALE when a
					// limit is set.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING,
	 * and a null filename is then left out of the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy and a cancel request see the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the new value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(ACTION_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the error status before calling
		// this method.
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus exp = readStatus(context);
		return exp == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus exp = readStatus(context);
		return exp == PlaylistStatus.LOADING || exp == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus exp = readStatus(context);
		return exp == PlaylistStatus.SAVING || exp == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus exp = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREF)) {
			exp = PlaylistStatus.valueOf(
					settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return exp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left untouched while the status is SAVING; otherwise a loader that is still
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age is 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// reports CANCELLED_LOADING even if a playlist object was produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a fresh, uncancelled load.
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status field holds STALE, NOT_FOUND, ERROR_LOADING or LOADING here,
					// which tells receivers why nothing was loaded.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				// The id is captured up front so the error broadcasts below can name the playlist
				// that failed to expand.
				final String playlistId = playlist != null ? playlist.id : null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each resource id defaults to 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, but a null one passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (playlist != null && resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String filenames[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the current playlist so the expanded
							// playlist keeps it.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.language = playlist.language;
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a cancel that arrived during expansion is
				// reported as CANCELLED_EXPANDING even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the static field is replaced
					// and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
					// Saving runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; this earlier call
				// covers the window before that.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while the worker may be busy, so it marks the loader
			// and expander cancelled directly rather than waiting for the cancel intent to reach
			// the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even with intents still queued;
				// the loop in onHandleIntent for the current intent keeps running until its
				// blocking call returns.
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass, which queues it, and onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		// The prefix matches the action constants only, not the extra names.
		return BASE_NAME + '.';
	}
}
