/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * keeps the current playlist in a static field shared with callers. A LOAD reads a stored playlist
 * only if it is not older than a maximum age. An EXPAND rebuilds the current playlist with tracks
 * taken from four string-array resources and may then save it, and a SAVE writes the current
 * playlist to a named file. Each step records a status both in a volatile field and in private
 * shared preferences, which the static query methods read from any context. Results go out as
 * broadcasts, and a CANCEL intent acts at once on the main thread by flagging the storage or
 * builder still in use.
 */
package com.mivorio.dev473014.app741298;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio260241_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy, so
	 * it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the storage object of the latest load or save so the main thread can mark it cancelled
	 * while the worker is still using it.
	 */
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared for this service instance, so any later LOAD or
	 * EXPAND handled by the same instance reports a cancelled outcome.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance: a successful LOAD or EXPAND replaces it, EXPAND
	 * and SAVE read it, and other classes use the accessors below.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio260241_PlaylistManager() {
		super("Audio260241_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Unless the recorded status is SAVING, storage still loading or saving is marked cancelled,
	 * so a save in progress is left to finish; a started or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING != status) {
			if (null != playlistStorage) {
				if (playlistStorage.isLoading() 
						|| playlistStorage.isSaving()) {
					playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
			}
		}
		if (null != playlistExpander) {
			if (playlistExpander.isStarted()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the worker's
	 * current storage or builder at once instead of waiting behind it. The CANCEL intent is still
	 * queued afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (null != playlistStorage) {
					playlistStorage.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action string; a null
	 * intent or an unmatched action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded first so getStatus readers see the load even when the file
				// name then proves missing.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked after the load, so a cancel that arrives mid-read
					// overrides a successful result and currentPlaylist is not replaced. A builder
					// left cancelled by an earlier EXPAND also counts here.
					if (cancelled
							|| null != playlistStorage && playlistStorage.isCancelled()
							|| null != playlistExpander && playlistExpander.isCancelled()
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != result) {
						if (null != result) {
							final Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces currentPlaylist; the
							// status stays FRESH as loadPlaylist left it.
							currentPlaylist = result;
							bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bintent);
						}
					} else {
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING;
						// FRESH when read returned null.
						final Intent bintent = new Intent();
						bintent.setAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS", status.name());
						bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bintent);
					}
				} 
			} else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so every later step works on the same
				// playlist.
				final Playlist cplaylist = currentPlaylist;
				if (null == cplaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so the error broadcasts name the playlist being expanded.
					final String cPlaylistId = cplaylist.id;
					// All four ids default to 0 and must each name a string-array resource for the
					// tracks to be read.
					final int filesResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
					// Needs the flag set and a file name other than the empty string; a null name
					// still passes this test and ends in an ERROR_SAVING broadcast from
					// savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist result = null;
					// A cancel seen before building skips all work and leaves result null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cplaylist.id);
					} else if (null != cplaylist) {
						final Resources res = getResources();
						if (null != res) {
							// The builder goes into the field before building so a CANCEL on the
							// main thread can stop it. It takes the current playlist's id and name
							// and copies its description, artwork, author and category, then adds
							// tracks from the four parallel arrays.
							playlistExpander = new Playlist.PlaylistBuilder(cplaylist.id, cplaylist.name);
							if (null != playlistExpander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = cplaylist.description;
								builder.artwork = cplaylist.artwork;
								builder.author = cplaylist.author;
								builder.category = cplaylist.category;
								result = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					} 
					// A cancelled builder wins over a built result, so a cancelled expansion never
					// replaces currentPlaylist.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cPlaylistId);
					} else if (null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != result) {
							final Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(bintent);
						}
						// Saving runs after the EXPANDED broadcast, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, fileName);
						}
					} else if (!cancelled) {
						// Reached only when not cancelled, so the early CANCELLED_EXPANDING
						// broadcast is not followed by a second error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cPlaylistId);
					}
				}
			} else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs; onDestroy uses this
				// status to let a save run on.
				setStatus(PlaylistStatus.SAVING);
				final Playlist cplaylist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
				savePlaylist(cplaylist, fileName);
			} else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Opens the stored playlist, checks its age and reads it only when fresh; returns null
	 * otherwise and leaves the outcome in status. With maxAgeMilliSecs of 86,400,000 and a
	 * timestamp 90,000,000 ms before now, age exceeds the limit, status becomes STALE and nothing
	 * is read. A limit of 0 or less turns the check off, and a timestamp after now also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (null != playlistStorage) {
			try {
				final long now = System.currentTimeMillis();
				playlistStorage.open(this
						, fileName
						);
				if (!playlistStorage.isCancelled()
						&& !playlistStorage.isFailed()) {
					final long age = now - playlistStorage.timestamp;
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStorage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				// Caught before IOException because it is a subclass of it; a missing file reports
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist through a new storage object and broadcasts PLAYLIST_SAVED with the file
	 * name, or ERROR_SAVING when the playlist or name is missing or the write throws.
	 */
	private void savePlaylist(final Playlist cplaylist, final String fileName) {
		if (null == cplaylist
				|| null == fileName 
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy and CANCEL act on this write and not on an earlier
			// load.
			playlistStorage = new Playlist.PlaylistStorage(cplaylist);
			if (null != playlistStorage) {
				try {
					playlistStorage.write(this
							, fileName
							);
					setStatus(PlaylistStatus.SAVED);
					final Intent bintent = new Intent();
					bintent.setAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(bintent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory status and persists its name under STATUS in private preferences.
	 * commit writes synchronously, so getStatus callers in other components see the value before
	 * the worker goes on.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been recorded; setStatus stores
	 * enum names, which valueOf turns back into constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Sends the ERROR broadcast with the current status name, which tells receivers which step
	 * failed or was cancelled; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent bintent = new Intent();
		bintent.setAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS", status.name());
		if (null != fileName) {
			bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
		}
		if (null != playlistId) {
			bintent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bintent);
	}

}
