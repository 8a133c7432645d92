/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService. The controls are play, pause, previous, next, shuffle, repeat and a seek bar, kept
 * in step by a one-second poll and by state broadcasts. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio260171_PlaylistManager,
 * which returns it through its static current-playlist slot followed by a broadcast. onStart binds
 * AudioService and AudioCacheService and registers three receivers; onStop saves an expandable
 * list, cancels the cache task, unbinds and unregisters, so every start is matched by one stop. A
 * per-track context menu sets a track as ringtone, notification or alarm after a write-settings
 * then storage permission chain, shares it, or opens a track info dialog whose fetch begins when
 * its progress dialog is prepared.
 */
package com.mivorio.dev473014.app741298;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio260171 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextMenuCreateListener {
   private static boolean sFirstRun = true;
   /**
    * One checker shared by every instance; isParentReachable hands it this activity and the
    * "material" argument.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
    * onPrepareDialog fills the dialog for each one.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_REQUESTING_TRACK_INFO = 3;

   /**
    * Context menu group ids. populateContextMenu adds each entry with one of these as its group
    * and the track position as its item id, so onContextItemSelected reads the action from
    * getGroupId and the track from getItemId.
    */
   static final int RINGTONE_MENU = 1;
   static final int NOTIFICATION_MENU = 2;
   static final int ALARM_MENU = 3;
   static final int SHARE_MENU = 4;
   static final int TRACK_INFO_MENU = 6;
   static final int CACHE_ADD_MENU = 11;
   static final int CACHE_ADD_IMMEDIATE_MENU = 12;
   static final int CACHE_CANCEL_MENU = 13;
   static final int PLAY_MENU = 14;
   static final int PLAY_CACHED_MENU = 15;
   static final int PAUSE_MENU = 16;
   static final int STOP_MENU = 17;
   static final int RESET_POSITION_MENU = 18;
   static final int CACHE_DELETE_MENU = 19;

   /**
    * Codes for the sound-setting flow. The three sound types double as pendingRingtoneType and as
    * the request code for the storage permission, so onRequestPermissionsResult maps the code
    * straight back to a RingtoneManager type. REQUEST_WRITE_SETTINGS is the activity-result code
    * for the system write-settings screen and stays apart from them.
    */
   private static final int REQUEST_SOUND_TYPE_RINGTONE = 1;
   private static final int REQUEST_SOUND_TYPE_NOTIFICATION = 2;
   private static final int REQUEST_SOUND_TYPE_ALARM = 3;
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Preference file and keys for the shuffle and repeat modes, each stored as its enum name and
    * turned back into the enum with valueOf.
    */
   private static final String PREFS_AUDIO = "com.mivorio.dev473014.app741298.AudioActivity";
   private static final String PREFS_AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREFS_AUDIO_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Extras put on intents sent to AudioService: the playlist index to play and a player type,
    * which is always 0 in this class.
    */
   private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev473014.app741298.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev473014.app741298.extra.PLAYER_TYPE";

   /**
    * Background color taken from the toolbar swatch and applied to the music controls strip.
    */
   private int toolbarSwatchColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheUpdateTask cacheUpdateTask;
   /**
    * Root view of the track info dialog, inflated in onCreateDialog and searched by
    * onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * Scroll offset and texts of the track info dialog; onSaveInstanceState stores them and
    * onCreate reads them back, so a recreated activity shows the same dialog content.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. It is non-null while a request is in flight, is saved
    * as a parcelable, and tells onPrepareDialog which kind of fetch to start.
    */
   AudioItem trackInfoItem;
   /**
    * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Stream url that isNewStreamUrl compares against; a live stream with this url skips the fetch
    * and shows empty stream info. volatile makes a write from any thread visible to the others.
    */
   volatile String lastBadStreamUrl;
   /**
    * True when the track list must go through the playlist manager (load, expand, save) instead of
    * being built from resources in onCreate.
    */
   private boolean playlistIsExpandable;
   /**
    * When true at service connection or adapter setup, playback starts from track 0 and the flag
    * is cleared; onCreate resets it to false.
    */
   private boolean pendingPlaylistRefresh;
   /**
    * Set while the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Set when showRefreshAction runs before the refresh menu item exists, so that
    * onCreateOptionsMenu shows the spinner once the item is there; saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be on screen; cleared by its OK button or by
    * cancelling it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheStore cacheStatus;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Resource id of the app label used in share texts; -1 until onCreate looks it up.
    */
   int appLabelId = -1;
   /**
    * Sound type and track index of a set-as-sound request waiting for a permission answer; -1 in
    * both means none. They outlive the permission dialog and the settings screen so the request
    * can resume after either.
    */
   private int pendingRingtoneType = -1;
   private int pendingItemIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One reused toast, so quick taps on shuffle or repeat replace its text instead of queueing new
    * toasts.
    */
   private Toast toast = null;
   /**
    * Tints for the controls; both start as translucent white until applyThemeColors sets them from
    * the toolbar theme.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * serviceBound is true between onServiceConnected and disconnect or unbind;
    * serviceBindRequested is true from bindService until onStop, so onStart does not bind a second
    * time while a connection is still pending.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Switches that decide which per-track context menu entries are offered and acted on; all start
    * enabled.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * Current phase of the paused-time blink, flipped on every blink tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created during construction on the activity's thread, so runnables posted to it from other
    * threads run where views may be touched.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate; -1 until then.
    */
   private int lastRotation = -1;

   /**
    * Connection for the playback service. The service's playlist and ours are reconciled here,
    * since either may already hold one when the bind completes.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder iBinder) {
         // The binder only carries a reference to the service; the cast assumes AudioService
         // handed back a ServiceBinder.
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
         serviceBound = true;

         // Must follow the assignment above, because refreshPlayerState reads audioService and
         // disables the seek bar while it is null.
         refreshPlayerState();

         // A service that was already paused before this activity appeared gets its time display
         // blinking again.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
         }

         // With no service playlist, ours is handed over with retries and one-shot reset. When the
         // service already plays the same list, our field switches to the service's instance and
         // the adapter is pointed at it, so both share one order and current index. A different
         // list is left alone and this screen's transport controls stay inactive.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setOneShot(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
               // Use the service's copy so that its track order is kept
               playlist = servicePlaylist;
               audioService.retryCount = 0;
               audioService.setOneShot(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // A refresh asked for before the bind completed starts from the first track now.
            if (pendingPlaylistRefresh) {
               playTrack(0);
               pendingPlaylistRefresh = false;
            }
         }

         // Icons are redrawn last so they show the modes of whichever playlist was kept above.
         refreshPlaybackControls();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared; audioService keeps the old reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection for the cache service; every connect starts a new CacheUpdateTask that reconciles
    * cache entries with the playlist.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder linkBinder) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) linkBinder).serviceRef.get();
         cacheServiceBound = true;
         // Picks the store file before the task starts, since the task queries the service's
         // entries straight away.
         audioCacheService.selectFile("Audio260171_cache.dat");
         cacheUpdateTask = new CacheUpdateTask();
         // The task reads the playlist and both services through this field, so it must be set
         // before execute.
         cacheUpdateTask.activity = Audio260171.this;
         cacheUpdateTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         // Drops the cache store reference together with the bound flag.
         cacheStatus = null;
      }
   };

   /**
    * Each tick flips the current-time view: with blinkVisible false it hides the view and sets the
    * flag, so the next tick shows it again, giving one on/off cycle every two ticks. Nothing
    * happens while the view has not yet been looked up.
    */
   private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service once per second and reposts itself only while the service is playing, so
    * pausing or stopping ends the loop until refreshPlayerState starts it again. A position of -1
    * shows as 0:00. Clearing seekBar in onStop also ends the loop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(StringUtils.formatTime(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with this activity and the "material" argument.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Class names of the possible parent screens, read from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio260171_activity_title);
   }

   @Override
   protected void setContentView() {
      // Called by the base class to set the layout; onCreate then looks up the list, the controls
      // stub and the ad area in it.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters below: the controls are inflated and wired and recyclerView is set before
      // the playlist is built, because setupAdapter and applyThemeColors look up views that must
      // already exist.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio260171_activity_title);

      // Inflate music control buttons
      ViewStub musicControlsStub = findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated root keep the id from its own layout instead of taking the
         // stub's.
         musicControlsStub.setInflatedId(View.NO_ID);
         View inflated = musicControlsStub.inflate();
         if (inflated == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are cached in fields; setPlayPauseVisible uses the same
      // look-up-if-null pattern.
      if (playButton == null) {
         this.playButton = findViewById(R.id.play);
      }

      if (playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         this.pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      // Every control routes to this activity's onClick, which dispatches on the view id.
      ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      // recyclerView is used unchecked here and in later adapter calls, so the layout must contain
      // it.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 means the app label id has not been looked up yet.
      if (appLabelId == -1) {
         appLabelId = AppLabelHelper.getLabelId(this);
      }

      boolean restoringTrackInfo;
      // Restores what onSaveInstanceState wrote; the keys on both sides must match.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A restore counts as showing track info when a fetch was in flight or the dialog was
         // open, which sets the playlist load age below to 0.
         restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // Shows the last status text at once, before the service connects.
            setTrackTitle(statusText);
         }

         // Saved menu flags are restored so the refresh spinner and menu item survive recreation.
         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      this.pendingPlaylistRefresh = false;
      // While the manager is idle, expandable lists are requested from it and arrive later by
      // broadcast; other lists are built now from the four resource arrays and shown at once.
      if (!Audio260171_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio260171_track_types, R.array.Audio260171_track_files);
         if (playlistIsExpandable) {
            this.needRefreshAction = true;
            // Max age passed to the manager: one day (86,400,000 ms) on a fresh start, 0 when
            // track info is being restored.
            long maxAgeMilliseconds = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L; // 1 day
            loadPlaylist(maxAgeMilliseconds);
         } else {
            Playlist.PlaylistBuilder playlistBuilder;
            playlistBuilder = new Playlist.PlaylistBuilder(this);
            // The builder in expandPlaylist sets the same name, modes and owner, so both ways of
            // getting the list describe the same playlist.
            playlistBuilder.name = "Audio260171/playlist_741298_473014_260171";
            playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio260171_track_files, R.array.Audio260171_track_titles, R.array.Audio260171_track_descriptions, R.array.Audio260171_track_types);
            playlistBuilder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
            // Shuffle and repeat come from the stored preferences, not from any service state.
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerClassName = getClass().getName();
            playlist = playlistBuilder.build();
            setupAdapter();
         }
      } else {
         // The playlist manager is still loading or expanding the playlist
         if (savedInstanceState == null) {
            // Only a fresh start recomputes these two flags; a restore keeps the saved values.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio260171_track_types, R.array.Audio260171_track_files);
            this.needRefreshAction = this.playlistIsExpandable;
         }

         // An expansion still running shows the spinner, or defers it until the menu exists.
         if (Audio260171_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // The ad manager fills the content ad area of the layout.
      LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);

      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         lastRotation = defaultDisplay.getRotation();
      }

      // -1 asks applyThemeColors to take the colors from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Sets the active tint from the override, or from the toolbar theme's control color when the
    * override is -1, then derives the inactive tint from it. Play, pause, previous, next and the
    * texts take the active tint; shuffle and repeat start inactive and their update methods switch
    * them later. Because -1 is also the int value of opaque white, that color cannot be requested
    * as an override.
    */
   private void applyThemeColors(int toolbarOverrideColor) {
      if (toolbarOverrideColor == -1) {
         int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            activeColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
         }
      } else {
         activeColor = toolbarOverrideColor;
      }
      // With no toolbar theme the inactive tint stays equal to the active one.
      inactiveColor = activeColor;

      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), activeColor);
      }

      ImageView imageView = findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      textView = findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      imageView = findViewById(R.id.prev);
      if (imageView != null)  {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.next);
      if (imageView != null)  {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null)  {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null)  {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
      // A swatch of -1 means none and leaves the controls' background unchanged. The theme color
      // is passed on in every case, and a theme color of -1 again means taking colors from the
      // toolbar theme.
      if (swatchColor != -1) {
         toolbarSwatchColor = swatchColor;
         LinearLayout musicControls = findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarSwatchColor);
         }
      }

      applyThemeColors(themeColor);
   }

   /**
    * Lowercases "Audio" and appends "_event", giving "audio_event".
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type is read again on every start.
      this.playerType = PodcastPreferences.getPlayerType(this);

      // Binds only when no bind is live or pending. The flag is set before bindService so that a
      // second onStart arriving before the connection does not bind twice.
      if (!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev473014.app741298.audio.action.START", null, this, AudioService.class);
         // Player type 0 in the bind intent, the same value onClick puts on play intents.
         intent.putExtra(EXTRA_PLAYER_TYPE, 0);

         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start, and onStop unbinds it on every stop to match.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and nulls the field, so every start registers each receiver once.
      if (this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            // Only senders holding the app's private broadcast permission reach this receiver.
            registerReceiver(this.audioServiceReceiver, intentFilter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev473014.app741298.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            registerReceiver(this.setRingtoneReceiver, intentFilter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            registerReceiver(this.playlistManagerReceiver, intentFilter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
         }
      }

      // On a first start audioService is still null, so this disables the seek bar until
      // onServiceConnected refreshes again.
      refreshPlayerState();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable lists need this. A manager status of EXPANDED triggers another expansion,
      // SAVED a reload with a one-day max age, and other statuses leave the list as it is.
      if (this.playlistIsExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Audio260171_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED)  {
            loadPlaylist(DateUtils.DAY_IN_MILLIS); // 1 day
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Keeps the scroll position and current track in activity preferences so setupAdapter can
      // scroll back after a restart.
      this.saveListState();
      this.retainingInstance = false;
   }

   /**
    * Left empty, so the base class's handling of this hint does not run.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onStop() {
      super.onStop();

      // A save is skipped while the manager is already saving or expanding.
      if (this.playlistIsExpandable && !Audio260171_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Cancelling stops the background loop before its next item and makes onPostExecute skip the
      // redraw.
      if (this.cacheUpdateTask != null) {
         this.cacheUpdateTask.cancel(true);
         this.cacheUpdateTask = null;
      }

      // A bind still waiting for onServiceConnected is unbound too. Unbinding also clears the
      // request flag, so the next onStart binds again.
      if (this.serviceBound || this.serviceBindRequested) {
         unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }
      // onStart binds the cache service every time, connected yet or not.
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;

      if (this.audioServiceReceiver != null) {
         unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Clearing these makes the next refreshPlayerState look both views up again and set the
      // title from the service; a null seekBar also ends the progress poll.
      this.trackTitleView = null;
      this.seekBar = null;

      // Any refresh spinner is taken down; onCreateOptionsMenu or a new expansion can bring it
      // back.
      hideRefreshAction();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // A fetch still running is cancelled and the in-flight markers are cleared.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      // The service reference is dropped only here, not when the service is unbound.
      this.audioService = null;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is retaining the instance; onPause clears the flag
      // again.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // A fetch in flight is saved as its item, so onPrepareDialog has an item to fetch for when
      // the managed progress dialog is restored.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadStreamUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // offset is written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Kept so the refresh spinner and the refresh menu item survive recreation.
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the manager service to load the saved playlist file with the given max age. The answer
    * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.action.LOAD", null, this, Audio260171_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", "Audio260171_playlist.json");
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Builds an empty playlist with this screen's name, modes and owner and parks it in the
    * manager's static slot before starting the service. The intent passes the ids of the four
    * resource arrays to expand from and asks for a save afterwards. The spinner stays up until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      // Uses the application context for the intent, as the cache service intents do.
      Intent intent = new Intent("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260171_PlaylistManager.class);

      Playlist.PlaylistBuilder playlistBuilder;
      playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.name = "Audio260171/playlist_741298_473014_260171";
      playlistBuilder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.ownerClassName = getClass().getName();
      Audio260171_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260171_track_files);
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260171_track_titles);
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260171_track_descriptions);
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260171_track_types);
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", "Audio260171_playlist.json");
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshAction();
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.action.SAVE", null, this, Audio260171_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", "Audio260171_playlist.json");
      // The list travels through the manager's static slot rather than the intent, so it is set
      // before the service starts.
      Audio260171_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, keeping the view's adapter
    * instance. Each call scrolls to the saved list index, 0 when none was stored.
    */
   private void setupAdapter() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter;
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260171);
            recyclerView.setAdapter(playlistAdapter);
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(playlist);
            }
         }

         SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
         if (listPrefs != null) {
            int listIndex = listPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
         // different list. && binds tighter than ||, so a stopped service plays even on the same
         // list. The flag is cleared either way.
         if (this.pendingPlaylistRefresh && playlist != null && audioService != null) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
               playTrack(0);
            }

            this.pendingPlaylistRefresh = false;
         }
      }
   }

   @Override
   public final void onTrackSelected(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position >= 0) {
         playTrack(position);

         getEventKey();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Moves the playlist cursor first, then reads the item through the adapter. Playback starts
    * only while the service reference is present: the playlist is handed over, retries and
    * one-shot are reset, and a play intent carrying the index is sent.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selectedItem = listAdapter != null ? listAdapter.getItem(position) : null;
      if (selectedItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setOneShot(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra(EXTRA_TRACK_INDEX, position);
         startService(intent);

         // Dropping the cached title view makes the next refreshPlayerState set the new track's
         // title.
         this.trackTitleView = null;

         // A service reference without a live bind remains after onServiceDisconnected; binding
         // again with the play intent restores the connection, and its callback refreshes the
         // controls.
         if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlayerState();
         }
      }
   }

   /**
    * Applies the mode to the service and to our playlist, redraws the icon and stores the mode
    * name; commit writes synchronously. Menu selections pass null and show no toast, while button
    * taps pass a message.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(newRepeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newRepeatMode;
      }

      updateRepeatIcon(newRepeatMode);

      SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_AUDIO_REPEAT_MODE, newRepeatMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * Our list is reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled only when
    * hasSameShuffle says its order differs from ours, or when we hold no list.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
      if (playlist != null) {
         playlist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = newShuffleMode;
         // Only reshuffle the service's list if its order differs from ours
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(newShuffleMode);

      SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREFS_AUDIO_PLAYLIST_MODE, newShuffleMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * Reads the stored mode name, defaulting to OFF's name, and turns it back into the enum.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_AUDIO_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_AUDIO_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
    * list), plus the playlist's player state and current index. getPreferences writes to this
    * activity's own preference file, which setupAdapter reads back.
    */
   private void saveListState() {
      if (this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
         if (listPrefs != null) {
            SharedPreferences.Editor listPrefsEditor = listPrefs.edit();
            if (listPrefsEditor != null) {
               listPrefsEditor.putInt("listIndex", index);

               if (playlist != null) {
                  listPrefsEditor.putString("playerState", playlist.playerState.name());
                  listPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               listPrefsEditor.commit();
            }
         }
      }
   }

   /**
    * The share item is either pinned to the action bar with its icon or removed. The refresh item
    * is kept only when needRefreshAction holds; its reference lets showRefreshAction swap in the
    * spinner, and a spinner deferred earlier is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareMenuVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the radio item matching the stored mode each time the menu opens. SEQUENTIAL checks
    * the off item and any other shuffle mode the on item; a repeat mode outside the three cases
    * checks off.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode playlistPlaymode = this.getShuffleMode();
            MenuItem playlistPlaymodeMenuItem = subMenu.findItem(playlistPlaymode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (playlistPlaymodeMenuItem != null) {
               playlistPlaymodeMenuItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            final int menuItemId;
            switch (repeatMode) {
               case OFF:
                  menuItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;
               default:
                  menuItemId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem menuItem = subMenu.findItem(menuItemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      // Items left unconsumed go to the base class. The shuffle cases change the mode but leave
      // consumed false, so the base class sees those items too.
      boolean consumed = false;

      int menuItemId = item.getItemId();
      switch (menuItemId) {
         case R.id.goto_current_track: {
            // Always reports that there is no current track, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before expanding, so setupAdapter can return to it once
            // the rebuilt list arrives.
            this.saveListState();

            this.expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            consumed = true;
            break;
         }
         case R.id.repeat_mode_all: {
            // The repeat items act only with a playlist; otherwise they fall through to the base
            // class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
         }
         case R.id.share: {
            // Prefers the service's now-playing text plus the remote uri, then our current item,
            // then the app label. Example: with now-playing text "Song" and a remote current item,
            // the text is the listening_to string built with "Song", then a space and the item's
            // uri.
            String postText = "";
            if (audioService != null && audioService.hasTrack()) {
               final String trackTitle = audioService.getNowPlayingText();
               // The service's no_track placeholder is never shared as a title.
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                  postText = getString(R.string.listening_to, trackTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (postText.length() > 0) {
                     postText += " ";
                  }
                  postText += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               postText = this.buildNowPlayingText(playlist.getCurrentItem());
            }

            // Nothing usable was found, so the app label is shared instead.
            if (postText.length() == 0) {
               String appLabel = AppLabelHelper.getLabel(this, appLabelId);
               postText = getString(R.string.listening_to, appLabel);
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, postText);
            startActivity(intent);

            consumed = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.stop: {
            // Stop is sent as an intent even while the service is bound, like the other transport
            // commands.
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

            consumed = true;
            break;
         }
         default:
            break;
      }

      return consumed || super.onOptionsItemSelected(item);
   }

   /**
    * True only when the service and our playlist both exist and the service holds the same list.
    * Transport buttons, the seek bar and the service receiver all use this as their gate.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   @Override
   public final void populateContextMenu(ContextMenu menu, int position) {
      // Adds entries only for a valid position, each carrying its action as group id and the
      // position as item id. The info entry needs a real item, and the ringtone entry also needs a
      // phone radio as hasTelephony reports it.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled) {
            menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled) {
            menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // An item id of -1 goes to the base class. Every handled group returns true even when its
      // guards do nothing, and groups not listed go to the base class.
      boolean success;

      int trackIndex = menuItem.getItemId();
      if (trackIndex != -1) {
         switch (menuItem.getGroupId()) {
            // Setting a sound needs write-settings access first, then storage permission. Without
            // the former the settings screen is offered, and onActivityResult continues the chain.
            case RINGTONE_MENU:
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_SOUND_TYPE_RINGTONE, trackIndex);
                  } else {
                     requestWriteSettings(REQUEST_SOUND_TYPE_RINGTONE, trackIndex);
                  }
               }
               break;
            case NOTIFICATION_MENU:
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_SOUND_TYPE_NOTIFICATION, trackIndex);
                  } else {
                     requestWriteSettings(REQUEST_SOUND_TYPE_NOTIFICATION, trackIndex);
                  }
               }
               break;
            case ALARM_MENU:
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_SOUND_TYPE_ALARM, trackIndex);
                  } else {
                     requestWriteSettings(REQUEST_SOUND_TYPE_ALARM, trackIndex);
                  }
               }
               break;
            case SHARE_MENU: {
               if (shareMenuEnabled) {
                  Intent intent;
                  if (playlist != null) {
                     AudioItem item = playlist.getItem(trackIndex);
                     if (item != null) {
                        String postText = buildNowPlayingText(item);
                        if (postText.length() == 0) {
                           String appLabel = AppLabelHelper.getLabel(this, appLabelId);
                           postText = getString(R.string.listening_to, appLabel);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, postText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            }
            case TRACK_INFO_MENU: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     item.source.isLiveStream();
                     // The item must be set before showDialog, because onPrepareDialog starts the
                     // fetch for it.
                     trackInfoItem = item;
                     showDialog(DIALOG_REQUESTING_TRACK_INFO);
                  }
               }
               break;
            }
            // Starts a download through the bound service, or through a DOWNLOAD intent when it is
            // not bound. This entry passes true as the last argument and AUTOPLAY true;
            // CACHE_ADD_IMMEDIATE passes false in both places.
            case CACHE_ADD_MENU: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  // Items that cannot be downloaded and live streams are skipped.
                  if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev473014.app741298.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", true);
                        startService(intent);
                     }

                     getEventKey();
                     getActivityTitleForAnalytics();
                  }
               }
               break;
            }
            case CACHE_ADD_IMMEDIATE_MENU: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, false);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev473014.app741298.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            case CACHE_CANCEL_MENU: {
               // Cancelling needs the bound service; there is no intent path for it.
               if (playlist != null && audioCacheService != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     audioCacheService.cancelDownload(item.uri);
                  }
               }
               break;
            }
            case PLAY_MENU:
            case PLAY_CACHED_MENU: {
               playTrack(trackIndex);

               getEventKey();
               getActivityTitleForAnalytics();
               break;
            }
            case PAUSE_MENU: {
               // Acts only when the service plays our list and the chosen row is its current
               // index; other rows ignore pause and stop.
               boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
               if (isCurrentTrack) {
                  audioService.retryCount = 0;
                  audioService.setOneShot(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case STOP_MENU: {
               boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
               if (isCurrentTrack) {
                  audioService.retryCount = 0;
                  audioService.setOneShot(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            // For the current track the service seeks to 0 and the stored progress is zeroed; for
            // other rows only the stored progress is zeroed, which needs the cache service. Rows
            // redraw only when something changed.
            case RESET_POSITION_MENU: {
               if (audioService != null && playlist != null) {
                  boolean positionChanged;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.retryCount = 0;
                     audioService.setOneShot(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                     }
                     positionChanged = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                     positionChanged = true;
                  } else {
                     positionChanged = false;
                  }

                  if (positionChanged) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Deletes through the bound service or, when it is not bound, through a DELETE intent.
            case CACHE_DELETE_MENU: {
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev473014.app741298.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", item.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            default:
               return super.onContextItemSelected(menuItem);
         }
         success = true;
      } else {
         success = super.onContextItemSelected(menuItem);
      }

      return success;
   }

   /**
    * Records the request first, so the dialog callbacks and onRequestPermissionsResult know what
    * to resume. Without permission it either explains via a dialog or asks directly with the
    * request type as request code; with permission it sets the sound at once and clears the
    * request.
    */
   private void requestStoragePermission(int requestType, int positionIndex) {
      this.pendingRingtoneType = requestType;
      this.pendingItemIndex = positionIndex;

      int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
         boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (showRationale) {
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Declining, or any button other than OK, drops the pending request.
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        ActivityCompat.requestPermissions(Audio260171.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                     default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
               }
            });
         } else {
            // The result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
      } else {
         // Maps request types to RingtoneManager types; an unknown type does nothing.
         switch (requestType) {
            case REQUEST_SOUND_TYPE_RINGTONE:
               setAsSound(positionIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_SOUND_TYPE_NOTIFICATION:
               setAsSound(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_SOUND_TYPE_ALARM:
               setAsSound(positionIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         this.pendingRingtoneType = -1;
         this.pendingItemIndex = -1;
      }
   }

   /**
    * One listener serves both buttons and switches on which; back or an outside touch goes to the
    * cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // A grant sets the pending sound; a refusal or an empty result array does nothing. The
      // pending request is cleared for every code, including codes handed to the base class.
      switch (requestCode) {
         case REQUEST_SOUND_TYPE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_SOUND_TYPE_NOTIFICATION:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_SOUND_TYPE_ALARM:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRingtoneType = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Records the request, then offers the system write-settings screen for this package; the
    * answer comes through onActivityResult with REQUEST_WRITE_SETTINGS.
    */
   private void requestWriteSettings(int requestType, int positionIndex) {
      this.pendingRingtoneType = requestType;
      this.pendingItemIndex = positionIndex;

      final String message = getString(R.string.write_settings_permission_request);
      showPermissionDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev473014.app741298"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               }
               default:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      boolean canWriteSettings;
      // Before Android 6.0 there is no per-app switch for this access, so it counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      } else {
         canWriteSettings = true;
      }
      return canWriteSettings;
   }

   /**
    * Clears the in-flight markers at once, then posts the dialog swap to the handler so it runs on
    * the activity's thread whichever thread calls this. The posted work removes the progress
    * dialog, fills the fields, resets the scroll to the top and shows the info dialog.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio260171.this.removeDialog(DIALOG_REQUESTING_TRACK_INFO);

               Audio260171.this.setTrackInfo(item, shoutcastInfo);

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio260171.this.showDialog(DIALOG_TRACK_INFO);
               isNewStreamUrl(item.uri);
            }
         });
      }
   }

   /**
    * With stream info, the title gains two line breaks and the song title when there is one, and a
    * five-line status block is built: online or offline, current and unique listeners, peak,
    * maximum and bitrate. The != test compares references, so only the exact object empty()
    * returns counts as no info. Year, artist and album are always emptied, so onPrepareDialog
    * hides those sections.
    */
   private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
      if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if (shoutcastInfo.getSongTitle().length() > 0) {
            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
         } else {
            trackInfoTitle = audioItem.title;
         }

         trackInfoShoutcast =  (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
               getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
               getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
               getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
               getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
      } else {
         trackInfoTitle = audioItem.title;
         trackInfoShoutcast = "";
      }

      trackInfoYear = "";
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoDescription = audioItem.description;
   }

   /**
    * False for a null url or for one equal to lastBadStreamUrl.
    */
   private boolean isNewStreamUrl(String streamUrl) {
      return streamUrl != null && !streamUrl.equals(this.lastBadStreamUrl);
   }

   /**
    * Forgets the track info request once its result is in, so onSaveInstanceState no longer
    * records one in flight.
    */
   void cancelTrackInfoTask() {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   /**
    * Called once the track info fields are set: a newly shown dialog opens scrolled to the top.
    */
   void fillTrackInfo() {
      trackInfoScrollY = 0;
   }

   void supressTogglePlayback() {
      // An empty hook: nothing in the app says what it would toggle.
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs are built once per id and reused until removeDialog, with onPrepareDialog
      // running before every showing. The info dialog's view is kept in trackInfoView for that
      // method.
      Dialog dialog;

      switch (id) {
         case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the dialog closed, so saving state no longer
                        // records it as showing.
                        Audio260171.this.showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        Audio260171.this.showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }
         case DIALOG_REQUESTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling while a fetch runs stops it and removes the dialog, so the next request
            // builds and prepares a fresh one and fetches again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if (Audio260171.this.trackInfoTask != null) {
                     Audio260171.this.trackInfoTask.cancel(true);
                     Audio260171.this.trackInfoTask = null;
                     trackInfoItem = null;

                     Audio260171.this.removeDialog(DIALOG_REQUESTING_TRACK_INFO);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Fills each section from the fields and hides heading, separator view and text together
      // when its value is empty; an empty title shows the no-title string instead.
      if (id == DIALOG_TRACK_INFO) {
         if (this.showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading  = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after layout, when the content height is
                  // known; it is applied only when there is a description.
                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_REQUESTING_TRACK_INFO) {
         // Preparing the progress dialog starts the fetch. Live streams use the cached track info
         // task unless their url equals lastBadStreamUrl. Asset tracks read metadata from the asset
         // file. Other tracks go through RemoteMetadataTask.
         AudioItem trackInfoItem = this.trackInfoItem;
         // The local copy shadows the field, which is written back on each branch that starts a
         // task.
         if (trackInfoItem != null) {
            if (trackInfoItem.source.isLiveStream()) {
               if (isNewStreamUrl(trackInfoItem.uri)) {
                  this.trackInfoItem = trackInfoItem;
                  ShoutcastReceiver.Listener callback = new Audio260171_TrackInfoListener(this, trackInfoItem);
                  CachedTrackInfoTask cachedTrackInfoTask = new CachedTrackInfoTask(callback);
                  trackInfoTask = cachedTrackInfoTask;
                  cachedTrackInfoTask.execute(new String[]{trackInfoItem.uri});
               } else {
                  showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
               }
            } else {
               this.trackInfoItem = trackInfoItem;
               TrackInfoCallback callback = new Audio260171_TrackInfoLoadedCallback(this, trackInfoItem);
               // Asset paths join the playlist folder and the uri: folder "audio" with "a.mp3"
               // opens "audio/a.mp3", and a null or empty folder opens the uri alone. A failed
               // open clears the markers and posts a runnable with the item instead of starting a
               // task.
               if (trackInfoItem.isAsset()) {
                  MetadataLoaderTask metadataLoaderTask = new MetadataLoaderTask(callback);
                  trackInfoTask = metadataLoaderTask;
                  try {
                     String url = trackInfoItem.uri;
                     String folder = playlist.folder;
                     String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                     metadataLoaderTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     this.trackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Audio260171_ShowTrackInfoRunnable(this, trackInfoItem));
                     }
                  }
               } else {
                  RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                  trackInfoTask = remoteMetadataTask;
                  remoteMetadataTask.execute(new String[]{trackInfoItem.uri});
               }
            }
         } else if (this.handler != null) {
            // With no item to fetch for, an error runnable is posted.
            this.handler.post(new Audio260171_TrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen: if access is now granted and a request is still
      // pending, the storage permission step follows; otherwise the request is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
               // Setting the sound also needs external storage permission
               requestStoragePermission(pendingRingtoneType, pendingItemIndex);
            }
         } else {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean hasTelephony() {
      // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Checks in order that storage is mounted, a playlist exists, the position holds an item, the
    * item is not a live stream, and, for ringtones, that there is a phone radio. Passing all, it
    * hands the item, playlist folder and sound type to SetRingtoneService, whose outcome comes
    * back by broadcast. Any failed check shows a long toast.
    */
   private void setAsSound(int position, int soundType) {
      String soundTypeName;
      String error = null;

      String externalStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
               if (item.source.isLiveStream()) {
                  soundTypeName = this.getSoundTypeName(soundType);
                  error = getString(R.string.unable_to_set_live_stream, soundTypeName);
               } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  error = getString(R.string.unable_to_set_ringtone_on_wifi);
               } else {
                  Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                  serviceIntent.putExtra("com.mivorio.dev473014.app741298.SetRingtoneService.AUDIO_ITEM", item);
                  serviceIntent.putExtra("com.mivorio.dev473014.app741298.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  serviceIntent.putExtra("com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(serviceIntent);
               }
            } else {
               error = this.getString(R.string.error_could_not_get_selected_item);
            }
         } else {
            error = this.getString(R.string.error_no_playlist);
         }
      } else {
         soundTypeName = this.getSoundTypeName(soundType);
         error = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName);
      }

      if (error != null) {
         Toast.makeText(this, error, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Localized name of a RingtoneManager type for error messages; any other type throws
    * IllegalArgumentException, and callers here pass only the three supported ones.
    */
   private String getSoundTypeName(int soundType) {
      String soundTypeName;

      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            soundTypeName = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return soundTypeName;
   }

   /**
    * Title plus a bracketed list of whichever of album, artist and year are present, then the uri
    * for remote items, all inside the listening_to string. Example: title "Song", album "A", no
    * artist and year "1999" give "Song (A, 1999)". With no title the uri or "" is used alone,
    * without details or a second uri.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlaying;

      if (item != null) {
         nowPlaying = item.title;
         if (nowPlaying == null || nowPlaying.length() <= 0)  {
            String url = item.uri;
            nowPlaying = url != null && url.length() > 0 ? item.uri : "";
         } else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               nowPlaying += " (";
               if (hasAlbum) {
                  nowPlaying += album;
                  if (hasArtist) {
                     nowPlaying += ", " + artist;
                  }

                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasArtist) {
                  nowPlaying += artist;
                  if (hasYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (hasYear) {
                  nowPlaying += year;
               }

               nowPlaying += ")";
            }

            if (item.isRemote()) {
               // The space is added only when text comes before the uri.
               nowPlaying += nowPlaying.length() > 0 ? " " : "";
               nowPlaying += item.uri;
            }
         }
      } else {
         nowPlaying = "";
      }

      return getString(R.string.listening_to, nowPlaying);
   }

   @Override
   public void onClick(View v) {
      // Dispatches on the view id; transport commands reach the service as intents.
      if (v != null) {
         int viewId = v.getId();
         if (viewId == R.id.play) {
            // Play hands over our list and plays its current index, or 0 with no list, with
            // retries reset; one-shot is left as it is.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

               int selectedIndex;
               if (playlist != null) {
                  selectedIndex = playlist.getCurrentIndex();
               } else {
                  selectedIndex = 0;
               }

               intent.putExtra(EXTRA_TRACK_INDEX, selectedIndex);
               intent.putExtra(EXTRA_PLAYER_TYPE, 0);
               startService(intent);

               getEventKey();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (viewId == R.id.prev) {
            // When the service plays our list, previous and next go to it as rewind and skip;
            // otherwise only our playlist cursor moves and the rows redraw, without starting
            // playback.
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               final Playlist.ShuffleMode nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
               final Playlist.ShuffleMode nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
            Playlist.RepeatMode nextRepeatMode;
            switch (currentRepeatMode) {
               case OFF:
                  nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  nextRepeatMode = Playlist.RepeatMode.OFF;
                  setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Swaps the spinner layout in as the refresh item's action view; until the item exists, the
    * request waits in startProgressWhenReady.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      } else {
         // The menu isn't ready yet, so show the progress once it is
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      // Clears a deferred request too, so a later menu creation does not show the spinner.
      startProgressWhenReady = false;
   }

   /**
    * Looks the seek bar up afresh on every call. It is enabled only when the service plays our
    * list; then its max is the duration and it shows position and total time, with -1 from the
    * service shown as 0:00. The title is set only when the cached title view was cleared, and play
    * or pause is shown to match.
    */
   private void refreshPlayerState() {
      this.seekBar = findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(StringUtils.formatTime(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTimeText(StringUtils.formatTime(duration));
               } else {
                  setTotalTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  // Starts the one-second poll while the service is playing.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only while the service still plays our list; the
            // time text follows the drag either way. Each refresh replaces the listener with a new
            // one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(StringUtils.formatTime(progress));
                  }
               }
            });

            setPlayPauseVisible(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   private void refreshPlaybackControls() {
      updateShuffleIcon(this.getShuffleMode());
      updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Play is shown unless the service plays our list and the argument says playing; exactly one of
    * play and pause is visible.
    */
   private void setPlayPauseVisible(boolean playing) {
      boolean showPlayButton = !playing || !isPlayingPlaylist();
      if (playButton == null) {
         this.playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         if (!showPlayButton) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (!showPlayButton) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SHUFFLE keeps the current drawable and only takes the active tint; other modes reset the
    * drawable and take the inactive tint.
    */
   private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS take the active tint,
    * OFF and any other mode the inactive one; each setColorFilter replaces the previous filter, so
    * ALL_TRACKS ends with the active tint.
    */
   private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The time views are looked up once and kept; onStop does not clear them.
    */
   private void setTotalTimeText(String timeString) {
      if (timeTotalView == null)
         timeTotalView = findViewById(R.id.time_total);

      if (timeTotalView != null) {
         timeTotalView.setText(timeString);
      }
   }

   private void setCurrentTimeText(String timeString) {
      if (timeCurrentView == null)
         timeCurrentView = findViewById(R.id.time_current);

      if (timeCurrentView != null)
         timeCurrentView.setText(timeString);
   }

   /**
    * The text is stored even when the view is missing, so it is saved and restored with the
    * instance.
    */
   private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   // Stops blinking the current time and leaves it visible
   private void stopTimeBlink() {
      // Stops only when the view exists, and forces it visible so a pause that ends mid-blink does
      // not leave the time hidden.
      if (blinkController != null && timeCurrentView != null) {
         blinkController.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   // Starts blinking the current time, as done while paused
   private void startTimeBlink() {
      if (blinkController != null) {
         blinkController.start();
      }
   }

   /**
    * Zeroes the seek bar and shows 0:00, used when playback stops.
    */
   private void resetProgress() {
      if (seekBar == null)
         this.seekBar = findViewById(R.id.seekbar);

      if (seekBar != null)
         seekBar.setProgress(0);

      setCurrentTimeText("0:00");
   }

   /**
    * Hands a list to the service while keeping the track it is on. When the service's list differs
    * from the field but counts as the same playlist as the argument, the current track carries
    * over: the service's index if it still points at the playing item, else that item's index in
    * the new list, else the first index with its uri. A service list for another playlist returns
    * early and is left untouched.
    */
   private void syncPlaylist(Playlist thisPlaylist) {
      if (audioService != null && thisPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();

            if (!servicePlaylist.isSameAs(playlist)) {
               if (!servicePlaylist.isSamePlaylist(thisPlaylist)) {
                  return;
               }

               // Carry the service's current track over to the new playlist
               int currentTrack = servicePlaylist.getCurrentIndex();
               if (currentTrack == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     currentTrack = thisPlaylist.indexOfItem(serviceItem);
                     if (currentTrack == -1) {
                        // Fall back to any track with the playing url
                        currentTrack = thisPlaylist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }

               if (thisPlaylist.isValidIndex(currentTrack)) {
                  thisPlaylist.setCurrentIndex(currentTrack);
               }
            }
            // The player state is copied even when the lists were already the same instance.
            thisPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(thisPlaylist);
         audioService.retryCount = 0;
      }
   }

   /**
    * True when the cache service is bound and a file exists at its path for a non-empty url.
    */
   private boolean isCachedFile(String audioUrl) {
      return audioCacheService != null && audioUrl != null && audioUrl.length() > 0
            && new File(audioCacheService.getFilePath(audioUrl)).exists();
   }

   /**
    * Only errors give feedback, as a long toast; a successful set shows nothing here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!"com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_SET".equals(action)) {
            if ("com.mivorio.dev473014.app741298.SetRingtoneService.ERROR".equals(action)) {
               Toast.makeText(Audio260171.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * LOADED and EXPANDED take the manager's static playlist, reapply the stored modes, sync it
    * with the service and refresh the list and icons; LOADED also saves it. NOT_LOADED starts an
    * expansion. An ERROR whose status is ERROR_EXPANDING hides the spinner, and SAVED is ignored.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean syncPlaylists = true;
         String action = intent.getAction();

         if ("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Only hand the playlist to the service if the service has none or the same one
            if (audioService == null ||
                  audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               // Decided before the field is replaced, so the test compares the service's list
               // with the old playlist. A null service makes it false, so the later setPlaylist is
               // never called on null.
               syncPlaylists = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist refreshedPlaylist = Audio260171_PlaylistManager.getCurrentPlaylist();
            if (refreshedPlaylist != null) {
               playlist = refreshedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylist(playlist);

               setupAdapter();

               refreshPlaybackControls();

               // A freshly loaded list is saved through the manager; expansions asked for a save
               // after expanding instead.
               savePlaylist();

               if (syncPlaylists) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               refreshPlayerState();
               // A list that loads while the service is paused on it resumes the blink.
               if (audioService != null && isPlayingPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startTimeBlink();
               }
            }
         } else if ("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService == null ||
                  audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
               syncPlaylists = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist refreshedPlaylist = Audio260171_PlaylistManager.getCurrentPlaylist();
            if (refreshedPlaylist != null) {
               playlist = refreshedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylist(playlist);

               setupAdapter();

               refreshPlaybackControls();

               if (syncPlaylists) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }

            // The spinner is hidden even when no playlist came back.
            Audio260171.this.hideRefreshAction();
         } else if (!"com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev473014.app741298.Audio260171.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status is a PlaylistStatus name; only ERROR_EXPANDING changes the screen.
            String status = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service plays our list. State changes update title, play
    * or pause, blink and progress, then redraw the rows; position, now-playing text and error
    * messages update their views, and TRACK_CHANGED does nothing here.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if (isPlayingPlaylist()) {
            if ("com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.STATE");
               intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
               switch (AudioService.PlaybackState.valueOf(stateString)) {
                  // Preparing shows pause, stops blinking and zeroes the progress for the coming
                  // track.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     setPlayPauseVisible(true);

                     stopTimeBlink();

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  case Stopped:
                     resetProgress();
                     setPlayPauseVisible(false);

                     stopTimeBlink();
                     // Stopped clears the title unless it already shows no_track.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     // Playing refreshes the whole player, which also restarts the progress poll.
                     refreshPlayerState();
                     setPlayPauseVisible(true);

                     stopTimeBlink();
                     break;
                  case Paused:
                     setPlayPauseVisible(false);

                     startTimeBlink();
                     break;
                  default:
                     break;
               }

               // Rows redraw after every state change.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.mivorio.dev473014.app741298.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.dev473014.app741298.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(StringUtils.formatTime(position));
               }
            } else if ("com.mivorio.dev473014.app741298.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.NOW_PLAYING_TEXT");
               // An empty text shows no_track.
               if (nowPlaying == null || nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.no_track);
               } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  // A stopped service should not leave stale status text behind
                  nowPlaying = "";
               }

               setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev473014.app741298.broadcast.TRACK_CHANGED".equals(action)
                  && "com.mivorio.dev473014.app741298.broadcast.ERROR".equals(action)) {
               // Error messages replace the title text.
               String errorString = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE");
               if (errorString != null) {
                  setTrackTitle(errorString);
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache service's entries with the playlist in doInBackground, off the UI
    * thread, and reports whether any row needs redrawing. Entries whose file is gone, or with
    * downloads off, lose their cached flag. With the playback service bound, queued entries start
    * downloading when queueing is enabled, stale playing or streaming marks become stopped, and
    * the current item is marked playing, streaming or paused.
    */
   final class CacheUpdateTask extends AsyncTask {
      /**
       * Set before execute; the task reads the activity's playlist and services through it.
       */
      Audio260171 activity;

      @Override
      protected final Object doInBackground(Object[] noArgs) {
         boolean updateNeeded;
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean downloadEnabled = CacheSettings.isDownloadEnabled();
            boolean queueEnabled = CacheSettings.isQueueEnabled();
            final Playlist queue = activity.playlist;

            if (activity.audioService != null) {
               boolean isSamePlaylist = queue.isSamePlaylist(activity.audioService.getPlaylist());

               // When the service plays another list an empty item is compared, so no row counts
               // as current.
               AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = queue.size();
               updateNeeded = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  final AudioItem item = queue.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isSameItem = item.matches(currentItem);
                     if (activity.audioCacheService.contains(url)) {
                        CacheItem storedItem = activity.audioCacheService.getItem(url);
                        // An entry's cached flag is cleared unless downloads are enabled and the
                        // file is still present.
                        if (storedItem.cached && !(downloadEnabled && activity.isCachedFile(url))) {
                           activity.audioCacheService.setCached(url, false);
                           updateNeeded = true;
                        }

                        CacheItem.CacheState state = storedItem.state;
                        // With queueing enabled, queued entries are started if they are cacheable
                        // and not live. Otherwise, an entry marked playing or streaming is set to
                        // stopped unless it is the item the service is on.
                        if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.source.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameItem)) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           updateNeeded = true;
                        }
                     }

                     // The current item's status is written on every run, and updateNeeded is set
                     // even when the status did not change.
                     if (isSamePlaylist && isSameItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              updateNeeded = true;
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              updateNeeded = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           updateNeeded = true;
                        }
                     }
                  }
               }
            } else {
               // Without the playback service only the cached flags are checked.
               int count = queue.size();
               updateNeeded = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = queue.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached
                           && !(downloadEnabled && activity.isCachedFile(url))) {
                        activity.audioCacheService.setCached(url, false);
                        updateNeeded = true;
                     }
                  }
               }
            }
         } else {
            updateNeeded = false;
         }

         return new Boolean(updateNeeded);
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean updateNeeded = (Boolean) result;
         // A cancelled task never redraws; otherwise rows redraw only when something changed.
         if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {}
   }
}
