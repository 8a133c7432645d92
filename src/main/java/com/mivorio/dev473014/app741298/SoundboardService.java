/*
 * Soundboard playback service built on AudioService: it hands the base class its own action
 * strings and play and pause codes, and turns each start intent into a base-class playback call. A
 * play request that arrives while a sound is already playing first seeks to position zero, so the
 * same sound restarts. updateState acquires the music audio stream only when it is not yet held.
 * The base class's progress, completion and notification hooks are left as no-ops here. onPrepared
 * marks the state as Playing and updates the notification text.
 */
package com.mivorio.dev473014.app741298;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Matched exactly against Intent.getAction in onStartCommand; the URL, pause-if-playing and
     * play-if-paused actions have no getter override here.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev473014.app741298.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev473014.app741298.soundboard.action.PAUSE";
    private static final String ACTION_REWIND = "com.mivorio.dev473014.app741298.soundboard.action.REWIND";
    private static final String ACTION_SKIP = "com.mivorio.dev473014.app741298.soundboard.action.SKIP";
    private static final String ACTION_STOP = "com.mivorio.dev473014.app741298.soundboard.action.STOP";
    private static final String ACTION_URL = "com.mivorio.dev473014.app741298.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev473014.app741298.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev473014.app741298.soundboard.action.PLAY_IF_PAUSED";

    /**
     * Returned to the base class through getPlayCode and getPauseCode.
     */
    private final static int PLAY_CODE = 1;
    private final static int PAUSE_CODE = 2;

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder wrapping this service is created for each bind call.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final int getPlayCode() {
        return PLAY_CODE;
    }

    @Override
    final int getPauseCode() {
        return PAUSE_CODE;
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed below is ignored, and the service still returns
        // START_NOT_STICKY.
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
        // If the system kills the service after this returns, it is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void handlePlay(Intent intent) {
        // Already playing: seek back to the start before handling the new play request.
        if (mState == PlaybackState.Playing) {
            // The seek happens only when a command handler exists and reports SEEK_TO support;
            // otherwise the base handlePlay runs with no rewind.
            if (mCommandHandler != null && mCommandHandler.supports(CommandHandler.PlayerCommand.SEEK_TO)) {
                mCommandHandler.seekTo(0);
            }
        }
        super.handlePlay(intent);
    }

    @Override
    final void updateState() {
        // The field is read once, so the null check and the acquire call act on the same object.
        final PlayerControl control = mPlayerControl;
        // Nothing happens once the player is acquired; a false return from acquire leaves the
        // status unchanged, so the next updateState call tries again.
        if (mPlayerStatus != PlayerStatus.Acquired) {
            if (control != null) {
                if (control.acquire(AudioManager.STREAM_MUSIC)) {
                    mPlayerStatus = PlayerStatus.Acquired;
                }
            }
        }
    }

    /**
     * Empty overrides: this service takes no action on notification text changes, progress,
     * completion, pause, resume or stop.
     */
    @Override
    protected final void onNotificationTextChanged(String text) {
    }

    @Override
    protected final void onTrackProgress(String url, long progress) {
    }

    @Override
    protected final void onTrackCompleted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // For a track named Bell, the text becomes Bell followed by the playing label in
        // parentheses.
        updateNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Runs after the state and the notification are updated, so the base hook sees Playing.
        onPlaybackPrepared();
    }
}
