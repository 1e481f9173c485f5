/*
 * Background service that loads a playlist file, expands the loaded playlist with tracks taken
 * from string-array resources, and saves it, reporting each outcome through local broadcasts.
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs first on the main thread, so a cancel request can flag the loader and
 * expander while a load or expansion is still in progress. Progress is kept both in the status
 * field and in private shared preferences through setStatus, so other components can read it with
 * the static getStatus helpers. The static loadedPlaylist carries the result of a load into later
 * expand and save requests, so a load has to succeed before either can do anything.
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
 *
 * When the playlist has been loaded or expanded,
 * one of the following local broadcasts is sent:
 * 
 * <ul>
 * <li>
 * <code>com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_LOADED</code>
 * </li>
 * <li>
 * <code>com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code>
 * </li>
 * <li>
 * <code>com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code>
 * </li>
 * </ul>
 * 
 * When the playlist has been saved,
 * the following local broadcast is sent:
 * 
 * <ul>
 * <li>
 * <code>com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.PLAYLIST_SAVED</code>
 * </li>
 * </ul>
 * 
 * When a background task fails or is cancelled the following broadcast is sent:
 * <ul>
 * <li>
 * <code>com.dev.app.fadl.chakir.Audio469124.PlaylistManager.broadcast.ERROR</code>
 * </li>
 * </ul>
 * 
 * The service exposes a static method, <code>getStatus()</code>,
 * for determining the current state of the service.
 * 
 * The following values are available to interpret the result of <code>getStatus()</code>:
 * 
 * <ul>
 * <li><code>PlaylistStatus.UNKNOWN</code></li>
 * <li><code>PlaylistStatus.LOADING</code></li>
 * <li><code>PlaylistStatus.ERROR_LOADING</code></li>
 * <li><code>PlaylistStatus.CANCELLED_LOADING</code></li>
 * <li><code>PlaylistStatus.NOT_FOUND</code></li>
 * <li><code>PlaylistStatus.FRESH</code></li>
 * <li><code>PlaylistStatus.STALE</code></li>
 * <li><code>PlaylistStatus.EXPANDING</code></li>
 * <li><code>PlaylistStatus.CANCELLED_EXPANDING</code></li>
 * <li><code>PlaylistStatus.EXPANDED</code></li>
 * <li><code>PlaylistStatus.ERROR_EXPANDING</code></li>
 * <li><code>PlaylistStatus.SAVING</code></li>
 * <li><code>PlaylistStatus.SAVED</code></li>
 * <li><code>PlaylistStatus.ERROR_SAVING</code></li>
 * </ul>
 *
 */
public class Audio469124_PlaylistManager extends IntentService 
{
    
	/**
	 * Returns the same text as ACTION_PREFIX, giving other classes access to the prefix that the
	 * broadcast and action strings are built on.
	 */
	public static String getActionPrefix()
	{
		return "com.dev.app.fadl.chakir.Audio469124.PlaylistManager.";
	}

	private static final String ACTION_PREFIX
		= "com.dev.app.fadl.chakir.Audio469124.PlaylistManager.";
	
	/**
	 * Broadcast when the a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast if the a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast when the a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
	    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast when the a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED
    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast if the background task failed or was cancelled.
	 */
	public static final String BROADCAST_ERROR
		= ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Action for loading an existing playlist.
	 */
	static final String ACTION_LOAD
		= ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action for expanding an existing playlist.
	 */
	static final String ACTION_EXPAND
	    = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action for saving an existing playlist.
	 */
	static final String ACTION_SAVE
	    = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action for cancelling any background task.
	 */
	static final String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Used only when a load intent has no max-age extra; 24*60*60*1000 = 86,400,000 ms, which fits
	 * in int arithmetic before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS
		= 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so they must be built
	 * from this constant and not from the action prefix.
	 */
	private static final String EXTRA_PREFIX
		= "com.dev.app.fadl.chakir.PlaylistManager.extra.";
	
	/**
	 * Playlist filename.
	 */
	public static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Maximum age in milliseconds for a playlist before it is consider stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Unique playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID
	= EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Integer extras read by ACTION_EXPAND, each naming a string-array resource; a missing extra
	 * is read as 0.
	 */
	private static final String EXTRA_FILES_RES_ID
	= EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID
	= EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID
	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID
	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Expand saves only when this flag is true and the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING
	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts so receivers can see which
	 * step ended the task.
	 */
	private static final String EXTRA_STATUS
	= EXTRA_PREFIX + "STATUS";
	
	/**
	 * Preferences file and key where setStatus stores the status name; getStatus reads the same
	 * pair, so both must change together.
	 */
	private static final String SHARED_PREFS_PLAYLIST_MANAGER
	= "com.dev.app.fadl.chakir.Audio469124.PlaylistManager";
	
	private static final String SHARED_PREFS_STATUS
		= "STATUS";
	
	/**
	 * Static so it outlives the service instance: load and expand store their results here, and
	 * later expand and save requests read it, as do getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request and never cleared, so later load and expand intents handled by
	 * the same instance end as cancelled at their cancel checks.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status
		= PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor.
	 */
	public Audio469124_PlaylistManager() 
	{
		// The name given to IntentService labels its worker thread.
		super("Audio469124_PlaylistManager");
	}

	/**
	 * Reads the status stored by setStatus from any context, so callers outside the service can
	 * follow progress; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			  contextWrapper.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER,
					  MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(SHARED_PREFS_STATUS))
			{
				String statusStr =  prefs.getString(SHARED_PREFS_STATUS,
	    				PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
    /**
     * Treats EXPANDING as loading, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
	{
    	PlaylistStatus currentPlaylistStatus = getStatus(contextWrapper);
		
		return (currentPlaylistStatus == PlaylistStatus.LOADING
				|| currentPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentPlaylistStatus = getStatus(contextWrapper);
		
		return (currentPlaylistStatus == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * Returns true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentPlaylistStatus = getStatus(contextWrapper);
		
		return (currentPlaylistStatus == PlaylistStatus.SAVING
				|| currentPlaylistStatus == PlaylistStatus.EXPANDING);
	}
    
	/**
	 * Lets other classes read or replace the playlist that expand and save requests act on.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
    
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
	
	/**
	 * Convenience method for creating a load playlist intent
	 * without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent without
		// the extra, which gets the 24-hour default.
		Intent intent
			= new Intent(Audio469124_PlaylistManager.ACTION_LOAD, null, context, Audio469124_PlaylistManager.class);
		intent.putExtra(Audio469124_PlaylistManager.EXTRA_FILENAME,
				playlistFilename);
		intent.putExtra(Audio469124_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0l);
		
		return intent;
	}
	
	/**
	 *  load if it exists, except if stale, in which case return null.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		// Returns a playlist only when the load succeeds and is fresh; otherwise it returns null,
		// with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader
		// was cancelled, so the caller's cancel check can report it.
		Playlist loadedPlaylist = null;
		
		// Stored in the field before loading so a cancel from onStartCommand can reach this loader
		// while load() runs.
		this.playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null)
    	{
    		try
	    	 {
	    		 // Taken before the load, so the age is measured against the moment the request
	    		 // started.
	    		 long currentTimeMillis = System.currentTimeMillis();
	    		 
		    	 playlistLoader.load(this,
		        		playlistFilename);
		    	  
		    	 if (!playlistLoader.isCancelled()
		    			 && !playlistLoader.isFailed())
		    	 {		    	 
		    		 long ageMillis = 
		    			 currentTimeMillis - playlistLoader.timestamp;
		    		 
		    		 // A max age of 0 or less accepts any age; otherwise a negative age, meaning a
		    		 // timestamp after the start time, also counts as stale. Example: max age
		    		 // 86,400,000 and a file saved 25 hours earlier give ageMillis 90,000,000,
		    		 // which is over the limit, so status becomes STALE and null is returned.
		    		 if (maxAgeMillis > 0l
		    				 && (ageMillis < 0l
		    						 || ageMillis > maxAgeMillis))
		    		 {	    	     
		    	         this.setStatus(PlaylistStatus.STALE);
		    	     }
		    		 else
		    		 {
		    			 loadedPlaylist = playlistLoader.getPlaylist(this);
		    		     
		    	         this.setStatus(PlaylistStatus.FRESH);
		    	         
		    	         // AudioService is told about the playlist before the caller sends its
		    	         // LOADED broadcast.
		    	         AudioService.onPlaylistLoaded(loadedPlaylist);
		    		 }
		    	 }
		    	 else if (playlistLoader.isFailed())
		    	 {
		    		 this.setStatus(PlaylistStatus.ERROR_LOADING);
		    	 }
	    	 } 
	    	 catch (FileNotFoundException fnfe)
	    	 {
	    		 this.setStatus(PlaylistStatus.NOT_FOUND);
	    	 }
	    	 catch (IOException ioe)
	    	 {
	    		 ioe.printStackTrace();
	    		 
	    		 this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	 }
    	}
    	
    	return loadedPlaylist;
	}
	
	/**
	 * Writes the playlist to the given file and broadcasts PLAYLIST_SAVED with the filename. A
	 * null playlist, a null or empty filename, or an IOException all fall through to the end,
	 * where status becomes ERROR_SAVING and an error broadcast carrying the filename is sent.
	 */
	private void savePlaylist(Playlist playlist,
			String newPlaylistFilename)
	{
		if (playlist != null)
		{
			if (newPlaylistFilename != null
					&& !"".equals(newPlaylistFilename))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
		    	this.playlistLoader
		    		= new Playlist.PlaylistLoader(playlist);
		    	
		    	if (this.playlistLoader == null)
		    	{
		    		return;
		    	}
		    	
	    		try
		    	{
		    		playlistLoader.save(this,
		    				newPlaylistFilename);
		    	   
		    		this.setStatus(PlaylistStatus.SAVED);
		    		
		    		Intent broadcast
		    			= new Intent();
		    		broadcast.setAction(Audio469124_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_FILENAME,
		    				newPlaylistFilename);
		    		this.broadcastManager.sendBroadcast(broadcast);
		    		
		    		// Returning here skips the error handling shared by all the failure paths
		    		// below.
		    		return;
		    	}
		    	catch (IOException ioe)
		    	{
		    		ioe.printStackTrace();
		    	}
		    }
	    }
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(newPlaylistFilename, null);
    }
	
	/**
	 * Updates the field and the preferences together; commit writes synchronously, so a getStatus
	 * call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER,
									Context.MODE_PRIVATE);
		
		if (prefs != null)
    	{
    		SharedPreferences.Editor prefsEditor
    			= prefs.edit();
    		if (prefsEditor != null)
    		{
    			prefsEditor.putString(SHARED_PREFS_STATUS, status.name());
    			prefsEditor.commit();
    		}
    	}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
	 * only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcast
			= new Intent();
		broadcast.setAction(Audio469124_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (playlistFilename != null)
		{
			broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	
	
	/**
	 * The broadcast manager has to exist before any intent is handled, since every outcome is
	 * reported through it.
	 */
	@Override
    public void onCreate()
	{
    	super.onCreate();
    	
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * When the service is destroyed, an active loader is marked cancelled unless status is SAVING,
	 * which leaves a save under way untouched, and a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistLoader != null
				&& (this.playlistLoader.isLoading()
						|| this.playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.playlistExpander != null
				&& (this.playlistExpander.isRunning()
						|| this.playlistExpander.isPending()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Load, expand and save each record their
	 * in-progress status first and end with a broadcast describing the result.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
    	{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	final String playlistFilename
            		= intent.getStringExtra(Audio469124_PlaylistManager.EXTRA_FILENAME);
            	
            	final long maxAgeMillis
            		= intent.getLongExtra(Audio469124_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            				Audio469124_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            	
    			// An empty or missing filename fails before any loader is created.
    			if (playlistFilename == null
    					|| "".equals(playlistFilename))
    			{
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				this.broadcastError(playlistFilename, null);
    				return;
    			}
    			
            	final Playlist playlist = this.loadPlaylist(playlistFilename,maxAgeMillis);
            	
            	// Cancellation is checked after loadPlaylist returns, because a cancel can arrive
            	// from onStartCommand at any point during the load.
            	if (this.cancelled
            			|| (this.playlistLoader != null
            					&& this.playlistLoader.isCancelled())
            			|| (this.playlistExpander != null
            					&& this.playlistExpander.isCancelled()))
            	{
            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    				this.broadcastError(playlistFilename, null);
            		return;
            	}
            	
            	if (playlist != null)
            	{
                	Intent broadcast
                		= new Intent();
                	broadcast.setAction(Audio469124_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Kept in the static field so later expand and save requests can use it.
                	loadedPlaylist = playlist;
                	broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_FILENAME,
                			playlistFilename);
                	broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_PLAYLIST_ID,
                			playlist.id);
                	this.broadcastManager.sendBroadcast(broadcast);
                	
                	return;
            	}
            	
            	// Reached when the file was stale, missing or could not be read; the status extra
            	// tells receivers which.
            	Intent broadcast
    			= new Intent();
            	broadcast.setAction(Audio469124_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_STATUS, this.status.name());
            	broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_FILENAME, playlistFilename);
            	this.broadcastManager.sendBroadcast(broadcast);
            	return;
            } 
            else if (ACTION_EXPAND.equals(action))
            {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on the playlist left by an earlier load or expand; without one
            	// it fails at once.
            	Playlist playlistToExpand
            		= loadedPlaylist;
            	if (playlistToExpand == null)
            	{
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
            	final String playlistToExpandId
            		= playlistToExpand.id;
            	
            	final int filesArrayResId
            		= intent.getIntExtra(Audio469124_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            	final int titlesArrayResId
        			= intent.getIntExtra(Audio469124_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsArrayResId
    				= intent.getIntExtra(Audio469124_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesArrayResId
				= intent.getIntExtra(Audio469124_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	final String newPlaylistFilename
            		= intent.getStringExtra(Audio469124_PlaylistManager.EXTRA_FILENAME);
            	final boolean saveAfterExpanding
            		= !("".equals(newPlaylistFilename))
            				&& intent.getBooleanExtra(Audio469124_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist expandedPlaylist = null;
            	
            	// A cancel received before expansion starts stops here, before any resources are
            	// read.
            	if (this.cancelled)
        		{
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, playlistToExpand.id);
            		return;
        		}
            	else if (playlistToExpand != null)
            	{
            		final Resources resources = this.getResources();
            		
            		if (resources != null)
            		{
            			// Assigned to the field before expanding so a cancel request can reach it
            			// mid-expansion; title, description, category, author and image are copied
            			// from the source playlist.
            			this.playlistExpander
	            				= new Playlist.PlaylistExpander(playlistToExpand.id,
	            						playlistToExpand.title);
	            		if (this.playlistExpander != null)
	            		{
	            			final String[] files
	            				= resources.getStringArray(filesArrayResId);
	            			final String[] titles
	            				= resources.getStringArray(titlesArrayResId);
	            			final String[] descriptions
	            				= resources.getStringArray(descriptionsArrayResId);
	            			final String[] trackTypes
	            				= resources.getStringArray(trackTypesArrayResId);
	            			
	            			this.playlistExpander.description = playlistToExpand.description;
	            			this.playlistExpander.category = playlistToExpand.category;
	            			this.playlistExpander.author = playlistToExpand.author;
	            			this.playlistExpander.image = playlistToExpand.image;
	            			
	            			expandedPlaylist = this.playlistExpander.expand(files, 
	            					titles, 
	            					descriptions, 
	            					trackTypes)
	    	            					.build();
	            		}
            		}
            	}
            	
            	// Checked after expand returns, since a cancel during expansion may still leave a
            	// built playlist; that playlist is then dropped without replacing loadedPlaylist.
            	if (this.playlistExpander != null
            			&& this.playlistExpander.isCancelled())
            	{	
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, playlistToExpandId);
            		return;
            	}
            	
            	if (expandedPlaylist != null)
            	{
            		this.setStatus(PlaylistStatus.EXPANDED);
            		
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		
            		Intent broadcast
	            		= new Intent();
            		broadcast.setAction(Audio469124_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		// The expanded playlist replaces the loaded one, so a later save writes the
            		// expanded version.
            		loadedPlaylist = expandedPlaylist;
            		broadcast.putExtra(Audio469124_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            		this.broadcastManager.sendBroadcast(broadcast);
		            
		            // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
		            // first and PLAYLIST_SAVED or an error afterwards.
		            if (saveAfterExpanding)
		            {
		            	this.savePlaylist(expandedPlaylist, newPlaylistFilename);
		            }
            	}
            	else
            	{
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, playlistToExpandId);
            		return;
            	}
            } 
            else if (ACTION_SAVE.equals(action))
            {
            	// Status is set to SAVING here and again inside savePlaylist; a missing loaded
            	// playlist or filename ends as ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlistToSave
            		= loadedPlaylist;
            	
            	final String playlistFilename
            		= intent.getStringExtra(Audio469124_PlaylistManager.EXTRA_FILENAME);
            	            	
            	this.savePlaylist(playlistToSave, playlistFilename);
            	
            } 
            else if (ACTION_CANCEL.equals(action))
            {     
            	// cancelling is handled in onStartCommand()
            }
        }
	}
	
	/**
	 * Runs on the main thread for every start request before IntentService queues the intent,
	 * which lets a cancel take effect while onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action
				= intent.getAction();
			if (Audio469124_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// The flag, the loader state and the expander are all set because the worker
				// checks each of them at different points.
				this.cancelled = true;
				
				if (this.playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
