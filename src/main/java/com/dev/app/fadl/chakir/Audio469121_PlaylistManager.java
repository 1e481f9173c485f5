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
 * IntentService that runs Playlist jobs in the background:
 *
 * <ul>
 * <li>loading a Playlist file</li>
 * <li>expanding the current Playlist with string arrays from the app's resources</li>
 * <li>saving a Playlist back to a file.</li>
 * </ul>
 *
 * Start the service with an intent carrying one of the ACTION_* values; the results are sent
 * as local broadcasts. See the javadoc of the {@link #onHandleIntent(Intent)} method below for
 * information about how to construct the intents.
 */
public class Audio469121_PlaylistManager extends IntentService {
	// activity actions
	public static  final String ACTION_CANCEL =
			getPackagePrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND =
			getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_LOAD =
			getPackagePrefix() + "action.LOAD";
	public static final String ACTION_SAVE =
			getPackagePrefix() + "action.SAVE";

	// broadcast actions
    public static  final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";
    public static  final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static  final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static  final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static  final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// preference names
	private static  final String PREF_STATUS =
			"STATUS";

	// broadcast extras
	public static  final String BROADCAST_EXTRA_DESCRIPTIONS_RES_ID =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static  final String BROADCAST_EXTRA_FILES_RES_ID =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID";
	public static  final String BROADCAST_EXTRA_FILENAME =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME";
	public static  final String BROADCAST_EXTRA_MAX_AGE_MILLSECS =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static  final String BROADCAST_EXTRA_PLAYLIST_ID =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID";
	public static  final String BROADCAST_EXTRA_SAVE_AFTER_EXPANDING =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static  final String BROADCAST_EXTRA_STATUS =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS";
	public static  final String BROADCAST_EXTRA_TITLES_RES_ID =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID";
	public static  final String BROADCAST_EXTRA_TRACK_TYPES_RES_ID =
			"com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// default maximum age of a loaded playlist file, in milliseconds (24 hours)
	public static  final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.dev.app.fadl.chakir.Audio469121.PlaylistManager";

	// current playlist, shared with the activities
	private static  Playlist currentPlaylist = null;
	// loader of the running load or save job
	private volatile Playlist.PlaylistLoader loader;
    // expander of the running expand job
    private volatile Playlist.PlaylistExpander expander;
    // cancelled flag, set by a CANCEL start command
    private volatile boolean cancelled;
    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // status of the Playlist manager (loading, expanding, saving, etc.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * IntentService runs queued start intents one at a time on a single worker thread; this name
     * labels that thread.
     */
    public Audio469121_PlaylistManager() {
        super("Audio469121_PlaylistManager");
    }

    /**
	 * Create a start intent for this service to load the Playlist file @param filename, with no
	 * maximum age. Start the service using Context.startService(intent)
	 * @param appContext
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(Audio469121_PlaylistManager.ACTION_LOAD, null, appContext, Audio469121_PlaylistManager.class);
		intent.putExtra(Audio469121_PlaylistManager.BROADCAST_EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist. Leaving this extra out would apply the
		// 24-hour default instead.
		intent.putExtra(Audio469121_PlaylistManager.BROADCAST_EXTRA_MAX_AGE_MILLSECS, 0L);
		return intent;
	}

	/**
	 * Load the Playlist file @param filename with a new loader. If @param maxAgeMillisecondsSinceLastLoad
	 * is positive and the file is older than that, the status is set to STALE and null is returned.
	 * Otherwise the loaded Playlist is returned, or null if it could not be loaded.
	 * 
	 * @param filename
	 * @param maxAgeMillisecondsSinceLastLoad
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecondsSinceLastLoad) {
		Playlist playList = null;
		boolean useCached = false;
		
		// create a new PlaylistLoader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playList;
		}
		else {
			try {
				// The age is measured from before open, so time spent reading the file doesn't
				// count toward it.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// cancelled or failed
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playList;
				}
				// now check to ensure the loaded file is not too old
				long millisecondsSinceSave = now - loader.timestamp; 
				
				// if maxage is zero, always use the file. If nonzero, decide based on age
				if (maxAgeMillisecondsSinceLastLoad <= 0 || (millisecondsSinceSave >= 0 && millisecondsSinceSave <= maxAgeMillisecondsSinceLastLoad)) {
					useCached = true;
				}
				// A save time later than now gives a negative age, which counts as stale whenever
				// a limit is set. Example: with the 86,400,000 ms default, a file saved 25 hours
				// earlier (90,000,000 ms) is STALE.
				if (!useCached) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playList = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playList);
				}
			}
			catch(FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one or NOT_FOUND would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		// Null means stale, not found, failed or cancelled; callers tell these apart through the
		// status just set.
		return playList;
	}

	/**
	 * Return the PlaylistStatus value from the shared preferences storage
	 * 
	 * @param context
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/**
	 * Prefix of the action names of this service.
	 * 
	 * @return
	 */
	public static String getPackagePrefix() {
			// The static ACTION_* and BROADCAST_* fields call this during class initialisation, so
			// it must not use instance state. Example: ACTION_LOAD becomes
			// "com.dev.app.fadl.chakir.Audio469121.PlaylistManager.action.LOAD".
			return "com.dev.app.fadl.chakir.Audio469121.PlaylistManager" + ".";
		}

	/**
	 * Set the current Playlist, which can be accessed by other activities to manage the UI.
	 * 
	 * @param playList
	 */
	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}

	/**
	 * Save @param playlist into the file @param filename and broadcast the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// validate values first
		if (playlist == null || filename == null || "".equals(filename)) {
			// Invalid input is reported without ever entering SAVING.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		// onDestroy leaves the loader alone while the status is SAVING, so a save in progress is
		// not cancelled when the service stops.
		setStatus(PlaylistStatus.SAVING);

		// The loader field is reused for saving so that a CANCEL arriving in onStartCommand can
		// reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		else {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// tell the activity that the playlist was saved
				Intent msgUIIntent = new Intent();				
                msgUIIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                msgUIIntent.addCategory(Intent.CATEGORY_DEFAULT);
                msgUIIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(msgUIIntent);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Save the current status of this PlaylistManager by storing it as a preference element.
	 * 
	 * @param currentStatus
	 */
	private void setStatus(PlaylistStatus currentStatus) {
		// The field is updated first because broadcastError reports this in-memory value. The
		// preference copy is what the static is* methods read from other components.
		status = currentStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			// no shared preferences object
			return;
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			else {
				editor.putString(PREF_STATUS, currentStatus.name());
				// commit writes synchronously, which is acceptable on the worker thread, and
				// readers see the new value at once. Its boolean result is ignored.
				editor.commit();
			}
		}

	}

	/**
	 * Broadcast an error with the current status.
	 * 
	 * @param filename name of the playlist file, or null
	 * @param playlistId id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgUIIntent = new Intent();				
        msgUIIntent.setAction(BROADCAST_ERROR);
        msgUIIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this method, or the broadcast carries the previous
        // status.
        msgUIIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
    	if (filename != null) {
            msgUIIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
       	}
    	if (playlistId != null) {
    		msgUIIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
       	}
		localBroadcastManager.sendBroadcast(msgUIIntent);					
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * Return true or false depending on status value read from shared preferences in the context.
	 * If this is called within an activity, pass the <b>this</b> value as the parameter.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status is read from preferences, so this works from any component without a
		// reference to the service.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true or false depending on status value read from shared preferences in the context.
	 * If this is called within an activity, pass the <b>this</b> value as the parameter.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true or false depending on status value read from shared preferences in the context.
	 * If this is called within an activity, pass the <b>this</b> value as the parameter.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast code in onHandleIntent depends on this manager. onCreate runs before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is allowed to finish. Only pending or running loads are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }			
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
            	expander.cancel();
            }			
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service.
	 * <p>
	 * The following actions are processed:
	 * <ol>
	 * <li>ACTION_CANCEL: handled in onStartCommand(). It takes no parameters.
     * <li>ACTION_LOAD:  	 
	 * 	 <ul>
	 * 		<li>BROADCAST_EXTRA_FILENAME: filename of the Playlist file</li>
	 * 		<li>BROADCAST_EXTRA_MAX_AGE_MILLSECS: maximum age of the file; zero or less for no limit
	 * 			(default 24 hours)</li>
	 *    </ul>
	 * <li>ACTION_EXPAND: expands the current Playlist.
	 *   <ul>
	 *     <li> BROADCAST_EXTRA_FILENAME: optional filename to save the expanded playlist into.
	 *     <li> BROADCAST_EXTRA_FILES_RES_ID: resource ID of the string array of files.
	 *     <li> BROADCAST_EXTRA_TITLES_RES_ID: resource ID of the string array of titles.
	 *     <li> BROADCAST_EXTRA_TRACK_TYPES_RES_ID: resource ID of the string array of track types.
	 *     <li> BROADCAST_EXTRA_DESCRIPTIONS_RES_ID: resource ID of the string array of descriptions.
	 *     <li> BROADCAST_EXTRA_SAVE_AFTER_EXPANDING: save the Playlist file after expanding (with filename
	 *       specified in the BROADCAST_EXTRA_FILENAME extra).
	 *    </ul>
	 * <li>ACTION_SAVE: saves the current Playlist.
	 *   <ul>
	 *     <li> BROADCAST_EXTRA_FILENAME: filename to save the playlist into.
	 *   </ul>
	 * </ol>
	 *
	 * The following actions are broadcast OUT of this class:
	 * <ol>
     * <li>BROADCAST_ERROR</li>
     * <li>BROADCAST_PLAYLIST_LOADED</li> 
     * <li>BROADCAST_PLAYLIST_EXPANDED</li>
     * <li>BROADCAST_PLAYLIST_SAVED</li>
     * <li>BROADCAST_PLAYLIST_NOT_LOADED</li> 
	 * </ol>
	 * 
	 * @param intent  see above for details on which actions and extras are to be expected.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// nothing to do without an intent
		if (intent == null) {
			return;
		}

		// get the action from the intent
		String action = intent.getAction();

		//
		// perform a LOAD action. Expects the filename of the Playlist file in the extras
		//
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so an invalid filename moves the
			// status straight from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			// get filename
			String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
			// get max age in milliseconds, default is 24 hours 
			long maxAgeMilliSeconds = intent.getLongExtra(BROADCAST_EXTRA_MAX_AGE_MILLSECS, MAX_AGE_MILLISECS);

			// If the max-age extra is absent, the 24-hour default above applies.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}		
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
			// check for cancelled	
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// This check runs after the load, so a playlist that did load is discarded once
				// cancelled is set. Only CANCEL ever sets cancelled (to true), so every later job
				// in this instance ends up here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				// get playlist and broadcast its ID, plus filename
				// tell the activity that the playlist has been loaded
                // create an intent to broadcast
				Intent msgUIIntent = new Intent();
					
                // set the action of the intent to PLAYLIST_LOADED
                msgUIIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                msgUIIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before the broadcast so receivers calling
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(loadedPlaylist);
                msgUIIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				msgUIIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					
				// do the broadcast
				localBroadcastManager.sendBroadcast(msgUIIntent);
				return;
			}	
			else {
				// couldn't load it. tell the activity about it so it can move on
				Intent msgUIIntent = new Intent();
				
                // set the action of the intent to PLAYLIST_NOT_LOADED
				msgUIIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				msgUIIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status (STALE, NOT_FOUND or ERROR_LOADING) lets the receiver tell why
                // nothing was loaded.
                msgUIIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                msgUIIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(msgUIIntent);
				return;
			}
		}
		//
		// Perform an expand action after loading. This is done to the
		// currentPlaylist object that was loaded.
		//
		else if (ACTION_EXPAND.equals(action)) {
			String files[];
			String titles[];
			String trackTypes[];
			String descriptions[];
			setStatus(PlaylistStatus.EXPANDING);
			// Uses a local copy of the static field so that a setCurrentPlaylist call from
			// elsewhere can't swap the playlist mid-job.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				String sourcePlaylistId = sourcePlaylist.id;
				//
				// retrieve the extras (see the javadoc above).
				//
	            int filesId = intent.getIntExtra(BROADCAST_EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(BROADCAST_EXTRA_TITLES_RES_ID, 0);		
				int descriptionsId = intent.getIntExtra(BROADCAST_EXTRA_DESCRIPTIONS_RES_ID, 0);		
				int trackTypesId = intent.getIntExtra(BROADCAST_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
				
				boolean saveAfter = false;
				// Only an empty string skips the save flag. A null filename still reads it, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfter = intent.getBooleanExtra(BROADCAST_EXTRA_SAVE_AFTER_EXPANDING, false);	
				}
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander  = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					    if (expander != null) {					
						    // Missing resource-id extras default to 0, which is not a valid
						    // resource id. getStringArray then throws Resources.NotFoundException,
						    // and nothing here catches it.
						    files = res.getStringArray(filesId);
						    titles = res.getStringArray(titlesId);
						    descriptions = res.getStringArray(descriptionsId);
						    trackTypes = res.getStringArray(trackTypesId);

						    // copy the playlist's settings into the expander
						    expander.author = sourcePlaylist.author;
						    expander.version = sourcePlaylist.version;
						    expander.language = sourcePlaylist.language;
						    expander.segments = sourcePlaylist.segments;
						    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }					
				}
				// A CANCEL can call expander.cancel() while expand runs. In that case the built
				// result is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				else {
					if (expandedPlaylist != null) {
						// alert the app service
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// tell the activity that the playlist has been expanded
				        // create an intent to broadcast
						Intent msgUIIntent = new Intent();
							
		                // set the action of the intent to PLAYLIST_EXPANDED
		                msgUIIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msgUIIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the current one before the broadcast,
		                // for the same reason as in LOAD.
		                setCurrentPlaylist(expandedPlaylist);
		                msgUIIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
						// do the broadcast
						localBroadcastManager.sendBroadcast(msgUIIntent);
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);					
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					return;
				}
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
			
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}		
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        // set cancelled flag if indicated.
	        String action = intent.getAction();
	        // CANCEL must be handled here on the calling thread. Queued for the worker thread, it
	        // would only run after the job it is meant to stop had finished.
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending.
				stopSelf();
	        }
		}
		// The CANCEL intent is queued as well. It later reaches onHandleIntent, where it does
		// nothing.
		int x = super.onStartCommand(intent, flags, startId);
		return  x;
	}


}
