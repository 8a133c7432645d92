/*
 * A background IntentService that loads, expands and saves one shared playlist, handling LOAD,
 * EXPAND and SAVE intents one at a time on its worker thread and reporting each outcome by
 * broadcast. The current playlist lives in a static field, so a LOAD or EXPAND result is what
 * later EXPAND and SAVE intents work on. Progress goes into an instance field and is mirrored into
 * private shared preferences, which the static query methods read back without a service instance.
 * A CANCEL intent is acted on in onStartCommand by raising a flag and marking the active storage
 * and builder cancelled; onDestroy does the same for unfinished work.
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

public class Audio260121_PlaylistManager extends IntentService
{
  /**
   * Set by a successful LOAD or EXPAND and by setCurrentPlaylist; read as the source for EXPAND
   * and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Storage, builder, status and the cancel flag are volatile because the worker thread writes
   * them while onStartCommand and onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistBuilder builder = null;
  private volatile Playlist.PlaylistStorage storage = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent; checked after a load and before a build.
   */
  private volatile boolean cancelled = false;

  public Audio260121_PlaylistManager()
  {
    super("Audio260121_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While the recorded status is SAVING the storage is left alone, so a save underway is not
    // marked cancelled; otherwise an open load or save is flagged cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null)
        && ((this.storage.isLoading()) || (this.storage.isSaving()))) {
      this.storage.state = Playlist.PlaylistStorage.State.CANCELLED;
    }
    if ((this.builder != null) && (
      (this.builder.isStarted()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so cancellation reaches work that
    // onHandleIntent is still doing for an earlier intent; the CANCEL intent is still passed on
    // and does nothing when handled.
    if ((intent != null) && ("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistStorage.State.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Becomes true only for EXPAND with the save extra set and a file name other than the empty
    // string.
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
        // The maximum age defaults to one day; zero or less turns off the staleness check in
        // loadPlaylist.
        long maxAge = intent.getLongExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // The result is dropped if any cancellation fired: the service flag, the storage marked
          // cancelled, or a builder left from an earlier EXPAND on this instance marked cancelled.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // The status can be STALE, NOT_FOUND or ERROR_LOADING.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            // sendError sends the status name, so receivers see CANCELLED_LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(fileName, null);
          }
        }
        else
        {
          // A null or empty file name never reaches storage; the error broadcast carries the file
          // name only when it is non-null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(fileName, null);
        }
      }
      else if ("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is read once so the whole expansion works on one playlist even if the
        // field is replaced meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME");
          // A missing file name is null, which does not equal the empty string, so the flag can
          // still be set; savePlaylist then rejects the null name and reports ERROR_SAVING.
          if ((!"".equals(fileName))
              && (intent.getBooleanExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // An earlier CANCEL stops the expansion before any resources are read; the error is sent
          // here, so the later branches send no second one.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, sourcePlaylist.id);
            expandedPlaylist = null;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The new playlist keeps the source's id, name, shuffle mode, repeat mode, current
                // index and position, and takes its tracks from four parallel string arrays.
                Playlist.PlaylistBuilder playlistBuilder = this.builder;
                playlistBuilder.shuffleMode = sourcePlaylist.shuffleMode;
                playlistBuilder.currentIndex = sourcePlaylist.currentIndex;
                playlistBuilder.repeatMode = sourcePlaylist.repeatMode;
                playlistBuilder.position = sourcePlaylist.position;
                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A CANCEL that arrives during the build is seen only through the builder, and this
          // check comes first so a cancelled build reports CANCELLED_EXPANDING even if build
          // returned a playlist.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // Saving follows the EXPANDED broadcast within the same intent, so the status moves on
            // to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else if (!this.cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      }
      else if ("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.action.SAVE".equals(action))
      {
        // Whatever the static field holds is written; a null playlist or file name ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the status ends as FRESH; otherwise returns null with STALE,
   * NOT_FOUND or ERROR_LOADING set for the caller's broadcast. The storage goes into the field
   * before opening so a CANCEL can reach it while it loads.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistStorage();
    if (this.storage != null)
    {
      try
      {
        // The time is taken before opening, so the time spent opening does not add to the age.
        long now = System.currentTimeMillis();
        this.storage.open(this, fileName);
        if ((!this.storage.isCancelled()) && (!this.storage.isFailed()))
        {
          long age = now - this.storage.timestamp;
          // For example, with the default maxAge of 86,400,000 ms and a timestamp 90,000,000 ms
          // before now, age exceeds maxAge and the playlist is STALE; a negative age, from a
          // timestamp later than now, is stale too.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.storage.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Success broadcasts PLAYLIST_SAVED and returns early; a null or empty argument or an
   * IOException falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // Set again here because the EXPAND path calls this method directly, not through a SAVE
      // intent.
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistStorage(playlist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }

  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads from shared preferences rather than the instance field, so callers need only a context;
   * UNKNOWN is returned when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Each error broadcast carries the current status name; the file name and playlist id are added
   * only when they are non-null.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev473014.app741298.Audio260121.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }
}
