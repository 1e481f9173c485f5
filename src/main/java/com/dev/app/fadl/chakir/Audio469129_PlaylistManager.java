/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and recorded as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so static helpers can query progress from any context.
 * Loading and expanding replace the static loadedPlaylist that the rest of the app shares, and
 * saving writes whichever playlist is held there. Cancel intents are intercepted in
 * onStartCommand, which sets the cancelled flag and marks the current loader and expander as
 * cancelled; the worker checks those flags after each step.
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

public class  Audio469129_PlaylistManager
extends
IntentService
{
	/**
	 * With its final dot removed, this prefix also names the SharedPreferences file that holds the
	 * STATUS key used by setStatus and getStatus.
	 */
	public static final String PLAYLIST_MANAGER_ACTION_PREFIX		= "com.dev.app.fadl.chakir.Audio469129.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST					= PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST				= PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST					= PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_LOAD_SAVE_OPERATION	= PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_PREFIX							= "com.dev.app.fadl.chakir.PlaylistManager";
    public static final String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME						= EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID					= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS							= EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX						= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED				= BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR						= BROADCAST_PREFIX + ".ERROR";
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile 
	PlaylistStatus status;
	private
	LocalBroadcastManager
					broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel whatever operation is running.
	 */
	private volatile
	Playlist.PlaylistLoader	loader;
	private volatile
	Playlist.PlaylistExpander	
					expander;
	/**
	 * This class only ever sets it to true. Once a cancel arrives, every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile
	boolean			cancelled;
	
	/**
	 * Static, so it outlives a single service instance, which stops once its queue drains. Later
	 * expand and save intents work on whatever playlist is held here.
	 */
	private static Playlist 
					loadedPlaylist;
    
	public Audio469129_PlaylistManager() {
		super("Audio469129_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, unlike the 24-hour default
	 * that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio469129_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAge = 0L; // always load it
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	/**
	 * Returns null on cancellation, failure, staleness or a missing file, and sets the matching
	 * status. A cancelled load does not change the status, so it stays LOADING until
	 * onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long milliseconds) {
		Playlist rval = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
			try {
				// The time is taken before loading starts, so the age is measured from the start
				// of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return rval;
				long ms = now - loader.timestamp;
				// For example, with a limit of 86,400,000 ms and a timestamp 25 hours old, ms is
				// 90,000,000, which exceeds the limit, so the result is STALE. A negative ms,
				// meaning the timestamp is later than now, also counts as stale. A limit of zero
				// or less skips the check.
				if (0 < milliseconds && (0 > ms || ms > milliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				rval = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(rval);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return rval;
	}
	
	/**
	 * Reads the persisted status, so callers see the last recorded state even when no service
	 * instance is running. Returns UNKNOWN before anything has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains("STATUS"))
			rval = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return rval;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio469129_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast. Only a completed save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio469129_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast this service sends goes through this manager, so it must be created
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A loader that is mid-save is left alone while the status is SAVING, so destroying the
		// service does not mark the write as cancelled. Other loads, and pending or running
		// expansions, are cancelled.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, before the intent is queued for
		// onHandleIntent, so it jumps the queue.
		if (null != intent && ACTION_CANCEL_LOAD_SAVE_OPERATION
			.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander)
				expander.cancel();
			// The intent is still passed to super afterwards, so it is queued and reaches
			// onHandleIntent, where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the intent has no max-age extra;
				// createLoadIntent always supplies 0.
				long milliseconds = 24L * 60L * 60L * 1000L; // 24 hours
				milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, milliseconds);
				if (null != filename && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, milliseconds);
					// This is checked first because a cancelled load returns null with the status
					// still LOADING. The check also catches an expander cancelled during an
					// earlier expand in this instance.
					if (cancelled || null != loader && loader.isCancelled()
						|| null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != result) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers that
						// call getLoadedPlaylist see the new one.
						loadedPlaylist = result;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in the static field and loads
				// nothing itself, so an earlier load must have succeeded in this process.
				Playlist playlist = loadedPlaylist;
				if (null != playlist) {
					String id = playlist.id;
					int filesResId = 0
						, titlesResId = 0
						, descriptionsResId = 0
						, trackTypesResId = 0;
					// Each resource id falls back to 0 when its extra is missing.
					filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, filesResId);
					titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						titlesResId);
					descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						descriptionsResId);
					trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						trackTypesResId);
					String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// Saving after expansion happens only when the boolean extra is set, and an
					// empty filename turns it off.
					boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist result = null;
					// A cancel that arrived before expansion started is reported here, and no work
					// is done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (null != playlist) {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (null != expander) {
								String[] filesArray = resources.getStringArray(filesResId)
									, titlesArray = resources.getStringArray(titlesResId)
									, descriptionsArray = resources.getStringArray(descriptionsResId)
									, trackTypesArray = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's lists. expand
								// then receives the four resource arrays, and build produces the
								// new playlist.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
							}
						}
					}
					// A cancellation takes priority over a built result, so a cancelled expansion
					// is neither stored nor saved.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing the result here means a later save intent writes the expanded
						// playlist.
						loadedPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
						// The save runs on this worker thread after the expanded broadcast, and
						// moves the status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever loadedPlaylist holds at the moment the intent is handled,
				// which may be a playlist expanded by an earlier queued intent.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_LOAD_SAVE_OPERATION.equals(action)) {
				// Cancel is already handled in onStartCommand.
			}
		}
	}
}
