/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and rejects it when it is older than a maximum age. EXPAND rebuilds the current
 * playlist with tracks from four string-array resources and can then save it. SAVE writes the
 * current playlist to a file. The resulting playlist is kept in a static field that other classes
 * read and set, and each outcome is announced with a broadcast. Each setStatus call also writes
 * the status to shared preferences, so other components can poll it through the static helpers.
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

public class Audio260262_PlaylistManager extends IntentService {
	/**
	 * Shared by all callers in the process. It is replaced after a successful LOAD or EXPAND, or
	 * through setCurrentPlaylist, and it is the input that EXPAND and SAVE read.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy and broadcastError. It is
	 * volatile so the main thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL on the main thread and checked by the worker thread. Once true, it stays
	 * true for the life of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	// for use when cancelling
	private volatile Playlist.PlaylistStorage storage = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	public Audio260262_PlaylistManager() {
		super("Audio260262_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, storage holds the storage that savePlaylist created, so a save in progress
		// is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				// stop a load that is still running
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here because onStartCommand runs on the main thread as soon as
			// the intent arrives, while onHandleIntent would only see it after the running job
			// finishes. The intent is still queued by the super call below, and onHandleIntent
			// then ignores it.
			if ("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistStorage.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels the builder again if it
				// is still started or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.action.LOAD".equals(action)) {
				// load playlist from disk
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 1 day default
				Playlist playlist = null;
				
				// A missing or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// A cancel can arrive while loadPlaylist is running, so all three flags are
					// checked after it returns. A cancelled load is reported as an error, even if
					// a playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// fire off a broadcast event
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// fire off a broadcast event
						Intent broadcast = new Intent();
						// STATUS holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.setAction("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers can use this extra to tell a stale file from a missing or
						// unreadable one.
						broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.action.EXPAND".equals(action)) {
				// expand
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Resources r = null;

				// Takes a local copy of the shared playlist, so a concurrent setCurrentPlaylist
				// cannot change it partway through the expansion.
				final Playlist oldPlaylist = currentPlaylist; 
				
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					final int filesId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
					// Saving is requested only when SAVE_AFTER_EXPANDING is true and the filename
					// is not empty. A missing filename still reaches savePlaylist, which then
					// reports ERROR_SAVING.
					final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null && (r = getResources()) != null && (expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name)) != null) {
						final String[] files = r.getStringArray(filesId);
						final String[] titles = r.getStringArray(titlesId);
						final String[] descriptions = r.getStringArray(descriptionsId);
						final String[] trackTypes = r.getStringArray(trackTypesId);
						// The new playlist keeps the old id, name, kind, source, title and author.
						// Only its tracks come from the resources.
						expander.kind = oldPlaylist.kind;
						expander.source = oldPlaylist.source;
						expander.title = oldPlaylist.title;
						expander.author = oldPlaylist.author;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}

					// Catches a cancel that arrived during addTracks or build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								// fire off a broadcast event
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							
							if (save)
								savePlaylist(playlist, filename);
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// EXPAND needs an existing playlist to copy from. With none, the error
					// broadcast carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.action.SAVE".equals(action)) {
				// save playlist to disk
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file opens, is not cancelled or failed, and passes the age
	 * check. Otherwise it returns null, and the status says why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistStorage();
		
		if (storage != null) {
			try {
				// The time is read before open, so the time spent opening the file is not counted
				// toward its age.
				final long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					final long age = now - storage.timestamp;
					// A maxAge of zero or less turns the age check off. A negative age, meaning a
					// future timestamp, counts as stale. Example: with a maxAge of 86,400,000 and
					// a 25-hour-old file, the status is STALE and no playlist is built.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Stays false on every path except a completed write, so a null playlist, a null or empty
		// filename, or a write failure all end in ERROR_SAVING with an error broadcast.
		boolean ok = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the storage field; onDestroy relies on the SAVING status to leave it
			// running.
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.write(this, filename);
					// SAVED is set only after write returns without throwing, and the
					// PLAYLIST_SAVED broadcast follows it.
					setStatus(PlaylistStatus.SAVED);
					// fire off a broadcast event
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					ok = true;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// the status is also stored in the shared preferences, so other components can read it
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a component that calls readStatus right after
				// this sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored value comes from setStatus,
	 * which always writes an enum constant's name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper owner) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = owner.getSharedPreferences("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper owner) {
		return readStatus(owner) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the stored status rather than the instance field, so they work from any
	 * component that holds a ContextWrapper, even when no service instance is reachable.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper owner) {
		final PlaylistStatus status = readStatus(owner);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper owner) {
		final PlaylistStatus status = readStatus(owner);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The STATUS extra comes from the field at the moment of the call, so each caller sets the
	 * status first. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev473014.app741298.Audio260262.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
