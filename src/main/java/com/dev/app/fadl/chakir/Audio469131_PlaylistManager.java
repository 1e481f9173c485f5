/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, SAVE writes the last playlist to a file, and EXPAND rebuilds the last playlist
 * from four string-array resources. Each step writes a PlaylistStatus both to the status field and
 * to SharedPreferences under "STATUS", so other components can poll progress through readStatus,
 * isLoading and isSaving. A successful LOAD or EXPAND stores its result in the static
 * lastPlaylist, and SAVE and EXPAND then work from it, so one of those or setLastPlaylist must
 * come first. Results go out as local broadcasts, and CANCEL is handled on the main thread in
 * onStartCommand.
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

public class Audio469131_PlaylistManager extends IntentService {
	/**
	 * Common prefix of the broadcast action strings below.
	 */
	public static String getActionPrefix() {
		return "com.dev.app.fadl.chakir.Audio469131.PlaylistManager.";
	}
	
	//broadcasted when the PlaylistManager loads a playlist from its filename and we obtain a Playlist object
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	//broadcasted when the PlaylistManager saves a playlist in a file
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    //broadcasted when the PlaylistManager expands a playlist and gets a Playlist object
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	//broadcasted when the PlaylistManager fails to load a playlist
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	//broadcasted when an operation fails or is cancelled by the user
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Extra keys for the string-array resource ids that EXPAND reads, each with a default of 0.
	 */
	private static final String FILES_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	//stores the last playlist object, either loaded from file or expanded from array resources
	private static Playlist lastPlaylist = null;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both read these fields; status holds the last value passed to
	 * updateStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current loader or expander so that CANCEL and onDestroy can reach the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio469131_PlaylistManager() {
		super("Audio469131_PlaylistManager");
 	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum name last
	 * written by updateStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.dev.app.fadl.chakir.Audio469131.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as both loading and saving, so during an expand both isLoading and
		// isSaving return true.
		PlaylistStatus st = readStatus(context);
		return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
		
	}

	/**
	 * Sets the field first, then stores the name with a synchronous commit, so a readStatus right
	 * after this call sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.dev.app.fadl.chakir.Audio469131.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the STATUS extra; filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, with the matching status set
	 * in each case except cancel. A maxAgeMilliSecs of 0 or less disables the age check. With
	 * 86,400,000 (24h) and a file stamped 25h ago, the age is 90,000,000, which is greater, so the
	 * status becomes STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so the time the load itself takes does not count
				// toward the age.
				long now = System.currentTimeMillis();

				/* Load playlist */
				loader.load(this, filename);
				if (loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load leaves the status unchanged; onHandleIntent detects it
				// afterwards through loader.isCancelled.
				if (loader.isCancelled() || loader.isFailed()) return null;

				long ageMilliSecs = now - loader.timestamp;

				/* Check age against max age */
				if ((maxAgeMilliSecs > 0) &&
						((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}

				/* Build playlist */
				playlist = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or an empty filename sets ERROR_SAVING. Otherwise the loader field is
	 * replaced by one that wraps the playlist, so a CANCEL during the save targets this loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename==null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * A max age of 0 turns off the age check, so a file of any age loads; without this extra,
	 * onHandleIntent uses 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.LOAD", null, context, Audio469131_PlaylistManager.class);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL flags the running job at once
	 * instead of waiting behind queued intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// ask the running loader to stop
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String action = intent.getAction();
		if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.LOAD".equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			// Default maximum age: 24 × 3600 × 1000 = 86,400,000 ms.
			final long maxAgeMilliSecs = 24*3600L*1000L;
			String filename = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

			if ((filename==null) || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked first, so a cancelled run sends ERROR even if a playlist
				// was built.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(PLAYLIST_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before the broadcast, so receivers that call
						// getLastPlaylist see the new playlist.
						lastPlaylist = playlist;
						broadCastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);
						broadCastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadCastIntent);
					} else {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadCastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS", status.name());
						broadCastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
				}
			}
		} else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.SAVE".equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");
			// SAVE always writes lastPlaylist; the intent carries only the filename.
			savePlaylist(lastPlaylist, filename);
		} else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.EXPAND".equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// EXPAND reads lastPlaylist once; the snapshot supplies the id, title and metadata
			// that are copied into the expanded playlist.
			final Playlist oldPlaylist = lastPlaylist;
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String savedFilename = "";
			boolean saveAfterExpanding = false;
			if (oldPlaylist != null) {
				playlistId = oldPlaylist.id;
				filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				savedFilename = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");
				// A save follows the expand only when the filename is not empty and the
				// SAVE_AFTER_EXPANDING flag is true.
				saveAfterExpanding =
						(!"".equals(savedFilename) &&
						intent.getBooleanExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
						);
			}
			// Without a last playlist there is nothing to expand, so the error broadcast carries
			// neither a filename nor an id.
			if (oldPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist newPlaylist = null;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (oldPlaylist != null) ? oldPlaylist.id : null);
				return;
			} else {
				if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes its id, title, description, link, author and image
						// from the old playlist; only the tracks come from the four resource
						// arrays.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] items = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.link = oldPlaylist.link;
							expander.author = oldPlaylist.author;
							expander.image = oldPlaylist.image;
							newPlaylist = expander.expand(items, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// A CANCEL that arrives during expand() is reported here instead of the result.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService is notified, lastPlaylist is replaced, the broadcast is
					// sent, and then any save runs, which moves the status from EXPANDED to SAVING
					// and then SAVED.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadCastIntent = new Intent();
					broadCastIntent.setAction(PLAYLIST_EXPANDED);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = newPlaylist;
					broadCastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(broadCastIntent);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, savedFilename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if ("com.dev.app.fadl.chakir.Audio469131.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left running during SAVING, so a save in progress finishes; an active
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();		
	}
}
