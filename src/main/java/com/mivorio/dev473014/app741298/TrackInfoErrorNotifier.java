/*
 * Runnable that closes the track-info progress dialog on its Audio260241 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.mivorio.dev473014.app741298;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio260241 audio;

    TrackInfoErrorNotifier(Audio260241 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio260241.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
