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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio469132_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so these fields are volatile to make a cancel visible to the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// The currently loaded Playlist object
	private static Playlist loadedPlaylist;

	// Name of the preferences file that holds the current status
	private static final String PREFS_NAME = "com.dev.app.fadl.chakir.Audio469132.PlaylistManager";

	// The base identifier of all action and broadcast constants
	private static final String ACTION_PREFIX = "com.dev.app.fadl.chakir.Audio469132.PlaylistManager.";

	// The base identifier of all extra constants
	private static final String EXTRA_PREFIX = "com.dev.app.fadl.chakir.PlaylistManager.extra.";

	// The actions supported by PlaylistManager
	/**
	 * Cancel any operation on the playlist currently in progress
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * Load a playlist file into a Playlist object
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";

	/**
	 * Expand a loaded Playlist object
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";

	/**
	 * Write a Playlist object to a file
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	/**
	 * Broadcast after a playlist file is successfully loaded from storage
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast if the playlist file could not successfully be loaded from
	 * storage
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast after a playlist has been successfully expanded with metadata
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast after a loaded playlist has been saved to a file
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast if an operation fails for any reason
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Create an intent to load a playlist from a file
	 * 
	 * @param context
	 *            The calling context
	 * @param filename
	 *            The file to load
	 * @return An appropriate intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio469132_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
		// this intent never ends as STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Load a playlist file into a Playlist object
	 * 
	 * @param filename
	 *            The playlist file to load
	 * @param maxAgeMillis
	 *            The oldest age in milliseconds for when a playlist file is to
	 *            be considered current enough for use. If the playlist is older
	 *            than this value, the playlist will be marked as being STALE
	 *            and will in turn be ignored.
	 * @return A valid Playlist object, or null if none could be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the file's age.
				final long theTimeNow = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isFailed()) {
					if (!loader.isCancelled()) {
						// Example: with maxAgeMillis 86400000 (24 h), a file last modified 25 h
						// ago has age 90000000 and is STALE. A negative age, meaning a
						// modification time in the future, is STALE too.
						final long currentAge = theTimeNow
								- loader.timestamp;
						if (maxAgeMillis > 0
								&& (currentAge < 0 || currentAge > maxAgeMillis)) {
							// A stale file is read but never built, so null is returned and
							// loadedPlaylist keeps its old value.
							setStatus(PlaylistStatus.STALE);
						} else {
							pl = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// Keep the new playlist in the service for easy
							// access by the
							// binder
							AudioService.onPlaylistLoaded(pl);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// Each failure leaves pl null and only sets the status. The caller reads that
				// status to decide what to broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return pl;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance is running. It
	 * returns UNKNOWN if nothing was ever stored. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The base identifier of all action and broadcast constants
	 * 
	 * @return The calculated prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the playlist the PlaylistManager currently has loaded
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Write a playlist to a file
	 * 
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends in ERROR_SAVING and an error broadcast
		// without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so that cancel and onDestroy act on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a message that the playlist has been
				// saved
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * The field is set first, so broadcasts sent on this thread carry the new status. commit()
	 * writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates an IntentService with a named worker thread.
	 */
	public Audio469132_PlaylistManager() {
		super("Audio469132_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed. Only loads and expands
		// are cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Perform the work requested by the passed in Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist newPlaylist = null;
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Max age of the playlist file before it is considered stale.
			// Default is 1 day/24 hours
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the new playlist file. If successful, the status will be
			// set
			// to FRESH
			newPlaylist = loadPlaylist(filename, maxAgeMillis);

			// Once ACTION_CANCEL sets cancelRequested, it stays true for this service instance.
			// Every load that checks it afterwards ends as CANCELLED_LOADING.
			if (cancelRequested
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (newPlaylist != null) {
				// Broadcast a message that the playlist has been loaded
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so receivers calling getCurrentPlaylist get the new
				// playlist.
				loadedPlaylist = newPlaylist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
						newPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else {
				// Even if unsuccessful, broadcast a message to the waiting
				// UI
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist newPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the playlist from an earlier successful load. Without one it
			// fails at once.
			Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = currentPlaylist.id;
			// All four resource ids must be supplied. The default 0 is not a valid resource id,
			// and getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and the later save then reports ERROR_SAVING.
			final boolean bSaveAfterExpanding = (!"".equals(filename) ? intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							currentPlaylist.id,
							currentPlaylist.title);
					if (expander != null) {

						// Read in string arrays defined in xml
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] types = res.getStringArray(trackTypesResId);

						// Start from the metadata of the current playlist
						expander.files = currentPlaylist.files;
						expander.titles = currentPlaylist.titles;
						expander.descriptions = currentPlaylist.descriptions;
						expander.trackTypes = currentPlaylist.trackTypes;
						newPlaylist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				
				// Broadcast a message that the playlist has been
				// expanded
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so receivers see the expanded playlist.
				loadedPlaylist = newPlaylist;
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
						newPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (bSaveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded this is null, and savePlaylist reports ERROR_SAVING.
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// The onStartCommand() method handles this, since it isn't an
			// asynchronous operation.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread so the cancel takes effect at once instead of waiting in
		// the queue behind the running job. The intent still goes to super and reaches
		// onHandleIntent as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start id stops the service even if intents are still queued.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
