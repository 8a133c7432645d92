/*
 * Drives a music player screen that lists a playlist, lets the user play, pause, skip, shuffle and
 * repeat tracks, and offers per-track actions such as track info, sharing, downloads and setting a
 * track as ringtone, notification or alarm sound. The playlist is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved by a separate playlist manager
 * service that reports back through broadcasts handled by PlaylistManagerReceiver. Playback runs
 * in a bound AudioService: the activity binds in onStart, unbinds in onStop, and keeps its own
 * playlist object reconciled with the service's through syncWithServicePlaylist and the connection
 * callback. A bound AudioCacheService tracks downloaded files, and CacheSyncTask aligns its
 * per-row state with the disk and the player each time the service connects. Play state, position
 * and title changes arrive as broadcasts and update the seek bar, time labels, play/pause buttons
 * and a blinking paused indicator.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as its own click listener for the player controls and as the adapter's callback for row
 * taps and row context menus, so PlaylistAdapter reports both straight back into onTrackSelected
 * and populateContextMenu.
 */
public class Audio260241
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnContextMenuCreateListener
{
    /**
     * Reads the names from the string array resource on every call; nothing is cached here.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static parentChecker with the key "material"; because the checker is
     * static, every instance of this screen shares it.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // MivorioActivity overrides
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio260241_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Id of the app label used in share texts; -1 until it has been looked up
    int appLabelId = -1;

    /**
     * Static, so one checker serves all instances and lives as long as the class stays loaded.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls and list first, then state restored from the
     * bundle, then the playlist. The order matters because the restore fills showingTrackInfo,
     * pendingItem and playlistExpandable, which the playlist branch reads. The player service
     * itself is bound later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio260241_activity_title);

        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The layout is chosen at runtime, and an inflated id of View.NO_ID makes the inflated
            // root keep the id declared in music_controls instead of taking the stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                // For some reason, we weren't able to inflate the view so let's hide the controls
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are cached so updatePlayPauseButtons can reuse them; the null checks
        // let a layout without a given button still work.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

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

        recycler = findViewById(R.id.recycler);
        // recycler is used without a null check, so audio_main must contain R.id.recycler;
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Look up the app label used in share texts
        if (appLabelId == -1) {
            appLabelId = AppLabelHelper.getLabelId(this);
        }

        // forceRefresh becomes true only when a track info request was in flight when the state
        // was saved; the load below then passes a maximum age of 0 instead of a day.
        boolean forceRefresh = false;
        if (savedInstanceState != null) {
            // If we are getting metadata for a track, this field will contain the item. It can
            // take a while to get the metadata so we don't want multiple tasks out there at once
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Restoring the stream uri that isNewStreamUrl rejects keeps a stream that was skipped
            // before from being queried again after recreation.
            lastBadStreamUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                forceRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // statusText is the last title shown; passing it back through setTrackTitle restores
            // both the title view and the field in one step.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_REFRESH_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // pendingRestore starts false on every creation, so playTrackAt(0) from
        // bindPlaylistAdapter or onServiceConnected runs only if something sets it true later.
        pendingRestore = false;

        // There are two cases. When the playlist manager is idle, the playlist is created or
        // requested now. When the manager is already loading or expanding, its result arrives
        // through PlaylistManagerReceiver, so only the flags and the spinner are set here.
        if (!Audio260241_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio260241_track_types, R.array.Audio260241_track_files);
            if (playlistExpandable)
            {
                // Load the playlist from a file, accepting a saved copy up to a day old unless
                // track info is being shown
                needRefresh = true;
                // Worked values: a plain start passes MILLISECONDS_IN_A_DAY, 86,400,000 ms; a
                // restored pending track info request, like a shown dialog, passes 0L.
                loadPlaylist(showingTrackInfo || forceRefresh ? 0L : MILLISECONDS_IN_A_DAY);
            }
            else
            {
                // Playlist isn't expandable. Create an in-memory, static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name matches the one set in expandPlaylist, so both paths build the playlist
                // under the same name.
                builder.name = "Audio260241/playlist_741298_473014_260241";
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.fromResources(this, R.array.Audio260241_track_files, R.array.Audio260241_track_titles, R.array.Audio260241_track_descriptions, R.array.Audio260241_track_types);
                resourceBuilder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
                // Modes come from the preferences written by setShuffleMode and setRepeatMode, so
                // a static playlist starts in the mode the user last chose.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // playlist is assigned before bindPlaylistAdapter, which reads the field to create
                // or update the adapter.
                playlist = resourceBuilder.build();

                bindPlaylistAdapter();
            }
        }
        else
        {
            // With a bundle, these flags were already restored above; only a first start while the
            // manager is busy computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio260241_track_types, R.array.Audio260241_track_files);
                needRefresh = playlistExpandable;
            }

            // If we are loading the playlist, disable the refresh menu item so the user can't
            // reload while loading
            if (Audio260241_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, startRefreshSpinner only records the request,
                // and onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Save current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read once at creation; -1 remains when no display was returned.
            displayRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarColors to take the colors from the toolbar theme attribute
        // instead of an override.
        applyToolbarColors(-1);
    }

    /**
     * Works out primaryColor and secondaryColor and tints the player controls. Play, pause,
     * previous, next and the time and title texts get the primary color, while shuffle and repeat
     * get the secondary color until updateShuffleButton or updateRepeatButton mark them active. -1
     * is the no-override sentinel, so an override equal to -1 also takes the theme path. If the
     * theme has no toolbar_theme attribute, primaryColor keeps its previous value, which starts as
     * 0xDFFFFFFF.
     */
    private void applyToolbarColors(int toolbarOverrideColor) {
        if (toolbarOverrideColor == -1) {
            // Inspect the theme for any theme attributes we need
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = toolbarOverrideColor;
        }

        // Default the secondary color to the primary color
        secondaryColor = primaryColor;
        // The attribute is resolved again because the override branch skips the first lookup, and
        // the secondary color is still derived from the theme using whichever primary color was
        // chosen.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), primaryColor);
        }

        // Apply the colors to the player controls
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the mini player background unchanged. themeColor always goes
     * to applyToolbarColors, where -1 again means take the theme's colors.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Set the mini player background toolbar color
            LinearLayout miniPlayer = findViewById(R.id.music_controls);
            if (miniPlayer != null) {
                miniPlayer.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(themeColor);
    }

    /**
     * Yields "audio_event": "Audio" lowercased, followed by the suffix, built afresh on each call.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers; onStop releases each of them. The
     * receiver fields are nulled in onStop, so the null checks below register the receivers again
     * on the next start.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound) {
            // Make sure not to bind twice
            if (!bindPending) {
                // bindPending is set before bindService, so a second onStart does not issue a
                // duplicate bind while onServiceConnected has not arrived yet.
                bindPending = true;

                Intent intent = new Intent("com.mivorio.dev473014.app741298.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev473014.app741298.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Bound with BIND_AUTO_CREATE, so the cache service is created if needed; its connection
        // callback then starts a CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is registered with the private broadcast permission, so only senders
            // holding that permission reach it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev473014.app741298.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev473014.app741298.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev473014.app741298.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev473014.app741298.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev473014.app741298.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
            }
        }

        // On a first start audioService is still null here, so this only disables the seek bar;
        // onServiceConnected calls it again once the service is attached.
        refreshSeekBar();
    }

    /**
     * Only expandable playlists act on the manager's status when the activity returns from
     * stopped. EXPANDED requests a fresh expansion, SAVED reloads the file and accepts a copy up
     * to a day old, and any other status leaves the playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus state = Audio260241_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_IN_A_DAY);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onPause() {
        super.onPause();
        // Writes the list position and play state on every pause, so bindPlaylistAdapter can
        // scroll back to the same row later.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this flag; clearing it here starts each
        // pause with the flag false.
        configChanging = false;
    }

    protected void onUserLeaveHint() {
    }

    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; expandPlaylist asks the
        // manager to save after expanding.
        if (playlistExpandable && !Audio260241_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background work, and the task's loops also check
            // isCancelled on every row. Nulling the field lets the next cache bind start a fresh
            // task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindPending) {
            // Also unbinds a bind still waiting for onServiceConnected. bindPending is reset
            // together with serviceBound so onStart can bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // onStart binds the cache service every time, connected yet or not.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references to views and widgets
        titleView = null;
        // Both views are looked up again on next use: setTrackTitle and refreshSeekBar call
        // findViewById when these fields are null. seekRunnable also stops rescheduling once
        // seekBar is null.
        seekBar = null;

        // Make sure any refresh spinner is turned off
        stopRefreshSpinner();
    }

    protected void onDestroy() {
        // Cancels the track info request and forgets it. audioService is nulled because onStop has
        // already unbound the service.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change; the flag records that, and the next onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info dialog state, the spinner and refresh flags, and the title under
        // the keys declared at the end of the class; onCreate reads the same keys back.
        super.onSaveInstanceState(savedInstanceState);

        // If we are getting metadata for a track, this field will contain the item. It can
        // take a while to do the task and we don't want multiple ones going at once. If the user
        // rotates the screen while the task is running we don't want to create another one
        if (pendingItem != null) {
            // The in-flight item is saved so a rotation does not start a second request; onCreate
            // treats its presence as forceRefresh.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadStreamUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise the key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
                trackInfoScrollY = scrollViewContainer.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_REFRESH_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the expansion to the playlist manager service. A playlist built with only the name,
     * current modes and owner class becomes the manager's current playlist. The intent names the
     * four resource arrays to read and the JSON file to save afterwards. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver stops the spinner started
     * here.
     */
    private void expandPlaylist() {

        Intent inputIntent = new Intent("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260241_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio260241/playlist_741298_473014_260241";
        builder.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio260241_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add parameters
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILES_RES_ID", R.array.Audio260241_track_files);
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260241_track_titles);
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260241_track_descriptions);
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260241_track_types);
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", "Audio260241_playlist.json");
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(inputIntent);

        // Until the playlist is expanded, disable the refresh action
        startRefreshSpinner();
    }

    /**
     * Attaches the current playlist to the list. The first call creates PlaylistAdapter with this
     * activity in all three listener roles; later calls swap the playlist into the existing
     * adapter. The method then scrolls to the row saved by savePlaybackState and, when
     * pendingRestore is set and the service is connected, may start playback from the top.
     */
    private void bindPlaylistAdapter() {
        // Associate adapter with recycler
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260241));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // A missing key gives row 0, the top of the list.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playback from the first track if that was requested
            if (pendingRestore && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Worked cases: service stopped, play track 0; paused on another playlist, play
                // track 0; paused on this playlist or currently playing, leave playback as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start the new playlist at the beginning, but if we are paused on the same
                    // playlist we will leave it where it is
                    playTrackAt(0);
                }
                // pendingRestore is cleared only inside this branch, so without a connected
                // service the request waits for onServiceConnected.
                pendingRestore = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored; any other index goes to playTrackAt.
        if (index >= 0) {
            playTrackAt(index);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor, hands the whole playlist to the service and asks it to play by
     * index through a started-service intent, so playback outlives the binding. Nothing is sent
     * when the adapter has no item at the index or no service is connected, but the cursor move
     * still happens.
     */
    private void playTrackAt(int index) {
        // Update the playlist to start at the desired track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recycler is dereferenced directly; onCreate already requires it when it calls
        // setHasFixedSize.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // retryCount goes back to 0 and one-shot mode is turned off before each play
                // request from this screen.
                audioService.retryCount = 0;
                audioService.setOneShot(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev473014.app741298.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing titleView makes the next refreshSeekBar call setTrackTitle with the
                // service's now playing text.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Service is bound, but we still need to update the seek bar
                    refreshSeekBar();
                }
            }
        }
    }


    /**
     * Applies one repeat mode everywhere it lives: the service, the activity's playlist, the
     * repeat button and the named preferences file that getRepeatMode reads back. commit writes
     * synchronously, so the value is stored before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        // Save value in preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        // A null or empty toastText, as passed from the options menu, changes the mode without a
        // message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be
     * separate objects, then updates the button and stores the mode's name. When shuffle is turned
     * on, each playlist gets a shuffle order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // If we are turning shuffle on, we need to create a shuffle list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            // If we are turning shuffle on, we need to create a shuffle list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist the service list is always reshuffled; otherwise it is
                // reshuffled only when hasSameShuffle reports an order different from the activity
                // playlist's.
                if (playlist != null ? !svcPlaylist.hasSameShuffle(playlist) : true) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        // Save value in preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the saved mode name, defaulting to OFF when none was saved. Enum.valueOf never returns
     * null, so the fallbacks below run only when prefs is null. A stored name that matches no
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get the repeat mode value from saved settings
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                // If the playlist is available the repeat mode should be there too
                repeatMode = playlist.repeatMode;
            } else {
                // If the playlist is not there then get it from the service
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // The service isn't set up yet so just default to off
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the saved name defaults to SEQUENTIAL, valueOf throws on an
     * unknown name, and the fallbacks run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the shuffle mode value from saved settings
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                // If the playlist is available the shuffle mode should be there too
                shuffleMode = playlist.shuffleMode;
            } else {
                // If the playlist is not there then get it from the service
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // The service isn't set up yet so just default to sequential
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores three values in the activity's own preferences from getPreferences, which are
     * separate from the PREFS_NAME file that holds the modes: the first fully visible row, the
     * playlist's player state name and its current index. Nothing is saved when layoutManager is
     * null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Create menu from resource
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from audio_list_options_menu, then removes items this screen does not
        // offer: share when shareActionEnabled is false, and refresh when needRefresh is false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // With sharing enabled, the share item is pinned to the toolbar and shown with the
                // share icon.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // refreshMenuItem is kept so startRefreshSpinner and stopRefreshSpinner can swap its
            // action view; a spinner requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // With no refresh item the field is nulled, so startRefreshSpinner can only record a
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode checked state
        MenuItem shuffleHeaderItem = menu.findItem(R.id.shuffle_mode);
        MenuItem shuffleItemToCheck = null;
        if (shuffleHeaderItem != null) {
            SubMenu submenu = shuffleHeaderItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItemToCheck = submenu.findItem(itemId);
                if (shuffleItemToCheck != null) {
                    shuffleItemToCheck.setChecked(true);
                }
            }
        }

        // Set repeat mode checked state
        MenuItem repeatHeaderItem = menu.findItem(R.id.repeat_mode);
        MenuItem repeatItemToCheck = null;
        if (repeatHeaderItem != null) {
            SubMenu submenu = repeatHeaderItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        // Turn it off
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                repeatItemToCheck = submenu.findItem(itemId);
                if (repeatItemToCheck != null) {
                    repeatItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh: {
                // Save the current position
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.stop:
                // Stop goes to the service as a started-service intent using the service's own
                // stop action and class. With no service connected nothing is sent, but the item
                // still counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case R.id.share: {
                // Share text is chosen in three steps. While the service has a track, it uses the
                // now playing text unless that equals the no_track string, plus the item's uri
                // when the item is remote. Otherwise it describes the playlist's current item. If
                // both steps leave the text empty, it falls back to a line naming the app.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String unknown = getString(R.string.no_track);
                        if (!title.equals(unknown)) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    // Uses the appLabelId looked up in onCreate.
                    shareText = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a playlist is loaded and the service holds the
        // same playlist. Several controls use this to choose between driving the service and
        // moving the local cursor.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //region Context menu

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id is the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected switches
        // on the group and reads the index back from the item id. An invalid index produces no
        // entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the other entries are added
                // even when it has none.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // Ringtones can't be set on devices without a phone
                if (hasCellularService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id, with the row index carried in the item id. An id of -1 or an
        // unknown group goes to super, and every handled group returns true. Groups 1 to 3 set
        // sounds, 4 shares, 6 shows track info, and 11 to 19 download, play, pause, stop, reset or
        // delete a single row.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Set as Ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs system settings write access first and storage access
                    // second. With settings access already granted the storage step runs now;
                    // otherwise the settings screen comes first, and onActivityResult resumes the
                    // stored request.
                    if (canWriteSettings()) {
                        requestStorageAndSet(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                // Set as Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                // Set as Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                // There is no title or URL. Let's talk generally about this app.
                                shareText = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                // Get track metadata and show it in a modal dialog
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // onPrepareDialog reads pendingItem when it prepares the progress dialog;
                        // the field is also saved in the bundle so a rotation keeps the request.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched. A connected
                    // cache service is called directly; otherwise the request is sent as a
                    // started-service intent so it still reaches the service.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The last argument is true here and false in group 12, matching the
                            // AUTOPLAY extra used in the intent branch.
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev473014.app741298.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev473014.app741298.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev473014.app741298.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one, this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback at the chosen row.
            case 14:
                // Play now
                playTrackAt(index);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(index);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, and stop in group 17, act only when the row is the service's current
                // track in this playlist, so playback of another playlist or another row is left
                // alone.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setOneShot(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setOneShot(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Resets a row's position. On the service's current track it seeks to 0 and clears
                // the cached progress. On any other row it only clears the cached progress, which
                // needs the cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setOneShot(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    // Refresh playlist
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev473014.app741298.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev473014.app741298.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * These values serve as the requestType selector and also as the permission request code, so
     * onRequestPermissionsResult maps a code straight back to the sound type. They equal the
     * context menu group ids 1 to 3.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * The request waiting for a permission answer; -1 in both fields means none. Every path that
     * completes, refuses or cancels a request resets both.
     */
    private int pendingType = -1;
    private int pendingTarget = -1;

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the sound is set at once. Otherwise the method
     * asks for the permission, through an explanation dialog first when the platform says a
     * rationale is due. The answer arrives in onRequestPermissionsResult with requestType as its
     * request code.
     */
    private void requestStorageAndSet(final int requestType, final int index) {
        // Store this so the callback receives it
        pendingType = requestType;
        pendingTarget = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals requestType here, so the request code
                                // still names the sound type.
                                ActivityCompat.requestPermissions(Audio260241.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTarget = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTarget = -1;
                    }
                };
                // The explanation dialog sends OK to the permission request; every other choice
                // clears the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // With the permission already held, the type picks the RingtoneManager constant, and
            // the pending pair is cleared at once because no callback will use it.
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTarget = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The row comes from pendingTarget because the result carries only the request code. A
        // denied or empty result sets nothing, and the pending pair is cleared in every case,
        // including codes passed to super.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTarget = -1;
    }

    /**
     * After OK in the explanation dialog, opens the system screen for this package's write
     * settings permission. Its result returns to onActivityResult with request code 50, where the
     * stored pair restarts requestStorageAndSet.
     */
    private void requestWriteSettingsAndSet(final int requestType, final int index) {
        // Store this so the callback receives it
        pendingType = requestType;
        pendingTarget = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri scopes the settings screen to this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev473014.app741298"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTarget = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTarget = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Below API level M the write settings permission needs no runtime grant, so the answer is
        // true; from M on, Settings.System.canWrite gives the current answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Forgets the request, then posts the dialog work to mainHandler so it runs on the main
        // thread whichever thread calls this. The posted work closes the progress dialog, fills
        // the trackInfo fields and opens DIALOG_TRACK_INFO, whose onPrepareDialog copies the
        // fields into the views.
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // info counts as usable only when it is non-null and is not the shared empty
                    // instance (a reference comparison). A live stream skipped by isNewStreamUrl
                    // passes that empty instance, so only its title is shown.
                    boolean goodStatus = (info != null && info != ShoutcastInfo.empty());
                    if (goodStatus) {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Worked example: title "Radio" and song title "Tune" give "Radio",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + newline + newline
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate. Any nonzero
                        // online value counts as online.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewStreamUrl(final String streamUrl) {
        // True for any non-null uri other than lastBadStreamUrl; a null uri counts as not new. The
        // field is volatile, so a value written on another thread is seen when this reads it.
        return streamUrl != null && !streamUrl.equals(lastBadStreamUrl);
    }

    /**
     * Forgets the track info request once its result is in, so onSaveInstanceState no longer
     * records one in flight.
     */
    void cancelTrackInfoTask() {
        trackInfoTask = null;
        pendingItem = null;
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

    /**
     * Creates each managed dialog once per id; the platform reuses it until removeDialog drops it,
     * and onPrepareDialog refreshes its content on every show. showTrackInfo and the cancel
     * listener remove the progress dialog instead of dismissing it, so the next request builds a
     * fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
                // look up its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later save no longer records it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running request and
                        // forgets the pending item; with no task running, nothing here changes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the trackInfo fields into the views and shows the heading,
     * divider and text of each section only when its value is non-empty. For
     * DIALOG_GET_TRACK_INFO, starts the request whose result later reaches showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string instead, so the
                    // title section is always filled.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // because ScrollView clamps scrollTo to the current content height. It is
                        // applied only when a description is shown.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // There are three kinds of request: live streams ask the stream server for its status,
            // bundled assets read tags from the asset file, and other items read remote metadata.
            // Each sets trackInfoTask so onDestroy and the cancel listener can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose uri equals lastBadStreamUrl skips the status request and is
                    // shown without status.
                    if (isNewStreamUrl(item.uri)) {
                        // Ask the stream server for its status
                        pendingItem = item;
                        CachedTrackInfoTask task = new CachedTrackInfoTask(new TrackInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        // Read the tags from the bundled asset
                        MetadataLoaderTask task = new MetadataLoaderTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Worked example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, TrackInfoErrorRunnable is posted instead of starting a
                // request.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsAndSet passes. The permission is checked
        // again with canWriteSettings and resultCode is not consulted. If access is granted and a
        // pair is stored, the storage step restarts; if access is refused, the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTarget != -1) {
                    requestStorageAndSet(pendingType, pendingTarget);
                }
            } else {
                pendingType = -1;
                pendingTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reports a phone when no TelephonyManager is returned or when its phone type is anything
        // other than PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for ringtones, a phone. Each failed check shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Ensure external storage
        boolean canAccess = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage available and can be written
            canAccess = true;
        }
        if (canAccess) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    boolean isLiveStream = item.source.isLiveStream();
                    if (isLiveStream) {
                        // We can't set a live stream as a ringtone, notification, or alarm
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        final boolean phoneOnNetwork = hasCellularService();
                        if (!phoneOnNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // A ringtone needs a device with a phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Start the ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev473014.app741298.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev473014.app741298.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for the toasts in
     * setAsRingtone; any other value throws, and every caller here passes one of the three.
     */
    private String typeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds a share line. A title comes first, followed by artist, album and year in parentheses,
     * joined by ", " with empty parts left out, and then the uri for remote items. With no title
     * the line is just the uri, or empty. The result is always wrapped in the listening_to string.
     * Worked example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }
    //endregion Context menu

    public void onClick(View v) {
        // Routes player control clicks by view id. Play, pause and stop go to the service as
        // started-service intents built from its own action names. Previous and next go to the
        // service only when it is playing this playlist; otherwise they move the local cursor and
        // redraw the rows.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev473014.app741298.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev473014.app741298.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    final String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, storing each new
                // mode through setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        final String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    }
                    case ONE_TRACK: {
                        final String toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    }
                    case ALL_TRACKS: {
                        final String toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout. Before the menu exists,
     * it records the request in startProgressWhenReady for onCreateOptionsMenu instead; that flag
     * is also saved across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Start the progress spinner
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start the progress spinner when the menu is ready
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // A null action view brings back the plain refresh icon; any deferred request is
            // dropped either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar and time labels with the service's current track, and enables the bar
     * only while the service is playing this playlist. The bar's max is the duration, a position
     * of -1 shows as 0:00, and while playing, seekRunnable is scheduled to tick every 1000 ms.
     * Each call installs a new change listener that replaces the previous one.
     */
    private void refreshSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int value = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position, shown as 0:00 with the bar at
                    // the start.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(StringUtils.formatTime(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(StringUtils.formatTime(length));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the time label follows the drag even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(StringUtils.formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null in this branch, so the buttons follow the service's
                // play state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent inputIntent = new Intent("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.LOAD", null, this, Audio260241_PlaylistManager.class);
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", "Audio260241_playlist.json");
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(inputIntent);
    }

    private void savePlaylistToFile() {
        Intent inputIntent = new Intent("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.action.SAVE", null, this, Audio260241_PlaylistManager.class);
        inputIntent.putExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.FILENAME", "Audio260241_playlist.json");
        // The playlist travels through the manager's static current playlist, set before the SAVE
        // intent is sent; the intent itself carries only the file name.
        Audio260241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(inputIntent);
    }

    // Brings the playlist handed over by the playlist manager in line with what the service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Acts only when the service is connected and a playlist is given. If the service's list
        // differs from playlist by isSameAs but matches newPlaylist by isSamePlaylist, the current
        // index is carried over into newPlaylist. A service list that matches neither makes the
        // method return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isSameAs(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's own index is kept only if its item is the one the service
                    // reports as current. Otherwise the current item is searched in newPlaylist,
                    // first as an item and then by uri, and a result of -1 leaves the index
                    // unchanged.
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOfItem(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's state and then replaces the service's list; this
                // also happens when the service had no list at all.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // True if a downloaded copy of the item exists on disk
    private boolean isCachedFile(String key) {
        // False with no cache service or with a null or empty key; otherwise the answer is whether
        // the path the cache service gives for the key exists on disk.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    private void updatePlayPauseButtons(boolean playState) {
        // Shows exactly one of play and pause. Pause shows only when playState is true and this
        // playlist is the one playing; play shows in every other case, including playback of
        // another playlist.
        boolean show = false;

        // Show it playing if this playlist is actually playing in the service and not some other one
        if (playState && isPlayingThisPlaylist()) {
            show = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon and tints it with primaryColor. SEQUENTIAL and any other
        // mode restore the shuffle icon and use secondaryColor.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain repeat icon, and
        // both end up tinted with primaryColor; OFF and any other mode use the plain icon with
        // secondaryColor.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gets the AudioService through the binder's serviceRef and reconciles playlists. A service
     * with no list, or an empty one, takes ours; a matching list replaces ours so both sides share
     * one object; a different list keeps playing. A pending restore then starts track 0, and the
     * mode buttons are drawn from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            // serviceBound now stops onStart from binding again; bindPending stays set until
            // onStop clears both flags.
            serviceBound = true;

            refreshSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Now that the service is connected, we might need to update the service's playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service doesn't have a playlist. Set it to the one we loaded
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setOneShot(false);
                } else {
                    // The service already has a playlist. If it is the same as ours, use the
                    // service's copy
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's copy means later cursor and mode changes land on
                        // the list the service is actually playing.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setOneShot(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                if (pendingRestore) {
                    playTrackAt(0);
                    pendingRestore = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection to a bound service is lost, not on unbind; audioService
            // keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects this screen's cache file in the service, then starts a CacheSyncTask that aligns
        // cache state with disk and player. A new task is created on each connect and cancelled in
        // onStop.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("Audio260241_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio260241.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheStatus is cleared together with the binding flag; audioCacheService keeps its
            // reference.
            cacheStatus = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible; the first tick
        // hides it because blinkOn starts false. The receiver's Playing, Preparing and Stopped
        // cases stop the timer and force the label visible again.
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the bar and label from the service, then schedules itself again after 1000 ms only
     * while the service is still playing, so ticking ends on its own once playback stops.
     */
    private Runnable seekRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(StringUtils.formatTime(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so rapid mode changes replace the shown text
            // instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached; without it, this call does nothing.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when there is no title view, so onSaveInstanceState and the
        // Stopped handling see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    //region Subclasses

    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // playlist's playback does not change these controls. STATE_CHANGED sets buttons,
            // blinking and seek bar by state and then redraws the rows; POSITION_CHANGED moves the
            // bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.STATE");
                    int playerTypeIndex = intent.getIntExtra("com.mivorio.dev473014.app741298.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact PlaybackState constant name in the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Playing: {
                            refreshSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // Show the play button and blink the current time
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Show the pause button while the audio service is preparing
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }
                        case Stopped: {
                            // Show the same thing the user is used to seeing when nothing is playing
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopped blanks the title unless it already shows the no_track text,
                            // which is left in place.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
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
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped, unless the current title is already no_track, which matches the
                    // Stopped case above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev473014.app741298.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev473014.app741298.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone has been set; nothing to do
            } else if ("com.mivorio.dev473014.app741298.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio260241.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
            // current playlist with the saved modes, sync it with the service and rebind the list.
            // LOADED also writes the playlist back to file and refreshes the seek bar, while
            // EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding, and ERROR
            // stops the spinner only for ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing our playlist or none at all
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle modes from saved settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist loaded by the manager and set the modes into it
                Playlist loadedPlaylist = Audio260241_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // isSame above compared the service's list with the previous playlist, so it
                    // has to be computed before this assignment.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before binding lets syncWithServicePlaylist move the current index
                    // to the service's track first, so the adapter shows that track.
                    syncWithServicePlaylist(playlist);
                    bindPlaylistAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Writes the adopted playlist, with the modes just applied, back through the
                    // manager.
                    savePlaylistToFile();

                    // With isSame true, the service gets the new object and a reset retryCount.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Show the current playing time and seek position
                    refreshSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We don't have a saved playlist file yet, so expand it now
                expandPlaylist();
            } else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service is playing our playlist or none at all
                boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the expanded playlist and set the modes into it
                Playlist loadedPlaylist = Audio260241_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    bindPlaylistAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We just saved the file so everything is in sync
            } else if ("com.mivorio.dev473014.app741298.Audio260241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error happened
                String statusStr = intent.getStringExtra("com.mivorio.dev473014.app741298.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf needs the exact PlaylistStatus name in the STATUS extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    //endregion Subclasses

    //region Instance fields and constants

    private static final int MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;

    private static boolean defaultEnabled = true;

    private int displayRotation = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * ARGB white at alpha 0xDF, used until applyToolbarColors finds a theme color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
     * file that holds the list position and player state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev473014.app741298.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * These flags gate both the context menu entries and their handlers; no code in this class
     * assigns them after initialization.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean blinkOn = false;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheStatus;
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs on a background thread after the cache service connects. It brings each playlist row's
     * cache record in line with the files on disk and with the player, returns whether anything
     * changed, and onPostExecute then redraws the rows. activity must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio260241 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two settings are read once per run, so a change during the loop takes effect
                // on the next sync.
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, this playlist's rows are matched
                    // against AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The count is read once, and the loop stops at the next row after the task is
                    // cancelled.
                    for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemKey = item.uri;
                            final boolean currentUriMatches = item.matches(currentItem);

                            // Update cached item state
                            if (activity.audioCacheService.contains(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                if (cacheItem.cached) {
                                    // A row marked cached counts as a wrong download unless
                                    // downloads are enabled and its file exists; such rows lose
                                    // the cached flag.
                                    boolean wrongDownload = true;

                                    if (downloadEnabled) {
                                        if (activity.audioCacheService != null && itemKey != null && itemKey.length() > 0) {
                                            final String cachedPath = activity.audioCacheService.getFilePath(itemKey);
                                            File file = new File(cachedPath);
                                            if (file.exists()) {
                                                wrongDownload = false;
                                            }
                                        }
                                    }

                                    if (wrongDownload) {
                                        activity.audioCacheService.setCached(itemKey, false);
                                        isChanged = true;
                                    }

                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED row restarts its download when queueing is enabled and
                                // the item is downloadable and not a live stream. Otherwise a row
                                // left PLAYING or STREAMING that is not the service's current
                                // track in this playlist is reset to STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                            && (!isSamePlaylist || !currentUriMatches)) {

                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // Update state for currently playing item
                            if (isSamePlaylist && currentUriMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The audio service isn't running. Clear the download flag of items whose file is gone
                    int playlistCount = activity.playlist.size();
                    // Applies the same cached-flag rule through isCachedFile; play states are left
                    // alone because there is no service to compare with.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached && !(downloadEnabled && activity.isCachedFile(key))) {
                                    activity.audioCacheService.setCached(key, false);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Refresh the rows if we updated the cache state
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task does not redraw; doInBackground always returns a Boolean, so the
            // cast and the unboxing hold.
            if (!isCancelled() && cacheChanged) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // When true, play the first track once both the playlist and the service are ready
    private boolean pendingRestore;

    /**
     * Nulled in onStop and found again by refreshSeekBar; seekRunnable stops rescheduling while it
     * is null.
     */
    private SeekBar seekBar;

    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread.
     */
    private final Handler mainHandler = new Handler();

    // Saved instance state keys
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Key under which lastBadStreamUrl is saved.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    // Service binding state
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // The refresh menu item; used for animating a progress spinner
    private MenuItem refreshMenuItem;

    // Set when the refresh spinner should start as soon as the menu item exists
    private boolean startProgressWhenReady;

    // Last text shown as the track title
    private String statusText;

    /**
     * The inflated track info layout, set when DIALOG_TRACK_INFO is created.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info text: saved on rotation, applied when the dialog is
     * prepared, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private boolean configChanging;
    /**
     * The row waiting for track info. It is non-null from the menu choice until showTrackInfo,
     * cancelTrackInfoTask or a cancel clears it, and it is saved in the bundle meanwhile.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadStreamUrl;
    /**
     * True when the playlist comes from the manager service; it selects between the static
     * resource playlist and the load, expand and save flow.
     */
    private boolean playlistExpandable;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's copy
     * and PlaylistManagerReceiver with the manager's, so other code reads this field rather than
     * keeping its own reference.
     */
    private Playlist playlist;
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_REFRESH_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    //region Track info dialogs

    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Both values serve as managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    final static int DIALOG_GET_TRACK_INFO = 3;

    //endregion Track info dialogs

    //endregion Instance fields and constants

}
