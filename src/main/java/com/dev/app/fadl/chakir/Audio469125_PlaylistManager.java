/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent sends LOAD,
 * EXPAND and SAVE actions to loadPlaylist, the resource-based expander and savePlaylist. A LOAD or
 * EXPAND that produces a playlist replaces the static currentPlaylist, which SAVE and EXPAND then
 * read. setStatus writes the progress status both to a volatile field and to shared preferences,
 * so other components can poll it through readStatus and the is* helpers. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the current loader or expander before stopping
 * the service.
 */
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

public class Audio469125_PlaylistManager extends IntentService {

	// the active playlist
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so it exists before any intent reaches onHandleIntent; every result
	 * goes out through it as a local broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read this field, so the status must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing here resets it, so once set, every later
	 * LOAD or EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces and uses these; loader holds the loader of the latest load or save, expander that
	 * of the latest expansion.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio469125_PlaylistManager() {
		super("Audio469125" + "_PlaylistManager");
	}

	/**
	 * Returns the shared prefix of the action strings this service matches, such as the LOAD and
	 * SAVE actions.
	 */
	public static String getActionPrefix() {
		return "com.dev.app.fadl.chakir.Audio469125.PlaylistManager.";
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// -----------------------------------------------------------------------------------------------------
	// public
	// -----------------------------------------------------------------------------------------------------
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Because the age extra is set to 0, loads started this way skip the staleness check instead
	 * of getting the 24-hour default applied in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.LOAD", null, context, Audio469125_PlaylistManager.class);

		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check

		return intent;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored yet; the
	 * stored string goes through PlaylistStatus.valueOf, so it has to be the name of an existing
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dev.app.fadl.chakir.Audio469125.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		// EXPANDING counts as loading here and as saving in isSaving, so both report busy while an
		// expansion runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// -----------------------------------------------------------------------------------------------------
	// private
	// -----------------------------------------------------------------------------------------------------
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	 private void savePlaylist(final Playlist playlist, final String filename) {
		 // Saves through a PlaylistLoader that wraps the playlist, going from SAVING to SAVED with
		 // a PLAYLIST_SAVED broadcast; a null playlist, a null or empty filename, or an
		 // IOException ends as ERROR_SAVING with an ERROR broadcast.
		 if (null == playlist) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
		 } else {
			 if (null == filename || "".equals(filename)) {
				 setStatus(PlaylistStatus.ERROR_SAVING);
				 broadcastError(filename, null);
			 } else {
				 setStatus(PlaylistStatus.SAVING);

				 // Stored in the shared loader field; while status is SAVING, onDestroy does not
				 // mark this loader cancelled.
				 loader = new Playlist.PlaylistLoader(playlist);

				 if (null != loader) {
					 try {
						 loader.save(this, filename);

						 setStatus(PlaylistStatus.SAVED);

						 Intent broadcastIntent = new Intent();
						 broadcastIntent.setAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_SAVED");
						 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						 broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", filename);

						 broadcastManager.sendBroadcast(broadcastIntent);
					 } catch (final IOException io) {
						 io.printStackTrace();

						 setStatus(PlaylistStatus.ERROR_SAVING);
						 broadcastError(filename, null);
					 }
				 }
			 }
		 }
	 }

	/**
	 * Returns the playlist only when the load finished and passed the age check; every other path
	 * returns null and leaves its reason in status for the broadcast in onHandleIntent.
	 */
	private Playlist loadPlaylist(final String filename, final long cacheMillisecs) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;

		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// Captured before the load, so the age measures the file timestamp against the
				// request time rather than the completion time.
				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load sets no status here, so the status stays LOADING from
				// onHandleIntent; a failed one ends as ERROR_LOADING. The result stays null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = start - loader.timestamp;

					// A cacheMillisecs of 0 or less skips the check. For example, start 10,000,
					// timestamp 4,000 and limit 5,000 give an age of 6,000, so the status is STALE
					// and the result null; a timestamp after start gives a negative age and is
					// STALE too.
					if (cacheMillisecs > 0 && (age < 0 || age > cacheMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException notFound) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException io) {
				io.printStackTrace();

				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return result;
	}

	 /**
	  * Updates the field and the preferences file that readStatus reads; commit writes
	  * synchronously, so a reader polling right after this call sees the new value.
	  */
	 private void setStatus(final PlaylistStatus status) {
		 this.status = status;

		 SharedPreferences prefs = getSharedPreferences("com.dev.app.fadl.chakir.Audio469125.PlaylistManager", Context.MODE_PRIVATE);

		 if (null != prefs) {
			 SharedPreferences.Editor e = prefs.edit();
			 if (e != null) {
				 e.putString("STATUS", status.name());
				 e.commit();
			 }
		 }
	 }

	 /**
	  * Sends an ERROR broadcast carrying the current status name; the filename and playlist id
	  * extras are added only when they are non-null.
	  */
	 private void broadcastError(final String fileName, final String playlistId) {
		 final Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.ERROR");
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		 broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS", status.name());
		 if (null != fileName) {
			 broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
		 }
		 if (null != playlistId) {
			 broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		 }

		 broadcastManager.sendBroadcast(broadcastIntent);
	 }

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// -----------------------------------------------------------------------------------------------------
	// overrides
	// -----------------------------------------------------------------------------------------------------
	// /////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, a pending or running loader is marked cancelled, except while a save is in
		// progress, and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; each action first sets its in-progress
	 * status and then sends a result, NOT_LOADED or ERROR broadcast, and an EXPAND with autosave
	 * sends a second one from the save.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the maximum age defaults to 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (null != fileName && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked first, so a playlist that did load is still
					// discarded if a CANCEL arrived meanwhile; a cancelled expander left from an
					// earlier EXPAND on this instance also counts.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != playlist) {
						if (null != playlist) {
							// signal that playlist is ready
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// store new playlist in singleton var
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING as set in
						// loadPlaylist, which lets receivers tell the reasons apart.
						broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME", fileName);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever LOAD, EXPAND or setCurrentPlaylist stored last;
				// with none, it ends as ERROR_EXPANDING with no id in the broadcast.
				final Playlist seedPlaylist = currentPlaylist;

				if (null != seedPlaylist) {
					final String playlistId = seedPlaylist.id;
					// Each id names a string-array resource; the four arrays read below are passed
					// to expand together.
					final int filesResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, so autosave can still be on; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean autosave = !"".equals(filename)
							&& intent.getBooleanExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist result = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else {
						if (null != seedPlaylist) {
							final Resources resources = this.getResources();

							if (null != resources) {
								// The expander is kept in the field so that a CANCEL or onDestroy
								// can reach it while expand runs.
								expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);

								if (null != expander) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// copy metadata from the seed playlist
									expander.description = seedPlaylist.description;
									expander.author = seedPlaylist.author;
									expander.category = seedPlaylist.category;
									expander.language = seedPlaylist.language;

									result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expansion, so a CANCEL that reached the expander during expand
					// wins over any result.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != result) {
							setStatus(PlaylistStatus.EXPANDED);

							// Status becomes EXPANDED and AudioService is notified before the
							// result replaces currentPlaylist.
							AudioService.onPlaylistExpanded(result);

							// fire playlist expanded broadcast
							// signal that playlist is expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// store new playlist in singleton var
							currentPlaylist = result;
							broadcastIntent.putExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.PLAYLIST_ID", result.id);

							broadcastManager.sendBroadcast(broadcastIntent);

							// save playlist
							if (autosave) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.dev.app.fadl.chakir.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.CANCEL".equals(action)) {
				// no-op, see onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent is delivered, while an earlier intent may still be
	 * running on the worker, so CANCEL takes effect here through the volatile fields.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			// cancel requests are handled here, before the intent is queued
			final String action = intent.getAction();

			if ("com.dev.app.fadl.chakir.Audio469125.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which also cancels any pending or running loader
				// and expander; the CANCEL intent is still passed on below and reaches the empty
				// branch in onHandleIntent.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
