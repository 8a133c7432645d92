/*
 * Runs one MediaPlayer at a time for the current track of a shared Playlist and drives it from
 * start commands. playItem replaces the player and prepares it asynchronously. onPrepared then
 * starts it, and onCompletion moves the playlist on. onError or a failed load goes to
 * onPlaybackFailed, which reloads a remote track once before stopping. Every state change passes
 * through setPlaybackState, which copies the state into the playlist and broadcasts it. The
 * protected on... hooks are empty here and are called at the matching points.
 */
package com.mivorio.dev473014.app741298;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it for its state and send
 * it the ...audio.action.* intents; it tells them what happens through the ...broadcast.*
 * broadcasts. Asset tracks are read from the playlist folder in the APK's assets, the others are
 * streamed from their URL. Positions and durations are in milliseconds, -1 when unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The player's state. A new service is Stopped.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The start command actions. The getters below hand some of them out, and onStartCommand
     * compares the intent's action against all eight.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev473014.app741298.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev473014.app741298.audio.action.PAUSE";
    private static final String ACTION_REWIND = "com.mivorio.dev473014.app741298.audio.action.REWIND";
    private static final String ACTION_SKIP = "com.mivorio.dev473014.app741298.audio.action.SKIP";
    private static final String ACTION_STOP = "com.mivorio.dev473014.app741298.audio.action.STOP";
    private static final String ACTION_URL = "com.mivorio.dev473014.app741298.audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev473014.app741298.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev473014.app741298.audio.action.PLAY_IF_PAUSED";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev473014.app741298.extra.TRACK_INDEX";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev473014.app741298.extra.AUDIO_ITEM";

    /**
     * The actions of the broadcasts sent to screens. Their extras carry the state as its enum
     * name, the item as a Parcelable and the position in milliseconds.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev473014.app741298.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev473014.app741298.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev473014.app741298.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev473014.app741298.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev473014.app741298.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev473014.app741298.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev473014.app741298.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev473014.app741298.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev473014.app741298.extra.ERROR_MESSAGE";

    /**
     * A remote track that fails is loaded this many more times before the error is reported.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * Distinct request codes keep a play pending intent and a pause pending intent from replacing
     * one another.
     */
    private static final int PLAY_CODE = 1;
    private static final int PAUSE_CODE = 2;

    /**
     * This class changes it only through setPlaybackState, so the playlist copy and the
     * STATE_CHANGED broadcast stay in step with it.
     */
    PlaybackState mState = PlaybackState.Stopped;

    /**
     * Seeks the loaded player; null while no track is loaded.
     */
    CommandHandler mCommandHandler;

    /**
     * Created in onCreate; updateState asks it for music-stream audio focus before each start.
     */
    PlayerControl mPlayerControl;

    /**
     * Starts as Idle and becomes Acquired once a focus request is granted.
     */
    PlayerStatus mPlayerStatus = PlayerStatus.Idle;

    /**
     * How often the current track has been loaded again after an error. Callers reset it before
     * an explicit play; a track that prepares, and a stop, reset it too.
     */
    public int retryCount = 0;

    /**
     * A one-shot track (a URL started with the URL action) stops at its end instead of moving on
     * in the playlist. Playing a playlist track clears it.
     */
    private boolean oneShot = false;

    /**
     * The list object a screen shares through setPlaylist. It is null until set, and while it is
     * null, play, skip and rewind do nothing.
     */
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null while no track is loaded. playItem makes a new instance for every track, and
     * releasePlayer releases it.
     */
    private MediaPlayer player;
    /**
     * Set by playItem before preparing starts, and cleared by stop.
     */
    private AudioItem currentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayerControl = new PlayerControl(this);
    }

    @Override
    public void onDestroy() {
        // Releases the player so its native resources are not held after the service ends.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Request code for a pending intent that carries the play action.
     */
    int getPlayCode() {
        return PLAY_CODE;
    }

    /**
     * Request code for a pending intent that carries the pause action.
     */
    int getPauseCode() {
        return PAUSE_CODE;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and unknown actions (START among them) fall through without
        // effect.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                handleUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, a killed service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist track given by the TRACK_INDEX extra; -1 or an index outside the list
     * plays the playlist's current track, and with none (a new list, or one played to its end)
     * the first in play order. The track already loaded is not restarted: it resumes if paused
     * and otherwise goes on.
     */
    void handlePlay(Intent intent) {
        if (playlist == null) {
            return;
        }
        // With no valid index and no current item, next(MANUAL) picks one; if the list still has
        // no current item, nothing plays.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Clearing oneShot means that a URL started earlier no longer stops playback at its end
        // once a playlist track is asked for.
        oneShot = false;
        // same() compares uri, source and title, so the same track picked again while Preparing or
        // Playing is left alone rather than reloaded.
        if (player != null && AudioItem.same(item, currentItem)) {
            if (mState == PlaybackState.Paused) {
                resume();
            }
        } else {
            playItem(item);
        }
    }

    /**
     * Pauses a playing track. With toggle set, a paused track resumes instead.
     */
    void pausePlayback(boolean toggle) {
        if (mState == PlaybackState.Playing) {
            // Only the Playing state reaches the player here. Preparing and Stopped, and Paused
            // without toggle, are left as they are.
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // The paused position is broadcast and passed to onTrackProgress, so screens can show
            // where playback stopped.
            broadcastPosition(player.getCurrentPosition());
            onPlaybackPaused();
        } else if (toggle && mState == PlaybackState.Paused) {
            resume();
        }
    }

    final void pauseIfPlaying() {
        pausePlayback(false);
    }

    /**
     * Resumes a paused track, provided the AUDIO_ITEM extra (if any) is the track paused.
     */
    final void playIfPaused(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (mState == PlaybackState.Paused && (item == null || AudioItem.same(item, currentItem))) {
            resume();
        }
    }

    /**
     * Moves to the next track in play order and plays it.
     */
    final void skip() {
        if (playlist != null && playlist.size() > 0) {
            // next(MANUAL) and previous() move the shared index; playCurrentItem then plays the
            // new current track, or stops if the list gives none.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrentItem();
        }
    }

    /**
     * Moves to the previous track in play order and plays it.
     */
    final void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrentItem();
        }
    }

    /**
     * Plays the URL in the intent's data once, outside the playlist.
     */
    final void handleUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            // Set before playItem, so onCompletion stops after this URL instead of advancing the
            // playlist.
            oneShot = true;
            // The URL serves as both uri and title, so the now-playing text shows the URL. REMOTE
            // also lets a failed load be retried.
            playItem(new AudioItem(url, url, "", AudioItem.Source.REMOTE));
        }
    }

    /**
     * Releases the player and reports Stopped with the no-track text. The service then ends once
     * no screen is bound to it.
     */
    final void stop() {
        releasePlayer();
        // currentItem is cleared before the state broadcast, so STATE_CHANGED for Stopped carries
        // a null item, and the now-playing text then reads the no-track string.
        currentItem = null;
        retryCount = 0;
        setPlaybackState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Called whenever playback starts or resumes. The base asks for audio focus each time.
     */
    void updateState() {
        // Focus is requested before each player.start(), from both onPlaybackPrepared and resume;
        // a refused request leaves mPlayerStatus as it was.
        if (mPlayerControl != null && mPlayerControl.acquire(AudioManager.STREAM_MUSIC)) {
            mPlayerStatus = PlayerStatus.Acquired;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state turns Playing before player.start() runs in onPlaybackPrepared. A track titled
        // Intro gives the notification text Intro followed by the playing string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackPrepared();
    }

    /**
     * Starts the prepared player.
     */
    final void onPlaybackPrepared() {
        // A track that prepares clears the retry count, so a later failure of the same track gets
        // its retry again.
        retryCount = 0;
        updateState();
        player.start();
    }

    /**
     * At the end of a track the playlist moves on as its repeat and shuffle modes say; when it
     * reaches its end, or the track was a one-shot, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onTrackCompleted();
        // With a playlist, playCurrentItem stops playback when next(COMPLETED) leaves no current
        // track.
        if (oneShot || playlist == null) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            playCurrentItem();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would advance the playlist.
        return true;
    }

    final void setPlaybackState(PlaybackState state) {
        mState = state;
        if (playlist != null) {
            // The playlist object is shared with the screen, so writing playerState lets the
            // screen read the state without a broadcast.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // After stop, currentItem is null, and so is this extra.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    final void updateNotificationText(String text) {
        onNotificationTextChanged(text);
    }

    /**
     * The loaded track's title, or "" with none.
     */
    final String getTrackName() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    protected void onNotificationTextChanged(String text) {
    }

    /**
     * Raised with the track's position in milliseconds when it pauses or is moved by a seek.
     */
    protected void onTrackProgress(String url, long progress) {
    }

    protected void onTrackCompleted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackStopped() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very object given, so the screen and the service share its index and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setOneShot(boolean oneShot) {
        this.oneShot = oneShot;
    }

    /**
     * The repeat mode the service was last given; it is passed on to the list being played,
     * whose mode playback follows.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Only a list that is already set receives the mode; a list given later keeps its own
            // repeatMode until this is called again.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The loaded track's title, or the no-track text.
     */
    public String getNowPlayingText() {
        return hasTrack() ? getTrackName() : getString(R.string.no_track);
    }

    public PlaybackState getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return mState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return mState == PlaybackState.Stopped;
    }

    /**
     * True while a remote or live track plays from the network.
     */
    public boolean isStreaming() {
        // A remote track that is Preparing or Paused does not count as streaming.
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks a playing or paused track and reports the new position.
     */
    public void seekTo(int position) {
        // Besides a prepared player, the CommandHandler must support SEEK_TO; otherwise the call
        // is ignored and nothing is broadcast.
        if (isPrepared() && mCommandHandler != null && mCommandHandler.supports(CommandHandler.PlayerCommand.SEEK_TO)) {
            mCommandHandler.seekTo(position);
            broadcastPosition(position);
        }
    }

    /**
     * Preparing is excluded, so position and duration are read only from a player that has
     * prepared; -1 is returned otherwise, and also when there is no player.
     */
    private boolean isPrepared() {
        return player != null && (mState == PlaybackState.Playing || mState == PlaybackState.Paused);
    }

    private void resume() {
        // Focus is asked for again before restarting, and the state goes back to Playing only
        // after start().
        updateState();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResumed();
    }

    /**
     * Plays the playlist's current track, or stops when it has none.
     */
    private void playCurrentItem() {
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item != null) {
            oneShot = false;
            playItem(item);
        } else {
            stop();
        }
    }

    /**
     * Loads the item into a new player and prepares it; onPrepared starts it.
     */
    private void playItem(AudioItem item) {
        // The old player is released first, so this class never holds two MediaPlayers at once.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The handler is bound to this player, and releasePlayer drops it together with the
        // player, so seekTo never reaches a released instance.
        mCommandHandler = new CommandHandler(player);
        // TRACK_CHANGED and the new now-playing text go out before Preparing, so screens learn of
        // the track before its state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist folder: folder "tracks" and uri "a.mp3"
                // open "tracks/a.mp3". A missing or empty folder uses the uri as it is.
                final String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                // openFd throws an IOException for a compressed asset, and the catch sends it to
                // onPlaybackFailed, which does not retry assets.
                final AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, and the player keeps
                    // its own reference to the file.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later through the
            // player's callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Reached for an IOException, or for a RuntimeException such as an
            // IllegalStateException from setDataSource or prepareAsync.
            onPlaybackFailed();
        }
    }

    /**
     * A remote track is loaded again up to MAX_RETRIES times; after that, or for an asset,
     * playback stops and ERROR names the track.
     */
    private void onPlaybackFailed() {
        final AudioItem item = currentItem;
        // A remote track that fails with retryCount 0 gets a count of 1 and is loaded again. A
        // second failure finds 1, which is not below MAX_RETRIES, and stops. playItem can call
        // back into this method, so each retry nests one call deeper.
        if (item != null && !item.isAsset() && retryCount < MAX_RETRIES) {
            retryCount++;
            playItem(item);
        } else {
            // The title is read before stop clears currentItem; after that, getTrackName returns
            // an empty string.
            final String title = getTrackName();
            stop();
            // Sent after Stopped, which blanks the title, so the message stays on screen.
            Intent intent = new Intent(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
            broadcast(intent);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player exists, which keeps the handler null exactly while no track
        // is loaded.
        mCommandHandler = null;
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
        // Callers reach this only while a track is loaded, so currentItem is set when its uri is
        // read.
        onTrackProgress(currentItem.uri, position);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service passes through here to get CATEGORY_DEFAULT, as those of
        // AudioCacheLoader and AudioCacheSaver do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
