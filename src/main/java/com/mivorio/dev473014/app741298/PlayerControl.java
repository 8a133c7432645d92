/*
 * Wraps the system AudioManager to request audio focus. acquire only reports whether the request
 * was granted and keeps no record of it.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of the playback service.
 */
public class PlayerControl {

    private final AudioManager audioManager;

    PlayerControl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests lasting audio focus for the given stream (an AudioManager.STREAM_* value) and
     * returns whether it was granted.
     */
    @SuppressWarnings("deprecation")
    boolean acquire(int streamType) {
        // No listener is passed, so later focus changes are not reported back. A missing
        // AudioManager counts as not granted.
        return audioManager != null
                && audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
